// Stand-in for the host class net.minecraft.server.level.ServerPlayer.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.jetbrains.annotations.Nullable;

/**
 * The server's side of the player. Its client twin (same UUID) is Minecraft.getInstance().player: it gets the
 * game mode, teleports, the inventory after each tick, and a copy of each menu the server opens.
 */
public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int containerCounter;
    private int lastSelected;
    @Nullable
    private AbstractContainerMenu clientMenu;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
        gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override public MinecraftServer getServer() { return server; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Nullable
    private LocalPlayer twin() { return ServerLevel.clientPlayerOf(this) instanceof LocalPlayer lp ? lp : null; }

    public boolean setGameMode(GameType mode) {
        boolean changed = gameMode.changeGameModeForPlayer(mode);
        LocalPlayer twin = twin();
        if (twin != null) twin.setGameMode(mode);
        return changed;
    }

    /** Moves the player; its client twin is moved too, as by the real teleport packet. */
    @Override
    public void teleportTo(double x, double y, double z) {
        super.teleportTo(x, y, z);
        Player twin = twin();
        if (twin != null) twin.moveTo(x, y, z, getYRot(), getXRot());
    }

    /** Teleports within the stand-in's one level; coordinates named in {@code relative} are offsets. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
                              float yRot, float xRot) {
        if (level != level()) return false;
        setYRot(relative.contains(RelativeMovement.Y_ROT) ? getYRot() + yRot : yRot);
        setXRot(relative.contains(RelativeMovement.X_ROT) ? getXRot() + xRot : xRot);
        teleportTo(relative.contains(RelativeMovement.X) ? getX() + x : x,
                relative.contains(RelativeMovement.Y) ? getY() + y : y,
                relative.contains(RelativeMovement.Z) ? getZ() + z : z);
        return true;
    }

    /** A command source at the player, running as the player. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), 4, this);
    }

    /**
     * Opens the menu; the client twin gets its own copy from the menu type, kept filled from this one, and the
     * screen registered for the type.
     */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        LocalPlayer twin = twin();
        if (twin != null && menu.getType() != null) {
            AbstractContainerMenu copy = menu.getType().create(menu.containerId, twin.getInventory());
            clientMenu = copy;
            twin.containerMenu = copy;
            menu.setSynchronizer((slot, stack) -> copy.getSlot(slot).set(stack));
            MenuScreens.create(menu.getType(), copy, Minecraft.getInstance(), provider.getDisplayName());
        }
        return OptionalInt.of(menu.containerId);
    }

    /** Closes the open menu (removed() runs on the server's copy). */
    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = null;
        clientMenu = null;
    }

    /**
     * After the player's tick the open menu sends its changes, a menu that the client closed is closed,
     * and the inventory is copied to the client twin (the hotbar choice goes the other way when the client made
     * it).
     */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null) {
            containerMenu.broadcastChanges();
            if (clientMenu != null && (twin() == null || twin().containerMenu != clientMenu)) {
                closeContainer();
            }
        }
        LocalPlayer twin = twin();
        if (twin == null) return;
        Inventory mine = getInventory(), theirs = twin.getInventory();
        for (int i = 0; i < mine.getContainerSize(); i++) {
            if (!ItemStack.matches(mine.getItem(i), theirs.getItem(i))) theirs.setItem(i, mine.getItem(i).copy());
        }
        if (theirs.selected != lastSelected) mine.selected = theirs.selected;
        else theirs.selected = mine.selected;
        lastSelected = mine.selected;
    }
}
