package com.privovo.mccoasters.client;

import com.privovo.mccoasters.wrench.WrenchAxisMode;

/**
 * Per-client wrench rotation-axis state, read by the wrench right-click dispatcher.
 */
public final class ClientWrenchState {

    /**
     * Static, so the mode lasts for the whole client session and is shared by every wrench.
     */
    private static WrenchAxisMode mode = WrenchAxisMode.AUTO;

    private ClientWrenchState() {}

    public static WrenchAxisMode getMode() { return mode; }

    /**
     * Advances to next(), so repeated calls step through every mode.
     */
    public static void cycleMode() { mode = mode.next(); }
}
