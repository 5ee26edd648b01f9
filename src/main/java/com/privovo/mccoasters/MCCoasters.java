/*
 * Declares the mod's deferred registry entries: blocks, items, two item data components, one menu
 * type and one creative tab. The constructor then attaches these and the other registers, the
 * network, commands, collision handling and configs to the mod event bus. Static fields hold only
 * holders, and each supplier runs later, when the game fires the matching registry event, so no
 * block or item is built while the class loads. Colour and wood variants are queued in a static
 * initializer that fills maps keyed by dye colour, wood type or wood name. The creative tab reads
 * those same maps when it lists its contents.
 */
package com.privovo.mccoasters;

import com.privovo.mccoasters.block.ConcreteFooterBlock;
import com.privovo.mccoasters.block.DropTrackLaunchBlock;
import com.privovo.mccoasters.block.DropTrackMachineBlock;
import com.privovo.mccoasters.block.RopeFenceBlock;
import com.privovo.mccoasters.block.SlideTrackMachineBlock;
import com.privovo.mccoasters.block.SlideTrackReleaseBlock;
import com.privovo.mccoasters.block.SoundMachineBlock;
import com.privovo.mccoasters.block.SteelFenceBlock;
import com.privovo.mccoasters.block.SteelPlatformBlock;
import com.privovo.mccoasters.block.SteelPlatformStairBlock;
import com.privovo.mccoasters.block.SwitchMachineBlock;
import com.privovo.mccoasters.block.TiltTrackMachineBlock;
import com.privovo.mccoasters.block.TiltTrackReleaseBlock;
import com.privovo.mccoasters.block.TrackAnchorBlock;
import com.privovo.mccoasters.block.TrackSensorBlock;
import com.privovo.mccoasters.block.TurntableReleaseBlock;
import com.privovo.mccoasters.block.TurntableTrackMachineBlock;
import com.privovo.mccoasters.block.WoodenSupportBlock;
import com.privovo.mccoasters.collision.StructureCollisionHandler;
import com.privovo.mccoasters.command.MCCoastersCommands;
import com.privovo.mccoasters.item.CoasterCarItem;
import com.privovo.mccoasters.item.ElementPlacerItem;
import com.privovo.mccoasters.item.GuidebookItem;
import com.privovo.mccoasters.item.PaintItem;
import com.privovo.mccoasters.item.PhotoLinkerItem;
import com.privovo.mccoasters.item.PlankSawItem;
import com.privovo.mccoasters.item.RideTrackerItem;
import com.privovo.mccoasters.item.SupportBeamPieceItem;
import com.privovo.mccoasters.item.TrackAnchorBlockItem;
import com.privovo.mccoasters.item.TrackCouplerItem;
import com.privovo.mccoasters.item.TrackLinkerItem;
import com.privovo.mccoasters.item.TrackPieceItem;
import com.privovo.mccoasters.item.TrackSupportItem;
import com.privovo.mccoasters.item.TrackWrenchItem;
import com.privovo.mccoasters.item.WoodVeneerItem;
import com.privovo.mccoasters.item.WoodenBeamItem;
import com.privovo.mccoasters.track.WoodType;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * The loader constructs this class for the mod id given here, and MODID repeats the same string as
 * the namespace of every entry registered below, so the two are kept identical.
 */
@Mod("mccoasters")
public class MCCoasters {
  /**
   * Namespace for every registry name created here and by id(); for example the wrench registered
   * below ends up as mccoasters:track_wrench.
   */
  public static final String MODID = "mccoasters";
  /**
   * Used once, in the constructor, to report the loaded version.
   */
  private static final Logger LOGGER = LogUtils.getLogger();

