// Stand-in for Minecraft's InteractionHand (not the real class): only the members the mod calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
