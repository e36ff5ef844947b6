// Stand-in for Brigadier's Suggestion (not the real class): one completion for a span of the input.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text, Message tooltip) implements Comparable<Suggestion> {
    public StringRange getRange() { return range; }

    public String apply(String input) {
        return input.substring(0, range.getStart()) + text + (range.getEnd() < input.length() ? input.substring(range.getEnd()) : "");
    }

    /** The same suggestion widened to cover range (filling in the input around it). */
    public Suggestion expand(String command, StringRange wider) {
        if (wider.equals(range)) return this;
        String before = wider.getStart() < range.getStart() ? command.substring(wider.getStart(), range.getStart()) : "";
        String after = wider.getEnd() > range.getEnd() ? command.substring(range.getEnd(), wider.getEnd()) : "";
        return new Suggestion(wider, before + text + after, tooltip);
    }

    @Override public int compareTo(Suggestion o) { return text.compareToIgnoreCase(o.text); }
}
