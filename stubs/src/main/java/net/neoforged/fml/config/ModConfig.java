// Stand-in for the host class net.neoforged.fml.config.ModConfig.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** A registered config (a COMMON or CLIENT one) and its spec. */
public class ModConfig {
    private final ModConfigSpec spec;

    public ModConfig(Type type, ModConfigSpec spec) { this.spec = spec; }

    public ModConfigSpec getSpec() { return spec; }

    public enum Type { COMMON, CLIENT }
}
