// Stand-in for the host class net.neoforged.neoforge.client.gui.ConfigurationScreen.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

/** The loader's generic config screen of a mod; closing it returns to the parent screen. */
public class ConfigurationScreen extends Screen {
    private final Screen parent;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        super(Component.translatable("neoforge.configuration.uitext.title", container.getModId()));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
