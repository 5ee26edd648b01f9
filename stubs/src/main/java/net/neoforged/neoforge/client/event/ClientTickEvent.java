// Stand-in for the host class net.neoforged.neoforge.client.event.ClientTickEvent.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus before (Pre) and after (Post) each client tick. */
public abstract class ClientTickEvent extends Event {
    /** Before the client tick. */
    public static class Pre extends ClientTickEvent {
    }

    /** After the client tick. */
    public static class Post extends ClientTickEvent {
    }
}
