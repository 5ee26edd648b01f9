/*
 * Edits wooden support beams from the client. useOn and use both read the mode from
 * ClientPlankSawModeState. They raycast the client support graph, and in PLACE mode the track
 * graph too, then turn the hit into a single server packet. PLACE keeps a pending first endpoint
 * in ClientSupportToolState between clicks. Only useOn can fall back to the clicked block face;
 * use relies on raycasts alone. Fence toggling in useOn runs on both sides, while the mode actions
 * run only on the client.
 */
package com.privovo.mccoasters.item;

import com.privovo.mccoasters.Config;
import com.privovo.mccoasters.block.ToggleableFenceBlock;
import com.privovo.mccoasters.client.ClientPlankSawModeState;
import com.privovo.mccoasters.client.ClientSetup;
import com.privovo.mccoasters.client.ClientSupportGraph;
import com.privovo.mccoasters.client.ClientSupportToolState;
import com.privovo.mccoasters.client.ClientSupportWrenchThickness;
import com.privovo.mccoasters.client.ClientTrackGraph;
import com.privovo.mccoasters.network.ConnectSupportPacket;
import com.privovo.mccoasters.network.DisconnectSupportPacket;
import com.privovo.mccoasters.network.SetBeamRollPacket;
import com.privovo.mccoasters.network.SetBeamThicknessPacket;
import com.privovo.mccoasters.network.ToggleLadderPacket;
import com.privovo.mccoasters.track.BeamMaterial;
import com.privovo.mccoasters.track.BeamThickness;
import com.privovo.mccoasters.track.SplineRayCast;
import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.SupportBeamRayCast;
import com.privovo.mccoasters.track.SupportEndpoint;
import com.privovo.mccoasters.track.WoodType;
import com.privovo.mccoasters.wrench.PlankSawMode;

import java.util.List;
import java.util.Optional;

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

/**
 * Quick-edit tool for wooden support planks. Right-clicking a
 * {@link ToggleableFenceBlock} toggles it in every mode; otherwise the action
 * depends on the current {@link PlankSawMode}.
 *
 * <p>Modes:
 * <ul>
 *   <li>{@link PlankSawMode#ROTATE}: rotate the wooden beam under the crosshair
 *       by {@code Config.rotationSnapDegrees} per click.
 *   <li>{@link PlankSawMode#SET_THICKNESS}: target a wooden beam → set the
 *       current {@link BeamThickness} on it. Aiming at no beam cycles the
 *       thickness used for new placements instead.
 *   <li>{@link PlankSawMode#TOGGLE_LADDER}: toggle the ladder on the targeted
 *       wooden beam.
 *   <li>{@link PlankSawMode#PLACE}: first click selects a beam, spline or block
 *       anchor, second click connects a wooden beam, shift-click on an existing
 *       plank disconnects it.
 * </ul>
 */
public class PlankSawItem extends Item {

    /**
     * Reach for air clicks. Block clicks use the distance to the clicked point instead.
     */
    private static final double BEAM_PICK_REACH = 5.5;

