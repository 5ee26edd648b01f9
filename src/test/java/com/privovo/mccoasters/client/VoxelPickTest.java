package com.privovo.mccoasters.client;

import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.entity.CartDesign;

import org.junit.jupiter.api.Test;

class VoxelPickTest {

    @Test
    void rayHitsTheFirstFilledVoxelAndNamesTheCellInFrontOfIt() {
        CartDesign d = CartDesign.empty("t", 8, 4, 4).withVoxel(5, 1, 2, 1).withVoxel(2, 1, 2, 1);
        // From the -X side along +X through row y=1, z=2: the voxel at x=2 comes first.
        VoxelPick.Hit hit = VoxelPick.pick(d, -3f, 1.5f, 2.5f, 1f, 0f, 0f);
        assertTrue(hit.hitVoxel());
        assertArrayEquals(new int[] {2, 1, 2, 1, 1, 2, -1, 0, 0},
                new int[] {hit.hx(), hit.hy(), hit.hz(), hit.px(), hit.py(), hit.pz(), hit.nx(), hit.ny(), hit.nz()});
        // From the +X side the voxel at x=5 comes first.
        assertEquals(5, VoxelPick.pick(d, 11f, 1.5f, 2.5f, -1f, 0f, 0f).hx());
        // A ray through empty cells hits nothing; one that passes the box misses it.
        assertFalse(VoxelPick.pick(d, -3f, 3.5f, 0.5f, 1f, 0f, 0f).hitVoxel());
        assertNull(VoxelPick.pick(d, -3f, 9f, 2.5f, 1f, 0f, 0f));
    }
}
