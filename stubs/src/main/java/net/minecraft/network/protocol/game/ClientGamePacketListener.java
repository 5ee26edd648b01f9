// Stand-in for the host class net.minecraft.network.protocol.game.ClientGamePacketListener.
package net.minecraft.network.protocol.game;

/** The client's receiver of game packets. */
public interface ClientGamePacketListener {}
