// Stand-in for the host class net.neoforged.neoforge.common.ModConfigSpec.
package net.neoforged.neoforge.common;

import java.util.List;

/**
 * A mod's config spec. No config file is read or written here: every value holds its default,
 * clamped to its range, until it is set (as the config screen does before a reload).
 */
public class ModConfigSpec {
    private ModConfigSpec() {}

    public static class Builder {
        /** The comment a config file would carry above the next entry. */
        public Builder comment(String... lines) { return this; }

        public BooleanValue define(String path, boolean def) { return new BooleanValue(path, def); }

        public DoubleValue defineInRange(String path, double def, double min, double max) {
            return new DoubleValue(path, Math.min(Math.max(def, min), max));
        }

        public IntValue defineInRange(String path, int def, int min, int max) {
            return new IntValue(path, Math.min(Math.max(def, min), max));
        }

        public ModConfigSpec build() { return new ModConfigSpec(); }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private T value;

        ConfigValue(String path, T value) {
            this.path = List.of(path.split("\\."));
            this.value = value;
        }

        public List<String> getPath() { return path; }

        public T get() { return value; }

        public void set(T value) { this.value = value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean def) { super(path, def); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double def) { super(path, def); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int def) { super(path, def); }
    }
}
