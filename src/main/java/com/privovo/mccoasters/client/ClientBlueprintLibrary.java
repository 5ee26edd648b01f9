package com.privovo.mccoasters.client;

import com.privovo.mccoasters.track.element.Blueprint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side mirror of the world's blueprint library, keyed by name, replaced whole by each
 * sync from the server.
 */
public final class ClientBlueprintLibrary {

    private static final Map<String, Blueprint> BY_NAME = new LinkedHashMap<>();

    private ClientBlueprintLibrary() {}

    /** Replaces the mirror, then lets an armed capture see whether its blueprint arrived. */
    public static void replaceAll(List<Blueprint> blueprints) {
        BY_NAME.clear();
        for (Blueprint b : blueprints) BY_NAME.put(b.name(), b);
        ClientElementPlacerState.noteBlueprintsSynced(BY_NAME.keySet());
    }

    /** The names in sync order, as a fresh list the caller may change. */
    public static List<String> names() {
        return new ArrayList<>(BY_NAME.keySet());
    }

    @Nullable
    public static Blueprint get(String name) {
        return BY_NAME.get(name);
    }
}
