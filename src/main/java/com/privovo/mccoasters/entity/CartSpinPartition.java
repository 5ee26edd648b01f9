package com.privovo.mccoasters.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The spin partition of a car: which cells are driven by which bearing.
 * Derived from the design by flood fill.
 *
 * <p>Two regimes, decided by a legality gate:
 * <ul>
 *   <li><b>Legal:</b> each contiguous filled component is owned by the
 *       bearing whose <i>free</i> side touches it ({@code owner} = that
 *       bearing + 1; anything else 0). Each part is measured over its
 *       own cells.</li>
 *   <li><b>Seized:</b> illegal structure (a filled bearing cell, a
 *       component touching both sides of a bearing, a component on the
 *       free side of two bearings, or a locked component that is free
 *       for another bearing) seizes <i>all</i> spin. No part owns any
 *       cell, and {@link #problemCells} lists the offending cells.</li>
 * </ul>
 */
public record CartSpinPartition(
        /** Per-cell owner, design layout: 0 = none, else bearing index + 1. */
        byte[] owner,
        boolean seized,
        /** "BRIDGED" / "SHARED" / "NESTED" when {@code seized}, else null. */
        String issue,
        List<Part> parts,
        /** Per-seat driving bearing index, or -1 for the main part /
         *  under a seized partition. */
        int[] seatBearing,
        /** Problem cells: filled bearing cells, plus every free-part cell
         *  when seized. */
        List<int[]> problemCells
) {

    /**
     * Owner value for cells that no bearing drives; seatOwner skips neighbours holding it.
     */
    public static final byte LOCKED = 0;
    public static final float INERTIA_MIN = 0.5F;

    /**
     * One rotating part's data.
     *
     * @param comU        mean cell offset from the bearing centre along u
     * @param comV        mean cell offset from the bearing centre along v
     * @param inertia     mean squared cell distance from the bearing axis,
     *                    floored at {@link #INERTIA_MIN}
     * @param pivotX/Y/Z  bearing centre relative to the design origin,
     *                    scaled by 1/8
     * @param freeCount   cells in the part (0 when seized)
     */
    public record Part(CartDesign.Bearing bearing, float comU, float comV,
                       float inertia, float pivotX, float pivotY,
                       float pivotZ, int freeCount) {}

    /** The two axes perpendicular to {@code a}, in (u, v) order:
     *  X → {Y, Z}, Y → {X, Z}, Z → {X, Y}. */
    public static CartDesign.Axis[] perpAxes(CartDesign.Axis a) {
        // A switch expression over an enum must cover every constant, so adding an Axis constant
        // fails to compile until it gets a case here.
        return switch (a) {
            case Y -> new CartDesign.Axis[]{ CartDesign.Axis.X, CartDesign.Axis.Z };
            case X -> new CartDesign.Axis[]{ CartDesign.Axis.Y, CartDesign.Axis.Z };
            case Z -> new CartDesign.Axis[]{ CartDesign.Axis.X, CartDesign.Axis.Y };
        };
    }

    /** Derive the partition from a design; null when the design has no
     *  bearings. */
    public static CartSpinPartition of(CartDesign d) {
        List<CartDesign.Bearing> bs = d.bearings();
        // Callers must handle null; a design without bearings has no partition at all.
        if (bs.isEmpty()) return null;
        int sx = d.sizeX(), sy = d.sizeY(), sz = d.sizeZ();
        int n = sx * sy * sz;
        boolean[] barrier = new boolean[n];
        List<int[]> problems = new ArrayList<>();
        String issue = null;

        // Mark every bearing cell as a barrier so flood fills cannot cross it. A filled bearing
        // cell seizes the partition with BRIDGED and is always listed as a problem.
        for (int y = 0; y < sy; y++)
            for (int z = 0; z < sz; z++)
                for (int x = 0; x < sx; x++) {
                    if (d.bearingAt(x, y, z) == null) continue;
                    barrier[d.index(x, y, z)] = true;
                    if (d.filled(x, y, z)) { // filled bearing cell bridges both sides
                        problems.add(new int[]{ x, y, z });
                        issue = "BRIDGED";
                    }
                }

        // Contiguous filled components over non-bearing cells (6-adjacency).
        int[] comp = new int[n];
        // -1 means no component; empty cells and barrier cells keep it.
        Arrays.fill(comp, -1);
        int compCount = 0;
        for (int y = 0; y < sy; y++)
            for (int z = 0; z < sz; z++)
                for (int x = 0; x < sx; x++) {
                    int i = d.index(x, y, z);
                    // Components are numbered in y, z, x scan order, so ids depend only on the
                    // design.
                    if (comp[i] != -1 || !d.filled(x, y, z) || barrier[i]) continue;
                    floodComponent(d, barrier, comp, x, y, z, compCount++);
                }

        // Touched component set per (bearing, side): the components the
        // seed cells on that side contact.
        List<Set<Integer>> lockedSide = new ArrayList<>();
        List<Set<Integer>> freeSide = new ArrayList<>();
        for (CartDesign.Bearing b : bs) {
            Set<Integer> s0 = touchedComponents(d, comp, barrier, b, 0);
            Set<Integer> s1 = touchedComponents(d, comp, barrier, b, 1);
            // Only freeSide 1 makes the second seed side free; any other value makes side 0 free.
            boolean freeIsSecond = b.freeSide() == 1;
            Set<Integer> f = freeIsSecond ? s1 : s0;
            Set<Integer> l = freeIsSecond ? s0 : s1;
            // A component reached from both sides of one bearing joins them. This check runs even
            // when already seized.
            if (!Collections.disjoint(f, l)) issue = "BRIDGED";
            freeSide.add(f);
            lockedSide.add(l);
        }

        // Structural checks across bearings (only when not already seized).
        outer:
        for (int i = 0; i < bs.size() && issue == null; i++)
            for (int j = 0; j < bs.size(); j++) {
                // Ordered pairs, so NESTED is tested both ways. SHARED is tested before NESTED for
                // each pair, and the first conflict found is the reported issue.
                if (i == j) continue;
                if (!Collections.disjoint(freeSide.get(i), freeSide.get(j))) {
                    issue = "SHARED"; break outer;
                }
                if (!Collections.disjoint(lockedSide.get(i), freeSide.get(j))) {
                    issue = "NESTED"; break outer;
                }
            }

        boolean seized = issue != null;
        byte[] owner = new byte[n];
        if (!seized) {
            // SHARED rules out a component on two free sides, so the first matching bearing is the
            // only one. Components on no free side stay LOCKED.
            for (int i = 0; i < n; i++) {
                if (comp[i] < 0) continue;
                for (int b = 0; b < bs.size(); b++)
                    if (freeSide.get(b).contains(comp[i])) {
                        owner[i] = (byte) (b + 1); break;
                    }
            }
        } else {
            // Mark every filled non-bearing cell on a free side as a problem.
            for (int y = 0; y < sy; y++)
                for (int z = 0; z < sz; z++)
                    for (int x = 0; x < sx; x++) {
                        int i = d.index(x, y, z);
                        // Barrier cells are skipped because filled ones were already listed, which
                        // keeps the list free of duplicates.
                        if (!d.filled(x, y, z) || barrier[i] || comp[i] < 0) continue;
                        for (int b = 0; b < bs.size(); b++)
                            if (freeSide.get(b).contains(comp[i])) {
                                problems.add(new int[]{ x, y, z });
                                break;
                            }
                    }
        }

        // Exactly one Part per bearing, even when seized, so parts.get(b) belongs to bearing b.
        List<Part> parts = new ArrayList<>(bs.size());
        for (int b = 0; b < bs.size(); b++)
            parts.add(measure(d, owner, bs.get(b), b, seized));

        // seatOwner returns 0 for no owner, which maps to -1, the same as under a seized
        // partition.
        int[] seatBearing = new int[d.seats().size()];
        for (int s = 0; s < seatBearing.length; s++)
            seatBearing[s] = seized ? -1 : seatOwner(d, owner, d.seats().get(s)) - 1;

        return new CartSpinPartition(owner, seized, issue, List.copyOf(parts),
                seatBearing, List.copyOf(problems));
    }

    private static Part measure(CartDesign d, byte[] owner,
                                CartDesign.Bearing b, int idx, boolean seized) {
        CartDesign.Axis[] perp = perpAxes(b.axis());
        double mU = 0, mV = 0, mI = 0;
        int count = 0;
        // When seized, count stays 0, giving comU = comV = 0, inertia INERTIA_MIN and freeCount 0.
        if (!seized) {
            for (int y = 0; y < d.sizeY(); y++)
                for (int z = 0; z < d.sizeZ(); z++)
                    for (int x = 0; x < d.sizeX(); x++) {
                        if (owner[d.index(x, y, z)] != (byte) (idx + 1)) continue;
                        // Cell-centre offset from the bearing centre along u and v.
                        float du = coord(perp[0], x, y, z) + 0.5F - b.centre(perp[0]);
                        float dv = coord(perp[1], x, y, z) + 0.5F - b.centre(perp[1]);
                        // Inertia uses only the offsets in the plane perpendicular to the axis. A
                        // cell one unit out along u (du = 1, dv = 0) adds 1.
                        mU += du; mV += dv; mI += du * du + dv * dv;
                        count++;
                    }
        }
        float comU = count > 0 ? (float) (mU / count) : 0;
        float comV = count > 0 ? (float) (mV / count) : 0;
        // The floor keeps a part with its cells on the axis from having zero inertia. One cell
        // centred on the bearing gives 0, raised to 0.5.
        float inertia = count > 0 ? Math.max(INERTIA_MIN, (float) (mI / count)) : INERTIA_MIN;
        // Pivot relative to the design origin, scaled by 1/8; Y lowered by 0.1.
        float pivotX = (d.originX() - b.centreX()) * 0.125F;
        float pivotY = (b.centreY() - d.originY()) * 0.125F - 0.1F;
        float pivotZ = (b.centreZ() - d.originZ()) * 0.125F;
        return new Part(b, comU, comV, inertia, pivotX, pivotY, pivotZ, count);
    }

    private static float coord(CartDesign.Axis a, int x, int y, int z) {
        return a == CartDesign.Axis.X ? x : a == CartDesign.Axis.Y ? y : z;
    }

    private static Set<Integer> touchedComponents(CartDesign d, int[] comp,
                                                  boolean[] barrier,
                                                  CartDesign.Bearing b, int side) {
        Set<Integer> out = new HashSet<>();
        for (int y = 0; y < d.sizeY(); y++)
            for (int z = 0; z < d.sizeZ(); z++)
                for (int x = 0; x < d.sizeX(); x++) {
                    // Only footprint cells seed. Seeds that are out of bounds, empty, barrier
                    // cells or in no component are ignored.
                    if (!b.inFootprint(x, y, z)) continue;
                    int[] c = b.seedCell(side, x, y, z);
                    if (!d.inBounds(c[0], c[1], c[2]) || !d.filled(c[0], c[1], c[2])) continue;
                    int i = d.index(c[0], c[1], c[2]);
                    if (barrier[i] || comp[i] < 0) continue;
                    out.add(comp[i]);
                }
        return out;
    }

    private static void floodComponent(CartDesign d, boolean[] barrier,
                                       int[] comp, int sx, int sy, int sz, int id) {
        ArrayDeque<int[]> q = new ArrayDeque<>();
        // Cells are marked when queued, not when polled, so each cell enters the queue once.
        comp[d.index(sx, sy, sz)] = id;
        q.add(new int[]{ sx, sy, sz });
        int[][] steps = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
        while (!q.isEmpty()) {
            int[] c = q.poll();
            for (int[] s : steps) {
                int x = c[0] + s[0], y = c[1] + s[1], z = c[2] + s[2];
                if (!d.inBounds(x, y, z) || !d.filled(x, y, z)) continue;
                int i = d.index(x, y, z);
                // Barrier cells are never joined, so bearing cells always split components.
                if (barrier[i] || comp[i] != -1) continue;
                comp[i] = id;
                q.add(new int[]{ x, y, z });
            }
        }
    }

    /** Owner of a seat: its own cell, else the cell beneath, else a side
     *  or upper neighbour that has an owner, else 0. */
    private static int seatOwner(CartDesign d, byte[] owner, CartDesign.Seat s) {
        int x = s.x(), y = s.y(), z = s.z();
        // A filled own cell or filled cell beneath decides the owner even when it is LOCKED. Only
        // the neighbour scan skips locked cells.
        if (d.filled(x, y, z)) return owner[d.index(x, y, z)];
        if (d.filled(x, y - 1, z)) return owner[d.index(x, y - 1, z)];
        // There is no downward step because the cell beneath was checked above. The first owned
        // neighbour in the order +x, -x, +y, +z, -z wins.
        int[][] steps = {{1,0,0},{-1,0,0},{0,1,0},{0,0,1},{0,0,-1}};
        for (int[] st : steps) {
            int ax = x + st[0], ay = y + st[1], az = z + st[2];
            if (d.filled(ax, ay, az) && owner[d.index(ax, ay, az)] != LOCKED)
                return owner[d.index(ax, ay, az)];
        }
        return 0;
    }

    /** Owner of a cell, or 0 when out of bounds. */
    public byte ownerAt(CartDesign d, int x, int y, int z) {
        // Outside the grid reads as LOCKED.
        return d.inBounds(x, y, z) ? owner[d.index(x, y, z)] : LOCKED;
    }

    public boolean cellOnBearing(CartDesign d, int x, int y, int z, int idx) {
        // Always false under a seized partition, since every owner is 0.
        return ownerAt(d, x, y, z) == (byte) (idx + 1);
    }

    /** Driving bearing of a seat, or -1 when out of range. */
    public int seatBearingIndex(int idx) {
        // -1 covers an out-of-range index as well as the main part and a seized partition.
        return idx >= 0 && idx < seatBearing.length ? seatBearing[idx] : -1;
    }

    public List<int[]> bridgedCells(CartDesign d) {
        // Returns the full problem list, which holds free-part cells when seized as well as filled
        // bearing cells.
        return problemCells;
    }
}
