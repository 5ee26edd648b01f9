// Stand-in for the host class net.minecraft.network.syncher.EntityDataAccessor.
package net.minecraft.network.syncher;

/** The id of one synched value of an entity class, shared by server and client. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
