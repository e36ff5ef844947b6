// Stand-in for Minecraft's CubeListBuilder (not the real class): collects boxes with their texture offsets.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Keeps only texture offsets and grown bounds, while the game's builder also supports mirrored
 * boxes.
 */
public class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int texU;
    private int texV;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        texU = u;
        texV = v;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        cubes.add(new ModelPart.Cube(texU, texV, x - grow.growX(), y - grow.growY(), z - grow.growZ(),
                x + width + grow.growX(), y + height + grow.growY(), z + depth + grow.growZ()));
        return this;
    }

    List<ModelPart.Cube> cubes() {
        return cubes;
    }
}
