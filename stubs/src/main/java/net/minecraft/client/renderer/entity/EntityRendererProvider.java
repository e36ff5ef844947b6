// Stand-in for Minecraft's EntityRendererProvider (not the real class): makes a renderer from the shared context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final ModelManager modelManager = new ModelManager();

        /** Every layer the mod bakes is player shaped; armor layers are grown like the game's (0.5 inner, 1.0 outer). */
        public ModelPart bakeLayer(ModelLayerLocation layer) {
            float grow = switch (layer.layer()) {
                case "inner_armor" -> 0.5F;
                case "outer_armor" -> 1.0F;
                default -> 0.0F;
            };
            return HumanoidModel.createMesh(new CubeDeformation(grow), 0.0F).getRoot().bake(64, 64);
        }

        public ModelManager getModelManager() {
            return modelManager;
        }
    }
}
