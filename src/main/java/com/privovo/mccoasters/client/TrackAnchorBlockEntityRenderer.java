package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.item.ElementPlacerItem;
import com.privovo.mccoasters.item.RideTrackerItem;
import com.privovo.mccoasters.item.TrackAnchorBlockItem;
import com.privovo.mccoasters.item.TrackLinkerItem;
import com.privovo.mccoasters.item.TrackSupportItem;
import com.privovo.mccoasters.item.TrackWrenchItem;
import com.privovo.mccoasters.wrench.WrenchToolMode;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the guide lines and selection boxes of a placed track anchor while the local
 * player holds one of the track tools. Hidden anchors draw nothing.
 *
 * The tangent (local -Z), normal (local +Y) and binormal (local +X) lines follow the
 * anchor's orientation and local offset. The tangent is green on a NORMAL segment,
 * orange on a LIFT_HILL, red on an LSM_LAUNCH and blue on a BRAKE; non-NORMAL segments
 * are dimmed while the anchor block receives no redstone signal.
 *
 * Every anchor gets a white box while a tool is held; anchors selected by the Track
 * Linker, the Wrench in PICK_PASTE mode or the Support tool get an extra colored box.
 */
public class TrackAnchorBlockEntityRenderer implements BlockEntityRenderer<TrackAnchorBlockEntity> {

    /**
     * Length of each guide line from the anchor point. At 1.4 it reaches well past the 0.55
     * half-extent of the selection box, so the arms stay visible outside it.
     */
    private static final float ARM_LEN = 1.4f;

    private static final float[] TANGENT_COLOR_NORMAL = {0.2f, 1.0f, 0.3f, 1.0f};
    private static final float[] TANGENT_COLOR_LIFT = {1.0f, 0.55f, 0.1f, 1.0f};
    private static final float[] TANGENT_COLOR_LSM = {1.0f, 0.2f, 0.2f, 1.0f};
    private static final float[] TANGENT_COLOR_BRAKE = {0.2f, 0.8f, 1.0f, 1.0f};
    private static final float[] NORMAL_COLOR = {0.4f, 0.6f, 1.0f, 1.0f};
    private static final float[] BINORMAL_COLOR = {1.0f, 0.3f, 0.3f, 1.0f};

    /** Track Linker selection highlight, a bright warm yellow. */
    private static final float[] SELECTION_COLOR = {1.0f, 0.85f, 0.2f, 1.0f};
    /** Wrench PICK_PASTE selection highlight. */
    private static final float[] PICK_PASTE_COLOR = {0.3f, 0.85f, 1.0f, 1.0f};
    /** Support tool selection highlight. */
    private static final float[] SUPPORT_SELECTION_COLOR = {1.0f, 0.55f, 0.1f, 1.0f};

    /** White box drawn around every anchor while any track tool is held. */
    private static final float[] HOVER_COLOR = {1.0f, 1.0f, 1.0f, 1.0f};

    /**
     * This factor scales only RGB and leaves alpha alone. The LIFT_HILL orange (1.0, 0.55, 0.1)
     * becomes (0.35, 0.1925, 0.035) when unpowered.
     */
    private static final float UNPOWERED_DIM = 0.35f;

