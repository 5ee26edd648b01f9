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

    public void stopNow() {
        this.stop();
    }

    @Override
    public void tick() {
        // A machine broken while powered sends no falling edge, so the loop ends with its block.
        ClientLevel level = Minecraft.getInstance().level;
        boolean machineGone = level == null || !(level.getBlockState(pos).getBlock() instanceof SoundMachineBlock);
        if (!Config.audioEnabled || machineGone) this.stop();
    }
}
