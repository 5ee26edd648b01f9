/*
 * Holds the client's coupler selection as one static UUID: select replaces it, clear empties it,
 * and readers get an Optional or an equality test.
 */
package com.privovo.mccoasters.client;

import java.util.Optional;
import java.util.UUID;

/**
 * Client-side coupler-selection state: the currently selected UUID,
 * or none.
 */
public final class ClientCouplerState {
    private ClientCouplerState() {}

    private static UUID selected = null;

    public static Optional<UUID> getSelected() { return Optional.ofNullable(selected); }
    /**
     * Returns false whenever nothing is selected, even when passed null.
     */
    public static boolean isSelected(UUID uuid) {
        return selected != null && selected.equals(uuid);
    }

    public static void select(UUID uuid) { selected = uuid; }
    public static void clear() { selected = null; }
}