  /**
   * Registering into this register only queues a supplier; the block itself is built after the
   * constructor has attached BLOCKS to the mod bus and the block registry event fires.
   */
  public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
  /**
   * Works like BLOCKS; each item supplier runs during item registration, which comes after block
   * registration, so item suppliers may call a block holder's get().
   */
  public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
  /**
   * Holds custom item stack components; like the other registers it has no effect until attached
   * to the mod bus in the constructor.
   */
  public static final DeferredRegister<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENTS =
      DeferredRegister.create(net.minecraft.core.registries.Registries.DATA_COMPONENT_TYPE, MODID);
  /**
   * Block position stored on an item stack: BlockPos.CODEC writes it into saved data and the
   * stream codec sends it to clients, so both sides read the same linked anchor position.
   */
  public static final DeferredHolder<net.minecraft.core.component.DataComponentType<?>, net.minecraft.core.component.DataComponentType<BlockPos>> LINKED_ANCHOR =
      DATA_COMPONENTS.register("linked_anchor", () -> net.minecraft.core.component.DataComponentType.<BlockPos>builder()
          .persistent(BlockPos.CODEC)
          .networkSynchronized(BlockPos.STREAM_CODEC)
          .build());
  /** Cart design stored on a coaster car item. */
  public static final DeferredHolder<net.minecraft.core.component.DataComponentType<?>, net.minecraft.core.component.DataComponentType<String>> CART_DESIGN =
      DATA_COMPONENTS.register("cart_design", () -> net.minecraft.core.component.DataComponentType.<String>builder()
          .persistent(Codec.STRING)
          .networkSynchronized(net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8)
          .build());
  /**
   * Register for menu types, attached to the mod bus in the constructor like the others.
   */
  public static final net.neoforged.neoforge.registries.DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS =
      net.neoforged.neoforge.registries.DeferredRegister.create(net.minecraft.core.registries.Registries.MENU, MODID);
  /**
   * The constructor reference is the factory the menu type calls to build a CartWorkstationMenu
   * from a container id and the player inventory; DEFAULT_FLAGS keeps the menu available without
   * any experimental feature flag.
   */
  public static final DeferredHolder<net.minecraft.world.inventory.MenuType<?>, net.minecraft.world.inventory.MenuType<com.privovo.mccoasters.menu.CartWorkstationMenu>> CART_WORKSTATION_MENU =
      MENUS.register("cart_workstation", () -> new net.minecraft.world.inventory.MenuType<>(
          com.privovo.mccoasters.menu.CartWorkstationMenu::new,
          net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS));
  /**
   * Register for the single creative tab declared further down.
   */
  public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
      DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

