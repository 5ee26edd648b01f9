package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.client.CartDesignRenderer;
import com.privovo.mccoasters.client.ClientCartDesigns;
import com.privovo.mccoasters.client.VoxelPick;
import com.privovo.mccoasters.entity.CartDesign;
import com.privovo.mccoasters.entity.CartSpinPartition;
import com.privovo.mccoasters.menu.CartWorkstationMenu;
import com.privovo.mccoasters.network.SaveCartDesignPacket;
import com.privovo.mccoasters.network.StampCarItemPacket;
import com.privovo.mccoasters.track.CartDesignIO;
import com.privovo.mccoasters.track.CoasterType;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * The cart workstation's voxel car editor. An orbit view of the design (drag to turn, scroll to
 * zoom) is edited with the picked tool: right-click places, left-click removes. Around it: the
 * colour palette (RGBA sliders), seat facing, drive direction, shift buttons, bearing axis/flip,
 * the track preview, the hitbox and link previews with their nudges, and the library (Save, Load,
 * Stamp Cars) beside the menu's car slot and the player inventory.
 */
public class CartWorkstationScreen extends AbstractContainerScreen<CartWorkstationMenu> {

    /** The editing tools, one button each down the left edge, in this order. */
    private enum Tool { PAINT, FILL, BOX, CIRCLE, WAND, MIRROR, SELECT, SEAT, BEARING }

