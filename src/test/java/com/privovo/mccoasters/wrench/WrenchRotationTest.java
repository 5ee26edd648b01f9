/*
 * Checks wrench rotations. A heading snap turns about up, and the true flag reverses it; AUTO
 * resolves to the axis the player looks along. Euler angles (bank, pitch, heading) survive a round
 * trip through a quaternion, and the mode cycle wraps from HEADING back to AUTO.
 */
package com.privovo.mccoasters.wrench;

import static org.junit.jupiter.api.Assertions.*;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class WrenchRotationTest {

    @Test
    void headingSnapTurnsTheForwardAboutUp() {
        Quaternionf q = WrenchRotation.rotate(new Quaternionf(), WrenchAxisMode.HEADING, (float) Math.toRadians(90), false);
        Vector3f fwd = q.transform(new Vector3f(WrenchRotation.LOCAL_TANGENT));
        assertEquals(1f, fwd.x, 1e-5f);   // -Z turned by -90 degrees about +Y points to +X
        // Passing true turns the same angle the other way, so q comes back to the identity.
        Quaternionf back = WrenchRotation.rotate(q, WrenchAxisMode.HEADING, (float) Math.toRadians(90), true);
        assertTrue(back.equals(new Quaternionf(), 1e-5f));
        // AUTO is not an axis, so it must be resolved with resolveAxis before it is passed to
        // rotate.
        assertThrows(IllegalArgumentException.class, () -> WrenchRotation.rotate(q, WrenchAxisMode.AUTO, 1f, false));
    }

    @Test
    void autoPicksTheAxisLookedAlong() {
        Quaternionf id = new Quaternionf();
        // With the identity rotation, looking along the forward (-Z) picks BANK, looking down
        // picks HEADING, and looking sideways along X picks PITCH.
        assertEquals(WrenchAxisMode.BANK, WrenchRotation.resolveAxis(new Vector3f(0, 0, -1), id, WrenchAxisMode.AUTO));
        assertEquals(WrenchAxisMode.HEADING, WrenchRotation.resolveAxis(new Vector3f(0, -1, 0), id, WrenchAxisMode.AUTO));
        assertEquals(WrenchAxisMode.PITCH, WrenchRotation.resolveAxis(new Vector3f(1, 0, 0), id, WrenchAxisMode.AUTO));
        // A mode other than AUTO is returned as given, whatever the view direction.
        assertEquals(WrenchAxisMode.PITCH, WrenchRotation.resolveAxis(new Vector3f(0, 0, -1), id, WrenchAxisMode.PITCH));
    }

    @Test
    void eulerRoundTrip() {
        // All three angles are non-zero and heading 135 is past 90, so a swapped axis or a
        // quadrant error would show.
        Quaternionf q = WrenchRotation.quaternionFromEuler(30f, -20f, 135f);
        WrenchRotation.Euler e = WrenchRotation.eulerFromQuaternion(q);
        assertEquals(30f, e.bank(), 1e-3f);
        assertEquals(-20f, e.pitch(), 1e-3f);
        assertEquals(135f, e.heading(), 1e-3f);
        // HEADING is the last mode in the cycle, so next() wraps to AUTO.
        assertEquals(WrenchAxisMode.AUTO, WrenchAxisMode.HEADING.next());
    }
}
