package dev.lorvilor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.lorvilor.compat.CastingState;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.weapons.VanillaWeapons;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/**
 * Renders {@link ArmedGuard}s with the player model (wide or slim, per skin), with armor
 * and slightly smaller than a player.
 */
public class ArmedGuardRenderer extends HumanoidMobRenderer<ArmedGuard, PlayerModel<ArmedGuard>> {
    /** Slightly smaller than a player. */
    private static final float SCALE = 0.9375f;
    /**
     * Field initializers run after the super constructor, so this captures the wide model passed
     * to super; render swaps the model field and needs it back.
     */
    private final PlayerModel<ArmedGuard> wideModel = (PlayerModel<ArmedGuard>) model;
    private final PlayerModel<ArmedGuard> slimModel;

    public ArmedGuardRenderer(EntityRendererProvider.Context context) {
        // The wide model handed to super is the initial model; 0.5 is the shadow radius.
        super(context, new GuardModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
        slimModel = new GuardModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        // The armor layer is bound to this renderer rather than a fixed model, so armor follows
        // the slim or wide model that render picks.
        addLayer(new HumanoidArmorLayer<>(this, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)), context.getModelManager()));
    }

    @Override
    public void render(ArmedGuard guard, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
            int light) {
        // Pick the slim or wide model for this guard's skin right before vanilla renders it.
        model = GuardSkins.of(guard).slim() ? slimModel : wideModel;
        // Arm poses go onto the model just chosen; done before the swap, they would land on the
        // model that is not drawn.
        setArmPoses(guard);
        super.render(guard, yaw, partialTick, poseStack, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(ArmedGuard guard) {
        return GuardSkins.of(guard).texture();
    }

    @Override
    protected void scale(ArmedGuard guard, PoseStack poseStack, float partialTick) {
        poseStack.scale(SCALE, SCALE, SCALE);
    }

    /**
     * Gun and bow poses apply only while aggressive. The crossbow charge pose applies only while
     * the main hand is the one in use.
     */
    private void setArmPoses(ArmedGuard guard) {
        ItemStack main = guard.getMainHandItem();
        ItemStack off = guard.getOffhandItem();
        HumanoidModel.ArmPose mainPose = main.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        if (guard.isAggressive() && Guns.isGun(main)) {
            mainPose = HumanoidModel.ArmPose.BOW_AND_ARROW; // arm raised to eye level, like a carbine
        } else if (VanillaWeapons.isCrossbow(main)) {
            if (guard.isUsingItem() && guard.getUsedItemHand() == InteractionHand.MAIN_HAND) {
                mainPose = HumanoidModel.ArmPose.CROSSBOW_CHARGE; // wind-up animation while loading
            } else if (guard.isAggressive()) {
                mainPose = HumanoidModel.ArmPose.CROSSBOW_HOLD;   // ready at shoulder height
            } // idle march: held like any other item
        } else if (VanillaWeapons.isBow(main)) {
            if (guard.isAggressive()) {
                mainPose = HumanoidModel.ArmPose.BOW_AND_ARROW;
            }
            // Not aggressive: held like any other item.
        }
        HumanoidModel.ArmPose offPose = off.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        // For a left-handed guard the main hand pose goes on the left arm, so the poses follow the
        // hands and not fixed sides.
        if (guard.getMainArm() == HumanoidArm.RIGHT) {
            model.rightArmPose = mainPose;
            model.leftArmPose = offPose;
        } else {
            model.leftArmPose = mainPose;
            model.rightArmPose = offPose;
        }
    }

    /** The player model with the mages' cast pose over the base pose while the guard casts. */
    private static final class GuardModel extends PlayerModel<ArmedGuard> {
        GuardModel(ModelPart root, boolean slim) {
            super(root, slim);
        }

        @Override
        public void setupAnim(ArmedGuard guard, float limbSwing, float limbSwingAmount, float ageInTicks,
                float netHeadYaw, float headPitch) {
            super.setupAnim(guard, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            if (CastingState.isCasting(guard)) {
                SpellCastClient.applyPose(rightArm, leftArm, ageInTicks);
                // The sleeves were copied from the arms in super, so they follow the new pose too.
                rightSleeve.copyFrom(rightArm);
                leftSleeve.copyFrom(leftArm);
            }
        }
    }
}
