package com.privovo.mccoasters.track.element;

/**
 * One player-tunable parameter of an element: its identity, UI label,
 * range, default and snapping. Values travel as {@code float[]} index-
 * aligned to {@link TrackElement#params()}.
 */
public record ElementParam(
        String key,
        String translationKey,
        float min,
        float max,
        float def,
        float step,
        boolean integer
) {
    /** Clamp + snap a possibly-hostile wire value into this param's domain. */
    public float sanitize(float raw) {
        float v = Math.max(min, Math.min(max, raw));
        // Snapping is relative to min. With min 3 and step 0.5, 4.3 becomes 4.5. A NaN comes out
        // as min here, since Math.round(NaN) is 0.
        if (step > 0) v = min + Math.round((v - min) / step) * step;
        if (integer) v = Math.round(v);
        // Clamped again because snapping or integer rounding can land past max when max is off the
        // step grid.
        return Math.max(min, Math.min(max, v));
    }
}
