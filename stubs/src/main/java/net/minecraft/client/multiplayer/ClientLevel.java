// Stand-in for the host class net.minecraft.client.multiplayer.ClientLevel.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The client's copy of the world (filled by the server side's updates); its sounds go to the sound manager. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    /** How the dimension looks: the nether's ambient light is constant. */
    public DimensionSpecialEffects effects() {
        return new DimensionSpecialEffects(dimension().location().getPath().equals("the_nether"));
    }

    public Iterable<Entity> entitiesForRendering() {
        return entityList();
    }

    /** One client tick: game time, entities, block entities. */
    public void tick() {
        setGameTime(getGameTime() + 1);
        tickEntities();
        tickBlockEntities();
    }

    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, random,
                false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }
}
