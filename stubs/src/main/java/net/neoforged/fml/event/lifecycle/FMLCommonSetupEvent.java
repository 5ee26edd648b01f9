// Stand-in for the host class net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted once on both sides after registration. */
public class FMLCommonSetupEvent extends Event implements IModBusEvent {}
