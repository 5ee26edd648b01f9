// Stand-in for the host class net.minecraft.network.protocol.Packet.
package net.minecraft.network.protocol;

/** A game packet for the given kind of listener. */
public interface Packet<T> {}
