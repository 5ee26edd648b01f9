// Stand-in for the host class net.minecraft.world.entity.RelativeMovement.
package net.minecraft.world.entity;

/** Teleport coordinates taken relative to the current ones. */
public enum RelativeMovement { X, Y, Z, Y_ROT, X_ROT }
