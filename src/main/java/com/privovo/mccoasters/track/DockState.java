package com.privovo.mccoasters.track;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Whether a drop track's platform is down at the ground dock, up at the
 * track, or moving between them.
 */
public enum DockState {
	DOWN,
	UP,
	TRANSITIONING;

	/**
	 * Encoded by ordinal, so both sides need the same constant order. An id outside 0..2 has no
	 * constant.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, DockState> STREAM_CODEC =
			ByteBufCodecs.<DockState>idMapper(i -> DockState.values()[i], Enum::ordinal).cast();

	/**
	 * Resolves a state from its enum name, ignoring case, returning
	 * {@code fallback} for unknown or missing values.
	 */
	public static DockState byName(String name, DockState fallback) {
		if (name != null) {
			for (DockState s : values()) {
				// Records persist name(), so saved states round-trip. Matching ignores case.
				if (s.name().equalsIgnoreCase(name)) return s;
			}
		}
		return fallback;
	}
}
