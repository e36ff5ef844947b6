package dev.lorvilor.factions;

import dev.lorvilor.LorviLor;
import dev.lorvilor.Config;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.weapons.MedievalGear;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Style selection for adaptive faction wars. adaptive.styles lists
 * which styles are in play; entries: all, standard, medieval, guns, magic.
 *
 *   standard - always available.
 *   medieval - needs MedievalGear to be available.
 *   guns     - needs Guns to be available.
 *   magic    - needs Iron's Spells.
 *
 * A style whose mod is absent is left out of the active set (with a log line
 * whenever the outcome changes, so a missing mod is obvious in the logs),
 * so a config carrying "guns" on a server without guns simply plays out
 * without guns. If nothing is left, standard is used. An empty list or
 * "all" selects every style, and before the config is loaded "all" is assumed.
 */
public final class AdaptiveStyles {

    private AdaptiveStyles() {}

    /** A selectable style. */
    public enum Style { STANDARD, MEDIEVAL, GUNS, MAGIC }

    /** Every selectable name, for the config hint and anything else needing the valid list. */
    public static final List<String> NAMES = List.of("all", "standard", "medieval", "guns", "magic");

    /** The last logged "configured -> active" line, so the same outcome is logged only once. */
    private static String lastLogged = "";

    /** Whether a raw config entry is something this selector understands (all counts). */
    public static boolean isValid(Object raw) {
        return raw instanceof String s && NAMES.contains(s.trim().toLowerCase(java.util.Locale.ROOT));
    }

    /** Whether the mods a style keys off are actually around. */
    private static boolean available(Style style) {
        return switch (style) {
            case STANDARD -> true;
            case MEDIEVAL -> MedievalGear.available();
            case GUNS -> Guns.available();
            case MAGIC -> IronSpells.INSTALLED;
        };
    }

    /** The styles currently in play: configured, restricted to what the installed mods support. */
    public static EnumSet<Style> active() {
        // Before the config spec loads, every style is treated as configured.
        List<? extends String> raw = Config.SPEC.isLoaded()
                ? Config.FW_ADAPTIVE_STYLES.get() : List.of("all");
        EnumSet<Style> configured = EnumSet.noneOf(Style.class);
        // An empty list selects every style, the same as "all".
        boolean all = raw.isEmpty();
        for (String entry : raw) {
            String s = entry.trim().toLowerCase(java.util.Locale.ROOT);
            if (s.equals("all")) { all = true; continue; }
            // Unknown names are silently ignored. Valid names map onto the enum by uppercasing.
            if (NAMES.contains(s)) configured.add(Style.valueOf(s.toUpperCase(java.util.Locale.ROOT)));
        }
        // "all" anywhere in the list overrides the individual entries.
        if (all) configured = EnumSet.allOf(Style.class);
        EnumSet<Style> result = EnumSet.noneOf(Style.class);
        List<String> skipped = new ArrayList<>();
        for (Style style : configured) {
            if (available(style)) result.add(style);
            else skipped.add(style.name().toLowerCase(java.util.Locale.ROOT));
        }
        if (result.isEmpty()) result.add(Style.STANDARD); // always keep at least the standard style
        String sig = raw + " -> " + result;
        // Nothing is logged when "all" is selected, so missing mods stay quiet in that case. Each
        // distinct configured-to-active outcome is logged once.
        if (!all && !skipped.isEmpty() && !sig.equals(lastLogged)) {
            lastLogged = sig;
            LorviLor.LOGGER.info(
                    "[Faction Wars] styles {}: {} not available (mod missing or not supported yet), using {}",
                    raw, skipped, result.toString().toLowerCase(java.util.Locale.ROOT));
        }
        return result;
    }

    /**
     * Each of these calls runs active() again, so they always follow the current config.
     */
    public static boolean standard() { return active().contains(Style.STANDARD); }

    public static boolean medieval() { return active().contains(Style.MEDIEVAL); }

    public static boolean guns() { return active().contains(Style.GUNS); }

    public static boolean magic() { return active().contains(Style.MAGIC); }

    /** Comma-separated names of the active styles. */
    public static String describe() {
        List<String> names = new ArrayList<>();
        for (Style s : active()) names.add(s.name().toLowerCase(java.util.Locale.ROOT));
        return String.join(", ", names);
    }
}
