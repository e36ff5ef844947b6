// Stand-in for Minecraft's RelativeMovement (not the real class): only the members the mod calls.
package net.minecraft.world.entity;

public enum RelativeMovement { X, Y, Z, Y_ROT, X_ROT }
