package com.privovo.mccoasters.client;

import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * Client-side photo-linker selection state: the selected camera
 * position, if any.
 */
public final class ClientPhotoLinkerState {
    private ClientPhotoLinkerState() {}

    /** Selected camera position, or {@code null} when nothing is selected. */
    private static BlockPos selectedCamera = null;

    public static Optional<BlockPos> getSelectedCamera() {
        return Optional.ofNullable(selectedCamera);
    }

    public static void select(BlockPos pos) {
        // Stores an immutable copy, so a reused mutable position cannot change the selected
        // camera. pos must not be null.
        selectedCamera = pos.immutable();
    }

    public static void clear() {
        selectedCamera = null;
    }
}
