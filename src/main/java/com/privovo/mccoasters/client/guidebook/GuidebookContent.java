/*
 * Builds the MineCoasters guidebook as a tree of records: chapters() returns Chapter records that
 * hold Section records, and each Section holds an ordered list of Element values. Element is
 * sealed to exactly six record types, so code that switches over an element can cover every kind.
 * Item icons come from the mod's DeferredItem handles on MCCoasters and are resolved through get()
 * while chapters() runs, so it can only be called once those items are registered. Private helpers
 * turn registry handles and vanilla items into ItemStacks and pad recipe grids to nine cells.
 * Nothing is cached, so every call builds new lists and stacks.
 */
package com.privovo.mccoasters.client.guidebook;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.track.WoodType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The MineCoasters Guidebook's content — static guide data: chapters of titled sections, each a list
 * of text, item, picture and recipe elements.
 *
 * <p><b>Keep this in sync</b> when a feature lands, changes, or is removed — update the matching
 * section.
 */
public final class GuidebookContent {

    /**
     * No instances are needed, because every member is static and nothing is stored between calls.
     * The private constructor keeps the class from being created, and final keeps it from being
     * extended.
     */
    private GuidebookContent() {}

    // ---- model ----
    public sealed interface Element permits Heading, Para, ItemEntry, Grid, Image, Recipe {}
    /**
     * A standalone heading line that can sit anywhere among a section's elements. It is separate
     * from Section.title, which labels the section as a whole, and it carries only its text, with
     * no icon or picture data.
     */
    public record Heading(String text) implements Element {}
    /**
     * One paragraph of plain text, stored exactly as written. Many paragraphs below embed \n so
     * that each step, rule or list entry starts on its own line inside the same element. A few use
     * Unicode escapes for typographic punctuation, and long texts are joined with + across source
     * lines into a single string.
     */
    public record Para(String text) implements Element {}
    /**
     * An item shown with its own prose. The icon supplies only the picture, while name and desc
     * are literal strings given by the content below rather than read from the stack. The
     * displayed name is therefore whatever the content here writes, and it can read differently
     * from the item's in-game name.
     */
    public record ItemEntry(ItemStack icon, String name, String desc) implements Element {}
    /** A row of plain item icons (registry lists). */
    public record Grid(List<ItemStack> icons) implements Element {}
    /**
     * A reference picture slot, {@code w}×{@code h} in size, with an optional caption.
     */
    public record Image(String name, int w, int h, String caption) implements Element {}
    /**
     * A crafting recipe: a 3x3 {@code grid} of exactly 9 stacks in row-major order (index 0 =
     * top-left), the {@code result}, and an optional note for rules the grid can't show
     * (the dye ring, veneer swaps, shapeless recipes).
     */
    public record Recipe(String name, List<ItemStack> grid, ItemStack result, String note) implements Element {}
    /**
     * A titled group of elements, shown in list order. Every section below is built with List.of,
     * which keeps the written order and rejects both later changes and null entries. A null
     * caption inside an Image is fine, but a null element placed directly in the list would throw
     * while chapters() runs.
     */
    public record Section(String title, List<Element> elements) {}
    /**
     * A titled group of sections, again kept in the order written. The chapter order itself comes
     * from the sequence of add calls in chapters(), not from any sorting or key, so reordering
     * those calls reorders the guide.
     */
    public record Chapter(String title, List<Section> sections) {}

    // helpers
    private static ItemStack of(DeferredItem<?> i) { return new ItemStack(i.get()); }
    /**
     * Wraps the Image constructor so that a picture slot reads as one short call among the
     * paragraphs. All four arguments pass straight through unchanged. A null caption, which many
     * slots below use, is the no-caption case the Image record allows. Sizes differ per slot, for
     * example 132 by 56 for the first welcome picture and 110 by 40 for the gotchas one, so each
     * call gives its own size.
     */
    private static Image img(String name, int w, int h, String caption) {
        return new Image(name, w, h, caption);
    }

    /**
     * The empty cell for recipe grids. rec pads every unfilled trailing cell with it, and callers
     * pass it explicitly for holes that come before the last filled cell. For example, the Track
     * Wrench passes steel, X, steel, X, steel, X, X, fstick. That puts steel in both top corners
     * and the centre, the stick at index 7 (bottom middle), and a padded X at index 8.
     */
    private static final ItemStack X = ItemStack.EMPTY;
    /**
     * A registry item with a stack count, used where a recipe yields more than one. Examples are
     * of(RAW_STEEL_ITEM, 8) for the eight raw steel from the coal ring and of(TRACK_ANCHOR_ITEM,
     * 4) for the anchors. Families reached through a map lookup, such as wooden beams or steel
     * platforms, build their counted stacks inline instead, with new ItemStack(handle.get(), n)
     * after the lookup.
     */
    private static ItemStack of(DeferredItem<?> i, int n) { return new ItemStack(i.get(), n); }
    /**
     * Wraps a vanilla Items constant in a one-item stack. It takes an Item directly, unlike of(),
     * which takes the mod's DeferredItem handles, so vanilla ingredients such as Items.RAW_IRON or
     * Items.STRING need no handle resolution. Each call returns a new stack, so no two grid cells
     * share one instance.
     */
    private static ItemStack v(Item item) { return new ItemStack(item); }

    /**
     * A 3x3 recipe from up to nine cells, row-major. Unfilled cells are EMPTY so a small materials row
     * sits in the top-left, and a sparse bottom row gets padded.
     */
    private static Recipe rec(String name, ItemStack result, String note, ItemStack... cells) {
        // Sized for nine because the Recipe record promises exactly nine row-major cells. The loop
        // below always adds nine entries, so the grid length never depends on how many cells the
        // caller passed.
        List<ItemStack> grid = new ArrayList<>(9);
        // Index i takes the caller's i-th cell while one exists and X after that, so short calls
        // fill from the top-left in reading order. Support Beam Piece passes steel, X, X, steel,
        // X, X, steel: indices 0, 3 and 6 get steel, forming the left column, and 7 and 8 are
        // padded empty. With no cells, every slot is X. A tenth or later cell is never read,
        // because i stops at 8.
        for (int i = 0; i < 9; i++) grid.add(i < cells.length ? cells[i] : X);
        // The Recipe keeps this ArrayList itself, since the record declares no constructor of its
        // own that would copy it. Result and note pass through as given. A null note, as in the
        // Track Wrench, Photo Linker or Photo Screen recipes, means the grid carries no extra rule
        // beyond what it shows.
        return new Recipe(name, grid, result, note);
    }

