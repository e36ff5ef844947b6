// Stand-in for Blaze3D's GlStateManager (not the real class): inert, no OpenGL context exists here.
package com.mojang.blaze3d.platform;

import java.nio.ByteBuffer;

public final class GlStateManager {
    private GlStateManager() {}

    public static int _getInteger(int name) { return 0; }
    public static void _disableScissorTest() {}
    public static void _enableScissorTest() {}
    public static void _scissorBox(int x, int y, int w, int h) {}
    public static void _glBindFramebuffer(int target, int id) {}
    public static void _viewport(int x, int y, int w, int h) {}
    public static void _pixelStore(int name, int value) {}
    public static void _readPixels(int x, int y, int w, int h, int format, int type, ByteBuffer pixels) {}
}
