/*
 * Draws a second, slightly inflated flag box, textured with a faction's painting, over a banner's
 * vanilla flag. render returns early when the client holds no paintings or the banner's faction
 * has none. Otherwise it copies the vanilla flag's pose into one lazily built part and draws that
 * part translucent, with the same light and overlay. The part is a single static instance shared
 * by every banner, so each call overwrites its pose right before drawing.
 */
package dev.lorvilor.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.lorvilor.factions.FactionBanners;
import dev.lorvilor.platform.ItemData;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BannerBlockEntity;

/**
 * Draws faction banner paintings over banner flags. The overlay copies the pose of the vanilla
 * flag model, so it moves together with the flag.
 */
public final class BannerPaintingRenderer {
    /** Slightly inflated, so the painting lies over the vanilla flag. */
    private static final float INFLATE = 0.05f;
    /**
     * Built once by flag() on first use and shared by all banners; render overwrites its pose on
     * every call.
     */
    private static ModelPart flag;

    private BannerPaintingRenderer() {}

    /** Draws the painting of the banner's faction over the given flag model, if there is one. */
    public static void render(
            BannerBlockEntity banner,
            ModelPart vanillaFlag,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int light,
            int overlay) {
        // Cheap early exit: while no painting is loaded, banners skip the faction lookup.
        if (!BannerPaintings.any()) {
            return;
        }
        // BannerPaintings.texture gives null for a null faction id and for a faction without a
        // painting.
        ResourceLocation texture = BannerPaintings.texture(
                FactionBanners.factionId(ItemData.bannerFaction(banner)));
        // No painting for this faction: only the vanilla flag is drawn.
        if (texture == null) {
            return;
        }
        ModelPart part = flag();
        // Takes over the vanilla flag's pose for this frame, so the overlay sways together with
        // the flag.
        part.copyFrom(vanillaFlag);
        // The translucent render type lets transparent pixels of the painting show the vanilla
        // flag beneath.
        part.render(
                poseStack,
                buffers.getBuffer(RenderType.entityTranslucent(texture)),
                light,
                overlay);
    }

    private static ModelPart flag() {
        if (flag == null) {
            MeshDefinition mesh = new MeshDefinition();
            // A 20x40x1 box at texture offset 0,0, the layout that BannerPaintings paints into;
            // the inflation puts its faces just outside the vanilla flag's faces.
            mesh.getRoot()
                    .addOrReplaceChild(
                            "flag",
                            CubeListBuilder.create()
                                    .texOffs(0, 0)
                                    .addBox(
                                            -10.0f,
                                            0.0f,
                                            -2.0f,
                                            20.0f,
                                            40.0f,
                                            1.0f,
                                            new CubeDeformation(INFLATE)),
                            PartPose.ZERO);
            // A 64x64 UV space; BannerPaintings makes 64*scale square textures, so the UVs fit at
            // any scale.
            flag = LayerDefinition.create(mesh, 64, 64).bakeRoot().getChild("flag");
        }
        return flag;
    }
}
