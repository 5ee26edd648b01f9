package com.privovo.mccoasters.client;

import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * Client-side linker-selection state: the selected anchor, if any.
 */
public final class ClientLinkerState {
    private ClientLinkerState() {}

    /** Selected anchor, or null when nothing selected. Always immutable. */
    private static BlockPos selected = null;

    public static Optional<BlockPos> getSelected() { return Optional.ofNullable(selected); }
    public static boolean isSelected(BlockPos pos) { return selected != null && selected.equals(pos); }

    public static void select(BlockPos pos) {
        // Stores an immutable copy, so a mutable position the caller reuses cannot move the
        // selection. pos must not be null.
        selected = pos.immutable();
    }

    public static void clear() {
        selected = null;
    }
}
