// Stand-in for Minecraft's BannerRenderer (not the real class): only named as a mixin target; no banner is drawn here.
package net.minecraft.client.renderer.blockentity;

public class BannerRenderer {
}
