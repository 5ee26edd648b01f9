package com.privovo.mccoasters.client;

import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.block.SoundMachineBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * The looping sound of a LOOP-mode sound machine, centred on its block at the machine's volume
 * and pitch. It stops as soon as audio is disabled in the config, or when its machine is gone.
 */
public final class MachineLoopSound extends AbstractTickableSoundInstance {

    private final BlockPos pos;

    /**
     * A loop of {@code event} at the machine at {@code pos}. The volume and pitch are the machine's
     * own and stay fixed; the mod's volume settings do not scale them.
     */
    public MachineLoopSound(SoundEvent event, BlockPos pos, float volume, float pitch) {
        super(event, SoundSource.BLOCKS, RandomSource.create());
        this.looping = true;
        this.delay = 0;
        this.volume = volume;
        this.pitch = pitch;
        this.attenuation = SoundInstance.Attenuation.LINEAR;
        this.x = pos.getX() + 0.5;
        this.y = pos.getY() + 0.5;
        this.z = pos.getZ() + 0.5;
        this.pos = pos.immutable();
    }

    /** Stops the loop at once; called when its machine stops, is replaced or all loops are cleared. */
    public void stopNow() {
        this.stop();
    }

    @Override
    public void tick() {
        // A machine broken while powered sends no falling edge, so the loop ends with its block.
        ClientLevel level = Minecraft.getInstance().level;
        // No level means the player left the world. A chunk the client no longer holds reads as
        // air, so leaving the machine's chunk also ends the loop.
        boolean machineGone = level == null || !(level.getBlockState(pos).getBlock() instanceof SoundMachineBlock);
        // Once stopped it stays stopped; only the machine's next rising edge starts a new loop.
        if (!Config.audioEnabled || machineGone) {
            this.stop();
        }
    }
}