    public PlankSawItem(Properties properties) {
        // Forces a stack size of one, whatever the passed properties say.
        super(properties.stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.mccoasters.plank_saw.desc").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.mccoasters.plank_saw.hint").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos clicked = ctx.getClickedPos();
        // Fence toggle takes priority, regardless of which saw mode is active.
        if (ctx.getPlayer() != null && level.getBlockState(clicked).getBlock() instanceof ToggleableFenceBlock) {
            // Not limited to the client: this toggle is called on both the client and the server.
            ToggleableFenceBlock.toggleFromClick(level, clicked, level.getBlockState(clicked),
                    ctx.getClickLocation(), ctx.getClickedFace(), ctx.getPlayer());
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Mode actions read client-only state and graphs, so they run only on the physical
        // client's logical client.
        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            Player player = ctx.getPlayer();
            if (player != null) {
                PlankSawMode mode = ClientPlankSawModeState.getMode();
                // Used as the reach so that only planks in front of the clicked surface can be
                // picked. Example: the face is hit 3.2 blocks away, so a plank 4 blocks away is
                // ignored and the click falls to the mode's no-plank branch.
                double blockDist = player.getEyePosition().distanceTo(ctx.getClickLocation());
                if (mode == PlankSawMode.SET_THICKNESS) {
                    SupportEndpoint picked = pickPlank(level, player, blockDist);
                    if (picked instanceof SupportEndpoint.BeamEndpoint be) {
                        applyThicknessToBeam(be);
                    } else {
                        // With no wooden beam in reach, the click cycles the thickness used for
                        // new placements.
                        ClientSupportWrenchThickness.cycle();
                    }
                } else if (mode == PlankSawMode.TOGGLE_LADDER) {
                    SupportEndpoint picked = pickPlank(level, player, blockDist);
                    if (picked instanceof SupportEndpoint.BeamEndpoint be) {
                        toggleLadderOnBeam(player, be);
                    } else {
                        actionBar(player, "mccoasters.support.ladder_needs_beam");
                    }
                } else if (mode == PlankSawMode.ROTATE) {
                    SupportEndpoint picked = pickPlank(level, player, blockDist);
                    if (picked instanceof SupportEndpoint.BeamEndpoint be) {
                        rotatePlank(player, be);
                    } else {
                        actionBar(player, "mccoasters.plank_saw.rotate_needs_plank");
                    }
                } else {
                    // PLACE — same behaviour as a free-placement track wrench.
                    SupportEndpoint picked = pickPlank(level, player, blockDist);
                    // Fallback order is wooden beam, then track spline, then the clicked block
                    // face. A block click therefore always yields an endpoint.
                    if (picked == null) picked = pickSpline(level, player, blockDist);
                    if (picked == null) {
                        picked = new SupportEndpoint.BlockEndpoint(ctx.getClickedPos(), ctx.getClickedFace());
                    }
                    // Shift turns the pick into a disconnect request rather than a selection step.
                    handlePick(player, picked, player.isShiftKeyDown());
                }
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Off-hand uses do nothing.
        if (hand == InteractionHand.MAIN_HAND && level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            PlankSawMode mode = ClientPlankSawModeState.getMode();
            if (mode == PlankSawMode.PLACE) {
                SupportEndpoint picked = pickPlank(level, player, BEAM_PICK_REACH);
                if (picked == null) picked = pickSpline(level, player, BEAM_PICK_REACH);
                // Unlike useOn there is no block fallback, so an air click that hits nothing does
                // nothing.
                if (picked != null) handlePick(player, picked, player.isShiftKeyDown());
            } else if (mode == PlankSawMode.SET_THICKNESS) {
                SupportEndpoint picked = pickPlank(level, player, BEAM_PICK_REACH);
                if (picked instanceof SupportEndpoint.BeamEndpoint be) {
                    applyThicknessToBeam(be);
                } else {
                    ClientSupportWrenchThickness.cycle();
                }
            } else if (mode == PlankSawMode.TOGGLE_LADDER) {
                // Raycast-only: does nothing unless the crosshair is on a plank.
                SupportEndpoint picked = pickPlank(level, player, BEAM_PICK_REACH);
                if (picked instanceof SupportEndpoint.BeamEndpoint be) {
                    toggleLadderOnBeam(player, be);
                }
            } else if (mode == PlankSawMode.ROTATE) {
                // Raycast-only — right-click over empty space is a no-op for ROTATE.
                SupportEndpoint picked = pickPlank(level, player, BEAM_PICK_REACH);
                if (picked instanceof SupportEndpoint.BeamEndpoint be) {
                    rotatePlank(player, be);
                }
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * ROTATE mode: rotate the targeted plank around its axis by
     * {@link Config#rotationSnapDegrees} degrees, or in the opposite direction
     * while the reverse-wrench-direction key is held.
     */
    private static void rotatePlank(Player player, SupportEndpoint.BeamEndpoint be) {
        // The current roll is read from the client view. A beam missing from that view sends
        // nothing and shows no message.
        SupportBeam beam = ClientSupportGraph.VIEW.byId(be.beamId());
        if (beam == null) return;
        float snap = Config.rotationSnapDegrees;
        boolean reverse = ClientSetup.REVERSE_WRENCH_DIRECTION.isDown();
        // The roll sent is absolute, worked out from the client's current roll. Example: roll 30
        // and snap 15 sends 45, or 15 while the reverse key is held.
        float newRoll = beam.roll() + (reverse ? -snap : snap);
        PacketDistributor.sendToServer(new SetBeamRollPacket(be.beamId(), newRoll));
        actionBar(player, "mccoasters.plank_saw.rotated");
    }

    private static void toggleLadderOnBeam(Player player, SupportEndpoint.BeamEndpoint be) {
        // Only the beam id is sent, so the client does not need to know whether a ladder is
        // present.
        PacketDistributor.sendToServer(new ToggleLadderPacket(be.beamId()));
        actionBar(player, "mccoasters.support.ladder_toggled");
    }

    private static void applyThicknessToBeam(SupportEndpoint.BeamEndpoint be) {
        // Sends the currently chosen thickness. No action-bar message is shown for this.
        PacketDistributor.sendToServer(new SetBeamThicknessPacket(be.beamId(), ClientSupportWrenchThickness.get()));
    }

    private static SupportEndpoint pickPlank(Level level, Player player, double reach) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Only wooden beams can be picked by the saw.
        SupportBeamRayCast.Hit hit = SupportBeamRayCast.nearest(
                level, ClientSupportGraph.VIEW, ClientSupportGraph.getAll(), eye, look, reach,
                SupportBeam::isWooden);
        // Null means no wooden beam in reach. The hit's t is kept in the endpoint together with
        // the beam id.
        return hit == null ? null : new SupportEndpoint.BeamEndpoint(hit.beamId(), hit.t());
    }

    private static SupportEndpoint pickSpline(Level level, Player player, double reach) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Uses the same 0.4 pick radius as the paint item; the double reach is narrowed to float
        // for this raycast.
        SplineRayCast.Hit hit = SplineRayCast.nearest(
                level, ClientTrackGraph.getAll(), eye, look, (float) reach,
                0.4f);
        // The endpoint keeps the hit connection and its t value.
        return hit == null ? null : new SupportEndpoint.SplineEndpoint(hit.connection(), hit.tValue());
    }

    private static void handlePick(Player player, SupportEndpoint picked, boolean shift) {
        // Shift removes only beams and leaves any pending selection as it is. Splines and blocks
        // just show a hint.
        if (shift) {
            if (picked instanceof SupportEndpoint.BeamEndpoint be) {
                PacketDistributor.sendToServer(new DisconnectSupportPacket(be.beamId()));
                actionBar(player, "mccoasters.support.disconnected");
            } else {
                actionBar(player, "mccoasters.support.remove_hint");
            }
            return;
        }
        // The first non-shift pick is stored as the selection; the second one either deselects or
        // connects.
        Optional<SupportEndpoint> selected = ClientSupportToolState.getSelected();
        if (selected.isEmpty()) {
            ClientSupportToolState.select(picked);
            actionBar(player, "mccoasters.support.selected");
            return;
        }
        SupportEndpoint first = selected.get();
        // Picking the same target twice cancels the selection instead of building a zero-length
        // beam.
        if (sameTarget(first, picked)) {
            ClientSupportToolState.clear();
            actionBar(player, "mccoasters.support.deselected");
            return;
        }
        // Plank-Saw placement always builds wooden beams.
        WoodType wood = InventoryColorPicker.firstWoodenBeamWood(player).orElse(WoodType.OAK);
        // Wood comes from the player's inventory through InventoryColorPicker, falling back to
        // oak, and thickness comes from the shared client selection.
        BeamThickness thickness = ClientSupportWrenchThickness.get();
        // Colour is always grey and material always wooden, whatever the player holds.
        PacketDistributor.sendToServer(new ConnectSupportPacket(first, picked, thickness,
                DyeColor.GRAY, BeamMaterial.WOODEN, wood, 0f));
        // Cleared after sending, so each new beam needs two fresh clicks.
        ClientSupportToolState.clear();
    }

    /**
     * Block endpoints match by position only, ignoring the face. Beam endpoints match by id only,
     * ignoring t. Spline pairs and mixed kinds never match, so two picks on the same spline still
     * send a connect.
     */
    private static boolean sameTarget(SupportEndpoint a, SupportEndpoint b) {
        if (a instanceof SupportEndpoint.BlockEndpoint ba && b instanceof SupportEndpoint.BlockEndpoint bb) {
            return ba.pos().equals(bb.pos());
        }
        if (a instanceof SupportEndpoint.BeamEndpoint ba && b instanceof SupportEndpoint.BeamEndpoint bb) {
            return ba.beamId().equals(bb.beamId());
        }
        return false;
    }

    /**
     * Overlay set to true puts the message in the action bar.
     */
    private static void actionBar(Player player, String translationKey) {
        player.displayClientMessage(Component.translatable(translationKey), true);
    }
}
