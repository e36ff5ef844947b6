package dev.lorvilor.factions;

import dev.lorvilor.Config;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/** The wave roster's pure data: wave numbers, prep-time parsing/validation, and the
 *  banners/radio lines that announce each landing. */
public final class SiegeWaves {

    /** Roles per wave: 1 scouts, 2 vanguard, 3 main force, 4 elite, 5 the leader. */
    public static final int COUNT = 5;
    /**
     * Wave numbers are 1-based. The switches below key on them, and prepSeconds subtracts 1 to
     * index.
     */
    public static final int SCOUTS = 1, VANGUARD = 2, MAIN = 3, ELITE = 4, LEADER = 5;

    /** Fallback prep per wave if the config is not loaded or its string is unreadable. */
    private static final int[] DEFAULT_PREP = {30, 45, 60, 75, 90};

    private SiegeWaves() {}

    /** Accepts exactly COUNT comma-separated whole numbers of 0..600 seconds. */
    public static boolean validPrep(Object raw) {
        // Non-string config values are rejected outright.
        return raw instanceof String s && parsePrep(s) != null;
    }

    /** Parses a prep-time string like "30, 45, 60, 75, 90"; null unless exactly COUNT
     *  values, each a whole number of seconds in 0..600. */
    static int[] parsePrep(String s) {
        // Values are trimmed, and split drops trailing empties, so a single trailing comma still
        // yields COUNT parts.
        String[] parts = s.split(",");
        if (parts.length != COUNT) return null;
        int[] out = new int[COUNT];
        try {
            for (int i = 0; i < COUNT; i++) {
                int v = Integer.parseInt(parts[i].trim());
                // One value outside 0..600 rejects the whole string rather than being clamped.
                if (v < 0 || v > 600) return null;
                out[i] = v;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return out;
    }

    /** Configured prep seconds for {@code wave}, clamped to 1..COUNT. */
    public static int prepSeconds(int wave) {
        // An unloaded or unreadable config falls back to all five defaults, never a mix.
        int[] times = Config.SPEC.isLoaded() ? parsePrep(Config.FW_SIEGE_PREP.get()) : null;
        if (times == null) times = DEFAULT_PREP;
        // Out-of-range waves reuse the nearest end, so wave 0 gets 30 seconds by default and wave
        // 7 gets 90.
        return times[Mth.clamp(wave, 1, COUNT) - 1];
    }

    /** Configured base size for a wave; anything past ELITE uses the leader's escort size. */
    static double baseSize(int wave) {
        // The default arm also catches wave numbers below 1, not just LEADER.
        return switch (wave) {
            case SCOUTS -> Config.FW_SIEGE_SCOUTS.get();
            case VANGUARD -> Config.FW_SIEGE_WAVE_VANGUARD.get();
            case MAIN -> Config.FW_SIEGE_WAVE_SIZE.get();
            case ELITE -> Config.FW_SIEGE_WAVE_ELITE.get();
            default -> Config.FW_SIEGE_ESCORT.get();
        };
    }

    /** Title-bar style name for each wave's landing banner. */
    static Component title(int wave) {
        // As in baseSize, any wave number outside SCOUTS..ELITE is announced as the leader.
        return switch (wave) {
            case SCOUTS -> Component.literal("Scouts").withStyle(ChatFormatting.YELLOW);
            case VANGUARD -> Component.literal("Vanguard").withStyle(ChatFormatting.GOLD);
            case MAIN -> Component.literal("Main force").withStyle(ChatFormatting.RED);
            case ELITE -> Component.literal("Elite troops").withStyle(ChatFormatting.LIGHT_PURPLE);
            default -> Component.literal("Their leader").withStyle(ChatFormatting.DARK_RED);
        };
    }

    /** Radio line announcing each wave and the direction it comes from. */
    static String radio(int wave, String dir) {
        return switch (wave) {
            case SCOUTS -> "Scouts spotted to the " + dir + "!";
            case VANGUARD -> "Their vanguard is coming from the " + dir + "!";
            case MAIN -> "Main force incoming from the " + dir + "! Stand your ground!";
            case ELITE -> "Elite troops from the " + dir + ", better armed than the rest! Hold the line!";
            default -> "Their leader is coming from the " + dir + "! Take him down and they'll break!";
        };
    }
}
