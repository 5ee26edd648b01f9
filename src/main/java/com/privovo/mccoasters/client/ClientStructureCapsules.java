/*
 * Gathers collision capsules for client-side structures near a query box. capsulesNear reuses one
 * list of beam and rail capsules per game tick and rebuilds it through buildAll when the tick
 * changes. It filters that list by bounds, then adds capsules for wrecked cars, which it looks up
 * on every call. buildAll turns each support beam whose geometry resolves, and each track
 * connection, into capsules. For each connection, addRailCapsules orients a Hermite spline from
 * the two anchors, applies any switch slide and flume aprons, and passes the result to
 * StructureCapsuleProvider.
 */
package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.SwitchMachineBlock;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.collision.StructureCapsuleProvider;
import com.privovo.mccoasters.collision.StructureCapsuleProvider.StructureCapsule;
import com.privovo.mccoasters.entity.CoasterCarPath;
import com.privovo.mccoasters.entity.WreckedCarEntity;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.SupportBeamGeometry;
import com.privovo.mccoasters.track.SwitchRecord;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.wrench.WrenchRotation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-visible structure capsules: support beams and rail runs. The full set
 * is built once per game-time tick and filtered against the query bounds.
 */
public final class ClientStructureCapsules {

	private static final int RAIL_SAMPLES = 16;

	private ClientStructureCapsules() {}

	private record CachedFrame(long gameTime, List<StructureCapsule> all) {}

	/**
	 * Replaced whole, only after a new list is fully built, so callers share one frame per tick.
	 */
	private static volatile CachedFrame cached = null;

	/** Capsules whose bounds intersect {@code query}, beams + rails + live wreckage, world coords. */
	public static List<StructureCapsule> capsulesNear(AABB query) {
		ClientLevel cl = Minecraft.getInstance().level;
		if (cl == null) return List.of();
		long tick = cl.getGameTime();
		// Read once into a local, so the tick check and the list used both come from the same
		// frame.
		CachedFrame c = cached;
		List<StructureCapsule> all;
		if (c == null || c.gameTime != tick) {
			all = buildAll(cl);
			cached = new CachedFrame(tick, all);
		} else {
			all = c.all;
		}
		List<StructureCapsule> hits = new ArrayList<>();
		for (StructureCapsule cap : all) if (cap.bounds().intersects(query)) hits.add(cap);
		// Wrecks move and are not cached, so they are searched on each call in a box grown by 1.5.
		// A wreck with no capsule yields null and is skipped.
		for (WreckedCarEntity w : cl.getEntitiesOfClass(WreckedCarEntity.class, query.inflate(1.5),
				e -> !e.isRemoved())) {
			StructureCapsule cap = StructureCapsuleProvider.wreckCapsule(w);
			if (cap != null && cap.bounds().intersects(query)) hits.add(cap);
		}
		return hits;
	}

	private static List<StructureCapsule> buildAll(ClientLevel cl) {
		List<StructureCapsule> out = new ArrayList<>();
		for (SupportBeam beam : ClientSupportGraph.getAll()) {
			SupportBeamGeometry.Segment seg = SupportBeamGeometry.segment(cl, ClientSupportGraph.VIEW, beam);
			if (seg == null) continue; // geometry not resolvable this tick
			out.add(StructureCapsuleProvider.beamCapsule(beam, seg));
		}
		for (TrackConnection conn : ClientTrackGraph.getAll())
			addRailCapsules(cl, conn, out);
		return out;
	}

	/** Adds the rail capsules of one connection; skipped unless both anchors are loaded. */
	private static void addRailCapsules(ClientLevel cl, TrackConnection conn, List<StructureCapsule> out) {
		BlockPos posA = conn.a();
		BlockPos posB = conn.b();
		// Skips the connection, adding no capsules, unless both anchor block entities are present
		// on the client.
		if (!(cl.getBlockEntity(posA) instanceof TrackAnchorBlockEntity beA)) return;
		if (!(cl.getBlockEntity(posB) instanceof TrackAnchorBlockEntity beB)) return;

		Vector3f pA = TrackAnchorBlockEntity.splinePoint(posA, beA);
		Vector3f pB = TrackAnchorBlockEntity.splinePoint(posB, beB);
		Quaternionf qA = beA.animatedOrientation();
		Quaternionf qB = beB.animatedOrientation();
		float scaleA = beA.getTangentMagnitudeScale();
		float scaleB = beB.getTangentMagnitudeScale();

		// Swap the endpoints when A's tangent points away from B.
		Vector3f ab = new Vector3f(pB).sub(pA);
		Vector3f fwdAraw = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
		// If A's tangent faces away from B (negative dot product), all four paired values are
		// swapped together, so the curve starts at the anchor that faces the other end.
		if (fwdAraw.dot(ab) < 0f) {
			Vector3f tmpP = pA; pA = pB; pB = tmpP;
			Quaternionf tmpQ = qA; qA = qB; qB = tmpQ;
			float tmpS = scaleA; scaleA = scaleB; scaleB = tmpS;
			BlockPos tmpPos = posA; posA = posB; posB = tmpPos;
		}

		Vector3f chord = new Vector3f(pB).sub(pA);
		Vector3f fwdA = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
		// Each tangent is flipped to point along the chord, so both ends of the curve run from A
		// toward B whichever way the anchors face.
		if (fwdA.dot(chord) < 0f) fwdA.negate();
		Vector3f fwdB = qB.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
		if (fwdB.dot(chord) < 0f) fwdB.negate();
		// Each end's tangent length is the default magnitude times that anchor's scale, so a scale
		// of 2 doubles that end's pull.
		float mag = CubicHermiteSpline.defaultTangentMagnitude(pA, pB);
		Vector3f mA = new Vector3f(fwdA).mul(mag * scaleA);
		Vector3f mB = new Vector3f(fwdB).mul(mag * scaleB);

		// Looked up by the connection's own a anchor, so the swap above does not change the type.
		CoasterType type = ClientCoasterLayouts.typeOfAnchor(conn.a());
		// A switch branch is shifted by the switch's current slide offset.
		com.privovo.mccoasters.track.SwitchRecord sw = ClientSwitchGraph.byBranch(conn);
		if (sw != null) {
			Vector3f off = com.privovo.mccoasters.block.SwitchMachineBlock.slideOffset(
					sw, conn, type.gauge(), cl.getGameTime(), 0f);
			// Applied after the tangents are set, so the curve moves sideways with its shape
			// unchanged.
			pA.add(off);
			pB.add(off);
		}
		// Flume sections get an end apron only where the flume does not continue.
		boolean flume = CoasterCarPath.outgoingFlumeSection(cl, conn);
		// Uses posA and posB after any swap, so each apron flag matches the endpoint passed beside
		// it.
		boolean apronA = flume && !CoasterCarPath.flumeContinuesAt(cl, conn, posA);
		boolean apronB = flume && !CoasterCarPath.flumeContinuesAt(cl, conn, posB);
		StructureCapsuleProvider.addRailBoxes(out, pA, mA, pB, mB, qA, qB, type, flume, apronA, apronB);
	}
}
