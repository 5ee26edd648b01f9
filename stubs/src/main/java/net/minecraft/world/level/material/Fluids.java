// Stand-in for the host class net.minecraft.world.level.material.Fluids.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid(null, 0);
    public static final Fluid WATER = new Fluid("water", 5);

    private Fluids() {}
}
