/*
 * Turns redstone changes at a sound-machine block into sound actions, and opens its config screen
 * when a player uses it. On the server only, a ticker compares the neighbour signal each tick with
 * the powered flag stored on the block entity. When the two differ, it stores the new value and
 * calls the rising- or falling-edge handler for the block entity's current mode. One-shot plays
 * the sound through the level, loop mode sends start and stop packets to players within 64 blocks
 * of the block centre, and music mode hands off to the music toggler. Right-click sends the
 * current config to the clicking player alone.
 */
package com.privovo.mccoasters.block;

import com.privovo.mccoasters.network.OpenSoundMachineScreenPacket;
import com.privovo.mccoasters.network.PlayMachineLoopPacket;
import com.privovo.mccoasters.network.StopMachineLoopPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Sound machine block. Redstone rising edge plays a sound based on the
 * block entity's {@link SoundMachineMode}:
 * <ul>
 *   <li><b>ONE_SHOT</b> — server-side {@link Level#playSound} fires
 *       at the configured volume / pitch.</li>
 *   <li><b>LOOP</b> — server broadcasts
 *       {@link PlayMachineLoopPacket} to nearby clients.
 *       On falling edge, the matching {@link StopMachineLoopPacket}
 *       fires.</li>
 *   <li><b>MUSIC</b> — toggles cart music via
 *       {@link SoundMachineMusic#toggle}.</li>
 * </ul>
 */
public class SoundMachineBlock extends Block implements EntityBlock {

    /** Radius (in blocks) used when broadcasting loop start/stop
     *  packets to nearby players. */
    private static final double LOOP_BROADCAST_RANGE = 64.0;

    public SoundMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SoundMachineBlockEntity(pos, state);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                            Player player, BlockHitResult hit) {
        // The client does nothing here; the screen opens only after the server's packet arrives.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        // A missing or foreign block entity gives PASS, leaving the interaction to other handling.
        if (!(level.getBlockEntity(pos) instanceof SoundMachineBlockEntity be)) {
            return InteractionResult.PASS;
        }
        // The packet carries a snapshot of mode, sound id, volume, pitch and radius so the screen
        // opens prefilled, and only the interacting player receives it.
        PacketDistributor.sendToPlayer(sp, new OpenSoundMachineScreenPacket(pos,
                be.getMode(), be.getSoundId(), be.getVolume(), be.getPitch(), be.getRadius()),
                new CustomPacketPayload[0]);
        return InteractionResult.CONSUME;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                   BlockEntityType<T> beType) {
        // Server-only — the edge detector relies on the authoritative
        // `hasNeighborSignal`.
        if (level.isClientSide) return null;
        // Only the sound-machine block entity type gets a ticker; any other type gets null.
        if (beType != MCCoastersBlockEntities.SOUND_MACHINE.get()) return null;
        return (lvl, pos, blockState, be) -> {
            // The cast to ServerLevel holds because no ticker is created on the client.
            if (be instanceof SoundMachineBlockEntity machine) {
                tickServer((ServerLevel) lvl, pos, machine);
            }
        };
    }

    /**
     * Edge detection: with wasPowered false and a signal now present, the flag becomes true and
     * onRisingEdge runs once. Later ticks with the signal still on return at the comparison, so a
     * held signal never retriggers.
     */
    private static void tickServer(ServerLevel level, BlockPos pos, SoundMachineBlockEntity be) {
        boolean powered = level.hasNeighborSignal(pos);
        if (powered == be.wasPowered()) return;
        // The flag is stored before dispatch, so this edge is handled exactly once.
        be.setWasPowered(powered);
        if (powered) onRisingEdge(level, pos, be);
        else         onFallingEdge(level, pos, be);
    }

    private static void onRisingEdge(ServerLevel level, BlockPos pos, SoundMachineBlockEntity be) {
        switch (be.getMode()) {
            case ONE_SHOT -> playOneShot(level, pos, be);
            // Adding 0.5 to each coordinate centres the broadcast on the block, and the null
            // player means no one is excluded.
            case LOOP -> PacketDistributor.sendToPlayersNear(
                    level, null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    LOOP_BROADCAST_RANGE,
                    new PlayMachineLoopPacket(pos, be.getSoundId(), be.getVolume(), be.getPitch()),
                    new CustomPacketPayload[0]);
            // Each rising edge flips music between started and stopped, so repeated pulses
            // alternate.
            case MUSIC -> SoundMachineMusic.toggle(level, pos, be);
        }
    }

    private static void onFallingEdge(ServerLevel level, BlockPos pos, SoundMachineBlockEntity be) {
        switch (be.getMode()) {
            // The stop packet carries only the block position, the same position the start packet
            // carried.
            case LOOP -> PacketDistributor.sendToPlayersNear(
                    level, null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    LOOP_BROADCAST_RANGE,
                    new StopMachineLoopPacket(pos),
                    new CustomPacketPayload[0]);
            // Falling edges are ignored in these modes, so only the rising edge matters.
            case ONE_SHOT, MUSIC -> { /* no falling-edge behaviour */ }
        }
    }

    private static void playOneShot(ServerLevel level, BlockPos pos, SoundMachineBlockEntity be) {
        SoundEvent ev = resolve(be.getSoundId());
        // An unresolvable id just makes the trigger silent, with no error.
        if (ev == null) return;
        // With a null player, every nearby player hears it, on the block sound category.
        level.playSound(null, pos, ev, SoundSource.BLOCKS, be.getVolume(), be.getPitch());
    }

    /** Resolve a sound-event id string into a SoundEvent, or null if
     *  it doesn't parse or match the registry. */
    @Nullable
    public static SoundEvent resolve(String soundId) {
        // tryParse returns null for a malformed id instead of throwing, and an id that parses but
        // is not registered gives an empty Optional, hence null.
        ResourceLocation rl = ResourceLocation.tryParse(soundId);
        if (rl == null) return null;
        return BuiltInRegistries.SOUND_EVENT.getOptional(rl).orElse(null);
    }
}