    public TrackAnchorBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(TrackAnchorBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // Hidden anchors draw nothing at all, not even the white box, whatever tool is held.
        if (be.isHiddenAnchor()) {
            return;
        }
        ToolInHand tool = whatToolIsHeld();
        if (tool == ToolInHand.NONE) {
            return;
        }

        // Every box and guide line goes into this one line buffer. drawLine supplies the
        // per-vertex normal that the lines render type needs.
        VertexConsumer cons = buffers.getBuffer(RenderType.lines());

        // Un-rotated wireframe box centered on the anchor block, drawn for every held tool.
        pose.pushPose();
        // drawSelectionBox is centered on the pose origin, so shift it to the block centre. No
        // rotation is applied, so the box stays axis-aligned.
        pose.translate(0.5, 0.5, 0.5);
        drawSelectionBox(cons, pose.last(), pose.last().pose(), HOVER_COLOR);
        pose.popPose();

        // Track Linker: highlight each anchor in the local ClientLinkerState selection.
        if (tool == ToolInHand.LINKER && ClientLinkerState.isSelected(be.getBlockPos())) {
            pose.pushPose();
            pose.translate(0.5, 0.5, 0.5);
            drawSelectionBox(cons, pose.last(), pose.last().pose(), SELECTION_COLOR);
            pose.popPose();
        }

        // Wrench in PICK_PASTE mode: highlight the anchors picked in ClientWrenchPasteState.
        if (tool == ToolInHand.WRENCH && ClientWrenchToolState.getTool() == WrenchToolMode.PICK_PASTE
                && ClientWrenchPasteState.isSelected(be.getBlockPos())) {
            pose.pushPose();
            pose.translate(0.5, 0.5, 0.5);
            drawSelectionBox(cons, pose.last(), pose.last().pose(), PICK_PASTE_COLOR);
            pose.popPose();
        }

        // Support tool: highlight the anchors selected in ClientSupportToolState.
        if (tool == ToolInHand.SUPPORT && ClientSupportToolState.isSelectedBlock(be.getBlockPos())) {
            pose.pushPose();
            pose.translate(0.5, 0.5, 0.5);
            drawSelectionBox(cons, pose.last(), pose.last().pose(), SUPPORT_SELECTION_COLOR);
            pose.popPose();
        }

        pose.pushPose();
        // The local offset is rotated by the orientation first, so it is measured in the anchor's
        // own frame. The rotation is applied after the translation, so the arms start at the
        // offset point and turn with the anchor.
        Vector3f wo = be.getOrientation().transform(be.getLocalOffset());
        pose.translate(0.5 + wo.x, 0.5 + wo.y, 0.5 + wo.z);
        pose.mulPose(be.getOrientation());
        PoseStack.Pose last = pose.last();
        Matrix4f mat = last.pose();
        // With no level, the anchor counts as unpowered, so non-NORMAL tangents draw dimmed.
        boolean powered = be.getLevel() != null && be.getLevel().hasNeighborSignal(be.getBlockPos());
        float[] tangentColor = tangentColorFor(be.getSegmentType(), powered);

        // Tangent: local -Z.
        drawLine(cons, mat, last, 0, 0, 0, 0, 0, -ARM_LEN, tangentColor);
        // Normal (local +Y) and binormal (local +X).
        drawLine(cons, mat, last, 0, 0, 0, 0, ARM_LEN, 0, NORMAL_COLOR);
        drawLine(cons, mat, last, 0, 0, 0, ARM_LEN, 0, 0, BINORMAL_COLOR);

        pose.popPose();
    }

    /**
     * Returns the shared constant arrays when no dimming applies, so callers must not modify the
     * result. Dimming allocates a new array each call. Types without their own case fall back to
     * the NORMAL green.
     */
    private static float[] tangentColorFor(AnchorSegmentType type, boolean powered) {
        float[] base = switch (type) {
            case LIFT_HILL -> TANGENT_COLOR_LIFT;
            case LSM_LAUNCH -> TANGENT_COLOR_LSM;
            case BRAKE -> TANGENT_COLOR_BRAKE;
            default -> TANGENT_COLOR_NORMAL;
        };
        if (type != AnchorSegmentType.NORMAL && !powered) {
            return new float[]{base[0] * UNPOWERED_DIM, base[1] * UNPOWERED_DIM,
                base[2] * UNPOWERED_DIM, base[3]};
        }
        return base;
    }

    /** Which track tool, if any, the local player holds in either hand. */
    private enum ToolInHand { NONE, WRENCH, LINKER, ANCHOR_ITEM, SUPPORT, RIDE_TRACKER, ELEMENT_PLACER }

