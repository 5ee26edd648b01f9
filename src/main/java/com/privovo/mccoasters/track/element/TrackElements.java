/*
 * Holds one instance of each built-in track element in a fixed, unmodifiable list. Callers get the
 * whole catalogue through all(), or find one element by its id string.
 */
package com.privovo.mccoasters.track.element;

import java.util.List;
import java.util.Optional;

/** The built-in track element catalogue. */
public final class TrackElements {

    /**
     * List order is the order all() hands back. byId returns the first element whose id matches,
     * so any later duplicate id would never be found.
     */
    private static final List<TrackElement> ALL = List.of(
            new BankedTurnElement(),
            new OverbankElement(),
            new SBendElement(),
            new HelixElement(),
            new DropElement(),
            new CamelbackElement(),
            new TopHatElement(),
            new NonInvertingLoopElement(),
            new VerticalLoopElement(),
            new HalfLoopElement(),
            new ImmelmannElement(),
            new DiveLoopElement(),
            new NorwegianLoopElement(),
            new PretzelLoopElement(),
            new ZeroGRollElement(),
            new InlineRollElement(),
            new CorkscrewElement(),
            new CobraRollElement(),
            new LiftHillElement(),
            new BrakeRunElement(),
            new LaunchElement(),
            new BatwingElement());

    private TrackElements() {
    }

    public static List<TrackElement> all() {
        return ALL;
    }

    /**
     * Linear scan over the catalogue. A null id matches nothing, because equals(null) is false, so
     * it yields an empty Optional.
     */
    public static Optional<TrackElement> byId(String id) {
        for (TrackElement e : ALL) {
            if (e.id().equals(id)) {
                return Optional.of(e);
            }
        }
        return Optional.empty();
    }
}
