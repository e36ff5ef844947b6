// Stand-in for FTB Teams' API entry (not the real class): the team manager, loaded while a server runs.
package dev.ftb.mods.ftbteams.api;

import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class FTBTeamsAPI {
    private static final TeamManager MANAGER = new TeamManager();
    private static final API API_INSTANCE = new API() {
        @Override
        public boolean isManagerLoaded() {
            return ServerLifecycleHooks.getCurrentServer() != null;
        }

        @Override
        public TeamManager getManager() {
            return MANAGER;
        }
    };

    private FTBTeamsAPI() {}

    public static API api() {
        return API_INSTANCE;
    }

    public interface API {
        boolean isManagerLoaded();

        TeamManager getManager();
    }
}
