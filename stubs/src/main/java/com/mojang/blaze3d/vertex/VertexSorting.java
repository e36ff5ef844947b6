// Stand-in for Blaze3D's VertexSorting (not the real class): a named sorting choice, nothing is sorted.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {};
}
