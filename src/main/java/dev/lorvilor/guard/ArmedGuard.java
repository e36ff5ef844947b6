package dev.lorvilor.guard;

import dev.lorvilor.Config;
import dev.lorvilor.ai.EatFromPouchGoal;
import dev.lorvilor.ai.GunTargetGoal;
import dev.lorvilor.ai.ResupplyRunGoal;
import dev.lorvilor.ai.VanillaRangedGoal;
import dev.lorvilor.compat.EpicFight;
import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.factions.Factions;
import dev.lorvilor.factions.Relation;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.mercenary.MercenaryMenu;
import dev.lorvilor.platform.Menus;
import dev.lorvilor.platform.MobData;
import dev.lorvilor.pouch.GuardPouch;
import dev.lorvilor.settlement.Residents;
import dev.lorvilor.weapons.Guns;
import dev.lorvilor.weapons.MedievalGear;
import dev.lorvilor.weapons.VanillaWeapons;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

public class ArmedGuard extends PathfinderMob {

    public ArmedGuard(EntityType<? extends ArmedGuard> type, Level level) {
        super(type, level);
        // Guards never pick up items from the ground.
        this.setCanPickUpLoot(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.5D)
                .add(Attributes.ATTACK_DAMAGE, 2.0D)
                .add(Attributes.FOLLOW_RANGE, 32.0D);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new EatFromPouchGoal(this));
        this.goalSelector.addGoal(1, new ResupplyRunGoal(this));
        // Gun, vanilla ranged and spell goals share priority 2; melee at 3 yields to them.
        Goal gunAttack = Guns.attackGoal(this); // null when no gun support is available
        if (gunAttack != null) {
            this.goalSelector.addGoal(2, gunAttack);
        }
        this.goalSelector.addGoal(2, new VanillaRangedGoal(this));
        IronSpells.addSpellGoal(this, 2);
        this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 0.8D, true));
        this.goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(this, 0.6D));
        this.goalSelector.addGoal(6, new PatrolWorkstationsGoal(this));
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.5D));
        this.goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        // fight back when struck; retaliating against players is configurable
        this.targetSelector.addGoal(1, new RetaliateGoal(this).setAlertOthers());
        this.targetSelector.addGoal(2, new GunTargetGoal(this, false));
    }

    /** Retaliation that respects the player-retaliation setting and never turns on guards
     *  or faction allies. Other armed guards and iron golems are not retaliated against. */
    private static final class RetaliateGoal extends HurtByTargetGoal {
        RetaliateGoal(ArmedGuard guard) {
            // Damage dealt by other armed guards or iron golems never starts retaliation.
            super(guard, ArmedGuard.class, IronGolem.class);
        }

        @Override
        public boolean canUse() {
            LivingEntity hurtBy = this.mob.getLastHurtByMob();
            if (hurtBy instanceof Player) {
                // Players are retaliated against only when the config allows it.
                return Config.ARMED_GUARD.retaliate.get() && super.canUse();
            }
            if (hurtBy != null && (GuardVillagers.isGuard(hurtBy)
                    || Factions.relation(this.mob, hurtBy) == Relation.ALLY)) {
                return false; // hit by a fellow guard or an ally: no grudge
            }
            return super.canUse();
        }
    }

    /** Interval in ticks between home checks. */
    private static final int HOME_CHECK_TICKS = 40;

    /** Blocks beyond the leash radius at which the guard is teleported home. */
    private static final int TELEPORT_EXTRA = 32;
    /** Consecutive home checks without progress after which the guard is teleported home. */
    private static final int STUCK_CHECKS = 15;

    @Override
    public void aiStep() {
        // Without this the melee arm swing would not animate; PathfinderMob's own aiStep does not
        // advance it.
        this.updateSwingTime(); // advance the arm-swing animation
        super.aiStep();
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // mirror having a live target in the aggressive flag
        LivingEntity target = this.getTarget();
        boolean combat = target != null && target.isAlive();
        // The aggressive flag is written only when it actually changes.
        if (this.isAggressive() != combat) {
            this.setAggressive(combat);
        }
        // Adding the entity id staggers guards so they don't all run the home check on the same
        // tick; each guard still checks once every 40 ticks, about two seconds at 20 ticks per
        // second.
        if (((this.tickCount + this.getId()) % HOME_CHECK_TICKS) == 0) {
            checkHome();
            EpicFight.releaseRangedMob(this);
        }
    }

    private BlockPos home;
    private double lastHomeDistSqr = -1.0D; // progress watchdog for the home-return stuck check
    private int stuckChecks;

    public BlockPos home() {
        return this.home;
    }

    public void setHome(BlockPos pos) {
        this.home = pos == null ? null : pos.immutable();
        applyRestriction();
    }

    /** Restricts the guard to the configured radius around its home, or clears the
     *  restriction when there is no home or the radius is disabled. */
    private void applyRestriction() {
        // setHome can run during loading before the config is loaded; the radius then counts as 0
        // and the restriction is cleared until checkHome reapplies it.
        int radius = Config.SPEC.isLoaded()
                ? Config.ARMED_GUARD.maxDistanceFromBell.get() : 0;
        if (this.home != null && radius > 0) {
            this.restrictTo(this.home, radius);
        } else {
            this.clearRestriction();
        }
    }

    /** Lazily resolves the home meeting point and pulls a guard that has strayed past its
     *  leash back. Mercenaries and faction members have no home; an existing one is cleared. */
    private void checkHome() {
        if (!Config.SPEC.isLoaded() || !(this.level() instanceof ServerLevel server)) {
            return;
        }
        // Only guards that are neither mercenaries nor faction members keep a home.
        boolean communityGuard = !Mercenaries.isMercenary(this) && Factions.member(this) == null;
        if (!communityGuard) {
            if (this.home != null) {
                this.setHome(null);
            }
            return;
        }
        if (this.home == null) {
            // Finds the nearest meeting point within the village radius, occupied or not; if none
            // is found the home stays null and the search repeats on a later check.
            server.getPoiManager().findClosest(
                    holder -> holder.is(PoiTypes.MEETING), this.blockPosition(),
                    Config.ARMED_GUARD.villageRadius.get(), PoiManager.Occupancy.ANY
            ).ifPresent(this::setHome);
        } else {
            int limit = Config.ARMED_GUARD.maxDistanceFromBell.get();
            if (limit <= 0) {
                return; // leash disabled
            }
            // If the radius in the config changes, the restriction is reapplied here, which also
            // covers a home loaded before the config was ready.
            if (this.getRestrictRadius() != limit) {
                // the configured radius changed since the restriction was applied
                applyRestriction();
            }
            double distSqr = this.blockPosition().distSqr(this.home);
            // Squared distances avoid a square root; the cast to double keeps limit * limit from
            // overflowing int.
            if (distSqr <= (double) limit * limit) {
                this.stuckChecks = 0; // home safe
                this.lastHomeDistSqr = -1.0D;
            } else {
                // Clearing the target stops combat from dragging the guard further past its leash.
                this.setTarget(null); // past the leash: come home
                double beforeDistSqr = this.lastHomeDistSqr;
                // Progress means the squared distance shrank by more than 1 since the last check.
                // The first check after leaving the leash (watchdog at -1) never counts as
                // progress. So 15 failed checks is roughly 600 ticks of not closing in.
                boolean progressed = beforeDistSqr >= 0.0D && distSqr < beforeDistSqr - 1.0D;
                this.lastHomeDistSqr = distSqr;
                this.stuckChecks = !progressed ? this.stuckChecks + 1 : 0;
                // With a leash of 48 the guard is teleported beyond 80 blocks; both sides are
                // compared squared, 6400 here.
                int teleportDistance = limit + TELEPORT_EXTRA;
                if ((distSqr > (double) teleportDistance * teleportDistance
                        || this.stuckChecks >= STUCK_CHECKS)
                        && server.isLoaded(this.home)) {
                    this.teleportHome(server);
                }
            }
        }
    }

    /** Teleports the guard near its home: tries a few random dry, collision-free columns
     *  around it, falling back to the home column itself. */
    private void teleportHome(ServerLevel server) {
        // Navigation and the stuck watchdog are reset so the next check starts fresh at the new
        // position.
        this.getNavigation().stop();
        this.stuckChecks = 0;
        this.lastHomeDistSqr = -1.0D;
        for (int attempt = 0; attempt < 8; ++attempt) {
            // nextInt(7) - 3 gives offsets from -3 to 3, so candidates lie in a 7x7 square centred
            // on home.
            int x = this.home.getX() + this.getRandom().nextInt(7) - 3;
            int z = this.home.getZ() + this.getRandom().nextInt(7) - 3;
            int y = server.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // A column is accepted only if its surface is within 12 blocks of home's height, has
            // no fluid at the surface block, and the guard's box, shifted to that spot, collides
            // with nothing.
            if (Math.abs(y - this.home.getY()) <= 12
                    && server.getFluidState(new BlockPos(x, y - 1, z)).isEmpty()
                    && server.noCollision(this, this.getBoundingBox()
                            .move(x + 0.5D - this.getX(), y - this.getY(), z + 0.5D - this.getZ()))) {
                this.teleportTo(x + 0.5D, y, z + 0.5D);
                return;
            }
        }
        // After 8 failed attempts the home column is used with none of these checks.
        int y = server.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                this.home.getX(), this.home.getZ());
        this.teleportTo(this.home.getX() + 0.5D, y, this.home.getZ() + 0.5D);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.home != null) {
            // The home is stored as a packed long; a missing key means no home.
            tag.putLong("LorviLorHome", this.home.asLong());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("LorviLorHome")) {
            // Going through setHome reapplies the leash restriction after loading.
            this.setHome(BlockPos.of(tag.getLong("LorviLorHome")));
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Off-hand use, name tags, leads and dead guards fall through to vanilla handling.
        if (hand != InteractionHand.MAIN_HAND || held.is(Items.NAME_TAG)
                || held.is(Items.LEAD) || !this.isAlive()) {
            return super.mobInteract(player, hand);
        }
        if (player instanceof ServerPlayer serverPlayer) {
            if (Residents.isResident(this) && !serverPlayer.isCreative()) {
                // settlement residents cannot be opened outside creative mode
                serverPlayer.displayClientMessage(
                        Component.literal("The guards of this settlement answer only to their lord.")
                                .withStyle(ChatFormatting.GRAY), true);
                // The click is still consumed, so nothing else handles it.
                return InteractionResult.sidedSuccess(this.level().isClientSide());
            }
            if (!GuardAccess.canOpen(this, serverPlayer)) {
                serverPlayer.displayClientMessage(
                        GuardAccess.deniedMessage(this, serverPlayer), true);
                return InteractionResult.sidedSuccess(this.level().isClientSide());
            }
            openInventory(serverPlayer);
        }
        return InteractionResult.sidedSuccess(this.level().isClientSide());
    }

    /** Opens this guard's inventory in the mercenary menu; the guard's entity id is sent
     *  in the extra data. */
    public void openInventory(ServerPlayer serverPlayer) {
        Menus.open(serverPlayer,
                new SimpleMenuProvider(
                        (id, inv, p) -> MercenaryMenu.forGuard(id, inv, this),
                        this.getName()),
                buf -> {
                    // The field order and types here must match what the client-side menu reads
                    // back.
                    buf.writeVarInt(this.getId());
                    buf.writeUtf("", 64);
                    buf.writeInt(0xFFFFFF);
                    buf.writeBoolean(true);
                });
    }

    /** This guard's pouch; the owner is rebound on every fetch. */
    public GuardPouch pouch() {
        GuardPouch pouch = MobData.get(this, MobData.MERC_POUCH);
        // The owner is set on each fetch so the pouch always refers to this guard.
        pouch.setOwner(this);
        return pouch;
    }

    /** Sets the guard's custom name, trimmed and cut to 32 characters; blank clears it. */
    public void rename(String name) {
        String clean = name == null ? "" : name.trim();
        // A name longer than 32 characters after trimming is cut to its first 32 characters.
        if (clean.length() > 32) {
            clean = clean.substring(0, 32);
        }
        this.setCustomName(clean.isEmpty() ? null : Component.literal(clean));
    }

    /** Spills the pouch contents on death. */
    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        // Checked first so a guard with no pouch data skips the pouch fetch.
        if (!MobData.has(this, MobData.MERC_POUCH)) {
            return; // no pouch attached: nothing to spill
        }
        GuardPouch pouch = pouch();
        for (int i = 0; i < pouch.getContainerSize(); i++) {
            // removeItemNoUpdate empties each slot, so the same stack cannot be dropped twice.
            ItemStack stack = pouch.removeItemNoUpdate(i);
            if (!stack.isEmpty()) {
                this.spawnAtLocation(stack);
            }
        }
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            MobSpawnType reason, SpawnGroupData data) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, data);
        // event spawns get no equipment here
        if (reason == MobSpawnType.EVENT) {
            return result;
        }
        // a war-mage loadout wins; otherwise roll for a gun
        if (IronSpells.tryEquipArmedGuardMage(this)) {
            packFood();
        } else {
            this.equipGun(level);
        }
        return result;
    }

    /** Tries to equip the guard as a war mage; packs food on success. */
    public boolean tryBecomeWarMage() {
        if (IronSpells.tryEquipArmedGuardMage(this)) {
            packFood();
            return true;
        }
        return false;
    }

    /** Gives an unarmed guard a melee weapon and food; an armed guard is left alone. */
    public void equipFallbackWeapon() {
        if (this.getMainHandItem().isEmpty()) {
            equipMeleeWeapon();
            this.packFood();
        }
    }

    /** Equips medieval gear if available, otherwise a vanilla weapon. */
    private void equipMeleeWeapon() {
        if (!MedievalGear.equipGuard(this, this.getRandom())) {
            VanillaWeapons.equip(this, this.getRandom());
        }
    }

    /** Puts the configured food item and count into the pouch, if valid. */
    private void packFood() {
        String foodId = Config.ARMED_GUARD.foodItem.get();
        int food = Config.ARMED_GUARD.foodCount.get();
        ResourceLocation id = ResourceLocation.tryParse(foodId);
        // An empty id, an unparseable id or a count of zero or less packs nothing.
        if (!foodId.isEmpty() && food > 0 && id != null) {
            Item item = BuiltInRegistries.ITEM.get(id);
            // An unknown id resolves to air in the item registry, so it is skipped here.
            if (item != Items.AIR) {
                this.pouch().insert(new ItemStack(item, food));
            }
        }
    }

    /** Creates, positions and finalizes a new guard. Returns null if the entity could not be created. */
    public static ArmedGuard create(ServerLevelAccessor level, BlockPos pos, MobSpawnType reason) {
        ArmedGuard guard = ModEntities.GUARD.get().create(level.getLevel());
        // Entity creation may return null, for example when the type is disabled.
        if (guard == null) {
            return null;
        }
        // Centred on the block with a random facing between 0 and 360 degrees.
        guard.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D,
                level.getRandom().nextFloat() * 360.0F, 0.0F);
        guard.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), reason, null);
        return guard;
    }

    private void equipGun(ServerLevelAccessor level) {
        // nextDouble is in [0, 1), so a gun chance of 0 never arms a gun and 1 always tries. A
        // failed equip falls through to melee gear.
        if (this.getRandom().nextDouble() < Config.ARMED_GUARD.gunChance.get()
                && Guns.equip(this, level.registryAccess(), this.getRandom())) {
            // Drop chances are set only for the gun loadout; melee gear keeps the defaults.
            float drop = Config.ARMED_GUARD.dropChance.get().floatValue();
            this.setDropChance(EquipmentSlot.MAINHAND, drop);
            this.setDropChance(EquipmentSlot.OFFHAND, drop);
        } else {
            this.equipMeleeWeapon(); // no gun: melee gear instead
            this.packFood();
        }
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false; // guards never despawn
    }

    // Guards use the player's hurt and death sounds.
    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.PLAYER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.PLAYER_DEATH;
    }
}
