/*
 * Builds one NeoForge config spec holding every coaster tuning value (physics, crash and wreck
 * handling, survival material cost, audio and ride-camera settings) and mirrors each value into a
 * plain public static field for the rest of the mod to read. The private ModConfigSpec values are
 * defined one after another on a single shared builder during static initialisation, and SPEC is
 * built from that builder only after all of them exist. onLoad is the bridge between the two: when
 * a config event arrives for this SPEC it copies each of the 28 spec values into its matching
 * field. Readers then see the loaded numbers without touching the spec themselves.
 */
package com.privovo.mccoasters;

import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {
    /**
     * Shared by every definition below: each comment(...) call attaches its text to the define
     * call that follows it on the same chain, so a comment must stay directly in front of its own
     * define. The key string passed to define is what the config file stores, so renaming it makes
     * an existing file's value under the old key stop being read.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * Taking the forms described in these texts, the default gives a constant deceleration of 0.03
     * × 9.8 ≈ 0.29 m/s², and the value is read as a coefficient against gravity, not as an
     * acceleration itself.
     */
    private static final ModConfigSpec.DoubleValue ROLLING_FRICTION = BUILDER
            .comment("Rolling friction coefficient for coaster trains. 0 = frictionless.",
                     "Constant-magnitude deceleration (μ·g) — dominates at low speed and on",
                     "flat sections. Real steel-rail rolling resistance is ~0.001–0.002; ours",
                     "is set higher so cars come to rest on the kinds of tracks players build.",
                     "Paired with airDrag — tuning one alone tilts the high-speed/low-speed feel.")
            .defineInRange("rollingFriction", 0.03, 0.0, 1.0);

    /**
     * With the defaults the two losses balance where 0.002·v² = 0.29, so v ≈ 12 m/s: below roughly
     * 12 m/s rolling friction is the larger loss, and above it air drag is. Changing either key
     * moves that crossover speed.
     */
    private static final ModConfigSpec.DoubleValue AIR_DRAG = BUILDER
            .comment("Quadratic air-drag coefficient. Deceleration grows as v² — dominates at",
                     "high speed (post-loop, after big drops). Paired with rollingFriction;",
                     "together they determine how quickly a coaster loses energy.")
            .defineInRange("airDrag", 0.002, 0.0, 1.0);

    /**
     * Added to airDrag rather than replacing it, so at 10 m/s a submerged cart loses (0.002 +
     * 0.02) × 100 = 2.2 m/s² from drag, eleven times the 0.2 m/s² it would lose in air.
     */
    private static final ModConfigSpec.DoubleValue WATER_DRAG = BUILDER
            .comment("M22 water rides: extra quadratic drag (v²) applied ON TOP of airDrag while",
                     "a water-ride cart's spline point is submerged in a water block. Water is",
                     "~800× denser than air, so this is much larger than airDrag — it slows a",
                     "log/boat/raft realistically through a splashdown pool. 0 = no water drag.")
            .defineInRange("waterDrag", 0.02, 0.0, 1.0);

    /**
     * Because the rolling-friction text defines that loss as μ·g, a gravity of 0 would also remove
     * rolling friction, leaving only air and water drag to slow a train.
     */
    private static final ModConfigSpec.DoubleValue GRAVITY = BUILDER
            .comment("Gravitational acceleration in m/s² for coaster physics. Real Earth gravity ≈ 9.8.")
            .defineInRange("gravity", 9.8, 0.0, 100.0);

    /**
     * Treated as an acceleration in m/s² rather than a force, so under constant acceleration a
     * launch from rest to 30 m/s at the default 18 m/s² takes about 30 / 18 ≈ 1.7 s.
     */
    private static final ModConfigSpec.DoubleValue LSM_LAUNCH_ACCEL = BUILDER
            .comment("LSM / launch acceleration in m/s² while a launch segment is powered and",
                     "the train is below the segment's target speed. Reference: real launched",
                     "coasters pull roughly 1–2 g on the launch (Stealth ≈1.8 g, Top Thrill",
                     "Dragster ≈1.5 g to ~190 km/h). Default 18 ≈ 1.8 g — aggressive but",
                     "readable in first person.")
            .defineInRange("lsmLaunchAccel", 18.0, 0.0, 100.0);

    /**
     * At a constant 15 m/s², a train entering a brake run at 20 m/s needs about 20 / 15 ≈ 1.3 s
     * and 20² / (2 × 15) ≈ 13 m to stop, which is the length a brake run has to offer at that
     * speed.
     */
    private static final ModConfigSpec.DoubleValue BRAKE_DECEL = BUILDER
            .comment("Brake deceleration in m/s² for powered BRAKE segments (and the default",
                     "brake-to-zero of any unpowered typed segment). Reference: magnetic/fin",
                     "brakes sustain up to ~1 g; friction brakes more. Default 15 ≈ 1.5 g —",
                     "firm enough to reliably catch a train in a station-length brake run.")
            .defineInRange("brakeDecel", 15.0, 0.0, 100.0);

    private static final ModConfigSpec.DoubleValue DERAIL_IMPACT_SPEED = BUILDER
            .comment("Speed (m/s) above which a car's collision with a solid block derails",
                     "the whole train instead of just stopping it. Below this the train clamps",
                     "to a stop at the obstacle. Default 15 m/s ≈ 54 km/h — fast enough that",
                     "slow station impacts don't ruin the ride, but high-speed crashes feel",
                     "consequential.")
            .defineInRange("derailImpactSpeed", 15.0, 0.0, 200.0);

    /**
     * By the momentum rule in this text, the default 0.5 reaches the 40-damage ceiling once
     * momentum hits 80, for example 8 cars at 10 m/s or 4 cars at 20 m/s.
     */
    private static final ModConfigSpec.DoubleValue CART_CRASH_PEDESTRIAN_DAMAGE = BUILDER
            .comment("Damage dealt to a non-rider (pedestrian/mob) per unit of train",
                     "momentum (carCount × |speed|). Default 0.5: a single car at 10 m/s",
                     "(momentum 10) deals ~5 damage = 2.5 hearts; a 4-car train at 20 m/s",
                     "(momentum 80) clamps at 40 dmg = instant kill on unarmoured players.",
                     "Damage is clamped to [1, 40].")
            .defineInRange("cartCrashPedestrianDamage", 0.5, 0.0, 10.0);

    /**
     * At the default 0.15 the same momentum-80 crash that maxes out pedestrian damage gives a
     * rider in the other train 0.15 × 80 = 12 damage.
     */
    private static final ModConfigSpec.DoubleValue CART_CRASH_RIDER_DAMAGE = BUILDER
            .comment("Damage dealt to a rider in the SAME train as the hit car is irrelevant",
                     "(same-train skip). Damage to riders in OTHER trains during a train-vs-",
                     "train crash, per unit of train momentum. ~30% of pedestrian by default.",
                     "Damage is clamped to [1, 40].")
            .defineInRange("cartCrashRiderDamage", 0.15, 0.0, 10.0);

    private static final ModConfigSpec.DoubleValue CRASH_TRAIN_DAMAGE_PER_IMPULSE = BUILDER
            .comment("Damage dealt to every rider of BOTH trains during a train-vs-train",
                     "crash, per unit of contact IMPULSE. Lower than pedestrian to account",
                     "for being inside a car. Damage is clamped to [1, 40].",
                     "",
                     "This REPLACES the old `cartCrashTrainDamage`, which was per unit of",
                     "absolute momentum. It is a new key rather than a new default because a",
                     "changed default is invisible to any config file that already contains",
                     "the key: every existing world would have kept 0.3 against the new",
                     "impulse basis and quietly dealt ~45% less crash damage than intended.",
                     "0.55 keeps a given crash dealing what it always did — the canonical",
                     "head-on (two 4-car narrow trains @ 10 m/s) read 80 on the old basis for",
                     "~24 damage, and is impulse 44 on this one.")
            .defineInRange("crashTrainDamagePerImpulse", 0.55, 0.0, 10.0);

    /**
     * Compared against the same impulse that crashTrainDamagePerImpulse multiplies, so the 4-car
     * head-on quoted above (impulse 44) is nearly three times this default threshold.
     */
    private static final ModConfigSpec.DoubleValue CRASH_DERAIL_IMPULSE = BUILDER
            .comment("Contact-IMPULSE threshold for a train-vs-train crash to derail both",
                     "trains. Default 15 — two single-car trains @ 15 m/s head-on.",
                     "",
                     "This replaces the old `crashDerailMomentum`, which compared an ABSOLUTE",
                     "combined momentum. That was wrong in two ways: it stayed high for as",
                     "long as two trains were merely touching (so a shunt damaged riders",
                     "every substep), and it scaled with cart mass, so a heavy resting train",
                     "on a slope crossed the damage floor and took continuous damage. An",
                     "impulse is ~0 while trains rest or push and large only on a real",
                     "impact. Roughly, impulse = old momentum / 2 for a symmetric head-on.")
            .defineInRange("crashDerailImpulse", 15.0, 0.0, 1000.0);

    private static final ModConfigSpec.BooleanValue ELASTIC_CART_CONTACT = BUILDER
            .comment("Momentum-conserving train-vs-train contact. OFF (default) keeps the",
                     "historical behaviour: a contact zeroes BOTH trains' velocities, so a",
                     "moving train hitting a parked one stops dead.",
                     "",
                     "ON solves a proper 1-D impulse, so a train SHUNTS the one it hits",
                     "instead of both stopping. That is more realistic but it is NOT a drop-in",
                     "— there is no restitution value that reproduces the old behaviour, and a",
                     "nudged train parked in a station will roll a little way before its brake",
                     "catches it. Turn it on deliberately, and re-check any layout that relies",
                     "on trains resting against each other.",
                     "",
                     "Water rides (flume / boat / rapids / water coaster) always use the",
                     "historical behaviour regardless of this setting, because their queueing",
                     "depends on a vehicle resting immovably against the one ahead.")
            .define("elasticCartContact", false);

    /**
     * Capped at 5, so the spin sources can be scaled up to five times their default strength; the
     * settling physics named here always run at full strength whatever this is set to.
     */
    private static final ModConfigSpec.DoubleValue WRECK_TUMBLE_FACTOR = BUILDER
            .comment("How hard wrecked cars tumble. Scales every spin SOURCE — the kick",
                     "from striking blocks, the pitch-over-the-contact on a head-on hit,",
                     "the nose-over as a car runs off a dead end, and the initial tumble",
                     "of a crash derail. 0 = wrecks fly and slide rigid; 1 = default;",
                     "higher = wilder. Deliberately NOT applied to the settling physics",
                     "(the flatten-to-rest ease and the tip-off-a-ledge torque), which",
                     "are correctness rather than flavour — a car balanced on an edge",
                     "must topple whatever this is set to. Editable live in the Mods",
                     "config screen, so the sweet spot can be found in-game.")
            .defineInRange("wreckTumbleFactor", 1.0, 0.0, 5.0);

    private static final ModConfigSpec.BooleanValue WRECKS_ON_CRASH = BUILDER
            .comment("When a train crashes hard enough to derail, throw the cars off the track",
                     "as tumbling wrecks that bounce and settle, instead of quietly dropping",
                     "the Coaster Car item. Right-click a wreck to pick it up; unclaimed ones",
                     "despawn after 5 minutes.",
                     "",
                     "Only a real CRASH does this — hitting a block at speed, or hitting another",
                     "train hard. Removing track under a parked car, breaking a car by hand, or a",
                     "car losing its train still drop the item quietly, so editing a park never",
                     "sprays debris. Wrecks are also skipped entirely when collisionEnabled is",
                     "off, since carts pass through the world in that mode.")
            .define("wrecksOnCrash", true);

    /**
     * The accepted range is 0 to 512; by the overflow rule in this text, a value of 0 would turn
     * every crashed car straight into a dropped item.
     */
    private static final ModConfigSpec.IntValue MAX_WRECKS = BUILDER
            .comment("Most wrecked cars allowed in a level at once. A 24-car train derailing is",
                     "24 bodies, and a badly-built layout can derail repeatedly; past this cap",
                     "the remaining cars quietly drop Coaster Car items instead, so a runaway",
                     "can't fill the world with entities. Default 48.")
            .defineInRange("maxWrecks", 48, 0, 512);

    /**
     * 0 is a special value meaning never, not an instant despawn; the 86400 upper bound is 24
     * hours.
     */
    private static final ModConfigSpec.IntValue WRECK_DESPAWN_SECONDS = BUILDER
            .comment("Seconds before an unclaimed wreck clears itself. Default 300 (5 minutes).",
                     "0 = never despawn.")
            .defineInRange("wreckDespawnSeconds", 300, 0, 86400);

    private static final ModConfigSpec.BooleanValue MASS_AFFECTS_ACTUATORS = BUILDER
            .comment("Whether a train's MASS resists its launches and brakes. OFF (default)",
                     "keeps the historical model, where a launch delivers the same",
                     "acceleration to every train: an 8-car wide train launches exactly as",
                     "briskly as a single narrow car.",
                     "",
                     "ON models the motors as delivering a fixed FORCE, which is how a real",
                     "LSM and a real fin brake behave — the stator force is set by the fin and",
                     "the coils, not by how heavy the car is. So a heavy train accelerates and",
                     "stops noticeably more slowly. Realistic, but it will change the timing of",
                     "every existing medium- and wide-gauge launch and brake run, so it is",
                     "opt-in. Mass comes from the cart design's voxel volume (the stock narrow",
                     "car = 1), so a bigger cart really is heavier.",
                     "",
                     "Lift hills are unaffected either way: a chain lift drags a train along at",
                     "a set speed regardless of its weight.")
            .define("massAffectsActuators", false);

    /**
     * The accepted range stops at 0.9, so the fully elastic value 1 described in the text cannot
     * be set; a value here only has an effect when elasticCartContact is on.
     */
    private static final ModConfigSpec.DoubleValue CART_RESTITUTION = BUILDER
            .comment("Bounciness of a train-vs-train contact when elasticCartContact is ON.",
                     "0 = perfectly inelastic (the trains end up travelling together),",
                     "1 = perfectly elastic (equal masses swap velocities).",
                     "Default 0.1 — real coaster trains carry heavily damped polyurethane",
                     "buffers, measured around 0.05-0.15.")
            .defineInRange("cartRestitution", 0.10, 0.0, 0.9);

    /**
     * The snap angle divides a full turn into steps: the default 15° gives 24 positions, the lower
     * bound of 1° gives 360, and the upper bound of 90° gives 4. A 0 is outside the range.
     */
    private static final ModConfigSpec.IntValue ROTATION_SNAP_DEGREES = BUILDER
            .comment("Wrench rotation snap angle in degrees.")
            .defineInRange("rotationSnapDegrees", 15, 1, 90);

    private static final ModConfigSpec.BooleanValue COLLISION_ENABLED = BUILDER
            .comment("Master switch for ALL MineCoasters collision — track rails, support",
                     "beams, and cars. When OFF: track/beams can be placed through walls,",
                     "cars pass through blocks, players/mobs are no longer pushed by",
                     "track/beams, and cars neither run over entities nor crash/derail",
                     "into each other. Always ON by default.")
            .define("collisionEnabled", true);

    /**
     * Across the accepted range a stack of 64 pieces covers from 64 × 0.25 = 16 blocks up to 64 ×
     * 32 = 2048 blocks. The lower bound of 0.25 keeps the figure positive.
     */
    private static final ModConfigSpec.DoubleValue SURVIVAL_METRES_PER_STEEL_PIECE = BUILDER
            .comment("Survival: how many blocks of track (or steel support beam) one",
                     "Track Piece / Support Beam Piece covers. Lower = more expensive.",
                     "At the default 2.0 a stack of 64 lays 128 blocks of track, a vertical",
                     "loop costs about 16 pieces, and a modest complete circuit runs 2-5",
                     "stacks. Thickness is cosmetic — every beam tier costs the same.",
                     "Creative mode is unaffected — nothing is ever consumed there.")
            .defineInRange("survivalMetresPerSteelPiece", 2.0, 0.25, 32.0);

    /**
     * At the default 1.0 a stack of 64 planks covers 64 blocks, half of what the same stack of
     * steel pieces covers at steel's default 2.0.
     */
    private static final ModConfigSpec.DoubleValue SURVIVAL_METRES_PER_WOODEN_PIECE = BUILDER
            .comment("Survival: how many blocks of wooden support plank one Wooden Beam",
                     "covers. Cheaper per block than steel by design — wood is farmable and",
                     "steel is the premium material, which gives a wooden coaster's",
                     "understructure its own economic character.")
            .defineInRange("survivalMetresPerWoodenPiece", 1.0, 0.25, 32.0);

    private static final ModConfigSpec.BooleanValue AUDIO_ENABLED = BUILDER
            .comment("Master switch for all MineCoasters audio (ride SFX, wind, ride music).",
                     "The sound-effect machine block's vanilla one-shots are unaffected.")
            .define("audioEnabled", true);

    /**
     * The volume keys are scale factors limited to 0..1, so they can only quieten a sound below
     * its base level and never make it louder.
     */
    private static final ModConfigSpec.DoubleValue RIDE_SFX_VOLUME = BUILDER
            .comment("Volume scale (0..1) for ride sound effects heard while riding —",
                     "track rumble, lift-chain clatter, brake hiss, launch whoosh.")
            .defineInRange("rideSfxVolume", 0.8, 0.0, 1.0);

    private static final ModConfigSpec.DoubleValue WIND_VOLUME = BUILDER
            .comment("Volume scale (0..1) for the wind-rush effect (loudest at high speed).")
            .defineInRange("windVolume", 0.7, 0.0, 1.0);

    private static final ModConfigSpec.DoubleValue MUSIC_VOLUME = BUILDER
            .comment("Volume scale (0..1) for car-borne ride music (MUSIC-mode sound machine).")
            .defineInRange("musicVolume", 0.9, 0.0, 1.0);

    /**
     * The image is square, so its size grows with the square of this value: the default 128 gives
     * 16,384 pixels, and the maximum 512 gives 262,144, sixteen times as many.
     */
    private static final ModConfigSpec.IntValue PHOTO_RESOLUTION = BUILDER
            .comment("M29 ride-camera photo resolution (square, px). Higher = sharper but larger",
                     "image data + a bigger one-frame hitch on the capturing client.")
            .defineInRange("photoResolution", 128, 32, 512);

    /**
     * Limited to 16..256 blocks; by its text, raising it lets a player further from a camera be
     * asked to render the shot, so fewer shots are skipped.
     */
    private static final ModConfigSpec.IntValue PHOTO_MAX_RENDER_DISTANCE = BUILDER
            .comment("M29: max distance (blocks) a player can be from a triggered camera and still",
                     "be asked to render its shot. If no player is in range, the shot is skipped.")
            .defineInRange("photoMaxRenderDistance", 96, 16, 256);

    /**
     * Built after every define because static initialisers run top to bottom: each value above has
     * already been added to BUILDER by the time this line runs. A definition added below this line
     * would not be part of SPEC.
     */
    static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Each field mirrors the spec value of the same name and is written by onLoad. Until onLoad
     * first runs, these fields hold Java's zero defaults, so for example gravity reads 0.0 and
     * collisionEnabled reads false, not the spec defaults.
     */
    public static double rollingFriction;
    public static double airDrag;
    public static double waterDrag;
    public static double gravity;
    public static double lsmLaunchAccel;
    public static double brakeDecel;
    public static double derailImpactSpeed;
    public static double cartCrashPedestrianDamage;
    public static double cartCrashRiderDamage;
    public static double crashTrainDamagePerImpulse;
    public static double crashDerailImpulse;
    public static boolean elasticCartContact;
    public static double cartRestitution;
    public static boolean massAffectsActuators;
    public static boolean wrecksOnCrash;
    public static double wreckTumbleFactor;
    public static int maxWrecks;
    public static int wreckDespawnSeconds;
    public static int rotationSnapDegrees;
    public static boolean collisionEnabled;
    public static double survivalMetresPerSteelPiece;
    public static double survivalMetresPerWoodenPiece;
    public static boolean audioEnabled;
    public static double rideSfxVolume;
    public static double windVolume;
    public static double musicVolume;
    public static int photoResolution;
    public static int photoMaxRenderDistance;

    /**
     * Takes the base ModConfigEvent type, so the same method can serve both a first load and a
     * later reload. Each assignment overwrites its field with the spec's current value and does
     * not depend on the others, so their order here has no effect.
     */
    static void onLoad(final ModConfigEvent event) {
        // Returns early for an event carrying any other spec, so this method only ever reads
        // values from the config it built.
        if (event.getConfig().getSpec() != SPEC) return;
        // get() returns boxed Double, Integer or Boolean values, which are unboxed into the
        // primitive fields by these assignments.
        rollingFriction = ROLLING_FRICTION.get();
        airDrag = AIR_DRAG.get();
        waterDrag = WATER_DRAG.get();
        gravity = GRAVITY.get();
        lsmLaunchAccel = LSM_LAUNCH_ACCEL.get();
        brakeDecel = BRAKE_DECEL.get();
        derailImpactSpeed = DERAIL_IMPACT_SPEED.get();
        cartCrashPedestrianDamage = CART_CRASH_PEDESTRIAN_DAMAGE.get();
        cartCrashRiderDamage = CART_CRASH_RIDER_DAMAGE.get();
        crashTrainDamagePerImpulse = CRASH_TRAIN_DAMAGE_PER_IMPULSE.get();
        crashDerailImpulse = CRASH_DERAIL_IMPULSE.get();
        elasticCartContact = ELASTIC_CART_CONTACT.get();
        cartRestitution = CART_RESTITUTION.get();
        massAffectsActuators = MASS_AFFECTS_ACTUATORS.get();
        wrecksOnCrash = WRECKS_ON_CRASH.get();
        wreckTumbleFactor = WRECK_TUMBLE_FACTOR.get();
        maxWrecks = MAX_WRECKS.get();
        wreckDespawnSeconds = WRECK_DESPAWN_SECONDS.get();
        rotationSnapDegrees = ROTATION_SNAP_DEGREES.get();
        survivalMetresPerSteelPiece = SURVIVAL_METRES_PER_STEEL_PIECE.get();
        survivalMetresPerWoodenPiece = SURVIVAL_METRES_PER_WOODEN_PIECE.get();
        collisionEnabled = COLLISION_ENABLED.get();
        audioEnabled = AUDIO_ENABLED.get();
        rideSfxVolume = RIDE_SFX_VOLUME.get();
        windVolume = WIND_VOLUME.get();
        musicVolume = MUSIC_VOLUME.get();
        photoResolution = PHOTO_RESOLUTION.get();
        photoMaxRenderDistance = PHOTO_MAX_RENDER_DISTANCE.get();
    }
}
