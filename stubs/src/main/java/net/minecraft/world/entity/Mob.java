// Stand-in for Minecraft's Mob (not the real class): only the members the mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import dev.lorvilor.mixin.MobAccessor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity implements MobAccessor {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private LivingEntity target;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private boolean persistenceRequired, canPickUpLoot, leftHanded, noAi, aggressive;
    private boolean spawnCancelled;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1f;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        lookControl = new LookControl(this);
        moveControl = new MoveControl(this);
        jumpControl = new JumpControl(this);
        navigation = createNavigation(level);
        sensing = new Sensing(this);
        for (EquipmentSlot slot : EquipmentSlot.values()) dropChances.put(slot, slot == EquipmentSlot.BODY ? 2.0f : 0.085f);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() { }
    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    @Override public GoalSelector lorvilor$getGoalSelector() { return goalSelector; }

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public LookControl getLookControl() { return lookControl; }
    public Sensing getSensing() { return sensing; }
    public int getMaxHeadXRot() { return 40; }

    // ---- target
    public LivingEntity getTarget() { return target; }

    /** Posts LivingChangeTargetEvent; a cancelled event keeps the old target. */
    public void setTarget(LivingEntity newTarget) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, newTarget,
                LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        target = event.getNewAboutToBeSetTarget();
    }
    public boolean canAttackType(EntityType<?> type) { return true; }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean b) { aggressive = b; }

    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        double reach = getBbWidth() * 2.0 * getBbWidth() * 2.0 + entity.getBbWidth();
        return distanceToSqr(entity.getX(), entity.getY(), entity.getZ()) <= Math.max(reach, 2.0)
                && Math.abs(entity.getY() - getY()) < 2.5;
    }

    /** A melee hit with the ATTACK_DAMAGE attribute. */
    public boolean doHurtTarget(Entity entity) {
        float damage = attributesHave(Attributes.ATTACK_DAMAGE) ? (float) getAttributeValue(Attributes.ATTACK_DAMAGE) : 2.0f;
        DamageSource source = damageSources().mobAttack(this);
        boolean hit = entity.hurt(source, damage);
        if (hit) {
            double kb = attributesHave(Attributes.ATTACK_KNOCKBACK) ? getAttributeValue(Attributes.ATTACK_KNOCKBACK) : 0;
            if (kb > 0 && entity instanceof LivingEntity living) {
                double yaw = Math.toRadians(getYRot());
                living.knockback(kb * 0.5, Math.sin(yaw), -Math.cos(yaw));
            }
            setLastHurtMob(entity);
        }
        return hit;
    }
    private boolean attributesHave(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> a) {
        return getAttributes().hasAttribute(a);
    }

    // ---- equipment
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    protected float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.get(slot); }
    public void setGuaranteedDrop(EquipmentSlot slot) { dropChances.put(slot, 2.0f); }

    /** Each equipped stack drops by its slot's chance. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = getEquipmentDropChance(slot);
            if (stack.isEmpty() || chance <= 0f) continue;
            if (chance > 1f || (recentlyHit && getRandom().nextFloat() < chance)) {
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    public void setCanPickUpLoot(boolean b) { canPickUpLoot = b; }
    public boolean wantsToPickUp(ItemStack stack) { return canHoldItem(stack); }
    /**
     * This stub accepts a stack only into an empty slot, unlike Minecraft's Mob, which answers
     * true here for any stack and settles whether to swap out worn gear when it equips the item;
     * so here equipped gear is never replaced by a better pickup.
     */
    public boolean canHoldItem(ItemStack stack) { return getItemBySlot(getEquipmentSlotForItem(stack)).isEmpty(); }

    /** Takes a loose item into its empty slot; it then always drops. */
    protected void pickUpItem(ItemEntity item) {
        ItemStack stack = item.getItem();
        EquipmentSlot slot = getEquipmentSlotForItem(stack);
        if (!getItemBySlot(slot).isEmpty()) return;
        setItemSlot(slot, stack.split(1));
        setGuaranteedDrop(slot);
        persistenceRequired = true;
        if (stack.isEmpty()) item.discard();
    }

    // ---- flags
    public void setLeftHanded(boolean b) { leftHanded = b; }
    public boolean isLeftHanded() { return leftHanded; }
    /**
     * Always false in this stub, unlike Minecraft, where a mob held on a lead reports true here.
     */
    @Override public HumanoidArm getMainArm() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }
    public void setNoAi(boolean b) { noAi = b; }
    public boolean isLeashed() { return false; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean requiresCustomPersistence() { return isPassenger(); }
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return true; }
    protected boolean shouldDespawnInPeaceful() { return false; }

    /** Far from every player a mob that may despawn is discarded. */
    @Override
    public void checkDespawn() {
        if (level().getDifficulty() == Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
            discard();
            return;
        }
        if (persistenceRequired || requiresCustomPersistence() || getType().getCategory().isPersistent()) {
            noActionTime = 0;
            return;
        }
        Entity player = level().getNearestPlayer(this, -1.0);
        if (player == null) return;
        double d = player.distanceToSqr(this);
        if (d > 128 * 128 && removeWhenFarAway(d)) discard();
        else if (noActionTime > 600 && getRandom().nextInt(800) == 0 && d > 32 * 32 && removeWhenFarAway(d)) discard();
        else if (d < 32 * 32) noActionTime = 0;
    }

    // ---- restriction
    public void restrictTo(BlockPos pos, int radius) {
        restrictCenter = pos;
        restrictRadius = radius;
    }
    public void clearRestriction() { restrictRadius = -1f; }
    public boolean hasRestriction() { return restrictRadius != -1f; }
    public BlockPos getRestrictCenter() { return restrictCenter; }
    public float getRestrictRadius() { return restrictRadius; }
    public boolean isWithinRestriction() { return isWithinRestriction(blockPosition()); }
    public boolean isWithinRestriction(BlockPos pos) {
        return restrictRadius == -1f || restrictCenter.distSqr(pos) < restrictRadius * restrictRadius;
    }

    // ---- spawning
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                        SpawnGroupData data) {
        RandomSource random = level.getRandom();
        var follow = getAttribute(Attributes.FOLLOW_RANGE);
        if (follow != null) {
            follow.addPermanentModifier(new AttributeModifier(ResourceLocation.withDefaultNamespace("random_spawn_bonus"),
                    random.nextGaussian() * 0.05, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        setLeftHanded(random.nextFloat() < 0.05f);
        return data;
    }

    /** The vanilla stand-ins hand out their usual weapon through this. */
    protected static ItemStack vanillaItem(String id) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id));
        return new ItemStack(item);
    }

    /** NeoForge: a FinalizeSpawnEvent handler may cancel the spawn. */
    public void setSpawnCancelled(boolean b) { spawnCancelled = b; }
    public boolean isSpawnCancelled() { return spawnCancelled; }

    // ---- interaction
    @Override
    public final InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }
    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // ---- ticking
    @Override
    public void tick() {
        if (!level().isClientSide()) checkDespawn();
        if (isRemoved()) return;
        super.tick();
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // This stub gates pickup only on the canPickUpLoot flag, being alive and every tenth tick;
        // Minecraft also checks the mob-griefing game rule, through the NeoForge griefing hook,
        // before scanning for items.
        if (!level().isClientSide() && canPickUpLoot && isAlive() && tickCount % 10 == 0) {
            for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.0, 1.0))) {
                if (!item.isRemoved() && !item.getItem().isEmpty() && !item.hasPickUpDelay() && wantsToPickUp(item.getItem())) pickUpItem(item);
            }
        }
        updateSwingTime();
    }

    /** Goals on every other tick (running goals every tick when they ask), then navigation and controls. */
    @Override
    protected void serverAiStep() {
        noActionTime++;
        if (noAi) return;
        sensing.tick();
        if ((tickCount + getId()) % 2 == 0 || tickCount <= 1) {
            targetSelector.tick();
            goalSelector.tick();
        } else {
            targetSelector.tickRunningGoals(false);
            goalSelector.tickRunningGoals(false);
        }
        navigation.tick();
        if (brain.isActive() && level() instanceof ServerLevel server) tickBrain(server);
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() { }

    @SuppressWarnings("unchecked")
    private void tickBrain(ServerLevel server) { ((net.minecraft.world.entity.ai.Brain<Mob>) brain).tick(server, this); }

    @Override
    protected void travel() {
        if (!moveControl.hasWanted() || isNoGravity()) applyMotion();
    }

    // ---- saving
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
        ListTag gear = new ListTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString("Slot", slot.getName());
            entry.putFloat("DropChance", getEquipmentDropChance(slot));
            entry.put("Item", stack.save(level().registryAccess()));
            gear.add(entry);
        }
        tag.put("Equipment", gear);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        leftHanded = tag.getBoolean("LeftHanded");
        noAi = tag.getBoolean("NoAI");
        ListTag gear = tag.getList("Equipment", 10);
        for (int i = 0; i < gear.size(); i++) {
            CompoundTag entry = gear.getCompound(i);
            EquipmentSlot slot = EquipmentSlot.byName(entry.getString("Slot"));
            setItemSlot(slot, ItemStack.parseOptional(level().registryAccess(), entry.getCompound("Item")));
            setDropChance(slot, entry.getFloat("DropChance"));
        }
    }
}
