package com.privovo.mccoasters.wrench;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Pure-data rotation math for the wrench.
 *
 * <p>The "auto" axis picks whichever track local axis is most aligned with
 * the player's view direction. The {@link #rotate} call then applies a
 * negated rotation around that axis.
 */
public final class WrenchRotation {

    /** Track-local forward axis (-Z is forward). */
    public static final Vector3f LOCAL_TANGENT = new Vector3f(0, 0, -1);
    /** Track-local up axis (+Y is up). */
    public static final Vector3f LOCAL_NORMAL = new Vector3f(0, 1, 0);
    /** Track-local right axis (+X is right). */
    public static final Vector3f LOCAL_BINORMAL = new Vector3f(1, 0, 0);

    private WrenchRotation() {}

    /**
     * Resolves a user-facing axis mode into a concrete one. If {@code mode} is
     * {@link WrenchAxisMode#AUTO}, the returned mode is for whichever track-local
     * axis (transformed through the orientation) the player is currently looking
     * most along. Otherwise the input passes through unchanged.
     */
    public static WrenchAxisMode resolveAxis(Vector3f lookDir, Quaternionf orientation, WrenchAxisMode mode) {
        if (mode != WrenchAxisMode.AUTO) return mode;

        // Copies, because transform mutates its argument and the LOCAL_* constants are shared.
        Vector3f tangentW = orientation.transform(new Vector3f(LOCAL_TANGENT));
        Vector3f normalW = orientation.transform(new Vector3f(LOCAL_NORMAL));
        Vector3f binormalW = orientation.transform(new Vector3f(LOCAL_BINORMAL));

        // Absolute values, so looking along either direction of an axis counts the same.
        float dT = Math.abs(lookDir.dot(tangentW));
        float dN = Math.abs(lookDir.dot(normalW));
        float dB = Math.abs(lookDir.dot(binormalW));

        // Tangent → BANK, normal → HEADING, binormal → PITCH.
        if (dT >= dN && dT >= dB) return WrenchAxisMode.BANK;
        if (dN >= dB) return WrenchAxisMode.HEADING;
        return WrenchAxisMode.PITCH;
    }

    /**
     * Rotates {@code current} by {@code snapAngleRadians} about the requested
     * track-local axis, applying the negated rotation by default. Reverse flips
     * the sign. Always normalizes the result to avoid drift under repeated
     * application.
     */
    public static Quaternionf rotate(Quaternionf current, WrenchAxisMode axis, float snapAngleRadians, boolean reverse) {
        if (axis == WrenchAxisMode.AUTO) {
            throw new IllegalArgumentException("rotate() requires a concrete axis (BANK/PITCH/HEADING), not AUTO");
        }
        Vector3f localAxis;
        switch (axis) {
            case BANK:
                localAxis = LOCAL_TANGENT;
                break;
            case PITCH:
                localAxis = LOCAL_BINORMAL;
                break;
            case HEADING:
                localAxis = LOCAL_NORMAL;
                break;
            default:
                throw new IllegalStateException("unreachable");
        }

        // Negated by default; reverse flips the sign.
        float angle = reverse ? snapAngleRadians : -snapAngleRadians;
        Quaternionf delta = new Quaternionf().rotateAxis(angle, localAxis);
        // Post-multiplying applies delta in the track-local frame. The rotation axis therefore
        // follows the track's current orientation, not the world axes.
        Quaternionf result = new Quaternionf(current).mul(delta);
        // Normalized so repeated snaps do not accumulate drift in length.
        return result.normalize();
    }

    /**
     * Triple of (bank, pitch, heading) Euler angles in **degrees** for a
     * coaster orientation. The decomposition uses a YXZ ordering built from
     * the orientation's forward (pitch+heading) and up-vector (bank); it is
     * ambiguous at the gimbal edges (pitch = ±90°).
     */
    public record Euler(float bank, float pitch, float heading) {}

    /**
     * Decomposes an orientation quaternion into (bank, pitch, heading) in
     * degrees:
     *  - heading: rotation about Y; 0 when the forward points along -Z.
     *  - pitch: positive = nose up (toward +Y). Range ±90.
     *  - bank: signed roll about the forward axis; range -180..180.
     *
     * <p>Composition matches {@link #quaternionFromEuler}:
     * {@code R = Y(heading) · X(pitch) · Z(bank)}.
     */
    public static Euler eulerFromQuaternion(Quaternionf q) {
        // Forward = transform local tangent; heading 0, pitch 0 is (0, 0, -1).
        Vector3f fwd = q.transform(new Vector3f(LOCAL_TANGENT));
        // Zero when forward is -Z. At pitch ±90 both components are near zero and heading is not
        // well defined.
        float heading = (float) Math.toDegrees(Math.atan2(-fwd.x, -fwd.z));
        // Pitch from the forward's vertical component.
        float pitch = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, fwd.y))));

        // Bank: reference up = local normal through the no-bank quaternion;
        // the signed angle from it to the actual up about fwd is the bank.
        Quaternionf noBank = new Quaternionf()
                .rotateY((float) Math.toRadians(heading))
                .rotateX((float) Math.toRadians(pitch));
        Vector3f refUp = noBank.transform(new Vector3f(LOCAL_NORMAL));
        Vector3f actualUp = q.transform(new Vector3f(LOCAL_NORMAL));
        Vector3f fwdN = new Vector3f(fwd).normalize();
        // Compute signed angle between refUp and actualUp about fwd axis.
        float cos = refUp.dot(actualUp);
        Vector3f cross = new Vector3f(refUp).cross(actualUp);
        // Projecting the cross product onto forward gives the sign of the rotation from refUp to
        // actualUp.
        float sin = cross.dot(fwdN);
        // Negated because forward is -Z. A positive rotation about forward is a negative rotation
        // about +Z, the axis that rotateZ uses for bank.
        float bank = (float) -Math.toDegrees(Math.atan2(sin, cos));
        return new Euler(bank, pitch, heading);
    }

    /**
     * Builds an orientation quaternion from (bank, pitch, heading) Euler angles
     * in degrees. Inverse of {@link #eulerFromQuaternion}.
     */
    public static Quaternionf quaternionFromEuler(float bankDeg, float pitchDeg, float headingDeg) {
        // Order is heading, then pitch, then bank: R = Y·X·Z, which eulerFromQuaternion depends on
        // to round-trip.
        return new Quaternionf()
                .rotateY((float) Math.toRadians(headingDeg))
                .rotateX((float) Math.toRadians(pitchDeg))
                .rotateZ((float) Math.toRadians(bankDeg))
                .normalize();
    }
}
