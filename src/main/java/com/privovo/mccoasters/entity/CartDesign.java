package com.privovo.mccoasters.entity;

import com.privovo.mccoasters.track.CoasterType;

import io.netty.handler.codec.DecoderException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.joml.Vector3f;

/**
 * The immutable data model of one cart designer design.
 *
 * <p>Voxels are indexed palette bytes: {@code 0} = empty, otherwise palette index + 1,
 * stored in a {@code sizeX * sizeY * sizeZ} byte array with index
 * {@code (y * sizeZ + z) * sizeX + x}.
 *
 * <p>The palette itself is <b>packed ARGB ints</b> (alpha in the high byte, then R, G, B).
 * A fully-opaque colour has alpha {@code 0xFF}; a translucent one has its alpha below that.
 *
 * <p>Cart-local model space is the designer's grid: {@code -X} is LEFT, {@code -Z} is
 * FORWARD (see {@link #faceLookCartLocal}).
 */
public record CartDesign(
        String name,
        int sizeX, int sizeY, int sizeZ,
        int[] palette,
        byte[] voxels,
        List<Seat> seats,
        int forward,   // 0..3 — grid direction the cart drives toward (defaults to FORWARD)
        // The cart's pivot, in fractional grid coords. Default is the grid centre on X/Z and the grid floor on Y.
        float originX, float originY, float originZ,
        // The cart's coaster preset for the preview, plus whether it rides inverted.
        CoasterType previsType,
        boolean previsInverted,
        // Per-face box padding in half-cells, axis-split [-X,+X,-Y,+Y,-Z,+Z]. Shrinks or expands the collision box
        // around the filled content. All-zero = the content hull.
        int[] boxPad,
        // Link spacing trim in half-cell steps on top of the automatic spacing (defaults 0).
        int linkPad,
        // Optional rotating bearings, empty by default. At most {@link #MAX_BEARINGS}, each inside the grid.
        List<Bearing> bearings) {

    public static final int MAX_BEARINGS = 8;   // hard sanity cap on a cart's bearing list

    /**
     * Pads count half-cells, so ±64 is ±32 cells or ±4 blocks at VOXEL_SIZE.
     */
    public static final int BOX_PAD_MIN  = -64;
    public static final int BOX_PAD_MAX  = 64;
    /**
     * ±128 half-cell steps is ±8 blocks of link trim.
     */
    public static final int LINK_PAD_MIN = -128;
    public static final int LINK_PAD_MAX = 128;
    /**
     * These values match faceLookCartLocal: FORWARD is -Z, RIGHT is +X, BACK is +Z and LEFT is -X.
     */
    public static final int FACE_FORWARD = 0;
    public static final int FACE_RIGHT   = 1;
    public static final int FACE_BACK    = 2;
    public static final int FACE_LEFT    = 3;

    public static final int DEFAULT_X = 12;
    public static final int DEFAULT_Y = 8;
    public static final int DEFAULT_Z = 8;
    /** Hard cap on any dimension. */
    public static final int MAX_DIM = 64;
    public static final int MAX_PALETTE = 64;
    public static final int MAX_SEATS = 32;

    public static final StreamCodec<RegistryFriendlyByteBuf, CartDesign> STREAM_CODEC =
            StreamCodec.of((buf, d) -> d.encode(buf), CartDesign::decode);

    /** Minimum link spacing in blocks. */
    public static final float LINK_MIN = 0.25F;
    /** Edge length of one voxel in blocks. */
    public static final float VOXEL_SIZE = 0.125F;
    /** Height of the cart floor line below which the content sits, in blocks. */
    public static final float FLOOR_Y = 0.1F;

    /**
     * The canonical constructor validates only the box pads, the spacing trim and the bearing list (clamping);
     * every other design invariant is enforced by the static factories / {@link #valid()}. A null {@code boxPad}, or one
     * that doesn't have six entries, reads as zero (content hull).
     */
    public CartDesign {
        if (boxPad == null || boxPad.length != 6) {
            boxPad = new int[6];
        } else {
            // An in-range array is stored as the same instance. Only an out-of-range one is cloned
            // before clamping.
            boolean oob = false;
            for (int v : boxPad) if (v < BOX_PAD_MIN || v > BOX_PAD_MAX) { oob = true; break; }
            if (oob) {   // only re-allocate when a value actually needs clamping
                boxPad = boxPad.clone();
                for (int i = 0; i < 6; i++) boxPad[i] = Math.max(BOX_PAD_MIN, Math.min(BOX_PAD_MAX, boxPad[i]));
            }
        }
        // Example: a trim of 200 is stored as 128, which is 8 blocks of link spacing at
        // VOXEL_SIZE.
        linkPad = Math.max(LINK_PAD_MIN, Math.min(LINK_PAD_MAX, linkPad));
        if (bearings != null && !bearings.isEmpty()) {
            List<Bearing> keep = new ArrayList<>(bearings.size());
            for (Bearing b : bearings) {
                // Only the anchor cell is tested, so a disk's footprint may still reach past the
                // grid edge.
                if (b == null || b.x() < 0 || b.x() >= sizeX || b.y() < 0 || b.y() >= sizeY || b.z() < 0 || b.z() >= sizeZ)
                    continue;   // bearing outside the grid — drop, never poison the record
                keep.add(b);
                // The cap keeps the first MAX_BEARINGS survivors in list order, and later ones are
                // dropped.
                if (keep.size() >= MAX_BEARINGS) break;   // hard cap
            }
            // List.copyOf yields an unmodifiable list. Every bearing list the record holds passes
            // through here.
            bearings = List.copyOf(keep);
        } else {
            bearings = List.of();
        }
    }

    /** Constructor without box padding, link trim or bearings (all default). */
    public CartDesign(String name, int sizeX, int sizeY, int sizeZ, int[] palette, byte[] voxels, List<Seat> seats,
                      int forward, float originX, float originY, float originZ, CoasterType previsType,
                      boolean previsInverted) {
        this(name, sizeX, sizeY, sizeZ, palette, voxels, seats, forward, originX, originY, originZ, previsType,
                previsInverted, new int[6], 0, List.of());
    }

    public CartDesign(String name, int sizeX, int sizeY, int sizeZ, int[] palette, byte[] voxels, List<Seat> seats) {
        this(name, sizeX, sizeY, sizeZ, palette, voxels, seats, 0);
    }

    public CartDesign(String name, int sizeX, int sizeY, int sizeZ,
                      int[] palette, byte[] voxels, List<Seat> seats, int forward) {
        this(name, sizeX, sizeY, sizeZ, palette, voxels, seats, forward,
                sizeX * 0.5f, 0f, sizeZ * 0.5f,   // pivot at the grid's X/Z centre on the floor by default
                CoasterType.DEFAULT, false);
    }

    // ----- bearings -----

    /** Translate every bearing by {@code (dx,dy,dz)}, returning the original list when nothing changes. */
    private static List<Bearing> translatedBearings(List<Bearing> src, int dx, int dy, int dz) {
        // Returning src unchanged saves an allocation. Translated anchors that leave the grid are
        // dropped by the constructor.
        if (src.isEmpty() || (dx == 0 && dy == 0 && dz == 0)) return src;
        List<Bearing> out = new ArrayList<>(src.size());
        for (Bearing b : src) out.add(b.translated(dx, dy, dz));
        return List.copyOf(out);
    }

    /** The first bearing, or {@code null}. */
    public Bearing bearing() { return bearings.isEmpty() ? null : bearings.get(0); }

    /** The bearing whose footprint covers grid cell {@code (x,y,z)}, or {@code null}. */
    public Bearing bearingAt(int x, int y, int z) {
        // Where footprints overlap, the first bearing in list order wins.
        for (Bearing b : bearings) if (b.inFootprint(x, y, z)) return b;
        return null;
    }

    public static CartDesign empty(String name, int sx, int sy, int sz) {
        // A zero-filled voxel array is all empty cells.
        return new CartDesign(name, sx, sy, sz, new int[] {0xFFFFFFFF},   // opaque white, packed ARGB
                new byte[sx * sy * sz], List.of());
    }

    public static CartDesign empty(String name) {
        return empty(name, DEFAULT_X, DEFAULT_Y, DEFAULT_Z);
    }

    public CartDesign renamed(String newName) {
        return new CartDesign(newName, sizeX, sizeY, sizeZ, palette, voxels, seats, forward, originX, originY, originZ, previsType, previsInverted, boxPad, linkPad, bearings);
    }

    public CartDesign withPalette(int[] newPalette) {
        // The new palette is not checked. Voxels whose index exceeds its length read as unfilled
        // through filled() and argbAt().
        return new CartDesign(name, sizeX, sizeY, sizeZ, newPalette, voxels, seats, forward, originX, originY, originZ, previsType, previsInverted, boxPad, linkPad, bearings);
    }

    /** Set one voxel to a palette slot (0 = empty). Out-of-bounds is ignored. */
    public CartDesign withVoxel(int x, int y, int z, int paletteIndex) {
        if (!inBounds(x, y, z)) return this;
        byte[] copy = voxels.clone();
        // The mask wraps indices above 255. An index past the palette length is stored but reads
        // as unfilled.
        copy[index(x, y, z)] = (byte) (paletteIndex & 0xFF);
        return new CartDesign(name, sizeX, sizeY, sizeZ, palette, copy, seats, forward, originX, originY, originZ, previsType, previsInverted, boxPad, linkPad, bearings);
    }

    /**
     * Mirror the design across the plane {@code X = originX}. {@code sourceIsLeft} picks which side holds the content
     * to keep: voxels and seats on the source side are copied to their mirrored cells, cells on the destination side are
     * replaced, and mirrored seats get their facing reflected. The grid widens (shifting origin and bearings) so the
     * mirrored content fits; if the new width would exceed {@code maxDim} the width stays and out-of-grid cells are dropped.
     */
    public CartDesign mirroredAboutOriginX(boolean sourceIsLeft, int maxDim) {
        // The plane position is doubled so that half-cell origins stay whole numbers. Cell x
        // covers [x, x+1], so its mirror is cell axis2 - 1 - x. With originX = 6 (axis2 = 12),
        // cell 2 maps to 9. With originX = 6.5 (axis2 = 13), cell 6 maps to itself.
        int axis2 = Math.round(2f * originX);      // 2 * reflection-plane coordinate
        // Starting at the current extent means the widened grid still holds every existing cell,
        // so shift is never negative.
        int minX = 0, maxX = sizeX - 1;
        for (int y = 0; y < sizeY; y++) for (int z = 0; z < sizeZ; z++) for (int x = 0; x < sizeX; x++) {
            if (voxels[index(x, y, z)] == 0) continue;
            if (isSourceX(x, axis2, sourceIsLeft)) {   // extent of the mirrored copy
                int tx = axis2 - 1 - x;
                if (tx < minX) minX = tx;
                if (tx > maxX) maxX = tx;
            }
        }
        // Example: sizeX = 8, originX = 2, source on the right. Cell 7 mirrors to 4 - 1 - 7 = -4,
        // so shift = 4 and newW = 7 + 4 + 1 = 12.
        int shift = -minX;
        int newW = maxX - minX + 1;
        if (newW > maxDim) {                       // won't fit — keep the current width and clip
            // With shift 0, mirrored cells keep their raw x, and putShifted drops those below 0 or
            // at newW and above.
            shift = 0;
            newW = sizeX;
        }
        byte[] out = new byte[newW * sizeY * sizeZ];
        List<Seat> ns = new ArrayList<>();
        for (int y = 0; y < sizeY; y++) for (int z = 0; z < sizeZ; z++) for (int x = 0; x < sizeX; x++) {
            byte v = voxels[index(x, y, z)];
            if (v == 0) continue;
            // A destination-side voxel is never copied, so after both writes the destination side
            // holds only mirrored content.
            if (!isDestX(x, axis2, sourceIsLeft)) putShifted(out, newW, x + shift, y, z, v);   // source or on-plane cell stays put
            if (isSourceX(x, axis2, sourceIsLeft)) putShifted(out, newW, axis2 - 1 - x + shift, y, z, v);   // source cell → mirrored side
        }
        for (Seat s : seats) {                     // destination-side seats are replaced by the mirrored ones
            if (isDestX(s.x(), axis2, sourceIsLeft)) continue;
            int nx = s.x() + shift;
            if (nx >= 0 && nx < newW) ns.add(new Seat(nx, s.y(), s.z(), s.facing()));
        }
        // Kept seats were added without a cap. Mirrored copies stop once the list reaches
        // MAX_SEATS.
        for (Seat s : seats) {                     // source-side seats are copied to the mirrored x, facing reflected
            if (ns.size() >= MAX_SEATS) break;
            if (!isSourceX(s.x(), axis2, sourceIsLeft)) continue;
            int tx = axis2 - 1 - s.x() + shift;
            if (tx >= 0 && tx < newW) ns.add(new Seat(tx, s.y(), s.z(), mirrorFacing(s.facing())));
        }
        // The origin shifts with the content, so the reflection plane stays on the same cells.
        return new CartDesign(name, newW, sizeY, sizeZ, palette, out, ns, forward,
                originX + shift, originY, originZ, previsType, previsInverted, boxPad, linkPad,
                translatedBearings(bearings, shift, 0, 0));
    }

    private void putShifted(byte[] out, int newW, int x, int y, int z, byte v) {
        if (x < 0 || x >= newW) return;
        // This uses this design's sizeZ, because only the width differs in the mirrored grid.
        out[(y * sizeZ + z) * newW + x] = v;
    }

    /** Does cell {@code x} lie on the source (kept) side of plane {@code axis2}? Doubling avoids the half-cell origin. */
    public boolean isSourceX(int x, int axis2, boolean sourceIsLeft) {
        // This compares the doubled cell centre 2x + 1 with axis2. A cell whose centre lies on the
        // plane is neither source nor destination, so it is kept and not mirrored.
        return sourceIsLeft ? (2 * x < axis2 - 1) : (2 * x > axis2 - 1);
    }

    public boolean isDestX(int x, int axis2, boolean sourceIsLeft) {
        return sourceIsLeft ? (2 * x > axis2 - 1) : (2 * x < axis2 - 1);
    }

    /** Reflect a facing across the plane: LEFT↔RIGHT swap, FORWARD/BACK pass through. */
    public static int mirrorFacing(int facing) {
        return facing == FACE_LEFT ? FACE_RIGHT
                : facing == FACE_RIGHT ? FACE_LEFT : facing;
    }

    /** Change which grid direction the cart drives toward, keeping the authored build in place. */
    public CartDesign withForward(int f) {
        // Only the drive direction changes; voxels, seats and origin are not rotated.
        return new CartDesign(name, sizeX, sizeY, sizeZ, palette, voxels, seats, f & 3, originX, originY, originZ, previsType, previsInverted, boxPad, linkPad, bearings);
    }

    /** Set the preview coaster preset and its inverted flag together. */
    public CartDesign withPrevis(CoasterType type, boolean inverted) {
        return new CartDesign(name, sizeX, sizeY, sizeZ, palette, voxels, seats, forward, originX, originY, originZ, type, inverted, boxPad, linkPad, bearings);
    }

    /** Set all six box pads at once — [-X,+X,-Y,+Y,-Z,+Z], clamped; missing entries read as zero. */
    public CartDesign withBoxPad(int[] pad) {
        // A fresh array is built, so the caller's array is never stored.
        int[] p = new int[6];
        if (pad != null) for (int i = 0; i < 6 && i < pad.length; i++) p[i] = Math.max(BOX_PAD_MIN, Math.min(BOX_PAD_MAX, pad[i]));
        return new CartDesign(name, sizeX, sizeY, sizeZ, palette, voxels, seats, forward, originX, originY, originZ, previsType, previsInverted, p, linkPad, bearings);
    }

    /** Additively bump one pad face (index 0..5), clamped to the bounds. */
    public CartDesign nudgeBoxFace(int face, int delta) {
        if (face < 0 || face > 5) return this;
        // The array is cloned because boxPad is passed on unchanged to designs derived from this
        // one.
        int[] p = boxPad.clone();
        p[face] = Math.max(BOX_PAD_MIN, Math.min(BOX_PAD_MAX, p[face] + delta));
        return new CartDesign(name, sizeX, sizeY, sizeZ, palette, voxels, seats, forward, originX, originY, originZ, previsType, previsInverted, p, linkPad, bearings);
    }

    /** Set (or clear, with {@code null}) a single bearing on this design. */
    public CartDesign withBearing(Bearing a) { return withBearings(a == null ? List.of() : List.of(a)); }

    /** Replace the whole bearing list. */
    public CartDesign withBearings(List<Bearing> bs) {
        return new CartDesign(name, sizeX, sizeY, sizeZ, palette, voxels, seats, forward, originX, originY, originZ,
                previsType, previsInverted, boxPad, linkPad, bs);
    }

    /** Add (or replace by same-cell) a bearing, capped at {@link #MAX_BEARINGS}; returns {@code this} if already full. */
    public CartDesign withBearingAdded(Bearing a) {
        if (a == null) return this;
        List<Bearing> out = new ArrayList<>(bearings.size() + 1);
        // The same-anchor entry is removed before the cap check, so replacing a bearing works even
        // on a full list. The new one goes to the end.
        for (Bearing b : bearings) if (!(b.x() == a.x() && b.y() == a.y() && b.z() == a.z())) out.add(b);
        if (out.size() >= MAX_BEARINGS) return this;   // full — refuse
        out.add(a);
        return withBearings(out);
    }

    /** Remove the bearing whose footprint covers {@code (x,y,z)}; returns {@code this} if none did. */
    public CartDesign withoutBearingAt(int x, int y, int z) {
        Bearing hit = bearingAt(x, y, z);
        if (hit == null) return this;
        List<Bearing> out = new ArrayList<>(bearings.size());
        // This removes by identity, so only the instance found by bearingAt goes.
        for (Bearing b : bearings) if (b != hit) out.add(b);
        return withBearings(out);
    }

    /** Nudge the link spacing trim by {@code delta} half-cell steps. */
    public CartDesign nudgeLink(int delta) {
        // The constructor clamps the sum to LINK_PAD_MIN..LINK_PAD_MAX.
        return new CartDesign(name, sizeX, sizeY, sizeZ, palette, voxels, seats, forward, originX, originY, originZ, previsType, previsInverted, boxPad, linkPad + delta, bearings);
    }

    /** Auto default link spacing in blocks: the cart's filled horizontal extent along its drive axis (one voxel if empty). */
    public float autoLinkLength() {
        int mnX = sizeX, mnZ = sizeZ, mxX = -1, mxZ = -1;
        for (int y = 0; y < sizeY; y++) for (int z = 0; z < sizeZ; z++) for (int x = 0; x < sizeX; x++) {
            if (filled(x, y, z)) {
                if (x < mnX) mnX = x; if (x > mxX) mxX = x;
                if (z < mnZ) mnZ = z; if (z > mxZ) mxZ = z;
            }
        }
        if (mxX < 0) return VOXEL_SIZE;
        float extX = (mxX - mnX + 1) * VOXEL_SIZE;
        float extZ = (mxZ - mnZ + 1) * VOXEL_SIZE;
        // forward 1 and 3 face +X and -X, so the cart drives along X. Example: filled cells on x
        // 2..9 give 8 * 0.125 = 1.0 block.
        return (forward & 1) == 1 ? extX : extZ;   // driving along X -> X extent; along Z -> Z extent
    }

    /** The actual link spacing applied: the auto default plus the trim, floored at {@link #LINK_MIN}. */
    public float linkSpacing() {
        // Each trim step is half a voxel, 0.0625 blocks. An auto length of 1.0 with linkPad -4
        // gives 0.75, and any result below 0.25 is raised to LINK_MIN.
        return Math.max(LINK_MIN, autoLinkLength() + linkPad * 0.5f * VOXEL_SIZE);
    }

    /**
     * A copy with one voxel set (add/replace), growing the canvas toward any side the cell
     * overhangs. Existing voxels are preserved, and seats, origin and bearings shift to keep their
     * place. If the grown canvas would exceed {@code maxDim} on any axis, returns {@code this} unchanged.
     *
     * <p>Thin wrapper over {@link #placeGrowing(int[][], int, int)} with a single cell.
     */
    public CartDesign placeGrowing(int x, int y, int z, int paletteIndex, int maxDim) {
        return placeGrowing(new int[][] { { x, y, z } }, paletteIndex, maxDim);
    }

    /**
     * Stamp many {@code (x,y,z)} cells at once, growing the canvas once to cover all of them. Returns {@code this}
     * unchanged if the grown canvas would exceed {@code maxDim} on any axis.
     */
    public CartDesign placeGrowing(int[][] cells, int paletteIndex, int maxDim) {
        int offX = 0, offY = 0, offZ = 0;
        int maxX = sizeX - 1, maxY = sizeY - 1, maxZ = sizeZ - 1;
        // Each cell must hold at least three ints, as x, y, z.
        for (int[] c : cells) {
            offX = Math.max(offX, -c[0]); offY = Math.max(offY, -c[1]); offZ = Math.max(offZ, -c[2]);
            maxX = Math.max(maxX, c[0]); maxY = Math.max(maxY, c[1]); maxZ = Math.max(maxZ, c[2]);
        }
        // Example: sizeX = 12 with a cell at x = -2 gives offX = 2 and nsx = 14. Old cell 0 moves
        // to 2 and the new cell lands at 0.
        int nsx = Math.max(sizeX + offX, maxX + offX + 1);
        int nsy = Math.max(sizeY + offY, maxY + offY + 1);
        int nsz = Math.max(sizeZ + offZ, maxZ + offZ + 1);
        if (nsx > maxDim || nsy > maxDim || nsz > maxDim) return this;   // would exceed the size cap — refuse wholly
        byte[] nv = new byte[nsx * nsy * nsz];
        for (int oy = 0; oy < sizeY; oy++) {
            for (int oz = 0; oz < sizeZ; oz++) {
                for (int ox = 0; ox < sizeX; ox++) {
                    byte v = voxels[index(ox, oy, oz)];
                    if (v != 0) nv[((oy + offY) * nsz + (oz + offZ)) * nsx + (ox + offX)] = v;
                }
            }
        }
        // Cells are stamped after the copy, so they overwrite existing voxels.
        for (int[] c : cells) nv[((c[1] + offY) * nsz + (c[2] + offZ)) * nsx + (c[0] + offX)] = (byte) (paletteIndex & 0xFF);
        List<Seat> ns = seats;
        if (offX != 0 || offY != 0 || offZ != 0) {
            ns = new ArrayList<>(seats.size());
            for (Seat s : seats) ns.add(new Seat(s.x() + offX, s.y() + offY, s.z() + offZ, s.facing()));
        }
        // Bearings shift by the same grow offset as seats and origin.
        return new CartDesign(name, nsx, nsy, nsz, palette, nv, ns, forward, originX + offX, originY + offY, originZ + offZ, previsType, previsInverted, boxPad, linkPad, translatedBearings(bearings, offX, offY, offZ));
    }

    /**
     * Canvas-clipped bulk stamp: stamp the cells that fall inside the {@code maxDim} canvas, growing to fit them but
     * silently dropping cells that would spill past the cap. Never shrinks the canvas. Returns {@code this} if no cell
     * landed and the canvas didn't grow toward negative coordinates. Seats, origin and bearings shift by the grow offset,
     * as in {@link #placeGrowing}.
     */
    public CartDesign placeGrowingClipped(int[][] cells, int paletteIndex, int maxDim) {
        if (cells.length == 0) return this;
        int minX = 0, minY = 0, minZ = 0;
        for (int[] c : cells) { minX = Math.min(minX, c[0]); minY = Math.min(minY, c[1]); minZ = Math.min(minZ, c[2]); }
        // The negative grow is limited to the room left under maxDim. Example: sizeX = 60, maxDim
        // = 64 and a cell at x = -10 give offX = 4, so that cell lands at -6 and is dropped.
        int offX = Math.min(Math.max(0, -minX), Math.max(0, maxDim - sizeX));
        int offY = Math.min(Math.max(0, -minY), Math.max(0, maxDim - sizeY));
        int offZ = Math.min(Math.max(0, -minZ), Math.max(0, maxDim - sizeZ));
        int nsx = sizeX + offX, nsy = sizeY + offY, nsz = sizeZ + offZ;
        for (int[] c : cells) {   // grow the canvas to the in-bounds extent only (clipped cells contribute nothing)
            int x = c[0] + offX, y = c[1] + offY, z = c[2] + offZ;
            // A cell that passes this check also passes the later one, since nsx then covers it.
            if (x < 0 || x >= maxDim || y < 0 || y >= maxDim || z < 0 || z >= maxDim) continue;
            nsx = Math.max(nsx, x + 1); nsy = Math.max(nsy, y + 1); nsz = Math.max(nsz, z + 1);
        }
        byte[] nv = new byte[nsx * nsy * nsz];
        for (int oy = 0; oy < sizeY; oy++) {
            for (int oz = 0; oz < sizeZ; oz++) {
                for (int ox = 0; ox < sizeX; ox++) {
                    byte v = voxels[index(ox, oy, oz)];
                    if (v != 0) nv[((oy + offY) * nsz + (oz + offZ)) * nsx + (ox + offX)] = v;
                }
            }
        }
        boolean any = false;
        for (int[] c : cells) {
            int x = c[0] + offX, y = c[1] + offY, z = c[2] + offZ;
            if (x < 0 || x >= nsx || y < 0 || y >= nsy || z < 0 || z >= nsz) continue;   // clipped => dropped
            nv[(y * nsz + z) * nsx + x] = (byte) (paletteIndex & 0xFF);
            any = true;
        }
        // With no negative growth and no stamped cell the canvas cannot have grown, so the design
        // is unchanged.
        if (!any && offX == 0 && offY == 0 && offZ == 0) return this;   // whole fill spilled past the cap — no-op
        List<Seat> ns = seats;
        if (offX != 0 || offY != 0 || offZ != 0) {
            ns = new ArrayList<>(seats.size());
            for (Seat s : seats) ns.add(new Seat(s.x() + offX, s.y() + offY, s.z() + offZ, s.facing()));
        }
        return new CartDesign(name, nsx, nsy, nsz, palette, nv, ns, forward, originX + offX, originY + offY, originZ + offZ, previsType, previsInverted, boxPad, linkPad, translatedBearings(bearings, offX, offY, offZ));
    }

    /**
     * The cells of a circular brush as a filled disk (or hollow rim), one cell deep, in the plane perpendicular to
     * {@code axis} (0 = X, 1 = Y, otherwise Z). The radius is at least 1.
     */
    public static int[][] voxelCircle(int cx, int cy, int cz, int radius, int axis, boolean filled) {
        // A radius of 0 or below draws as radius 1.
        int r = Math.max(1, radius);
        // r*r + r is the largest integer below (r + 0.5)^2, so a cell counts when its centre lies
        // within r + 0.5 cells. Example: r = 2 gives outer 6, which keeps offset (2,1) at 5 and
        // drops (2,2) at 8.
        int outer = r * r + r;
        // r*r - r is the largest integer below (r - 0.5)^2. With r = 2 it removes the 3x3 core and
        // leaves the ring at distances 4 and 5. With r = 1 only the centre goes.
        int inner = r * r - r;   // hollow rim ring
        List<int[]> out = new ArrayList<>();
        for (int du = -r; du <= r; du++) for (int dv = -r; dv <= r; dv++) {
            int d2 = du * du + dv * dv;
            if (d2 > outer || (!filled && d2 <= inner)) continue;
            switch (axis) {
                case 0 -> out.add(new int[] { cx, cy + du, cz + dv });   // x face (u=y, v=z)
                case 1 -> out.add(new int[] { cx + du, cy, cz + dv });   // y face (u=x, v=z)
                default -> out.add(new int[] { cx + du, cy + dv, cz });  // z face (u=x, v=y)
            }
        }
        return out.toArray(new int[0][]);
    }

    /**
     * The contiguous cells of the same palette index connected to {@code (x,y,z)} within the face plane that are also
     * exposed on the {@code (nx,ny,nz)} face. Empty if {@code (x,y,z)} is empty or not exposed on that face.
     */
    public int[][] contiguousFace(int x, int y, int z, int nx, int ny, int nz) {
        int target = paletteIndexAt(x, y, z);
        // A neighbour reads 0 when empty or out of bounds, so content on the grid edge counts as
        // exposed.
        if (target == 0 || paletteIndexAt(x + nx, y + ny, z + nz) != 0) return new int[0][];
        // The normal is taken as one axis-aligned unit step, and its first non-zero component
        // picks the plane.
        int[][] steps = nx != 0 ? new int[][] { { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } }    // X: steps on Y/Z
                : ny != 0 ? new int[][] { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 0, 1 }, { 0, 0, -1 } }         // Y: steps on X/Z
                : new int[][] { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 } };                   // Z: steps on X/Y
        ArrayDeque<int[]> q = new ArrayDeque<>();
        HashSet<Long> seen = new HashSet<>();
        List<int[]> out = new ArrayList<>();
        q.add(new int[] { x, y, z });
        seen.add(key(x, y, z));
        while (!q.isEmpty()) {
            int[] c = q.poll(); out.add(c);
            for (int[] s : steps) {
                int ax = c[0] + s[0], ay = c[1] + s[1], az = c[2] + s[2];
                // Cells are marked before they are tested, so a rejected cell is not retested from
                // another neighbour. The tests do not depend on the path taken. Out-of-grid cells
                // read 0 and never match target, so the flood stays in the grid.
                if (!seen.add(key(ax, ay, az))) continue;
                if (paletteIndexAt(ax, ay, az) != target) continue;                                       // same material only
                if (paletteIndexAt(ax + nx, ay + ny, az + nz) != 0) continue;                             // still exposed on the face
                q.add(new int[] { ax, ay, az });
            }
        }
        return out.toArray(new int[0][]);
    }

    /** Pack three grid coords into one long for visited/cleared sets.
     *  21 bits per axis; {@code & 0x1FFFFF} masks to that width. */
    private static long key(int x, int y, int z) {
        // Masking keeps the low 21 bits in two's complement, so -1 packs as 0x1FFFFF. Keys stay
        // distinct for coordinates from -2^20 to 2^20 - 1, which covers the neighbour cells one
        // step off a 64-cell grid.
        return (((long) (x & 0x1FFFFF)) << 42) | (((long) (y & 0x1FFFFF)) << 21) | (z & 0x1FFFFF);
    }

    /**
     * A copy with every voxel in the (corner-order-free) box set to empty; out-of-bounds is clipped. Seats and bearings
     * whose cell lands inside the box are removed too. Returns {@code this} unchanged when nothing was cleared.
     */
    public CartDesign clearBox(int x0, int y0, int z0, int x1, int y1, int z1) {
        int lx = Math.min(x0, x1), ly = Math.min(y0, y1), lz = Math.min(z0, z1);
        int hx = Math.max(x0, x1), hy = Math.max(y0, y1), hz = Math.max(z0, z1);
        byte[] copy = voxels.clone();
        boolean changed = false;
        for (int y = Math.max(0, ly); y <= Math.min(sizeY - 1, hy); y++) {
            for (int z = Math.max(0, lz); z <= Math.min(sizeZ - 1, hz); z++) {
                for (int x = Math.max(0, lx); x <= Math.min(sizeX - 1, hx); x++) {
                    int i = index(x, y, z);
                    // Cells that are already empty do not count as a change.
                    if (copy[i] != 0) { copy[i] = 0; changed = true; }
                }
            }
        }
        List<Seat> ns = seats;
        boolean seatInBox = false;
        // Seats and bearings are tested against the unclipped box, so corners outside the grid
        // still catch them.
        for (Seat s : seats) if (inBox(s, lx, ly, lz, hx, hy, hz)) { seatInBox = true; break; }
        if (seatInBox) {
            ns = new ArrayList<>(seats.size());
            for (Seat s : seats) if (!inBox(s, lx, ly, lz, hx, hy, hz)) ns.add(s);
            changed = true;
        }
        List<Bearing> nb = bearings;
        // The list is rebuilt whenever bearings exist, but changed is set only when one is
        // dropped. An untouched design therefore still returns this.
        if (!bearings.isEmpty()) {   // a bearing is removed by its anchor cell
            nb = new ArrayList<>(bearings.size());
            for (Bearing b : bearings) {
                if (inRegion(b.x(), b.y(), b.z(), lx, ly, lz, hx, hy, hz)) changed = true;
                else nb.add(b);
            }
        }
        if (!changed) return this;
        return new CartDesign(name, sizeX, sizeY, sizeZ, palette, copy, ns, forward, originX, originY, originZ, previsType, previsInverted, boxPad, linkPad, nb);
    }

    private static boolean inBox(Seat s, int lx, int ly, int lz, int hx, int hy, int hz) {
        return s.x() >= lx && s.x() <= hx && s.y() >= ly && s.y() <= hy && s.z() >= lz && s.z() <= hz;
    }

    /**
     * Move the (corner-order-free) box {@code ((x0,y0,z0),(x1,y1,z1))} by {@code (dx,dy,dz)}, carrying its voxels and
     * any seats and bearings it contains. The canvas grows toward negative coordinates as far as {@code maxDim} allows and
     * toward positive ones to fit the moved voxels; cells past the cap are dropped. Returns the result plus the grow
     * offset so the caller can re-anchor its selection. A zero move, a box that misses the canvas, or a box with nothing
     * in it returns {@code this} with zero offset.
     */
    public RegionMove moveRegion(int x0, int y0, int z0, int x1, int y1, int z1, int dx, int dy, int dz, int maxDim) {
        if (dx == 0 && dy == 0 && dz == 0) return new RegionMove(this, 0, 0, 0);
        int lx = Math.min(x0, x1), ly = Math.min(y0, y1), lz = Math.min(z0, z1);
        int hx = Math.max(x0, x1), hy = Math.max(y0, y1), hz = Math.max(z0, z1);
        int clx = Math.max(0, lx), cly = Math.max(0, ly), clz = Math.max(0, lz);
        int chx = Math.min(sizeX - 1, hx), chy = Math.min(sizeY - 1, hy), chz = Math.min(sizeZ - 1, hz);
        if (clx > chx || cly > chy || clz > chz) return new RegionMove(this, 0, 0, 0);   // box misses the canvas — no-op
        List<int[]> moved = new ArrayList<>();
        for (int y = cly; y <= chy; y++) for (int z = clz; z <= chz; z++) for (int x = clx; x <= chx; x++) {
            byte v = voxels[index(x, y, z)];
            // v is held as a signed int in m[3]. The (byte) cast on write restores the same bits,
            // including indices above 127.
            if (v != 0) moved.add(new int[] { x + dx, y + dy, z + dz, v });
        }
        // No-op only when there is nothing to move (no voxels, no seat, no bearing inside the box).
        boolean bearingInside = false;
        for (Bearing b : bearings) if (inRegion(b.x(), b.y(), b.z(), lx, ly, lz, hx, hy, hz)) { bearingInside = true; break; }
        if (moved.isEmpty() && !bearingInside
                && seats.stream().noneMatch(s -> inRegion(s.x(), s.y(), s.z(), lx, ly, lz, hx, hy, hz)))
            return new RegionMove(this, 0, 0, 0);
        // Starting at 0 means the offset only grows the canvas toward negative coordinates.
        int minTX = 0, minTY = 0, minTZ = 0;
        for (int[] m : moved) { minTX = Math.min(minTX, m[0]); minTY = Math.min(minTY, m[1]); minTZ = Math.min(minTZ, m[2]); }
        for (Seat s : seats) if (inRegion(s.x(), s.y(), s.z(), lx, ly, lz, hx, hy, hz)) {
            minTX = Math.min(minTX, s.x() + dx); minTY = Math.min(minTY, s.y() + dy); minTZ = Math.min(minTZ, s.z() + dz);
        }
        for (Bearing b : bearings) if (inRegion(b.x(), b.y(), b.z(), lx, ly, lz, hx, hy, hz)) {   // bearing anchor shifts like a seat
            minTX = Math.min(minTX, b.x() + dx); minTY = Math.min(minTY, b.y() + dy); minTZ = Math.min(minTZ, b.z() + dz);
        }
        // Example: a box at x 0..3 moved by dx = -5 gives minTX = -5, so offX = 5 when maxDim -
        // sizeX >= 5. The moved voxels land on 0..3 and everything else shifts right by 5.
        int offX = Math.min(Math.max(0, -minTX), Math.max(0, maxDim - sizeX));   // grow toward negative coords,
        int offY = Math.min(Math.max(0, -minTY), Math.max(0, maxDim - sizeY));   // as far as the cap allows,
        int offZ = Math.min(Math.max(0, -minTZ), Math.max(0, maxDim - sizeZ));   // like placeGrowingClipped
        int nsx = sizeX + offX, nsy = sizeY + offY, nsz = sizeZ + offZ;
        // Only moved voxels widen the canvas toward positive coordinates. A seat moved past the
        // far edge is dropped below, and a bearing moved there is dropped by the constructor.
        for (int[] m : moved) {   // grow the canvas to the in-bounds extent only
            int tx = m[0] + offX, ty = m[1] + offY, tz = m[2] + offZ;
            if (tx < 0 || tx >= maxDim || ty < 0 || ty >= maxDim || tz < 0 || tz >= maxDim) continue;
            nsx = Math.max(nsx, tx + 1); nsy = Math.max(nsy, ty + 1); nsz = Math.max(nsz, tz + 1);
        }
        byte[] nv = new byte[nsx * nsy * nsz];
        // Stationary voxels are written first and moved ones after, so a moved voxel replaces
        // whatever sat at its target. Every cell of the box is left empty unless something moves
        // into it.
        for (int y = 0; y < sizeY; y++) for (int z = 0; z < sizeZ; z++) for (int x = 0; x < sizeX; x++) {
            byte v = voxels[index(x, y, z)];
            if (v != 0 && !inRegion(x, y, z, lx, ly, lz, hx, hy, hz)) nv[((y + offY) * nsz + (z + offZ)) * nsx + (x + offX)] = v;
        }
        for (int[] m : moved) {
            int tx = m[0] + offX, ty = m[1] + offY, tz = m[2] + offZ;
            if (tx < 0 || tx >= nsx || ty < 0 || ty >= nsy || tz < 0 || tz >= nsz) continue;   // clipped
            nv[(ty * nsz + tz) * nsx + tx] = (byte) m[3];
        }
        // Seats inside the box translate with it; every other seat shifts only by the grow offset. Off-canvas seats are dropped.
        List<Seat> ns = new ArrayList<>(seats.size());
        for (Seat s : seats) {
            boolean inside = inRegion(s.x(), s.y(), s.z(), lx, ly, lz, hx, hy, hz);
            int sx2 = s.x() + offX + (inside ? dx : 0), sy2 = s.y() + offY + (inside ? dy : 0), sz2 = s.z() + offZ + (inside ? dz : 0);
            if (sx2 < 0 || sx2 >= nsx || sy2 < 0 || sy2 >= nsy || sz2 < 0 || sz2 >= nsz) continue;
            ns.add(new Seat(sx2, sy2, sz2, s.facing()));
        }
        // Bearings travel with the move like seats (the constructor drops any that end up off-grid).
        List<Bearing> nb = new ArrayList<>(bearings.size());
        for (Bearing b : bearings) {
            boolean inside = inRegion(b.x(), b.y(), b.z(), lx, ly, lz, hx, hy, hz);
            nb.add(b.translated(offX + (inside ? dx : 0), offY + (inside ? dy : 0), offZ + (inside ? dz : 0)));
        }
        CartDesign out = new CartDesign(name, nsx, nsy, nsz, palette, nv, ns, forward, originX + offX, originY + offY, originZ + offZ, previsType, previsInverted, boxPad, linkPad, nb);
        return new RegionMove(out, offX, offY, offZ);
    }

    private static boolean inRegion(int x, int y, int z, int lx, int ly, int lz, int hx, int hy, int hz) {
        return x >= lx && x <= hx && y >= ly && y <= hy && z >= lz && z <= hz;
    }

    /** A region-move result: the new design plus the canvas-grow offset. */
    public record RegionMove(CartDesign design, int shiftX, int shiftY, int shiftZ) {}

    /**
     * A copy with exactly these cells set to empty; out-of-bounds is clipped. Seats and bearings whose own cell is among
     * the cleared in-bounds cells are removed too. Returns {@code this} unchanged when nothing changed.
     */
    public CartDesign clearCells(int[][] cells) {
        byte[] copy = null;
        HashSet<Long> cleared = new HashSet<>();
        for (int[] c : cells) {
            if (inBounds(c[0], c[1], c[2])) {
                cleared.add(key(c[0], c[1], c[2]));
                int i = index(c[0], c[1], c[2]);
                if (voxels[i] != 0) { if (copy == null) copy = voxels.clone(); copy[i] = 0; }
            }
        }
        // Drop any seat sitting on a cleared cell — whether or not its voxel actually changed.
        List<Seat> ns = seats;
        // A seat goes whenever its cell is in the cleared set, even if that voxel was already
        // empty.
        boolean anySeat = seats.stream().anyMatch(s -> cleared.contains(key(s.x(), s.y(), s.z())));
        if (anySeat) {
            ns = new ArrayList<>(seats.size());
            for (Seat s : seats) if (!cleared.contains(key(s.x(), s.y(), s.z()))) ns.add(s);
        }
        // A bearing whose anchor cell was cleared is removed, like a seat.
        List<Bearing> nb = bearings;
        if (!bearings.isEmpty()) {
            nb = new ArrayList<>(bearings.size());
            for (Bearing b : bearings) if (!cleared.contains(key(b.x(), b.y(), b.z()))) nb.add(b);
        }
        // Comparing sizes is enough here, because bearings are only ever removed.
        if (copy == null && !anySeat && nb.size() == bearings.size()) return this;   // no voxel/seat/bearing change
        return new CartDesign(name, sizeX, sizeY, sizeZ, palette, copy != null ? copy : voxels, ns, forward, originX, originY, originZ, previsType, previsInverted, boxPad, linkPad, nb);
    }

    /**
     * A copy with every filled voxel reachable from {@code (x,y,z)} (6-connectivity) of
     * the same colour recoloured to {@code newIndex} — the bucket fill. Out-of-bounds or empty
     * clicks and no-op fills return {@code this} unchanged.
     */
    public CartDesign floodFillRecolor(int x, int y, int z, int newIndex) {
        if (!inBounds(x, y, z)) return this;
        int target = paletteIndexAt(x, y, z);
        // The equality test also ends the fill. Recolouring to the same byte would leave every
        // cell matching target, and the stack would never drain.
        if (target == 0 || target == (newIndex & 0xFF)) return this;
        byte[] v = voxels.clone();
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        // Neighbours are pushed unchecked and filtered on pop. A recoloured cell no longer matches
        // target, so each cell is rewritten at most once.
        stack.push(new int[] { x, y, z });
        while (!stack.isEmpty()) {
            int[] c = stack.pop();
            int cx = c[0], cy = c[1], cz = c[2];
            if (cx < 0 || cx >= sizeX || cy < 0 || cy >= sizeY || cz < 0 || cz >= sizeZ) continue;
            int i = index(cx, cy, cz);
            if ((v[i] & 0xFF) != target) continue;
            v[i] = (byte) (newIndex & 0xFF);
            stack.push(new int[] { cx + 1, cy, cz });
            stack.push(new int[] { cx - 1, cy, cz });
            stack.push(new int[] { cx, cy + 1, cz });
            stack.push(new int[] { cx, cy - 1, cz });
            stack.push(new int[] { cx, cy, cz + 1 });
            stack.push(new int[] { cx, cy, cz - 1 });
        }
        return new CartDesign(name, sizeX, sizeY, sizeZ, palette, v, seats, forward, originX, originY, originZ, previsType, previsInverted, boxPad, linkPad, bearings);
    }

    // ----- cart-local placement -----

    /**
     * The horizontal unit look direction for a cart-local facing: FORWARD = -Z, RIGHT = +X, BACK = +Z, LEFT = -X.
     */
    public static Vector3f faceLookCartLocal(int facing) {
        return switch (facing & 3) {
            case FACE_FORWARD -> new Vector3f(0f, 0f, -1f);
            case FACE_RIGHT -> new Vector3f(1f, 0f, 0f);
            case FACE_BACK -> new Vector3f(0f, 0f, 1f);
            default -> new Vector3f(-1f, 0f, 0f);
        };
    }

    /** A seat's cart-local position, rotated about Y by the cart's drive direction. */
    public Vector3f seatPosCartLocal(Seat s) {
        return seatCartLocal(s).rotateY((float) Math.toRadians(forward * 90.0));
    }

    /** The seat at grid cell {@code (x,y,z)}, or {@code null}. */
    public Seat seatAt(int x, int y, int z) {
        for (Seat s : seats) if (s.x() == x && s.y() == y && s.z() == z) return s;
        return null;
    }

    /** Place (or re-face) a seat at {@code (x,y,z)}; a new seat beyond {@link #MAX_SEATS} is refused. */
    public CartDesign withSeat(int x, int y, int z, int facing) {
        List<Seat> ns = new ArrayList<>(seats.size() + 1);
        boolean replaced = false;
        for (Seat s : seats) {
            if (s.x() == x && s.y() == y && s.z() == z) {
                // The mask maps any int to 0..3, e.g. -1 becomes 3.
                ns.add(new Seat(x, y, z, facing & 3));
                replaced = true;
                continue;
            }
            ns.add(s);
        }
        if (!replaced) {
            // Re-facing an existing seat is allowed even when the list is full.
            if (seats.size() >= MAX_SEATS) return this;
            ns.add(new Seat(x, y, z, facing & 3));
        }
        return new CartDesign(name, sizeX, sizeY, sizeZ, palette, voxels, ns, forward, originX, originY, originZ, previsType, previsInverted, boxPad, linkPad, bearings);
    }

    /** Remove the seat at {@code (x,y,z)}; returns {@code this} if there is none. */
    public CartDesign withoutSeatAt(int x, int y, int z) {
        if (seatAt(x, y, z) == null) return this;
        List<Seat> ns = new ArrayList<>(seats.size());
        for (Seat s : seats) {
            if (s.x() == x && s.y() == y && s.z() == z) continue;
            ns.add(s);
        }
        return new CartDesign(name, sizeX, sizeY, sizeZ, palette, voxels, ns, forward, originX, originY, originZ, previsType, previsInverted, boxPad, linkPad, bearings);
    }

    public int seatCount() {
        return seats.size();
    }

    /**
     * A copy cropped to the bounds of its voxels, seats and bearings, with the origin moved by {@code -(dx,dy,dz)} whole
     * cells relative to the content. Returns {@code this} for an empty design or a zero shift.
     */
    public CartDesign shifted(int dx, int dy, int dz) {
        int minX = sizeX, minY = sizeY, minZ = sizeZ;
        int maxX = -1, maxY = -1, maxZ = -1;
        for (int y = 0; y < sizeY; y++) for (int z = 0; z < sizeZ; z++) for (int x = 0; x < sizeX; x++) {
            // The raw byte is tested, so voxels with an unknown palette index still keep their
            // place in the bounds.
            if (voxels[index(x, y, z)] != 0) {
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
            }
        }
        for (Seat s : seats) {
            minX = Math.min(minX, s.x()); maxX = Math.max(maxX, s.x());
            minY = Math.min(minY, s.y()); maxY = Math.max(maxY, s.y());
            minZ = Math.min(minZ, s.z()); maxZ = Math.max(maxZ, s.z());
        }
        for (Bearing b : bearings) {
            minX = Math.min(minX, b.x()); maxX = Math.max(maxX, b.x());
            minY = Math.min(minY, b.y()); maxY = Math.max(maxY, b.y());
            minZ = Math.min(minZ, b.z()); maxZ = Math.max(maxZ, b.z());
        }
        // The empty check comes first, so a design without content returns this even for a
        // non-zero shift. A zero shift returns this without cropping.
        if (maxX < 0) return this;
        if (dx == 0 && dy == 0 && dz == 0) return this;
        int nsx = maxX - minX + 1, nsy = maxY - minY + 1, nsz = maxZ - minZ + 1;
        byte[] nv = new byte[nsx * nsy * nsz];
        for (int y = 0; y < sizeY; y++) for (int z = 0; z < sizeZ; z++) for (int x = 0; x < sizeX; x++) {
            byte v = voxels[index(x, y, z)];
            if (v != 0) nv[((y - minY) * nsz + (z - minZ)) * nsx + (x - minX)] = v;
        }
        List<Seat> ns = new ArrayList<>(seats.size());
        for (Seat s : seats) ns.add(new Seat(s.x() - minX, s.y() - minY, s.z() - minZ, s.facing()));
        // Example: content on x 3..8 with originX = 6 and dx = 1 gives nsx = 6 and an originX of 6
        // - 3 - 1 = 2.
        return new CartDesign(name, nsx, nsy, nsz, palette, nv, ns, forward, originX - minX - dx, originY - minY - dy,
                originZ - minZ - dz, previsType, previsInverted, boxPad, linkPad,
                translatedBearings(bearings, -minX, -minY, -minZ));
    }

    /** A copy with the origin moved by {@code -(dx,dy,dz)} half-cells; the content stays in place. */
    public CartDesign shiftedHalf(int dx, int dy, int dz) {
        if (dx == 0 && dy == 0 && dz == 0) return this;
        // Example: dx = 1 moves originX from 6 to 5.5.
        return new CartDesign(name, sizeX, sizeY, sizeZ, palette, voxels, seats, forward, originX - 0.5f * dx,
                originY - 0.5f * dy, originZ - 0.5f * dz, previsType, previsInverted, boxPad, linkPad, bearings);
    }

    /**
     * A seat's position in blocks relative to the design origin, before the drive-direction rotation: X is mirrored
     * (origin minus cell centre), Y is the top of the seat cell above the origin less {@link #FLOOR_Y}, Z is the
     * cell centre minus the origin.
     */
    public Vector3f seatCartLocal(Seat s) {
        // Example: originX = 6 and seat x = 2 give 0.125 * (6 - 2.5) = 0.4375.
        float xCl = VOXEL_SIZE * (originX - (s.x() + 0.5f));
        // A seat at y = 0 with originY 0 sits at 0.125 - 0.1 = 0.025.
        float yCl = VOXEL_SIZE * (s.y() + 1f - originY) - FLOOR_Y;
        float zCl = VOXEL_SIZE * (s.z() + 0.5f - originZ);
        return new Vector3f(xCl, yCl, zCl);
    }

    /**
     * This cart's grid bounds {lowX, highX, lowY, highY, lowZ, highZ} of the filled content with the box pads applied
     * (half a cell per pad step). Each axis is widened to at least one cell about its middle. {@code null} for an
     * empty design.
     */
    public float[] paddedGridBounds() {
        int mnX = sizeX, mnY = sizeY, mnZ = sizeZ, mxX = -1, mxY = -1, mxZ = -1;
        for (int y = 0; y < sizeY; y++) for (int z = 0; z < sizeZ; z++) for (int x = 0; x < sizeX; x++) {
            if (filled(x, y, z)) {
                if (x < mnX) mnX = x; if (x > mxX) mxX = x;
                if (y < mnY) mnY = y; if (y > mxY) mxY = y;
                if (z < mnZ) mnZ = z; if (z > mxZ) mxZ = z;
            }
        }
        if (mxX < 0) return null;
        // Example: content on x 2..9 with pads -X = 2 and +X = -1 gives 2 - 1 = 1 and 10 - 0.5 =
        // 9.5.
        float[] b = { mnX - 0.5f * boxPad[0], mxX + 1 + 0.5f * boxPad[1], mnY - 0.5f * boxPad[2],
                mxY + 1 + 0.5f * boxPad[3], mnZ - 0.5f * boxPad[4], mxZ + 1 + 0.5f * boxPad[5] };
        for (int ax = 0; ax < 3; ax++) {
            float lo = b[ax * 2], hi = b[ax * 2 + 1];
            // This also re-centres bounds that negative pads have turned inside out. One cell at x
            // = 4 with both pads -2 gives lo 5 and hi 4, which becomes 4.0..5.0.
            if (hi - lo < 1f) {   // never collapse below one cell
                float m = (lo + hi) * 0.5f;
                b[ax * 2] = m - 0.5f;
                b[ax * 2 + 1] = m + 0.5f;
            }
        }
        return b;
    }

    // ----- collision -----

    /** A cart's derived collision box: horizontal extents along and across the drive direction, the top and bottom
     *  heights relative to the floor line, and the box centre in cart-local units. */
    public record CollisionBox(float length, float width, float height,
                               float bottomInset, float centerX, float centerZ) {}

    /**
     * This cart's collision box derived from {@link #paddedGridBounds}, the origin and the drive direction;
     * {@code null} for an empty design.
     */
    public CollisionBox collisionBox() {
        float[] gb = paddedGridBounds();
        if (gb == null) return null;
        float v = VOXEL_SIZE;
        float gLoX = gb[0], gHiX = gb[1], gLoY = gb[2], gHiY = gb[3], gLoZ = gb[4], gHiZ = gb[5];
        float extX = (gHiX - gLoX) * v;
        float extZ = (gHiZ - gLoZ) * v;
        // X is mirrored as in seatCartLocal (origin minus centre) while Z is not, so seats and box
        // share one cart-local frame.
        float cxL = (originX - (gLoX + gHiX) * 0.5f) * v;
        float czL = ((gLoZ + gHiZ) * 0.5f - originZ) * v;
        // Example: content on y 0..7 with originY 0 gives a top of 8 * 0.125 - 0.1 = 0.9 and a
        // bottom of -0.1.
        float bottom = (gLoY - originY) * v - FLOOR_Y;
        float top = (gHiY - originY) * v - FLOOR_Y;
        double a = Math.toRadians(forward * 90.0);
        float cos = (float) Math.cos(a);
        float sin = (float) Math.sin(a);
        // This is the same rotation form as the rotateY applied to seats in seatPosCartLocal, so
        // the box centre turns with them.
        float cX = cxL * cos + czL * sin;
        float cZ = -cxL * sin + czL * cos;
        boolean odd = (forward & 1) == 1;
        // An odd forward drives along X, so the X extent becomes the length. The third and fourth
        // values are the top and bottom heights.
        return new CollisionBox(odd ? extX : extZ, odd ? extZ : extX, top, bottom, cX, cZ);
    }

    // ----- voxel access -----

    public int index(int x, int y, int z) {
        // x varies fastest, then z, then y. Example: with sizeX = 12 and sizeZ = 8, (1, 2, 3) is
        // (2 * 8 + 3) * 12 + 1 = 229.
        return (y * sizeZ + z) * sizeX + x;
    }

    public boolean inBounds(int x, int y, int z) {
        return x >= 0 && x < sizeX && y >= 0 && y < sizeY && z >= 0 && z < sizeZ;
    }

    /** The voxel's palette byte (0 = empty, 1..N otherwise); out-of-bounds reads empty. */
    public int paletteIndexAt(int x, int y, int z) {
        // & 0xFF reads the byte unsigned, so indices 128..255 stay positive.
        return inBounds(x, y, z) ? voxels[index(x, y, z)] & 0xFF : 0;
    }

    /**
     * Whether the face at {@code (x,y,z)} pointing in {@code (nx,ny,nz)} should be drawn: always against a fully
     * transparent or empty neighbour, never against an opaque one, and against a translucent neighbour only when this
     * voxel is itself opaque.
     */
    public boolean faceVisible(int x, int y, int z, int nx, int ny, int nz) {
        // >>> binds tighter than &, so this reads the top byte. Empty, out-of-bounds and
        // unknown-palette neighbours read 0 and always show the face, as does a palette colour
        // with alpha 0.
        int nbAlpha = argbAt(x + nx, y + ny, z + nz) >>> 24 & 0xFF;
        if (nbAlpha == 0) return true;
        if (nbAlpha == 255) return false;
        int myAlpha = argbAt(x, y, z) >>> 24 & 0xFF;
        // Two translucent voxels hide their shared face. Only an opaque voxel draws against a
        // translucent one.
        return myAlpha == 255;
    }

    /** Whether the cell holds a voxel with a valid palette entry. */
    public boolean filled(int x, int y, int z) {
        int p = paletteIndexAt(x, y, z);
        return p > 0 && p <= palette.length;
    }

    /** A voxel's ARGB colour at {@code (x,y,z)} (0 = empty/out-of-bounds/invalid palette entry). */
    public int argbAt(int x, int y, int z) {
        int p = paletteIndexAt(x, y, z);
        return p > 0 && p <= palette.length ? palette[p - 1] : 0;
    }

    /**
     * The grid's cross-section in the frontal plane, in cells. Driving along X (forward {@code 1} or {@code 3}) the
     * cross-section is {@code (Y, Z)}; otherwise it is {@code (Y, X)}.
     */
    public int frontalVoxelArea() {
        boolean alongX = (forward & 1) == 1;
        int uSize = alongX ? sizeZ : sizeX;
        // This counts distinct (y, across) columns holding at least one filled voxel. A solid wall
        // two high and three wide gives 6, whatever its depth.
        boolean[] seen = new boolean[sizeY * uSize];
        for (int y = 0; y < sizeY; y++) for (int z = 0; z < sizeZ; z++) for (int x = 0; x < sizeX; x++) {
            if (filled(x, y, z)) seen[y * uSize + (alongX ? z : x)] = true;
        }
        int n = 0;
        for (boolean b : seen) if (b) n++;
        return n;
    }

    public int filledCount() {
        int n = 0;
        for (byte b : voxels) {
            int p = b & 0xFF;
            if (p > 0 && p <= palette.length) n++;
        }
        return n;
    }

    // ----- validity -----

    /** Whether any palette colour is partly transparent. */
    public boolean hasTranslucent() {
        for (int a : palette) {
            int alpha = a >>> 24;
            if (alpha > 0 && alpha < 255) return true;   // 0 = invisible, 255 = solid
        }
        return false;
    }

    /** Structural sanity (name set, sizes and palette within caps, voxel array matches the dimensions). */
    public boolean valid() {
        if (name == null || name.isEmpty()) return false;
        if (sizeX < 1 || sizeY < 1 || sizeZ < 1) return false;
        if (sizeX > MAX_DIM || sizeY > MAX_DIM || sizeZ > MAX_DIM) return false;
        if (palette == null || palette.length < 1 || palette.length > MAX_PALETTE) return false;
        // Seats, bearings and voxel palette indices are not checked here.
        return voxels != null && voxels.length == sizeX * sizeY * sizeZ;
    }

    // ----- RLE codec -----
    //
    // Format: repeat of [count:u8][value:u8] pairs over the flat voxel array. Count is
    // clamped to 255, so a run of 300 encodes as 255 + 45. The array length is not stored;
    // the reader passes the expected length derived from the dimensions.

    public static byte[] rlePack(byte[] v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < v.length) {
            byte val = v[i];
            int run = 1;
            while (i + run < v.length && v[i + run] == val && run < 255) run++;
            // Runs are capped at 255, so each count fits one byte and is never 0. 300 equal bytes
            // pack as [255, v, 45, v], and an empty input packs to an empty array.
            out.write(run);
            out.write(val);
            i += run;
        }
        return out.toByteArray();
    }

    public static byte[] rleUnpack(byte[] packed, int expectedLen) {
        byte[] v = new byte[expectedLen];
        int o = 0;
        // A trailing odd byte is ignored. Runs that overrun expectedLen are cut off, and a short
        // input leaves the rest as 0, which is empty.
        for (int i = 0; i + 1 < packed.length; i += 2) {
            int run = packed[i] & 0xFF;
            byte val = packed[i + 1];
            for (int k = 0; k < run && o < expectedLen; k++) v[o++] = val;
        }
        return v;
    }

    // ----- NBT -----

    public CompoundTag save() {
        CompoundTag c = new CompoundTag();
        c.putString("name", name);
        c.putInt("sx", sizeX);
        c.putInt("sy", sizeY);
        c.putInt("sz", sizeZ);
        c.putIntArray("palette", palette.clone());
        c.putByteArray("voxels", rlePack(voxels));
        ListTag seatList = new ListTag();
        for (Seat s : seats) {
            CompoundTag e = new CompoundTag();
            e.putInt("x", s.x()); e.putInt("y", s.y()); e.putInt("z", s.z());
            e.putByte("f", (byte) s.facing());
            seatList.add(e);
        }
        c.put("seats", seatList);
        c.putInt("forward", forward);
        c.putFloat("ox", originX);
        c.putFloat("oy", originY);
        c.putFloat("oz", originZ);
        c.putString("previsType", previsType.serializedName());
        c.putBoolean("previsInverted", previsInverted);
        // Box padding — written only when non-default.
        boolean anyPad = false; for (int p : boxPad) if (p != 0) { anyPad = true; break; }
        if (anyPad) c.putIntArray("boxPad", boxPad);
        if (linkPad != 0) c.putInt("linkPad", linkPad);
        if (!bearings.isEmpty()) {   // same default-skip as boxPad
            ListTag bl = new ListTag();
            for (Bearing b : bearings) {
                CompoundTag a = new CompoundTag();
                a.putInt("x", b.x()); a.putInt("y", b.y()); a.putInt("z", b.z());
                a.putInt("d", b.diameter()); a.putBoolean("flip", b.flipped());
                a.putString("axis", b.axis().name());
                bl.add(a);
            }
            c.put("bearings", bl);
        }
        return c;
    }

    public static CartDesign load(CompoundTag c) {
        String name = c.getString("name");
        int sx = c.getInt("sx");
        int sy = c.getInt("sy");
        int sz = c.getInt("sz");
        int[] palette = c.getIntArray("palette");
        // Missing dimensions read as 0, and Math.max keeps a negative product away from the array
        // size. No size caps are applied here; valid() holds those checks.
        byte[] voxels = rleUnpack(c.getByteArray("voxels"), Math.max(0, sx * sy * sz));
        List<Seat> seats = new ArrayList<>();
        // 10 is the NBT type id for compound tags.
        ListTag seatList = c.getList("seats", Tag.TAG_COMPOUND);
        for (int i = 0; i < seatList.size(); i++) {
            CompoundTag e = seatList.getCompound(i);
            seats.add(new Seat(e.getInt("x"), e.getInt("y"), e.getInt("z"), e.getByte("f") & 3));
        }
        // A missing origin falls back to the same default as the eight-argument constructor.
        float ox = c.contains("ox") ? c.getFloat("ox") : sx * 0.5f;
        float oy = c.contains("oy") ? c.getFloat("oy") : 0f;
        float oz = c.contains("oz") ? c.getFloat("oz") : sz * 0.5f;
        CoasterType previs = CoasterType.byName(c.getString("previsType"), CoasterType.DEFAULT);
        boolean previsInv = c.getBoolean("previsInverted");
        int[] boxPad = c.contains("boxPad") ? c.getIntArray("boxPad") : new int[6];   // absent → all-zero content hull
        int linkPad = c.getInt("linkPad");                                               // 0 → auto spacing
        List<Bearing> bearings = new ArrayList<>();
        if (c.contains("bearings")) {
            ListTag bl = c.getList("bearings", Tag.TAG_COMPOUND);
            for (int i = 0; i < bl.size(); i++) bearings.add(loadBearing(bl.getCompound(i)));
        } else if (c.contains("bearing")) {   // legacy single-bearing compound — folded into a 1-list
            bearings.add(loadBearing(c.getCompound("bearing")));
        }
        // The constructor clamps pads and trim, drops out-of-grid bearings, and reads a boxPad of
        // the wrong length as all zero.
        return new CartDesign(name, sx, sy, sz, palette, voxels, seats, c.getInt("forward") & 3, ox, oy, oz, previs, previsInv, boxPad, linkPad, bearings);
    }

    private static Bearing loadBearing(CompoundTag a) {
        // New form stores diameter "d"; a legacy design stored radius "r" (diameter = 2r + 1) — read either.
        int dia = a.contains("d") ? a.getInt("d") : 2 * a.getInt("r") + 1;
        return new Bearing(a.getInt("x"), a.getInt("y"), a.getInt("z"),
                dia, a.getBoolean("flip"),
                Axis.byName(a.getString("axis"), Axis.Y));   // absent axis falls back to Y
    }

    /**
     * The registry lookup is not used; both overloads read the tag the same way.
     */
    public static CartDesign load(CompoundTag c, HolderLookup.Provider registries) {
        return load(c);
    }

    // ----- wire -----

    public void encode(FriendlyByteBuf buf) {
        // The field order here must match decode exactly, since the wire form carries no keys.
        buf.writeUtf(name);
        buf.writeVarInt(sizeX);
        buf.writeVarInt(sizeY);
        buf.writeVarInt(sizeZ);
        buf.writeVarInt(palette.length);
        for (int p : palette) buf.writeInt(p);   // packed ARGB — a full int carries the alpha byte
        buf.writeByteArray(rlePack(voxels));
        buf.writeVarInt(seats.size());
        for (Seat s : seats) {
            buf.writeVarInt(s.x());
            buf.writeVarInt(s.y());
            buf.writeVarInt(s.z());
            buf.writeByte(s.facing());
        }
        buf.writeByte(forward);
        buf.writeFloat(originX);
        buf.writeFloat(originY);
        buf.writeFloat(originZ);
        buf.writeUtf(previsType.serializedName());
        buf.writeBoolean(previsInverted);
        for (int i = 0; i < 6; i++) buf.writeInt(boxPad[i]);   // box pads — writeInt carries each signed value
        buf.writeInt(linkPad);
        // Bearings — always sent so the wire layout is fixed.
        buf.writeVarInt(bearings.size());
        for (Bearing b : bearings) {
            buf.writeVarInt(b.x()); buf.writeVarInt(b.y()); buf.writeVarInt(b.z());
            buf.writeVarInt(b.diameter()); buf.writeBoolean(b.flipped());
            buf.writeByte(b.axis().ordinal());   // masked and modded on decode so a corrupt byte can't break the enum lookup
        }
    }

    /** Validating decode — out-of-range dimensions, palette, seat or bearing counts become a codec error. */
    public static CartDesign decode(FriendlyByteBuf buf) {
        String name = buf.readUtf();
        int sx = buf.readVarInt();
        int sy = buf.readVarInt();
        int sz = buf.readVarInt();
        int pn = buf.readVarInt();
        // These bounds are checked before the palette or voxel array is allocated. pn may be 0
        // here, although valid() needs at least one colour.
        if (sx < 1 || sy < 1 || sz < 1 || sx > MAX_DIM || sy > MAX_DIM || sz > MAX_DIM
                || pn < 0 || pn > MAX_PALETTE) {
            throw new DecoderException(
                    "CartDesign dims/palette out of range (" + sx + "x" + sy + "x" + sz + ", pal " + pn + ")");
        }
        int[] palette = new int[pn];
        for (int i = 0; i < pn; i++) palette[i] = buf.readInt();   // packed ARGB
        // The dimensions are already capped, so this array is at most 64^3 = 262144 bytes whatever
        // the packed length.
        byte[] voxels = rleUnpack(buf.readByteArray(), sx * sy * sz);
        int sn = buf.readVarInt();
        if (sn < 0 || sn > MAX_SEATS) {
            throw new DecoderException("CartDesign seat count out of range (" + sn + ")");
        }
        List<Seat> seats = new ArrayList<>(sn);
        for (int i = 0; i < sn; i++) {
            // Seat coordinates are taken as read; only the facing is masked to 0..3.
            seats.add(new Seat(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readByte() & 3));
        }
        int forward = buf.readByte() & 3;
        float ox = buf.readFloat();
        float oy = buf.readFloat();
        float oz = buf.readFloat();
        CoasterType previs = CoasterType.byName(buf.readUtf(), CoasterType.DEFAULT);
        boolean previsInv = buf.readBoolean();
        int[] boxPad = new int[6];
        for (int i = 0; i < 6; i++) boxPad[i] = buf.readInt();
        int linkPad = buf.readInt();
        int bn = buf.readVarInt();   // bearing count is bounded before anything is allocated
        if (bn < 0 || bn > MAX_BEARINGS) {
            throw new DecoderException("CartDesign bearing count out of range (" + bn + ")");
        }
        List<Bearing> bearings = new ArrayList<>(bn);
        for (int i = 0; i < bn; i++) {
            // The axis byte is read unsigned and reduced modulo the constant count, so any byte
            // maps to a constant.
            bearings.add(new Bearing(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readBoolean(),
                    Axis.values()[(buf.readByte() & 0xFF) % Axis.values().length]));
        }
        return new CartDesign(name, sx, sy, sz, palette, voxels, seats, forward, ox, oy, oz, previs, previsInv, boxPad, linkPad, bearings);
    }

    /**
     * This is overridden because a record's generated equals compares array components by
     * reference. Here palette, voxels and boxPad are compared by content.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CartDesign d)) return false;
        return sizeX == d.sizeX && sizeY == d.sizeY && sizeZ == d.sizeZ
                && forward == d.forward
                && originX == d.originX && originY == d.originY && originZ == d.originZ
                && previsType == d.previsType
                && previsInverted == d.previsInverted
                && Objects.equals(name, d.name)
                && Arrays.equals(palette, d.palette)
                && Arrays.equals(voxels, d.voxels)
                && Arrays.equals(boxPad, d.boxPad)
                && linkPad == d.linkPad
                && Objects.equals(bearings, d.bearings)
                && Objects.equals(seats, d.seats);
    }

    /**
     * The arrays are hashed by content to stay consistent with equals.
     */
    @Override
    public int hashCode() {
        int h = Objects.hash(name, sizeX, sizeY, sizeZ, seats, originX, originY, originZ, previsType, previsInverted, forward, linkPad, bearings);
        h = 31 * h + Arrays.hashCode(palette);
        h = 31 * h + Arrays.hashCode(voxels);
        h = 31 * h + Arrays.hashCode(boxPad);
        return h;
    }

    /**
     * This prints sizes and counts instead of the array components.
     */
    @Override
    public String toString() {
        return "CartDesign[" + name + " " + sizeX + "x" + sizeY + "x" + sizeZ + " palette=" + palette.length
                + " filled=" + filledCount() + "]";
    }

    // ----- bearing spec -----

    /** Grid axis a bearing's centreline runs along; the two other axes span the circle's plane. */
    public enum Axis { X, Y, Z;
        public static Axis byName(String s, Axis fallback) {   // tolerant, case-insensitive parse — unknown names fall back
            if (s == null) return fallback;
            for (Axis a : values()) if (a.name().equalsIgnoreCase(s)) return a;
            return fallback;
        }
    }

    /**
     * A rotating bearing: a disk of {@code diameter} cells (clamped to 1..64) anchored at cell {@code (x,y,z)}, lying in
     * the plane perpendicular to {@code axis} (defaults to {@link Axis#Y}); {@code flipped} selects which side along the
     * axis is free ({@link #freeSide}).
     */
    public record Bearing(int x, int y, int z, int diameter, boolean flipped, Axis axis) {
        /**
         * Every bearing, including decoded and loaded ones, passes through this clamp.
         */
        public Bearing { diameter = Math.max(1, Math.min(64, diameter)); if (axis == null) axis = Axis.Y; }
        /** {@code axis} defaults to {@link Axis#Y}. */
        public Bearing(int x, int y, int z, int diameter, boolean flipped) { this(x, y, z, diameter, flipped, Axis.Y); }
        /** Radius in cells (half the diameter). */
        public float radiusCells() { return diameter * 0.5f; }
        /** The anchor coordinate along {@code a}. */
        public int cell(Axis a) { return a == Axis.X ? x : (a == Axis.Y ? y : z); }
        /** The disk centre's coordinate along {@code a}: on the bearing's own axis always the cell middle
         *  ({@code cell+0.5}); on the in-plane axes the cell middle for an odd diameter and the cell corner
         *  ({@code cell+1}) for an even one. */
        public float centre(Axis a) {
            if (a == axis) return cell(a) + 0.5f;
            // Example: diameter 4 anchored at x = 5 centres at 6.0, the corner shared by cells 5
            // and 6. Diameter 3 centres at 5.5.
            return (diameter & 1) == 1 ? cell(a) + 0.5f : cell(a) + 1f;
        }
        public float centreX() { return centre(Axis.X); }
        public float centreY() { return centre(Axis.Y); }
        public float centreZ() { return centre(Axis.Z); }
        /** Whether grid cell {@code (cx,cy,cz)} lies in the disk's footprint: on the anchor's layer along {@code axis}, with its
         *  cell centre within the radius of the disk centre in the plane. */
        public boolean inFootprint(int cx, int cy, int cz) {
            if (cell(axis) != (axis == Axis.X ? cx : (axis == Axis.Y ? cy : cz))) return false;   // not on the disk's layer
            float r = radiusCells(), d2 = 0f;
            for (Axis a : Axis.values()) if (a != axis) {
                float c = (a == Axis.X ? cx : (a == Axis.Y ? cy : cz)) + 0.5f;   // cell centre on this in-plane axis
                float d = c - centre(a);
                d2 += d * d;
            }
            // Example: diameter 3 (r^2 = 2.25) covers the full 3x3 around the anchor, diagonals at
            // 2.0 included. Diameter 4 (r^2 = 4) covers a 4x4 square minus the corners at 4.5. The
            // 1e-4 keeps a centre exactly on the rim inside despite float rounding.
            return d2 <= r * r + 1e-4f;
        }
        /** The cell one step along {@code axis} from {@code (cx,cy,cz)} — {@code side} 0 = the negative side, else the positive side. */
        public int[] seedCell(int side, int cx, int cy, int cz) {
            int d = side == 0 ? -1 : 1;
            return new int[] { cx + (axis == Axis.X ? d : 0), cy + (axis == Axis.Y ? d : 0), cz + (axis == Axis.Z ? d : 0) };
        }
        /** The free side along {@code axis} (0 = negative, 1 = positive); flipped bearings use the negative side. */
        public int freeSide() { return flipped ? 0 : 1; }
        /** Translate by a whole-cell delta. */
        public Bearing translated(int dx, int dy, int dz) { return new Bearing(x + dx, y + dy, z + dz, diameter, flipped, axis); }
        public Bearing withFlipped(boolean f) { return new Bearing(x, y, z, diameter, f, axis); }
        public Bearing withDiameter(int d) { return new Bearing(x, y, z, d, flipped, axis); }
        /** A copy on a new {@code axis}; {@link #flipped} is unchanged. */
        public Bearing withAxis(Axis a) { return new Bearing(x, y, z, diameter, flipped, a); }
    }

    /** A seat in the design grid: its cell plus its facing (0..3, see the FACE_ constants). */
    public record Seat(int x, int y, int z, int facing) {
    }
}
