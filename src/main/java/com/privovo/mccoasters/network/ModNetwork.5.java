package com.privovo.mccoasters.network;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.block.WoodenSupportMask;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.entity.CoasterCarPath;
import com.privovo.mccoasters.entity.TrainSpacing;
import com.privovo.mccoasters.survival.Bill;
import com.privovo.mccoasters.survival.MaterialLedger;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.RideStats;
import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.SupportGraph;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.wrench.PlayerEditingState;
import com.privovo.mccoasters.wrench.WrenchAxisMode;
import com.privovo.mccoasters.wrench.WrenchRotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModNetwork {

	/** The set of anchors currently flagged inverted, read from the shared {@link CoasterLayouts} store. */
	private static SyncLayoutInvertedPacket layoutInvertedSnapshotPacket(ServerLevel level) {
		// Only entries whose value is exactly TRUE are sent. False or null entries are omitted.
		Map<BlockPos, Boolean> snap = CoasterLayouts.get(level).invertedSnapshot();
		List<BlockPos> anchors = new ArrayList<>(snap.size());
		for (Map.Entry<BlockPos, Boolean> e : snap.entrySet()) {
			if (Boolean.TRUE.equals(e.getValue())) anchors.add(e.getKey());
		}
		return new SyncLayoutInvertedPacket(anchors);
	}

	/** The anchor -> coaster-type mapping of EVERY component, read from the shared {@link CoasterLayouts} store. */
	private static SyncLayoutTypesPacket layoutTypesSnapshotPacket(ServerLevel level) {
		Map<BlockPos, CoasterType> snap = CoasterLayouts.get(level).snapshot();
		List<BlockPos> anchors = new ArrayList<>(snap.size());
		List<CoasterType> types = new ArrayList<>(snap.size());
		// The anchors and types lists are parallel: index i of one matches index i of the other.
		for (Map.Entry<BlockPos, CoasterType> e : snap.entrySet()) {
			anchors.add(e.getKey());
			types.add(e.getValue());
		}
		return new SyncLayoutTypesPacket(anchors, types);
	}

	/** The anchor -> per-component cart-design map, read from the shared {@link CoasterLayouts} store. */
	private static SyncLayoutCartDesignsPacket layoutCartDesignsSnapshotPacket(ServerLevel level) {
		Map<BlockPos, String> snap = CoasterLayouts.get(level).designSnapshot();
		List<BlockPos> anchors = new ArrayList<>(snap.size());
		List<String> names = new ArrayList<>(snap.size());
		// The anchors and names lists are parallel by index.
		for (Map.Entry<BlockPos, String> e : snap.entrySet()) {
			anchors.add(e.getKey());
			names.add(e.getValue());
		}
		return new SyncLayoutCartDesignsPacket(anchors, names);
	}

	private static void handleResetAnchor(ResetAnchorPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.pos(), 64.0)) return;
		if (!(sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;
		// Anchors owned by a switch reject every edit.
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}

		Quaternionf current = anchor.getOrientation();
		Quaternionf next;
		// AUTO clears all three axes. Any other mode zeroes only the selected Euler component and
		// keeps the other two.
		if (pkt.axis() == WrenchAxisMode.AUTO) {
			// Full reset — revert to the identity orientation.
			next = new Quaternionf();
		} else {
			// Decompose current orientation, drop the selected component
			// to 0, reapply. Other two axes preserved.
			WrenchRotation.Euler e = WrenchRotation.eulerFromQuaternion(current);
			float bank = e.bank();
			float pitch = e.pitch();
			float heading = e.heading();
			switch (pkt.axis()) {
				case BANK -> bank = 0f;
				case PITCH -> pitch = 0f;
				case HEADING -> heading = 0f;
				// AUTO is handled above, so no axis is zeroed here.
				default -> {}
			}
			next = WrenchRotation.quaternionFromEuler(bank, pitch, heading);
		}
		// Fork validation — reject if the new orientation makes an
		// adjacent segment newly clip solids or fold back.
		Quaternionf oldOrient = current;
		// These sets are taken before the edit so that only a clip or fold-back the edit
		// introduces rejects it. Connections that already clipped or folded beforehand pass
		// through.
		Set<TrackConnection> preFold = foldingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		Set<TrackConnection> preClip = clippingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		// The new orientation is applied tentatively, because the newlyClips and newlyFolds checks
		// read the anchor's live state. On rejection the old orientation is put back.
		anchor.setOrientation(next);
		if (newlyClips((ServerLevel) sp.level(), pkt.pos(), preClip) || newlyFolds((ServerLevel) sp.level(), pkt.pos(), preFold)) {
			anchor.setOrientation(oldOrient);
			tell(sp, "mccoasters.wrench.rotation_invalid");
			return;
		}
		// The sticky placement orientation is only updated after the edit survives validation.
		PlayerEditingState.setLastPlacementOrientation(sp.getUUID(), next);
	}

	private static void handleSetAnchorOrientation(SetAnchorOrientationPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.pos(), 64.0)) return;
		if (!(sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}
		// Orientation-only set: ONLY the orientation is mutated;
		// localOffset and tangentScale are left untouched.
		Quaternionf oldOrient = anchor.getOrientation();
		Set<TrackConnection> preFold = foldingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		Set<TrackConnection> preClip = clippingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		// The packet quaternion is normalized on a copy, so that a non-unit value cannot scale the
		// anchor.
		Quaternionf q = new Quaternionf(pkt.orientation()).normalize();
		anchor.setOrientation(q);
		if (newlyClips((ServerLevel) sp.level(), pkt.pos(), preClip) || newlyFolds((ServerLevel) sp.level(), pkt.pos(), preFold)) {
			anchor.setOrientation(oldOrient);
			tell(sp, "mccoasters.wrench.rotation_invalid");
			return;
		}
		PlayerEditingState.setLastPlacementOrientation(sp.getUUID(), q);
	}

	private static void handleSetAnchorOffset(SetAnchorOffsetPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.pos(), 64.0)) return;
		if (!(sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}
		// Fork validation — a positional offset can shift this end's
		// spline geometrically, so reject if the new offset newly
		// clips or folds.
		if (pkt.localOffset() == null || !pkt.localOffset().isFinite()) return;
		Vector3f oldOffset = anchor.getLocalOffset();
		Set<TrackConnection> preFold = foldingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		Set<TrackConnection> preClip = clippingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		// Only the offset changes, so it is clamped against the anchor's current orientation.
		anchor.setLocalOffset(TrackAnchorBlockEntity.clampLocalOffset(pkt.localOffset(), anchor.getOrientation()));
		if (newlyClips((ServerLevel) sp.level(), pkt.pos(), preClip) || newlyFolds((ServerLevel) sp.level(), pkt.pos(), preFold)) {
			anchor.setLocalOffset(oldOffset);
			tell(sp, "mccoasters.wrench.rotation_invalid");
		}
	}

	private static void handlePasteAnchor(PasteAnchorPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.pos(), 64.0)) return;
		if (!(sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}

		// Fork validation — reject only if the pasted state causes a
		// NEW clip or fold-back. Updates where the pair was already
		// clipping/folded pass through.
		if (pkt.localOffset() == null || !pkt.localOffset().isFinite()) return;
		if (!Double.isFinite(pkt.tangentScale())) return;
		// All three old values are saved, so that a rejected paste restores the anchor as a whole.
		float oldScale = anchor.getTangentMagnitudeScale();
		Vector3f oldOffset = anchor.getLocalOffset();
		Quaternionf oldOrient = anchor.getOrientation();
		Set<TrackConnection> preFold = foldingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		Set<TrackConnection> preClip = clippingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		// Tentative-apply: set everything, validate, rollback on
		// new clip or fold.
		Quaternionf q = new Quaternionf(pkt.orientation()).normalize();
		anchor.setOrientation(q);
		anchor.setTangentMagnitudeScale(pkt.tangentScale());
		// The offset is clamped against the pasted orientation, not the old one, because
		// orientation is applied first.
		anchor.setLocalOffset(TrackAnchorBlockEntity.clampLocalOffset(pkt.localOffset(), q));
		if (newlyClips((ServerLevel) sp.level(), pkt.pos(), preClip) || newlyFolds((ServerLevel) sp.level(), pkt.pos(), preFold)) {
			anchor.setOrientation(oldOrient);
			anchor.setTangentMagnitudeScale(oldScale);
			anchor.setLocalOffset(oldOffset);
			tell(sp, "mccoasters.wrench.rotation_invalid");
			return;
		}
		// Update the sticky so subsequent new anchors start here.
		PlayerEditingState.setLastPlacementOrientation(sp.getUUID(), q);
	}

	/**
	 * Inserts a new anchor mid-segment. Splits the
	 * segment (originalA, originalB) into (A, newPos) + (newPos, B),
	 * letting a new orientation be set at newPos.
	 */
	private static void handleInsertAnchor(InsertAnchorPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		// The new position gets a wider reach limit (256.0) than the 64.0 used by the other anchor
		// edits.
		if (outOfReach(sp, pkt.newPos(), 256.0)) return;
		ServerLevel level = (ServerLevel) sp.level();
		TrackGraph graph = TrackGraph.get(level);

		// Verify the segment still exists.
		if (!graph.contains(pkt.originalA(), pkt.originalB())) {
			tell(sp, "mccoasters.anchor.insert_failed");
			return;
		}
		// Probe — the new anchor position must be replaceable so we
		// don't stomp an existing block.
		BlockState existing = level.getBlockState(pkt.newPos());
		if (!existing.canBeReplaced()) {
			tell(sp, "mccoasters.anchor.insert_failed_occupied");
			return;
		}

		// Fork: validate that neither split segment clips solid
		// blocks. Read the current endpoints once and sample once
		// per segment.
		if (!(level.getBlockEntity(pkt.originalA()) instanceof TrackAnchorBlockEntity origA)) {
			tell(sp, "mccoasters.anchor.insert_failed");
			return;
		}
		if (!(level.getBlockEntity(pkt.originalB()) instanceof TrackAnchorBlockEntity origB)) {
			tell(sp, "mccoasters.anchor.insert_failed");
			return;
		}
		Vector3f pA = TrackAnchorBlockEntity.splinePoint(pkt.originalA(), origA);
		Quaternionf qNew = new Quaternionf(pkt.orientation()).normalize();
		// Clamp the requested offset for the new orientation.
		Vector3f newLocal = TrackAnchorBlockEntity.clampLocalOffset(pkt.localOffset(), qNew);
		// The new end's spline point is the block center plus the clamped offset rotated by qNew.
		// The offset is copied first because transform writes into the vector it is given, and
		// newLocal must stay unrotated so it can be stored at the new anchor.
		Vector3f pNew = blockCenter(pkt.newPos()).add(new Quaternionf(qNew).transform(new Vector3f(newLocal)));
		Vector3f pB = TrackAnchorBlockEntity.splinePoint(pkt.originalB(), origB);

		// The insert splits the original into TWO new connections.
		// Both halves carry the original's type, so use the original's
		// live type for the whole fork check.
		CoasterType insertType = CoasterLayouts.get(level).typeOfAnchor(pkt.originalA());
		// The new anchor's end uses a tangent scale of 1f in both checks, the same end that is
		// created below.
		if (splineClipsSolids(level, pA, origA.getOrientation(), origA.getTangentMagnitudeScale(), pNew, qNew, 1f, insertType)
				|| splineClipsSolids(level, pNew, qNew, 1f, pB, origB.getOrientation(), origB.getTangentMagnitudeScale(), insertType)) {
			tell(sp, "mccoasters.anchor.insert_failed_crosses_solid");
			return;
		}
		// Fork: validate that neither split segment folds back
		// on itself.
		if (halfFoldsBack(pA, origA.getOrientation(), origA.getTangentMagnitudeScale(), pNew, qNew, 1f)
				|| halfFoldsBack(pNew, qNew, 1f, pB, origB.getOrientation(), origB.getTangentMagnitudeScale())) {
			tell(sp, "mccoasters.anchor.insert_failed");
			return;
		}

		// Payment comes after every validation, so a rejected insert costs nothing. In free mode
		// nothing is charged.
		boolean creative = MaterialLedger.isFree(sp);
		if (!creative) {
			Bill<Item> bill = new Bill<>();
			bill.add(MCCoasters.TRACK_ANCHOR_ITEM.get(), 1);
			if (!MaterialLedger.pay(sp, bill)) {
				tell(sp, "mccoasters.survival.need_anchor");
				return;
			}
		}

		// Place the new anchor block.
		level.setBlock(pkt.newPos(), MCCoasters.trackAnchorBlock().defaultBlockState(), 3);
		if (!(level.getBlockEntity(pkt.newPos()) instanceof TrackAnchorBlockEntity newBE)) {
			tell(sp, "mccoasters.anchor.insert_failed");
			return;
		}
		newBE.setOrientation(new Quaternionf(pkt.orientation()).normalize());
		// Store the clamped offset used for the fork checks above.
		newBE.setLocalOffset(newLocal);

		// Rewrite graph edges: remove original A↔B, add A↔newPos
		// and newPos↔B, carrying over the original's dye.
		// Invalidate the original's ride stats so the split
		// connections don't keep the full-segment values.
		RideStats.get(level).invalidate(level, pkt.originalA());
		// The colour is read before remove(), so both halves can carry the original segment's dye.
		TrackConnection originalCanonical = new TrackConnection(pkt.originalA(), pkt.originalB()).canonical();
		var originalColor = graph.getColor(originalCanonical);
		TrackConnection removed = graph.remove(pkt.originalA(), pkt.originalB());
		if (removed != null) {
			PacketDistributor.sendToAllPlayers(new RemoveConnectionPacket(removed));
			// Cascade — drop any supports on the removed connection.
			SupportGraph supportsForCascade = SupportGraph.get(level);
			// Every support beam attached to the removed connection is dropped as well, and each
			// removal is broadcast.
			for (SupportBeam beam : supportsForCascade.removeAllInvolvingConnection(removed)) {
				PacketDistributor.sendToAllPlayers(new RemoveSupportPacket(beam));
			}
		}
		TrackConnection addedA = graph.add(pkt.originalA(), pkt.newPos(), originalColor);
		// A connection is only broadcast when add() returns one.
		if (addedA != null) {
			PacketDistributor.sendToAllPlayers(new AddConnectionPacket(addedA, originalColor));
		}
		TrackConnection addedB = graph.add(pkt.newPos(), pkt.originalB(), originalColor);
		if (addedB != null) {
			PacketDistributor.sendToAllPlayers(new AddConnectionPacket(addedB, originalColor));
		}

		// Migrate the track type onto the inserted anchor when the
		// original component carried an explicit one. No-op for a
		// default-type component so untyped splices broadcast nothing.
		CoasterLayouts insertLayouts = CoasterLayouts.get(level);
		// Only a component with an explicit type stamps the new anchor. A default-typed splice
		// changes and broadcasts nothing.
		if (insertLayouts.isExplicit(pkt.originalA())) {
			insertLayouts.stampComponent(java.util.Set.of(pkt.newPos()),
					insertLayouts.typeOfAnchor(pkt.originalA()));
			broadcastLayoutTypes(level);
		}

		// Support refresh at the short A↔newPos and
		// newPos↔B connections.
		if (addedA != null) WoodenSupportMask.refreshNearConnection(level, addedA);
		if (addedB != null) WoodenSupportMask.refreshNearConnection(level, addedB);

		tell(sp, "mccoasters.anchor.inserted");
	}

	private static void handleSetAnchorLabel(SetAnchorLabelPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.pos(), 64.0)) return;
		if (!(sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}
		anchor.setLabel(pkt.label());
	}

	/**
	 * Increments/decrements this end's {@code tangentMagnitudeScale}.
	 * Only THIS side changes — the twin's scale is independent, so
	 * the player can fine-tune each end of a segment separately.
	 */
	private static void handleSetTangentMagnitude(SetTangentMagnitudePacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.pos(), 64.0)) return;
		if (!(sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}
		// Fork validation — reject if either adjacent segment newly
		// clips solids OR newly folds back on itself.
		float oldScale = anchor.getTangentMagnitudeScale();
		Set<TrackConnection> preFold = foldingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		Set<TrackConnection> preClip = clippingConnectionsAt((ServerLevel) sp.level(), pkt.pos());
		// Both the delta and the resulting sum must be finite. Adding a huge delta can overflow
		// the float sum to infinity, which the check at 357 rejects.
		if (!Double.isFinite(pkt.delta())) return;
		// For example, a scale of 1.0 with a delta of 0.25 becomes 1.25.
		float next = oldScale + pkt.delta();
		if (!Float.isFinite(next)) return;
		anchor.setTangentMagnitudeScale(next);
		if (newlyClips((ServerLevel) sp.level(), pkt.pos(), preClip) || newlyFolds((ServerLevel) sp.level(), pkt.pos(), preFold)) {
			anchor.setTangentMagnitudeScale(oldScale);
			tell(sp, "mccoasters.wrench.rotation_invalid");
		}
	}

	/**
	 * Applies a {@code ConfigureAnchorPacket}. The
	 * server clamps the incoming speed to the segment type's allowed
	 * range — a hand-crafted packet can't overdrive a coaster past
	 * its {@code maxTargetSpeed}, and a non-finite speed becomes 0.
	 */
	private static void handleConfigureAnchor(ConfigureAnchorPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		if (outOfReach(sp, pkt.pos(), 64.0)) return;
		if (!(sp.level().getBlockEntity(pkt.pos()) instanceof TrackAnchorBlockEntity anchor)) return;
		if (anchor.isSwitchOwned()) {
			tell(sp, "mccoasters.switch.port_locked");
			return;
		}
		if (!Double.isFinite(pkt.brakeStrength()) || !Double.isFinite(pkt.frictionScale())
				|| !Double.isFinite(pkt.launchThreshold()) || !Double.isFinite(pkt.launchAccel())) {
			return;
		}
		// A NaN or infinite speed becomes 0. The value is then clamped to [0, maxTargetSpeed].
		// With a maximum of 12, a request of 20 gives 12 and a request of -3 gives 0.
		float requested = Float.isFinite(pkt.targetSpeed()) ? pkt.targetSpeed() : 0f;
		float clamped = Math.max(0f, Math.min(pkt.segmentType().maxTargetSpeed(), requested));

		// Flume guard: only when the packet changes the flume flag is the
		// clip check needed. Capture preClip at the current state, apply
		// the config, and revert the flag if the segment newly clips.
		ServerLevel level = (ServerLevel) sp.level();
		boolean flumeChanged = pkt.flumeSection() != anchor.isFlumeSection();
		// preClip stays null when the flume flag is unchanged. That is only safe because
		// newlyClips at 397 is evaluated only when flumeChanged is true.
		Set<TrackConnection> preClip = flumeChanged ? clippingConnectionsAt(level, pkt.pos()) : null;
		boolean oldFlume = anchor.isFlumeSection();

		anchor.setSegmentConfig(pkt.segmentType(), clamped, pkt.reverse(), pkt.brakeStrength(), pkt.launchThreshold(), pkt.frictionScale(), pkt.powerFollowsBehind(), pkt.launchAccel(), pkt.flumeSection(), pkt.launchProfile());

		if (flumeChanged && newlyClips(level, pkt.pos(), preClip)) {
			// On rejection only the flume flag is reverted. Every other value of the new config
			// stays applied.
			anchor.setSegmentConfig(pkt.segmentType(), clamped, pkt.reverse(), pkt.brakeStrength(), pkt.launchThreshold(), pkt.frictionScale(), pkt.powerFollowsBehind(), pkt.launchAccel(), oldFlume, pkt.launchProfile());
			tell(sp, "mccoasters.flume.blocked");
		}
	}

	private static void handleCoupleCars(CoupleCarsPacket pkt, IPayloadContext ctx) {
		Player player = ctx.player();
		if (!(player instanceof ServerPlayer sp)) return;
		ServerLevel level = (ServerLevel) sp.level();
		CoasterCarEntity carA = resolveCar(level, pkt.carA());
		CoasterCarEntity carB = resolveCar(level, pkt.carB());
		if (carA == null || carB == null) {
			tell(sp, "mccoasters.coupler.cannot_couple_missing");
			return;
		}
		// The same car entity cannot be coupled to itself.
		if (carA == carB) {
			tell(sp, "mccoasters.coupler.cannot_couple_self");
			return;
		}
		if (outOfReachEntity(sp, carA) || outOfReachEntity(sp, carB)) return;
		// Cars that already share a lead are in the same train.
		if (carA.leadUuid().equals(carB.leadUuid())) {
			tell(sp, "mccoasters.coupler.cannot_couple_already");
			return;
		}
		// Distance along the path is the gate, NOT world proximity: the
		// backward arc-length between the two cars must lie around the
		// car spacing.
		CoasterCarPath.CarFrame frameA = carA.effectiveCurrentFrame();
		CoasterCarPath.CarFrame frameB = carB.effectiveCurrentFrame();
		if (frameA == null || frameB == null) {
			tell(sp, "mccoasters.coupler.cannot_couple_too_far");
			return;
		}
		// The accepted window scales with the spacing gap. For a gap of 2.0, the distance must
		// fall in [1.2, 3.8], and the search walks at most 4.6.
		float spacing = TrainSpacing.gap(carA.carSpacing(), carB.carSpacing());
		float min = spacing * 0.6f;
		float max = spacing * 1.9f;
		float seekMax = spacing * 2.3f;

		Float distAtoB = pathFromFrame(frameA).walkBackwardSeeking(seekMax, frameB, level);
		Float distBtoA = pathFromFrame(frameB).walkBackwardSeeking(seekMax, frameA, level);

		// `front` is the car the other one trails behind; its train
		// supplies the lead of the combined train.
		CoasterCarEntity front, back;
		// A-in-front is tried first, so when both directions fall in range, carA leads.
		if (distAtoB != null && distAtoB >= min && distAtoB <= max) {
			front = carA;
			back = carB;
		} else if (distBtoA != null && distBtoA >= min && distBtoA <= max) {
			front = carB;
			back = carA;
		} else {
			tell(sp, "mccoasters.coupler.cannot_couple_too_far");
			return;
		}

		List<CoasterCarEntity> frontMembers = CoasterCarEntity.findTrainMembers(level, front.leadUuid(), front);
		List<CoasterCarEntity> backMembers = CoasterCarEntity.findTrainMembers(level, back.leadUuid(), back);
		// If either train cannot be found, the coupling is abandoned silently.
		if (frontMembers.isEmpty() || backMembers.isEmpty()) return;

		// Leading car's UUID becomes the new lead for the combined train.
		CoasterCarEntity newLead = frontMembers.get(0);
		UUID newLeadUuid = newLead.getUUID();
		int total = frontMembers.size() + backMembers.size();
		List<CoasterCarEntity> merged = new ArrayList<>(total);
		merged.addAll(frontMembers);
		merged.addAll(backMembers);
		for (int i = 0; i < merged.size(); i++) {
			CoasterCarEntity m = merged.get(i);
			// Indices run over the front train and then the back train. Index 0 stores a null
			// lead, which marks it as the lead; every other car points at newLeadUuid.
			UUID leadField = (i == 0) ? null : newLeadUuid;
			m.setTrainMembership(leadField, i, total);
		}

		// Explicit path placement: walk back from the new lead's path
		// and seat each follower `i · spacing` behind it, carrying the
		// lead's velocity.
		CoasterCarPath leadPath = newLead.pathSnapshot();
		float v = leadPath.velocity();
		for (int i = 1; i < merged.size(); i++) {
			// Car i is seated i times the spacing behind the lead. With a spacing of 2.0, car 3
			// sits 6.0 back. If no frame is found, that car's path is left unchanged.
			CoasterCarPath.CarFrame f = leadPath.walkBackward(i * spacing, level);
			if (f != null) merged.get(i).initPathFromFrame(f, v);
		}

		tell(sp, "mccoasters.coupler.coupled");
	}

	/** Rebuilds a CarFrame's anchor/position into a path copy
	 *  so {@link CoasterCarPath#walkBackwardSeeking} can start from a
	 *  known frame. Used by the coupler's adjacency check. */
	private static CoasterCarPath pathFromFrame(CoasterCarPath.CarFrame frame) {
		// The velocity is 0 because this path only measures arc-length distance.
		return new CoasterCarPath(frame.connection(), frame.fromAnchor(), frame.arcLength(), 0f);
	}

}
