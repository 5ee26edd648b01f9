package com.privovo.mccoasters.client;

import java.util.Optional;

import net.minecraft.core.BlockPos;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side holder of the wrench's PICK_PASTE source-anchor selection.
 *
 * <p>Flow:
 * <ol>
 *   <li>First right-click on a placed anchor selects it as the source. The
 *       anchor's orientation, tangent scale and local offset are captured here.</li>
 *   <li>Second right-click on a different placed anchor ships a
 *       {@link com.privovo.mccoasters.network.PasteAnchorPacket} carrying the
 *       captured values, then clears the selection.</li>
 *   <li>Second right-click on the same anchor clears the selection without paste.</li>
 * </ol>
 */
public final class ClientWrenchPasteState {

    /**
     * A null selectedPos means nothing is selected. select always sets the position and the
     * orientation together.
     */
    private static BlockPos selectedPos = null;
    private static Quaternionf selectedOrientation = null;
    private static float selectedTangentScale = 1.0f;
    /**
     * Final and changed only in place through set(); getLocalOffset hands out copies, so callers
     * cannot alter it.
     */
    private static final Vector3f selectedLocalOffset = new Vector3f();

    private ClientWrenchPasteState() {}

    public static Optional<BlockPos> getSelected() {
        return Optional.ofNullable(selectedPos);
    }

    public static Optional<Quaternionf> getOrientation() {
        // Returns a copy, so the caller cannot change the stored orientation.
        return Optional.ofNullable(selectedOrientation == null ? null : new Quaternionf(selectedOrientation));
    }

    public static float getTangentScale() {
        return selectedTangentScale;
    }

    public static Vector3f getLocalOffset() {
        return new Vector3f(selectedLocalOffset);
    }

    public static boolean isSelected(BlockPos pos) {
        return selectedPos != null && selectedPos.equals(pos);
    }

    public static void select(BlockPos pos, Quaternionf orientation, float tangentScale, Vector3f localOffset) {
        // immutable() guards against a caller reusing a mutable position after selecting.
        selectedPos = pos.immutable();
        selectedOrientation = new Quaternionf(orientation);
        selectedTangentScale = tangentScale;
        selectedLocalOffset.set(localOffset);
    }

    public static void clear() {
        selectedPos = null;
        selectedOrientation = null;
        // Falls back to the neutral scale of 1.0 when nothing is selected.
        selectedTangentScale = 1.0f;
        selectedLocalOffset.set(0.0f, 0.0f, 0.0f);
    }
}
