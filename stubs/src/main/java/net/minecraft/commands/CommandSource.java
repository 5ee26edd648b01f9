// Stand-in for the host class net.minecraft.commands.CommandSource.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Who receives a command's replies (a player's chat, or the console). */
@FunctionalInterface
public interface CommandSource {
    void sendSystemMessage(Component message);
}
