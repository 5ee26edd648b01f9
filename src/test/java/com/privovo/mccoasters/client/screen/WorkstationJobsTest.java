package com.privovo.mccoasters.client.screen;

import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.Game;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.client.ClientCartDesigns;
import com.privovo.mccoasters.entity.CartDesign;
import com.privovo.mccoasters.entity.CartDesignPresets;
import com.privovo.mccoasters.item.CoasterCarItem;
import com.privovo.mccoasters.menu.CartWorkstationMenu;
import com.privovo.mccoasters.track.CartDesignIO;
import com.privovo.mccoasters.track.CartDesigns;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The cart workstation (design in voxels, save, load, export, import, delete, stamp cars). */
class WorkstationJobsTest {

    static Screen screen() { return Minecraft.getInstance().screen; }

    /** Clicks the first widget of the open screen whose label reads {@code label}. */
    static void click(String label) {
        AbstractWidget w = (AbstractWidget) screen().children().stream()
                .filter(c -> ((AbstractWidget) c).getMessage().getString().equals(label)).findFirst().orElseThrow();
        screen().mouseClicked(w.getX() + 1, w.getY() + 1, 0);
        PacketDistributor.handleServerbound();
    }

    /** Types {@code text} over the design name in the screen's name box, then clicks Save. */
    static void saveAs(Screen s, String text) {
        EditBox name = (EditBox) s.children().get(0);
        s.mouseClicked(name.getX() + 1, name.getY() + 1, 0);
        Game.key(GLFW.GLFW_KEY_END);
        for (int i = name.getValue().length(); i > 0; i--) Game.key(GLFW.GLFW_KEY_BACKSPACE);
        for (char c : text.toCharArray()) Minecraft.getInstance().keyboardHandler.charTyped(0L, c, 0);
        click("mccoasters.cart_workstation.save");
    }

    static int guiCorner(Screen s, String field) throws ReflectiveOperationException {
        Field f = AbstractContainerScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(s);
    }

    @Test
    void designSaveStampLoadExportDeleteImport() throws Exception {
        Game.host();
        Game.gameMode(GameType.SURVIVAL);
        BlockPos ws = new BlockPos(100, 64, 0);
        Game.level().setBlock(ws, MCCoasters.CART_WORKSTATION_BLOCK.get().defaultBlockState(), 3);
        Game.player().getInventory().setItem(5, new ItemStack(MCCoasters.COASTER_CAR_ITEM.get(), 2));
        Game.hold(ItemStack.EMPTY);
        Game.stand(new Vec3(100.5, 64, 2.5), Vec3.atCenterOf(ws));
        Game.useOn(ws, Direction.UP);
        CartWorkstationScreen s = assertInstanceOf(CartWorkstationScreen.class, screen());
        CartWorkstationMenu menu = (CartWorkstationMenu) Game.player().containerMenu;
        // At the window's 427x240 GUI no widget lies over a slot, so a click there goes to the slot.
        assertEquals(427, s.width);
        for (Slot slot : s.getMenu().slots) {
            int x = guiCorner(s, "leftPos") + slot.x, y = guiCorner(s, "topPos") + slot.y;
            assertTrue(s.children().stream().map(AbstractWidget.class::cast).noneMatch(w -> w.getX() < x + 16
                    && x < w.getX() + w.getWidth() && w.getY() < y + 16 && y < w.getY() + w.getHeight()), "slot " + slot.index);
        }
        menu.quickMoveStack(Game.player(), 1 + 27 + 5); // shift-click on the hotbar's cars: the click's effect on the server
        Game.tick(1);
        assertEquals(2, s.getMenu().carStack().getCount());

        // One voxel placed (right click in the middle of the view), a name typed, Save.
        double vx = (72 + s.width - 182) / 2.0, vy = (2 + s.height - 30) / 2.0;
        s.mouseClicked(vx, vy, 1);
        s.mouseReleased(vx, vy, 1);
        saveAs(s, "my_car");
        assertEquals(1, CartDesigns.get(Game.level()).get("my_car").filledCount());
        assertNotNull(ClientCartDesigns.get("my_car"));

        // Stamp Cars marks the cars in the slot; they come back to the player when the workstation closes.
        click("mccoasters.cart_workstation.stamp");
        assertEquals("my_car", CoasterCarItem.stampedDesign(menu.carStack()));

        // Load: a preset replaces the design being edited, then the saved one comes back.
        click("mccoasters.cart_workstation.load");
        assertInstanceOf(CartLoadScreen.class, screen());
        String preset = CartDesignPresets.all().get(0).name();
        click("★ " + preset);
        assertSame(s, screen());
        assertEquals(preset, ((EditBox) s.children().get(0)).getValue());

        // Export, Delete and Import from the load list, the saved design found by a search.
        click("mccoasters.cart_workstation.load");
        Game.tick(1);
        assertSame(menu, Game.player().containerMenu);
        for (char c : "my_c".toCharArray()) Minecraft.getInstance().keyboardHandler.charTyped(0L, c, 0);
        click("mccoasters.cart_workstation.export_btn");
        assertTrue(Files.exists(CartDesignIO.dir().resolve("my_car.json")));
        click("mccoasters.cart_workstation.del_btn");
        assertNull(CartDesigns.get(Game.level()).get("my_car"));
        assertNull(ClientCartDesigns.get("my_car"));
        int from = Game.messageCount();
        click("mccoasters.cart_workstation.import_btn");
        assertEquals(1, CartDesigns.get(Game.level()).get("my_car").filledCount());
        assertEquals(List.of("mccoasters.cart_workstation.imported_count(1)"), Game.messagesSince(from));
        click("gui.done");
        assertSame(s, screen());

        // Still at the workstation: Unstamp clears the cars, and closing it hands them back.
        Game.tick(1);
        assertSame(menu, Game.player().containerMenu);
        click("mccoasters.cart_workstation.unstamp");
        assertEquals(2, menu.carStack().getCount());
        assertNull(CoasterCarItem.stampedDesign(menu.carStack()));
        Game.key(GLFW.GLFW_KEY_ESCAPE);
        Game.tick(1);
        assertNull(screen());
        assertEquals(2, Game.player().getInventory().items.stream()
                .filter(i -> i.is(MCCoasters.COASTER_CAR_ITEM.get())).mapToInt(ItemStack::getCount).sum());
    }

