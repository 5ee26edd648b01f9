// Stand-in for the host class com.mojang.blaze3d.platform.Lighting.
package com.mojang.blaze3d.platform;

/** Sets the shader's diffuse light directions (GPU state: nothing to do in the stand-in). */
public final class Lighting {
    private Lighting() {
    }

    public static void setupLevel() {
    }

    public static void setupNetherLevel() {
    }
}
