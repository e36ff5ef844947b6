// Stand-in for Blaze3D's TextureTarget (not the real class): an offscreen target that draws nothing.
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
    public final int width;
    public final int height;
    public int frameBufferId = -1;
    private final float[] clearColor = new float[4];

    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        this.width = width;
        this.height = height;
    }

    public void setClearColor(float r, float g, float b, float a) {
        clearColor[0] = r; clearColor[1] = g; clearColor[2] = b; clearColor[3] = a;
    }

    public void clear(boolean clearError) {}

    public void bindWrite(boolean setViewport) {}

    public void destroyBuffers() {}
}
