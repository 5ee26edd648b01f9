/*
 * Describes a track element as two parameters and builds its centerline by driving an
 * ElementTurtle from the entry frame through a pitch, two rolls and a reverse pitch. Each turtle
 * call emits two anchors, so the result always holds eight.
 */
package com.privovo.mccoasters.track.element;

import java.util.List;

/**
 * Batwing: a half loop, two half rolls, then a half loop back.
 */
public final class BatwingElement implements TrackElement {

    @Override
    public String id() {
        return "batwing";
    }

    @Override
    public String translationKey() {
        return "mccoasters.element.batwing";
    }

    /**
     * List order sets the index in args: radius is read as args[0] and rollLength as args[1].
     */
    @Override
    public List<ElementParam> params() {
        return List.of(
                new ElementParam("radius",     "mccoasters.element.param.radius",      3f, 12f, 5f, 0.5f, false),
                new ElementParam("rollLength",  "mccoasters.element.param.roll_length",  2f, 10f, 4f, 0.5f, false)
        );
    }

    @Override
    public ElementResult generate(EntryFrame entry, float[] args) {
        // args needs at least one element, or this throws an index exception.
        final float radius  = args[0];
        // A one-element args falls back to 4, which matches the listed rollLength default.
        final float rollLen = args.length > 1 ? args[1] : 4f;
        final float pi = (float) Math.PI;

        // The two rolls of pi make one full turn, so up ends where it started. Together they
        // travel 2 * rollLen straight ahead, 8 units at the default.
        return new ElementTurtle(entry)
                .pitch(-pi, radius, 2)                     // half loop
                .roll(pi,   rollLen, 2)                    // half roll
                .roll(pi,   rollLen, 2)                    // half roll
                .pitch(pi,  radius, 2)                     // half loop
                .result();
    }
}