  /**
   * strength(2.0F, 6.0F) gives break hardness 2 and explosion resistance 6; noOcclusion stops the
   * block from hiding the faces of its neighbours, which keeps a non-full model from leaving
   * see-through gaps.
   */
  public static final DeferredBlock<TrackAnchorBlock> TRACK_ANCHOR_BLOCK = BLOCKS.register("track_anchor",
      () -> new TrackAnchorBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.METAL)
          .strength(2.0F, 6.0F)
          .sound(SoundType.METAL)
          .noOcclusion()));

  /**
   * Sensor uses the shared machine hardness of 1.5 and resistance of 4 and, like the anchor, does
   * not occlude neighbouring faces.
   */
  public static final DeferredBlock<TrackSensorBlock> TRACK_SENSOR_BLOCK = BLOCKS.register("track_sensor",
      () -> new TrackSensorBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.METAL)
          .strength(1.5F, 4.0F)
          .sound(SoundType.METAL)
          .noOcclusion()));
  /**
   * Purple map colour only changes how the block shows on maps; it is otherwise set up like the
   * other machine blocks.
   */
  public static final DeferredBlock<SoundMachineBlock> SOUND_MACHINE_BLOCK = BLOCKS.register("sound_machine",
      () -> new SoundMachineBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_PURPLE)
          .strength(1.5F, 4.0F)
          .sound(SoundType.METAL)));

  /**
   * Every machine and release block from here on shares hardness 1.5 and resistance 4; machines
   * use the metal map colour and release blocks orange.
   */
  public static final DeferredBlock<SwitchMachineBlock> SWITCH_MACHINE_BLOCK = BLOCKS.register("switch_machine",
      () -> new SwitchMachineBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.METAL)
          .strength(1.5F, 4.0F)
          .sound(SoundType.METAL)));
  public static final DeferredBlock<DropTrackMachineBlock> DROP_TRACK_MACHINE_BLOCK = BLOCKS.register("drop_track_machine",
      () -> new DropTrackMachineBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.METAL)
          .strength(1.5F, 4.0F)
          .sound(SoundType.METAL)));
  /**
   * Release and launch blocks get no item of their own in this class, so the creative tab below
   * cannot list them.
   */
  public static final DeferredBlock<DropTrackLaunchBlock> DROP_TRACK_LAUNCH_BLOCK = BLOCKS.register("drop_track_launch",
      () -> new DropTrackLaunchBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_ORANGE)
          .strength(1.5F, 4.0F)
          .sound(SoundType.METAL)));
  public static final DeferredBlock<TiltTrackMachineBlock> TILT_TRACK_MACHINE_BLOCK = BLOCKS.register("tilt_track_machine",
      () -> new TiltTrackMachineBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.METAL)
          .strength(1.5F, 4.0F)
          .sound(SoundType.METAL)));
  public static final DeferredBlock<TiltTrackReleaseBlock> TILT_TRACK_RELEASE_BLOCK = BLOCKS.register("tilt_track_release",
      () -> new TiltTrackReleaseBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_ORANGE)
          .strength(1.5F, 4.0F)
          .sound(SoundType.METAL)));
  public static final DeferredBlock<TurntableTrackMachineBlock> TURNTABLE_TRACK_MACHINE_BLOCK = BLOCKS.register("turntable_track_machine",
      () -> new TurntableTrackMachineBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.METAL)
          .strength(1.5F, 4.0F)
          .sound(SoundType.METAL)));
  public static final DeferredBlock<TurntableReleaseBlock> TURNTABLE_TRACK_RELEASE_BLOCK = BLOCKS.register("turntable_track_release",
      () -> new TurntableReleaseBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_ORANGE)
          .strength(1.5F, 4.0F)
          .sound(SoundType.METAL)));
  public static final DeferredBlock<SlideTrackMachineBlock> SLIDE_TRACK_MACHINE_BLOCK = BLOCKS.register("slide_track_machine",
      () -> new SlideTrackMachineBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.METAL)
          .strength(1.5F, 4.0F)
          .sound(SoundType.METAL)));
  public static final DeferredBlock<SlideTrackReleaseBlock> SLIDE_TRACK_RELEASE_BLOCK = BLOCKS.register("slide_track_release",
      () -> new SlideTrackReleaseBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_ORANGE)
          .strength(1.5F, 4.0F)
          .sound(SoundType.METAL)));
  /**
   * Camera, photo screen and cart workstation each get a matching BlockItem registered further
   * down.
   */
  public static final DeferredBlock<com.privovo.mccoasters.block.CameraBlock> CAMERA_BLOCK = BLOCKS.register("camera",
      () -> new com.privovo.mccoasters.block.CameraBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.METAL)
          .strength(1.5F, 4.0F)
          .sound(SoundType.METAL)));
  /**
   * The only one of these three that skips occlusion, like the anchor and sensor.
   */
  public static final DeferredBlock<com.privovo.mccoasters.block.PhotoScreenBlock> PHOTO_SCREEN_BLOCK = BLOCKS.register("photo_screen",
      () -> new com.privovo.mccoasters.block.PhotoScreenBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_GRAY)
          .strength(1.5F, 4.0F)
          .sound(SoundType.METAL)
          .noOcclusion()));
  /**
   * Light blue map colour; the workstation's menu type is CART_WORKSTATION_MENU above.
   */
  public static final DeferredBlock<com.privovo.mccoasters.block.CartWorkstationBlock> CART_WORKSTATION_BLOCK = BLOCKS.register("cart_workstation",
      () -> new com.privovo.mccoasters.block.CartWorkstationBlock(BlockBehaviour.Properties.of()
          .mapColor(MapColor.COLOR_LIGHT_BLUE)
          .strength(1.5F, 4.0F)
          .sound(SoundType.METAL)));

  /**
   * Raw steel, steel ingot and fortified stick are plain items with default properties, so they
   * stack to 64 and have no behaviour of their own.
   */
  public static final DeferredItem<Item> RAW_STEEL_ITEM = ITEMS.register("raw_steel",
      () -> new Item(new Item.Properties()));

  public static final DeferredItem<Item> STEEL_INGOT_ITEM = ITEMS.register("steel_ingot",
      () -> new Item(new Item.Properties()));

  public static final DeferredItem<Item> FORTIFIED_STICK_ITEM = ITEMS.register("fortified_stick",
      () -> new Item(new Item.Properties()));

  /**
   * The supplier calls TRACK_ANCHOR_BLOCK.get(); this only succeeds because items are registered
   * after blocks, and calling it while the class loads would fail because the holder is still
   * unbound.
   */
  public static final DeferredItem<TrackAnchorBlockItem> TRACK_ANCHOR_ITEM =
      ITEMS.register("track_anchor", () -> new TrackAnchorBlockItem(TRACK_ANCHOR_BLOCK.get(), new Item.Properties()));

  /**
   * Each BlockItem links the item to its block, so using the item places that block.
   */
  public static final DeferredItem<BlockItem> TRACK_SENSOR_ITEM = ITEMS.register("track_sensor",
      () -> new BlockItem(TRACK_SENSOR_BLOCK.get(), new Item.Properties()));
  public static final DeferredItem<BlockItem> SOUND_MACHINE_ITEM = ITEMS.register("sound_machine",
      () -> new BlockItem(SOUND_MACHINE_BLOCK.get(), new Item.Properties()));

  public static final DeferredItem<BlockItem> SWITCH_MACHINE_ITEM = ITEMS.register("switch_machine",
      () -> new BlockItem(SWITCH_MACHINE_BLOCK.get(), new Item.Properties()));
  public static final DeferredItem<BlockItem> DROP_TRACK_MACHINE_ITEM = ITEMS.register("drop_track_machine",
      () -> new BlockItem(DROP_TRACK_MACHINE_BLOCK.get(), new Item.Properties()));
  public static final DeferredItem<BlockItem> TILT_TRACK_MACHINE_ITEM = ITEMS.register("tilt_track_machine",
      () -> new BlockItem(TILT_TRACK_MACHINE_BLOCK.get(), new Item.Properties()));
  public static final DeferredItem<BlockItem> TURNTABLE_TRACK_MACHINE_ITEM = ITEMS.register("turntable_track_machine",
      () -> new BlockItem(TURNTABLE_TRACK_MACHINE_BLOCK.get(), new Item.Properties()));
  public static final DeferredItem<BlockItem> SLIDE_TRACK_MACHINE_ITEM = ITEMS.register("slide_track_machine",
      () -> new BlockItem(SLIDE_TRACK_MACHINE_BLOCK.get(), new Item.Properties()));

  /**
   * Tool items with their own item classes and default properties.
   */
  public static final DeferredItem<TrackWrenchItem> TRACK_WRENCH_ITEM =
      ITEMS.register("track_wrench", () -> new TrackWrenchItem(new Item.Properties()));

  public static final DeferredItem<TrackLinkerItem> TRACK_LINKER_ITEM =
      ITEMS.register("track_linker", () -> new TrackLinkerItem(new Item.Properties()));

  public static final DeferredItem<TrackCouplerItem> TRACK_COUPLER_ITEM =
      ITEMS.register("track_coupler", () -> new TrackCouplerItem(new Item.Properties()));

  public static final DeferredItem<TrackSupportItem> TRACK_SUPPORT_ITEM =
      ITEMS.register("track_support", () -> new TrackSupportItem(new Item.Properties()));

  public static final DeferredItem<PlankSawItem> PLANK_SAW_ITEM =
      ITEMS.register("plank_saw", () -> new PlankSawItem(new Item.Properties()));

  public static final DeferredItem<CoasterCarItem> COASTER_CAR_ITEM =
      ITEMS.register("coaster_car", () -> new CoasterCarItem(new Item.Properties()));

  /**
   * stacksTo(1) keeps the guidebook and ride tracker from stacking; every other item here keeps
   * the default limit.
   */
  public static final DeferredItem<GuidebookItem> GUIDEBOOK_ITEM =
      ITEMS.register("guidebook", () -> new GuidebookItem(new Item.Properties().stacksTo(1)));

  public static final DeferredItem<RideTrackerItem> RIDE_TRACKER_ITEM =
      ITEMS.register("ride_tracker", () -> new RideTrackerItem(new Item.Properties().stacksTo(1)));

  /**
   * Camera and photo screen items share the same path as their blocks, which is allowed because
   * blocks and items live in separate registries.
   */
  public static final DeferredItem<BlockItem> CAMERA_ITEM = ITEMS.register("camera",
      () -> new BlockItem(CAMERA_BLOCK.get(), new Item.Properties()));
  public static final DeferredItem<BlockItem> PHOTO_SCREEN_ITEM = ITEMS.register("photo_screen",
      () -> new BlockItem(PHOTO_SCREEN_BLOCK.get(), new Item.Properties()));
  public static final DeferredItem<PhotoLinkerItem> PHOTO_LINKER_ITEM =
      ITEMS.register("photo_linker", () -> new PhotoLinkerItem(new Item.Properties()));
  public static final DeferredItem<ElementPlacerItem> ELEMENT_PLACER_ITEM =
      ITEMS.register("element_placer", () -> new ElementPlacerItem(new Item.Properties()));
  public static final DeferredItem<BlockItem> CART_WORKSTATION_ITEM = ITEMS.register("cart_workstation",
      () -> new BlockItem(CART_WORKSTATION_BLOCK.get(), new Item.Properties()));

  /** Track pieces — one per dye color. */
  public static final Map<DyeColor, DeferredItem<TrackPieceItem>> TRACK_PIECE_ITEMS = new EnumMap<>(DyeColor.class);
  /** Support beam pieces — one per dye color. */
  public static final Map<DyeColor, DeferredItem<SupportBeamPieceItem>> SUPPORT_BEAM_PIECE_ITEMS = new EnumMap<>(DyeColor.class);
  /** Paint items — one per dye color. */
  public static final Map<DyeColor, DeferredItem<PaintItem>> PAINT_ITEMS = new EnumMap<>(DyeColor.class);

  /** Wood veneers — one per wood type. */
  public static final Map<WoodType, DeferredItem<WoodVeneerItem>> WOOD_VENEER_ITEMS = new EnumMap<>(WoodType.class);

  /** Wooden beams — one per wood type. */
  public static final Map<WoodType, DeferredItem<WoodenBeamItem>> WOODEN_BEAM_ITEMS = new EnumMap<>(WoodType.class);

  // ── Steel structural blocks ──────────────────────────────────────────────
  /** Dyed steel blocks. */
  public static final Map<DyeColor, DeferredBlock<Block>> STEEL_BLOCKS = new EnumMap<>(DyeColor.class);
  /**
   * Filled by the static initializer under the same colour keys as STEEL_BLOCKS; each item places
   * the block of the same colour.
   */
  public static final Map<DyeColor, DeferredItem<BlockItem>> STEEL_BLOCK_ITEMS = new EnumMap<>(DyeColor.class);

  /** Dyed steel platforms. */
  public static final Map<DyeColor, DeferredBlock<SteelPlatformBlock>> STEEL_PLATFORMS = new EnumMap<>(DyeColor.class);
  /**
   * Platform items, keyed and filled the same way as STEEL_PLATFORMS.
   */
  public static final Map<DyeColor, DeferredItem<BlockItem>> STEEL_PLATFORM_ITEMS = new EnumMap<>(DyeColor.class);

  /** Steel platform stairs (colored). */
  public static final Map<DyeColor, DeferredBlock<SteelPlatformStairBlock>> STEEL_PLATFORM_STAIRS = new EnumMap<>(DyeColor.class);
  /**
   * Stair items; each stair block also takes the same-colour platform's default state when it is
   * built.
   */
  public static final Map<DyeColor, DeferredItem<BlockItem>> STEEL_PLATFORM_STAIR_ITEMS = new EnumMap<>(DyeColor.class);

  /** Concrete footers (colored). */
  public static final Map<DyeColor, DeferredBlock<ConcreteFooterBlock>> CONCRETE_FOOTERS = new EnumMap<>(DyeColor.class);
  /**
   * Footer items, one per colour, filled alongside CONCRETE_FOOTERS.
   */
  public static final Map<DyeColor, DeferredItem<BlockItem>> CONCRETE_FOOTER_ITEMS = new EnumMap<>(DyeColor.class);

  /** Steel fences — one per dye color. */
  public static final Map<DyeColor, DeferredBlock<SteelFenceBlock>> STEEL_FENCES = new EnumMap<>(DyeColor.class);
  /**
   * Fence items, one per colour, filled alongside STEEL_FENCES.
   */
  public static final Map<DyeColor, DeferredItem<BlockItem>> STEEL_FENCE_ITEMS = new EnumMap<>(DyeColor.class);

  /** Steel rope fences — one per dye color. */
  public static final Map<DyeColor, DeferredBlock<RopeFenceBlock>> ROPE_FENCES_STEEL = new EnumMap<>(DyeColor.class);
  /**
   * Steel rope fence items; the wood rope fences use the string-keyed maps below instead.
   */
  public static final Map<DyeColor, DeferredItem<BlockItem>> ROPE_FENCE_STEEL_ITEMS = new EnumMap<>(DyeColor.class);

  /** Wood rope fences — one per wood name. */
  public static final String[] ROPE_FENCE_WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "bamboo", "crimson", "warped"};
  /**
   * Insertion-ordered, so iterating it follows the order of ROPE_FENCE_WOODS, which also supplies
   * every key.
   */
  public static final Map<String, DeferredBlock<RopeFenceBlock>> ROPE_FENCES_WOOD = new java.util.LinkedHashMap<>();
  /**
   * Items for the wood rope fences, keyed by the same names as ROPE_FENCES_WOOD.
   */
  public static final Map<String, DeferredItem<BlockItem>> ROPE_FENCE_WOOD_ITEMS = new java.util.LinkedHashMap<>();

  /** Wooden supports — one per wood name. */
  public static final Map<String, DeferredBlock<WoodenSupportBlock>> WOODEN_SUPPORTS = new java.util.LinkedHashMap<>();
  /**
   * Wooden support items, also keyed by the names in ROPE_FENCE_WOODS.
   */
  public static final Map<String, DeferredItem<BlockItem>> WOODEN_SUPPORT_ITEMS = new java.util.LinkedHashMap<>();

  /**
   * The tab is placed after the vanilla combat tab, and its icon is a supplier so the wrench item
   * is looked up only when the icon is needed. The display lambda runs only when the tab contents
   * are built, long after the static initializer has filled every variant map, so each lookup
   * below finds its holder.
   */
  public static final DeferredHolder<CreativeModeTab, CreativeModeTab> COASTERS_TAB = CREATIVE_MODE_TABS.register(
      "coasters_tab", () -> CreativeModeTab.builder()
          .title(Component.translatable("itemGroup.mccoasters.coasters_tab"))
          .withTabsBefore(CreativeModeTabs.COMBAT)
          .icon(() -> TRACK_WRENCH_ITEM.get().getDefaultInstance())
          .displayItems((params, output) -> {
            // The order of the accept calls is the order the items appear in the tab: single items
            // first, then the variant groups.
            output.accept(RAW_STEEL_ITEM.get());
            output.accept(STEEL_INGOT_ITEM.get());
            output.accept(FORTIFIED_STICK_ITEM.get());
            output.accept(TRACK_ANCHOR_ITEM.get());
            output.accept(TRACK_WRENCH_ITEM.get());
            output.accept(TRACK_LINKER_ITEM.get());
            output.accept(TRACK_COUPLER_ITEM.get());
            output.accept(TRACK_SUPPORT_ITEM.get());
            output.accept(PLANK_SAW_ITEM.get());
            output.accept(COASTER_CAR_ITEM.get());
            output.accept(GUIDEBOOK_ITEM.get());
            output.accept(RIDE_TRACKER_ITEM.get());
            output.accept(TRACK_SENSOR_ITEM.get());
            output.accept(SOUND_MACHINE_ITEM.get());
            output.accept(SWITCH_MACHINE_ITEM.get());
            output.accept(DROP_TRACK_MACHINE_ITEM.get());
            output.accept(TILT_TRACK_MACHINE_ITEM.get());
            output.accept(TURNTABLE_TRACK_MACHINE_ITEM.get());
            output.accept(SLIDE_TRACK_MACHINE_ITEM.get());
            output.accept(CAMERA_ITEM.get());
            output.accept(PHOTO_SCREEN_ITEM.get());
            output.accept(PHOTO_LINKER_ITEM.get());
            output.accept(ELEMENT_PLACER_ITEM.get());
            output.accept(CART_WORKSTATION_ITEM.get());
            // Each colour loop follows DyeColor.values() order and adds one entry per dye, so each
            // variant family appears as a contiguous run in the tab.
            for (DyeColor color : DyeColor.values()) {
              output.accept(TRACK_PIECE_ITEMS.get(color).get());
            }
            for (DyeColor color : DyeColor.values()) {
              output.accept(SUPPORT_BEAM_PIECE_ITEMS.get(color).get());
            }
            for (DyeColor color : DyeColor.values()) {
              output.accept(PAINT_ITEMS.get(color).get());
            }
            // Veneers and beams are listed in WoodType declaration order, matching the keys the
            // static initializer put for each value.
            for (WoodType wood : WoodType.values()) {
              output.accept(WOOD_VENEER_ITEMS.get(wood).get());
            }
            for (WoodType wood : WoodType.values()) {
              output.accept(WOODEN_BEAM_ITEMS.get(wood).get());
            }
            // Steel structural blocks
            for (DyeColor color : DyeColor.values()) {
              // Steel structural items appear grouped by kind (blocks, platforms, stairs, footers,
              // fences), each group running through every colour.
              output.accept(STEEL_BLOCK_ITEMS.get(color).get());
            }
            for (DyeColor color : DyeColor.values()) {
              output.accept(STEEL_PLATFORM_ITEMS.get(color).get());
            }
            for (DyeColor color : DyeColor.values()) {
              output.accept(STEEL_PLATFORM_STAIR_ITEMS.get(color).get());
            }
            for (DyeColor color : DyeColor.values()) {
              output.accept(CONCRETE_FOOTER_ITEMS.get(color).get());
            }
            for (DyeColor color : DyeColor.values()) {
              output.accept(STEEL_FENCE_ITEMS.get(color).get());
            }
            // Wood rope fences are listed before the steel ones, in the order of ROPE_FENCE_WOODS.
            for (String wood : ROPE_FENCE_WOODS) {
              output.accept(ROPE_FENCE_WOOD_ITEMS.get(wood).get());
            }
            for (DyeColor color : DyeColor.values()) {
              output.accept(ROPE_FENCE_STEEL_ITEMS.get(color).get());
            }
            // Wooden supports reuse the rope fence wood list, so both families cover the same
            // eleven wood names.
            for (String wood : ROPE_FENCE_WOODS) {
              output.accept(WOODEN_SUPPORT_ITEMS.get(wood).get());
            }
          })
          .build());

  static {
    // Static initializers run in textual order, so this block runs after the maps above have been
    // created; placed above their declarations it would find them null. Each register call only
    // queues a supplier, and the returned holder goes straight into the map so it can be looked up
    // by key later.
    for (DyeColor color : DyeColor.values()) {
      // The serialized name is the lower-case dye name, e.g. LIGHT_BLUE gives "light_blue", so the
      // first entry here becomes track_piece_light_blue.
      String name = color.getSerializedName();
      // Each lambda captures its own loop colour, so every supplier builds its item with the
      // colour it was registered under.
      TRACK_PIECE_ITEMS.put(color, ITEMS.register("track_piece_" + name,
          () -> new TrackPieceItem(color, new Item.Properties())));
      SUPPORT_BEAM_PIECE_ITEMS.put(color, ITEMS.register("support_beam_piece_" + name,
          () -> new SupportBeamPieceItem(color, new Item.Properties())));
      PAINT_ITEMS.put(color, ITEMS.register("paint_" + name,
          () -> new PaintItem(color, new Item.Properties())));
    }

    // Registry paths take the suffix from WoodType's serializedName(), joined to the prefix the
    // same way as the colour names.
    for (WoodType wood : WoodType.values()) {
      WOOD_VENEER_ITEMS.put(wood, ITEMS.register("wood_veneer_" + wood.serializedName(),
          () -> new WoodVeneerItem(wood, new Item.Properties())));
      WOODEN_BEAM_ITEMS.put(wood, ITEMS.register("wooden_beam_" + wood.serializedName(),
          () -> new WoodenBeamItem(wood, new Item.Properties())));
    }

    // Register all steel structural blocks
    for (DyeColor color : DyeColor.values()) {
      // Each pass of this loop registers six blocks and six items for one colour, so the sixteen
      // dyes yield ninety-six of each.
      String name = color.getSerializedName();

      // Steel block
      DeferredBlock<Block> steelBlock = BLOCKS.register("steel_block_" + name,
          () -> new Block(BlockBehaviour.Properties.of()
              .mapColor(MapColor.METAL)
              .strength(3.0F, 8.0F)
              .sound(SoundType.METAL)));
      // The item supplier below captures the local holder rather than reading this map, so the map
      // only serves later lookups.
      STEEL_BLOCKS.put(color, steelBlock);
      // Block and item share the path steel_block_<colour>, e.g. steel_block_red, in their
      // separate registries.
      STEEL_BLOCK_ITEMS.put(color, ITEMS.register("steel_block_" + name,
          () -> new BlockItem(steelBlock.get(), new Item.Properties())));

      // Steel platform
      DeferredBlock<SteelPlatformBlock> platform = BLOCKS.register("steel_platform_" + name,
          () -> new SteelPlatformBlock(BlockBehaviour.Properties.of()
              .mapColor(MapColor.METAL)
              .strength(2.0F, 6.0F)
              .sound(SoundType.METAL)
              .noOcclusion()));
      // Platform holder is kept in a local as well, because the stair supplier below needs it.
      STEEL_PLATFORMS.put(color, platform);
      // Platform item for this colour, placing the platform block registered just above.
      STEEL_PLATFORM_ITEMS.put(color, ITEMS.register("steel_platform_" + name,
          () -> new BlockItem(platform.get(), new Item.Properties())));

      // Steel platform stairs
      DeferredBlock<SteelPlatformStairBlock> stair = BLOCKS.register("steel_platform_stairs_" + name,
          () -> new SteelPlatformStairBlock(
              platform.get().defaultBlockState(),
              BlockBehaviour.Properties.of()
                  .mapColor(MapColor.METAL)
                  .strength(2.0F, 6.0F)
                  .sound(SoundType.METAL)
                  .noOcclusion()));
      // The stair supplier reads platform.get().defaultBlockState() when it runs, which depends on
      // the same-colour platform being registered to BLOCKS earlier in this pass, as it is.
      STEEL_PLATFORM_STAIRS.put(color, stair);
      // Stair item for this colour, under the same path as its block.
      STEEL_PLATFORM_STAIR_ITEMS.put(color, ITEMS.register("steel_platform_stairs_" + name,
          () -> new BlockItem(stair.get(), new Item.Properties())));

      // Concrete footer
      DeferredBlock<ConcreteFooterBlock> footer = BLOCKS.register("concrete_footer_" + name,
          () -> new ConcreteFooterBlock(BlockBehaviour.Properties.of()
              .mapColor(color.getMapColor())
              .strength(1.8F, 6.0F)
              .sound(SoundType.STONE)
              .noOcclusion()));
      // Unlike the steel parts, which all use METAL, the footer takes its map colour from the dye
      // and sounds like stone.
      CONCRETE_FOOTERS.put(color, footer);
      // Footer item for this colour, under the same path as its block.
      CONCRETE_FOOTER_ITEMS.put(color, ITEMS.register("concrete_footer_" + name,
          () -> new BlockItem(footer.get(), new Item.Properties())));

      // Steel fence
      DeferredBlock<SteelFenceBlock> fence = BLOCKS.register("steel_fence_" + name,
          () -> new SteelFenceBlock(BlockBehaviour.Properties.of()
              .mapColor(MapColor.METAL)
              .strength(2.0F, 6.0F)
              .sound(SoundType.METAL)
              .noOcclusion()));
      // Fence holder for this colour; its item follows under the same path.
      STEEL_FENCES.put(color, fence);
      STEEL_FENCE_ITEMS.put(color, ITEMS.register("steel_fence_" + name,
          () -> new BlockItem(fence.get(), new Item.Properties())));

      // Steel rope fence (colored)
      DeferredBlock<RopeFenceBlock> ropeSteel = BLOCKS.register("rope_fence_steel_" + name,
          () -> new RopeFenceBlock(BlockBehaviour.Properties.of()
              .mapColor(MapColor.METAL)
              .strength(2.0F, 6.0F)
              .sound(SoundType.METAL)
              .noOcclusion()));
      // Steel rope fences use the same hardness and resistance as the other steel parts, 2 and 6.
      ROPE_FENCES_STEEL.put(color, ropeSteel);
      ROPE_FENCE_STEEL_ITEMS.put(color, ITEMS.register("rope_fence_steel_" + name,
          () -> new BlockItem(ropeSteel.get(), new Item.Properties())));
    }

    // Wood rope fences and wooden supports (one per wood name)
    for (String wood : ROPE_FENCE_WOODS) {
      // Wood variants get resistance 3 instead of the steel parts' 6, and wood sound and map
      // colour; the eleven names give twenty-two blocks and twenty-two items.
      DeferredBlock<RopeFenceBlock> ropeWood = BLOCKS.register("rope_fence_" + wood,
          () -> new RopeFenceBlock(BlockBehaviour.Properties.of()
              .mapColor(MapColor.WOOD)
              .strength(2.0F, 3.0F)
              .sound(SoundType.WOOD)
              .noOcclusion()));
      ROPE_FENCES_WOOD.put(wood, ropeWood);
      ROPE_FENCE_WOOD_ITEMS.put(wood, ITEMS.register("rope_fence_" + wood,
          () -> new BlockItem(ropeWood.get(), new Item.Properties())));

      // The wood name serves both as the registry suffix and as the WoodenSupportBlock constructor
      // argument, e.g. "dark_oak" gives wooden_support_dark_oak.
      String woodName = wood;
      DeferredBlock<WoodenSupportBlock> support = BLOCKS.register("wooden_support_" + woodName,
          () -> new WoodenSupportBlock(woodName, BlockBehaviour.Properties.of()
              .mapColor(MapColor.WOOD)
              .strength(2.0F, 3.0F)
              .sound(SoundType.WOOD)
              .noOcclusion()));
      // Support holder for this wood name; its item follows under the same path.
      WOODEN_SUPPORTS.put(wood, support);
      WOODEN_SUPPORT_ITEMS.put(wood, ITEMS.register("wooden_support_" + woodName,
          () -> new BlockItem(support.get(), new Item.Properties())));
    }
  }

  /**
   * Attaching each register to the mod bus is what later makes its queued suppliers run, so it has
   * to happen here during mod construction, before the registry events fire; otherwise the holders
   * stay unbound and their get() calls fail.
   */
  public MCCoasters(IEventBus modEventBus, ModContainer modContainer) {
    BLOCKS.register(modEventBus);
    ITEMS.register(modEventBus);
    DATA_COMPONENTS.register(modEventBus);
    MENUS.register(modEventBus);
    CREATIVE_MODE_TABS.register(modEventBus);
    // Block entity and entity registers live in their own classes but are attached to the bus here
    // along with the others.
    com.privovo.mccoasters.block.MCCoastersBlockEntities.BLOCK_ENTITIES.register(modEventBus);
    com.privovo.mccoasters.entity.MCCoastersEntities.ENTITIES.register(modEventBus);
    com.privovo.mccoasters.MCCoastersSounds.register(modEventBus);

    // Both config classes get their load callbacks on the mod bus, so they are notified when the
    // specs registered below are loaded.
    modEventBus.addListener(Config::onLoad);
    modEventBus.addListener(ClientConfig::onLoad);

    // Network payload setup needs the mod bus; the command and collision handlers are registered
    // without it.
    com.privovo.mccoasters.network.ModNetwork.register(modEventBus);
    MCCoastersCommands.register();
    StructureCollisionHandler.register();

    // The common config is registered for both sides and the client config only takes effect on
    // the client.
    modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    modContainer.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);

    // The version comes from the mod's own metadata, so the log line always matches the running
    // build.
    LOGGER.info("MineCoasters loaded — version {}.", modContainer.getModInfo().getVersion());
  }

  /**
   * Builds a location in this mod's namespace, e.g. id("coaster_car") gives
   * mccoasters:coaster_car.
   */
  public static ResourceLocation id(String path) {
    return ResourceLocation.fromNamespaceAndPath(MODID, path);
  }

  /**
   * Resolves the anchor holder, so it only works once block registration has run; called earlier,
   * get() fails because the holder is not yet bound.
   */
  public static Block trackAnchorBlock() {
    return TRACK_ANCHOR_BLOCK.get();
  }
}
