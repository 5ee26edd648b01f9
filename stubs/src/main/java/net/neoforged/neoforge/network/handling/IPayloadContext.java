// Stand-in for the host class net.neoforged.neoforge.network.handling.IPayloadContext.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

/** Where a payload arrived: the player of the receiving side, and its main thread. */
public interface IPayloadContext {
    Player player();

    /** Runs the work on the receiving side's main thread (here: at once). */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
