// Stand-in for Blaze3D's RenderCall (not the real class): a task for the render thread.
package com.mojang.blaze3d.pipeline;

@FunctionalInterface
public interface RenderCall {
    void execute();
}