    /**
     * Returns NONE when there is no local player. Only the first match counts. With a linker in
     * one hand and a wrench in the other this returns LINKER, so the PICK_PASTE highlight does not
     * show.
     */
    private static ToolInHand whatToolIsHeld() {
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            return ToolInHand.NONE;
        }
        // Checked in this order; each check looks at both the main hand and the offhand.
        if (heldIs(player, TrackLinkerItem.class)) {
            return ToolInHand.LINKER;
        }
        if (heldIs(player, TrackSupportItem.class)) {
            return ToolInHand.SUPPORT;
        }
        if (heldIs(player, TrackWrenchItem.class)) {
            return ToolInHand.WRENCH;
        }
        if (heldIs(player, TrackAnchorBlockItem.class)) {
            return ToolInHand.ANCHOR_ITEM;
        }
        if (heldIs(player, RideTrackerItem.class)) {
            return ToolInHand.RIDE_TRACKER;
        }
        if (heldIs(player, ElementPlacerItem.class)) {
            return ToolInHand.ELEMENT_PLACER;
        }
        return ToolInHand.NONE;
    }

    /**
     * isInstance means subclasses of the given item class also count.
     */
    private static boolean heldIs(Player p, Class<? extends Item> cls) {
        return cls.isInstance(p.getMainHandItem().getItem())
            || cls.isInstance(p.getOffhandItem().getItem());
    }

    private static void drawLine(VertexConsumer cons, Matrix4f mat, PoseStack.Pose pose,
                                 float x1, float y1, float z1, float x2, float y2, float z2, float[] rgba) {
        // The normal is the unit direction of the line, and both vertices get the same one. For a
        // zero-length line the division is skipped and the normal stays (0, 0, 0).
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len > 0) {
            dx /= len;
            dy /= len;
            dz /= len;
        }
        cons.addVertex(mat, x1, y1, z1).setColor(rgba[0], rgba[1], rgba[2], rgba[3]).setNormal(pose, dx, dy, dz);
        cons.addVertex(mat, x2, y2, z2).setColor(rgba[0], rgba[1], rgba[2], rgba[3]).setNormal(pose, dx, dy, dz);
    }

    /** A 12-edge wireframe box centered on the current pose origin, half-extent 0.55. */
    private static void drawSelectionBox(VertexConsumer cons, PoseStack.Pose pose, Matrix4f mat, float[] color) {
        // The box is slightly larger than a block, 1.1 on each side, so its edges sit just outside
        // the block faces.
        float h = 0.55f;
        // bottom face
        drawLine(cons, mat, pose, -h, -h, -h, h, -h, -h, color);
        drawLine(cons, mat, pose, h, -h, -h, h, -h, h, color);
        drawLine(cons, mat, pose, h, -h, h, -h, -h, h, color);
        drawLine(cons, mat, pose, -h, -h, h, -h, -h, -h, color);
        // top face
        drawLine(cons, mat, pose, -h, h, -h, h, h, -h, color);
        drawLine(cons, mat, pose, h, h, -h, h, h, h, color);
        drawLine(cons, mat, pose, h, h, h, -h, h, h, color);
        drawLine(cons, mat, pose, -h, h, h, -h, h, -h, color);
        // four vertical edges
        drawLine(cons, mat, pose, -h, -h, -h, -h, h, -h, color);
        drawLine(cons, mat, pose, h, -h, -h, h, h, -h, color);
        drawLine(cons, mat, pose, h, -h, h, h, h, h, color);
        drawLine(cons, mat, pose, -h, -h, h, -h, h, h, color);
    }

    /**
     * The guide lines reach beyond the block's own bounds, by 1.4 plus the local offset.
     * Off-screen rendering keeps them drawn while the block itself is out of view.
     */
    @Override
    public boolean shouldRenderOffScreen(TrackAnchorBlockEntity be) { return true; }

    /**
     * The lines are drawn up to 128 blocks away.
     */
    @Override
    public int getViewDistance() { return 128; }
}
