package com.privovo.mccoasters.network;

import com.privovo.mccoasters.AnchorUndoStack;
import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.block.WoodenSupportMask;
import com.privovo.mccoasters.entity.CartDesign;
import com.privovo.mccoasters.entity.CartDesignPresets;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.entity.TrainSpacing;
import com.privovo.mccoasters.item.CoasterCarItem;
import com.privovo.mccoasters.item.InventoryColorPicker;
import com.privovo.mccoasters.menu.CartWorkstationMenu;
import com.privovo.mccoasters.track.CartDesigns;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.RideStats;
import com.privovo.mccoasters.track.TrackConnection;
import com.privovo.mccoasters.track.TrackGraph;
import com.privovo.mccoasters.track.element.AnchorSpec;
import com.privovo.mccoasters.track.element.Blueprint;
import com.privovo.mccoasters.track.element.BlueprintLibrary;
import com.privovo.mccoasters.track.element.ElementParam;
import com.privovo.mccoasters.track.element.ElementResult;
import com.privovo.mccoasters.track.element.EntryFrame;
import com.privovo.mccoasters.track.element.TrackElement;
import com.privovo.mccoasters.track.element.TrackElements;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ModNetwork {

    private static void handleSetLayoutType(SetLayoutTypePacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.anchor(), 64)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (!(level.getBlockEntity(pkt.anchor()) instanceof TrackAnchorBlockEntity)) return;
        Set<TrackConnection> conns = TrackGraph.get(level).getAll();
        CoasterLayouts layouts = CoasterLayouts.get(level);
        Set<BlockPos> comp = CoasterLayouts.component(level, pkt.anchor(), conns);
        layouts.stampComponent(comp, pkt.coasterType());
        broadcastLayoutTypes(level);            // also keeps inverted in sync
        // Refresh the wooden supports along every connection inside this coaster.
        for (TrackConnection c : conns) {
            // Only connections with both ends inside the component are refreshed; links that leave
            // it keep their supports.
            if (comp.contains(c.a()) && comp.contains(c.b())) WoodenSupportMask.refreshNearConnection(level, c);
        }
    }

    /** Train offsets derived from each member car's {@code carSpacing}, in list order. */
    private static float[] trainOffsets(java.util.List<CoasterCarEntity> members) {
        // One spacing per car, in the same order as members, so each offset lines up with its car.
        float[] spacings = new float[members.size()];
        for (int i = 0; i < spacings.length; i++) spacings[i] = members.get(i).carSpacing();
        return TrainSpacing.offsets(spacings);
    }

    /** Stamps / clears the design name on the open workstation's car — only when a car is in
     *  the workstation and the name (if any) is a known design or preset. */
    private static void handleStampCarItem(StampCarItemPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (!(sp.containerMenu instanceof CartWorkstationMenu menu)) return;   // must be at the workstation
        ItemStack cars = menu.carStack();
        if (!(cars.getItem() instanceof CoasterCarItem)) {
            tell(sp, "mccoasters.cart_workstation.stamp_no_car");
            return;
        }
        String name = pkt.designName();
        // A null or empty name clears the stamp. Any other name must be a level design or a
        // preset; an unknown one is dropped without a message.
        boolean clear = name == null || name.isEmpty();
        if (!clear && !CartDesigns.get(level).contains(name) && CartDesignPresets.byName(name) == null) return;
        CoasterCarItem.stamp(cars, clear ? null : name);
        menu.broadcastChanges();
        sp.displayClientMessage(clear
                        ? Component.translatable("mccoasters.cart_workstation.stamp_cleared")
                        : Component.translatable("mccoasters.cart_workstation.stamped", name), true);
    }

    private static void handleSetLayoutCartDesign(SetLayoutCartDesignPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.anchor(), 64)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (!(level.getBlockEntity(pkt.anchor()) instanceof TrackAnchorBlockEntity)) return;
        String name = pkt.designName();
        boolean clear = name == null || name.isEmpty();
        // Same name rule as the workstation stamp: null or empty clears, and an unknown name is
        // ignored silently.
        if (!clear && !CartDesigns.get(level).contains(name) && CartDesignPresets.byName(name) == null) return;
        Set<TrackConnection> conns = TrackGraph.get(level).getAll();
        CoasterLayouts.get(level).stampDesign(CoasterLayouts.component(level, pkt.anchor(), conns), clear ? null : name);
        broadcastLayoutTypes(level);
    }

    private static void handleSetLayoutInverted(SetLayoutInvertedPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.anchor(), 64)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (!(level.getBlockEntity(pkt.anchor()) instanceof TrackAnchorBlockEntity)) return;
        Set<TrackConnection> conns = TrackGraph.get(level).getAll();
        CoasterLayouts.get(level).stampInverted(CoasterLayouts.component(level, pkt.anchor(), conns), pkt.inverted());
        broadcastLayoutTypes(level);
    }

    private static void handleSaveCartDesign(SaveCartDesignPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (CartDesigns.get(level).put(pkt.design())) broadcastCartDesigns(level);
    }

    private static void handleDeleteCartDesign(DeleteCartDesignPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (CartDesigns.get(level).remove(pkt.name())) broadcastCartDesigns(level);
    }

    private static void handleExportCartDesign(ExportCartDesignPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        CartDesign d = CartDesigns.get(level).get(pkt.name());
        // Export needs both a stored design and a name that passes the file-name check; that name
        // then forms the reported path.
        if (d == null || !com.privovo.mccoasters.track.CartDesignIO.validName(pkt.name())) {
            tellArg(sp, "mccoasters.cart_workstation.export_bad", pkt.name()); return;
        }
        try {
            com.privovo.mccoasters.track.CartDesignIO.exportToFile(d);
            tellArg(sp, "mccoasters.cart_workstation.exported", "mccoasters_cart_designs/" + pkt.name() + ".json");
        } catch (java.io.IOException e) {
            // String.valueOf turns a null exception message into "null" instead of failing.
            tellArg(sp, "mccoasters.cart_workstation.io_error", String.valueOf(e.getMessage()));
        }
    }

    private static void handleImportCartDesigns(ImportCartDesignsPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        int count = com.privovo.mccoasters.track.CartDesignIO.importAll(CartDesigns.get(level));
        // Clients are resynced only when at least one design was added, but the count is reported
        // even when it is zero.
        if (count > 0) broadcastCartDesigns(level);
        tellArg(sp, "mccoasters.cart_workstation.imported_count", count);
    }

    private static void handlePlaceElement(PlaceElementPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.anchor(), 64)) return;
        ServerLevel level = (ServerLevel) sp.level();

        if (!(level.getBlockEntity(pkt.anchor()) instanceof TrackAnchorBlockEntity entryBe)) return;
        TrackGraph graph = TrackGraph.get(level);
        Vector3f entryPos = TrackAnchorBlockEntity.splinePoint(pkt.anchor(), entryBe);
        Quaternionf entryOrient = entryBe.getOrientation();
        // Tangent + normal at the tip, in world space, taken from the entry's own orientation.
        org.joml.Vector3f fwd = entryOrient.transform(new org.joml.Vector3f(com.privovo.mccoasters.wrench.WrenchRotation.LOCAL_TANGENT));
        org.joml.Vector3f up  = entryOrient.transform(new org.joml.Vector3f(com.privovo.mccoasters.wrench.WrenchRotation.LOCAL_NORMAL));

        // The server re-derives eligibility rather than trusting the client.
        java.util.List<TrackConnection> entryLinks = graph.findConnectionsAt(pkt.anchor());
        // The neighbour lookup gives null for any position that does not hold an anchor.
        com.privovo.mccoasters.track.element.ElementPlacement.Verdict ok =
                com.privovo.mccoasters.track.element.ElementPlacement.evaluate(pkt.anchor(), fwd, entryPos, entryLinks,
                        nb -> {
                            net.minecraft.world.level.block.entity.BlockEntity nbBe = level.getBlockEntity(nb);
                            return nbBe instanceof TrackAnchorBlockEntity ne
                                    ? TrackAnchorBlockEntity.splinePoint(nb, ne) : null;
                        });
        if (ok == com.privovo.mccoasters.track.element.ElementPlacement.Verdict.NOT_END) {
            tell(sp, "mccoasters.element.failed.not_end");
            return;
        }
        if (ok == com.privovo.mccoasters.track.element.ElementPlacement.Verdict.FACES_TRACK) {
            tell(sp, "mccoasters.element.failed.faces_track");
            return;
        }

        // Either build the library blueprint by id ("bp:" prefix), or generate a catalogue
        // element from its params. Both yield the per-anchor poses + links handled below.
        ElementResult res;
        String label;
        if (pkt.elementId().startsWith("bp:")) {
            // The three-character "bp:" prefix is stripped, so "bp:loop" looks up "loop". An
            // unknown blueprint or element id returns without a message.
            Blueprint bp = BlueprintLibrary.get(level).get(pkt.elementId().substring(3));
            if (bp == null) return;
            res = bp.instantiate(entryPos, entryOrient);
            label = bp.name();
        } else {
            var elemOpt = TrackElements.byId(pkt.elementId());
            if (elemOpt.isEmpty()) return;
            TrackElement element = elemOpt.get();

            // Sanitize every param against the element's own schema — the client's values are
            // never trusted; missing values fall back to the defaults.
            java.util.List<ElementParam> schema = element.params();
            float[] args = new float[schema.size()];
            for (int i = 0; i < args.length; i++) {
                // Packet values past the schema are ignored and missing ones take the default,
                // then every value goes through sanitize. With a three-param schema and one sent
                // value, args[1] and args[2] are the sanitized defaults.
                float raw = i < pkt.params().size() ? pkt.params().get(i) : schema.get(i).def();
                args[i] = schema.get(i).sanitize(raw);
            }

            res = element.generate(new EntryFrame(entryPos, fwd, up), args);
            label = element.id();
        }
        java.util.List<AnchorSpec> specs = res.anchors();
        java.util.List<int[]> links = res.effectiveLinks();
        int n = specs.size();
        // An element that yields no anchors places nothing and sends no message.
        if (n == 0) return;

        // Metres of track per charged piece.
        int m = Config.survivalMetresPerSteelPiece;

        // Coaster type of the entry's layout, used for the clip check and for restamping.
        CoasterType tieLine = CoasterLayouts.get(level).typeOfAnchor(pkt.anchor());

        // Resolve + clamp every pose up front; nothing touches the world until all checks pass.
        net.minecraft.core.BlockPos[] cells = new net.minecraft.core.BlockPos[n];
        org.joml.Quaternionf[] orients = new org.joml.Quaternionf[n];
        float[] scales = new float[n];
        org.joml.Vector3f[] points = new org.joml.Vector3f[n];
        org.joml.Vector3f[] offsets = new org.joml.Vector3f[n];
        Set<BlockPos> newCells = new java.util.HashSet<>();
        for (int i = 0; i < n; i++) {
            AnchorSpec a = specs.get(i);
            Vector3f wp = a.worldPoint();
            BlockPos cell = BlockPos.containing(wp.x, wp.y, wp.z);
            org.joml.Quaternionf q = a.orientation();
            Vector3f centre = new Vector3f(cell.getX() + 0.5f, cell.getY() + 0.5f, cell.getZ() + 0.5f);
            // Express the authored point relative to the cell centre in the anchor's own frame;
            // the conjugate undoes the rotation of a unit quaternion. For example, a point at
            // (10.8, 64.2, -3.3) falls in cell (10, 64, -4), whose centre is (10.5, 64.5, -3.5),
            // giving a world offset of (0.3, -0.3, 0.2) before rotating.
            Vector3f localRaw = new Quaternionf(q).conjugate().transform(new Vector3f(wp).sub(centre));
            Vector3f localOff = TrackAnchorBlockEntity.clampLocalOffset(localRaw, q);
            cells[i] = cell;
            orients[i] = q;
            scales[i] = a.tangentScale();
            offsets[i] = localOff;
            // Rebuild the world point from the clamped offset, so the clip, fold and cost checks
            // run on the exact point the anchor will hold rather than the authored one.
            points[i] = new Vector3f(centre).add(q.transform(new Vector3f(localOff)));
            newCells.add(cell);
        }
        // The set collapses repeated cells, so fewer cells than anchors means at least one cell
        // was hit twice.
        if (newCells.size() != n) {
            tell(sp, "mccoasters.element.failed.too_tight");        // two anchors in one grid cell
            return;
        }
        for (int i = 0; i < n; i++) {
            // A new anchor may not land on the entry cell, on any existing anchor, or on a block
            // that can't be replaced; only the first offender is reported.
            if (cells[i].equals(pkt.anchor()) || level.getBlockEntity(cells[i]) instanceof TrackAnchorBlockEntity
                    || !level.getBlockState(cells[i]).canBeReplaced()) {
                tellArg(sp, "mccoasters.element.failed.obstructed", cells[i].toShortString());
                return;
            }
        }

        // === Every link's spline must be clear of solid blocks and must not fold back; nothing is
        // placed or charged until every one passes. The piece count is summed for the bill.
        Set<BlockPos> skip = new java.util.HashSet<>(newCells); skip.add(pkt.anchor());
        float entryScale = entryBe.getTangentMagnitudeScale();
        int totalPieces = 0;
        for (int[] link : links) {
            // A negative index in a link stands for the entry anchor, whose pose and scale come
            // from its block entity instead of the arrays.
            Vector3f pA = link[0] < 0 ? entryPos : points[link[0]];
            org.joml.Quaternionf qA = link[0] < 0 ? entryOrient : orients[link[0]];
            float sA = link[0] < 0 ? entryScale : scales[link[0]];
            Vector3f pB = link[1] < 0 ? entryPos : points[link[1]];
            org.joml.Quaternionf qB = link[1] < 0 ? entryOrient : orients[link[1]];
            float sB = link[1] < 0 ? entryScale : scales[link[1]];
            net.minecraft.core.BlockPos clip = splineClipObstruction(level, pA, qA, sA, pB, qB, sB, tieLine, skip);
            if (clip != null) {
                tellArg(sp, "mccoasters.linker.failed.crosses_solid_at", clip.toShortString());
                return;
            }
            if (halfFoldsBack(pA, qA, sA, pB, qB, sB)) {
                tell(sp, "mccoasters.element.failed.folds");
                return;
            }
            // Pieces are summed over every link so one bill covers the whole element; m carries
            // the configured metres per piece into each link's count.
            totalPieces += com.privovo.mccoasters.survival.TrackCost.linkPieces(pA, qA, sA, pB, qB, sB, m);
        }

        // === Pay (nothing is built until the bill is paid, so a refused place strands nothing) ===
        com.privovo.mccoasters.survival.Bill<net.minecraft.world.item.Item> bill =
                new com.privovo.mccoasters.survival.Bill<>();
        net.minecraft.world.item.DyeColor elementColor = net.minecraft.world.item.DyeColor.GRAY;
        // Free players are billed nothing and the element stays grey; the empty bill is still
        // handed to the undo stack.
        if (!com.privovo.mccoasters.survival.MaterialLedger.isFree(sp)) {
            bill.add(MCCoasters.TRACK_ANCHOR_ITEM.get(), n);
            // Prefer a colour the whole run can be paid in; failing that the first colour with
            // any piece at all, else grey.
            java.util.Optional<net.minecraft.world.item.DyeColor> affordColour =
                    InventoryColorPicker.firstTrackPieceColor(sp, totalPieces);
            net.minecraft.world.item.DyeColor colour = affordColour
                    .orElse(InventoryColorPicker.firstTrackPieceColor(sp, 1)
                            .orElse(net.minecraft.world.item.DyeColor.GRAY));
            bill.add(MCCoasters.TRACK_PIECE_ITEMS.get(colour).get(), totalPieces);
            // Anchors and pieces are paid in one call; on failure this returns before any block is
            // set.
            if (!com.privovo.mccoasters.survival.MaterialLedger.pay(sp, bill)) {
                tellShortfall(sp, label, bill);
                return;
            }
            elementColor = colour;
        }

        // === Build ===
        for (int i = 0; i < n; i++) {
            // Flag 3 notifies neighbours and sends the change to clients. The block goes in first
            // so its block entity exists for the settings below.
            level.setBlock(cells[i], MCCoasters.TRACK_ANCHOR_BLOCK.get().defaultBlockState(), 3);
            if (level.getBlockEntity(cells[i]) instanceof TrackAnchorBlockEntity be) {
                be.setOrientation(orients[i]);
                be.setTangentMagnitudeScale(scales[i]);
                be.setLocalOffset(offsets[i]);
                AnchorSpec a = specs.get(i);
                // A Normal anchor with no reverse keeps the defaults; anything else is applied as authored.
                if (a.segType() != AnchorSegmentType.NORMAL || a.reverse()) {
                    be.setSegmentConfig(a.segType(), a.targetSpeed(), a.reverse());
                }
            }
        }

        for (int[] link : links) {
            BlockPos a = link[0] < 0 ? pkt.anchor() : cells[link[0]];
            BlockPos b = link[1] < 0 ? pkt.anchor() : cells[link[1]];
            TrackConnection added = graph.add(a, b, elementColor);
            // Only connections the graph actually added are broadcast and get their supports
            // refreshed; a null result is skipped.
            if (added != null) {
                PacketDistributor.sendToAllPlayers(new AddConnectionPacket(added, elementColor));
                WoodenSupportMask.refreshNearConnection(level, added);
            }
        }
        CoasterLayouts layouts = CoasterLayouts.get(level);
        // Only an explicitly stamped layout is restamped. The component is taken after the new
        // links are added, so the new anchors receive the entry's type.
        if (layouts.isExplicit(pkt.anchor())) {
            layouts.stampComponent(CoasterLayouts.component(pkt.anchor(), graph.getAll()), tieLine);
            broadcastLayoutTypes(level);
        }
        RideStats.get(level).invalidate(level, pkt.anchor());
        // Undo removes the whole element; the entry is recorded too when the element types it.
        AnchorUndoStack.pushPlacedBatch(sp, java.util.Arrays.asList(cells),
                res.entrySegType() != null ? pkt.anchor() : null, bill);

        // Typed-entry elements also set the entry anchor's segment type and speed, keeping its
        // other settings.
        if (res.entrySegType() != null) {
            // Every other setting is passed back as it is, so only the segment type and speed
            // change.
            entryBe.setSegmentConfig(res.entrySegType(), res.entrySpeed(), entryBe.isReverse(),
                    entryBe.getBrakeStrength(), entryBe.getLaunchThreshold(),
                    entryBe.getFrictionScale(), entryBe.isPowerFollowsBehind(), entryBe.getLaunchAccel());
        }
        tellArg(sp, "mccoasters.element.placed", label);
    }

    /**
        Blueprints: picked endpoints → BlueprintIO captures the track between, stored by name.
        Missing paths, empties and oversized captures are refused.
     */
    private static void handleCaptureBlueprint(CaptureBlueprintPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        if (outOfReach(sp, pkt.end(), 64)) {
            tell(sp, "mccoasters.blueprint.capture_too_far");
            return;
        }
        // The start may lie much farther from the player than the end.
        if (outOfReach(sp, pkt.start(), 16384.0)) {
            tell(sp, "mccoasters.blueprint.capture_start_too_far");
            return;
        }
        ServerLevel level = (ServerLevel) sp.level();
        if (!com.privovo.mccoasters.track.element.BlueprintIO.validName(pkt.name())) {
            tell(sp, "mccoasters.blueprint.bad_name");
            return;
        }
        if (!(level.getBlockEntity(pkt.start()) instanceof TrackAnchorBlockEntity)
                || !(level.getBlockEntity(pkt.end()) instanceof TrackAnchorBlockEntity)) {
            tell(sp, "mccoasters.command.not_looking_at_anchor");
            return;
        }
        Blueprint bp = com.privovo.mccoasters.track.element.BlueprintIO.captureChain(
                level, pkt.start(), pkt.end(), pkt.name());
        if (bp == null) { tell(sp, "mccoasters.blueprint.no_path"); return; }
        if (bp.anchors().isEmpty()) { tell(sp, "mccoasters.blueprint.empty"); return; }
        // Captures of more than 256 anchors are refused, and the size is reported back.
        if (bp.anchors().size() > 256) {
            tellArg(sp, "mccoasters.blueprint.too_large", bp.anchors().size());
            return;
        }
        com.privovo.mccoasters.track.element.BlueprintLibrary.get(level).put(bp);
        broadcastBlueprints(level);
        sp.displayClientMessage(Component.translatable("mccoasters.blueprint.captured", pkt.name(), bp.anchors().size()), true);
    }

    private static void handleDeleteBlueprint(DeleteBlueprintPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        if (com.privovo.mccoasters.track.element.BlueprintLibrary.get(level).remove(pkt.name())) {
            broadcastBlueprints(level);
            tellArg(sp, "mccoasters.blueprint.deleted", pkt.name());
        } else {
            tellArg(sp, "mccoasters.blueprint.not_found", pkt.name());
        }
    }

    private static void handleExportBlueprint(ExportBlueprintPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        Blueprint bp = com.privovo.mccoasters.track.element.BlueprintLibrary.get(level).get(pkt.name());
        if (bp == null) { tellArg(sp, "mccoasters.blueprint.not_found", pkt.name()); return; }
        try {
            com.privovo.mccoasters.track.element.BlueprintIO.exportToFile(bp);
            tellArg(sp, "mccoasters.blueprint.exported", "mccoasters_blueprints/" + pkt.name() + ".json");
        } catch (java.io.IOException e) {
            tellArg(sp, "mccoasters.blueprint.io_error", String.valueOf(e.getMessage()));
        }
    }

    /** Imports the blueprint files into the level's library and re-broadcasts it. */
    private static void handleImportBlueprints(ImportBlueprintsPacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        ServerLevel level = (ServerLevel) sp.level();
        int added = com.privovo.mccoasters.track.element.BlueprintIO.importAll(
                com.privovo.mccoasters.track.element.BlueprintLibrary.get(level));
        broadcastBlueprints(level);
        tellArg(sp, "mccoasters.blueprint.imported_count", added);
    }

    /** Broadcasts the level's blueprint library to every player. */
    public static void broadcastBlueprints(ServerLevel level) {
        // The library is copied into a new list for the packet.
        PacketDistributor.sendToAllPlayers(
                new SyncBlueprintsPacket(new java.util.ArrayList<>(com.privovo.mccoasters.track.element.BlueprintLibrary.get(level).all())));
    }

    /** Broadcasts the level's cart-design library to every player. */
    public static void broadcastCartDesigns(ServerLevel level) {
        PacketDistributor.sendToAllPlayers(
                new SyncCartDesignsPacket(new java.util.ArrayList<>(CartDesigns.get(level).all())));
    }

    /** Broadcasts the level's per-component line types, cart designs and inverted flags to
     *  every player. */
    public static void broadcastLayoutTypes(ServerLevel level) {
        // Three separate packets go out, in this order, on every layout change.
        PacketDistributor.sendToAllPlayers(layoutTypesSnapshotPacket(level));
        PacketDistributor.sendToAllPlayers(layoutCartDesignsSnapshotPacket(level));
        PacketDistributor.sendToAllPlayers(layoutInvertedSnapshotPacket(level));
    }

}
