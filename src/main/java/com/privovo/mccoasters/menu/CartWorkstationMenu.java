package com.privovo.mccoasters.menu;

import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.item.CoasterCarItem;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu of the cart workstation: one slot for the coaster cars to stamp (slot 0), then the player's
 * inventory (27) and hotbar (9). Closing it hands the cars back, on the server only: the client's
 * access is {@link ContainerLevelAccess#NULL}, so the screen swapping to its load screen changes
 * nothing.
 */
public class CartWorkstationMenu extends AbstractContainerMenu {

    private final SimpleContainer cars = new SimpleContainer(1);
    /** Server: the workstation's level and position. Client: {@link ContainerLevelAccess#NULL}. */
    private final ContainerLevelAccess access;

    /** Client side, built by the menu type. */
    public CartWorkstationMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, ContainerLevelAccess.NULL);
    }

    /** Server side, opened by the workstation block at {@code access}. */
    public CartWorkstationMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(MCCoasters.CART_WORKSTATION_MENU.get(), containerId);
        this.access = access;
        addSlot(new Slot(cars, 0, 8, 18) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.getItem() instanceof CoasterCarItem;
            }
        });
        // Inventory slots 9..35, three rows of nine, in the standard layout.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, 9 + row * 9 + col, 8 + col * 18, 84 + row * 18));
            }
        }
        // Hotbar slots 0..8 below them, so they end up last among the menu's slots.
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 142));
        }
    }

    /**
     * The live stack in the car slot; stamping changes it in place. The stamp request reads it,
     * and finding this menu open is what tells the server the player is at the workstation.
     */
    public ItemStack carStack() {
        return cars.getItem(0);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // EMPTY tells the caller nothing moved, which ends its shift-click loop.
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // The car slot empties into the inventory (hotbar first); anything else goes to the car slot.
        boolean moved = index == 0
                ? moveItemStackTo(stack, 1, slots.size(), true)
                : moveItemStackTo(stack, 0, 1, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu when the block is gone or the player walks out of reach; with NULL
        // access (client) this always holds.
        return stillValid(access, player, MCCoasters.CART_WORKSTATION_BLOCK.get());
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Runs only with a real access, i.e. on the server; the cars go to the player's
        // inventory, or drop when it is full.
        access.execute((level, pos) -> clearContainer(player, cars));
    }
}
