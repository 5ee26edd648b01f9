// Stand-in for the host class net.neoforged.fml.ModContainer.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforgespi.language.IModInfo;

/** A loaded mod: its metadata and its configs. Joins ModList when made. */
public class ModContainer {
    private final IModInfo info;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String version) {
        this.info = new IModInfo() {
            @Override public String getModId() { return modId; }
            @Override public String getVersion() { return version; }
        };
        ModList.get().add(this);
    }

    public String getModId() { return info.getModId(); }
    public IModInfo getModInfo() { return info; }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) { configs.add(new ModConfig(type, spec)); }

    /** The configs registered so far, in order (the host posts their loading events). */
    public List<ModConfig> getConfigs() { return configs; }

    /** Offers an extension (the config screen factory) to the game's mod list screen, which the stand-in has not. */
    public <T> void registerExtensionPoint(Class<T> point, T extension) {}
}
