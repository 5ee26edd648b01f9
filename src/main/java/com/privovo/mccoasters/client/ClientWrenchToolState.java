package com.privovo.mccoasters.client;

import com.privovo.mccoasters.wrench.WrenchToolMode;

/**
 * Per-client wrench tool state. {@link WrenchToolMode#NONE NONE} means the
 * default behaviour (right-click rotates the anchor); the other modes select
 * the wrench's alternative tools.
 */
public final class ClientWrenchToolState {

    /**
     * Starts at NONE, the rotate tool. reset() returns to it.
     */
    private static WrenchToolMode tool = WrenchToolMode.NONE;

    private ClientWrenchToolState() {}

    public static WrenchToolMode getTool() { return tool; }

    public static void cycleTool() { tool = tool.next(); }

    /**
     * Steps the opposite way from cycleTool via prev().
     */
    public static void cycleToolBack() { tool = tool.prev(); }

    public static void reset() { tool = WrenchToolMode.NONE; }
}
