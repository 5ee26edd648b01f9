package com.privovo.mccoasters.client;

import com.privovo.mccoasters.entity.CartDesign;
import com.privovo.mccoasters.entity.CartDesignPresets;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side mirror of the world's cart design library, keyed by name, replaced whole by each
 * sync. Lookups fall back to the built-in presets, as the server's library does.
 */
public final class ClientCartDesigns {

    private static final Map<String, CartDesign> BY_NAME = new LinkedHashMap<>();

    private ClientCartDesigns() {}

    public static void replaceAll(List<CartDesign> designs) {
        BY_NAME.clear();
        for (CartDesign d : designs) BY_NAME.put(d.name(), d);
    }

    /** The library's own names (presets not included), in sync order. */
    public static List<String> names() {
        return new ArrayList<>(BY_NAME.keySet());
    }

    @Nullable
    public static CartDesign get(String name) {
        CartDesign d = BY_NAME.get(name);
        return d != null ? d : CartDesignPresets.byName(name);
    }
}
