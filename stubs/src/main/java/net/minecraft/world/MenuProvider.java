// Stand-in for the host class net.minecraft.world.MenuProvider.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Opens a menu with a title. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
