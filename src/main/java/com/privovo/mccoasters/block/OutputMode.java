package com.privovo.mccoasters.block;

public enum OutputMode {
    BOOLEAN("mccoasters.sensor.mode.boolean"),
    TRAIN_LENGTH("mccoasters.sensor.mode.train_length"),
    SPEED("mccoasters.sensor.mode.speed");

    private final String translationKey;

    OutputMode(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return this.translationKey;
    }

    /**
     * Cycles in declaration order, wrapping SPEED back to BOOLEAN. Reordering the constants
     * changes the cycle.
     */
    public OutputMode next() {
        OutputMode[] values = OutputMode.values();
        return values[(this.ordinal() + 1) % values.length];
    }

    /** name (persistence + wire key) -> mode. The old {@code CART_COUNT}
     *  name still loads as {@link #TRAIN_LENGTH}; unknown names give
     *  {@code fallback}. */
    public static OutputMode byName(String name, OutputMode fallback) {
        // Constant names are the stored and wire keys, so renaming one needs a mapping like this.
        if ("CART_COUNT".equals(name)) return TRAIN_LENGTH;
        try {
            return valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return fallback;
        }
    }
}
