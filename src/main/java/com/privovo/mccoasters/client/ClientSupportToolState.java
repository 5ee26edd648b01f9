package com.privovo.mccoasters.client;

import com.privovo.mccoasters.track.SupportEndpoint;

import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * Client-side state for the Support-Wrench's two-click build flow: the
 * currently selected endpoint, if any.
 */
public final class ClientSupportToolState {

	/**
	 * Null means no endpoint is selected. getSelected wraps it in an Optional.
	 */
	private static SupportEndpoint selected = null;

	private ClientSupportToolState() {}

	public static Optional<SupportEndpoint> getSelected() {
		return Optional.ofNullable(selected);
	}

	public static boolean hasSelection() { return selected != null; }

	/** True iff the current selection is a {@link SupportEndpoint.BlockEndpoint} anchored at {@code pos}. */
	public static boolean isSelectedBlock(BlockPos pos) {
		// False when nothing is selected or when the selection is some other endpoint kind.
		return selected instanceof SupportEndpoint.BlockEndpoint be && be.pos().equals(pos);
	}

	public static void select(SupportEndpoint endpoint) {
		selected = endpoint;
	}

	public static void clear() {
		selected = null;
	}
}