    /** Prefix of every translation key the screen uses. */
    private static final String K = "mccoasters.cart_workstation.";
    /** Canvas limit on each axis; an edit that would grow the design past it is refused or clipped. */
    private static final int MAX = CartDesign.MAX_DIM;
    /** Undo steps kept; past this the oldest is dropped. */
    private static final int UNDO_DEPTH = 64;
    /** Pitch of the swatch grid in pixels: a 10-pixel swatch and a 1-pixel gap. */
    private static final int SWATCH = 11;
    /** Label keys for seat facing and drive direction, indexed as CartDesign's FACE_ values. */
    private static final String[] FACINGS = {"forward", "right", "back", "left"};
    /** Labels of the hitbox pad faces, in pad order. */
    private static final String[] BOX_FACES = {"-X", "+X", "-Y", "+Y", "-Z", "+Z"};
    /** Grid face normals in box-pad order [-X,+X,-Y,+Y,-Z,+Z]. */
    private static final int[][] NORMALS = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};
    /** Seat and plate colours as CartDesignRenderer draws them; PROBLEM marks cells that seize the spin. */
    private static final int SEAT = 0xFF2C2C34, SEAT_BACK = 0xFF3E3E4C;
    private static final int PLATE_LOCKED = 0xFF8C8C94, PLATE_FREE = 0xFFE8A020, PROBLEM = 0xFFFF3030;

    /** One projected quad: screen corners, view depth (larger = nearer) and colour. */
    private record Face(float depth, float[] xs, float[] ys, int argb) {}

    /** The design being edited. Designs are immutable: every edit replaces this with a new one. */
    private CartDesign design = CartDesign.empty("new_car");
    /** The name box's text, which Save and Stamp use; it may differ from the design's own name. */
    private String name = design.name();
    private final Deque<CartDesign> undo = new ArrayDeque<>();
    /** Edited since the last save or load. */
    private boolean dirty;
    private boolean paletteEdit;   // consecutive slider edits share one undo step
    private Tool tool = Tool.PAINT;
    private int brush = 1;         // palette index + 1
    /** Facing a new seat gets. */
    private int seatFacing = CartDesign.FACE_FORWARD;
    /** Circle tool radius in cells, set with the scroll wheel. */
    private int radius = 2;
    /** Diameter and axis a new bearing gets; the wheel over a bearing and the Axis button set them. */
    private int bearingDia = 3;
    private CartDesign.Axis bearingAxis = CartDesign.Axis.Y;
    private int[] bearingSel;      // anchor of the bearing Flip/Axis act on
    private int[] corner;          // first corner of a Box or Select
    /** Whether the corner was set with the place button; the Box tool then spans empty cells. */
    private boolean cornerPlace;
    /** The selection's low and high cells, inclusive, or null; the shift buttons and Delete act on it. */
    private int[] selLo, selHi;
    private Boolean mirrorSource;  // side being previewed, null = none
    /** Preview toggles; halfShift makes whole-design shifts move by half cells. */
    private boolean showTrack, showBox, showLink, halfShift;
    /** The pad face (index into BOX_FACES) that the hitbox nudge buttons move. */
    private int boxFace;
    /** View angles in degrees, and the zoom factor on the fitted scale. */
    private float yaw = 210f, pitch = 25f, zoom = 1f;
    /** The last message (saved, bad name, radius, diameter), drawn at the top left of the view. */
    private Component status = Component.empty();

    /** A press in the view edits on release, unless the mouse was dragged to turn the view. */
    private boolean pressInView, dragged;
    private double pressX, pressY;
    /** The cell under the mouse, picked again every frame. */
    private VoxelPick.Hit hover;
    /** The designs the cached spin partition and track preview were built from. */
    private CartDesign partitionOf, previsOf;
    private CartSpinPartition partition;
    private List<TrackPrevisBuilder.PrevisQuad> previs;

    /** The view rectangle (vx0, vy0)-(vx1, vy1), and rx, the left edge of the palette column. */
    private int vx0, vy0, vx1, vy1, rx;
    /** Set by setupView: the rotation, the grid point shown at the centre, pixels per cell, the centre. */
    private Quaternionf view;
    private Vector3f mid;
    private float scale, ccx, ccy;
    private EditBox nameBox;

    /** Made by the client's screen factory for the workstation's menu; starts on an empty design. */
    public CartWorkstationScreen(CartWorkstationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /** Replaces the design being edited (from the Load list); undo and the dirty flag start afresh. */
    void loadDesign(CartDesign d) {
        design = d;
        name = d.name();
        undo.clear();
        dirty = false;
        corner = selLo = selHi = bearingSel = null;
        mirrorSource = null;
        brush = Math.min(brush, d.palette().length);
    }

    // ----- layout -----

    @Override
    protected void init() {
        super.init();
        // The panel (car slot and inventory) goes to the bottom right rather than the centre, and the
        // view takes the space between the tool column and the palette column.
        leftPos = width - imageWidth - 2;
        topPos = height - imageHeight - 2;
        rx = width - 178;
        vx0 = 72;
        vy0 = 2;
        vx1 = rx - 4;
        vy1 = height - 30;

        // The library beside the car slot, in the panel's upper part.
        int px = leftPos + 30, py = topPos + 6;
        nameBox = new EditBox(font, px, py, 140, 12, tr("name"));
        nameBox.setMaxLength(64);
        nameBox.setValue(name);
        nameBox.setResponder(s -> name = s);
        addRenderableWidget(nameBox);
        btn(tr("save"), px, py + 16, 69, this::save);
        btn(tr("load"), px + 71, py + 16, 69, () -> minecraft.setScreen(new CartLoadScreen(this)));
        btn(tr("stamp"), px, py + 32, 69, this::stamp);
        btn(tr("unstamp"), px + 71, py + 32, 69,
                () -> PacketDistributor.sendToServer(new StampCarItemPacket(StampCarItemPacket.CLEAR)));

        // The current tool's button is greyed out to mark it. A new tool drops a half-made corner and
        // any mirror preview; the selection stays for the shift buttons.
        Tool[] tools = Tool.values();
        for (int i = 0; i < tools.length; i++) {
            Tool t = tools[i];
            btn(tr("tool." + t.name().toLowerCase(Locale.ROOT)), 2, 2 + i * 13, 66, () -> {
                tool = t;
                corner = null;
                mirrorSource = null;
            }).active = tool != t;
        }
        int y = 4 + tools.length * 13;
        // Seat facing is the facing of the next seat; Drive turns the design's drive direction only,
        // the cells stay where they are.
        btn(tr("seat_facing." + FACINGS[seatFacing]), 2, y, 66, () -> seatFacing = (seatFacing + 1) & 3);
        btn(tr("drive." + FACINGS[design.forward()]), 2, y + 14, 66,
                () -> apply(design.withForward(design.forward() + 1)));
        y += 28;
        btn(Component.literal("◀X"), 2, y, 21, () -> shift(-1, 0, 0));
        btn(Component.literal("▶X"), 24, y, 21, () -> shift(1, 0, 0));
        btn(Component.literal("½").withStyle(halfShift ? ChatFormatting.GREEN : ChatFormatting.GRAY), 46, y, 22,
                () -> halfShift = !halfShift);
        btn(Component.literal("▼Y"), 2, y + 14, 21, () -> shift(0, -1, 0));
        btn(Component.literal("▲Y"), 24, y + 14, 21, () -> shift(0, 1, 0));
        btn(Component.literal("◀Z"), 2, y + 28, 21, () -> shift(0, 0, -1));
        btn(Component.literal("▶Z"), 24, y + 28, 21, () -> shift(0, 0, 1));
        btn(tr("axis", bearingAxis.name()), 2, y + 42, 32, this::cycleAxis);
        btn(tr("flip"), 36, y + 42, 32, () -> editBearing(b -> b.withFlipped(!b.flipped())));

        // Palette: R, G, B, A sliders for the brush colour, swatches below (drawn in renderBg).
        String[] ch = {"R", "G", "B", "A"};
        int[] shifts = {16, 8, 0, 24};
        for (int i = 0; i < 4; i++) {
            addRenderableWidget(new ChannelSlider(rx, 2 + i * 14, 176, shifts[i], ch[i]));
        }

        // Previews and the hitbox / link nudges, at the bottom left, clear of the inventory slots.
        int by = height - 28, bx = 2;
        btn(toggle("track", showTrack), bx, by, 34, () -> showTrack = !showTrack);
        // The type button steps through every coaster type for the preview track.
        btn(Component.translatable(design.previsType().translationKey()), bx + 36, by, 80, () -> {
            CoasterType[] types = CoasterType.values();
            apply(design.withPrevis(types[(design.previsType().ordinal() + 1) % types.length], design.previsInverted()));
        });
        btn(toggle("inverted", design.previsInverted()), bx + 118, by, 24,
                () -> apply(design.withPrevis(design.previsType(), !design.previsInverted())));
        btn(toggle("box", showBox), bx + 144, by, 30, () -> showBox = !showBox);
        btn(toggle("link", showLink), bx + 176, by, 30, () -> showLink = !showLink);
        by += 14;
        // Second row: pick a pad face (the picked one greyed out), nudge it, then the link spacing.
        for (int f = 0; f < 6; f++) {
            int face = f;
            btn(Component.literal(BOX_FACES[f]), bx + f * 16, by, 16, () -> boxFace = face).active = boxFace != f;
        }
        btn(Component.literal("−"), bx + 98, by, 14, () -> apply(design.nudgeBoxFace(boxFace, -1)));
        btn(Component.literal("+"), bx + 112, by, 14, () -> apply(design.nudgeBoxFace(boxFace, 1)));
        btn(tr("link_less"), bx + 130, by, 38, () -> apply(design.nudgeLink(-1)));
        btn(tr("link_more"), bx + 170, by, 38, () -> apply(design.nudgeLink(1)));
    }

    /** A 12-pixel button whose press also rebuilds the widgets, so every label follows the state. */
    private Button btn(Component label, int x, int y, int w, Runnable action) {
        return addRenderableWidget(Button.builder(label, b -> {
            action.run();
            rebuildWidgets();
        }).bounds(x, y, w, 12).build());
    }

    /** A translatable text under the screen's key prefix. */
    private static MutableComponent tr(String key, Object... args) {
        return Component.translatable(K + key, args);
    }

    /** A toggle's label: green when on, grey when off. */
    private static Component toggle(String key, boolean on) {
        return tr(key).withStyle(on ? ChatFormatting.GREEN : ChatFormatting.GRAY);
    }

    // ----- editing -----

    /**
     * Makes {@code next} the design, as one undo step. It also ends a run of slider edits, so the
     * next slider edit starts a new step.
     */
    private void apply(CartDesign next) {
        paletteEdit = false;
        // The design methods return the same object when an edit changes nothing; no step then.
        if (next == design) return;
        push();
        design = next;
        dirty = true;
    }

    /** Keeps the current design as an undo step, dropping the oldest past UNDO_DEPTH. */
    private void push() {
        undo.push(design);
        if (undo.size() > UNDO_DEPTH) undo.removeLast();
    }

    /** Ctrl+Z: goes back one step, and rebuilds the widgets so labels and sliders show it. */
    private void undo() {
        if (undo.isEmpty()) return;
        design = undo.pop();
        paletteEdit = false;
        dirty = true;
        // The restored palette may be shorter than the one the brush pointed into.
        brush = Math.min(brush, design.palette().length);
        rebuildWidgets();
    }

    /**
     * Sends the design, renamed to the name box's text, to the server's library. False, with a
     * status message, when the name is not a file-safe one (letters, digits, _ and -).
     */
    private boolean save() {
        if (!CartDesignIO.validName(name)) {
            status = tr("bad_name");
            return false;
        }
        design = design.renamed(name);
        PacketDistributor.sendToServer(new SaveCartDesignPacket(design));
        dirty = false;
        status = tr("saved", name);
        return true;
    }

    /** Stamps the open design onto the cars in the slot, saving it first when it is not in the library as it stands. */
    private void stamp() {
        // A design with edits, a new name, or a name neither in the library nor a preset is saved
        // first; a refused save stamps nothing.
        if ((dirty || !name.equals(design.name()) || ClientCartDesigns.get(name) == null) && !save()) return;
        PacketDistributor.sendToServer(new StampCarItemPacket(name));
    }

    /**
     * A shift button. Without a selection the content moves against the origin, by whole cells or,
     * with ½, half cells. With one, the selected cells move by whole cells and the selection goes
     * with them.
     */
    private void shift(int dx, int dy, int dz) {
        if (selLo == null) {
            apply(halfShift ? design.shiftedHalf(dx, dy, dz) : design.shifted(dx, dy, dz));
            return;
        }
        CartDesign.RegionMove m = design.moveRegion(selLo[0], selLo[1], selLo[2], selHi[0], selHi[1], selHi[2],
                dx, dy, dz, MAX);
        // Nothing to move, such as an empty selection or one off the canvas.
        if (m.design() == design) return;
        apply(m.design());
        // The selection follows the moved cells, plus any growth of the canvas toward negative coordinates.
        int[] d = {dx + m.shiftX(), dy + m.shiftY(), dz + m.shiftZ()};
        for (int a = 0; a < 3; a++) {
            selLo[a] += d[a];
            selHi[a] += d[a];
        }
    }

    /** The bearing anchored at bearingSel, or null when none is selected or it has gone. */
    private CartDesign.Bearing selectedBearing() {
        if (bearingSel == null) return null;
        for (CartDesign.Bearing b : design.bearings()) {
            if (b.x() == bearingSel[0] && b.y() == bearingSel[1] && b.z() == bearingSel[2]) return b;
        }
        return null;
    }

    /** Replaces the selected bearing with {@code edit} of it; does nothing with none selected. */
    private void editBearing(UnaryOperator<CartDesign.Bearing> edit) {
        CartDesign.Bearing b = selectedBearing();
        if (b != null) apply(design.withBearingAdded(edit.apply(b)));
    }

    /**
     * The Axis button: steps the axis new bearings get (X, Y, Z, X ...) and gives it to the
     * selected bearing. The step starts from the button's axis, not the selected bearing's.
     */
    private void cycleAxis() {
        bearingAxis = CartDesign.Axis.values()[(bearingAxis.ordinal() + 1) % 3];
        editBearing(b -> b.withAxis(bearingAxis));
    }

    /** One click of the current tool on the picked cell. Button 1 (right) places, 0 (left) removes, 2 (middle) turns a seat. */
    private void click(int button, VoxelPick.Hit h) {
        if (h == null) return;
        boolean place = button == 1, remove = button == 0;
        // hc is the cell the ray stopped on (removes and recolours act there), pc the empty cell in
        // front of it (placing goes there). On a miss both are the cell where the ray entered.
        int[] hc = {h.hx(), h.hy(), h.hz()}, pc = {h.px(), h.py(), h.pz()};
        switch (tool) {
            case PAINT -> {
                // A place cell outside the grid grows the canvas toward it. Removing needs a voxel
                // actually hit, not the cell a miss ends in.
                if (place) {
                    applyGrown(design.placeGrowing(pc[0], pc[1], pc[2], brush, MAX));
                } else if (remove && h.hitVoxel()) {
                    apply(design.withVoxel(hc[0], hc[1], hc[2], 0));
                }
            }
            case FILL -> {
                // Recolours the voxels of the hit colour connected to the hit one.
                if (place && h.hitVoxel()) apply(design.floodFillRecolor(hc[0], hc[1], hc[2], brush));
            }
            case BOX -> {
                if (!place && !remove) return;
                // The first click sets a corner and the second, with the same button, fills or
                // clears the box between. A click with the other button starts a new corner.
                int[] c = place ? pc : hc;
                if (corner == null || cornerPlace != place) {
                    corner = c;
                    cornerPlace = place;
                    return;
                }
                if (place) {
                    applyGrown(design.placeGrowingClipped(cuboid(corner, c), brush, MAX));
                } else {
                    apply(design.clearBox(corner[0], corner[1], corner[2], c[0], c[1], c[2]));
                }
                corner = null;
            }
            case CIRCLE -> {
                // The circle lies flat on the face that was hit, across that face's axis; Shift
                // makes it a ring instead of a disc.
                int axis = h.nx() != 0 ? 0 : h.ny() != 0 ? 1 : 2;
                boolean disc = !hasShiftDown();
                if (place) {
                    applyGrown(design.placeGrowingClipped(CartDesign.voxelCircle(pc[0], pc[1], pc[2], radius, axis, disc), brush, MAX));
                } else if (remove) {
                    apply(design.clearCells(CartDesign.voxelCircle(hc[0], hc[1], hc[2], radius, axis, disc)));
                }
            }
            case WAND -> {
                if (!h.hitVoxel()) return;
                // Remove clears the hit face's same-colour patch; place builds one layer out from it.
                int[][] cells = design.contiguousFace(hc[0], hc[1], hc[2], h.nx(), h.ny(), h.nz());
                if (remove) {
                    apply(design.clearCells(cells));
                } else if (place) {
                    for (int[] c : cells) {
                        c[0] += h.nx();
                        c[1] += h.ny();
                        c[2] += h.nz();
                    }
                    applyGrown(design.placeGrowingClipped(cells, brush, MAX));
                }
            }
            case MIRROR -> {
                if (!h.hitVoxel()) return;
                // The hit is in the shown design's cells, which a preview may have widened, so the
                // sides are judged on it too.
                CartDesign shown = shown();
                int axis2 = Math.round(2f * shown.originX());
                boolean left = shown.isSourceX(h.hx(), axis2, true);
                if (!left && !shown.isDestX(h.hx(), axis2, true)) return;   // on the centre plane
                // The first click picks the side to keep and previews the result; a click on the
                // other side applies it.
                if (mirrorSource == null || mirrorSource == left) {
                    mirrorSource = left;
                } else {
                    apply(design.mirroredAboutOriginX(mirrorSource, MAX));
                    mirrorSource = null;
                }
            }
            case SELECT -> {
                // Two place clicks span the selection between two hit cells; remove drops it.
                if (remove) {
                    corner = selLo = selHi = null;
                } else if (place) {
                    if (corner == null) {
                        corner = hc;
                        return;
                    }
                    selLo = new int[] {Math.min(corner[0], hc[0]), Math.min(corner[1], hc[1]), Math.min(corner[2], hc[2])};
                    selHi = new int[] {Math.max(corner[0], hc[0]), Math.max(corner[1], hc[1]), Math.max(corner[2], hc[2])};
                    corner = null;
                }
            }
            case SEAT -> {
                // A seat is no voxel, so the ray passes through it: the cell in front of the hit is
                // looked at first. A new seat must fit in the grid, which does not grow for it.
                int[] s = design.seatAt(pc[0], pc[1], pc[2]) != null ? pc : hc;
                CartDesign.Seat seat = design.seatAt(s[0], s[1], s[2]);
                if (place && design.inBounds(pc[0], pc[1], pc[2])) {
                    apply(design.withSeat(pc[0], pc[1], pc[2], seatFacing));
                } else if (remove && seat != null) {
                    apply(design.withoutSeatAt(s[0], s[1], s[2]));
                } else if (button == 2 && seat != null) {
                    // The middle button turns the seat a quarter.
                    apply(design.withSeat(s[0], s[1], s[2], seat.facing() + 1));
                }
            }
            case BEARING -> {
                // A click on a bearing selects it (and remove deletes it); place on free space inside
                // the grid adds one with the current diameter and axis and selects that.
                CartDesign.Bearing b = h.hitBearing() ? design.bearingAt(hc[0], hc[1], hc[2]) : null;
                if (b != null) {
                    bearingSel = new int[] {b.x(), b.y(), b.z()};
                    if (remove) apply(design.withoutBearingAt(hc[0], hc[1], hc[2]));
                } else if (place && design.inBounds(pc[0], pc[1], pc[2])) {
                    apply(design.withBearingAdded(new CartDesign.Bearing(pc[0], pc[1], pc[2], bearingDia, false, bearingAxis)));
                    bearingSel = pc;
                }
            }
        }
    }

    /**
     * Makes current a design that a place grew. Growth toward negative coordinates moves every cell
     * and the origin by the same whole cells, so the marked cells follow the origin's move.
     */
    private void applyGrown(CartDesign next) {
        offsetMarks(Math.round(next.originX() - design.originX()), Math.round(next.originY() - design.originY()),
                Math.round(next.originZ() - design.originZ()));
        apply(next);
    }

    /** Moves the selection, the first corner and the selected bearing by the given cells. */
    private void offsetMarks(int dx, int dy, int dz) {
        int[] d = {dx, dy, dz};
        for (int[] c : new int[][] {selLo, selHi, corner, bearingSel}) {
            if (c == null) continue;
            for (int a = 0; a < 3; a++) c[a] += d[a];
        }
    }

    /** Every cell of the box between corners {@code a} and {@code b}, both included, in any order. */
    private static int[][] cuboid(int[] a, int[] b) {
        List<int[]> out = new ArrayList<>();
        for (int x = Math.min(a[0], b[0]); x <= Math.max(a[0], b[0]); x++) {
            for (int y = Math.min(a[1], b[1]); y <= Math.max(a[1], b[1]); y++) {
                for (int z = Math.min(a[2], b[2]); z <= Math.max(a[2], b[2]); z++) {
                    out.add(new int[] {x, y, z});
                }
            }
        }
        return out.toArray(new int[0][]);
    }

    // ----- input -----

    private boolean inView(double mx, double my) {
        return mx >= vx0 && mx < vx1 && my >= vy0 && my < vy1;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Focus leaves the name box, so the keys reach the editor again.
        if (inView(mx, my)) {
            setFocused(null);
            pressInView = true;
            dragged = false;
            pressX = mx;
            pressY = my;
            return true;
        }
        // The swatch under the mouse, if any: 16 a row, the "+" cell last while the palette has room.
        // It is tested before the widgets, so it wins where it overlaps one.
        int[] pal = design.palette();
        int col = (int) Math.floor((mx - rx) / SWATCH), row = (int) Math.floor((my - swatchTop()) / SWATCH);
        int i = row * 16 + col;
        if (col >= 0 && col < 16 && row >= 0 && i <= pal.length && i < CartDesign.MAX_PALETTE) {
            if (i == pal.length) {   // the "+" swatch adds a copy of the brush colour
                int[] p = Arrays.copyOf(pal, pal.length + 1);
                p[pal.length] = pal[brush - 1];
                apply(design.withPalette(p));
            }
            brush = i + 1;
            rebuildWidgets();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!pressInView) return super.mouseDragged(mx, my, button, dx, dy);
        // Past 3 pixels from the press it is a drag for good: it turns the view and the release
        // edits nothing.
        if (Math.abs(mx - pressX) + Math.abs(my - pressY) > 3) dragged = true;
        if (dragged) {
            yaw += (float) dx;
            // Short of straight up or down, where the view would turn over.
            pitch = Math.max(-89f, Math.min(89f, pitch + (float) dy));
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (!pressInView) return super.mouseReleased(mx, my, button);
        pressInView = false;
        if (!dragged) click(button, pickAt(mx, my));
        return true;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (!inView(mx, my)) return super.mouseScrolled(mx, my, sx, sy);
        // One step a notch, whatever the wheel's delta. In the view the wheel sets the circle radius
        // (1 to 16), a bearing's diameter (1 to 64) with the Bearing tool over one, or else the zoom.
        int step = (int) Math.signum(sy);
        if (step == 0) return true;
        VoxelPick.Hit h = pickAt(mx, my);
        CartDesign.Bearing b = h != null && h.hitBearing() ? design.bearingAt(h.hx(), h.hy(), h.hz()) : null;
        if (tool == Tool.CIRCLE) {
            radius = Math.max(1, Math.min(16, radius + step));
            status = tr("radius", radius);
        } else if (tool == Tool.BEARING && b != null) {
            bearingDia = Math.max(1, Math.min(64, b.diameter() + step));
            bearingSel = new int[] {b.x(), b.y(), b.z()};
            apply(design.withBearingAdded(b.withDiameter(bearingDia)));
            status = tr("diameter", bearingDia);
        } else {
            // 10 % a notch, from 0.3 to 6 times the fitted size.
            zoom = Math.max(0.3f, Math.min(6f, zoom * (step > 0 ? 1.1f : 1f / 1.1f)));
        }
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Escape always closes, even from the name box.
        if (key == GLFW.GLFW_KEY_ESCAPE) return super.keyPressed(key, scan, mods);
        // The name box takes every key while focused, so typing never closes the screen (E) or edits the car.
        if (nameBox.isFocused()) {
            nameBox.keyPressed(key, scan, mods);
            return true;
        }
        if (hasControlDown() && key == GLFW.GLFW_KEY_Z) {
            undo();
            return true;
        }
        if (hasControlDown() && key == GLFW.GLFW_KEY_S) {
            save();
            return true;
        }
        // Delete clears the selected cells; the selection itself stays.
        if (key == GLFW.GLFW_KEY_DELETE && selLo != null) {
            apply(design.clearBox(selLo[0], selLo[1], selLo[2], selHi[0], selHi[1], selHi[2]));
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    // ----- view -----

    /** The design as shown: the mirror preview while one is armed. */
    private CartDesign shown() {
        return mirrorSource == null ? design : design.mirroredAboutOriginX(mirrorSource, MAX);
    }

    /**
     * Sets the view for {@code d}: the grid turned by yaw about its y axis, then tilted by pitch,
     * about its centre, and scaled so the longest side spans 1/1.8 of the view's shorter side at
     * zoom 1.
     */
    private void setupView(CartDesign d) {
        view = new Quaternionf().rotateX((float) Math.toRadians(pitch)).rotateY((float) Math.toRadians(yaw));
        mid = new Vector3f(d.sizeX() / 2f, d.sizeY() / 2f, d.sizeZ() / 2f);
        float span = Math.max(d.sizeX(), Math.max(d.sizeY(), d.sizeZ())) * 1.8f;
        scale = Math.min(vx1 - vx0, vy1 - vy0) / span * zoom;
        ccx = (vx0 + vx1) / 2f;
        ccy = (vy0 + vy1) / 2f;
    }

    /** The cell under the mouse: an orthographic ray from in front of the view, in grid units. */
    private VoxelPick.Hit pickAt(double mx, double my) {
        if (!inView(mx, my)) return null;
        CartDesign d = shown();
        setupView(d);
        // The ray starts 500 cells toward the viewer, in front of any grid, and points into the
        // screen. Screen y runs down, the grid's y up.
        Quaternionf inv = new Quaternionf(view).conjugate();
        Vector3f o = inv.transform(new Vector3f((float) (mx - ccx) / scale, (float) -(my - ccy) / scale, 500f)).add(mid);
        Vector3f dir = inv.transform(new Vector3f(0f, 0f, -1f));
        return VoxelPick.pick(d, o.x, o.y, o.z, dir.x, dir.y, dir.z);
    }

    /** Screen x, y and view depth (larger = nearer) of a grid point. */
    private float[] project(float x, float y, float z) {
        Vector3f v = view.transform(new Vector3f(x - mid.x, y - mid.y, z - mid.z));
        return new float[] {ccx + v.x * scale, ccy - v.y * scale, v.z};
    }

    /** Adds the face through four grid points, at the mean depth of its corners. */
    private void quad(List<Face> out, int argb, float[][] pts) {
        float[] xs = new float[4], ys = new float[4];
        float depth = 0f;
        for (int k = 0; k < 4; k++) {
            float[] s = project(pts[k][0], pts[k][1], pts[k][2]);
            xs[k] = s[0];
            ys[k] = s[1];
            depth += s[2] / 4f;
        }
        out.add(new Face(depth, xs, ys, argb));
    }

    /** A box in grid units with the faces in {@code mask} (pad order), each shaded by its normal; back faces skipped. */
    private void box(List<Face> out, float[] lo, float[] hi, int argb, int mask) {
        for (int f = 0; f < 6; f++) {
            if ((mask >> f & 1) == 0) continue;
            int[] n = NORMALS[f];
            if (view.transform(new Vector3f(n[0], n[1], n[2])).z <= 0f) continue;
            // a is the face's axis and u, v the other two; the corners go round the face.
            int a = f / 2, u = (a + 1) % 3, v = (a + 2) % 3;
            float[][] pts = new float[4][3];
            for (int k = 0; k < 4; k++) {
                pts[k][a] = (f & 1) == 0 ? lo[a] : hi[a];
                pts[k][u] = k == 1 || k == 2 ? hi[u] : lo[u];
                pts[k][v] = k >= 2 ? hi[v] : lo[v];
            }
            // A fixed light: tops full, x sides 0.8, z sides 0.68, bottoms 0.55.
            float shade = a == 1 ? (n[1] > 0 ? 1f : 0.55f) : a == 0 ? 0.8f : 0.68f;
            quad(out, shaded(argb, shade), pts);
        }
    }

    /** {@code argb} with red, green and blue scaled by {@code f}; alpha is kept. */
    private static int shaded(int argb, float f) {
        return (argb & 0xFF000000) | Math.round((argb >> 16 & 0xFF) * f) << 16
                | Math.round((argb >> 8 & 0xFF) * f) << 8 | Math.round((argb & 0xFF) * f);
    }

    /** A one-pixel screen line between two grid points. */
    private void seg(List<Face> out, float[] a, float[] b, int argb) {
        float[] p = project(a[0], a[1], a[2]), q = project(b[0], b[1], b[2]);
        float dx = q[0] - p[0], dy = q[1] - p[1], len = (float) Math.sqrt(dx * dx + dy * dy);
        // A line seen end on projects to a point and is skipped. The quad is the line widened half a
        // pixel to each side.
        if (len < 1e-3f) return;
        float nx = -dy / len * 0.5f, ny = dx / len * 0.5f;
        out.add(new Face(0f, new float[] {p[0] + nx, q[0] + nx, q[0] - nx, p[0] - nx},
                new float[] {p[1] + ny, q[1] + ny, q[1] - ny, p[1] - ny}, argb));
    }

    /** The twelve edges of a box in grid units: for each axis, the four edges running along it. */
    private void outline(List<Face> out, float[] lo, float[] hi, int argb) {
        for (int a = 0; a < 3; a++) {
            int u = (a + 1) % 3, v = (a + 2) % 3;
            for (int i = 0; i < 4; i++) {
                float[] s = new float[3];
                s[u] = (i & 1) == 0 ? lo[u] : hi[u];
                s[v] = (i & 2) == 0 ? lo[v] : hi[v];
                s[a] = lo[a];
                float[] e = s.clone();
                e[a] = hi[a];
                seg(out, s, e, argb);
            }
        }
    }

    /** The low corner of cell {@code c}. */
    private static float[] f3(int[] c) {
        return new float[] {c[0], c[1], c[2]};
    }

    /** The high corner of cell {@code c}. */
    private static float[] f3p1(int[] c) {
        return new float[] {c[0] + 1, c[1] + 1, c[2] + 1};
    }

    /** Draws the shown design and its overlays in the view: faces back to front, then lines on top. */
    private void drawCanvas(GuiGraphics g) {
        CartDesign d = shown();
        setupView(d);
        // The partition is rebuilt only for a new design object, i.e. after an edit.
        if (partitionOf != design) {
            partitionOf = design;
            partition = CartSpinPartition.of(design);
        }
        // Cells that seize the spin are drawn red. Not during a mirror preview: the partition is of
        // the edited design, whose cells the preview may have moved.
        Set<Long> problems = new HashSet<>();
        if (partition != null && partition.seized() && mirrorSource == null) {
            for (int[] c : partition.problemCells()) {
                problems.add(key(c[0], c[1], c[2]));
            }
        }

        List<Face> faces = new ArrayList<>();
        for (int y = 0; y < d.sizeY(); y++) {
            for (int z = 0; z < d.sizeZ(); z++) {
                for (int x = 0; x < d.sizeX(); x++) {
                    int argb = d.argbAt(x, y, z);
                    // Empty, or fully transparent.
                    if (argb >>> 24 == 0) continue;
                    // Hidden faces are left out: against an opaque neighbour, or translucent on translucent.
                    int mask = 0;
                    for (int f = 0; f < 6; f++) {
                        if (d.faceVisible(x, y, z, NORMALS[f][0], NORMALS[f][1], NORMALS[f][2])) mask |= 1 << f;
                    }
                    box(faces, new float[] {x, y, z}, new float[] {x + 1, y + 1, z + 1},
                            problems.contains(key(x, y, z)) ? PROBLEM : argb, mask);
                }
            }
        }
        for (CartDesign.Seat s : d.seats()) {
            box(faces, new float[] {s.x(), s.y(), s.z()}, new float[] {s.x() + 1, s.y() + 1, s.z() + 1}, SEAT, 0x3F);
            float[] lo = {s.x(), s.y() + 1, s.z()}, hi = {s.x() + 1, s.y() + 3, s.z() + 1};
            switch (s.facing()) {   // backrest opposite the facing; grid +x is the car's left
                case CartDesign.FACE_FORWARD -> lo[2] = hi[2] - 0.25f;
                case CartDesign.FACE_BACK -> hi[2] = lo[2] + 0.25f;
                case CartDesign.FACE_RIGHT -> lo[0] = hi[0] - 0.25f;
                default -> hi[0] = lo[0] + 0.25f;
            }
            box(faces, lo, hi, SEAT_BACK, 0x3F);
        }
        for (CartDesign.Bearing b : d.bearings()) {
            int a = b.axis().ordinal();
            for (int[] c : CartDesignRenderer.footprint(b)) {
                // Each plate cell: the locked half grey, the half on the free side amber.
                float[] lo = f3(c), hi = f3p1(c), cutLo = lo.clone(), cutHi = hi.clone();
                cutHi[a] -= 0.5f;
                cutLo[a] += 0.5f;
                boolean freePos = b.freeSide() == 1;
                box(faces, lo, cutHi, freePos ? PLATE_LOCKED : PLATE_FREE, 0x3F);
                box(faces, cutLo, hi, freePos ? PLATE_FREE : PLATE_LOCKED, 0x3F);
            }
        }
        if (showTrack) {
            // Rebuilt only for a new shown design. The piece runs along the drive axis, 16 cells
            // longer than the grid.
            if (previsOf != d) {
                previsOf = d;
                boolean alongZ = (d.forward() & 1) == 0;
                // The rail top sits at the car origin (FLOOR_Y above the origin cell); inverted raises it over the car.
                float railY = d.previsInverted() ? d.sizeY() : d.originY() + CartDesign.FLOOR_Y / CartDesign.VOXEL_SIZE;
                previs = TrackPrevisBuilder.build(d.previsType(), d.previsInverted(), d.originX(), railY, d.originZ(),
                        alongZ, (alongZ ? d.sizeZ() : d.sizeX()) + 16);
            }
            for (TrackPrevisBuilder.PrevisQuad q : previs) {
                float[][] pts = new float[4][];
                for (int k = 0; k < 4; k++) {
                    pts[k] = new float[] {q.xs()[k], q.ys()[k], q.zs()[k]};
                }
                quad(faces, q.color(), pts);
            }
        }
        // Far faces first, so nearer ones paint over them.
        faces.sort(Comparator.comparingDouble(Face::depth));

        // Overlays, always on top.
        List<Face> lines = new ArrayList<>();
        // White: the place cell under the mouse, the empty one in front of the hit.
        if (hover != null) {
            outline(lines, f3(new int[] {hover.px(), hover.py(), hover.pz()}),
                    f3p1(new int[] {hover.px(), hover.py(), hover.pz()}), 0xFFFFFFFF);
        }
        // Yellow: the Box or Select box from its first corner to the mouse, in the same kind of
        // cell as that corner (cornerPlace may be left over from a Box, hence the tool check).
        if (corner != null && hover != null) {
            int[] c = {hover.hx(), hover.hy(), hover.hz()};
            if (cornerPlace && tool == Tool.BOX) c = new int[] {hover.px(), hover.py(), hover.pz()};
            int[] lo = {Math.min(c[0], corner[0]), Math.min(c[1], corner[1]), Math.min(c[2], corner[2])};
            int[] hi = {Math.max(c[0], corner[0]), Math.max(c[1], corner[1]), Math.max(c[2], corner[2])};
            outline(lines, f3(lo), f3p1(hi), 0xFFFFE040);
        }
        // Cyan: the selection.
        if (selLo != null) outline(lines, f3(selLo), f3p1(selHi), 0xFF40E0FF);
        float ox = d.originX(), oy = d.originY(), oz = d.originZ();
        if (showBox) {
            // Red: the hitbox, the content with its pads; an empty design has none.
            float[] gb = d.paddedGridBounds();
            if (gb != null) {
                outline(lines, new float[] {gb[0], gb[2], gb[4]}, new float[] {gb[1], gb[3], gb[5]}, 0xFFFF3030);
            }
        }
        boolean alongZ = (d.forward() & 1) == 0;
        if (showLink) {
            // Green: the link spacing along the drive axis, centred on the origin.
            float half = d.linkSpacing() / CartDesign.VOXEL_SIZE / 2f;
            seg(lines, alongZ ? new float[] {ox, oy, oz - half} : new float[] {ox - half, oy, oz},
                    alongZ ? new float[] {ox, oy, oz + half} : new float[] {ox + half, oy, oz}, 0xFF30FF30);
        }
        // Drive direction: forward is grid -z, right is grid -x (the grid's +x is the car's left).
        int[][] drive = {{0, 0, -1}, {-1, 0, 0}, {0, 0, 1}, {1, 0, 0}};
        int[] dv = drive[d.forward()];
        float reach = (alongZ ? d.sizeZ() : d.sizeX()) / 2f + 2f;
        seg(lines, new float[] {ox, oy, oz}, new float[] {ox + dv[0] * reach, oy, oz + dv[2] * reach}, 0xFFFFA030);
        if (tool == Tool.MIRROR) {
            // Magenta: the mirror plane, x = originX across the whole grid.
            float[][] c = {{ox, 0, 0}, {ox, d.sizeY(), 0}, {ox, d.sizeY(), d.sizeZ()}, {ox, 0, d.sizeZ()}};
            for (int i = 0; i < 4; i++) {
                seg(lines, c[i], c[(i + 1) % 4], 0xFFFF40FF);
            }
        }

        // Drawn now, inside the clip, before the clip is lifted.
        g.enableScissor(vx0, vy0, vx1, vy1);
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f m = g.pose().last().pose();
        emit(vc, m, faces);
        emit(vc, m, lines);
        g.flush();
        g.disableScissor();
    }

    /** Sends quads in the GUI's winding (whatever their projected winding), back to front as listed. */
    private static void emit(VertexConsumer vc, Matrix4f m, List<Face> faces) {
        for (Face f : faces) {
            float[] xs = f.xs(), ys = f.ys();
            int c = f.argb();
            // The sign of the first triangle's area gives the projected winding; a quad wound the
            // other way is sent in reverse order.
            float area = (xs[1] - xs[0]) * (ys[2] - ys[0]) - (ys[1] - ys[0]) * (xs[2] - xs[0]);
            for (int k = 0; k < 4; k++) {
                int i = area < 0 ? k : 3 - k;
                vc.addVertex(m, xs[i], ys[i], 0f).setColor(c >> 16 & 0xFF, c >> 8 & 0xFF, c & 0xFF, c >>> 24);
            }
        }
    }

    /** A cell packed into one long, 21 bits an axis, for the problem-cell set. */
    private static long key(int x, int y, int z) {
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
    }

    /** Top of the swatch grid, just under the four slider rows. */
    private int swatchTop() {
        return 2 + 4 * 14;
    }

    // ----- drawing -----

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mx, int my) {
        // The car slot and the inventory, then the view and the palette.
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0202024);
        for (Slot s : menu.slots) {
            g.fill(leftPos + s.x - 1, topPos + s.y - 1, leftPos + s.x + 17, topPos + s.y + 17, 0xFF555560);
            g.fill(leftPos + s.x, topPos + s.y, leftPos + s.x + 16, topPos + s.y + 16, 0xFF8B8B8B);
        }
        g.fill(vx0, vy0, vx1, vy1, 0xFF1B1D22);
        hover = pickAt(mx, my);
        drawCanvas(g);

        int[] pal = design.palette();
        int top = swatchTop();
        // The same grid mouseClicked reads: the "+" cell after the last colour while there is room,
        // and the brush colour outlined in white.
        for (int i = 0; i <= pal.length && i < CartDesign.MAX_PALETTE; i++) {
            int x = rx + i % 16 * SWATCH, y = top + i / 16 * SWATCH;
            if (i == pal.length) {
                g.drawString(font, "+", x + 2, y + 1, 0xFFFFFFFF);
                continue;
            }
            g.fill(x, y, x + SWATCH - 1, y + SWATCH - 1, pal[i]);
            if (i == brush - 1) g.renderOutline(x - 1, y - 1, SWATCH + 1, SWATCH + 1, 0xFFFFFFFF);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        // No title or inventory label: the panel is packed around the editor.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        super.render(g, mx, my, partialTick);
        g.drawString(font, status, vx0 + 3, vy0 + 3, 0xFFFFFFFF);
        // Under the status line, why no part of the car will spin.
        if (partition != null && partition.seized()) {
            g.drawString(font, tr("seized", partition.issue()), vx0 + 3, vy0 + 14, 0xFFFF5050);
        }
        renderTooltip(g, mx, my);
    }

    /** One colour channel of the brush's palette entry; consecutive edits share one undo step. */
    private final class ChannelSlider extends AbstractSliderButton {
        private final int shift;
        private final String label;

        /** {@code shift} is the channel's bit offset in the ARGB colour; the slider starts at its value. */
        ChannelSlider(int x, int y, int w, int shift, String label) {
            super(x, y, w, 12, Component.empty(), (design.palette()[brush - 1] >>> shift & 0xFF) / 255.0);
            this.shift = shift;
            this.label = label;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal(label + ": " + Math.round(value * 255)));
        }

        @Override
        protected void applyValue() {
            // A new palette array, since designs share theirs with the undo steps.
            int[] p = design.palette().clone();
            p[brush - 1] = p[brush - 1] & ~(0xFF << shift) | (int) Math.round(value * 255) << shift;
            // Only the first edit of a run pushes an undo step; apply and undo end the run.
            if (!paletteEdit) push();
            paletteEdit = true;
            design = design.withPalette(p);
            dirty = true;
        }
    }
}
