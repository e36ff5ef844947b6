package dev.lorvilor.client;

import dev.lorvilor.compat.CastingState;
import dev.lorvilor.network.SpellCastPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

/** Client side of the mages' cast pose: start the {@link CastingState} timer and pose the arms. */
public final class SpellCastClient {
    private SpellCastClient() {}

    /** The server says an entity is casting; remember when it started. */
    public static void handle(SpellCastPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            // The timer uses level game time, not wall-clock time. Nothing is recorded while no
            // level is loaded.
            CastingState.start(payload.entityId(), minecraft.level.getGameTime(), payload.ticks());
        }
    }

    /**
     * Pose both arms for the cast: spread up and out to the sides, with a slow bob.
     */
    public static void applyPose(ModelPart rightArm, ModelPart leftArm, float ageInTicks) {
        // The bob keeps both arms within plus or minus 0.25 radians of level.
        float dip = Mth.cos(ageInTicks * 0.6662F) * 0.25F;
        rightArm.xRot = dip;
        leftArm.xRot = dip;
        rightArm.yRot = 0.0F;
        leftArm.yRot = 0.0F;
        // 135 degrees outward on each side.
        rightArm.zRot = 2.3561945F;
        // The left arm uses the mirrored sign so both arms spread outward.
        leftArm.zRot = -2.3561945F;
    }
}
