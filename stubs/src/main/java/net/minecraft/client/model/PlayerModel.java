// Stand-in for Minecraft's PlayerModel (not the real class): the humanoid model with wide or slim arms.
package net.minecraft.client.model;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    // The sleeve overlays only hold a pose here (drawing is inert), so they have no boxes.
    public final ModelPart leftSleeve = new ModelPart(List.of(), Map.of());
    public final ModelPart rightSleeve = new ModelPart(List.of(), Map.of());
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
    }
}
