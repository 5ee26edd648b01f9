package com.privovo.mccoasters.client;

import com.privovo.mccoasters.entity.CartDesign;

/**
 * Picks which voxel cell a camera ray hits on the designer canvas, and the face of that cell being
 * looked at. A straight ray is walked cell-by-cell through the model box (DDA); the first filled
 * cell determines the "hit" (and so where new voxels go), while the last empty cell crossed before
 * it gives the pointed-at face (so an existing voxel's outward neighbour is selectable). A bearing
 * plate is its own cell, so rays hit its visible top/front.
 */
public final class VoxelPick {

    private static final float EPS = 1e-6f;

    private VoxelPick() {}

    /**
     * hx/hy/hz is the cell the ray stopped on and nx/ny/nz the face it came in through. px/py/pz
     * is that cell plus the normal, so it is the empty neighbour to place into. On a full miss,
     * all three cells equal the entry cell.
     */
    public record Hit(boolean hitVoxel, boolean hitBearing, int hx, int hy, int hz, int px, int py, int pz, int nx, int ny, int nz) {}

    /**
     * Pick along the ray from origin {@code (ox,oy,oz)} direction {@code (dx,dy,dz)} (box space,
     * units = voxels). Returns {@code null} only if the ray misses the box entirely.
     */
    public static Hit pick(CartDesign d, float ox, float oy, float oz, float dx, float dy, float dz) {
        int sx = d.sizeX();
        int sy = d.sizeY();
        int sz = d.sizeZ();

        // Entry into the box by the slab method; the first cell is the one just inside the entry
        // point, clamped into the grid.
        float tmin = 0f;
        float tmax = Float.MAX_VALUE;
        float[] o = {ox, oy, oz}, dir = {dx, dy, dz};
        int[] size = {sx, sy, sz};
        for (int a = 0; a < 3; a++) {
            // An axis the ray runs parallel to sets no t limit. The ray can only cross the box if
            // its origin already lies within that axis's slab.
            if (Math.abs(dir[a]) < EPS) {
                if (o[a] < 0 || o[a] > size[a]) return null;
            } else {
                float inv = 1f / dir[a];
                float t1 = (0f - o[a]) * inv;
                float t2 = (size[a] - o[a]) * inv;
                if (t1 > t2) { float s = t1; t1 = t2; t2 = s; }
                // tmin starts at 0, so an origin inside the box starts the walk at the origin
                // rather than behind it.
                tmin = Math.max(tmin, t1);
                tmax = Math.min(tmax, t2);
                if (tmin > tmax) return null; // misses the box
            }
        }
        // Nudging by EPS moves the floor() results into the entry cell instead of onto its
        // boundary face. The clamp catches an exit face that rounds to size.
        float et = tmin + EPS;
        float ex = ox + dx * et, ey = oy + dy * et, ez = oz + dz * et;
        int cx = clampCell((int) Math.floor(ex), sx);
        int cy = clampCell((int) Math.floor(ey), sy);
        int cz = clampCell((int) Math.floor(ez), sz);
        // Entry face normal: an X face, else a Y face, else the Z face facing the ray.
        int enx = 0, eny = 0, enz = 0;
        // With an origin inside the box, this falls through to the Z branch unless the point is
        // within 1e-3 of an X or Y face.
        if (near(ex, 0) || near(ex, sx)) enx = dx > 0 ? -1 : 1;
        else if (near(ey, 0) || near(ey, sy)) eny = dy > 0 ? -1 : 1;
        else enz = dz > 0 ? -1 : 1;
        int entryNx = enx, entryNy = eny, entryNz = enz;

        // A zero component still gets step -1, but its tDelta and tMax are MAX_VALUE, so that axis
        // is never stepped.
        int stepX = dx > 0 ? 1 : -1, stepY = dy > 0 ? 1 : -1, stepZ = dz > 0 ? 1 : -1;
        float tDeltaX = Math.abs(dir[0]) < EPS ? Float.MAX_VALUE : Math.abs(1f / dx);
        float tDeltaY = Math.abs(dir[1]) < EPS ? Float.MAX_VALUE : Math.abs(1f / dy);
        float tDeltaZ = Math.abs(dir[2]) < EPS ? Float.MAX_VALUE : Math.abs(1f / dz);
        // These t values are measured from the ray origin, the same parameter as tmin.
        float tMaxX = boundaryT(ox, dx, cx, stepX);
        float tMaxY = boundaryT(oy, dy, cy, stepY);
        float tMaxZ = boundaryT(oz, dz, cz, stepZ);

        int lastNx = entryNx, lastNy = entryNy, lastNz = entryNz;
        // Loose cap on steps. A straight walk crosses at most sx+sy+sz cell boundaries inside the
        // box.
        for (int guard = 0; guard < 4 * (sx + sy + sz); guard++) {
            if (cx < 0 || cx >= sx || cy < 0 || cy >= sy || cz < 0 || cz >= sz) break; // exited the box
            if (d.filled(cx, cy, cz)) {
                // The face crossed last to enter this cell is the pointed-at face (lastN); adding it
                // to the hit cell gives the empty cell to place a new voxel into.
                int px = cx + lastNx, py = cy + lastNy, pz = cz + lastNz;
                return new Hit(true, false, cx, cy, cz, px, py, pz, lastNx, lastNy, lastNz);
            }
            // Checked after filled(), so a voxel in the same cell wins over a bearing plate.
            if (onBearingPlate(d, cx, cy, cz)) {
                int px = cx + lastNx, py = cy + lastNy, pz = cz + lastNz;
                return new Hit(false, true, cx, cy, cz, px, py, pz, lastNx, lastNy, lastNz);
            }
            // Ties go to X, then Y, then Z, so a ray through an edge or corner steps one axis at a
            // time.
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) { cx += stepX; tMaxX += tDeltaX; lastNx = -stepX; lastNy = 0; lastNz = 0; }
            else if (tMaxY <= tMaxZ) { cy += stepY; tMaxY += tDeltaY; lastNx = 0; lastNy = -stepY; lastNz = 0; }
            else { cz += stepZ; tMaxZ += tDeltaZ; lastNx = 0; lastNy = 0; lastNz = -stepZ; }
        }
        // Nothing hit: anchor on the cell at the entry point.
        int fx = clampCell((int) Math.floor(ex), sx);
        int fy = clampCell((int) Math.floor(ey), sy);
        int fz = clampCell((int) Math.floor(ez), sz);
        return new Hit(false, false, fx, fy, fz, fx, fy, fz, entryNx, entryNy, entryNz);
    }

    /** Whether the design has a bearing plate at this cell. */
    private static boolean onBearingPlate(CartDesign d, int x, int y, int z) {
        return d.bearingAt(x, y, z) != null;
    }

    /** Parametric t at which the ray crosses the next integer grid line on an axis. */
    private static float boundaryT(float o, float dir, int cell, int step) {
        if (Math.abs(dir) < EPS) return Float.MAX_VALUE;
        float next = step > 0 ? cell + 1 : cell;
        return (next - o) / dir;
    }

    private static int clampCell(int c, int size) {
        return Math.max(0, Math.min(size - 1, c));
    }

    private static boolean near(float v, float target) {
        // Much wider than EPS, because the entry point was pushed EPS along the ray off the face.
        return Math.abs(v - target) < 1e-3f;
    }
}
