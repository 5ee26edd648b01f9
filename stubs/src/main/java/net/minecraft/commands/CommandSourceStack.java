// Stand-in for the host class net.minecraft.commands.CommandSourceStack.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** Who runs a command, where, with which permission level; replies go to the source. */
public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel,
                              @Nullable Entity entity) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.entity = entity;
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }

    /** The player who runs the command, or null for the console. */
    @Nullable
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }

    /**
     * The broadcast flag is ignored and the reply always goes to the source; in Minecraft a true
     * flag also tells other operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { source.sendSystemMessage(message.get()); }

    public void sendFailure(Component message) {
        source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }
}
