package com.privovo.mccoasters.client;

import com.privovo.mccoasters.wrench.SupportToolMode;

/**
 * Client-side cache of the Support-Wrench mode.
 */
public final class ClientSupportToolModeState {

	/**
	 * Each client run starts in PLACE. This class does not persist the mode.
	 */
	private static SupportToolMode mode = SupportToolMode.PLACE;

	private ClientSupportToolModeState() {}

	public static SupportToolMode getMode() { return mode; }

	/** Advances to the next mode. */
	public static void cycleMode() {
		mode = mode.next();
	}

	/** Steps back to the previous mode. */
	public static void cycleModeBack() {
		mode = mode.prev();
	}
}