    // The base metals, so the table below reads as ingredients rather than a wall of registry paths.
    private static ItemStack steel() { return of(MCCoasters.STEEL_INGOT_ITEM); }
    /**
     * Fortified Stick as a one-item stack, the handle ingredient in many tool and wooden recipes
     * below. Like steel(), it resolves the handle and makes a new stack on every call, so a recipe
     * that uses two sticks holds two separate stacks.
     */
    private static ItemStack fstick() { return of(MCCoasters.FORTIFIED_STICK_ITEM); }
    /**
     * Looks up the GRAY member of a dye-keyed family and resolves its supplier into one stack. The
     * parameter accepts any map whose values supply something ItemLike, so it serves both
     * TRACK_PIECE_ITEMS and STEEL_BLOCKS. The dye-ring recipe calls it eight times around
     * Items.RED_DYE at index 4, the centre, to show eight gray pieces becoming eight red ones. The
     * map needs a GRAY key: Map.get returns null for a missing key, and the chained get() would
     * then throw NullPointerException.
     */
    private static ItemStack gray(java.util.Map<net.minecraft.world.item.DyeColor, ? extends java.util.function.Supplier<? extends net.minecraft.world.level.ItemLike>> fam) {
        // Uses the one-argument ItemStack constructor, so the stack holds a single item. That is
        // why the Steel Block recipe, whose result is gray(STEEL_BLOCKS), shows one block out,
        // while counted results elsewhere use of(handle, n) or new ItemStack(..., n).
        return new ItemStack(fam.get(net.minecraft.world.item.DyeColor.GRAY).get());
    }

