package dev.lorvilor.mixin;

import com.mojang.datafixers.util.Either;

import dev.lorvilor.Config;
import dev.lorvilor.guard.ArmedGuard;
import dev.lorvilor.guard.VillageGuards;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Spawns guards at structure pieces whose template id matches the configured
 * guard pieces, after {@code SinglePoolElement.place} succeeds.
 */
@Mixin(SinglePoolElement.class)
public abstract class GuardStructureSpawnMixin {

    /**
     * The left side holds a template id and the right side holds an inline template.
     */
    @Shadow
    @Final
    protected Either<ResourceLocation, StructureTemplate> template;

    /**
     * RETURN sees the result of place, so guards spawn only once the piece was actually placed.
     */
    @Inject(method = "place", at = @At("RETURN"))
    private void lorvilor$spawnGuards(StructureTemplateManager manager, WorldGenLevel level,
                                              StructureManager sm, ChunkGenerator cg, BlockPos offset, BlockPos pivot,
                                              Rotation rotation, BoundingBox box, RandomSource random,
                                              LiquidSettings liquid, boolean keepJigsaws,
                                              CallbackInfoReturnable<Boolean> cir) {
        // Boolean.TRUE.equals also treats a null result as a failed placement. place runs once per
        // chunk the piece crosses (box is that chunk's part), so only the chunk holding the offset spawns.
        if (!Boolean.TRUE.equals(cir.getReturnValue()) || !box.isInside(offset) || !VillageGuards.piecesActive()) return;
        // only pieces referenced by template id can be matched
        template.left().ifPresent(id -> {
            if (!VillageGuards.matchesPiece(id.toString())) return;
            // The config value is read on every pass; zero or a negative value spawns no guards.
            // Every guard starts at the piece offset.
            for (int i = 0; i < Config.ARMED_GUARD.guardsPerPiece.get(); i++) {
                ArmedGuard guard = ArmedGuard.create(level, offset, MobSpawnType.STRUCTURE);
                // create may return null; that guard is skipped and the loop goes on.
                if (guard != null) {
                    // All guards of one piece share the piece offset as their home.
                    guard.setHome(offset);
                    // Any passengers the guard carries are added along with it.
                    level.addFreshEntityWithPassengers(guard);
                }
            }
        });
    }
}
