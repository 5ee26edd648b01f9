package com.privovo.mccoasters.track;

import java.util.Locale;

/**
 * The style of a piece of track. {@link #AESTHETIC} holds the purely visual styles,
 * {@link #SPECIAL} the single-rail and water styles.
 */
public enum TrackStyle {
    /**
     * Constant names are the serialized form; renaming one makes byName return the fallback for
     * data saved under the old name.
     */
    SKELETON,
    TRIANGLE,
    BOX,
    WOODEN,
    IBOX,
    SQUARE,
    SIMPLE,
    SINGLE_RAIL,
    WATER,
    WATER_COASTER;

    /**
     * The aesthetic-only styles, in display order.
     */
    public static final TrackStyle[] AESTHETIC = {
            SKELETON, TRIANGLE, BOX, WOODEN, IBOX, SQUARE, SIMPLE
    };

    /**
     * The single-rail style and the water family, listed apart from the aesthetic-only set.
     */
    public static final TrackStyle[] SPECIAL = {
            SINGLE_RAIL, WATER, WATER_COASTER
    };

    public boolean isWaterFamily() {
        return this == WATER || this == WATER_COASTER;
    }

    /**
     * Stable lowercase identifier, matched by {@link #byName} and used as the suffix of
     * {@link #translationKey()}.
     */
    public String serializedName() {
        // Locale.ROOT keeps the lowercase form the same whatever the default locale is, so stored
        // names and translation keys don't change from one machine to another.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Translation key for this style's display name.
     */
    public String translationKey() {
        return "mccoasters.style." + serializedName();
    }

    /**
     * Resolve a serialized name to a style, returning {@code fallback} if the name is null or
     * unrecognized.
     */
    public static TrackStyle byName(String name, TrackStyle fallback) {
        if (name == null) return fallback;
        for (TrackStyle s : values()) {
            // The match is exact and case-sensitive, so "Wooden" resolves to the fallback.
            if (s.serializedName().equals(name)) return s;
        }
        return fallback;
    }
}
