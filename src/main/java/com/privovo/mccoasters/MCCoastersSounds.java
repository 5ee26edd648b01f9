/*
 * Registers the mod's sound events through a NeoForge DeferredRegister under the "mccoasters"
 * namespace and exposes a holder for each one: ride loops and effects, six crash-impact variants
 * kept in an ordered list, a camera shutter, water-ride sounds and a ride theme. Each holder is
 * queued during static initialisation by the private register(String). No SoundEvent exists until
 * the public register(IEventBus) attaches SOUND_EVENTS to the mod event bus and the registry is
 * filled.
 */
package com.privovo.mccoasters;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MCCoastersSounds {

    /**
     * Declared before every holder because the holder initialisers call it during static
     * initialisation; if it were moved below them it would still be null at that point and the
     * first register call would throw.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "mccoasters");

    public static final DeferredHolder<SoundEvent, SoundEvent> TRACK_RUMBLE = register("coaster.track_rumble");
    public static final DeferredHolder<SoundEvent, SoundEvent> WIND = register("coaster.wind");
    public static final DeferredHolder<SoundEvent, SoundEvent> LIFT_CHAIN = register("coaster.lift_chain");
    public static final DeferredHolder<SoundEvent, SoundEvent> BRAKE_DRIVE = register("coaster.brake_drive");
    public static final DeferredHolder<SoundEvent, SoundEvent> BRAKE_SCRAPE = register("coaster.brake_scrape");
    public static final DeferredHolder<SoundEvent, SoundEvent> LAUNCH = register("coaster.launch");

    // Six crash-impact variations, coaster.crash_impact_1 .. coaster.crash_impact_6.
    public static final List<DeferredHolder<SoundEvent, SoundEvent>> CRASH_IMPACTS =
            IntStream.rangeClosed(1, 6)
                    .mapToObj(i -> register("coaster.crash_impact_" + i))
                    .toList();

    public static final DeferredHolder<SoundEvent, SoundEvent> CAMERA_SHUTTER =
            register("coaster.camera_shutter");

    public static final DeferredHolder<SoundEvent, SoundEvent> WATER_SPLASH_SMALL =
            register("coaster.water_splash_small");
    public static final DeferredHolder<SoundEvent, SoundEvent> WATER_SPLASH_BIG =
            register("coaster.water_splash_big");
    public static final DeferredHolder<SoundEvent, SoundEvent> WATER_FLOW =
            register("coaster.water_flow");
    public static final DeferredHolder<SoundEvent, SoundEvent> WATER_LAUNCH =
            register("coaster.water_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> WATERFALL =
            register("coaster.waterfall");

    public static final DeferredHolder<SoundEvent, SoundEvent> RIDE_THEME =
            register("coaster.ride_theme");

    private MCCoastersSounds() {}

    // Registers a variable-range sound event under the mod's namespace.
    private static DeferredHolder<SoundEvent, SoundEvent> register(String path) {
        // Only the supplier is stored here; it runs later, when the registry is filled. A
        // variable-range event takes its hearing distance from the volume it is played at, not
        // from a fixed range.
        return SOUND_EVENTS.register(path, () -> SoundEvent.createVariableRangeEvent(MCCoasters.id(path)));
    }

    /**
     * Overloads the private register by parameter type; it should be called once with the mod
     * event bus, and the holders above cannot be resolved with get() before that registration has
     * happened.
     */
    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }
}
