// Stand-in for Minecraft's SinglePoolElement (not the real class): a jigsaw pool entry that places one template.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Placing ignores rotation, pivot, box, liquid settings and the jigsaw flag and copies the
 * template unrotated at the offset, whereas Minecraft's SinglePoolElement applies all of them.
 */
public class SinglePoolElement {
    protected final Either<ResourceLocation, StructureTemplate> template;

    public SinglePoolElement(Either<ResourceLocation, StructureTemplate> template) { this.template = template; }

    private StructureTemplate getTemplate(StructureTemplateManager manager) { return template.map(manager::getOrCreate, t -> t); }

    public boolean place(StructureTemplateManager manager, WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                         BlockPos offset, BlockPos pivot, Rotation rotation, BoundingBox box, RandomSource random, LiquidSettings liquid, boolean keepJigsaws) {
        return getTemplate(manager).placeInWorld(level, offset);
    }
}
