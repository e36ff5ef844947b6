// Stand-in for Minecraft's Unit (not the real enum): the single "present" value.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
