package com.privovo.mccoasters.network;

import com.privovo.mccoasters.AnchorUndoStack;
import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.block.WoodenSupportMask;
import com.privovo.mccoasters.item.InventoryColorPicker;
import com.privovo.mccoasters.survival.Bill;
import com.privovo.mccoasters.survival.MaterialLedger;
import com.privovo.mccoasters.survival.TrackCost;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.ConnectionGeometry;
import com.privovo.mccoasters.track.DropTrackGraph;
import com.privovo.mccoasters.track.DropTrackRecord;
import com.privovo.mccoasters.track.LayoutSmoothing;
import com.privovo.mccoasters.track.RideStats;
import com.privovo.mccoasters.track.RunProfile;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.track.TrackValidator;
import com.privovo.mccoasters.wrench.PlayerEditingState;
import com.privovo.mccoasters.wrench.WrenchAxisMode;
import com.privovo.mccoasters.wrench.WrenchRotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Server-side packet handlers. Each one drops requests from non-server players and, where shown,
 * requests whose target anchor is farther than 64 blocks.
 */
public final class ModNetwork {

	// ─── Layout smoothing ───────────────────────────────────────────────────────────────────────

	private static void handleSmoothLayout(SmoothLayoutPacket pkt, IPayloadContext ctx) {
		if (!(ctx.player() instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.anchor(), 64.0)) return;
		ServerLevel level = (ServerLevel) sp.level();
		Set<BlockPos> component = layoutComponent(level, pkt.anchor());
		if (component.isEmpty()) return;
		TrackGraph graph = TrackGraph.get(level);

		// Snapshot the spline points and adjacency within this component. base is the anchor's fixed origin;
		// the drivable point = base + orientation·offset.
		Map<BlockPos, Vector3f> base = new HashMap<>();
		Map<BlockPos, Vector3f> pos = new HashMap<>();
		Map<BlockPos, Quaternionf> ori = new HashMap<>();
		Map<BlockPos, Boolean> exempt = new HashMap<>();
		Map<BlockPos, List<BlockPos>> nbrs = new HashMap<>();
		for (BlockPos p : component) {
			if (!(level.getBlockEntity(p) instanceof TrackAnchorBlockEntity be)) continue;
			Quaternionf o = be.getOrientation();
			Vector3f off = be.getLocalOffset();
			Vector3f spt = TrackAnchorBlockEntity.splinePoint(p, be);
			ori.put(p, o);
			pos.put(p, spt);
			// The base is recovered by removing the rotated local offset from the current drivable
			// point.
			base.put(p, new Vector3f(spt).sub(new Quaternionf(o).transform(new Vector3f(off))));
			exempt.put(p, be.isSmoothExempt());
		}
		for (BlockPos p : pos.keySet()) {
			List<BlockPos> list = new ArrayList<>();
			for (TrackConnection c : graph.findConnectionsAt(p)) {
				BlockPos o = c.other(p).immutable();
				// Neighbours outside the snapshot are dropped. An anchor whose other end has no
				// anchor block entity therefore counts as an endpoint and is not moved.
				if (pos.containsKey(o)) list.add(o);
			}
			nbrs.put(p, list);
		}
		List<BlockPos> movable = new ArrayList<>();
		for (BlockPos p : pos.keySet())
			if (!exempt.get(p) && nbrs.get(p).size() == 2) movable.add(p); // exempt and endpoint anchors stay put

		// 1) Move the interior anchors with a fixed number of bi-Laplacian smoothing passes.
		if (!movable.isEmpty()) {
			List<Vector3f> ref = new ArrayList<>(movable.size());
			for (BlockPos p : movable) ref.add(new Vector3f(pos.get(p)));
			Vector3f c0 = LayoutSmoothing.centroid(ref);
			float s0 = LayoutSmoothing.rmsRadius(ref, c0);

			float lambda = 0.2f;
			for (int pass = 0; pass < 20; pass++) {
				Map<BlockPos, Vector3f> L = new HashMap<>();
				for (BlockPos p : movable) {
					List<BlockPos> nb = nbrs.get(p);
					// Movable anchors always have exactly two neighbours, so both indices exist.
					L.put(p, LayoutSmoothing.curvatureVec(pos.get(nb.get(0)), pos.get(p), pos.get(nb.get(1))));
				}
				Map<BlockPos, Vector3f> nextPos = new HashMap<>();
				for (BlockPos p : movable) {
					List<BlockPos> nb = nbrs.get(p);
					Vector3f la = L.getOrDefault(nb.get(0), new Vector3f());
					Vector3f lb = L.getOrDefault(nb.get(1), new Vector3f());
					// Bi-Laplacian = mean of the neighbours' curvature vectors minus this anchor's
					// own. A neighbour that is not movable (an endpoint, exempt or junction) has
					// no entry in L and counts as zero.
					Vector3f biL = new Vector3f(la).add(lb).mul(0.5f).sub(L.get(p));
					nextPos.put(p, new Vector3f(pos.get(p)).sub(biL.mul(lambda)));
				}
				// All positions are swapped in only after every update is computed from the
				// previous pass, so HashMap iteration order cannot change the result.
				for (BlockPos p : movable) pos.put(p, nextPos.get(p));
			}
			// Shrinkage compensation: rescale the moved points about their original centroid so the overall size
			// is preserved.
			List<Vector3f> after = new ArrayList<>(movable.size());
			for (BlockPos p : movable) after.add(pos.get(p));
			// The after list holds the same Vector3f objects as pos, so an in-place rescale by
			// restoreSize lands directly in pos.
			LayoutSmoothing.restoreSize(after, c0, s0);
		}

		// 2) Re-aim each non-exempt anchor's tangent at its smoothed neighbours.
		Map<BlockPos, Quaternionf> newOri = new HashMap<>();
		for (BlockPos p : pos.keySet()) {
			if (exempt.get(p)) continue;
			List<BlockPos> nb = nbrs.get(p);
			// The tangents of junctions and isolated anchors are left untouched.
			if (nb.isEmpty() || nb.size() > 2) continue; // isolated, or a junction (tangent untouched)
			Vector3f prev = pos.get(nb.get(0));
			// With one neighbour (an endpoint) the anchor's own point stands in for the missing
			// side.
			Vector3f nxt = nb.size() == 2 ? pos.get(nb.get(1)) : pos.get(p);
			newOri.put(p, LayoutSmoothing.fairTangent(ori.get(p), prev, nxt));
		}
		// Pre-existing overstress or folds are not caused by smoothing; only fresh ones are rolled back.
		// Snapshotted before any edit.
		Set<TrackConnection> originallyRed = new HashSet<>();
		Set<TrackConnection> originallyFolding = new HashSet<>();
		for (BlockPos p : component)
			for (TrackConnection c : graph.findConnectionsAt(p)) {
				if (TrackValidator.exceedsCurvature(level, c)) originallyRed.add(c);
				if (TrackValidator.foldsBack(level, c)) originallyFolding.add(c);
			}
		// Same delta rule for clipping: only newly clipping connections are rolled back.
		Set<TrackConnection> originallyClipping = new HashSet<>();
		for (BlockPos p : component) originallyClipping.addAll(clippingConnectionsAt(level, p));

		// One undo record for the whole component.
		AnchorUndoStack.pushBatch(sp, component);
		int changed = 0;
		// Edits are applied and checked one anchor at a time, so each anchor is judged against the
		// anchors already accepted earlier in this loop.
		for (BlockPos p : pos.keySet()) {
			if (exempt.get(p)) continue;
			if (!(level.getBlockEntity(p) instanceof TrackAnchorBlockEntity be)) continue;
			Quaternionf oldOri = be.getOrientation();
			Vector3f oldOff = be.getLocalOffset();
			Quaternionf fo = newOri.getOrDefault(p, oldOri);
			// Inverts drivable = base + orientation·offset: the offset is (smoothed point − base)
			// rotated by the inverse of the new orientation, so the fixed origin stays put and
			// only the offset and orientation change. The conjugate is the inverse only for a unit
			// quaternion.
			Vector3f newOff = new Quaternionf(fo).conjugate().transform(new Vector3f(pos.get(p)).sub(base.get(p)));
			// Skip anchors whose change is within tolerance, so no-op writes are neither made nor
			// counted as changed.
			if (fo.equals(oldOri, 1e-5f) && newOff.equals(oldOff, 1e-3f)) continue;
			be.setOrientation(fo);
			be.setLocalOffset(newOff);
			// Three checks: a smoothing step may create no new clip, no new overstress and no new fold.
			if (newlyClips(level, p, originallyClipping) || smoothNewlyReddens(level, graph, p, originallyRed)
					|| newlyFolds(level, p, originallyFolding)) {
				be.setOrientation(oldOri);
				be.setLocalOffset(oldOff);
			} else changed++;
		}
		tell(sp, changed > 0 ? "mccoasters.smooth.done" : "mccoasters.smooth.none");
	}

