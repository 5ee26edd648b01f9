package com.privovo.mccoasters.entity;

import org.joml.Vector3f;

/**
 * Pure-data spec for a type's seat arrangement + passenger hitbox. Defaults
 * come from {@link CartLayouts#forType}.
 *
 * <p><b>Coordinate convention</b> (cart-local frame): origin at the spline
 * position on the rail top; +X right, +Y up, +Z forward (direction of travel).
 * Matches {@link CartHitbox}'s OBB axes.
 *
 * @param id stable layout name
 * @param rows row count
 * @param cols column count
 * @param seatOffsets ordered list of seat positions (cart-local, blocks).
 * @param seatToEye vertical distance from seat to eye
 */
public record CartLayout(
        String id,
        int rows,
        int cols,
        Vector3f[] seatOffsets,
        float seatToEye,
        CartHitbox.HitboxShape hitbox,
        /** Visual footprint of the cart mesh in blocks, across the cart's
         *  local X and Y axes. */
        float visualWidth,
        float visualHeight,
        /** Render Y lift. */
        float raise,
        /** Cart mass. */
        float mass,
        /** Body offset in cart-local Y (blocks). */
        float bodyRaise
) {
    /** Convenience: flat seat count. */
    public int seatCount() { return seatOffsets.length; }
}
