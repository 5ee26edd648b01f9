package com.privovo.mccoasters.client;

import com.privovo.mccoasters.wrench.PlankSawMode;

/**
 * Client-side plank-saw mode state, starting at PLACE and cycled
 * forwards or backwards through the modes.
 */
public final class ClientPlankSawModeState {
    private ClientPlankSawModeState() {}

    /**
     * Static, so the mode resets to PLACE on each client start and is not kept anywhere else.
     */
    private static PlankSawMode mode = PlankSawMode.PLACE;

    public static PlankSawMode getMode() { return mode; }
    public static void cycleMode() { mode = mode.next(); }
    public static void cycleModeBack() { mode = mode.prev(); }
}
