package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.SoundMachineBlock;
import com.privovo.mccoasters.entity.CoasterCarEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;

/**
 * Client-side ride music: plays a {@link CartMusicSound} that follows a coaster car. Sounds are
 * keyed by the car's entity id, so starting music on a car replaces whatever was playing on it,
 * and different cars play independently.
 */
public final class RideMusicController {

    /** Cart entity id → its running music sound. One per cart. */
    private static final Map<Integer, CartMusicSound> ACTIVE = new HashMap<>();

    private RideMusicController() {}

    /**
     * Start (or replace) the music for {@code cartEntityId}. Does nothing if there is no level,
     * the entity is not a coaster car known to this client, or {@code soundId} does not resolve.
     */
    public static void start(int cartEntityId, String soundId, float volume) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Entity e = mc.level.getEntity(cartEntityId);
        // An unknown or non-car id returns early and leaves any music already on that id playing.
        if (!(e instanceof CoasterCarEntity)) return;
        SoundEvent event = SoundMachineBlock.resolve(soundId);
        // A sound id that does not resolve also leaves the current music untouched.
        if (event == null) return;
        // Replace any music already playing on this cart.
        stop(cartEntityId);
        CartMusicSound s = new CartMusicSound(event, e, volume);
        mc.getSoundManager().play(s);
        ACTIVE.put(cartEntityId, s);
    }

    /** End the music on {@code cartEntityId}. No-op if none is playing. */
    public static void stop(int cartEntityId) {
        // Removing before stopping makes a repeated stop() call a no-op.
        CartMusicSound prev = ACTIVE.remove(cartEntityId);
        if (prev != null) prev.stopNow();
    }
}
