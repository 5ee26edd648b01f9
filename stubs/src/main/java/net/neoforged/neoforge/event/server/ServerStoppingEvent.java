// Stand-in for the host class net.neoforged.neoforge.event.server.ServerStoppingEvent.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/** The server is about to stop (levels and players are still there). */
public class ServerStoppingEvent extends Event {
    private final MinecraftServer server;

    public ServerStoppingEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
}
