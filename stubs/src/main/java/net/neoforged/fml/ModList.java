// Stand-in for FML's ModList (not the real class): which mods count as loaded, set by the host.
package net.neoforged.fml;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ModList {
    /** Optional mods the mod knows; all count as loaded unless the host names a subset. */
    public static final List<String> OPTIONAL = List.of("tacz", "irons_spellbooks", "epicfight", "guardvillagers",
            "ftbteams", "ftbchunks", "patchouli", "magistuarmory", "fantasy_armor", "armoroftheages",
            "simplyswords", "spartanweaponry", "basicweapons", "immersive_armors");
    private static final List<String> ALWAYS = List.of("minecraft", "neoforge", "lorvilor");
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new LinkedHashSet<>(ALWAYS);

    private ModList() {
        String setting = System.getProperty("lorvilor.host.mods");
        if (setting == null) loaded.addAll(OPTIONAL);
        else Arrays.stream(setting.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(loaded::add);
    }

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }
}
