/*
 * Drives the anchor configuration screen as a player would: the wrench's Configure tool opens it
 * on an anchor, widgets are clicked by translation key or label and fields filled by index, then
 * the anchor's block entity and the level's coaster layouts are read back. Each test builds its
 * anchors at its own x (100, 200 or 300) and closes the screen with Done or Cancel. Key presses,
 * clicks and ticks go through the shared Game, Clicks and Anchors helpers.
 */
package com.privovo.mccoasters.client.screen;

import static com.privovo.mccoasters.Anchors.*;
import static com.privovo.mccoasters.Clicks.*;
import static com.privovo.mccoasters.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.block.TrackAnchorBlockEntity;
import com.privovo.mccoasters.client.ClientWrenchToolState;
import com.privovo.mccoasters.entity.CartDesignPresets;
import com.privovo.mccoasters.track.CoasterLayouts;
import com.privovo.mccoasters.track.CoasterType;
import com.privovo.mccoasters.track.RunProfile;
import com.privovo.mccoasters.wrench.WrenchRotation;
import com.privovo.mccoasters.wrench.WrenchToolMode;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Configure an anchor in its screen, opened with the wrench's Configure tool. */
class AnchorConfigJobsTest {

    /** Opens the anchor's screen with the wrench's Configure tool (B cycles the tool). */
    private static void configure(BlockPos pos) {
        hold(new ItemStack(MCCoasters.TRACK_WRENCH_ITEM.get()));
        // Each B press is followed by a tick so it is handled before the tool is read again; the
        // loop ends on CONFIGURE.
        while (ClientWrenchToolState.getTool() != WrenchToolMode.CONFIGURE) {
            key(GLFW.GLFW_KEY_B);
            tick(1);
        }
        useOn(pos, Direction.UP);
        assertInstanceOf(AnchorConfigScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void theConfigureScreenSetsSegmentShapeCoasterAndCart() {
        BlockPos a = anchor(new BlockPos(100, 64, 0)), b = anchor(new BlockPos(100, 64, -6));
        link(a, b);
        configure(a);

        click("mccoasters.segment.lift_hill");
        click("mccoasters.anchor_config.target_speed");      // slider to its top: 12
        click("mccoasters.anchor_config.tab.shape");
        // Field 0 on the shape tab is the label, read back below through getLabel.
        type(0, "Top");
        type(3, "10");                                       // heading, degrees
        click("mccoasters.anchor_config.locked");
        click("+", 0);                                       // tangent arm +0.1
        click("+", 2);                                       // offset up +1/16
        click("mccoasters.anchor_config.tab.coaster");
        click("mccoasters.gauge.narrow");
        AbstractWidget gauge = widgets().stream().filter(w -> w instanceof Dropdown).findFirst().orElseThrow();
        // Clicks the third entry listed under the first Dropdown, taking rows as 14 pixels: 2 × 14
        // skips two rows, 7 is half a row down and 5 is in from the left edge.
        Minecraft.getInstance().screen.mouseClicked(gauge.getX() + 5, gauge.getY() + gauge.getHeight() + 2 * 14 + 7, 0);
        click("mccoasters.anchor_config.inverted_label");
        click("mccoasters.anchor_config.tab.cart");
        click("mccoasters.cart_workstation.assign");
        String preset = CartDesignPresets.all().get(0).name();
        // Preset entries show a star before the name; this picks the first preset.
        click("\u2605 " + preset);
        click("gui.done");
        assertNull(Minecraft.getInstance().screen);

        TrackAnchorBlockEntity be = (TrackAnchorBlockEntity) level().getBlockEntity(a);
        assertEquals(AnchorSegmentType.LIFT_HILL, be.getSegmentType());
        assertEquals(12f, be.getTargetSpeed(), 1e-4f);
        assertEquals("Top", be.getLabel());
        // 10 is the heading typed into field 3.
        assertEquals(10f, WrenchRotation.eulerFromQuaternion(be.getOrientation()).heading(), 1e-3f);
        assertTrue(be.isLocked());
        // 1.1 assumes an arm scale of 1 before the single +0.1 click.
        assertEquals(1.1f, be.getTangentMagnitudeScale(), 1e-5f);
        // 0.0625 is the one +1/16 step up, with x and z left at 0.
        assertTrue(be.getLocalOffset().equals(new Vector3f(0, 0.0625f, 0), 1e-6f));
        CoasterLayouts layouts = CoasterLayouts.get(level());
        // The coaster and cart settings are read through b, the other end of the link, not through
        // a where the screen opened.
        assertEquals(CoasterType.WIDE_SKELETON, layouts.typeOfAnchor(b));
        assertTrue(layouts.invertedOf(b));
        assertEquals(preset, layouts.designOf(b));
    }

    @Test
    void aWindowResizeKeepsWhatWasTypedOnTheShapeTab() {
        BlockPos a = anchor(new BlockPos(300, 64, 0)), b = anchor(new BlockPos(300, 64, -6));
        link(a, b);
        configure(a);
        click("mccoasters.anchor_config.tab.shape");
        type(0, "Top");
        click("mccoasters.anchor_config.locked");
        Minecraft mc = Minecraft.getInstance();
        mc.screen.resize(mc, 320, 200);                      // the window changes size: init runs again
        // Resizing reruns init, so the label and lock set before it must still be in the screen
        // when Done saves.
        click("gui.done");
        assertEquals("Top", be(a).getLabel());
        assertTrue(be(a).isLocked());
    }

    private static TrackAnchorBlockEntity be(BlockPos pos) {
        return (TrackAnchorBlockEntity) level().getBlockEntity(pos);
    }

    @Test
    void autoBankAndSmoothReshapeTheLayoutOnceZUndoesItAndALockedAnchorStays() {
        // m sits a block east of the line from a to b, so the layout bends there.
        BlockPos a = anchor(new BlockPos(200, 64, 0)), m = anchor(new BlockPos(201, 64, -3));
        BlockPos b = anchor(new BlockPos(200, 64, -6));
        link(a, m);
        link(m, b);
        configure(m);
        click("mccoasters.anchor_config.tab.shape");
        // Messages after this count are the ones the steps below produce.
        int n = messageCount();
        click("mccoasters.anchor_config.autobank");          // no ride recorded yet
        RunProfile.record(level(), m, 12f);                  // as a car riding through m at 12 m/s
        // With a profile recorded, this second auto-bank succeeds.
        click("mccoasters.anchor_config.autobank");
        Quaternionf banked = be(m).getOrientation();
        // The bank must differ from 0 by more than 1.
        assertNotEquals(0f, WrenchRotation.eulerFromQuaternion(banked).bank(), 1f);
        click("mccoasters.anchor_config.smooth");
        // Smoothing must change m's orientation or give it an offset.
        assertFalse(be(m).getOrientation().equals(banked, 1e-4f) && be(m).getLocalOffset().length() == 0f);
        click("gui.cancel");
        key(GLFW.GLFW_KEY_Z);
        tick(1);                                             // one undo takes back the whole smoothing
        // Back to the banked orientation with no offset, exactly the state before smoothing.
        assertTrue(be(m).getOrientation().equals(banked, 1e-5f) && be(m).getLocalOffset().length() == 0f);
        // One message per action, in order: the failed auto-bank, the successful one, the
        // smoothing and the undo.
        assertEquals(List.of("mccoasters.autobank.no_profile", "mccoasters.autobank.done", "mccoasters.smooth.done",
                "mccoasters.undo.restored"), messagesSince(n));

        configure(m);
        click("mccoasters.anchor_config.tab.shape");
        // Locks m and saves with Done.
        click("mccoasters.anchor_config.locked");
        click("gui.done");
        configure(m);
        click("mccoasters.anchor_config.tab.shape");
        click("mccoasters.anchor_config.smooth");
        click("mccoasters.anchor_config.autobank");
        click("gui.cancel");
        // Locked, m keeps the banked orientation and zero offset through smooth and auto-bank.
        assertTrue(be(m).getOrientation().equals(banked, 1e-5f) && be(m).getLocalOffset().length() == 0f);
    }
}
