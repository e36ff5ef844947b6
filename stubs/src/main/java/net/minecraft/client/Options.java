// Stand-in for Minecraft's Options (not the real class): only the settings the mod reads.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
}