	/**
	 * True if a connection at {@code p} now exceeds the curvature limit but was not in {@code originallyRed}.
	 */
	private static boolean smoothNewlyReddens(ServerLevel level, TrackGraph graph, BlockPos p,
											   Set<TrackConnection> originallyRed) {
		for (TrackConnection c : graph.findConnectionsAt(p))
			if (!originallyRed.contains(c) && TrackValidator.exceedsCurvature(level, c)) return true;
		return false;
	}

	// ─── Banking ────────────────────────────────────────────────────────────────────────────────

	private static void handleAutoBankLayout(AutoBankLayoutPacket pkt, IPayloadContext ctx) {
		if (!(ctx.player() instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.anchor(), 64.0)) return;
		ServerLevel level = (ServerLevel) sp.level();
		Set<BlockPos> component = layoutComponent(level, pkt.anchor());
		if (component.isEmpty()) return;
		TrackGraph graph = TrackGraph.get(level);

		// Drivable points, snapshotted before any edit so every bank reads the same geometry.
		Map<BlockPos, Vector3f> pt = new HashMap<>();
		for (BlockPos p : component)
			if (level.getBlockEntity(p) instanceof TrackAnchorBlockEntity be)
				pt.put(p, TrackAnchorBlockEntity.splinePoint(p, be));

		Set<TrackConnection> originallyFolding = new HashSet<>();
		for (BlockPos p : component)
			for (TrackConnection c : graph.findConnectionsAt(p))
				if (TrackValidator.foldsBack(level, c)) originallyFolding.add(c);
		Set<TrackConnection> originallyClipping = new HashSet<>();
		for (BlockPos p : component) originallyClipping.addAll(clippingConnectionsAt(level, p));

		AnchorUndoStack.pushBatch(sp, component);
		int banked = 0;
		int noProfile = 0;
		for (BlockPos p : component) {
			if (!(level.getBlockEntity(p) instanceof TrackAnchorBlockEntity be)) continue;
			if (be.isSmoothExempt()) continue;
			Float speed = RunProfile.speedAt(level, p);
			// Anchors without speed data are counted for the message and left unbanked.
			if (speed == null) { noProfile++; continue; }
			Vector3f cur = pt.get(p);
			Quaternionf ori = be.getOrientation();
			Vector3f fwd = ori.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
			// Ahead and behind = neighbours on either side of the tangent. Only an anchor with both is banked.
			Vector3f ahead = null, behind = null;
			for (TrackConnection c : graph.findConnectionsAt(p)) {
				Vector3f op = pt.get(c.other(p).immutable());
				if (op == null) continue;
				// A neighbour exactly perpendicular to the tangent (d == 0) counts as ahead. Only
				// the first neighbour found on each side is used; any others are ignored.
				float d = new Vector3f(op).sub(cur).dot(fwd);
				if (d >= 0 && ahead == null) ahead = op;
				else if (d < 0 && behind == null) behind = op;
			}
			if (ahead == null || behind == null) continue;
			float bankDeg = LayoutSmoothing.bankAngleDeg(behind, cur, ahead, speed, (float) Config.gravity);
			Quaternionf newOri = LayoutSmoothing.withBank(ori, bankDeg);
			be.setOrientation(newOri);
			if (newlyClips(level, p, originallyClipping) || newlyFolds(level, p, originallyFolding)) {
				// Revert a bank that creates a new clip or fold.
				be.setOrientation(ori);
				continue;
			}
			banked++;
		}
		// Priority: any success is reported first, then a missing speed profile, then nothing to
		// bank.
		if (banked > 0) tell(sp, "mccoasters.autobank.done");
		else if (noProfile > 0) tell(sp, "mccoasters.autobank.no_profile");
		else tell(sp, "mccoasters.autobank.none");
	}

