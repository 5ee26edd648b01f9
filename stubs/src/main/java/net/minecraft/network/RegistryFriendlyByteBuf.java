// Stand-in for the host class net.minecraft.network.RegistryFriendlyByteBuf.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

/** A buffer that knows the registries (payloads are written to and read from one). */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;

    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }

    public RegistryAccess registryAccess() { return registryAccess; }
}
