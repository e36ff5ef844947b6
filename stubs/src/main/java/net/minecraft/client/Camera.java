// Stand-in for Minecraft's Camera (not the real class): looks where the client player looks.
package net.minecraft.client;

public class Camera {
    public float getYRot() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? 0.0F : mc.player.getYRot();
    }

    public float getXRot() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? 0.0F : mc.player.getXRot();
    }
}
