// Stand-in for Blaze3D's VertexConsumer (not the real class): a sink for vertices; the stand-ins never emit any.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
}
