/*
 * Hosts a game and checks that the first login put exactly one guidebook in the player's
 * inventory, and that a later posted login adds none. It then uses a held guidebook and checks
 * that the guidebook screen opens with its previous-page button inactive until the next-page
 * button is clicked.
 */
package com.privovo.mccoasters.item;

import static org.junit.jupiter.api.Assertions.*;

import com.privovo.mccoasters.Game;
import com.privovo.mccoasters.MCCoasters;
import com.privovo.mccoasters.client.screen.GuidebookScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** The guidebook is given once at the first login and opens its screen. */
class GuidebookJobsTest {

    @Test
    void givenOnceAndOpensItsScreen() {
        Game.host();
        assertEquals(1, SupportJobsTest.count(Game.player(), MCCoasters.GUIDEBOOK_ITEM.get()));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(Game.player())); // a later login
        assertEquals(1, SupportJobsTest.count(Game.player(), MCCoasters.GUIDEBOOK_ITEM.get()));

        Game.hold(new ItemStack(MCCoasters.GUIDEBOOK_ITEM.get()));
        Game.use();
        var screen = assertInstanceOf(GuidebookScreen.class, Minecraft.getInstance().screen);
        // Child 0 is taken as the previous-page button and child 1 as the next-page button, so the
        // order in which the screen adds its widgets matters here.
        AbstractWidget prev = (AbstractWidget) screen.children().get(0), next = (AbstractWidget) screen.children().get(1);
        assertFalse(prev.active);
        // Clicks 5 pixels inside the next button's top-left corner so the hit lands on it; button
        // 0 is the left mouse button.
        screen.mouseClicked(next.getX() + 5, next.getY() + 5, 0);
        assertTrue(prev.active);
    }
}
