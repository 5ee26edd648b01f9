package com.privovo.mccoasters.entity;

/**
 * Shared contact predicate and separation helpers: a boundary is in contact
 * when its chord clearance is below the contact distance.
 */
public final class ContactSeparation {

    private ContactSeparation() {}

    /**
     * Is a boundary segment in contact? Strict {@code chord < contactDist}; unless
     * {@code shallowHull}, the tangential offset must also satisfy
     * {@code |alongTangent| < contactDist}.
     */
    public static boolean inContact(double chord, double alongTangent,
                                    double contactDist, boolean shallowHull) {
        // Written as a negation so that a NaN chord counts as no contact.
        if (!(chord < contactDist)) return false;
        // A shallow hull skips the tangential test and relies on the chord alone.
        return shallowHull || Math.abs(alongTangent) < contactDist;
    }

    /**
     * Onset padding: {@code max(0, contactDist − boxTouchDist)}.
     */
    public static double onsetPad(double contactDist, double boxTouchDist) {
        // With contactDist 0.6 and boxTouchDist 0.5 the pad is 0.1. It is 0 when the box touches
        // first.
        return Math.max(0.0, contactDist - boxTouchDist);
    }

    /**
     * Overlap depth for a chord: {@code max(0, contactDist − chord)}.
     */
    public static double overlap(double contactDist, double chord) {
        // A chord of 0.45 against a contactDist of 0.6 gives 0.15.
        return Math.max(0.0, contactDist - chord);
    }
}
