package com.privovo.mccoasters.track;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * A connection between two track positions.
 *
 * <p>Endpoints are stored in the given order; use {@link #canonical()} for a direction-independent
 * key when matching the same connection built from either end.
 */
public record TrackConnection(BlockPos a, BlockPos b) {

	/**
	 * Endpoints are sent in their stored order, so a and b come back unchanged rather than
	 * canonical.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TrackConnection> STREAM_CODEC =
		StreamCodec.composite(
			BlockPos.STREAM_CODEC, TrackConnection::a,
			BlockPos.STREAM_CODEC, TrackConnection::b,
			TrackConnection::new
		);

	public boolean touches(BlockPos pos) {
		return a.equals(pos) || b.equals(pos);
	}

	/** The endpoint at the other end from {@code pos}; throws if {@code pos} is not an endpoint. */
	public BlockPos other(BlockPos pos) {
		// When a equals b, this returns that same position.
		if (a.equals(pos)) return b;
		if (b.equals(pos)) return a;
		throw new IllegalArgumentException(pos + " is not an endpoint of " + this);
	}

	/** Order-independent form: smaller long-encoded endpoint first. */
	public TrackConnection canonical() {
		// Equal endpoints return this. Two connections with the same endpoints in opposite order
		// give equal canonical forms.
		return a.asLong() <= b.asLong() ? this : new TrackConnection(b, a);
	}
}
