package dev.lorvilor.q;

import dev.lorvilor.HostRun;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Small helpers for the quest, coin, diplomacy and team tests. */
final class Q {
    static final String LORD = "interact @e[name=\"Village Elder\",sort=nearest]";

    private Q() {}

    /** Group 1 of the first match, or a failure that shows the text. */
    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) throw new AssertionError("no /" + regex + "/ in: " + text);
        return m.group(1);
    }

    /** Founds a village by command and ticks until it is built; Dev stands in it, next to the lord. */
    static void village() {
        String out = HostRun.run("/armedmobs settlement create", "tick 300", "/tp 0 64 38");
        if (!out.contains("is finished")) throw new AssertionError(out);
    }

    /** The lord's window on the Quests tab, as drawn. */
    static String board() {
        return HostRun.run(LORD, "click Quests", "screen");
    }

    /** Which [Accept] button (1, 2 ...) belongs to the offer row whose title starts with the text. */
    static int offer(String board, String title) {
        int accept = 0;
        for (String line : board.split("\n")) {
            if (line.contains("[Accept]")) accept++;
            if (line.startsWith("text ") && line.contains(" " + title)) return accept;
        }
        throw new AssertionError("no offer " + title + " in: " + board);
    }

    /** Hits the nearest matching mob with the held weapon until it dies (at most 12 hits). */
    static String kill(String selector) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            String hit = HostRun.run("attack " + selector, "tick 11");
            out.append(hit);
            if (hit.contains("no entity")) break;
        }
        return out.toString();
    }
}
