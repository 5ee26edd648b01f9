// Stand-in for the host class net.minecraft.sounds.SoundEvents.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** The game's own sounds that the mod plays. */
public final class SoundEvents {
    public static final SoundEvent ITEM_PICKUP = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("entity.item.pickup"));
    public static final SoundEvent UI_BUTTON_CLICK = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("ui.button.click"));
    public static final SoundEvent BOOK_PAGE_TURN = SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("item.book.page_turn"));

    private SoundEvents() {}
}
