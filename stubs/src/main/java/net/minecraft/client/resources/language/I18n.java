// Stand-in for the host class net.minecraft.client.resources.language.I18n.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

/** Translates keys; no language file is loaded, so the text is that of the translatable component. */
public final class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }
}
