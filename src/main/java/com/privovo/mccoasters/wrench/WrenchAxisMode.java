package com.privovo.mccoasters.wrench;

import java.util.Locale;

/** Rotation axes of the wrench; AUTO picks the axis from the look direction. Travels by ordinal. */
public enum WrenchAxisMode {
    AUTO,
    BANK,
    PITCH,
    HEADING;

    public WrenchAxisMode next() { return values()[(ordinal() + 1) % values().length]; }

    public String translationKey() { return "mccoasters.wrench.axis." + name().toLowerCase(Locale.ROOT); }
}
