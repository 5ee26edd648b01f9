package com.privovo.mccoasters.track;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Read-only lookup of {@link SupportBeam}s by id, decoupled from {@link SupportGraph}'s SavedData storage.
 */
public interface SupportGraphView {
    /**
     * Returns null when no beam has this id.
     */
    @Nullable
    SupportBeam byId(java.util.UUID id);
}
