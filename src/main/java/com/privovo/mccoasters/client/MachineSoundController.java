package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.SoundMachineBlock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;

/**
 * Client-side registry of the {@link MachineLoopSound} currently attached to each running sound machine,
 * so a loop can be stopped when its machine is stopped, replaced, or all loops are cleared.
 *
 * <p>Keyed by the machine position (stored immutable).
 */
public final class MachineSoundController {

    /**
     * Keys are stored immutable so a mutable BlockPos changed later by the caller cannot break
     * lookup. Lookup works with any position, since equality goes by coordinates.
     */
    private static final Map<BlockPos, MachineLoopSound> LOOPS = new HashMap<>();

    private MachineSoundController() {}

    /** Plays a looping instance of the sound {@code soundId} at {@code pos}, replacing any loop
     *  already running there. No-op if the sound id doesn't resolve. */
    public static void start(BlockPos pos, String soundId, float volume, float pitch) {
        SoundEvent event = SoundMachineBlock.resolve(soundId);
        // An unresolved id returns before stop(), so any loop already at pos keeps playing.
        if (event == null) return;
        // Stopping first ensures a replaced loop does not keep sounding untracked.
        stop(pos);
        MachineLoopSound loop = new MachineLoopSound(event, pos, volume, pitch);
        Minecraft.getInstance().getSoundManager().play(loop);
        LOOPS.put(pos.immutable(), loop);
    }

    /** Immediately stops and forgets the loop running at {@code pos}, if any. */
    public static void stop(BlockPos pos) {
        MachineLoopSound prev = LOOPS.remove(pos);
        if (prev != null) prev.stopNow();
    }

    /** Stops and forgets every running loop. */
    public static void stopAll() {
        // Stops every loop before clearing so none is left playing without an entry.
        for (MachineLoopSound loop : LOOPS.values()) loop.stopNow();
        LOOPS.clear();
    }
}
