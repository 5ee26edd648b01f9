/*
 * Declares the mod's block entity types under the "mccoasters" namespace through one deferred
 * register, pairing each type's constructor with the block or blocks it may attach to. Each
 * supplier runs only when the block entity type registry is populated, so the block holders it
 * reads are resolved then rather than at class load. Other code reads these holders, for example
 * to match a ticker to its machine.
 */
package com.privovo.mccoasters.block;

import com.privovo.mccoasters.MCCoasters;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MCCoastersBlockEntities {
    /**
     * Entries are only queued here; they reach the registry once this register is attached to the
     * mod event bus.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "mccoasters");

    /**
     * The null passed to build means the type has no data fixer. The anchor block's get() is safe
     * here because blocks are registered before block entity types.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TrackAnchorBlockEntity>> TRACK_ANCHOR =
        BLOCK_ENTITIES.register("track_anchor",
            () -> BlockEntityType.Builder.of(TrackAnchorBlockEntity::new,
                MCCoasters.TRACK_ANCHOR_BLOCK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TrackSensorBlockEntity>> TRACK_SENSOR =
        BLOCK_ENTITIES.register("track_sensor",
            () -> BlockEntityType.Builder.of(TrackSensorBlockEntity::new,
                MCCoasters.TRACK_SENSOR_BLOCK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SoundMachineBlockEntity>> SOUND_MACHINE =
        BLOCK_ENTITIES.register("sound_machine",
            () -> BlockEntityType.Builder.of(SoundMachineBlockEntity::new,
                MCCoasters.SOUND_MACHINE_BLOCK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SwitchMachineBlockEntity>> SWITCH_MACHINE =
        BLOCK_ENTITIES.register("switch_machine",
            () -> BlockEntityType.Builder.of(SwitchMachineBlockEntity::new,
                MCCoasters.SWITCH_MACHINE_BLOCK.get()).build(null));

    /**
     * DropTrackMachineBlock.getTicker compares the requested type against this holder's value, so
     * only drop track machine entities get the server lift ticker.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DropTrackMachineBlockEntity>> DROP_TRACK =
        BLOCK_ENTITIES.register("drop_track",
            () -> BlockEntityType.Builder.of(DropTrackMachineBlockEntity::new,
                MCCoasters.DROP_TRACK_MACHINE_BLOCK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TiltTrackMachineBlockEntity>> TILT_TRACK =
        BLOCK_ENTITIES.register("tilt_track",
            () -> BlockEntityType.Builder.of(TiltTrackMachineBlockEntity::new,
                MCCoasters.TILT_TRACK_MACHINE_BLOCK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TurntableTrackMachineBlockEntity>> TURNTABLE_TRACK =
        BLOCK_ENTITIES.register("turntable_track",
            () -> BlockEntityType.Builder.of(TurntableTrackMachineBlockEntity::new,
                MCCoasters.TURNTABLE_TRACK_MACHINE_BLOCK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SlideTrackMachineBlockEntity>> SLIDE_TRACK =
        BLOCK_ENTITIES.register("slide_track",
            () -> BlockEntityType.Builder.of(SlideTrackMachineBlockEntity::new,
                MCCoasters.SLIDE_TRACK_MACHINE_BLOCK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CameraBlockEntity>> CAMERA =
        BLOCK_ENTITIES.register("camera",
            () -> BlockEntityType.Builder.of(CameraBlockEntity::new,
                MCCoasters.CAMERA_BLOCK.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PhotoScreenBlockEntity>> PHOTO_SCREEN =
        BLOCK_ENTITIES.register("photo_screen",
            () -> BlockEntityType.Builder.of(PhotoScreenBlockEntity::new,
                MCCoasters.PHOTO_SCREEN_BLOCK.get()).build(null));

    /**
     * One type is shared by every wooden support variant: all holders in
     * MCCoasters.WOODEN_SUPPORTS are resolved into the valid-block array when the supplier runs,
     * so a variant added to that map is covered without a new entry.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WoodenSupportBlockEntity>> WOODEN_SUPPORT =
        BLOCK_ENTITIES.register("wooden_support",
            () -> BlockEntityType.Builder.of(WoodenSupportBlockEntity::new,
                MCCoasters.WOODEN_SUPPORTS.values().stream()
                    .map(DeferredHolder::get).toArray(Block[]::new)).build(null));

    /**
     * Private constructor, since the class only holds static registrations.
     */
    private MCCoastersBlockEntities() {}
}
