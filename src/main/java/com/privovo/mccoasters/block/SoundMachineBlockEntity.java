package com.privovo.mccoasters.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Persistent state for a sound-machine block. Stores the trigger
 * {@link SoundMachineMode}, the sound event id, and the
 * audio knobs (volume / pitch / radius).
 *
 * <p>Runtime-only state (last redstone input + active music cart) is
 * tracked as plain fields so the ticker can detect rising / falling
 * edges — but those fields aren't persisted, so a chunk reload
 * re-seeds them via the next tick read of {@code Level#hasNeighborSignal}.
 */
public class SoundMachineBlockEntity extends BlockEntity {

    /**
     * applyConfig and loadAdditional both enforce these ranges.
     */
    public static final int MIN_RADIUS = 4;
    public static final int MAX_RADIUS = 48;
    public static final int DEFAULT_RADIUS = 16;
    public static final float MIN_VOLUME = 0.0f;
    public static final float MAX_VOLUME = 2.0f;
    public static final float MIN_PITCH = 0.5f;
    public static final float MAX_PITCH = 2.0f;

    public static final String DEFAULT_SOUND_ID = "minecraft:entity.generic.explode";

    private static final String TAG_MODE = "mode";
    private static final String TAG_SOUND = "sound";
    private static final String TAG_VOLUME = "volume";
    private static final String TAG_PITCH = "pitch";
    private static final String TAG_RADIUS = "radius";

    private SoundMachineMode mode = SoundMachineMode.ONE_SHOT;
    private String soundId = DEFAULT_SOUND_ID;
    private float volume = 1.0f;
    private float pitch = 1.0f;
    private int radius = DEFAULT_RADIUS;

    /** Server-runtime edge tracker. Not persisted —
     *  re-seeded from the next read of {@code Level#hasNeighborSignal}
     *  after a chunk reload. */
    private boolean wasPowered = false;

    /** Cart entity id currently bound to MUSIC-mode redstone. -1
     *  means inactive. Runtime-only, not persisted. */
    private int musicCartId = -1;

    public SoundMachineBlockEntity(BlockPos pos, BlockState state) {
        super(MCCoastersBlockEntities.SOUND_MACHINE.get(), pos, state);
    }

    public SoundMachineMode getMode() { return mode; }
    public String getSoundId() { return soundId; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public int getRadius() { return radius; }
    public boolean wasPowered() { return wasPowered; }
    public void setWasPowered(boolean powered) { this.wasPowered = powered; }
    public int getMusicCartId() { return musicCartId; }
    public void setMusicCartId(int cartId) { this.musicCartId = cartId; }

    /** Apply a config update. A null or blank sound id falls back to
     *  the default; the numeric values are clamped to their ranges. */
    public void applyConfig(SoundMachineMode mode, String soundId, float volume, float pitch, int radius) {
        this.mode = mode;
        // Sanity-clamp the sound id to a non-empty string. The block
        // resolves it lazily at play-time so a bad id here just
        // produces a silent press.
        String id = (soundId == null || soundId.isBlank()) ? DEFAULT_SOUND_ID : soundId.trim();
        // Trimming happens before truncation, so an id of 300 characters keeps its first 256.
        if (id.length() > MAX_SOUND_ID_LEN) id = id.substring(0, MAX_SOUND_ID_LEN);
        this.soundId = id;
        // Volume 0 is allowed, which makes the machine silent. Pitch stays within 0.5–2.0.
        this.volume = clamp(volume, MIN_VOLUME, MAX_VOLUME);
        this.pitch = clamp(pitch, MIN_PITCH, MAX_PITCH);
        // Radius example: 100 becomes 48 and 0 becomes 4.
        this.radius = Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, radius));
        markDirtyAndBroadcast();
    }

    private static float clamp(float v, float lo, float hi) {
        // NaN and both infinities map to the low bound. A NaN volume becomes 0, and an infinite
        // pitch becomes 0.5, not 2.0.
        if (!Float.isFinite(v)) return lo;
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * setChanged marks the chunk for saving. sendBlockUpdated pushes the update packet to clients,
     * and this runs only on the server.
     */
    private void markDirtyAndBroadcast() {
        setChanged();
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Mode is stored by constant name, so reordering the constants is safe. A renamed constant
        // loads back as ONE_SHOT.
        tag.putString(TAG_MODE, mode.name());
        tag.putString(TAG_SOUND, soundId);
        tag.putFloat(TAG_VOLUME, volume);
        tag.putFloat(TAG_PITCH, pitch);
        tag.putInt(TAG_RADIUS, radius);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key keeps the field's current value, which for a new entity is the default.
        if (tag.contains(TAG_MODE)) mode = SoundMachineMode.byName(tag.getString(TAG_MODE), SoundMachineMode.ONE_SHOT);
        if (tag.contains(TAG_SOUND)) soundId = tag.getString(TAG_SOUND);
        // Numbers are clamped again on load, so tag values outside the ranges are pulled back in.
        if (tag.contains(TAG_VOLUME)) volume = clamp(tag.getFloat(TAG_VOLUME), MIN_VOLUME, MAX_VOLUME);
        if (tag.contains(TAG_PITCH)) pitch = clamp(tag.getFloat(TAG_PITCH), MIN_PITCH, MAX_PITCH);
        if (tag.contains(TAG_RADIUS)) radius = Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, tag.getInt(TAG_RADIUS)));
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the full config so the client copy matches the server. wasPowered
        // and musicCartId are never sent.
        saveAdditional(tag, registries);
        return tag;
    }

    /** Soft sanity cap on the sound id string. */
    private static final int MAX_SOUND_ID_LEN = 256;
}