	// ─── Wrench rotation ────────────────────────────────────────────────────────────────────────

	private static void handleRotateAnchor(RotateAnchorPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		// Reject targets the player cannot actually reach.
		if (outOfReach(sp, pkt.pos(), 64.0)) return;
		Level level = sp.level();
		if (!(level.getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;

		// A switch-owned port cannot be rotated by hand.
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}

		// Resolve the rotation axis from the look direction, the anchor's orientation and the requested mode.
		Vector3f lookDir = new Vector3f((float) sp.getLookAngle().x, (float) sp.getLookAngle().y, (float) sp.getLookAngle().z).normalize();
		WrenchAxisMode resolved = WrenchRotation.resolveAxis(lookDir, anchor.getOrientation(), pkt.mode());

		// Step from Config; half turn = 180°, fine snap = a third of the step (at least 1°).
		int snapDeg = Config.rotationSnapDegrees;
		// Half turn wins over fine snap. Example: a step of 15 gives a fine snap of 5; a step of 2
		// gives 2/3 = 0, raised to 1.
		if (pkt.halfTurn()) snapDeg = 180; else if (pkt.fineSnap()) snapDeg = Math.max(1, snapDeg / 3);
		float snapRadians = (float) Math.toRadians(snapDeg);

		Quaternionf oldOrient = anchor.getOrientation();
		// Folds and clips are judged against the pre-rotation baseline: only new ones refuse the rotation.
		Set<TrackConnection> preFold = foldingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		Set<TrackConnection> preClip = clippingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		Quaternionf next = WrenchRotation.rotate(oldOrient, resolved, snapRadians, pkt.reverse());
		anchor.setOrientation(next);
		if (newlyClips((ServerLevel) sp.level(), pkt.pos(), preClip)
				|| newlyFolds((ServerLevel) sp.level(), pkt.pos(), preFold)) {
			anchor.setOrientation(oldOrient);
			tell(sp, "mccoasters.wrench.rotation_invalid");
			return;
		}

		// Remember the new orientation for the player's next placement.
		PlayerEditingState.setLastPlacementOrientation(sp.getUUID(), next);
	}

	/** True if another connection leaves {@code pos} on the given side of its tangent (true = its "forward" side). */
	private static boolean sideOccupied(ServerLevel level, TrackGraph graph, BlockPos pos, TrackAnchorBlockEntity be, Vector3f selfPoint, boolean forwardSide) {
		Vector3f forward = be.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
		for (TrackConnection c : graph.findConnectionsAt(pos)) {
			BlockPos other = c.other(pos);
			if (!(level.getBlockEntity(other) instanceof TrackAnchorBlockEntity otherBe)) continue;
			Vector3f d = TrackAnchorBlockEntity.splinePoint(other, otherBe).sub(selfPoint);
			// A neighbour exactly perpendicular to the tangent counts as the forward side,
			// matching the d >= 0 rule used for banking.
			if ((forward.dot(d) >= 0.0f) == forwardSide) return true;
		}
		return false;
	}

	// ─── Linker ──────────────────────────────────────────────────────────────────────────────────

	private static void handleConnect(ConnectAnchorsPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		// Linking an anchor to itself is dropped silently.
		if (pkt.a().equals(pkt.b())) return;
		// Reject anchors the player cannot actually reach.
		if (outOfReach(sp, pkt.a(), 64.0) || outOfReach(sp, pkt.b(), 64.0)) return;

		ServerLevel level = (ServerLevel) sp.level();
		if (!(level.getBlockEntity(pkt.a()) instanceof TrackAnchorBlockEntity anchorA)
				|| !(level.getBlockEntity(pkt.b()) instanceof TrackAnchorBlockEntity anchorB)) {
			tell(sp, "mccoasters.linker.failed.anchor_missing");
			return;
		}

		// Two ports of the same drop track may not be linked to each other.
		DropTrackGraph dtg = DropTrackGraph.get(level);
		DropTrackRecord dtA = dtg.byPort(pkt.a());
		DropTrackRecord dtB = dtg.byPort(pkt.b());
		if (dtA != null && dtB != null && dtA.id().equals(dtB.id())) {
			tell(sp, "mccoasters.drop_track.no_internal_link");
			return;
		}

		// Distance cap between the two anchors (64 blocks).
		if (pkt.a().distSqr(pkt.b()) > 4096.0) {
			tellArg(sp, "mccoasters.linker.failed.too_far", (int) Math.sqrt(4096.0));
			return;
		}

		Vector3f aPos = TrackAnchorBlockEntity.splinePoint(pkt.a(), anchorA);
		Vector3f bPos = TrackAnchorBlockEntity.splinePoint(pkt.b(), anchorB);
		Vector3f ab = new Vector3f(bPos).sub(aPos);
		// Coincident spline points give no direction to test, so the request is dropped without a
		// message.
		if (ab.lengthSquared() < 1e-6f) return;
		ab.normalize();
		Vector3f aForward = anchorA.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
		Vector3f bForward = anchorB.getOrientation().transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));

