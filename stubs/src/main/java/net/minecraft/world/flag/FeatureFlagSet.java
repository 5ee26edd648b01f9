// Stand-in for the host class net.minecraft.world.flag.FeatureFlagSet.
package net.minecraft.world.flag;

/** A set of feature flags (the stand-in knows only the default, empty set). */
public final class FeatureFlagSet {
    static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {}
}
