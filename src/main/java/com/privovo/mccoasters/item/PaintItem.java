/*
 * Lets a player recolour coaster track or support beams by aiming and clicking. Block clicks and
 * air clicks both lead to tryPaint, and only on the client. It raycasts the client-side track and
 * support graphs, keeps whichever hit is nearer the eye, and sends one packet to the server. The
 * item changes no world state itself. The result is reported in the action bar through announce.
 */
package com.privovo.mccoasters.item;

import com.privovo.mccoasters.client.ClientSupportGraph;
import com.privovo.mccoasters.client.ClientTrackGraph;
import com.privovo.mccoasters.network.PaintBeamPacket;
import com.privovo.mccoasters.network.PaintConnectionPacket;
import com.privovo.mccoasters.track.SplineRayCast;
import com.privovo.mccoasters.track.SupportBeamRayCast;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Item that repaints the track or support it is aimed at with its stored
 * {@link DyeColor}.
 *
 * <p>Targeting is raycasted client-side and the paint is applied server-side via
 * the matching packet. Whichever of the two targets is closer to the eye wins:
 * <ul>
 *   <li><b>Spline</b> — sends a repaint for the whole connection.
 *   <li><b>Support beam</b> — sends a repaint for that one beam.
 * </ul>
 */
public class PaintItem extends Item {

    /**
     * Maximum distance from the eye, used by both the spline raycast and the beam raycast.
     */
    private static final float PAINT_REACH = 5.5f;
    /**
     * Pick radius, passed only to the spline raycast; the beam raycast call takes no radius.
     */
    private static final float PAINT_SPLINE_PICK_RADIUS = 0.4f;

    /**
     * Set once in the constructor and sent with every paint packet this item builds.
     */
    private final DyeColor color;

    public PaintItem(DyeColor color, Properties properties) {
        super(properties);
        this.color = color;
    }

    public DyeColor color() {
        return color;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        // Painting only happens on the logical client of a physical client, because tryPaint reads
        // the client-side graphs. The server side just returns the sided result.
        if (player != null && level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            tryPaint(level, player);
        }
        // Returned even when nothing was painted, so a click with this item always counts as
        // consumed.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Air clicks paint only from the main hand; an off-hand paint item returns success without
        // sending anything.
        if (hand == InteractionHand.MAIN_HAND && level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            tryPaint(level, player);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    private void tryPaint(Level level, Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        SplineRayCast.Hit splineHit = SplineRayCast.nearest(
                level, ClientTrackGraph.getAll(), eye, look, PAINT_REACH, PAINT_SPLINE_PICK_RADIUS);
        SupportBeamRayCast.Hit beamHit = SupportBeamRayCast.nearest(
                level, ClientSupportGraph.VIEW, ClientSupportGraph.getAll(), eye, look, PAINT_REACH);

        // A missing hit becomes infinity so it loses any comparison. Squared distances are
        // compared. The spline position takes float coordinates, so the eye position is narrowed
        // to float for it.
        double distBeam = beamHit == null ? Double.POSITIVE_INFINITY : beamHit.point().distanceToSqr(eye);
        double distSpline = splineHit == null
                ? Double.POSITIVE_INFINITY
                : splineHit.worldPos().distanceSquared((float) eye.x, (float) eye.y, (float) eye.z);

        // Ties go to the beam. Example: beam at 9.0 (3 blocks) and spline at 6.25 (2.5 blocks)
        // picks the spline. With no hits both are infinity, the beamHit check fails, the spline
        // branch fails too, and the miss message is shown.
        if (distBeam <= distSpline && beamHit != null) {
            PacketDistributor.sendToServer(new PaintBeamPacket(beamHit.beamId(), color));
            announce(player, "mccoasters.paint.applied");
        } else if (splineHit != null) {
            // The whole connection is identified by its two endpoints, so every segment between
            // them takes the colour.
            PacketDistributor.sendToServer(
                    new PaintConnectionPacket(splineHit.connection().a(), splineHit.connection().b(), color));
            announce(player, "mccoasters.paint.applied");
        } else {
            announce(player, "mccoasters.paint.miss");
        }
    }

    /**
     * Grey text with overlay set to true, so it shows in the action bar instead of chat.
     */
    private static void announce(Player player, String key) {
        player.displayClientMessage(
                Component.translatable(key)
                        .withStyle(Style.EMPTY
                                .withColor(TextColor.fromRgb(0xCCCCCC))),
                true);
    }
}
