// Stand-in for Minecraft's TextColor (not the real class): an RGB text color, named when it is a legacy color.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        // An RGB equal to a legacy color gets that color's name here, so serialize gives the name;
        // the game's fromRgb leaves the color unnamed.
        for (ChatFormatting f : ChatFormatting.values()) if (f.isColor() && f.getColor() == (rgb & 0xFFFFFF)) return fromLegacyFormat(f);
        return new TextColor(rgb, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor(), format.getName()) : null;
    }

    public int getValue() { return value; }
    public String serialize() { return name != null ? name : String.format("#%06X", value); }

    @Override public boolean equals(Object o) { return o instanceof TextColor c && c.value == value; }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return serialize(); }
}
