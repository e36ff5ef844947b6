// Stand-in for Minecraft's ResourceManagerReloadListener (not the real class): a reload listener that just reads the manager.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);

    @Override default CompletableFuture<Void> reload(ResourceManager manager, Executor background, Executor main) {
        return CompletableFuture.runAsync(() -> onResourceManagerReload(manager), main);
    }
}
