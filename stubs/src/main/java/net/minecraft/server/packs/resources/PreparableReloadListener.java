// Stand-in for Minecraft's PreparableReloadListener (not the real class): something reloaded with the packs (here in one step).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    /** Reloads from the manager; the stand-in does prepare and apply together on the main executor. */
    default CompletableFuture<Void> reload(ResourceManager manager, Executor background, Executor main) {
        return CompletableFuture.completedFuture(null);
    }
    default String getName() { return getClass().getSimpleName(); }
}
