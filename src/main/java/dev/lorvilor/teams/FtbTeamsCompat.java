package dev.lorvilor.teams;

import dev.lorvilor.LorviLor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.neoforged.fml.ModList;

/**
 * FTB Teams compatibility, with zero compile-time dependency: the FTB jar is not
 * in this mod's build, and this class talks to it through reflection instead. When
 * the library is absent, loading this class is harmless: the Method fields just
 * stay null and {@link #isAvailable} answers false.
 * <p>
 * When FTB Teams is present, its party teams are read through this binding instead
 * of the own teams from {@link TeamData}.
 */
final class FtbTeamsCompat {

    /** For this long the reflective lookup runs at most once per player. */
    private static final long CACHE_MS = 2000L;

    /**
     * Set before the lookup so a failed or absent FTB Teams is probed only once and not on every
     * call.
     */
    private static boolean initialized;
    private static boolean available;

    private static Method api;              // FTBTeamsAPI.api()
    private static Method isManagerLoaded;  // API#isManagerLoaded()
    private static Method getManager;       // API#getManager()
    private static Method getTeamForPlayerID; // TeamManager#getTeamForPlayerID(UUID)
    private static Method isPartyTeam;      // Team#isPartyTeam()
    private static Method getId;            // Team#getId()
    private static Method getName;          // Team#getName()
    private static Method getColoredName;   // Team#getColoredName()
    private static Method getOwner;         // Team#getOwner()
    private static Method getMembers;       // Team#getMembers()

    private record Cached(TeamInfo team, long time) {}
    private static final Map<UUID, Cached> CACHE = new HashMap<>();

    private FtbTeamsCompat() {}

    private static void init() {
        initialized = true;
        // Checked before Class.forName so FTB classes are never loaded when the mod is absent.
        if (!ModList.get().isLoaded("ftbteams")) return;
        try {
            Class<?> apiClass = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI");
            Class<?> apiInterface = Class.forName("dev.ftb.mods.ftbteams.api.FTBTeamsAPI$API");
            Class<?> managerClass = Class.forName("dev.ftb.mods.ftbteams.api.TeamManager");
            Class<?> teamClass = Class.forName("dev.ftb.mods.ftbteams.api.Team");

            api = apiClass.getMethod("api");
            isManagerLoaded = apiInterface.getMethod("isManagerLoaded");
            getManager = apiInterface.getMethod("getManager");
            getTeamForPlayerID = managerClass.getMethod("getTeamForPlayerID", UUID.class);
            isPartyTeam = teamClass.getMethod("isPartyTeam");
            getId = teamClass.getMethod("getId");
            getName = teamClass.getMethod("getName");
            getColoredName = teamClass.getMethod("getColoredName");
            getOwner = teamClass.getMethod("getOwner");
            getMembers = teamClass.getMethod("getMembers");
            // Only reached when all ten methods were found. One missing method leaves available
            // false.
            available = true;
            LorviLor.LOGGER.info("[Faction Wars] FTB Teams found: its party teams are the player factions");
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any mismatch with the FTB API: continue with the own teams instead of crashing.
            LorviLor.LOGGER.warn("[Faction Wars] FTB Teams is installed, but its API could not be used. Own teams are used instead.", e);
        }
    }

    static boolean isAvailable() {
        if (!initialized) init();
        return available;
    }

    /** Drops cached lookups; the next query searches the teams anew. */
    static void clearCache() {
        CACHE.clear();
    }

    /** The player's FTB party team, or null. */
    static TeamInfo teamOf(UUID player) {
        if (!isAvailable()) return null;
        long now = System.currentTimeMillis();
        Cached cached = CACHE.get(player);
        // A lookup is reused for 2000 ms. A lookup at 0 ms is reused at 1999 ms and redone at 2000
        // ms. Entries are only dropped by clearCache, so there is one per player ever asked about.
        if (cached != null && now - cached.time < CACHE_MS) return cached.team;
        TeamInfo team = lookup(player);
        // Null results are cached too, so a player without a party does not trigger reflection on
        // every call for 2000 ms.
        CACHE.put(player, new Cached(team, now));
        return team;
    }

    private static TeamInfo lookup(UUID player) {
        try {
            Object apiObject = api.invoke(null);
            // While FTB's manager is not loaded, the player counts as having no team, and that
            // null is cached.
            if (apiObject == null || !(boolean) isManagerLoaded.invoke(apiObject)) return null;
            Object manager = getManager.invoke(apiObject);
            @SuppressWarnings("unchecked")
            Optional<Object> found = (Optional<Object>) getTeamForPlayerID.invoke(manager, player);
            // Only party teams count. Any other team, or none, gives null.
            if (found.isEmpty() || !(boolean) isPartyTeam.invoke(found.get())) return null; // FTB PLAYER teams are not factions
            Object team = found.get();

            Component name = (Component) getName.invoke(team);
            Component colored = (Component) getColoredName.invoke(team);
            // The colour comes from the coloured name's style and may be absent. White, 0xFFFFFF,
            // is used then.
            TextColor color = colored == null ? null : colored.getStyle().getColor();
            @SuppressWarnings("unchecked")
            Set<UUID> members = new LinkedHashSet<>((Set<UUID>) getMembers.invoke(team));
            return new TeamInfo(
                    (UUID) getId.invoke(team),
                    name == null ? "Team" : name.getString(),
                    color == null ? 0xFFFFFF : color.getValue(),
                    (UUID) getOwner.invoke(team),
                    Set.copyOf(members),
                    true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // One failed lookup switches FTB mode off for good. initialized stays true, so init
            // does not run again and teamOf answers null from now on, cached entries included.
            available = false;
            LorviLor.LOGGER.warn("[Faction Wars] FTB Teams lookup failed, own teams are used from now on.", e);
            return null;
        }
    }
}
