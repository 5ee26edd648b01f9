// Stand-in for the host class net.neoforged.fml.event.IModBusEvent.
package net.neoforged.fml.event;

/** Marks an event that is posted on a mod's own bus. */
public interface IModBusEvent {}
