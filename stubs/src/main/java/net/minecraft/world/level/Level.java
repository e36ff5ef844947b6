// Stand-in for Minecraft's Level (not the real class): blocks in a map over a flat default terrain, block entities, entities, time.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
    public static final int MAX_LEVEL_SIZE = 30000000;

    public final RandomSource random;
    public final boolean isClientSide;
    protected final WritableLevelData levelData;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final DimensionType dimensionType;
    protected final ChunkGenerator generator;
    private final DamageSources damageSources;
    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private final Long2IntOpenHashMap columnTops = new Long2IntOpenHashMap();
    private final Long2ObjectOpenHashMap<Map<BlockPos, BlockEntity>> blockEntities = new Long2ObjectOpenHashMap<>();
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final LongLinkedOpenHashSet randomTicking = new LongLinkedOpenHashSet();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new HashMap<>();

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide, long seed) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        // Seeded from the seed and dimension key; the game creates the level random without a
        // seed.
        this.random = RandomSource.create(seed ^ dimension.location().hashCode());
        this.dimensionType = dimensionTypeFor(dimension);
        this.generator = generatorFor(dimension, dimensionType, biome(biomeFor(dimension)));
        this.damageSources = new DamageSources(registryAccess);
        columnTops.defaultReturnValue(Integer.MIN_VALUE);
    }

    private static ResourceKey<Level> key(String id) { return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(id)); }
    private static DimensionType dimensionTypeFor(ResourceKey<Level> dim) {
        if (dim == NETHER) return new DimensionType(false, true, true, false, 8.0, false, 0, 256);
        if (dim == END) return new DimensionType(false, false, false, false, 1.0, false, 0, 256);
        return new DimensionType(true, false, false, true, 1.0, true, -64, 384);
    }
    private static ResourceKey<Biome> biomeFor(ResourceKey<Level> dim) { return dim == NETHER ? Biomes.NETHER_WASTES : dim == END ? Biomes.THE_END : Biomes.PLAINS; }
    /** The flat default terrain, bottom up: overworld bedrock at -64, stone to 59, dirt 60-62, grass at 63 (sea level 62: dry land, two above the water line). */
    private static ChunkGenerator generatorFor(ResourceKey<Level> dim, DimensionType type, Holder<Biome> biome) {
        List<BlockState> layers = new ArrayList<>();
        layers.add(Blocks.BEDROCK.defaultBlockState());
        if (dim == NETHER) {
            for (int y = 1; y <= 63; y++) layers.add(Blocks.NETHERRACK.defaultBlockState());
            return new ChunkGenerator(new BiomeSource(biome), type.minY(), layers, 32);
        }
        if (dim == END) {
            for (int y = 1; y <= 59; y++) layers.add(Blocks.END_STONE.defaultBlockState());
            return new ChunkGenerator(new BiomeSource(biome), type.minY(), layers, 0);
        }
        for (int y = -63; y <= 59; y++) layers.add(Blocks.STONE.defaultBlockState());
        for (int y = 60; y <= 62; y++) layers.add(Blocks.DIRT.defaultBlockState());
        layers.add(Blocks.GRASS_BLOCK.defaultBlockState());
        return new ChunkGenerator(new BiomeSource(biome), type.minY(), layers, 62);
    }
    protected Holder<Biome> biome(ResourceKey<Biome> key) {
        return registryAccess.<Biome>registry(Registries.BIOME).flatMap(r -> r.getHolder(key)).<Holder<Biome>>map(h -> h)
                .orElseGet(() -> Holder.direct(new Biome()));
    }

    // ---- identity, time, data
    public ResourceKey<Level> dimension() { return dimension; }
    @Override public DimensionType dimensionType() { return dimensionType; }
    @Override public RegistryAccess registryAccess() { return registryAccess; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public RandomSource getRandom() { return random; }
    @Override public LevelData getLevelData() { return levelData; }
    public GameRules getGameRules() { return levelData.getGameRules(); }
    public long getGameTime() { return levelData.getGameTime(); }
    public long getDayTime() { return levelData.getDayTime(); }
    /**
     * Decided by time of day alone: day time 13000 gives 13000 mod 24000 = 13000, between 12542
     * and 23460, so night; the game instead tests sky darkness, which weather also raises, and
     * never counts a fixed-time dimension as day.
     */
    public boolean isDay() { long t = getDayTime() % 24000L; return t < 12542L || t > 23460L; }
    public boolean isNight() { return !isDay(); }
    public boolean isRaining() { return levelData.isRaining(); }
    public boolean isThundering() { return levelData.isThundering(); }
    public BlockPos getSharedSpawnPos() { return levelData.getSpawnPos(); }
    public DamageSources damageSources() { return damageSources; }
    public ChunkGenerator generator() { return generator; }
    public RecipeManager getRecipeManager() { return getServer() == null ? null : getServer().getRecipeManager(); }
    @Override public int getSeaLevel() { return generator.getSeaLevel(); }
    @Override public int getHeight() { return dimensionType.height(); }
    @Override public int getMinBuildHeight() { return dimensionType.minY(); }
    /**
     * Inhabited time is fixed at 0 and moon brightness at 1.0, where the game reads the chunk's
     * inhabited time and the moon phase; both feed the regional difficulty.
     */
    @Override public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, 1.0F); }
    @Override public Holder<Biome> getBiome(BlockPos pos) { return generator.getBiomeSource().getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2, null); }
    public <T, C> T getCapability(BlockCapability<T, C> cap, BlockPos pos, C context) { return cap.getCapability(this, pos, null, null, context); }
    public <T, C> T getCapability(BlockCapability<T, C> cap, BlockPos pos, BlockState state, BlockEntity be, C context) { return cap.getCapability(this, pos, state, be, context); }

    // ---- loading: every chunk counts as loaded
    private static boolean isInWorldBoundsHorizontal(BlockPos pos) { return pos.getX() >= -MAX_LEVEL_SIZE && pos.getZ() >= -MAX_LEVEL_SIZE && pos.getX() < MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE; }
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos) && isInWorldBoundsHorizontal(pos); }
    public boolean isLoaded(BlockPos pos) { return isInWorldBoundsHorizontal(pos); }
    @Override public boolean hasChunk(int x, int z) { return true; }
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }
    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    // ---- chunks (views over the level's maps, made on first use; the first use posts ChunkEvent.Load)
    @Override public LevelChunk getChunk(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(key, chunk);
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, true));
        }
        return chunk;
    }
    /** The chunks made so far (the structure search looks only at these). */
    public java.util.Collection<LevelChunk> loadedChunks() { return chunks.values(); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    @Override public LevelChunk getChunk(BlockPos pos) { return getChunkAt(pos); }
    public ChunkAccess getChunk(int x, int z, Object status, boolean create) { return getChunk(x, z); }
    /** The block entities of one chunk, keyed by position (live view). */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos pos) { return blockEntities.computeIfAbsent(pos.toLong(), k -> new LinkedHashMap<>()); }

    // ---- blocks
    @Override public BlockState getBlockState(BlockPos pos) {
        // Positions outside build height fall through to the generator layers too; the game
        // returns void air there.
        BlockState s = blocks.get(pos.asLong());
        return s != null ? s : generator.layerAt(pos.getY());
    }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        Map<BlockPos, BlockEntity> map = blockEntities.get(ChunkPos.asLong(pos));
        return map == null ? null : map.get(pos);
    }
    public void setBlockEntity(BlockEntity be) {
        be.setLevel(this);
        be.clearRemoved();
        // No check that the block here has a block entity; the game's chunk refuses such a block
        // entity with a warning.
        BlockEntity old = blockEntitiesIn(new ChunkPos(be.getBlockPos())).put(be.getBlockPos(), be);
        if (old != null && old != be) old.setRemoved();
    }
    public void removeBlockEntity(BlockPos pos) {
        Map<BlockPos, BlockEntity> map = blockEntities.get(ChunkPos.asLong(pos));
        BlockEntity be = map == null ? null : map.remove(pos);
        if (be != null) be.setRemoved();
    }
    @Override public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(columnTops.get(ChunkPos.asLong(x, z)), generator.topLayerY());
        Predicate<BlockState> opaque = type.isOpaque();
        for (int y = Math.min(top, getMaxBuildHeight() - 1); y >= getMinBuildHeight(); y--) {
            if (opaque.test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    /** Stores the state, fixes the block entity, then (unless UPDATE_KNOWN_SHAPE) lets the six neighbours update their shapes. */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long key = pos.asLong();
        if (state == generator.layerAt(pos.getY())) blocks.remove(key);
        else {
            blocks.put(key, state);
            long col = ChunkPos.asLong(pos.getX(), pos.getZ());
            if (pos.getY() > columnTops.get(col)) columnTops.put(col, pos.getY());
        }
        if (state.isRandomlyTicking()) randomTicking.add(key); else randomTicking.remove(key);
        BlockEntity be = getBlockEntity(pos);
        // The old block entity is removed before old.onRemove runs below, so onRemove finds none;
        // on the server the game calls onRemove first, where a chest, for example, drops its
        // contents from its block entity.
        if (be != null && (old.getBlock() != state.getBlock() || !state.hasBlockEntity())) { removeBlockEntity(pos); be = null; }
        if (be != null) be.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity created = eb.newBlockEntity(pos, state);
            if (created != null) setBlockEntity(created);
        }
        if (!isClientSide) old.onRemove(this, pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        onBlockStateChange(pos, old, state);
        if (!isClientSide) state.onPlace(this, pos, old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        // UPDATE_NEIGHBORS does nothing here: neighbours get shape updates only, never
        // neighborChanged, and the game's indirect shape updates (used by redstone wire) are
        // skipped.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int next = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction d : Direction.values()) {
                BlockPos n = pos.relative(d);
                BlockState ns = getBlockState(n);
                BlockState updated = ns.updateShape(d.getOpposite(), state, this, n, pos);
                if (updated == ns) continue;
                if (updated.isAir()) { if (!ns.isAir()) destroyBlock(n, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1); }
                else setBlock(n, updated, next, recursionLeft - 1);
            }
        }
        return true;
    }
    /** Hook for subclasses (the server level keeps its points of interest here). */
    protected void onBlockStateChange(BlockPos pos, BlockState old, BlockState now) {}
    @Override public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }
    /** Random ticks: each randomly ticking block gets a tick with the game's odds of speed/4096 per game tick. */
    protected void tickBlocks() {
        int speed = getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        if (speed <= 0 || randomTicking.isEmpty()) return;
        for (long key : randomTicking.toLongArray()) {
            if (random.nextInt(4096) >= speed) continue;
            BlockPos pos = BlockPos.of(key);
            BlockState state = getBlockState(pos);
            if (state.isRandomlyTicking() && this instanceof ServerLevel server) state.randomTick(server, pos, random);
        }
    }
    @Override public boolean noCollision(Entity entity, AABB box) {
        // Only block shapes count; the game also blocks on hard-collision entities such as boats
        // and shulkers and on the world border.
        for (VoxelShape shape : getBlockCollisions(entity, box)) for (AABB b : shape.toAabbs()) if (b.intersects(box)) return false;
        return true;
    }

    // ---- entities
    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }
    public Entity getEntity(UUID id) {
        Entity e = entitiesByUuid.get(id);
        return e == null || e.isRemoved() ? null : e;
    }
    public Iterable<Entity> getAllEntities() { return List.copyOf(entities.values()); }
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }
    @Override public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            T t = test.tryCast(e);
            if (t != null && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }
    /** Posts EntityJoinLevelEvent; a cancelled event leaves the entity out. */
    @Override public boolean addFreshEntity(Entity entity) {
        // Duplicates are caught by numeric id only: an entity whose UUID is already taken is added
        // and replaces the older one in the UUID table, where the game refuses it.
        if (entity.isRemoved() || entities.containsKey(entity.getId())) return false;
        // A spawn that FinalizeSpawnEvent cancelled never enters the level.
        if (entity instanceof net.minecraft.world.entity.Mob mob && mob.isSpawnCancelled()) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        addEntityDirect(entity);
        entity.onAddedToLevel();
        return true;
    }
    /** Puts the entity in this level's tables without any event. */
    protected void addEntityDirect(Entity entity) {
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
    }
    /** Takes the entity out of this level's tables (it keeps its removal state). */
    public void removeEntityDirect(Entity entity) {
        entities.remove(entity.getId(), entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
    }
    /** Ticks every entity (EntityTickEvent.Pre/Post around tick(); a cancelled Pre skips it), then drops removed ones. */
    protected void tickEntities() {
        for (Entity e : List.copyOf(entities.values())) {
            if (e.isRemoved() || e.level() != this) continue;
            if (e.isPassenger() && !e.getVehicle().isRemoved()) continue;
            tickEntity(e);
            // Passengers get plain tick(), not the game's rideTick, which zeroes their motion and
            // then places them on the vehicle; a passenger's own passenger is ticked by neither
            // loop.
            for (Entity p : List.copyOf(e.getPassengers())) if (!p.isRemoved() && p.getVehicle() == e) tickEntity(p);
        }
        entities.values().removeIf(e -> {
            if (!e.isRemoved() && e.level() == this) return false;
            entitiesByUuid.remove(e.getUUID(), e);
            return true;
        });
    }
    private void tickEntity(Entity e) {
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(e)).isCanceled()) return;
        e.tick();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(e));
    }

    // ---- explosions
    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, x, y, z, radius, false, interaction);
    }
    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, null, x, y, z, radius, fire, interaction);
    }
    /** ExplosionEvent.Start (cancellable), then the blast is measured, ExplosionEvent.Detonate may edit it, then blocks go and entities are hurt. */
    public Explosion explode(Entity source, DamageSource damage, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            // TNT always decays here; in the game BLOCK, MOB and TNT each follow a drop-decay game
            // rule, and TNT's is off by default, so its blasts drop every block.
            case BLOCK, TNT -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
            case MOB -> getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        Explosion explosion = new Explosion(this, source, damage, x, y, z, radius, fire, blocks);
        if (isClientSide || NeoForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion)).isCanceled()) return explosion;
        explosion.explode();
        ExplosionEvent.Detonate detonate = NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, explosion.hitEntities()));
        explosion.finalizeExplosion(detonate.getAffectedEntities());
        return explosion;
    }

    // ---- output only
    @Override public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    @Override public void levelEvent(Player except, int type, BlockPos pos, int data) {}
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
}
