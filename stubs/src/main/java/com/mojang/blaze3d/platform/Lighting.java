// Stand-in for Blaze3D's Lighting (not the real class): inert.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}

    public static void setupFor3DItems() {}
}
