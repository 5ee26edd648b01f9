/*
 * Registers and runs the operator-only /coaster command tree, which inspects and edits track
 * anchors, switches, blueprints and cart designs in the caller's level. Each subcommand reads or
 * changes per-level stores (TrackGraph, SwitchGraph, CoasterLayouts, CartDesigns,
 * BlueprintLibrary) through their static get(level) accessors. Whenever a store changes, a packet
 * or ModNetwork broadcast follows so clients stay in step. Most handlers need a player, because
 * they resolve the target anchor through a raycast from that player's eyes. Each handler returns a
 * Brigadier result: 0 for failure or nothing found, otherwise 1 or a count.
 */
package com.privovo.mccoasters.command;

import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.entity.CartDesign;
import com.privovo.mccoasters.network.AddSwitchPacket;
import com.privovo.mccoasters.network.ModNetwork;
import com.privovo.mccoasters.network.SetSwitchStatePacket;
import com.privovo.mccoasters.track.CartDesigns;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.SwitchGraph;
import com.privovo.mccoasters.track.SwitchRecord;
import com.privovo.mccoasters.track.SwitchRoute;
import com.privovo.mccoasters.track.SwitchSide;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.track.TrackValidator;
import com.privovo.mccoasters.track.element.Blueprint;
import com.privovo.mccoasters.track.element.BlueprintIO;
import com.privovo.mccoasters.track.element.BlueprintLibrary;
import com.privovo.mccoasters.wrench.WrenchRotation;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Operator commands under {@code /coaster} for inspecting anchors, switches,
 * blueprints and cart designs.
 *
 * <p>All subcommands are gated by {@code hasPermission(PERMISSION_LEVEL)},
 * i.e. operators only.
 *
 * <p>{@link #register()} subscribes to {@link RegisterCommandsEvent}, which calls
 * {@link #register(CommandDispatcher)}.
 */
public final class MCCoastersCommands {

	/**
	 * Level 2 is the vanilla operator level for cheat commands; the requires() on the root hides
	 * every child node from anyone below it.
	 */
	private static final int PERMISSION_LEVEL = 2;

	/** Reach in blocks for the "block you're looking at" raycast. */
	private static final float LOOKING_REACH = 8.0F;

	/**
	 * Holds only static handlers, so it is never instantiated.
	 */
	private MCCoastersCommands() {}

	/** Subscribes {@link #onRegisterCommands} to the {@link NeoForge#EVENT_BUS}. */
	public static void register() {
		// addListener infers the event type, RegisterCommandsEvent, from the method reference's
		// parameter. Call this once; each extra call would register the whole tree again on the
		// next command reload.
		NeoForge.EVENT_BUS.addListener(MCCoastersCommands::onRegisterCommands);
	}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		register(event.getDispatcher());
	}

	/** Registers the {@code /coaster} command tree on the given dispatcher. */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// Leaf nodes hand parsed arguments to handlers through executes().
		// StringArgumentType.string() accepts a single word or a quoted phrase, so names with
		// spaces must be quoted. "cartdesign clear" reuses cartDesignAssign with an empty name,
		// which that method treats as a request to clear.
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("coaster")
				.requires(src -> src.hasPermission(PERMISSION_LEVEL))
				.then(Commands.literal("info")
						.executes(MCCoastersCommands::info))
				.then(Commands.literal("lint")
						.executes(MCCoastersCommands::lint))
				.then(Commands.literal("list")
						.executes(MCCoastersCommands::list))
				.then(Commands.literal("goto")
						.then(Commands.argument("name", StringArgumentType.string())
								.executes(ctx -> gotoLabel(ctx.getSource(),
										StringArgumentType.getString(ctx, "name")))))
				// switch (track junctions): list, create, throw.
				.then(Commands.literal("switch")
						.then(Commands.literal("list")
								.executes(MCCoastersCommands::switchList))
						.then(Commands.literal("create")
								.then(Commands.argument("entry", BlockPosArgument.blockPos())
										.then(Commands.argument("exitA", BlockPosArgument.blockPos())
												.then(Commands.argument("exitB", BlockPosArgument.blockPos())
														.executes(MCCoastersCommands::switchCreate)))))
						.then(Commands.literal("throw")
								.then(Commands.literal("A")
										.executes(ctx -> switchThrow(ctx, SwitchRoute.A)))
								.then(Commands.literal("B")
										.executes(ctx -> switchThrow(ctx, SwitchRoute.B)))))
				// blueprint library: capture a layout, export to / import from a
				// JSON file, delete, list.
				.then(Commands.literal("blueprint")
						.then(Commands.literal("capture")
								.then(Commands.argument("name", StringArgumentType.string())
										.executes(ctx -> blueprintCapture(ctx.getSource(),
												StringArgumentType.getString(ctx, "name")))))
						.then(Commands.literal("export")
								.then(Commands.argument("name", StringArgumentType.string())
										.executes(ctx -> blueprintExport(ctx.getSource(),
												StringArgumentType.getString(ctx, "name")))))
						.then(Commands.literal("import")
								.then(Commands.argument("name", StringArgumentType.string())
										.executes(ctx -> blueprintImport(ctx.getSource(),
												StringArgumentType.getString(ctx, "name")))))
						.then(Commands.literal("delete")
								.then(Commands.argument("name", StringArgumentType.string())
										.executes(ctx -> blueprintDelete(ctx.getSource(),
												StringArgumentType.getString(ctx, "name")))))
						.then(Commands.literal("list")
								.executes(ctx -> blueprintList(ctx.getSource()))))
				// cart-design library + per-layout assignment. `put` stores a
				// procedural test design; `assign` maps the design onto the piece
				// of track you're looking at; `clear` removes it; `list` shows names
				// + what this layout uses.
				.then(Commands.literal("cartdesign")
						.then(Commands.literal("put")
								.then(Commands.argument("name", StringArgumentType.string())
										.executes(ctx -> cartDesignPut(ctx.getSource(),
												StringArgumentType.getString(ctx, "name")))))
						.then(Commands.literal("assign")
								.then(Commands.argument("name", StringArgumentType.string())
										.executes(ctx -> cartDesignAssign(ctx.getSource(),
												StringArgumentType.getString(ctx, "name")))))
						.then(Commands.literal("clear")
								.executes(ctx -> cartDesignAssign(ctx.getSource(), "")))
						.then(Commands.literal("list")
								.executes(ctx -> cartDesignList(ctx.getSource()))));
		// Registering the literal under "coaster" merges it into the dispatcher's root, so each
		// RegisterCommandsEvent rebuilds the whole tree.
		dispatcher.register(root);
	}

	/**
	 * Prints four lines about the anchor under the crosshair: position and label, orientation
	 * angles, segment type with target speed and redstone power, and tangent scale with connection
	 * count.
	 */
	private static int info(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack src = ctx.getSource();
		ServerPlayer player = src.getPlayer();
		if (player == null) {
			src.sendFailure(Component.translatable("mccoasters.command.requires_player"));
			return 0;
		}
		// lookingAtAnchor returns any block hit, so the instanceof check below confirms it really
		// is an anchor.
		BlockPos target = lookingAtAnchor(player);
		if (target == null) {
			src.sendFailure(Component.translatable("mccoasters.command.not_looking_at_anchor"));
			return 0;
		}
		ServerLevel level = (ServerLevel) player.level();
		if (!(level.getBlockEntity(target) instanceof TrackAnchorBlockEntity be)) {
			// The raycast hit a block that isn't an anchor.
			src.sendFailure(Component.translatable("mccoasters.command.not_looking_at_anchor"));
			return 0;
		}
		// Converts the stored orientation quaternion into bank, pitch and heading so it prints as
		// degrees.
		WrenchRotation.Euler e = WrenchRotation.eulerFromQuaternion(be.getOrientation());
		// hasNeighborSignal is true when any adjacent block delivers redstone power to this
		// position.
		boolean powered = level.hasNeighborSignal(target);
		// Connection count from the TrackGraph.
		TrackGraph graph = TrackGraph.get(level);
		// Counts every graph connection with this anchor at either end; an anchor with two links
		// reports 2.
		int neighbours = graph.findConnectionsAt(target).size();
		// The false argument keeps the feedback away from other operators. The label suffix is
		// added only when the label is non-empty.
		src.sendSuccess(() -> Component.literal(String.format(
				"Anchor at (%d, %d, %d)%s",
				target.getX(), target.getY(), target.getZ(),
				be.getLabel().isEmpty() ? "" : "  \"" + be.getLabel() + "\"")).withStyle(ChatFormatting.GOLD), false);
		src.sendSuccess(() -> Component.literal(String.format(
				"  Bank %.1f°  Pitch %.1f°  Heading %.1f°",
				e.bank(), e.pitch(), e.heading())), false);
		src.sendSuccess(() -> Component.literal(String.format(
				"  Type %s @ %.1f m/s  Power %s",
				be.getSegmentType().name(), be.getTargetSpeed(), powered ? "ON" : "off")), false);
		src.sendSuccess(() -> Component.literal(String.format(
				"  Tangent scale %.2fx  Connections %d",
				be.getTangentMagnitudeScale(), neighbours)), false);
		return 1;
	}

	// =================================================================
	// switch (track-junction) commands
	// =================================================================

	private static int switchList(CommandContext<CommandSourceStack> ctx) {
		// Prints one line per switch, using the first 8 characters of its UUID as a short id, and
		// returns how many switches exist.
		CommandSourceStack src = ctx.getSource();
		ServerPlayer player = src.getPlayer();
		if (player == null) { src.sendFailure(Component.translatable("mccoasters.command.requires_player")); return 0; }
		ServerLevel level = (ServerLevel) player.level();
		Set<SwitchRecord> all = SwitchGraph.get(level).getAll();
		if (all.isEmpty()) {
			src.sendSuccess(() -> Component.literal("No switches in this level.").withStyle(ChatFormatting.GRAY), false);
			// An empty level returns 0, even though the message is sent as a success.
			return 0;
		}
		src.sendSuccess(() -> Component.literal(all.size() + " switch(es):").withStyle(ChatFormatting.GOLD), false);
		for (SwitchRecord r : all) {
			BlockPos e = r.entry();
			src.sendSuccess(() -> Component.literal(String.format(
					"  %s  side=%s  entry(%d,%d,%d)  active=%s target=%s%s",
					r.id().toString().substring(0, 8), r.side(), e.getX(), e.getY(), e.getZ(),
					r.active(), r.target(), r.transitioning() ? " [transitioning]" : "")), false);
		}
		return all.size();
	}

	/**
	 * Builds a new switch from three block positions. ENTRY->EXIT_A and ENTRY->EXIT_B must already
	 * be linked in the TrackGraph.
	 */
	private static int switchCreate(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack src = ctx.getSource();
		ServerPlayer player = src.getPlayer();
		if (player == null) { src.sendFailure(Component.translatable("mccoasters.command.requires_player")); return 0; }
		ServerLevel level = (ServerLevel) player.level();
		BlockPos entry, exitA, exitB;
		try {
			// getLoadedBlockPos throws CommandSyntaxException when a position is unloaded or
			// outside the world. The catch reports that message and aborts before anything is
			// stored.
			entry = BlockPosArgument.getLoadedBlockPos(ctx, "entry");
			exitA = BlockPosArgument.getLoadedBlockPos(ctx, "exitA");
			exitB = BlockPosArgument.getLoadedBlockPos(ctx, "exitB");
		} catch (CommandSyntaxException e) {
			src.sendFailure(Component.literal(e.getMessage()));
			return 0;
		}
		TrackGraph graph = TrackGraph.get(level);
		// canonical() puts each connection into the same form the graph stores, so contains()
		// matches however the two endpoints were ordered when linked.
		TrackConnection connA = new TrackConnection(entry, exitA).canonical();
		TrackConnection connB = new TrackConnection(entry, exitB).canonical();
		Set<TrackConnection> all = graph.getAll();
		if (!all.contains(connA) || !all.contains(connB)) {
			src.sendFailure(Component.literal(
					"Both ENTRY->EXIT_A and ENTRY->EXIT_B connections must already exist (link them first)."));
			return 0;
		}
		// The new record starts on route A for active and target state, is not transitioning, and
		// uses the right side and the default coaster type.
		SwitchRecord rec = new SwitchRecord(UUID.randomUUID(), entry, entry, exitA, exitB, connA, connB,
				SwitchRoute.A, SwitchRoute.A, SwitchRoute.A, false, 0L, 15,
				SwitchSide.RIGHT, CoasterType.DEFAULT,
				3, 0, 1);
		// The switch is stored on the server first, then AddSwitchPacket tells every connected
		// client about it.
		SwitchGraph.get(level).add(rec);
		PacketDistributor.sendToAllPlayers(new AddSwitchPacket(rec));
		src.sendSuccess(() -> Component.literal("Created switch " + rec.id().toString().substring(0, 8)
				+ " at ENTRY " + entry.toShortString() + " (active=A).").withStyle(ChatFormatting.GREEN), false);
		return 1;
	}

	/**
	 * Snaps every switch in the level to the given route; this command takes no switch id.
	 */
	private static int switchThrow(CommandContext<CommandSourceStack> ctx, SwitchRoute route) {
		CommandSourceStack src = ctx.getSource();
		ServerPlayer player = src.getPlayer();
		if (player == null) { src.sendFailure(Component.translatable("mccoasters.command.requires_player")); return 0; }
		ServerLevel level = (ServerLevel) player.level();
		// Throws every switch in the level.
		SwitchGraph sg = SwitchGraph.get(level);
		Set<SwitchRecord> all = sg.getAll();
		if (all.isEmpty()) {
			src.sendFailure(Component.literal("No switches in this level."));
			return 0;
		}
		int n = 0;
		for (SwitchRecord r : all) {
			// Active and target are both set to the route with transitioning false, so the change
			// is immediate. A null result is skipped, so only switches the graph actually updated
			// are broadcast and counted.
			SwitchRecord updated = sg.setState(r.id(), route, route, false, 0L);
			if (updated != null) {
				PacketDistributor.sendToAllPlayers(new SetSwitchStatePacket(updated.id(),
						updated.active(), updated.target(), updated.transitioning(),
						updated.throwStartGameTime()));
				n++;
			}
		}
		// Copied into a final local because the feedback lambda can only capture effectively final
		// variables.
		final int count = n;
		src.sendSuccess(() -> Component.literal("Threw " + count + " switch(es) to route " + route + ".")
				.withStyle(ChatFormatting.GREEN), false);
		return n;
	}

	/**
	 * Runs TrackValidator over every connection in the level and prints one line per position that
	 * has warnings.
	 */
	private static int lint(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack src = ctx.getSource();
		ServerPlayer player = src.getPlayer();
		if (player == null) {
			src.sendFailure(Component.translatable("mccoasters.command.requires_player"));
			return 0;
		}
		ServerLevel level = (ServerLevel) player.level();
		TrackGraph graph = TrackGraph.get(level);
		Map<BlockPos, List<TrackValidator.Warning>> warnings = TrackValidator.scan(level, graph.getAll());
		if (warnings.isEmpty()) {
			src.sendSuccess(
					() -> Component.translatable("mccoasters.command.lint_clean")
							.withStyle(ChatFormatting.GREEN), false);
			return 0;
		}
		src.sendSuccess(
				() -> Component.translatable("mccoasters.command.lint_header", warnings.size())
						.withStyle(ChatFormatting.GOLD), false);
		for (Map.Entry<BlockPos, List<TrackValidator.Warning>> entry : warnings.entrySet()) {
			BlockPos pos = entry.getKey();
			// Critical = red; warning-only = yellow.
			boolean critical = entry.getValue().stream().anyMatch(TrackValidator.Warning::isCritical);
			ChatFormatting color = critical ? ChatFormatting.RED : ChatFormatting.YELLOW;
			// Joins warning names with ", ", giving a line such as "  (10, 64, -3): A, B".
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < entry.getValue().size(); i++) {
				if (i > 0) sb.append(", ");
				sb.append(entry.getValue().get(i).name());
			}
			src.sendSuccess(
					() -> Component.literal(String.format(
							"  (%d, %d, %d): %s",
							pos.getX(), pos.getY(), pos.getZ(), sb)).withStyle(color),
					false);
		}
		// The result counts positions with warnings, not individual warnings.
		return warnings.size();
	}

	// =================================================================
	// cart-design library + per-layout assignment
	// =================================================================

	private static int cartDesignPut(CommandSourceStack src, String name) {
		// Works without a player, so this command can also run from the console.
		ServerLevel level = src.getLevel();
		CartDesign design = sampleDesign(name);
		// The design is broadcast only when put() accepts it; a rejected design leaves the library
		// and the clients unchanged.
		if (!CartDesigns.get(level).put(design)) {
			src.sendFailure(Component.literal("Invalid design (rejected by caps)."));
			return 0;
		}
		ModNetwork.broadcastCartDesigns(level);
		src.sendSuccess(() -> Component.literal("Stored test cart design \"" + name + "\" ("
				+ design.filledCount() + " voxels).").withStyle(ChatFormatting.GREEN), false);
		return 1;
	}

	/**
	 * Applies a named design, or clears it when the name is null or empty, on every anchor in the
	 * layout connected to the anchor under the crosshair.
	 */
	private static int cartDesignAssign(CommandSourceStack src, String name) {
		ServerPlayer player = src.getPlayer();
		if (player == null) { src.sendFailure(Component.translatable("mccoasters.command.requires_player")); return 0; }
		BlockPos anchor = lookingAtAnchor(player);
		ServerLevel level = (ServerLevel) player.level();
		if (anchor == null || !(level.getBlockEntity(anchor) instanceof TrackAnchorBlockEntity)) {
			src.sendFailure(Component.translatable("mccoasters.command.not_looking_at_anchor"));
			return 0;
		}
		boolean clear = name == null || name.isEmpty();
		// The name must already exist in the library; clearing skips this check.
		if (!clear && !CartDesigns.get(level).contains(name)) {
			src.sendFailure(Component.literal("No design named \"" + name + "\" — /coaster cartdesign put it first."));
			return 0;
		}
		Set<TrackConnection> conns = TrackGraph.get(level).getAll();
		// CoasterLayouts.component gathers the anchors reachable from this one through the level's
		// connections. All of them receive the same design, and the reported anchor count is that
		// set's size.
		Set<BlockPos> comp = CoasterLayouts.component(level, anchor, conns);
		CoasterLayouts.get(level).stampDesign(comp, clear ? null : name);
		// Broadcasts layout data after stamping so clients render carts with the new assignment.
		ModNetwork.broadcastLayoutTypes(level);
		src.sendSuccess(() -> Component.literal(clear
				? "Cleared cart design on this layout (" + comp.size() + " anchors)."
				: "Assigned \"" + name + "\" to this layout (" + comp.size() + " anchors).")
				.withStyle(ChatFormatting.GREEN), false);
		return 1;
	}

	/**
	 * Always lists the library names. The caller's current layout is added only when a player is
	 * looking at an anchor, so this also works from the console.
	 */
	private static int cartDesignList(CommandSourceStack src) {
		ServerLevel level = src.getLevel();
		Set<String> names = CartDesigns.get(level).names();
		src.sendSuccess(() -> Component.literal("Cart-design library: "
				+ (names.isEmpty() ? "(empty)" : String.join(", ", names))).withStyle(ChatFormatting.GOLD), false);
		ServerPlayer player = src.getPlayer();
		if (player != null) {
			BlockPos anchor = lookingAtAnchor(player);
			if (anchor != null && level.getBlockEntity(anchor) instanceof TrackAnchorBlockEntity) {
				// A null result means no design is assigned, and the message reports the default
				// model.
				String assigned = CoasterLayouts.get(level).designOf(anchor);
				src.sendSuccess(() -> Component.literal("  This layout: "
						+ (assigned == null ? "(default model)" : "\"" + assigned + "\"")), false);
			}
		}
		return names.size();
	}

	/** A procedural 12×8×8 test car: a filled lower half, frame rails along the
	    upper edges and corner posts. */
	private static CartDesign sampleDesign(String name) {
		// Fills a flat voxel array of 12*8*8 = 768 cells. The index (y*sz + z)*sx + x makes x vary
		// fastest, so cell (x=3, y=1, z=2) sits at (8+2)*12+3 = 123.
		int sx = 12, sy = 8, sz = 8;
		// voxel values: 0 empty, 1 lower-half fill, 2 top frame rails, 3 corner posts
		int[] palette = { 0xFFCC2222, 0xFF2244CC, 0xFFE0C020 };
		byte[] v = new byte[sx * sy * sz];
		for (int y = 0; y < sy; y++) for (int z = 0; z < sz; z++) for (int x = 0; x < sx; x++) {
			int idx = (y * sz + z) * sx + x;
			boolean edgeX = x == 0 || x == sx - 1;
			boolean edgeZ = z == 0 || z == sz - 1;
			// Corner columns win over every other rule, so the four vertical edges are posts from
			// bottom to top. That gives 4 * 8 = 32 cells set to 3.
			if (edgeX && edgeZ) v[idx] = 3;                 // corner posts
			else if (y < sy / 2) v[idx] = 1;                // lower-half fill
			else if (edgeX || edgeZ) v[idx] = 2;            // top frame rails
		}
		// Each of the four lower layers has 96-4 = 92 cells set to 1, and each of the four upper
		// layers has 32 perimeter cells set to 2, so 528 of the 768 cells are nonzero. Interior
		// cells of the upper half stay 0.
		return new CartDesign(name, sx, sy, sz, palette, v, List.of());
	}

	/**
	 * Prints every labelled anchor that is an endpoint of some connection. Unlinked anchors are
	 * never visited.
	 */
	private static int list(CommandContext<CommandSourceStack> ctx) {
		CommandSourceStack src = ctx.getSource();
		ServerPlayer player = src.getPlayer();
		if (player == null) {
			src.sendFailure(Component.translatable("mccoasters.command.requires_player"));
			return 0;
		}
		ServerLevel level = (ServerLevel) player.level();
		TrackGraph graph = TrackGraph.get(level);
		// Shared across both endpoints of every connection, so an anchor used by several
		// connections is checked and printed once.
		Set<BlockPos> seen = new HashSet<>();
		int count = 0;
		for (TrackConnection c : graph.getAll()) {
			count = reportIfLabelled(c.a(), level, src, seen, count);
			count = reportIfLabelled(c.b(), level, src, seen, count);
		}
		if (count == 0) {
			src.sendSuccess(
					() -> Component.translatable("mccoasters.command.list_empty"), false);
		}
		return count;
	}

	/**
	 * Returns count plus 1 only when pos is new, holds an anchor and carries a non-empty label;
	 * otherwise count passes through unchanged.
	 */
	private static int reportIfLabelled(BlockPos pos, ServerLevel level, CommandSourceStack src,
			Set<BlockPos> seen, int count) {
		if (!seen.add(pos)) return count;
		if (!(level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be)) return count;
		String label = be.getLabel();
		if (label == null || label.isEmpty()) return count;
		src.sendSuccess(
				() -> Component.literal(String.format(
						"  \"%s\" → (%d, %d, %d)", label, pos.getX(), pos.getY(), pos.getZ())),
				false);
		return count + 1;
	}

	/**
	 * Teleports the player to the first connected anchor whose label matches ignoring case.
	 * "First" follows the iteration order of graph.getAll().
	 */
	private static int gotoLabel(CommandSourceStack src, String name) {
		ServerPlayer player = src.getPlayer();
		if (player == null) {
			src.sendFailure(Component.translatable("mccoasters.command.requires_player"));
			return 0;
		}
		ServerLevel level = (ServerLevel) player.level();
		TrackGraph graph = TrackGraph.get(level);
		// First match wins.
		Set<BlockPos> seen = new HashSet<>();
		for (TrackConnection c : graph.getAll()) {
			BlockPos hit = matchLabel(c.a(), level, seen, name);
			if (hit == null) hit = matchLabel(c.b(), level, seen, name);
			if (hit != null) {
				// Lands the player on the block's centre, two blocks above the anchor, and keeps
				// their view angles. The empty flag set means all coordinates are absolute.
				player.teleportTo(level,
						hit.getX() + 0.5,
						hit.getY() + 2.0,
						hit.getZ() + 0.5,
						Set.of(),
						player.getYRot(),
						player.getXRot());
				src.sendSuccess(
						() -> Component.translatable("mccoasters.command.goto_done", name),
						false);
				return 1;
			}
		}
		src.sendFailure(Component.translatable("mccoasters.command.goto_not_found", name));
		return 0;
	}

	/**
	 * Each position is tested only once per search. equalsIgnoreCase returns false on a null label
	 * rather than throwing.
	 */
	private static BlockPos matchLabel(BlockPos pos, ServerLevel level, Set<BlockPos> seen, String name) {
		if (!seen.add(pos)) return null;
		if (!(level.getBlockEntity(pos) instanceof TrackAnchorBlockEntity be)) return null;
		return name.equalsIgnoreCase(be.getLabel()) ? pos : null;
	}

	// =================================================================
	// blueprint library commands
	// =================================================================

	/** Capture the component of the anchor you're looking at, named {@code name},
	    and broadcast the library. */
	private static int blueprintCapture(CommandSourceStack src, String name) {
		// The name is checked before the raycast, so an invalid name fails even when the player is
		// looking at an anchor.
		if (!BlueprintIO.validName(name)) {
			src.sendFailure(Component.translatable("mccoasters.blueprint.bad_name"));
			return 0;
		}
		ServerPlayer player = src.getPlayer();
		if (player == null) {
			src.sendFailure(Component.translatable("mccoasters.command.requires_player"));
			return 0;
		}
		BlockPos origin = lookingAtAnchor(player);
		ServerLevel level = (ServerLevel) player.level();
		if (origin == null || !(level.getBlockEntity(origin) instanceof TrackAnchorBlockEntity)) {
			src.sendFailure(Component.translatable("mccoasters.command.not_looking_at_anchor"));
			return 0;
		}
		Blueprint bp = BlueprintIO.captureComponent(level, origin, name);
		return finishCapture(src, level, bp, name);
	}

	/** Validate + store a captured blueprint and broadcast the library.
	    Returns 1 on success, 0 on a bad/empty/oversized capture. */
	static int finishCapture(CommandSourceStack src, ServerLevel level, Blueprint bp, String name) {
		// Checks come before the store, so an empty or oversized capture never reaches the library
		// or the clients.
		if (bp == null || bp.anchors().isEmpty()) {
			src.sendFailure(Component.translatable("mccoasters.blueprint.empty"));
			return 0;
		}
		// With this cap of 256, a capture of 257 anchors fails and reports that size.
		if (bp.anchors().size() > 256) {
			// Refuse oversized captures.
			src.sendFailure(Component.translatable("mccoasters.blueprint.too_large", bp.anchors().size()));
			return 0;
		}
		// The blueprint is stored before the broadcast, so clients receive the library with it
		// already included.
		BlueprintLibrary.get(level).put(bp);
		ModNetwork.broadcastBlueprints(level);
		int count = bp.anchors().size();
		src.sendSuccess(() -> Component.translatable("mccoasters.blueprint.captured", name, count), false);
		return 1;
	}

	private static int blueprintExport(CommandSourceStack src, String name) {
		if (!BlueprintIO.validName(name)) {
			src.sendFailure(Component.translatable("mccoasters.blueprint.bad_name"));
			return 0;
		}
		// Exports only a blueprint that is already in this level's library.
		Blueprint bp = BlueprintLibrary.get(src.getLevel()).get(name);
		if (bp == null) {
			src.sendFailure(Component.translatable("mccoasters.blueprint.not_found", name));
			return 0;
		}
		try {
			BlueprintIO.exportToFile(bp);
			src.sendSuccess(() -> Component.translatable("mccoasters.blueprint.exported",
					"mccoasters_blueprints/" + name + ".json"), false);
			return 1;
		} catch (IOException e) {
			src.sendFailure(Component.translatable("mccoasters.blueprint.io_error", String.valueOf(e.getMessage())));
			return 0;
		}
	}

	/**
	 * Loads mccoasters_blueprints/<name>.json into the library and broadcasts it.
	 */
	private static int blueprintImport(CommandSourceStack src, String name) {
		if (!BlueprintIO.validName(name)) {
			src.sendFailure(Component.translatable("mccoasters.blueprint.bad_name"));
			return 0;
		}
		try {
			Blueprint bp = BlueprintIO.importFromFile(name);
			// A null result from importFromFile is reported as a missing file.
			if (bp == null) {
				src.sendFailure(Component.translatable("mccoasters.blueprint.file_missing",
						"mccoasters_blueprints/" + name + ".json"));
				return 0;
			}
			ServerLevel level = src.getLevel();
			BlueprintLibrary.get(level).put(bp);
			ModNetwork.broadcastBlueprints(level);
			src.sendSuccess(() -> Component.translatable("mccoasters.blueprint.imported", name), false);
			return 1;
		} catch (Exception e) {
			src.sendFailure(Component.translatable("mccoasters.blueprint.io_error", String.valueOf(e.getMessage())));
			return 0;
		}
	}

	/**
	 * The broadcast happens only when remove() reports that something was deleted; otherwise the
	 * command fails with not_found.
	 */
	private static int blueprintDelete(CommandSourceStack src, String name) {
		ServerLevel level = src.getLevel();
		if (BlueprintLibrary.get(level).remove(name)) {
			ModNetwork.broadcastBlueprints(level);
			src.sendSuccess(() -> Component.translatable("mccoasters.blueprint.deleted", name), false);
			return 1;
		}
		src.sendFailure(Component.translatable("mccoasters.blueprint.not_found", name));
		return 0;
	}

	private static int blueprintList(CommandSourceStack src) {
		// Returns the number of names in the library, or 0 when it is empty.
		Set<String> names = BlueprintLibrary.get(src.getLevel()).names();
		if (names.isEmpty()) {
			src.sendSuccess(() -> Component.translatable("mccoasters.blueprint.list_empty"), false);
			return 0;
		}
		String joined = String.join(", ", names);
		src.sendSuccess(() -> Component.translatable("mccoasters.blueprint.list", joined), false);
		return names.size();
	}

	/**
	 * The block the player is looking at within {@link #LOOKING_REACH} blocks;
	 * null if the raycast hits no block. Callers check whether it is a track anchor.
	 */
	private static BlockPos lookingAtAnchor(ServerPlayer player) {
		// getLookAngle is a unit vector, so scaling it by LOOKING_REACH sets the ray's end 8
		// blocks from the eye.
		Vec3 eye = player.getEyePosition();
		Vec3 look = player.getLookAngle();
		Vec3 end = eye.add(look.scale(LOOKING_REACH));
		// OUTLINE tests block outline shapes, and Fluid.NONE lets the ray pass through water and
		// lava.
		BlockHitResult hit = player.level().clip(new ClipContext(
				eye,
				end,
				ClipContext.Block.OUTLINE,
				ClipContext.Fluid.NONE,
				player));
		// A MISS result, meaning nothing was hit within reach, returns null; callers treat that
		// the same as looking at a non-anchor.
		if (hit.getType() != HitResult.Type.BLOCK) return null;
		return hit.getBlockPos();
	}
}
