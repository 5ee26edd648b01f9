package com.privovo.mccoasters.wrench;

import java.util.Locale;

/** Tool modes cycled by the wrench; cycle order is the ordinal order. */
public enum WrenchToolMode {
    NONE,
    RESET,
    PICK_PASTE,
    MAGNITUDE,
    CONFIGURE,
    SHIFT;

    public WrenchToolMode next() { return values()[(ordinal() + 1) % values().length]; }

    /**
     * The length is added before the modulo, so NONE.prev() wraps to SHIFT instead of a negative
     * index.
     */
    public WrenchToolMode prev() { return values()[(ordinal() - 1 + values().length) % values().length]; }

    /**
     * The key comes from the lowercased constant name, so renaming a mode changes its translation
     * key.
     */
    public String translationKey() { return "mccoasters.wrench.tool." + name().toLowerCase(Locale.ROOT); }
}
