package dev.lorvilor.factions.events;

import dev.lorvilor.LorviLor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/**
 * Optional integration of FTB Chunks: chunks claimed by a team count as that team's base.
 *
 * Reflection keeps the API dependency out of the build; the lookups are resolved once,
 * on the first call. Without FTB Chunks or on API changes the checks simply return
 * false (or null), with a log warning instead of crashes.
 */
final class FtbChunksCompat {

    /**
     * After the first init attempt, initialized stays true even if the lookups failed, so init
     * never runs again.
     */
    private static boolean initialized;
    private static boolean available;

    // api() -> API, getManager() -> ClaimedChunkManager, getChunk(ChunkDimPos) -> ClaimedChunk,
    // getTeamData() -> ChunkTeamData, isTeamMember(UUID), getTeam() -> Team with getShortName().
    private static Method apiMethod, isManagerLoaded, getManager, getChunk;
    private static Constructor<?> chunkDimPos;
    private static Method getTeamData, isTeamMember, getTeam, getShortName;

    private FtbChunksCompat() {
    }

    private static void init() {
        // The flag is set before any lookup, so a missing mod or a broken API is not probed again
        // on later calls.
        initialized = true;
        // If the mod is absent, its classes are never requested and available stays false.
        if (!ModList.get().isLoaded("ftbchunks")) {
            return;
        }

        try {
            Class<?> api = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI");
            Class<?> iface = Class.forName("dev.ftb.mods.ftbchunks.api.FTBChunksAPI$API");
            Class<?> manager = Class.forName("dev.ftb.mods.ftbchunks.api.ClaimedChunkManager");
            Class<?> pos = Class.forName("dev.ftb.mods.ftblibrary.math.ChunkDimPos");

            // api() is static, which is why it is later invoked with a null receiver.
            apiMethod = api.getMethod("api");
            isManagerLoaded = iface.getMethod("isManagerLoaded");
            getManager = iface.getMethod("getManager");
            getChunk = manager.getMethod("getChunk", pos);
            // ChunkDimPos takes chunk coordinates, not block coordinates, together with the
            // dimension key.
            chunkDimPos = pos.getConstructor(ResourceKey.class, int.class, int.class);

            Class<?> claimed = Class.forName("dev.ftb.mods.ftbchunks.api.ClaimedChunk");
            Class<?> teamData = Class.forName("dev.ftb.mods.ftbchunks.api.ChunkTeamData");
            getTeamData = claimed.getMethod("getTeamData");
            isTeamMember = teamData.getMethod("isTeamMember", UUID.class);
            getTeam = teamData.getMethod("getTeam");
            getShortName = Class.forName("dev.ftb.mods.ftbteams.api.Team").getMethod("getShortName");
            // Only reached once every lookup succeeded. A partial failure leaves available false,
            // and all queries return false or null.
            available = true;
            LorviLor.LOGGER.info("[Faction Wars] FTB Chunks found: claimed chunks count as bases");
        } catch (ReflectiveOperationException | RuntimeException e) {
            LorviLor.LOGGER.warn("[Faction Wars] FTB Chunks is installed, but its API could not be used. "
                    + "Claims are ignored.", e);
        }
    }

    static boolean isAvailable() {
        if (!initialized) {
            init();
        }
        return available;
    }

    /** Is the chunk claimed by anyone? */
    static boolean isClaimed(ResourceKey<Level> dim, int cx, int cz) {
        // This counts a claim by any team, including teams the player is not in.
        return claim(dim, cx, cz) != null;
    }

    /** Is the chunk claimed by the team of the player? */
    static boolean isClaimedBy(ResourceKey<Level> dim, int cx, int cz, UUID player) {
        Object claim = claim(dim, cx, cz);
        if (claim == null) {
            return false;
        }
        try {
            Object team = getTeamData.invoke(claim);
            // Claims without team data count as not belonging to the player. The invoke result is
            // unboxed to a primitive boolean.
            return team != null && (boolean) isTeamMember.invoke(team, player);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Short name of the owning team, "?" if it cannot be determined, null if the chunk is not claimed. */
    static String ownerName(ResourceKey<Level> dim, int cx, int cz) {
        Object claim = claim(dim, cx, cz);
        if (claim == null) {
            return null;
        }
        try {
            // A missing team or missing team data yields "?" instead of null, so null keeps
            // meaning "not claimed".
            Object team = getTeamData.invoke(claim);
            Object teamObj = team == null ? null : getTeam.invoke(team);
            return teamObj == null ? "?" : String.valueOf(getShortName.invoke(teamObj));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "?";
        }
    }

    /**
     * Returns null both for an unclaimed chunk and when claims cannot be read. Callers treat both
     * cases as unclaimed.
     */
    private static Object claim(ResourceKey<Level> dim, int cx, int cz) {
        if (!isAvailable()) {
            return null;
        }
        try {
            Object api = apiMethod.invoke(null);
            // No claims can be looked up until the manager is loaded.
            if (api == null || !(boolean) isManagerLoaded.invoke(api)) {
                return null;
            }
            Object manager = getManager.invoke(api);
            Object chunkPos = chunkDimPos.newInstance(dim, cx, cz);
            return getChunk.invoke(manager, chunkPos);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // initialized is already true, so init is never re-run. From here on every check
            // returns false or null until the server restarts.
            available = false; // stop after the first failure so the log is not flooded
            LorviLor.LOGGER.warn("[Faction Wars] FTB Chunks claim lookup failed, "
                    + "claims are ignored from now on.", e);
            return null;
        }
    }
}
