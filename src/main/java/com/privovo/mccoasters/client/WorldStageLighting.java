package com.privovo.mccoasters.client;

import com.mojang.blaze3d.platform.Lighting;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Sets the world's diffuse light directions before a level-stage pass draws entity-shaded
 * geometry, as the level renderer does for the level's own entities.
 */
public final class WorldStageLighting {

    private WorldStageLighting() {}

    public static void setupLevel(ClientLevel level) {
        if (level.effects().constantAmbientLight()) Lighting.setupNetherLevel();
        else Lighting.setupLevel();
    }
}
