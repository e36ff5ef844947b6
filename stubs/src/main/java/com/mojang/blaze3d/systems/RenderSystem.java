// Stand-in for Blaze3D's RenderSystem (not the real class): inert; no OpenGL context runs, so render calls are dropped.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.vertex.VertexSorting;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f savedProjection = new Matrix4f();

    private RenderSystem() {}

    private static Thread renderThread;

    /** The client's thread is the render thread (it posts the frames), though no OpenGL context runs on it. */
    public static void initRenderThread() { renderThread = Thread.currentThread(); }

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    public static void recordRenderCall(RenderCall call) {}

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {}
    public static void depthMask(boolean mask) {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}

    public static void backupProjectionMatrix() { savedProjection = new Matrix4f(projection); }
    public static void restoreProjectionMatrix() { projection = savedProjection; }
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) { projection = new Matrix4f(matrix); }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static void applyModelViewMatrix() {}
}