		// Direction guard: A's tangent must point toward B, and B's tangent must continue away from A.
		float aDot = aForward.dot(ab);
		float bDot = bForward.dot(ab);
		// Both tangents must run along A→B: A leaves toward B, and B continues on past A.
		if (aDot < 0.0f) {
			tell(sp, "mccoasters.linker.failed.a_facing_wrong");
			return;
		}
		if (bDot < 0.0f) {
			tell(sp, "mccoasters.linker.failed.b_facing_wrong");
			return;
		}

		// An anchor holds one connection per side of its tangent: refuse a side that is already taken.
		TrackGraph graph = TrackGraph.get(level);
		// A's forward side and B's backward side are the sides the new link would use, given the
		// direction guard above.
		if (sideOccupied(level, graph, pkt.a(), anchorA, aPos, true)) {
			tell(sp, "mccoasters.linker.failed.a_already_connected");
			return;
		}
		if (sideOccupied(level, graph, pkt.b(), anchorB, bPos, false)) {
			tell(sp, "mccoasters.linker.failed.b_already_connected");
			return;
		}

		// Fold guard: refuse a link whose curve would fold back on itself.
		if (halfFoldsBack(aPos, anchorA.getOrientation(), anchorA.getTangentMagnitudeScale(),
				bPos, anchorB.getOrientation(), anchorB.getTangentMagnitudeScale())) {
			tell(sp, "mccoasters.linker.failed.folds");
			return;
		}

