/*
 * Support-tool modes that step forward or back in declaration order and wrap around at both ends.
 */
package com.privovo.mccoasters.wrench;

import java.util.Locale;

/** Mode cycle for the support tool. */
public enum SupportToolMode {
    PLACE,
    SET_THICKNESS,
    TOGGLE_LADDER;

    public SupportToolMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public SupportToolMode prev() {
        return values()[(ordinal() - 1 + values().length) % values().length];
    }

    public String translationKey() {
        // Locale.ROOT keeps keys such as set_thickness the same under any default locale.
        return "mccoasters.support.mode." + name().toLowerCase(Locale.ROOT);
    }
}
