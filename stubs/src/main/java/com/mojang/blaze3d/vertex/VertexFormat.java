// Stand-in for Blaze3D's VertexFormat (not the real class): only the type.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
}