		// The two components being joined must have compatible coaster types.
		CoasterLayouts layouts = CoasterLayouts.get(level);
		CoasterLayouts.LinkDecision decision = CoasterLayouts.decideLink(pkt.a(), pkt.b(), layouts.snapshot());
		if (!decision.allowed()) {
			tell(sp, "mccoasters.linker.failed.type_mismatch");
			return;
		}
		// With no unified type, the clip check uses the default type's profile.
		CoasterType prospectiveType = decision.unified() != null ? decision.unified() : CoasterType.DEFAULT;

		// Spline-clipping check, exempting each end's structure base.
		Set<BlockPos> clipSkip = new HashSet<>();
		addStructureBaseExemption(level, pkt.a(), clipSkip);
		addStructureBaseExemption(level, pkt.b(), clipSkip);
		BlockPos obstruction = splineClipObstruction(level, aPos, anchorA.getOrientation(), anchorA.getTangentMagnitudeScale(),
				bPos, anchorB.getOrientation(), anchorB.getTangentMagnitudeScale(), prospectiveType, clipSkip);
		if (obstruction != null) {
			tellArg(sp, "mccoasters.linker.failed.crosses_solid_at", obstruction.toShortString());
			return;
		}

		DyeColor buildColor = pkt.color();
		if (!MaterialLedger.isFree(sp)) {
			// The duplicate check comes before payment, so nothing is charged for an existing
			// link.
			if (graph.contains(pkt.a(), pkt.b())) { tell(sp, "mccoasters.linker.already_connected"); return; }
			ConnectionGeometry.Hermite h = ConnectionGeometry.hermite(aPos, anchorA.animatedOrientation(), anchorA.getTangentMagnitudeScale(),
					bPos, anchorB.animatedOrientation(), anchorB.getTangentMagnitudeScale());
			int need = TrackCost.pieces(TrackCost.arcLength(h.pA(), h.mA(), h.pB(), h.mB()), Config.survivalMetresPerSteelPiece);
			// In survival, the colour comes from the first track-piece colour the player holds at
			// least need of, not from the packet.
			Optional<DyeColor> afford = InventoryColorPicker.firstTrackPieceColor(sp, need);
			if (afford.isEmpty()) { tellArg(sp, "mccoasters.survival.need_track", need); return; }
			buildColor = afford.get();
			Bill<Item> bill = new Bill<>();
			bill.add(MCCoasters.TRACK_PIECE_ITEMS.get(buildColor).get(), need);
			// Payment happens after every geometry and type check, so a refused link costs
			// nothing.
			if (!MaterialLedger.pay(sp, bill)) { tellArg(sp, "mccoasters.survival.need_track", need); return; }
		}
		RideStats rideStats = RideStats.get(level);
		// Roots are read before the add, so stats under both old roots can be moved to the merged
		// root.
		BlockPos preRootA = CoasterLayouts.rootOf(level, pkt.a(), graph.getAll());
		BlockPos preRootB = CoasterLayouts.rootOf(level, pkt.b(), graph.getAll());
		// Invalidate cached ride stats at both ends.
		rideStats.invalidate(level, pkt.a());
		rideStats.invalidate(level, pkt.b());
		TrackConnection added = graph.add(pkt.a(), pkt.b(), buildColor);
		if (added != null) {
			BlockPos mergedRoot = CoasterLayouts.rootOf(level, pkt.a(), graph.getAll());
			rideStats.migrateRoot(preRootA, mergedRoot);
			rideStats.migrateRoot(preRootB, mergedRoot);
			Set<BlockPos> mergedComp = CoasterLayouts.component(level, pkt.a(), graph.getAll());
			if (decision.unified() != null) layouts.stampComponent(mergedComp, decision.unified());
			boolean invA = layouts.invertedOf(pkt.a());
			boolean invB = layouts.invertedOf(pkt.b());
			// The stamp is needed only when the two ends disagree. The tie goes to the end with
			// the smaller asLong value.
			boolean stampedInverted = invA != invB;
			if (stampedInverted) {
				layouts.stampInverted(mergedComp, pkt.a().asLong() <= pkt.b().asLong() ? invA : invB);
			}
			// Merged design: the lower-positioned end's design if both have one, otherwise whichever end has one.
			String da = layouts.designOf(pkt.a());
			String db = layouts.designOf(pkt.b());
			String mergedDesign = da != null && db != null ? (pkt.a().asLong() <= pkt.b().asLong() ? da : db)
					: (da != null ? da : db);
			if (mergedDesign != null) layouts.stampDesign(mergedComp, mergedDesign);
			// Clients are told only when a stamp actually changed the layout data.
			if (decision.unified() != null || stampedInverted || mergedDesign != null) broadcastLayoutTypes(level);
			PacketDistributor.sendToAllPlayers(new AddConnectionPacket(added, buildColor));
			WoodenSupportMask.refreshNearConnection(level, added);
			tell(sp, "mccoasters.linker.connected");
		} else {
			tell(sp, "mccoasters.linker.already_connected");
		}
	}

}
