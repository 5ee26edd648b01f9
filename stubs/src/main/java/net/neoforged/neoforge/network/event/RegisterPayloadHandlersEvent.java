// Stand-in for the host class net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted by the host on the mod bus so that the mod registers its payloads (a new round clears the old ones). */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    public RegisterPayloadHandlersEvent() { PayloadRegistrar.clear(); }

    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version); }
}
