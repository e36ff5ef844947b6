// Stand-in for Minecraft's ServerLevel (not the real class): a server world with players, ticking, saved data and points of interest.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerLevelData serverLevelData;
    private final long seed;
    private final List<ServerPlayer> players = new ArrayList<>();
    private static final double TRACKING_RANGE = 128;
    private final Map<ServerPlayer, Set<Entity>> tracked = new WeakHashMap<>();
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager;
    private final DimensionDataStorage dataStorage;
    private final PoiManager poiManager;

    public ServerLevel(MinecraftServer server, ServerLevelData levelData, ResourceKey<Level> dimension, long seed) {
        super(levelData, dimension, server.registryAccess(), false, seed);
        this.server = server;
        this.serverLevelData = levelData;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
        this.structureManager = new StructureManager(this);
        this.dataStorage = new DimensionDataStorage(dataFolder(server, dimension), server.registryAccess());
        this.poiManager = new PoiManager(this);
    }

    /** run/world/data for the overworld, run/world/DIM-1/data and DIM1/data for the nether and the end. */
    private static Path dataFolder(MinecraftServer server, ResourceKey<Level> dim) {
        Path root = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).normalize();
        if (dim == NETHER) root = root.resolve("DIM-1");
        else if (dim == END) root = root.resolve("DIM1");
        return root.resolve("data");
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return seed; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public StructureManager structureManager() { return structureManager; }
    public StructureTemplateManager getStructureManager() { return server.getStructureManager(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public PoiManager getPoiManager() { return poiManager; }
    @Override public RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    public <T> HolderLookup.RegistryLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) { return registryAccess().lookupOrThrow(key); }
    public void setDayTime(long time) { serverLevelData.setDayTime(time); }

    // ---- players
    @Override public List<ServerPlayer> players() { return players; }
    /** Adds a logging-in or arriving player (posts EntityJoinLevelEvent like any entity). */
    public void addNewPlayer(ServerPlayer player) { addDuringTeleport(player); }
    public void addDuringTeleport(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return;
        if (entity instanceof ServerPlayer p && !players.contains(p)) players.add(p);
        addEntityDirect(entity);
        entity.onAddedToLevel();
    }
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        players.remove(player);
        removeEntityDirect(player);
    }
    @Override public void removeEntityDirect(Entity entity) {
        super.removeEntityDirect(entity);
        if (entity instanceof ServerPlayer p) players.remove(p);
    }

    // ---- ticking and saving
    /** One game tick: time (the overworld carries the shared clock), random block ticks, then entities. */
    public void tick(BooleanSupplier haveTime) {
        if (dimension() == OVERWORLD) {
            serverLevelData.setGameTime(serverLevelData.getGameTime() + 1);
            if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) serverLevelData.setDayTime(serverLevelData.getDayTime() + 1);
        }
        tickBlocks();
        tickEntities();
        track();
    }

    /** As the chunk map does: a player starts tracking each entity that comes within the mobs' range (8 chunks). */
    private void track() {
        for (ServerPlayer player : List.copyOf(players)) {
            Set<Entity> seen = tracked.computeIfAbsent(player, p -> new HashSet<>());
            // Every entity type is tracked inside one fixed box of 128 blocks around the player,
            // and an entity that leaves it is dropped from the set without any StopTracking event,
            // unlike the game, where the range depends on the entity type and NeoForge posts
            // PlayerEvent.StopTracking.
            List<Entity> near = getEntities(player, player.getBoundingBox().inflate(TRACKING_RANGE), e -> true);
            for (Entity entity : near) {
                if (seen.add(entity)) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            }
            seen.retainAll(near);
        }
    }
    /**
     * All three arguments are ignored and only the data storage is written, even when skip is
     * true, whereas the game writes nothing when skip is set and otherwise also saves chunks and
     * level data.
     */
    public void save(Object progress, boolean flush, boolean skip) { dataStorage.save(); }

    // ---- points of interest: bells are meeting points, bed heads homes, job-site blocks their professions
    @Override protected void onBlockStateChange(BlockPos pos, BlockState old, BlockState now) {
        // Only the blocks listed in poiType give a point of interest here, so bee nests, beehives,
        // nether portals, lodestones and lightning rods get none, unlike the game, which checks
        // the state against every registered point-of-interest type.
        Optional<Holder<PoiType>> before = poiType(old), after = poiType(now);
        if (before.equals(after)) return;
        if (before.isPresent()) poiManager.remove(pos);
        after.ifPresent(type -> poiManager.add(pos, type));
    }
    private static Optional<Holder<PoiType>> poiType(BlockState s) {
        ResourceKey<PoiType> key = null;
        Block b = s.getBlock();
        if (b == Blocks.BELL) key = PoiTypes.MEETING;
        else if (b instanceof BedBlock && s.getValue(BedBlock.PART) == BedPart.HEAD) key = PoiTypes.HOME;
        else if (b == Blocks.BLAST_FURNACE) key = PoiTypes.ARMORER;
        else if (b == Blocks.SMOKER) key = PoiTypes.BUTCHER;
        else if (b == Blocks.CARTOGRAPHY_TABLE) key = PoiTypes.CARTOGRAPHER;
        else if (b == Blocks.BREWING_STAND) key = PoiTypes.CLERIC;
        else if (b == Blocks.COMPOSTER) key = PoiTypes.FARMER;
        else if (b == Blocks.BARREL) key = PoiTypes.FISHERMAN;
        else if (b == Blocks.FLETCHING_TABLE) key = PoiTypes.FLETCHER;
        else if (b == Blocks.CAULDRON || b == Blocks.WATER_CAULDRON) key = PoiTypes.LEATHERWORKER;
        else if (b == Blocks.LECTERN) key = PoiTypes.LIBRARIAN;
        else if (b == Blocks.STONECUTTER) key = PoiTypes.MASON;
        else if (b == Blocks.LOOM) key = PoiTypes.SHEPHERD;
        else if (b == Blocks.SMITHING_TABLE) key = PoiTypes.TOOLSMITH;
        else if (b == Blocks.GRINDSTONE) key = PoiTypes.WEAPONSMITH;
        return key == null ? Optional.empty() : BuiltInRegistries.POINT_OF_INTEREST_TYPE.getHolder(key).map(h -> h);
    }

    // ---- output only
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return players.size(); }

    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
