// Stand-in for the host class net.neoforged.fml.ModList.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The loaded mods by id. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    void add(ModContainer c) { mods.put(c.getModId(), c); }

    public Optional<ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }
}
