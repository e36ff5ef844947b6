// Stand-in for Guard Villagers' GuardModel (not the real class): the guard's humanoid model; drawing is inert.
package tallestegg.guardvillagers.client.models;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

import tallestegg.guardvillagers.common.entities.Guard;

public class GuardModel extends HumanoidModel<Guard> {
    public GuardModel(ModelPart root) {
        super(root);
    }
}
