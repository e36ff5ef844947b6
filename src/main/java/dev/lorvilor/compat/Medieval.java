package dev.lorvilor.compat;

import dev.lorvilor.Config;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;

/** Detection of the optional medieval weapon and armor mods. */
public final class Medieval {
    private Medieval() {}

    /** The [modules] medieval switch that StartupConfig reads: follow the installed mods, or force it. */
    public enum Mode { AUTO, ON, OFF }

    /** Mod ids of known medieval weapon and armor mods. */
    public static final List<String> KNOWN_MODS = List.of(
            "magistuarmory", "fantasy_armor", "armoroftheages", "epicfight",
            "simplyswords", "spartanweaponry", "basicweapons", "immersive_armors");

    /** Whether at least one of the known mods is loaded. */
    public static final boolean INSTALLED = !installedMods().isEmpty();

    /** Which of the known medieval mods are loaded; empty while the mod list is not available. */
    public static List<String> installedMods() {
        List<String> found = new ArrayList<>();
        // An empty result here is what makes INSTALLED false when the mod list is missing.
        if (ModList.get() == null) return found;
        for (String modId : KNOWN_MODS) {
            if (ModList.get().isLoaded(modId)) found.add(modId);
        }
        return found;
    }

    /** A known mod is installed and the medieval config is loaded. */
    public static boolean active() {
        // This also needs the medieval spec to be loaded, so it is false until the config file is
        // read, even when a known mod is installed.
        return INSTALLED && Config.MEDIEVAL != null && Config.MEDIEVAL_SPEC.isLoaded();
    }
}
