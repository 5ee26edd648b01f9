/*
 * Checks the track wrench on anchor orientation. R steps the rotation axis, B and G step the tool
 * mode forward and back, a held Alt reverses a step and a held H turns by half a turn. The main
 * test takes one wrench through rotate, reset, pick-and-paste, magnitude, shift and configure in
 * that order, so each press depends on the mode left by the one before. The last aim also sets the
 * heading of the next placed anchor. The second test checks that the wrench leaves an anchor alone
 * when it is out of reach, owned by a switch or when the turn would fold its track.
 */
package com.privovo.mccoasters.item;

import static com.privovo.mccoasters.Anchors.*;
import static com.privovo.mccoasters.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.client.screen.AnchorConfigScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Aim anchors with the wrench; R picks the axis, B/G the tool, Alt reverses, H turns by half. */
class WrenchJobsTest {

    private static TrackAnchorBlockEntity be(BlockPos pos) {
        // Throws ClassCastException if the block entity there is of another kind.
        return (TrackAnchorBlockEntity) level().getBlockEntity(pos);
    }

    /** A wrench click on the anchor at {@code pos} with the given keys held down. */
    private static void click(BlockPos pos, int... held) {
        var kb = Minecraft.getInstance().keyboardHandler;
        // Keys are pressed through the keyboard handler before the click and released after, so
        // they count as held only during it.
        for (int k : held) kb.keyPress(0L, k, 0, GLFW.GLFW_PRESS, 0);
        useOn(pos, Direction.UP);
        for (int k : held) kb.keyPress(0L, k, 0, GLFW.GLFW_RELEASE, 0);
    }

    /** Presses a key and lets the client tick act on it. */
    private static void press(int k) {
        key(k);
        tick(1);
    }

    /**
     * 15 degrees in radians, the angle one rotate step is expected to turn.
     */
    private static final float STEP = (float) Math.toRadians(15);

    @Test
    void theWrenchRotatesResetsCopiesStretchesAndShiftsAnAnchor() {
        BlockPos a = anchor(new BlockPos(100, 64, 0)), b = anchor(new BlockPos(100, 64, -4));
        near(a);
        hold(new ItemStack(MCCoasters.TRACK_WRENCH_ITEM.get()));
        press(GLFW.GLFW_KEY_R);                              // axis AUTO -> BANK
        click(a);
        // One bank step turns the anchor by exactly STEP.
        assertEquals(STEP, be(a).getOrientation().angle(), 1e-4f);
        Quaternionf banked = be(a).getOrientation();
        // A rotation about the tangent (0, 0, -1) maps it to itself, so its z keeps size 1.
        assertEquals(1f, Math.abs(banked.transform(new Vector3f(0, 0, -1)).z), 1e-4f);   // about the tangent
        // Alt reverses the step, back to no rotation.
        click(a, GLFW.GLFW_KEY_LEFT_ALT);
        assertEquals(0f, be(a).getOrientation().angle(), 1e-4f);
        // H gives half a turn, an angle of pi.
        click(a, GLFW.GLFW_KEY_H);
        assertEquals((float) Math.PI, be(a).getOrientation().angle(), 1e-4f);

        press(GLFW.GLFW_KEY_B);                              // RESET
        click(a);
        assertEquals(0f, be(a).getOrientation().angle(), 1e-4f);

        press(GLFW.GLFW_KEY_B);                              // PICK_PASTE
        // A known orientation and magnitude are set on a; the first click picks them from a and
        // the second pastes them onto b.
        be(a).setOrientation(banked);
        be(a).setTangentMagnitudeScale(1.5f);
        click(a);
        click(b);
        assertTrue(be(b).getOrientation().equals(banked, 1e-5f));
        assertEquals(1.5f, be(b).getTangentMagnitudeScale(), 1e-6f);

        press(GLFW.GLFW_KEY_B);                              // MAGNITUDE
        click(b);
        click(b);
        click(b, GLFW.GLFW_KEY_LEFT_ALT);
        // 1.5 plus two steps, minus one reversed step, ends at 1.6, so each step is 0.1.
        assertEquals(1.6f, be(b).getTangentMagnitudeScale(), 1e-5f);

        press(GLFW.GLFW_KEY_B);                              // CONFIGURE
        press(GLFW.GLFW_KEY_B);                              // SHIFT: 1/16 along the banked tangent
        click(b);
        // b holds the banked orientation, which keeps the tangent at (0, 0, -1), so 1/16 along it
        // is (0, 0, -0.0625).
        assertTrue(be(b).getLocalOffset().equals(new Vector3f(0, 0, -0.0625f), 1e-6f));

        press(GLFW.GLFW_KEY_G);                              // back to CONFIGURE
        click(b);
        assertInstanceOf(AnchorConfigScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().setScreen(null);
        for (int i = 0; i < 4; i++) press(GLFW.GLFW_KEY_G);  // back to NONE (rotate)
        press(GLFW.GLFW_KEY_R);
        press(GLFW.GLFW_KEY_R);                              // HEADING
        // Clears a's orientation so the heading aim starts from identity.
        be(a).setOrientation(new Quaternionf());
        click(a);
        Quaternionf aimed = be(a).getOrientation();
        // A heading step turns about the y axis by STEP, and either sign is accepted.
        assertTrue(aimed.equals(new Quaternionf().rotationY(STEP), 1e-5f)
                || aimed.equals(new Quaternionf().rotationY(-STEP), 1e-5f));
        press(GLFW.GLFW_KEY_R);                              // back to AUTO
        // The next anchor placed starts with the heading of that last aim.
        BlockPos ground = stone(new BlockPos(100, 63, 2));
        hold(new ItemStack(MCCoasters.TRACK_ANCHOR_ITEM.get()));
        // Places an anchor on top of the stone, so the new anchor is at ground.above().
        useOn(ground, Direction.UP);
        assertTrue(be(ground.above()).getOrientation().equals(aimed, 1e-5f));
    }

    @Test
    void theWrenchLeavesAnAnchorOutOfReachOwnedByAMachineOrThatWouldFoldItsTrack() {
        BlockPos a = anchor(new BlockPos(200, 64, 0)), b = anchor(new BlockPos(200, 64, -4));
        BlockPos port = anchor(new BlockPos(200, 64, 4));
        // Marks port as owned by a switch at the block below it, which gives the port_locked
        // refusal.
        be(port).setSwitchOwned(true, port.below());
        link(a, b);
        hold(new ItemStack(MCCoasters.TRACK_WRENCH_ITEM.get()));
        // Three R presses step from AUTO through BANK to HEADING.
        for (int i = 0; i < 3; i++) press(GLFW.GLFW_KEY_R);  // HEADING
        int m = messageCount();
        // Half a heading turn on linked b would fold the a to b track, so it is refused as
        // rotation_invalid.
        click(b, GLFW.GLFW_KEY_H);
        click(port);
        // From 30 blocks south, a is out of reach, so this click adds no message.
        stand(new Vec3(200.5, 64, 30.5), Vec3.atCenterOf(a));
        click(a);
        press(GLFW.GLFW_KEY_R);                              // back to AUTO
        assertEquals(List.of("mccoasters.wrench.rotation_invalid", "mccoasters.switch.port_locked"), messagesSince(m));
        // Every anchor still has a zero rotation angle.
        for (BlockPos p : List.of(a, b, port)) assertEquals(0f, be(p).getOrientation().angle(), 1e-6f);
    }
}
