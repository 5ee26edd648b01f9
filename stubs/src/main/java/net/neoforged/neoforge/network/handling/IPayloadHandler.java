// Stand-in for the host class net.neoforged.neoforge.network.handling.IPayloadHandler.
package net.neoforged.neoforge.network.handling;

/** Handles an arrived payload. */
@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
