package com.privovo.mccoasters.item;

import com.privovo.mccoasters.block.WoodenSupportBlock;
import com.privovo.mccoasters.client.ClientSupportGraph;
import com.privovo.mccoasters.client.ClientTrackGraph;
import com.privovo.mccoasters.network.VeneerBeamPacket;
import com.privovo.mccoasters.network.VeneerConnectionPacket;
import com.privovo.mccoasters.network.VeneerSupportPacket;
import com.privovo.mccoasters.track.SplineRayCast;
import com.privovo.mccoasters.track.SupportBeam;
import com.privovo.mccoasters.track.SupportBeamRayCast;
import com.privovo.mccoasters.track.WoodType;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Veneer brush: on the client, right-clicking finds the nearest aimed target among a track connection, a
 * wooden support beam's plank and a clicked {@link WoodenSupportBlock}, and sends the matching
 * {@link VeneerConnectionPacket} / {@link VeneerBeamPacket} / {@link VeneerSupportPacket} carrying this
 * brush's wood. When nothing is aimed at, a miss message is shown.
 */
public class WoodVeneerItem extends Item {
    /**
     * Reach in blocks, shared by the track and plank ray casts so both candidates are searched to
     * the same distance.
     */
    private static final float VENEER_REACH = 5.5f;
    /** Pick radius around the track spline for the ray cast. */
    private static final float VENEER_SPLINE_PICK_RADIUS = 1.0f;

    private final WoodType wood;

    public WoodVeneerItem(WoodType wood, Properties properties) {
        super(properties);
        this.wood = wood;
    }

    /** The wood this brush applies. */
    public WoodType wood() {
        return wood;
    }

    /** Clicking a block passes its position so a wooden support block can be veneered. */
    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        // The ray casts read the client-side track and support graphs, so they run only on the
        // logical client of a physical client; the server side just returns the result.
        if (player != null && level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            tryVeneer(level, player, ctx.getClickedPos());
        }
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the main hand triggers here, so one right-click sends at most one packet from this
        // path.
        if (hand == InteractionHand.MAIN_HAND && level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            // No block was clicked, so the support-block candidate is left out and only track and
            // plank compete.
            tryVeneer(level, player, null);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /** Veneers whichever candidate (track, wooden beam plank, support block) is closest to the eye. */
    private void tryVeneer(Level level, Player player, BlockPos clicked) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        SplineRayCast.Hit track = SplineRayCast.nearest(level, ClientTrackGraph.getAll(),
                eye, look, VENEER_REACH, VENEER_SPLINE_PICK_RADIUS);
        SupportBeamRayCast.Hit plank = SupportBeamRayCast.nearest(level, ClientSupportGraph.VIEW,
                ClientSupportGraph.getAll(), eye, look, VENEER_REACH,
                SupportBeam::isWooden);
        // A clicked block counts as a candidate only when it is a WoodenSupportBlock; any other
        // clicked block is ignored.
        boolean support = clicked != null && level.getBlockState(clicked).getBlock() instanceof WoodenSupportBlock;

        // Squared eye distances of the candidates; a missing candidate counts as infinitely far.
        double dTrack = track == null ? Double.POSITIVE_INFINITY
                : track.worldPos().distanceSquared((float) eye.x, (float) eye.y, (float) eye.z);
        // Support distance is measured to the block centre, while track and plank use their exact
        // hit points.
        double dSupport = support ? Vec3.atCenterOf(clicked).distanceToSqr(eye) : Double.POSITIVE_INFINITY;
        double dPlank = plank == null ? Double.POSITIVE_INFINITY : plank.point().distanceToSqr(eye);
        // The nearest candidate takes the brush's wood.
        if (track != null && dTrack <= dSupport && dTrack <= dPlank) {
            PacketDistributor.sendToServer(new VeneerConnectionPacket(track.connection().a(),
                    track.connection().b(), wood));
            announce(player, "mccoasters.veneer.applied");
        } else if (plank != null && dPlank <= dSupport) {
            PacketDistributor.sendToServer(new VeneerBeamPacket(plank.beamId(), wood));
            announce(player, "mccoasters.veneer.applied");
        } else if (support) {
            PacketDistributor.sendToServer(new VeneerSupportPacket(clicked, wood));
            announce(player, "mccoasters.veneer.applied");
        } else {
            // Reached only when every candidate is missing, since all three distances are then
            // infinite.
            announce(player, "mccoasters.veneer.miss");
        }
    }

    /** Gray status message shown above the hotbar. */
    private static void announce(Player player, String key) {
        // The true flag puts the message in the action bar instead of chat.
        player.displayClientMessage(Component.translatable(key)
                .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(0xCCCCCC))), true);
    }
}
