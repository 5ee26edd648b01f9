package com.privovo.mccoasters.entity;

/**
 * What derailed a coaster car.
 */
public enum DerailCause {
    /** Derailed by an admin. */
    ADMIN,
    /** Hit a block obstruction. */
    WORLD_IMPACT,
    /** Hit another coaster car. */
    TRAIN_IMPACT,
    /** Rode off the end of the track. */
    RAN_OFF_END;

    /** Every cause except {@link #ADMIN} counts as a crash. */
    public boolean isCrash() {
        // Any new constant counts as a crash unless it is excluded here.
        return this != ADMIN;
    }
}
