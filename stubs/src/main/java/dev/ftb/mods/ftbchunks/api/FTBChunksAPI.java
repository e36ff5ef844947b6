// Stand-in for FTB Chunks' API entry (not the real class): the claim manager, loaded while a server runs.
package dev.ftb.mods.ftbchunks.api;

import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class FTBChunksAPI {
    private static final ClaimedChunkManager MANAGER = new ClaimedChunkManager();
    private static final API API_INSTANCE = new API() {
        @Override
        public boolean isManagerLoaded() {
            return ServerLifecycleHooks.getCurrentServer() != null;
        }

        @Override
        public ClaimedChunkManager getManager() {
            return MANAGER;
        }
    };

    private FTBChunksAPI() {}

    public static API api() {
        return API_INSTANCE;
    }

    public interface API {
        boolean isManagerLoaded();

        ClaimedChunkManager getManager();
    }
}
