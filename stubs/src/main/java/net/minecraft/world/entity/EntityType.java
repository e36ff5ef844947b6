// Stand-in for Minecraft's EntityType (not the real class): only the members the mod calls.
package net.minecraft.world.entity;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.horse.Donkey;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.animal.horse.Mule;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>createNothing(MobCategory.MISC).sized(0.6f, 1.8f).eyeHeight(1.62f).noSummon());
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<PrimedTnt> TNT = register("tnt", Builder.<PrimedTnt>of(PrimedTnt::new, MobCategory.MISC).fireImmune().sized(0.98f, 0.98f));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).sized(0f, 0f));
    public static final EntityType<Arrow> ARROW = register("arrow", Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5f, 0.5f));
    public static final EntityType<SmallFireball> SMALL_FIREBALL = register("small_fireball", Builder.<SmallFireball>of(SmallFireball::new, MobCategory.MISC).sized(0.3125f, 0.3125f));
    public static final EntityType<LargeFireball> FIREBALL = register("fireball", Builder.<LargeFireball>of(LargeFireball::new, MobCategory.MISC).sized(1f, 1f));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Husk> HUSK = register("husk", Builder.<Husk>of(Husk::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<ZombieVillager> ZOMBIE_VILLAGER = register("zombie_villager", Builder.<ZombieVillager>of(ZombieVillager::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Builder.<Skeleton>of(Skeleton::new, MobCategory.MONSTER).sized(0.6f, 1.99f));
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = register("wither_skeleton", Builder.<WitherSkeleton>of(WitherSkeleton::new, MobCategory.MONSTER).fireImmune().sized(0.7f, 2.4f));
    public static final EntityType<Creeper> CREEPER = register("creeper", Builder.<Creeper>of(Creeper::new, MobCategory.MONSTER).sized(0.6f, 1.7f));
    public static final EntityType<Spider> SPIDER = register("spider", Builder.<Spider>of(Spider::new, MobCategory.MONSTER).sized(1.4f, 0.9f));
    public static final EntityType<EnderMan> ENDERMAN = register("enderman", Builder.<EnderMan>of(EnderMan::new, MobCategory.MONSTER).sized(0.6f, 2.9f));
    public static final EntityType<Witch> WITCH = register("witch", Builder.<Witch>of(Witch::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Pillager> PILLAGER = register("pillager", Builder.<Pillager>of(Pillager::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Vindicator> VINDICATOR = register("vindicator", Builder.<Vindicator>of(Vindicator::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Evoker> EVOKER = register("evoker", Builder.<Evoker>of(Evoker::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<Ravager> RAVAGER = register("ravager", Builder.<Ravager>of(Ravager::new, MobCategory.MONSTER).sized(1.95f, 2.2f));
    public static final EntityType<Vex> VEX = register("vex", Builder.<Vex>of(Vex::new, MobCategory.MONSTER).fireImmune().sized(0.4f, 0.8f));
    public static final EntityType<Phantom> PHANTOM = register("phantom", Builder.<Phantom>of(Phantom::new, MobCategory.MONSTER).sized(0.9f, 0.5f));
    public static final EntityType<Blaze> BLAZE = register("blaze", Builder.<Blaze>of(Blaze::new, MobCategory.MONSTER).fireImmune().sized(0.6f, 1.8f));
    public static final EntityType<Shulker> SHULKER = register("shulker", Builder.<Shulker>of(Shulker::new, MobCategory.MONSTER).fireImmune().sized(1f, 1f));
    public static final EntityType<Piglin> PIGLIN = register("piglin", Builder.<Piglin>of(Piglin::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<PiglinBrute> PIGLIN_BRUTE = register("piglin_brute", Builder.<PiglinBrute>of(PiglinBrute::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
    public static final EntityType<ZombifiedPiglin> ZOMBIFIED_PIGLIN = register("zombified_piglin", Builder.<ZombifiedPiglin>of(ZombifiedPiglin::new, MobCategory.MONSTER).fireImmune().sized(0.6f, 1.95f));
    public static final EntityType<Hoglin> HOGLIN = register("hoglin", Builder.<Hoglin>of(Hoglin::new, MobCategory.MONSTER).sized(1.3965f, 1.4f));
    public static final EntityType<Villager> VILLAGER = register("villager", Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6f, 1.95f));
    public static final EntityType<WanderingTrader> WANDERING_TRADER = register("wandering_trader", Builder.<WanderingTrader>of(WanderingTrader::new, MobCategory.CREATURE).sized(0.6f, 1.95f));
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", Builder.<IronGolem>of(IronGolem::new, MobCategory.MISC).sized(1.4f, 2.7f));
    public static final EntityType<Cow> COW = register("cow", Builder.<Cow>of(Cow::new, MobCategory.CREATURE).sized(0.9f, 1.4f));
    public static final EntityType<Pig> PIG = register("pig", Builder.<Pig>of(Pig::new, MobCategory.CREATURE).sized(0.9f, 0.9f));
    public static final EntityType<Sheep> SHEEP = register("sheep", Builder.<Sheep>of(Sheep::new, MobCategory.CREATURE).sized(0.9f, 1.3f));
    public static final EntityType<Chicken> CHICKEN = register("chicken", Builder.<Chicken>of(Chicken::new, MobCategory.CREATURE).sized(0.4f, 0.7f));
    public static final EntityType<Horse> HORSE = register("horse", Builder.<Horse>of(Horse::new, MobCategory.CREATURE).sized(1.3965f, 1.6f));
    public static final EntityType<Donkey> DONKEY = register("donkey", Builder.<Donkey>of(Donkey::new, MobCategory.CREATURE).sized(1.3965f, 1.5f));
    public static final EntityType<Mule> MULE = register("mule", Builder.<Mule>of(Mule::new, MobCategory.CREATURE).sized(1.3965f, 1.6f));
    public static final EntityType<Llama> LLAMA = register("llama", Builder.<Llama>of(Llama::new, MobCategory.CREATURE).sized(0.9f, 1.87f));

    static {
        // Types only named in data (factions.json), built on their closest stand-in class.
        register("stray", Builder.<Skeleton>of(Skeleton::new, MobCategory.MONSTER).sized(0.6f, 1.99f));
        // The created entity reports drowned as its type but is a plain Zombie object, so class
        // checks see a zombie; in Minecraft each of these ids has its own class.
        register("drowned", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
        register("illusioner", Builder.<Evoker>of(Evoker::new, MobCategory.MONSTER).sized(0.6f, 1.95f));
        register("skeleton_horse", Builder.<Horse>of(Horse::new, MobCategory.CREATURE).sized(1.3965f, 1.6f));
        register("zombie_horse", Builder.<Horse>of(Horse::new, MobCategory.CREATURE).sized(1.3965f, 1.6f));
        register("trader_llama", Builder.<Llama>of(Llama::new, MobCategory.CREATURE).sized(0.9f, 1.87f));
        // The vanilla entity tags the mod's data names, with the members registered here.
        java.util.Map<TagKey<EntityType<?>>, java.util.List<Holder<EntityType<?>>>> tags = new java.util.HashMap<>();
        tags.put(TagKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("raiders")),
                holders("evoker", "illusioner", "pillager", "ravager", "vindicator", "witch"));
        // Minecraft's undead tag also holds types not registered in this stub, such as the wither
        // and the zoglin, so those never match here.
        tags.put(TagKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace("undead")),
                holders("skeleton", "stray", "wither_skeleton", "zombie", "husk", "drowned", "zombie_villager",
                        "zombified_piglin", "phantom", "skeleton_horse", "zombie_horse"));
        BuiltInRegistries.ENTITY_TYPE.bindTags(tags);
    }

    private static java.util.List<Holder<EntityType<?>>> holders(String... ids) {
        java.util.List<Holder<EntityType<?>>> out = new java.util.ArrayList<>();
        for (String id : ids) out.add(BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.withDefaultNamespace(id))));
        return out;
    }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final String name;
    private String descriptionId;

    /**
     * canSummon is accepted but not kept in this stub, unlike Minecraft, which stores it for its
     * canSummon check.
     */
    public EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
                      boolean canSummon, String name) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.name = name;
    }

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, "minecraft:" + id, builder.build(id));
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    /** A new entity of this type, or null when the type cannot be created (players). */
    public T create(Level level) { return factory.create(this, level); }

    /**
     * align is ignored and offset adds a flat block in this stub; Minecraft measures the block's
     * collision shape to lift the entity, and only when its first flag is set.
     */
    public T create(ServerLevel level, Consumer<T> config, BlockPos pos, MobSpawnType reason, boolean align, boolean offset) {
        T entity = create(level);
        if (entity == null) return null;
        entity.moveTo(pos.getX() + 0.5, pos.getY() + (offset ? 1 : 0), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0f);
        if (entity instanceof Mob mob) net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos), reason, null);
        if (config != null) config.accept(entity);
        return entity;
    }

    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T entity = create(level, null, pos, reason, true, false);
        if (entity != null && !(entity instanceof Mob mob && mob.isSpawnCancelled())) level.addFreshEntity(entity);
        return entity;
    }

    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean fireImmune() { return fireImmune; }
    public AABB getSpawnAABB(double x, double y, double z) {
        float half = getWidth() / 2f;
        return new AABB(x - half, y, z - half, x + half, y + getHeight(), z + half);
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = getKey(this);
            // An unregistered type falls back to its build name here; Minecraft gives a fixed
            // unregistered id instead.
            descriptionId = key == null ? "entity." + name.replace(':', '.') : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getDescription() {
        ResourceLocation key = getKey(this);
        String path = key == null ? name : key.getPath();
        StringBuilder fallback = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) continue;
            if (fallback.length() > 0) fallback.append(' ');
            fallback.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        // Unlike Minecraft, whose description has no fallback text, this stub title-cases the id
        // path as a fallback, so "zombified_piglin" shows as "Zombified Piglin".
        return Component.translatableWithFallback(getDescriptionId(), fallback.toString());
    }

    public String toShortString() { return getKey(this) == null ? name : getKey(this).getPath(); }
    public Holder<EntityType<?>> builtInRegistryHolder() { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this); }
    public boolean is(TagKey<EntityType<?>> tag) { return builtInRegistryHolder().is(tag); }

    @Override
    public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);
        private boolean fireImmune, canSummon = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((t, l) -> null, category); }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }
        public Builder<T> eyeHeight(float eye) {
            dimensions = dimensions.withEyeHeight(eye);
            return this;
        }
        public Builder<T> fireImmune() {
            fireImmune = true;
            return this;
        }
        public Builder<T> noSummon() {
            canSummon = false;
            return this;
        }
        /**
         * The range is ignored in this stub, unlike Minecraft, which stores it for entity
         * tracking.
         */
        public Builder<T> clientTrackingRange(int range) { return this; }

        public EntityType<T> build(String name) {
            return new EntityType<>(factory, category, dimensions, fireImmune, canSummon, name);
        }
    }
}
