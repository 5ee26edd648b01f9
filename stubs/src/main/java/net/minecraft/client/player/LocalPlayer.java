// Stand-in for the host class net.minecraft.client.player.LocalPlayer.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** The client's own player (the twin of the server's player: same UUID and entity id). */
public class LocalPlayer extends Player {
    public final Input input = new Input(Minecraft.getInstance().options);
    private GameType gameMode = GameType.SURVIVAL;

    public LocalPlayer(ClientLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    public void setGameMode(GameType mode) {
        gameMode = mode;
        mode.updatePlayerAbilities(getAbilities());
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }
}
