// Stand-in for the host class net.minecraft.client.gui.screens.inventory.AbstractContainerScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A screen over a container menu, laid out as an image of imageWidth x imageHeight centred in the screen. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBg(graphics, partialTick, mouseX, mouseY);
        super.render(graphics, mouseX, mouseY, partialTick);
        renderLabels(graphics, mouseX, mouseY);
    }

    protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** Draws the title and the inventory label. */
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 8, 6, 0x404040, false);
    }

    /** Draws the tooltip of the item under the mouse. */
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /** The player closes the menu (the server's copy closes when it sees it gone), then the screen. */
    @Override
    public void onClose() {
        if (minecraft.player != null) minecraft.player.containerMenu = null;
        super.onClose();
    }

    /** The client's menu is told when another screen (or none) replaces this one; only onClose closes it. */
    @Override
    public void removed() {
        if (minecraft.player == null) return;
        menu.removed(minecraft.player);
    }
}
