/*
 * A multi-mode support-beam tool whose behaviour follows the mode stored in
 * ClientSupportToolModeState. In PLACE mode, clicks pick an endpoint by ray-casting for a beam
 * first, then a track spline, then falling back to the clicked block. These picks feed a
 * select-then-connect flow kept in ClientSupportToolState, and the flow ends in a
 * ConnectSupportPacket. SET_THICKNESS applies the thickness held by ClientSupportWrenchThickness
 * to a picked beam, or cycles that thickness when no beam is hit. TOGGLE_LADDER sends a ladder
 * toggle for a picked beam. useOn covers clicks on blocks and handles fence panels before any mode
 * logic, while use covers clicks in air. Every world change goes to the server as a packet.
 */
package com.privovo.mccoasters.item;

import com.privovo.mccoasters.block.ToggleableFenceBlock;
import com.privovo.mccoasters.client.ClientSupportToolModeState;
import com.privovo.mccoasters.client.ClientSupportToolState;
import com.privovo.mccoasters.network.ConnectSupportPacket;
import com.privovo.mccoasters.network.DisconnectSupportPacket;
import com.privovo.mccoasters.network.SetBeamThicknessPacket;
import com.privovo.mccoasters.network.ToggleLadderPacket;
import com.privovo.mccoasters.track.BeamMaterial;
import com.privovo.mccoasters.track.BeamThickness;
import com.privovo.mccoasters.track.SplineRayCast;
import com.privovo.mccoasters.track.SupportEndpoint;
import com.privovo.mccoasters.track.WoodType;
import com.privovo.mccoasters.wrench.SupportToolMode;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

public class TrackSupportItem extends Item {

    /** Max raycast distance for picking a beam or spline. */
    private static final double BEAM_PICK_REACH = 5.5;
    /**
     * The spline pick radius is 1.0, which is wider than the 0.4 the linker uses for track
     * removal, so splines are easier to grab here.
     */
    private static final float SPLINE_PICK_RADIUS = 1.0f;

