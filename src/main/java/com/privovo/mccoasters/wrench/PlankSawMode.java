/*
 * Plank-saw modes that cycle in declaration order and wrap at both ends. Each mode maps to a
 * lowercase translation key.
 */
package com.privovo.mccoasters.wrench;

import java.util.Locale;

public enum PlankSawMode {
    PLACE,
    SET_THICKNESS,
    TOGGLE_LADDER,
    ROTATE;

    public PlankSawMode next() {
        return values()[(ordinal() + 1) % values().length];
    }

    public PlankSawMode prev() {
        // Adding the length before the modulo makes PLACE.prev() give ROTATE instead of index -1.
        return values()[(ordinal() - 1 + values().length) % values().length];
    }

    public String translationKey() {
        return "mccoasters.plank_saw.mode." + name().toLowerCase(Locale.ROOT);
    }
}