    /** A workstation set at ws and opened with an empty hand from just south of it. */
    static CartWorkstationScreen open(BlockPos ws) {
        Game.host();
        Game.level().setBlock(ws, MCCoasters.CART_WORKSTATION_BLOCK.get().defaultBlockState(), 3);
        Game.hold(ItemStack.EMPTY);
        Game.stand(Vec3.atCenterOf(ws).add(0, -0.5, 2), Vec3.atCenterOf(ws));
        Game.useOn(ws, Direction.UP);
        return assertInstanceOf(CartWorkstationScreen.class, screen());
    }

    @Test
    void badNameAndStampWithoutCars() {
        CartWorkstationScreen s = open(new BlockPos(200, 64, 0));
        EditBox name = (EditBox) s.children().get(0);
        s.mouseClicked(name.getX() + 1, name.getY() + 1, 0);
        Minecraft.getInstance().keyboardHandler.charTyped(0L, '!', 0);
        int from = Game.messageCount();
        click("mccoasters.cart_workstation.save");
        click("mccoasters.cart_workstation.stamp"); // saves first: refused again, nothing stamped
        click("mccoasters.cart_workstation.unstamp");
        assertFalse(CartDesigns.get(Game.level()).contains(name.getValue()));
        assertEquals(List.of("mccoasters.cart_workstation.stamp_no_car"), Game.messagesSince(from));
        Game.key(GLFW.GLFW_KEY_ESCAPE);
    }

    /**
     * A right click in the view at grid point (x, y, z) of a design sized sx, sy, sz, projected as the screen
     * projects it in its opening view (yaw 210, pitch 25, no zoom).
     */
    static void placeClick(Screen s, int sx, int sy, int sz, float x, float y, float z) {
        Quaternionf view = new Quaternionf().rotateX((float) Math.toRadians(25)).rotateY((float) Math.toRadians(210));
        float vx0 = 72, vy0 = 2, vx1 = s.width - 182, vy1 = s.height - 30;
        float scale = Math.min(vx1 - vx0, vy1 - vy0) / (Math.max(sx, Math.max(sy, sz)) * 1.8f);
        Vector3f v = view.transform(new Vector3f(x - sx / 2f, y - sy / 2f, z - sz / 2f));
        double mx = (vx0 + vx1) / 2f + v.x * scale, my = (vy0 + vy1) / 2f - v.y * scale;
        s.mouseClicked(mx, my, 1);
        s.mouseReleased(mx, my, 1);
    }

    @Test
    void aSelectionFollowsItsCellsWhenAPlaceGrowsTheCanvasTowardNegativeZ() {
        CartWorkstationScreen s = open(new BlockPos(300, 64, 0));
        int sx = CartDesign.DEFAULT_X, sy = CartDesign.DEFAULT_Y, sz = CartDesign.DEFAULT_Z;
        placeClick(s, sx, sy, sz, 2.5f, sy, 0.5f);           // a voxel on the top layer, in the row at z = 0
        click("mccoasters.cart_workstation.tool.select");
        placeClick(s, sx, sy, sz, 2.5f, sy, 0.5f);           // the selection spans that voxel alone
        placeClick(s, sx, sy, sz, 2.5f, sy, 0.5f);
        click("mccoasters.cart_workstation.tool.paint");
        placeClick(s, sx, sy, sz, 2.5f, sy - 0.5f, 0f);      // on its -z face: the canvas grows one row toward -z
        s.keyPressed(GLFW.GLFW_KEY_DELETE, 0, 0);            // clears the selected voxel, now in the row at z = 1
        saveAs(s, "grown");
        CartDesign d = CartDesigns.get(Game.level()).get("grown");
        assertEquals(sz + 1, d.sizeZ());
        assertEquals(1, d.filledCount());
        assertNotEquals(0, d.argbAt(2, sy - 1, 0) >>> 24);     // the voxel placed last stays
        Game.key(GLFW.GLFW_KEY_ESCAPE);
    }
}