    /**
     * Assembles the whole guide in reading order: ten chapters, Welcome first and Reference last,
     * each appended to c as soon as it is built. Every element is created inside this call, so
     * each call re-resolves all registry handles and returns lists no other caller shares. The
     * Item Registry list is assembled between the Designer's Toolbox and Reference chapters, so
     * its guarded oak additions are already in it when the Reference chapter wraps it in a Grid.
     */
    public static List<Chapter> chapters() {
        // Mutable so that chapters can be appended one at a time. The order of the add calls below
        // is exactly the chapter order a caller iterates, and the finished list is returned as is.
        List<Chapter> c = new ArrayList<>();

    // The Welcome chapter holds only picture slots and paragraphs, with no ItemEntry, so it is the
    // one chapter that resolves no registry handles. The five numbered steps are a single Para
    // split by \n rather than five elements, so they stay together as one block of text under the
    // captioned picture.
    c.add(new Chapter("Welcome", List.of(
        new Section("Welcome", List.of(
            img("hero", 132, 56, null),
            new Para("MineCoasters builds real-physics roller coasters on smooth, free-flowing track. "
                + "Place anchors, aim them, link them into curves, drop a car on and ride — "
                + "momentum, gravity and friction do the rest."),
            new Para("Everything lives in the MineCoasters creative tab, so just grab what you need — or craft it, "
                + "if you're playing survival (see Recipes)."))),
        new Section("Your First Coaster", List.of(
            img("first_ride", 132, 48, "Place · aim · link · ride"),
            new Para("1. Place Track Anchors along your route.\n"
                + "2. Aim them with the Track Wrench — the green arrow is forward.\n"
                + "3. Link them with the Track Linker: click anchor A, then B.\n"
                + "4. Drop a Coaster Car on the track.\n"
                + "5. Right-click a seat and ride! W pushes, S slows."),
            new Para("That's a coaster. Add a slope and gravity takes over — "
                + "or add a lift, launch or brake (see Driving the Train) and it runs itself.")))
    )));

    // The Track Building chapter has five sections. Each ItemEntry calls of(...) on an MCCoasters
    // handle, which resolves the DeferredItem at once, so an item that is not yet registered fails
    // here, while the content is being built. The wrench's controls paragraph uses \n for new
    // lines and runs of spaces to put two key hints side by side on one line.
    c.add(new Chapter("Track Building", List.of(
        new Section("Track Anchors", List.of(
            new ItemEntry(of(MCCoasters.TRACK_ANCHOR_ITEM), "Track Anchor",
                "The control points of your track. Invisible during play — hold any coaster tool and they light up with a wireframe and arrows."),
            img("anchor_axes", 124, 56, "Green = forward · blue = up · red = right"),
            new Para("An anchor can also nudge its track off the block centre in 1/16 steps (forward / up / right) — use the wrench's Shift mode, or the Configure screen's Shape tab."))),
        new Section("The Track Wrench", List.of(
            new ItemEntry(of(MCCoasters.TRACK_WRENCH_ITEM), "Track Wrench",
                "Aims and configures anchors. Your current mode sits in the top-left HUD."),
            img("wrench_modes", 120, 44, null),
            new Para("Right-click: rotate by the snap angle (15°).\nCtrl: fine steps (a third of the snap).   Hold H: snap 180° (flip).\nHold Left Alt: rotate the other way.\nR: change axis.   B / G: change tool mode."),
            new Para("Modes: Rotate, Reset (flatten), Pick/Paste (copy one anchor's aim onto another), "
                + "Magnitude (tighten or loosen the curve), Configure (the settings screen) and Shift "
                + "(nudge within the block)."))),
        new Section("Smooth, Auto-bank & Lock", List.of(
            new Para("The Configure screen's Shape tab has three helpers that act on the whole layout at once:"),
            new Para("Smooth irons the kinks out of your track.\n"
                + "Auto-bank: ride the circuit once, then press it — every turn banks itself for the speed you actually rode.\n"
                + "Locked keeps an anchor out of both, so hand-tuned sections stay put."),
            new Para("One press of Z undoes the whole operation."))),
        new Section("Linking Track", List.of(
            new ItemEntry(of(MCCoasters.TRACK_LINKER_ITEM), "Track Linker",
                "Joins two anchors into track: click A, then B. Shift-click a track piece to remove it."),
            img("linking", 132, 52, "Both arrows must point along A → B"),
            new Para("Two rules. Both forward arrows must point along A → B — if a link is refused, an "
                + "arrow is backwards, so hold H with the wrench and flip it. And each anchor takes one "
                + "connection in front and one behind, so track can't fork: to split a route, use a "
                + "Switch Track."))),
        new Section("Cars & Trains", List.of(
            new ItemEntry(of(MCCoasters.COASTER_CAR_ITEM), "Coaster Car",
                "Place on finished track; right-click a seat to ride. Shift-place to face it backwards — handy for shuttles."),
            img("cars_trains", 132, 40, null),
            new ItemEntry(of(MCCoasters.TRACK_COUPLER_ITEM), "Car Coupler",
                "Click a car, then its neighbour, to couple them into a train; shift-click decouples. It targets cars, not anchors."))))
    ));

    // Actuating track: lifts, launches, brakes, and the sensors that drive a ride hands-off.
    c.add(new Chapter("Driving the Train", List.of(
        new Section("Lifts, Launches & Brakes", List.of(
            new Para("Set an anchor's segment type in the Configure screen. The segment runs forward from that anchor, and redstone powers it:"),
            img("segments", 132, 56, "Lift · Launch · Brake"),
            new Para("Lift Hill — a chain hauls the train up while powered. Unpowered it acts as an "
                + "anti-rollback: the train can still roll forward freely, but never back down the hill.\n"
                + "LSM Launch — accelerates while powered; brakes to a stop while not.\n"
                + "Brake — eases the train to its target speed.\n"
                + "Reverse flips the force for backwards sections."),
            new Para("Launches pick their direction like a powered rail: a fast car gets boosted "
                + "onward whichever way it's going, while a stopped or slow one always fires forward. "
                + "The threshold slider sets the crossover (0 = always follow motion)."))),
        new Section("Tuning a Segment", List.of(
            new Para("The Segment tab only shows the controls that fit the type you picked."),
            new Para("Brake strength: 0% coasts through, 100% stops on contact, 50% is the classic firm stop.\n"
                + "Launch accel: how hard this launch kicks (Default = the config value).\n"
                + "Launch feel: shapes the force across the launch. Full power is the original kick; "
                + "Soft start eases off the line; Tapered fades as you near the target, like a real "
                + "linear motor; Smooth does both.\n"
                + "Friction (×0–×10): scales drag on this stretch, blending smoothly to the next anchor "
                + "— ×0 is ice, high is a gentle trim brake."),
            new Para("Chain power from anchor behind: tick it along a long lift or brake run and power "
                + "just the first anchor — one signal drives the lot, chain and fins animating the whole way."))),
        new Section("Sensors & Sound", List.of(
            new ItemEntry(of(MCCoasters.TRACK_SENSOR_ITEM), "Track Sensor",
                "Emits redstone while a car is in its window (depth 1–12). Boolean, train-length or speed "
                    + "output. Cars pass straight through it."),
            img("sensors", 120, 40, null),
            new ItemEntry(of(MCCoasters.SOUND_MACHINE_ITEM), "Sound Machine",
                "Plays a one-shot sound, a loop, or ride music from the nearest car — all driven by redstone."),
            new Para("Wire a sensor into a launch and your trains dispatch themselves."))))));

    // Visual customization: gauges, track styles, inverted layouts and paint.
    c.add(new Chapter("Gauges, Styles & Paint", List.of(
        new Section("The Coaster Tab", List.of(
            new Para("An anchor's Configure screen has four tabs: Shape (aim, offset and the layout "
                + "helpers), Segment (type and speed), Coaster (the layout's ride type) and Cart "
                + "(the car design)."),
            new Para("A layout is one connected run of track, and the whole thing shares one type — "
                + "change it from any anchor. Two layouts of different gauge or style won't link; "
                + "match them first."))),
        new Section("Gauges", List.of(
            img("gauges", 132, 48, "Narrow · Medium · Wide"),
            new Para("Narrow — 0.6 wide, 4-seat car (the original).\n"
                + "Medium — 1.2 wide, 8 seats.\n"
                + "Wide — 2.0 wide, a 24-seat monster."),
            new Para("Cars auto-match the gauge when you place them — size, seats and collision included."))),
        new Section("Styles", List.of(
            img("styles", 132, 52, "Skeleton · Triangle · Box · Wooden"),
            new Para("Seven looks, all purely cosmetic — pair any with any gauge:\n"
                + "Skeleton — steel spine + trusses (the original).\n"
                + "Triangle — open Mack-style lattice.\n"
                + "Box — B&M box spine.\n"
                + "Wooden — steel rails on real planks + walkways.\n"
                + "IBox — twin I-beam rails, no spine (RMC).\n"
                + "Square — the Triangle's four-chord sibling.\n"
                + "Simple — thin rails on a tie ladder; pure wild mouse."),
            new Para("Dead-end track gets proper end caps, and each gauge/style ships a built-in car — "
                + "replace it with your own from the Cart Workstation."))),
        new Section("Single-Rail & Inverted", List.of(
            new Para("Single-Rail (in the Coaster tab's Special row) is one big I-beam the car "
                + "straddles and grips — its own gauge, its own car. It takes lifts, launches and "
                + "brakes, and works in the machines (cycle a machine's style past the normal ones "
                + "to reach it)."),
            img("inverted", 120, 52, "Inverted: structure above, car below"),
            new Para("Inverted is a checkbox, not a type: tick it and ANY layout flips overhead — "
                + "structure above, cars hanging below. Build a hanging car in the Cart "
                + "Workstation to match. Water rides can't hang, and machines stay upright."))),
        new Section("Paint, Veneers & Scenery", List.of(
            img("paint_scenery", 120, 40, null),
            new Para("Track, beams and scenery come in all 16 dye colours. Hold a coloured piece to place in that colour; right-click with Paint to recolour."),
            new Para("Wood Veneers (one per plank wood) re-skin wooden-style track and Wooden Support blocks. Paint still tints wooden track's steel rails."),
            new Para("Scenery: Steel Blocks, Platforms and Stairs, Concrete Footers, Steel & Rope Fences (they auto-connect; tweak sides with a wrench), and the Wooden Support scaffold that track can pass right through."))))));

    // The voxel car editor and every tool inside it.
    c.add(new Chapter("Custom Cars", List.of(
        new Section("The Cart Workstation", List.of(
            new ItemEntry(of(MCCoasters.CART_WORKSTATION_ITEM), "Cart Workstation",
                "Right-click to open the voxel car editor. Every car in the game is a voxel design — the built-ins are just defaults you can replace."),
            img("workstation", 124, 56, null),
            new Para("Build from eighth-block voxels in full RGBA — yes, the alpha slider makes glass canopies. "
                + "Save (Ctrl/Cmd+S) stores designs in the world's library; Load lists yours plus the built-ins, with search. "
                + "Export / Import trade designs as JSON files."),
            new Para("Assign a design from the anchor's Cart tab — every car on the layout re-models instantly. That's the layout's DEFAULT."),
            new Para("Running several designs on one layout: the workbench has a SLOT for Coaster Cars. "
                + "Drop in as many as you want stamped, load or build the design, and press Stamp Cars "
                + "— those cars now place that design whatever layout they land on. No second picker: "
                + "it uses the design you already have open, saving it first if you've been editing. "
                + "Closing the workbench hands the cars back. It costs nothing; it's a label, not a craft."),
            new Para("Stamped cars don't stack with unstamped ones, or with a different design, so a "
                + "hotbar of red, orange and green stays sorted — and the tooltip names the design."),
            new Para("Leave an item unstamped and it does what it always did: follows the layout."),
            new Para("Already built the train? Right-click a car with a Coaster Car item to set its "
                + "design — a stamped one re-skins it, an unstamped one clears it back to following "
                + "the layout. Nothing is consumed and the item stays in your hand, so you can walk "
                + "down a train changing one car at a time."),
            new Para("While a Coaster Car is in your hand it always sets designs and never seats you, "
                + "so put it away when you want to ride. Sneak-right-click is unchanged: it still "
                + "places a car facing backwards."),
            new Para("Mixing car sizes in one train is fine: each pair of cars sits at the gap their "
                + "own two lengths ask for, so a long nose car pushes the rest back rather than "
                + "overlapping them."))),
        new Section("Editor Tools", List.of(
            new Para("Mirror — click one side of the centre plane to preview it copied across, the other side to commit.\n"
                + "Box — two right-clicks fill a cuboid; two left-clicks delete one.\n"
                + "Circle — scroll for radius, then click a face to stamp a disc or ring.\n"
                + "Wand — coats (or strips) a whole flat same-colour face in one click.\n"
                + "Select — two right-clicks pick a region; Delete clears it, and the shift buttons move just that region.\n"
                + "Ctrl/Cmd+Z undoes."),
            new Para("Seats: right-click adds one (facing the current Seat facing), left-click removes, middle-click "
                + "rotates the seat under your cursor. Riders sit exactly where you put them."),
            new Para("Turn on the track PREVIEW to size your car against a real piece of any gauge, style or water ride — inverted raises the track so the car hangs."))),
        new Section("Hitbox & Coupling", List.of(
            new Para("Both start from your voxels, so there's usually nothing to tune. When you do want control:"),
            new Para("The Box preview shows the collision box (red); each face gets \u2212/+ buttons that nudge it half a voxel.\n"
                + "The Link preview shows the coupling distance (green line); \u2212/+ pulls linked cars closer or pushes them apart.\n"
                + "The two are independent \u2014 resizing the hitbox never changes how cars link."),
            new Para("Tip: leave a bumper voxel poking out the nose and tail so coupled cars don't visually kiss."),
            new Para("Line the green Link bar up with the nose and tail of your car. It's the one "
                + "setting that matters when you mix designs on a layout: the gap between two coupled "
                + "cars is the average of their two link distances, so a car whose bar is longer than "
                + "the car itself leaves a hole in the train, and one whose bar is too short buries its "
                + "nose in the car ahead. The same distance decides how close you may place two cars, "
                + "so a badly set bar can leave a gap too wide to couple across."))),
        new Section("Spinning Cars — the Bearing", List.of(
            img("bearing", 124, 52, "Grey = chassis · amber = spins"),
            new Para("The Bearing tool splits a car into a locked chassis and a free-spinning tub: "
                + "everything attached to the grey plate is fixed to the rails, everything on the amber "
                + "plate spins. Flip swaps them; scroll sets the plate diameter (down to a single voxel). "
                + "Several independent bearings are fine."),
            new Para("Axis picks the spin plane: Y spins flat like a teacup; X or Z make a vertical "
                + "bearing, so the tub swings like a gondola and hangs under gravity."),
            new Para("The physics is real — cornering and launches torque the tub's off-centre weight, "
                + "so a lopsided tub whips through bends while a balanced one just sloshes. Riders are "
                + "heavy too: one seated off-centre spins the car up, two opposite roughly cancel. "
                + "Counterweight the seats if a tub should sit level."),
            new Para("Don't bridge the two sides or nest bearings — the car SEIZES (everything locks, "
                + "the offending voxels glow red) rather than guessing at the physics. On lifts, brakes "
                + "and launches the tub settles square and holds; a vertical bearing always settles upright."),
            new Para("Try the presets: wild_mouse (a flat spinner) and ss_4d (an S&S 4th-Dimension car). "
                + "One gotcha: the hitbox doesn't rotate with the spin, so give spinning cars a squarish box."))))));

    // Water rides: the three water rides, plus the water coaster — a Mack-style ride that splashes down on flooded track.
    c.add(new Chapter("Water Rides", List.of(
        new Section("Flume, Boat & Rapids", List.of(
            img("water_rides", 140, 56, "Lift up, chute down, splash!"),
            new Para("Water rides swap rails for a flowing trough — pick one from the Coaster tab's "
                + "Water rides row. The boat floats at the waterline but still rides your spline, so "
                + "lifts, drops and turns build exactly the same."),
            new Para("Log Flume — narrow channel, single-file log. Chain lift up, steep chute down, "
                + "big splash into the pool.\n"
                + "Boat Ride — a wide canal and a 20-seat boat. Same rules, bigger everything.\n"
                + "River Rapids — an 8-seat round raft that bobs, slides and spins through the white "
                + "water (harder the faster it goes), settling down on lifts and brakes."),
            new Para("The water behaves: chutes rush with foam, drops roar like waterfalls (taller = "
                + "louder), lifts stay drained behind a weir, and queued boats settle bumper-to-bumper "
                + "on flat water, moving off as the line clears."),
            new Para("Tip: build a drop as one single track section where you can — the foam flows "
                + "perfectly through it. (Water rides can't be built inside the machines.)"))),
        new Section("The Water Coaster", List.of(
            new Para("A real steel coaster that splashes down only where YOU flood it. The Mack-style "
                + "dish track cradles an 8-seat boat that rides on the rails, not in water — lifts, "
                + "launches, brakes and inversions all work as normal."),
            img("water_coaster", 140, 56, "Dry in, splash through, dry out"),
            new Para("To flood a stretch, tick FLUME SECTION (SPLASH-DOWN) on its anchors' Segment "
                + "tab. Each ticked anchor floods the track leaving it (forward), so tick every anchor "
                + "along the run except the last."),
            new Para("Flooded track is encased in a trough with the water above rail level — you get "
                + "the splash, the drag, the foam and the roar, then ride out dry the far end."),
            new Para("Only Normal segments flood — lifts, launches and brakes are always dry. The "
                + "trough is wide, so clear space beside the track if a section refuses. Where the "
                + "flooding ends, the water runs level a short way to a dam; build the exit as a climb "
                + "and the track clears the dam on its own."),
            new Para("Tip: flood the bottom of the drop, not the drop itself — that's where the "
                + "splash is."))))));

    // The track machines: switch, drop, tilt, turntable and lateral slide.
    c.add(new Chapter("Machines", List.of(
        new Section("Switch Track", List.of(
            new ItemEntry(of(MCCoasters.SWITCH_MACHINE_ITEM), "Switch Track",
                "One block builds a whole transfer-table switch: three ports and a sliding plate."),
            img("switch_track", 124, 44, null),
            new Para("Redstone picks the route — unpowered runs the default direction, powered takes the "
                + "other. The screen sets the default direction, slide speed, length (longer = gentler), "
                + "a Reverse toggle, and gauge + style. Connect matching track; paint the track to paint "
                + "the whole switch."),
            new Para("Both legs have their own angle. Leg A and Leg B each get a slider, so a switch "
                + "can be the classic straight-and-curve, a symmetric Y with both legs curving away, or "
                + "two curves of different sharpness — straight is just an angle of zero. The two legs "
                + "have to differ (they would otherwise land on the same block), and changing either "
                + "rebuilds the switch, so leave room around it."))),
        new Section("Drop Track", List.of(
            new ItemEntry(of(MCCoasters.DROP_TRACK_MACHINE_ITEM), "Drop Track",
                "A vertical elevator: four fixed docks (top + bottom pairs) and a platform that carries the car between them."),
            img("drop_track", 120, 56, null),
            new Para("Lower line to the bottom docks, upper line to the top. The controller's redstone raises "
                + "and lowers the platform; the second block at the far end is the launch — powered it fires "
                + "the car off, unpowered it brakes and holds.\n"
                + "Screen: height, length, speed, acceleration, brake strength, gauge + style."))),
        new Section("Tilt Track", List.of(
            new ItemEntry(of(MCCoasters.TILT_TRACK_MACHINE_ITEM), "Tilt Track",
                "Loads a train flat, then tips the whole platform down to meet a steep drop."),
            img("tilt_track", 124, 48, null),
            new Para("Flat line into the entry dock, steep drop off the exit dock. The platform brakes the "
                + "train and parks its nose a set gap from the edge (down to 0 — it never overhangs). "
                + "Power the tilt input to swing it; power the release block and gravity takes it.\n"
                + "Screen: length, tilt angle, tilt speed, acceleration, cruise speed, stop gap, default "
                + "state, gauge + style."))),
        new Section("Turntable", List.of(
            new ItemEntry(of(MCCoasters.TURNTABLE_TRACK_MACHINE_ITEM), "Turntable Track",
                "A rotating disc that spins a whole train to face a different line. Four docks: two straight, two rotated."),
            img("turntable", 124, 52, null),
            new Para("Trains brake to rest centred on the disc, so they spin in place. The rotate input turns "
                + "the platform; the release drives the train off — forward, or back out the entry (a toggle)."),
            new Para("Set the angle to 180° for a shuttle reversal: the half-turn lands the train back on the two "
                + "straight docks, facing the other way. The Entry/Exit dock toggles flip a dock's heading if "
                + "your track runs the other parity.\n"
                + "Screen: diameter, angle (15–180°), rotate speed, acceleration, cruise + drive-off speed, "
                + "drive direction, default position, gauge + style."))),
        new Section("Lateral Slide", List.of(
            new ItemEntry(of(MCCoasters.SLIDE_TRACK_MACHINE_ITEM), "Lateral Slide Track",
                "A transfer table: the platform slides sideways to carry a train onto a parallel line. Four docks: two per line."),
            img("slide_track", 124, 44, null),
            new Para("Incoming line to a default dock, outgoing to the matching slid dock. Trains brake to rest "
                + "centred, slide across, then the release drives them off. Shift-place the controller to mirror "
                + "which side it slides.\n"
                + "Screen: length, slide distance, slide speed, acceleration, cruise + move-off speed, drive "
                + "direction, default position, gauge + style."))))));

    // The Supports chapter has two parallel sections, one per support tool. Each opens with an
    // ItemEntry so the tool's icon heads the section, then follows with a picture slot and
    // paragraphs. Only the Plank Saw slot carries a caption; the steel beam slot passes null.
    c.add(new Chapter("Supports", List.of(
        new Section("Steel Beams", List.of(
            new ItemEntry(of(MCCoasters.TRACK_SUPPORT_ITEM), "Support Wrench",
                "Spans steel beams: click a block or the track, then the other end. Beams can brace onto other beams."),
            img("supports", 120, 48, null),
            new Para("Click anywhere on the track (or an anchor) and the beam lands on the spine. "
                + "Shift-click a beam to remove it. B/G cycles modes: beam thickness, and a climbable "
                + "ladder toggle. Steel only — wood is the Plank Saw's job."))),
        new Section("Wooden Planks", List.of(
            new ItemEntry(of(MCCoasters.PLANK_SAW_ITEM), "Plank Saw",
                "The wooden Support Wrench: flat, directional planks instead of round tubes."),
            img("plank_saw", 120, 44, "The amber arrow marks the plank's up face"),
            new Para("Places and removes like the Support Wrench, plus a Rotate mode that rolls a plank "
                + "in place (Left Alt reverses). It places oak; hold a Wooden Beam item to pick another "
                + "wood, or re-skin later with a Veneer."),
            new Para("Every plank has an up face — that's where ladders attach, and a plank threaded "
                + "through a Wooden Support block carves the block away on that side, just like track does."))))));

    // The Designer's Toolbox chapter has four sections. Blueprints has no ItemEntry, only a
    // picture and three paragraphs. Ride Cameras puts three ItemEntries in one section, with the
    // picture slot between the first and second, because camera, screen and linker are described
    // together. The element catalogue is a single Para, with \n separating its Turning, Vertical,
    // Inverting and Utility groups.
    c.add(new Chapter("The Designer's Toolbox", List.of(
        new Section("Element Placer", List.of(
            new ItemEntry(of(MCCoasters.ELEMENT_PLACER_ITEM), "Element Placer",
                "Builds a whole prefab element — loop, corkscrew, helix, station — in one click, joined to your track."),
            img("element_placer", 132, 52, "The cyan ghost previews the element"),
            new Para("Right-click the air for the catalog; pick an element and drag its sliders "
                + "(everything applies live). Then aim at a track end — the cyan ghost shows exactly "
                + "what you'll get — and right-click to place. Z undoes the whole element."),
            new Para("Placed elements are ordinary track: wrench, paint and support every anchor. "
                + "Elements only grow off a track END, the way its arrow points; if there's no room, "
                + "placement is refused and tells you what's in the way."),
            new Para("Turning: Banked Turn, Overbanked Turn, S-Bend, Helix.\n"
                + "Vertical: Drop (up to a tucked-under 135°), Airtime Hill, Top Hat, Non-Inverting "
                + "Loop, Norwegian Loop.\n"
                + "Inverting: Vertical Loop, Pretzel Loop, Half-Loop, Immelmann, Dive Loop, Zero-G "
                + "Roll, Inline Roll, Corkscrew, Cobra Roll.\n"
                + "Utility: Lift Hill, Brake Run / Station, Launch — these arrive typed and ready, "
                + "acting from their first block (the Lead-in slider adds plain track before them). A "
                + "Lift Hill's crest hands over exactly where a Drop wants to start."),
            new Para("Design speed sets the banking — use the speed trains will really carry through "
                + "the turn. Direction (always the last slider) mirrors any handed element. Heartline "
                + "keeps rolls twisting around the RIDER rather than the rails — leave it at 1 unless "
                + "you fancy the old-school head-toss. (A heartlined half-roll exits about 2 blocks "
                + "lower — the rail swings around the rider; a full roll exits where it always did.)"))),
        new Section("Blueprints", List.of(
            img("blueprints", 120, 40, null),
            new Para("Save your own elements: build a shape, open the Blueprints tab, name it, hit "
                + "Capture, then click the run's start anchor and end anchor. It lands in the Place "
                + "tab like a built-in — segment types included, so a hand-tuned station survives."),
            new Para("While capturing, your start anchor pulses amber and the hovered anchor outlines "
                + "green; nothing builds until the capture finishes. Click the start again to re-pick "
                + "it, or shift-right-click the air to cancel."),
            new Para("Export writes a shareable mccoasters_blueprints/<name>.json; Import loads every "
                + "file in that folder. The same actions exist as /coaster blueprint commands."))),
        new Section("Ride Tracker", List.of(
            new ItemEntry(of(MCCoasters.RIDE_TRACKER_ITEM), "Ride Tracker",
                "A stats tablet. Right-click an anchor to set the start line, a second on the same "
                + "layout for a finish line, then right-click the air for the readout."),
            img("ride_tracker", 120, 48, null),
            new Para("Layout stats are instant: length, anchors, segment + machine counts, inversions, "
                + "plus detected drops (with the tallest), airtime hills and helices — if it's listed, "
                + "it's really there. Track linked through a machine counts as one layout, far side included."),
            new Para("Performance stats need a lap: send a car around and ride time, total airtime, "
                + "top speed and max G fill in live. The stopwatch times the next car over the start "
                + "line and freezes at the finish; re-link or edit the layout to time again. The stats "
                + "live on the layout, so any linked tablet sees them."),
            new Para("The G-forces are what a rider feels: a launch ~+1.8 g, a brake ~\u22121.5 g, a free "
                + "drop ~0 g (airtime!). Loops report honestly — a scary number means too tight or too fast."))),
        new Section("Ride Cameras", List.of(
            new ItemEntry(of(MCCoasters.CAMERA_ITEM), "Ride Camera",
                "Takes on-ride photos. Right-click to aim (pitch, yaw, FOV) with a live Test Shot preview; a redstone pulse takes the picture."),
            img("cameras", 120, 44, null),
            new ItemEntry(of(MCCoasters.PHOTO_SCREEN_ITEM), "Photo Screen",
                "A thin wall panel showing its camera's latest photo."),
            new ItemEntry(of(MCCoasters.PHOTO_LINKER_ITEM), "Photo Linker",
                "Click the camera, then each screen, to bind them. One camera can feed many screens."),
            new Para("Wire a Track Sensor to the camera and every passing train gets papped. Photos are "
                + "shared with all players and survive reloads; a replaced camera starts blank. (Someone "
                + "must be within render range for the shot to capture.)"))))));

    // Everything in the mod, one icon per item; coloured and wooden families show a single swatch.
        List<ItemStack> reg = new ArrayList<>(List.of(
            of(MCCoasters.RAW_STEEL_ITEM), of(MCCoasters.STEEL_INGOT_ITEM), of(MCCoasters.FORTIFIED_STICK_ITEM),
            of(MCCoasters.TRACK_ANCHOR_ITEM), of(MCCoasters.TRACK_WRENCH_ITEM), of(MCCoasters.TRACK_LINKER_ITEM),
            of(MCCoasters.TRACK_COUPLER_ITEM), of(MCCoasters.TRACK_SUPPORT_ITEM), of(MCCoasters.PLANK_SAW_ITEM),
            of(MCCoasters.COASTER_CAR_ITEM), of(MCCoasters.RIDE_TRACKER_ITEM), of(MCCoasters.TRACK_SENSOR_ITEM),
            of(MCCoasters.SOUND_MACHINE_ITEM),
            of(MCCoasters.SWITCH_MACHINE_ITEM), of(MCCoasters.DROP_TRACK_MACHINE_ITEM),
            of(MCCoasters.TILT_TRACK_MACHINE_ITEM), of(MCCoasters.TURNTABLE_TRACK_MACHINE_ITEM),
            of(MCCoasters.SLIDE_TRACK_MACHINE_ITEM),
            of(MCCoasters.CAMERA_ITEM), of(MCCoasters.PHOTO_SCREEN_ITEM), of(MCCoasters.PHOTO_LINKER_ITEM),
            of(MCCoasters.ELEMENT_PLACER_ITEM),
            of(MCCoasters.CART_WORKSTATION_ITEM),
            of(MCCoasters.TRACK_PIECE_ITEMS.get(net.minecraft.world.item.DyeColor.RED)),
            of(MCCoasters.SUPPORT_BEAM_PIECE_ITEMS.get(net.minecraft.world.item.DyeColor.RED)),
            of(MCCoasters.PAINT_ITEMS.get(net.minecraft.world.item.DyeColor.RED)),
            of(MCCoasters.WOOD_VENEER_ITEMS.get(WoodType.OAK)),
            of(MCCoasters.WOODEN_BEAM_ITEMS.get(WoodType.OAK)),
            of(MCCoasters.STEEL_BLOCK_ITEMS.get(net.minecraft.world.item.DyeColor.GRAY)),
            of(MCCoasters.STEEL_PLATFORM_ITEMS.get(net.minecraft.world.item.DyeColor.GRAY)),
            of(MCCoasters.STEEL_PLATFORM_STAIR_ITEMS.get(net.minecraft.world.item.DyeColor.GRAY)),
            of(MCCoasters.CONCRETE_FOOTER_ITEMS.get(net.minecraft.world.item.DyeColor.GRAY)),
            of(MCCoasters.STEEL_FENCE_ITEMS.get(net.minecraft.world.item.DyeColor.GRAY))));
        // The wooden families are keyed by wood name; list the oak one as the representative, if present.
        if (MCCoasters.ROPE_FENCE_WOOD_ITEMS.containsKey("oak")) {
            // Rope fences are keyed by a wood name String rather than by WoodType, so the oak
            // entry is looked up as "oak". The containsKey check keeps a missing entry from
            // reaching of(), where a null handle would throw. The add itself works only because
            // reg was copied into an ArrayList, since the List.of it came from rejects additions.
            reg.add(of(MCCoasters.ROPE_FENCE_WOOD_ITEMS.get("oak")));
        }
        // The same guard applies to the wooden support family, which is also keyed by wood name.
        // If either key is absent, the grid simply shows one fewer icon and nothing else in the
        // guide changes.
        if (MCCoasters.WOODEN_SUPPORT_ITEMS.containsKey("oak")) {
            // Appended after the List.of entries, so these wood-name icons end the grid, after the
            // gray steel families and their single swatches.
            reg.add(of(MCCoasters.WOODEN_SUPPORT_ITEMS.get("oak")));
        }
    // The Reference chapter holds tips, keybinds, the registry Grid, six recipe sections and the
    // survival notes. Recipe grids are written row by row with X holes. For Raw Steel, the coal is
    // the fifth cell, index 4, so it sits in the centre ringed by eight raw iron, with
    // of(RAW_STEEL_ITEM, 8) as the result. Rules a grid cannot show, such as shapeless, any colour
    // or any wood, go in the note. Recipe names repeat (Coaster Steel Ingot, Paint, Wood Veneer),
    // and nothing here treats names as keys.
    c.add(new Chapter("Reference", List.of(
        new Section("Tips & Gotchas", List.of(
            img("gotchas", 110, 40, null),
            new Para("Link refused? An arrow points the wrong way — hold H and flip it.\n"
                + "Anchors only show while a coaster tool is held.\n"
                + "Machine ports are locked — break the controller to remove the machine.\n"
                + "Typed segments do nothing until powered.\n"
                + "Changing a machine's size, gauge or style rebuilds it — refused if there's no room, "
                + "and you'll reconnect its track after.\n"
                + "Z un-deletes your last anchor, track included.\n"
                + "Unloaded chunks freeze cars; they resume on reload.\n"
                + "Cars ghost through bats, wandering traders and llamas — no harm, no slowdown.\n"
                + "Crash a train hard enough — or run it off the end of unfinished track — and the cars "
                + "fly off and tumble, carrying the speed they left with. You stay aboard for the ride "
                + "— the view turns with every roll — and you can climb into a wreck afterwards. They are "
                + "solid — you can stand on one, wreckage piles up rather than overlapping, and a running "
                + "train that hits debris on the line stops or derails, so clear your track. A flying "
                + "wreck hurts anything it hits, just as a train would, and lands with a crash. "
                + "Wrecks land on track and "
                + "supports too — and your coaster tools click straight through one to the anchors "
                + "underneath, so a wreck never blocks the repair. Sneak-right-click or hit an empty "
                + "wreck to get the car back; leave it and it clears itself after five minutes (the "
                + "clock pauses while someone is sitting in it). Deleting track under a parked car, or "
                + "easing off an unfinished spur at a crawl, still just drops the item.\n"
                + "Wreck Tumble Intensity in the config scales how wildly wrecks spin — 0 is rigid, 1 "
                + "is normal, 5 is chaos. Live-editable, so tune it in-game.\n"
                + "Two trains that touch stop dead by default. Flip on "
                + "Momentum-Conserving Contact in Config and they shunt each other instead — good "
                + "fun, but a parked train will roll a little when nudged, so check your stations.\n"
                + "Collision, crash damage and ride-camera smoothing live in Settings > Mods > MineCoasters > Config.")
        )),
        new Section("Keybinds", List.of(
            new Para("R — wrench rotation axis\n"
                + "B / G — tool mode forward / back\n"
                + "Left Alt (hold) — reverse\n"
                + "H (hold) — 180° flip\n"
                + "Z — undo (deletion, Smooth / Auto-bank, placed element)"),
            new Para("All rebindable in Controls > MineCoasters."))),
        new Section("Item Registry", List.of(
            new Para("Everything in the mod (coloured families show one swatch — each also comes in the other 16 dye / 11 wood variants):"),
            new Grid(reg))),
        new Section("Recipes — Materials", List.of(
            new Para("Everything in the mod is made of two things: steel and fortified sticks. The coal is a "
                + "catalyst rather than an ingredient that gets divided up — eight iron in, eight steel out — "
                + "so steel costs iron plus fuel, not a multiple of iron."),
            rec("Raw Steel", of(MCCoasters.RAW_STEEL_ITEM, 8), "Charcoal works too",
                v(Items.RAW_IRON), v(Items.RAW_IRON), v(Items.RAW_IRON),
                v(Items.RAW_IRON), v(Items.COAL),    v(Items.RAW_IRON),
                v(Items.RAW_IRON), v(Items.RAW_IRON), v(Items.RAW_IRON)),
            rec("Coaster Steel Ingot", steel(), "Smelt or blast the raw steel",
                X, X, X, X, of(MCCoasters.RAW_STEEL_ITEM)),
            rec("Fortified Stick", fstick(), "The handle stock for everything wooden",
                v(Items.STICK), v(Items.STICK), v(Items.STICK), v(Items.STICK), v(Items.STICK),
                v(Items.STICK), v(Items.STICK), v(Items.STICK), v(Items.STICK)),
            rec("Coaster Steel Ingot", of(MCCoasters.STEEL_INGOT_ITEM, 4), "Shapeless — unpack a steel block of any colour",
                gray(MCCoasters.STEEL_BLOCKS))
        )),
        new Section("Recipes — Tools", List.of(
            new Para("Every tool is steel over a fortified stick, with one giveaway ingredient saying what "
                + "it does. The Support Wrench is the odd one out: a closed ring of steel, exactly what its "
                + "icon draws."),
            rec("Track Wrench", of(MCCoasters.TRACK_WRENCH_ITEM), null,
                steel(), X, steel(), X, steel(), X, X, fstick()),
            rec("Track Linker", of(MCCoasters.TRACK_LINKER_ITEM), "String — it makes links",
                steel(), v(Items.STRING), steel(), X, fstick()),
            rec("Car Coupler", of(MCCoasters.TRACK_COUPLER_ITEM), "A chain, to couple with",
                steel(), X, steel(), X, v(Items.CHAIN), X, X, fstick()),
            rec("Support Wrench", of(MCCoasters.TRACK_SUPPORT_ITEM), "A closed ring of steel",
                steel(), steel(), steel(), steel(), X, steel(), X, fstick()),
            rec("Plank Saw", of(MCCoasters.PLANK_SAW_ITEM), "Flint for the teeth",
                steel(), steel(), v(Items.FLINT), fstick()),
            rec("Element Placer", of(MCCoasters.ELEMENT_PLACER_ITEM), "A wand, so a shard",
                X, X, v(Items.AMETHYST_SHARD), X, steel(), X, fstick()),
            rec("Ride Tracker", of(MCCoasters.RIDE_TRACKER_ITEM), "A framed screen",
                steel(), v(Items.GLASS_PANE), steel(), steel(), v(Items.REDSTONE), steel()),
            rec("Photo Linker", of(MCCoasters.PHOTO_LINKER_ITEM), null,
                steel(), v(Items.REDSTONE), steel(), X, v(Items.STRING)),
            rec("MineCoasters Manual", of(MCCoasters.GUIDEBOOK_ITEM), "Shapeless",
                v(Items.BOOK), steel()),
            rec("Coaster Car", of(MCCoasters.COASTER_CAR_ITEM), "The minecart shape, in steel",
                steel(), X, steel(), steel(), steel(), steel()),
            rec("Track Anchor", of(MCCoasters.TRACK_ANCHOR_ITEM, 4), "Four at a time — a layout needs dozens",
                steel(), X, steel(), X, fstick())
        )),
        new Section("Recipes — Machines", List.of(
            new Para("A steel shell around a redstone block, plus one part that says what it does. The price "
                + "already includes the hidden port anchors each machine builds for itself, which is why the "
                + "bigger ones carry more steel."),
            rec("Switch Track", of(MCCoasters.SWITCH_MACHINE_ITEM), "A lever — you throw a switch",
                steel(), v(Items.LEVER), steel(), steel(), v(Items.REDSTONE_BLOCK), steel(), steel(), X, steel()),
            rec("Tilt Track", of(MCCoasters.TILT_TRACK_MACHINE_ITEM), "A sticky piston for the hinge",
                steel(), v(Items.STICKY_PISTON), steel(), steel(), v(Items.REDSTONE_BLOCK), steel(), steel(), X, steel()),
            rec("Drop Track", of(MCCoasters.DROP_TRACK_MACHINE_ITEM), "A piston for the lift",
                steel(), v(Items.PISTON), steel(), steel(), v(Items.REDSTONE_BLOCK), steel(), steel(), steel(), steel()),
            rec("Turntable Track", of(MCCoasters.TURNTABLE_TRACK_MACHINE_ITEM), "A compass — a needle that spins to point",
                steel(), v(Items.COMPASS), steel(), steel(), v(Items.REDSTONE_BLOCK), steel(), steel(), steel(), steel()),
            rec("Lateral Slide Track", of(MCCoasters.SLIDE_TRACK_MACHINE_ITEM), "A rail — a transfer table rolls on them",
                steel(), v(Items.RAIL), steel(), steel(), v(Items.REDSTONE_BLOCK), steel(), steel(), steel(), steel()),
            rec("Track Sensor", of(MCCoasters.TRACK_SENSOR_ITEM, 2), null,
                steel(), v(Items.REDSTONE_TORCH), steel(), steel(), steel(), steel()),
            rec("Sound Machine", of(MCCoasters.SOUND_MACHINE_ITEM), null,
                steel(), v(Items.NOTE_BLOCK), steel(), steel(), steel(), steel()),
            rec("Ride Camera", of(MCCoasters.CAMERA_ITEM), "Glass for the lens",
                steel(), v(Items.GLASS_PANE), steel(), steel(), v(Items.REDSTONE), steel(), steel(), steel(), steel()),
            rec("Photo Screen", of(MCCoasters.PHOTO_SCREEN_ITEM, 2), null,
                v(Items.GLASS_PANE), v(Items.GLASS_PANE), v(Items.GLASS_PANE),
                steel(), v(Items.ITEM_FRAME), steel(), steel(), steel(), steel()),
            rec("Cart Workstation", of(MCCoasters.CART_WORKSTATION_ITEM), "Any planks",
                v(Items.OAK_PLANKS), v(Items.OAK_PLANKS), v(Items.OAK_PLANKS),
                v(Items.OAK_PLANKS), steel(), v(Items.OAK_PLANKS),
                v(Items.OAK_PLANKS), v(Items.OAK_PLANKS), v(Items.OAK_PLANKS))
        )),
        new Section("Recipes — Track & Supports", List.of(
            new Para("Track and beams come out GRAY, which is bare metal — the colour creative-placed "
                + "track has always been. Every other colour comes from the dye rule below."),
            rec("Track Piece", new ItemStack(MCCoasters.TRACK_PIECE_ITEMS.get(net.minecraft.world.item.DyeColor.GRAY).get(), 8),
                "The vanilla rail shape, in steel",
                steel(), X, steel(), steel(), fstick(), steel(), steel(), X, steel()),
            rec("Support Beam Piece", new ItemStack(MCCoasters.SUPPORT_BEAM_PIECE_ITEMS.get(net.minecraft.world.item.DyeColor.GRAY).get(), 8),
                "Half the steel of track, per block built",
                steel(), X, X, steel(), X, X, steel()),
            rec("Wooden Beam", new ItemStack(MCCoasters.WOODEN_BEAM_ITEMS.get(WoodType.OAK).get(), 8), "Any of the eleven woods, in its own wood",
                v(Items.OAK_PLANKS), v(Items.OAK_PLANKS), v(Items.OAK_PLANKS), X, fstick()),
            rec("Wooden Support", new ItemStack(MCCoasters.WOODEN_SUPPORT_ITEMS.get("oak").get(), 4), null,
                v(Items.OAK_PLANKS), fstick(), v(Items.OAK_PLANKS), v(Items.OAK_PLANKS), X, v(Items.OAK_PLANKS)),
            // The rule itself, shown once rather than as every dye combination.
            new Para("The dye rule, which works on every steel family below as well: eight of any colour "
                + "ringed around one dye gives eight of that colour. Any colour reaches any other in one "
                + "hop, so you never have to go back through gray."),
            rec("Any Track Piece", new ItemStack(MCCoasters.TRACK_PIECE_ITEMS.get(net.minecraft.world.item.DyeColor.RED).get(), 8), "Eight of ANY colour, one dye",
                gray(MCCoasters.TRACK_PIECE_ITEMS), gray(MCCoasters.TRACK_PIECE_ITEMS), gray(MCCoasters.TRACK_PIECE_ITEMS),
                gray(MCCoasters.TRACK_PIECE_ITEMS), v(Items.RED_DYE), gray(MCCoasters.TRACK_PIECE_ITEMS),
                gray(MCCoasters.TRACK_PIECE_ITEMS), gray(MCCoasters.TRACK_PIECE_ITEMS), gray(MCCoasters.TRACK_PIECE_ITEMS))
        )),
        new Section("Recipes — Scenery", List.of(
            new Para("All gray first, then dye — except the concrete footer, which takes vanilla concrete "
                + "of the colour you already want."),
            rec("Steel Block", gray(MCCoasters.STEEL_BLOCKS), null,
                steel(), steel(), X, steel(), steel()),
            rec("Steel Platform", new ItemStack(MCCoasters.STEEL_PLATFORMS.get(net.minecraft.world.item.DyeColor.GRAY).get(), 3), null,
                steel(), steel(), steel()),
            rec("Steel Platform Stairs", new ItemStack(MCCoasters.STEEL_PLATFORM_STAIRS.get(net.minecraft.world.item.DyeColor.GRAY).get(), 5),
                "One stair per ingot",
                steel(), X, X, steel(), steel(), X, X, steel(), steel()),
            rec("Steel Fence", new ItemStack(MCCoasters.STEEL_FENCES.get(net.minecraft.world.item.DyeColor.GRAY).get(), 8), null,
                steel(), steel(), steel(), steel(), steel(), steel()),
            rec("Steel Rope Fence", new ItemStack(MCCoasters.ROPE_FENCES_STEEL.get(net.minecraft.world.item.DyeColor.GRAY).get(), 4), null,
                steel(), v(Items.STRING), steel(), steel(), v(Items.STRING), steel()),
            rec("Rope Fence", new ItemStack(MCCoasters.ROPE_FENCES_WOOD.get("oak").get(), 4), "Sticks, planks and string",
                fstick(), v(Items.STRING), fstick(), v(Items.OAK_PLANKS), v(Items.STRING), v(Items.OAK_PLANKS)),
            rec("Concrete Footer", new ItemStack(MCCoasters.CONCRETE_FOOTERS.get(net.minecraft.world.item.DyeColor.LIME).get(), 4),
                "Vanilla concrete, all sixteen colours direct",
                v(Items.LIME_CONCRETE), X, X, v(Items.LIME_CONCRETE), X, X, v(Items.LIME_CONCRETE))
        )),
        new Section("Recipes — Paint & Veneers", List.of(
            new Para("A brush is bristles, ferrule and handle — and the WOOL's colour is the brush's "
                + "colour. Veneers are the same shape with planks, because they do for wood what paint "
                + "does for steel."),
            rec("Paint", new ItemStack(MCCoasters.PAINT_ITEMS.get(net.minecraft.world.item.DyeColor.BLUE).get()), "Any colour of wool makes that colour of brush",
                X, v(Items.BLUE_WOOL), X, X, steel(), X, X, fstick()),
            rec("Paint", new ItemStack(MCCoasters.PAINT_ITEMS.get(net.minecraft.world.item.DyeColor.RED).get()), "Shapeless — re-dip a brush of any colour",
                new ItemStack(MCCoasters.PAINT_ITEMS.get(net.minecraft.world.item.DyeColor.BLUE).get()), v(Items.RED_DYE)),
            rec("Wood Veneer", new ItemStack(MCCoasters.WOOD_VENEER_ITEMS.get(WoodType.OAK).get()), null,
                X, v(Items.OAK_PLANKS), X, X, steel(), X, X, fstick()),
            rec("Wood Veneer", new ItemStack(MCCoasters.WOOD_VENEER_ITEMS.get(WoodType.SPRUCE).get()), "Shapeless — swap a veneer to another wood",
                new ItemStack(MCCoasters.WOOD_VENEER_ITEMS.get(WoodType.OAK).get()), v(Items.SPRUCE_PLANKS))
        )),
        new Section("Building in Survival", List.of(
            img("survival", 120, 42, "Same run, same cost — however many anchors"),
            new Para("Track and supports cost by LENGTH, not by connection. A twelve-block run costs "
                + "the same whether you spend one anchor on it or three — so spacing stays a question "
                + "of how the track should look, never of what it costs. One Track Piece covers two "
                + "blocks by default, a support beam the same, a wooden plank one. A vertical loop is "
                + "around sixteen pieces."),
            new Para("Deleting gives it back. Remove a connection with the Linker, or a beam with "
                + "the Support Wrench, and the pieces return. On a curve you get slightly less back "
                + "than you paid — call it scrap."),
            new Para("Breaking an anchor pops out everything attached to it — the anchor, the track it "
                + "held, and any support beams hanging off it. Blown up by a creeper or shoved by a "
                + "piston, though, and it's all scrap: there's nobody to hand it to."),
            new Para("Undo costs. Pressing Z after breaking an anchor rebuilds it AND its track, so it "
                + "charges for both — exactly what breaking it paid out. If you've spent the materials "
                + "since, Z will say so; collect them and press it again."),
            new Para("The Element Placer charges for what it lays — the anchors plus the track — and "
                + "quotes the price on the HUD before you click. If you can't afford it, it tells you "
                + "exactly what you're short of. Press Z straight after placing one and you get the "
                + "whole bill back, as long as the element is still intact."),
            new Para("Nothing needs a particular tool. A bare hand always works and always drops; a "
                + "pickaxe just makes steel and concrete quicker, an axe the wooden pieces. Anchors "
                + "are the exception, and only because they're invisible: hold any coaster tool and "
                + "one breaks almost instantly.")))
    )));

        // Returns the list built above. It is a new ArrayList on every call, so a caller that
        // edits it changes only its own copy, and the next call to chapters() rebuilds everything.
        return c;
    }
}
