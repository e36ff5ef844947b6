/*
 * Every 300 server ticks, gathers bell meeting points within 64 blocks of each non-spectator
 * player and gives each natural village one banner. Bells in a settlement or outside a valid
 * village structure piece are skipped. Each village is keyed by its structure start chunk in the
 * per-level Data set, so it is banner-marked only once. villageFaction picks the faction from the
 * nearest living villager, and place then tries the OFFSETS spots for a block that fits and sets a
 * faction banner there.
 */
package dev.lorvilor.factions;

import dev.lorvilor.Config;
import dev.lorvilor.platform.ModSavedData;
import dev.lorvilor.settlement.Settlements;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Places ONE faction banner near the bell of each natural village, in the colour of
 * the faction of its nearest villager. Bells inside a settlement are skipped.
 */
public final class VillageBanners {

    private static final int CHECK_TICKS = 300;   // scan player-proximate bells, every 15s
    /**
     * Radius of the meeting-point POI search around each player.
     */
    private static final int PLAYER_RADIUS = 64;
    /**
     * Horizontal reach of the villager search; the vertical reach is fixed at 24.
     */
    private static final int VILLAGER_RADIUS = 48;
    /** Adjacent spots, close to the bell: {dx, dz}. */
    private static final int[][] OFFSETS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1},
            {2, 0}, {-2, 0}, {0, 2}, {0, -2}
    };

    private VillageBanners() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % CHECK_TICKS != 0) return;
        if (!Config.SPEC.isLoaded() || !Factions.enabled()
                || !Config.FW_VILLAGE_BANNERS.get()) return;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.players().isEmpty()) continue;
            // Only bells within 64 blocks of a player.
            Set<BlockPos> bells = new HashSet<>();
            for (ServerPlayer player : level.players()) {
                if (player.isSpectator()) continue;
                level.getPoiManager().findAll(
                        h -> h.is(PoiTypes.MEETING), p -> true,
                        player.blockPosition(), PLAYER_RADIUS, PoiManager.Occupancy.ANY)
                        .forEach(p -> bells.add(p.immutable()));
            }
            if (bells.isEmpty()) continue;
            // Saved data is fetched only once a bell has passed the settlement and village checks.
            Data data = null;
            for (BlockPos bell : bells) {
                if (!level.isLoaded(bell)) continue;
                // Skip bells that belong to a settlement.
                if (Settlements.at(level, bell) != null) continue;
                // Only bells inside a piece of a valid village structure.
                StructureStart start = level.structureManager()
                        .getStructureWithPieceAt(bell, StructureTags.VILLAGE);
                if (start == null || !start.isValid()) continue;
                if (data == null) data = Data.get(level);
                // Keying by the structure start chunk makes several bells of one village share a
                // single entry.
                long chunk = start.getChunkPos().toLong();
                if (data.done.contains(chunk)) continue;
                Faction faction = villageFaction(level, bell);
                if (faction == null) continue;
                // A village is marked done only after a banner is placed, so a failed placement is
                // tried again on a later scan.
                if (!place(level, bell, faction)) continue;
                data.done.add(chunk);
                data.setDirty();
            }
        }
    }

    /** The village's faction, read off its nearest villager. */
    private static Faction villageFaction(ServerLevel level, BlockPos bell) {
        // The box spans 48 blocks horizontally and 24 vertically each way around the bell;
        // distances are measured to the bell's corner coordinates.
        AABB box = new AABB(bell).inflate(VILLAGER_RADIUS, 24, VILLAGER_RADIUS);
        Villager nearest = null;
        for (Villager villager : level.getEntitiesOfClass(Villager.class, box,
                LivingEntity::isAlive)) {
            if (nearest == null || villager.distanceToSqr(bell.getX(), bell.getY(), bell.getZ())
                    < nearest.distanceToSqr(bell.getX(), bell.getY(), bell.getZ())) {
                nearest = villager;
            }
        }
        // A villager without a faction yields null, and the bell is skipped on this scan.
        return nearest == null ? null : Factions.factionOf(nearest);
    }

    private static boolean place(ServerLevel level, BlockPos bell, Faction faction) {
        DyeColor color = FactionBanners.baseColor(faction);
        for (int[] offset : OFFSETS) {
            // From one block above the bell down to three below.
            for (int dy = 1; dy >= -3; dy--) {
                BlockPos pos = bell.offset(offset[0], dy, offset[1]);
                // An unloaded spot ends this column and moves on to the next offset.
                if (!level.isLoaded(pos)) break;
                if (!fits(level, pos)) continue;
                BlockState banner = BannerBlock.byColor(color).defaultBlockState()
                        .setValue(BannerBlock.ROTATION, rotation(offset[0], offset[1]));
                // Flag 3 updates neighbours and sends the change to clients; the new block entity
                // is then given the faction's pattern.
                level.setBlock(pos, banner, 3);
                FactionBanners.applyToBlock(level.getBlockEntity(pos), faction.id(), level.registryAccess());
                return true;
            }
        }
        return false;
    }

    private static boolean fits(ServerLevel level, BlockPos pos) {
        BlockPos below = pos.below();
        BlockState ground = level.getBlockState(below);
        // The spot and the block above it must be free, and the ground must have a sturdy top face
        // and must not be a bell.
        return free(level.getBlockState(pos)) && free(level.getBlockState(pos.above()))
                && !(ground.getBlock() instanceof BellBlock)
                && ground.isFaceSturdy(level, below, Direction.UP);
    }

    private static boolean free(BlockState state) {
        // Read as: air, or a replaceable block with no fluid, so waterlogged replaceable blocks
        // are rejected.
        return state.isAir() || state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    /** Horizontal offset → the banner's 16-step rotation. */
    private static int rotation(int dx, int dz) {
        // MC rotation byte: 0 = south (+z), 4 = west (-x), 8 = north, 12 = east.
        return Math.floorMod((int) Math.round(Math.atan2(-dx, dz) * 8 / Math.PI), 16);
    }

    /**
     * Per-level saved set of village start chunks that already have a banner.
     */
    static final class Data extends ModSavedData {
        static final String FILE_ID = "lorvilor_village_banners";

        final Set<Long> done = new HashSet<>();

        static Data get(ServerLevel level) {
            return ModSavedData.get(level,
                    FILE_ID,
                    Data::new, Data::load);
        }

        private static Data load(CompoundTag tag) {
            Data data = new Data();
            // Entries are read from the list of long tags under "Done", the same key and form that
            // write produces.
            for (Tag entry : tag.getList("Done", Tag.TAG_LONG)) {
                data.done.add(((LongTag) entry).getAsLong());
            }
            return data;
        }

        @Override
        public CompoundTag write(CompoundTag tag) {
            ListTag list = new ListTag();
            for (long chunk : done) list.add(LongTag.valueOf(chunk));
            tag.put("Done", list);
            return tag;
        }
    }
}
