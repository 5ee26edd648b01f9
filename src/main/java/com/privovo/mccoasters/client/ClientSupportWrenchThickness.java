package com.privovo.mccoasters.client;

import com.privovo.mccoasters.track.BeamThickness;

/**
 * Client-side selection state for the Support-Wrench beam thickness.
 */
public final class ClientSupportWrenchThickness {

	private static BeamThickness thickness = BeamThickness.MEDIUM;

	private ClientSupportWrenchThickness() {}

	public static BeamThickness get() { return thickness; }

	/** Advances to the next thickness, wrapping around. Returns the new value. */
	public static BeamThickness cycle() {
		BeamThickness[] values = BeamThickness.values();
		// Steps in ordinal order, and the last constant wraps back to the first.
		thickness = values[(thickness.ordinal() + 1) % values.length];
		return thickness;
	}
}
