// Stand-in for Minecraft's Overlay (not the real class): a full-window overlay such as the loading screen.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
