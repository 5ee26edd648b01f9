package com.privovo.mccoasters.track;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.math.CubicHermiteSpline;
import com.privovo.mccoasters.wrench.WrenchRotation;

import net.minecraft.world.level.BlockGetter;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Derives the Hermite spline of a {@link TrackConnection} from its two
 * anchors: each anchor's spline point, animated orientation and tangent
 * magnitude scale.
 */
public final class ConnectionGeometry {
	private ConnectionGeometry() {}

	/** The Hermite inputs of a connection, oriented A → B, plus the endpoint orientations. */
	public record Hermite(Vector3f pA, Vector3f mA, Vector3f pB, Vector3f mB, Quaternionf qA, Quaternionf qB) {}

	/**
	 * The connection's Hermite parameters, or {@code null} when either endpoint
	 * is not an anchor block entity.
	 */
	public static Hermite of(BlockGetter level, TrackConnection c) {
		// An endpoint that is not currently an anchor, for example a broken block, makes the whole
		// result null, so callers must handle null.
		if (!(level.getBlockEntity(c.a()) instanceof TrackAnchorBlockEntity beA))
			return null;
		if (!(level.getBlockEntity(c.b()) instanceof TrackAnchorBlockEntity beB))
			return null;
		Vector3f pA = TrackAnchorBlockEntity.splinePoint(c.a(), beA);
		Vector3f pB = TrackAnchorBlockEntity.splinePoint(c.b(), beB);
		Quaternionf qA = beA.animatedOrientation();
		Quaternionf qB = beB.animatedOrientation();
		return hermite(pA, qA, beA.getTangentMagnitudeScale(), pB, qB, beB.getTangentMagnitudeScale());
	}

	/** The shared Hermite construction for any two oriented endpoints. */
	public static Hermite hermite(Vector3f pA, Quaternionf qA, float scaleA, Vector3f pB, Quaternionf qB, float scaleB) {
		// The chord runs A to B. Its sign decides which way each tangent points.
		Vector3f chord = new Vector3f(pB).sub(pA);
		float mag = CubicHermiteSpline.defaultTangentMagnitude(pA, pB);
		// Each end's forward is its orientation's local tangent, sign-aligned with the chord.
		Vector3f fwdA = qA.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
		// An orientation and its half-turn flip give the same tangent line. Negating when it
		// points away from B keeps both tangents heading A to B, so the curve doesn't double back.
		// A dot of exactly 0 is left unflipped.
		if (fwdA.dot(chord) < 0f)
			fwdA.negate();
		Vector3f fwdB = qB.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
		if (fwdB.dot(chord) < 0f)
			fwdB.negate();
		// Tangent length is the default magnitude times each end's own scale. A scale of 0 gives a
		// zero tangent at that end.
		return new Hermite(pA, fwdA.mul(mag * scaleA), pB, fwdB.mul(mag * scaleB), qA, qB);
	}
}
