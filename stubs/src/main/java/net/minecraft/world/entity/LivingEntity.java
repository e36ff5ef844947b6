// Stand-in for Minecraft's LivingEntity (not the real class): only the members the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private static final TagKey<DamageType> BYPASSES_ARMOR = tag("bypasses_armor"), BYPASSES_COOLDOWN = tag("bypasses_cooldown"),
            BYPASSES_RESISTANCE = tag("bypasses_resistance"), NO_KNOCKBACK = tag("no_knockback");
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    protected Brain<?> brain;
    private float health;
    private float absorption;
    protected boolean dead;
    protected float lastHurt;
    public int hurtTime, hurtDuration, deathTime;
    public float yBodyRot, yHeadRot;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    protected int noActionTime;
    private LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTimestamp, lastHurtMobTimestamp;
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    protected ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usingHand = InteractionHand.MAIN_HAND;
    private int useItemTicks;
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        attributes = new AttributeMap(supplier != null ? supplier : createLivingAttributes().build());
        health = getMaxHealth();
        brain = makeBrain();
        yBodyRot = yHeadRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION).add(Attributes.SCALE).add(Attributes.GRAVITY);
    }

    private static TagKey<DamageType> tag(String path) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(path));
    }

    protected Brain<?> makeBrain() { return new Brain<>(List.of()); }
    @SuppressWarnings("unchecked")
    public Brain<? extends LivingEntity> getBrain() { return (Brain<? extends LivingEntity>) brain; }

    // ---- attributes
    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getScale() { return attributes.hasAttribute(Attributes.SCALE) ? (float) getAttributeValue(Attributes.SCALE) : 1f; }
    /**
     * No sleeping size in this stub: Minecraft uses a fixed 0.2 by 0.2 box while sleeping, where
     * this only scales the pose size.
     */
    @Override public EntityDimensions getDimensions(Pose pose) {
        EntityDimensions d = super.getDimensions(pose).scale(getScale());
        return isBaby() ? d.scale(0.5f) : d;
    }

    // ---- health
    public float getHealth() { return health; }
    public void setHealth(float value) { health = Math.max(0f, Math.min(value, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    /**
     * No LivingHealEvent is posted here, so listeners cannot change or cancel healing as they can
     * under NeoForge.
     */
    public void heal(float amount) { if (getHealth() > 0) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return health <= 0f; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0f; }
    public boolean isBaby() { return false; }
    public boolean isAffectedByPotions() { return true; }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }
    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player p && level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL)
                && target.canBeSeenAsEnemy();
    }
    public boolean hasLineOfSight(Entity entity) { return net.minecraft.world.entity.ai.sensing.Sensing.check(this, entity); }
    @Override public boolean isPickable() { return !isRemoved(); }

    // ---- combat memory
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }
    public void setLastHurtByPlayer(Player player) {
        lastHurtByPlayer = player;
        lastHurtByPlayerTime = tickCount;
    }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity target) {
        if (target instanceof LivingEntity living) lastHurtMob = living;
        lastHurtMobTimestamp = tickCount;
    }
    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }
    public int getNoActionTime() { return noActionTime; }

    // ---- damage and death
    /** Posts LivingIncomingDamageEvent, applies armour and effects, posts LivingDamageEvent.Pre/Post, dies at 0. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) return false;
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        if (isSleeping()) stopSleeping();
        DamageContainer container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
        amount = container.getNewDamage();
        noActionTime = 0;
        float dealt;
        if (invulnerableTime > 10 && !source.is(BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
            lastHurt = amount;
        } else {
            lastHurt = amount;
            dealt = amount;
            invulnerableTime = 20;
            hurtDuration = hurtTime = 10;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            living.setLastHurtMob(this);
            if (living instanceof Player player) setLastHurtByPlayer(player);
        }
        actuallyHurt(source, dealt, container);
        Entity direct = source.getDirectEntity();
        if (direct != null && !source.is(NO_KNOCKBACK)) {
            double dx = direct.getX() - getX(), dz = direct.getZ() - getZ();
            // When attacker and target share nearly the same x and z this stub gives no knockback;
            // Minecraft picks a random direction instead.
            if (dx * dx + dz * dz > 1.0E-4) knockback(0.4, dx, dz);
        }
        hurtMarked = true;
        // No totem check in this stub: Minecraft lets a totem of undying in either hand save the
        // entity before it dies.
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount, DamageContainer container) {
        // Armour here only lowers damage; unlike Minecraft it neither wears armour items down nor
        // applies protection enchantments.
        if (!source.is(BYPASSES_ARMOR)) {
            float armor = getArmorValue(), tough = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float points = Math.max(armor * 0.2f, Math.min(20f, armor - amount / (2f + tough / 4f)));
            amount *= 1f - points / 25f;
        }
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(BYPASSES_RESISTANCE)) {
            amount *= Math.max(0f, 1f - (resistance.getAmplifier() + 1) * 0.2f);
        }
        container.setNewDamage(amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        amount = Math.max(0f, container.getNewDamage());
        float absorbed = Math.min(absorption, amount);
        absorption -= absorbed;
        amount -= absorbed;
        if (amount > 0) setHealth(getHealth() - amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    /** Posts LivingDeathEvent; unless cancelled, drops loot (LivingDropsEvent) and starts the death animation. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (isSleeping()) stopSleeping();
        LivingEntity killer = getKillCredit();
        if (killer != null && source.getEntity() instanceof LivingEntity) killer.awardKillScore(this, 0, source);
        if (level() instanceof ServerLevel server) dropAllDeathLoot(server, source);
    }

    public void awardKillScore(Entity killed, int score, DamageSource source) { }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        boolean recentlyHit = lastHurtByPlayerTime > 0 && tickCount - lastHurtByPlayerTime < 100;
        Collection<ItemEntity> previous = captureDrops(new ArrayList<>());
        // No loot-table or experience drops here, unlike Minecraft, which drops both; only these
        // two hooks fill the captured list.
        dropCustomDeathLoot(level, source, recentlyHit);
        dropEquipment();
        Collection<ItemEntity> drops = captureDrops(previous);
        LivingDropsEvent event = new LivingDropsEvent(this, source, drops, recentlyHit);
        if (!NeoForge.EVENT_BUS.post(event).isCanceled()) event.getDrops().forEach(level::addFreshEntity);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) { }
    protected void dropEquipment() { }

    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override
    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    /**
     * No LivingKnockBackEvent is posted here, so listeners cannot change or cancel the push as
     * they can under NeoForge.
     */
    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        double len = Math.sqrt(x * x + z * z);
        var v = getDeltaMovement();
        setDeltaMovement(v.x / 2 - x / len * strength, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y,
                v.z / 2 - z / len * strength);
        setOnGround(false);
    }

    // ---- effects
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance current = activeEffects.get(effect.getEffect());
        if (current == null) {
            MobEffectInstance copy = new MobEffectInstance(effect);
            activeEffects.put(effect.getEffect(), copy);
            copy.getEffect().value().addAttributeModifiers(getAttributes(), copy.getAmplifier());
            onEffectAdded(copy);
            return true;
        }
        if (current.update(effect)) {
            current.getEffect().value().removeAttributeModifiers(getAttributes());
            current.getEffect().value().addAttributeModifiers(getAttributes(), current.getAmplifier());
            return true;
        }
        return false;
    }
    public boolean canBeAffected(MobEffectInstance effect) { return isAffectedByPotions(); }
    protected void onEffectAdded(MobEffectInstance effect) {
        if (effect.getEffect().is(MobEffects.GLOWING.unwrapKey().orElseThrow())) setGlowingTag(true);
        if (effect.getEffect().is(MobEffects.INVISIBILITY.unwrapKey().orElseThrow())) setInvisible(true);
    }
    protected void onEffectRemoved(MobEffectInstance effect) {
        effect.getEffect().value().removeAttributeModifiers(getAttributes());
        if (effect.getEffect().is(MobEffects.GLOWING.unwrapKey().orElseThrow())) setGlowingTag(false);
        if (effect.getEffect().is(MobEffects.INVISIBILITY.unwrapKey().orElseThrow())) setInvisible(false);
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed != null) onEffectRemoved(removed);
        return removed != null;
    }
    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        for (MobEffectInstance e : List.copyOf(activeEffects.values())) removeEffect(e.getEffect());
        return any;
    }

    protected void tickEffects() {
        for (MobEffectInstance effect : List.copyOf(activeEffects.values())) {
            if (!effect.tick(this)) removeEffect(effect.getEffect());
        }
    }

    // ---- equipment
    public abstract ItemStack getItemBySlot(EquipmentSlot slot);
    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        Equipable equipable = Equipable.get(stack);
        return equipable != null ? equipable.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    /** Posts LivingEquipmentChangeEvent and swaps the item attribute modifiers for changed slots. */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot), before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            if (ItemStack.matches(now, before)) continue;
            NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
            before.forEachModifier(slot, (attr, mod) -> {
                AttributeInstance inst = getAttribute(attr);
                if (inst != null) inst.removeModifier(mod.id());
            });
            now.forEachModifier(slot, (attr, mod) -> {
                AttributeInstance inst = getAttribute(attr);
                if (inst != null) inst.addOrUpdateTransientModifier(mod);
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    // ---- hands and item use
    public void swing(InteractionHand hand) { swing(hand, false); }
    /**
     * broadcast is ignored and a new swing always restarts one under way; Minecraft restarts only
     * past half the swing and sends it to watching players.
     */
    public void swing(InteractionHand hand, boolean broadcast) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }
    protected void updateSwingTime() {
        // The swing lasts a fixed 6 ticks here, whereas Minecraft shortens it with Haste and
        // lengthens it with Mining Fatigue.
        if (swinging && ++swingTime >= 6) {
            swingTime = 0;
            swinging = false;
        }
    }
    /**
     * Use time only counts up in tick and never ends the use on its own; Minecraft counts down
     * from the item's use duration and finishes the item at zero.
     */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usingHand = hand;
        useItemTicks = 0;
    }
    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemTicks = 0;
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public InteractionHand getUsedItemHand() { return usingHand; }
    public static EquipmentSlot getSlotForHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }
    public boolean hasInfiniteMaterials() { return false; }
    public void take(Entity entity, int amount) { }
    /**
     * Only the climbable tag counts here; Minecraft also treats an open trapdoor above a ladder as
     * climbable.
     */
    public boolean onClimbable() {
        return !isSpectator() && level().getBlockState(blockPosition()).is(net.minecraft.tags.BlockTags.CLIMBABLE);
    }

    /** Eating uses up one of the stack. */
    public ItemStack eat(Level level, ItemStack stack, net.minecraft.world.food.FoodProperties food) {
        // The food's effects are not applied in this stub, unlike Minecraft, which adds them when
        // eating.
        stack.consume(1, this);
        return stack;
    }
    /**
     * Both sounds are null here; Minecraft's LivingEntity returns the generic hurt and death
     * sounds.
     */
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) { return null; }
    protected net.minecraft.sounds.SoundEvent getDeathSound() { return null; }

    // ---- sleeping
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public boolean isSleeping() { return sleepingPos != null; }
    public void startSleeping(BlockPos pos) {
        if (isPassenger()) stopRiding();
        BlockState state = level().getBlockState(pos);
        if (state.getBlock() instanceof BedBlock) level().setBlock(pos, state.setValue(BedBlock.OCCUPIED, true), 3);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        sleepingPos = pos;
        setDeltaMovement(0, 0, 0);
    }
    public void stopSleeping() {
        BlockPos pos = sleepingPos;
        if (pos == null) return;
        BlockState state = level().getBlockState(pos);
        if (state.getBlock() instanceof BedBlock) level().setBlock(pos, state.setValue(BedBlock.OCCUPIED, false), 3);
        // Always stands up one block above the bed here; Minecraft first searches around the bed
        // for a free spot.
        setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        sleepingPos = null;
    }
    @Override public Pose getPose() {
        if (isSleeping()) return Pose.SLEEPING;
        return isDeadOrDying() ? Pose.DYING : super.getPose();
    }

    // ---- rotation
    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
    @Override public void setYBodyRot(float rot) { yBodyRot = rot; }

    // ---- ticking
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) detectEquipmentUpdates();
        aiStep();
        if (isUsingItem()) useItemTicks++;
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying() && level() instanceof ServerLevel) tickDeath();
        if (lastHurtByPlayer != null && tickCount - lastHurtByPlayerTime > 100) lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) lastHurtByMob = null;
        if (lastHurtMob != null && !lastHurtMob.isAlive()) lastHurtMob = null;
    }

    public void aiStep() {
        if (!level().isClientSide()) tickEffects();
        if (isDeadOrDying()) return;
        // A sleeping mob keeps thinking (its goals wake it) but lies still.
        if (isEffectiveAi()) serverAiStep();
        if (!isSleeping()) travel();
    }

    protected boolean isEffectiveAi() { return !level().isClientSide(); }
    protected void serverAiStep() { }
    protected void travel() { applyMotion(); }

    // ---- saving
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Active effects are not saved here, so they are lost after a reload; Minecraft saves them
        // with the entity.
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorption);
        tag.put("attributes", attributes.save());
        if (sleepingPos != null) {
            tag.putInt("SleepingX", sleepingPos.getX());
            tag.putInt("SleepingY", sleepingPos.getY());
            tag.putInt("SleepingZ", sleepingPos.getZ());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("attributes")) attributes.load(tag.getList("attributes", 10));
        if (tag.contains("Health")) health = tag.getFloat("Health");
        absorption = tag.getFloat("AbsorptionAmount");
        if (tag.contains("SleepingX")) sleepingPos = new BlockPos(tag.getInt("SleepingX"), tag.getInt("SleepingY"), tag.getInt("SleepingZ"));
    }

}
