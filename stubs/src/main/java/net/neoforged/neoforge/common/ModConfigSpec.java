// Stand-in for the host class net.neoforged.neoforge.common.ModConfigSpec.
package net.neoforged.neoforge.common;

/**
 * A mod's config spec. No config file is read or written here: every value holds its default,
 * clamped to its range.
 */
public class ModConfigSpec {
    private ModConfigSpec() {}

    public static class Builder {
        /** The comment a config file would carry above the next entry. */
        public Builder comment(String... lines) { return this; }

        public BooleanValue define(String path, boolean def) { return new BooleanValue(def); }

        public DoubleValue defineInRange(String path, double def, double min, double max) {
            return new DoubleValue(Math.min(Math.max(def, min), max));
        }

        public IntValue defineInRange(String path, int def, int min, int max) {
            return new IntValue(Math.min(Math.max(def, min), max));
        }

        public ModConfigSpec build() { return new ModConfigSpec(); }
    }

    public static class ConfigValue<T> {
        private final T value;

        ConfigValue(T value) { this.value = value; }

        public T get() { return value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean def) { super(def); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double def) { super(def); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int def) { super(def); }
    }
}