    public TrackSupportItem(Properties properties) {
        // The tool never stacks, whatever the passed properties said.
        super(properties.stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.mccoasters.track_support.desc").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.mccoasters.track_support.hint").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos clicked = ctx.getClickedPos();

        // This branch has no side check, so the fence toggle runs on both client and server.
        // Because it comes before the mode checks, a fence panel is never used as a block
        // endpoint.
        if (ctx.getPlayer() != null && level.getBlockState(clicked).getBlock() instanceof ToggleableFenceBlock) {
            ToggleableFenceBlock.toggleFromClick(
                    level, clicked, level.getBlockState(clicked),
                    ctx.getClickLocation(), ctx.getClickedFace(), ctx.getPlayer());
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            var player = ctx.getPlayer();
            if (player != null) {
                SupportToolMode mode = ClientSupportToolModeState.getMode();
                if (mode == SupportToolMode.SET_THICKNESS) {
                    // The beam ray-cast is capped at the distance to the clicked point, so a beam
                    // behind the clicked block is ignored. For example, with the click point 3
                    // blocks from the eye, a beam 4 blocks away is not picked.
                    double blockDist = player.getEyePosition().distanceTo(ctx.getClickLocation());
                    SupportEndpoint picked = pickBeam(level, player, blockDist);
                    if (picked instanceof SupportEndpoint.BeamEndpoint be) {
                        applyThicknessToBeam(player, be);
                    } else {
                        // Without a beam in front of the block, the click only steps the local
                        // thickness choice and shows no message.
                        cycleThickness(player);
                    }
                } else if (mode == SupportToolMode.TOGGLE_LADDER) {
                    double blockDist = player.getEyePosition().distanceTo(ctx.getClickLocation());
                    SupportEndpoint picked = pickBeam(level, player, blockDist);
                    if (picked instanceof SupportEndpoint.BeamEndpoint be) {
                        toggleLadderOnBeam(player, be);
                    } else {
                        actionBar(player, "mccoasters.support.ladder_needs_beam");
                    }
                } else {
                    double blockDist = player.getEyePosition().distanceTo(ctx.getClickLocation());
                    SupportEndpoint picked = pickBeam(level, player, blockDist);
                    // Beams are tried before splines, so a beam lying in front of a track is what
                    // gets selected.
                    if (picked == null) picked = pickSpline(level, player, blockDist);
                    if (picked == null) {
                        // The block fallback means a click on a block always yields some endpoint,
                        // unlike a click in air.
                        picked = new SupportEndpoint.BlockEndpoint(ctx.getClickedPos(), ctx.getClickedFace());
                    }
                    handlePick(player, picked, player.isShiftKeyDown());
                }
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Right-click in air, main hand only: the tool mode determines what it triggers.
        // In PLACE mode the player selects/places endpoints by raycasting; in SET_THICKNESS
        // mode it applies or cycles the thickness; in TOGGLE_LADDER mode it toggles a beam's ladder.
        if (hand == InteractionHand.MAIN_HAND && level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            // Air clicks have no block fallback, so PLACE does nothing when both ray-casts miss.
            // TOGGLE_LADDER stays silent on a miss here, while useOn shows a hint.
            SupportToolMode mode = ClientSupportToolModeState.getMode();
            if (mode == SupportToolMode.PLACE) {
                SupportEndpoint picked = pickBeam(level, player, BEAM_PICK_REACH);
                if (picked == null) picked = pickSpline(level, player, BEAM_PICK_REACH);
                if (picked != null) {
                    handlePick(player, picked, player.isShiftKeyDown());
                }
            } else if (mode == SupportToolMode.SET_THICKNESS) {
                SupportEndpoint picked = pickBeam(level, player, BEAM_PICK_REACH);
                if (picked instanceof SupportEndpoint.BeamEndpoint be) {
                    applyThicknessToBeam(player, be);
                } else {
                    cycleThickness(player);
                }
            } else if (mode == SupportToolMode.TOGGLE_LADDER) {
                SupportEndpoint picked = pickBeam(level, player, BEAM_PICK_REACH);
                if (picked instanceof SupportEndpoint.BeamEndpoint be) {
                    toggleLadderOnBeam(player, be);
                }
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    private static void toggleLadderOnBeam(Player player, com.privovo.mccoasters.track.SupportEndpoint.BeamEndpoint be) {
        // The beam is identified only by its id, and the message appears before the server has
        // acted.
        PacketDistributor.sendToServer(new ToggleLadderPacket(be.beamId()));
        actionBar(player, "mccoasters.support.ladder_toggled");
    }

    private static void applyThicknessToBeam(Player player, SupportEndpoint.BeamEndpoint be) {
        BeamThickness selected = com.privovo.mccoasters.client.ClientSupportWrenchThickness.get();
        PacketDistributor.sendToServer(new SetBeamThicknessPacket(be.beamId(), selected));
        // The message wraps the translated thickness name inside the applied-thickness text.
        player.displayClientMessage(Component.translatable(
                "mccoasters.support.thickness_applied", Component.translatable(thicknessKey(selected))), true);
    }

    private static void cycleThickness(Player player) {
        // Cycling changes only the client-side thickness choice, and no packet is sent.
        com.privovo.mccoasters.client.ClientSupportWrenchThickness.cycle();
    }

    private static String thicknessKey(BeamThickness t) {
        // Lowercasing with Locale.ROOT keeps the key the same on every system locale; for example,
        // a constant named ABC gives mccoasters.beam_thickness.abc.
        return "mccoasters.beam_thickness." + t.name().toLowerCase(Locale.ROOT);
    }

    private static SupportEndpoint pickBeam(Level level, Player player, double reach) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The filter drops wooden beams, so only non-wooden beams can be picked for connecting,
        // thickness, ladders or disconnecting.
        var hit = com.privovo.mccoasters.track.SupportBeamRayCast.nearest(
                level, com.privovo.mccoasters.client.ClientSupportGraph.VIEW,
                com.privovo.mccoasters.client.ClientSupportGraph.getAll(),
                eye, look, reach, b -> !b.isWooden());
        // Returning null on a miss is what lets callers chain on to the spline ray-cast.
        return hit == null ? null : new SupportEndpoint.BeamEndpoint(hit.beamId(), hit.t());
    }

    private static SupportEndpoint pickSpline(Level level, Player player, double reach) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        var hit = SplineRayCast.nearest(
                level, com.privovo.mccoasters.client.ClientTrackGraph.getAll(),
                eye, look, (float) reach, SPLINE_PICK_RADIUS);
        // The endpoint records the hit connection and the position along it, so the connect packet
        // can attach to that exact spot.
        return hit == null ? null : new SupportEndpoint.SplineEndpoint(hit.connection(), hit.tValue());
    }

    private static void handlePick(Player player, SupportEndpoint picked, boolean shift) {
        if (shift) {
            // Shift-click on a beam disconnects that beam.
            if (picked instanceof SupportEndpoint.BeamEndpoint be) {
                PacketDistributor.sendToServer(new DisconnectSupportPacket(be.beamId()));
                actionBar(player, "mccoasters.support.disconnected");
            } else {
                // Shift-click on a spline or block only shows a hint.
                actionBar(player, "mccoasters.support.remove_hint");
            }
            return;
        }

        // Plain click: select-then-connect.
        var selected = ClientSupportToolState.getSelected();
        // The first click stores whatever endpoint kind was picked, whether beam, spline or block.
        if (selected.isEmpty()) {
            ClientSupportToolState.select(picked);
            actionBar(player, "mccoasters.support.selected");
            return;
        }

        SupportEndpoint first = selected.get();
        // Because sameTarget ignores splines, clicking the same spline twice goes on to send a
        // connect rather than a deselect.
        if (sameTarget(first, picked)) {
            ClientSupportToolState.clear();
            actionBar(player, "mccoasters.support.deselected");
            return;
        }

        // The colour comes from the first beam piece found in the inventory, with gray used when
        // none is carried.
        var color = InventoryColorPicker.firstBeamPieceColor(player).orElse(DyeColor.GRAY);
        BeamThickness thickness = com.privovo.mccoasters.client.ClientSupportWrenchThickness.get();
        // The stored endpoint goes first and the new pick second. Material, wood type and the
        // trailing 0f are always STEEL, OAK and 0f from this tool.
        PacketDistributor.sendToServer(new ConnectSupportPacket(
                first, picked, thickness, color,
                BeamMaterial.STEEL, WoodType.OAK, 0f));
        ClientSupportToolState.clear();
    }

    /** Two endpoints identify the same thing iff they reference the same beam (BeamEndpoint)
     *  or the same block (BlockEndpoint). */
    private static boolean sameTarget(SupportEndpoint a, SupportEndpoint b) {
        // Endpoints of different kinds never match. Two beam endpoints on the same beam at
        // different positions still count as the same target.
        if (a instanceof SupportEndpoint.BlockEndpoint ba && b instanceof SupportEndpoint.BlockEndpoint bb) {
            return ba.pos().equals(bb.pos());
        }
        if (a instanceof SupportEndpoint.BeamEndpoint ba && b instanceof SupportEndpoint.BeamEndpoint bb) {
            return ba.beamId().equals(bb.beamId());
        }
        return false;
    }

    private static void actionBar(Player player, String translationKey) {
        player.displayClientMessage(Component.translatable(translationKey), true);
    }
}
