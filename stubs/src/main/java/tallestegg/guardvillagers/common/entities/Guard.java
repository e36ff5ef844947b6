// Stand-in for Guard Villagers' Guard (not the real class): a villager guard that fights monsters, holds a grudge when hit, and follows or patrols on a permitted player's order.
package tallestegg.guardvillagers.common.entities;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import tallestegg.guardvillagers.configuration.GuardConfig;

public class Guard extends PathfinderMob implements NeutralMob {
    private int remainingAngerTime;
    private UUID angerTarget;
    private UUID ownerId;
    private boolean following;
    private boolean patrolling;
    private BlockPos patrolPos;

    public Guard(EntityType<? extends Guard> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 20.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // This is the only attack goal, so a guard spawned with a crossbow still fights in melee
        // here, unlike Guard Villagers, whose guards shoot crossbows.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 0.8, true));
        goalSelector.addGoal(4, new OrdersGoal());
        goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.5));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this, Guard.class).setAlertOthers());
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, this::isAngryAt));
        targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(this, Mob.class, 5, true, true, e -> e instanceof Enemy));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        SpawnGroupData groupData) {
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(getRandom().nextBoolean() ? Items.IRON_SWORD : Items.CROSSBOW));
        return super.finalizeSpawn(level, difficulty, spawnType, groupData);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide() && remainingAngerTime > 0 && --remainingAngerTime == 0) stopBeingAngry();
    }

    /** A permitted player's right-click: sneaking toggles patrolling here, otherwise toggles following that player. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !canTakeOrders(player)) return super.mobInteract(player, hand);
        if (!level().isClientSide()) {
            if (player.isShiftKeyDown()) {
                patrolling = !patrolling;
                patrolPos = patrolling ? blockPosition() : null;
            } else {
                following = !(following && player.getUUID().equals(ownerId));
                ownerId = player.getUUID();
            }
        }
        return InteractionResult.SUCCESS;
    }

    private boolean canTakeOrders(Player player) {
        return player.getUUID().equals(ownerId) || getPlayerReputation(player) >= GuardConfig.COMMON.reputationRequirement.get()
                || (player.hasEffect(MobEffects.HERO_OF_THE_VILLAGE) && GuardConfig.COMMON.setGuardPatrolHotv.get());
    }

    /** The mean reputation the player has with the villagers within 16 blocks (0 with none around). */
    public int getPlayerReputation(Player player) {
        List<Villager> villagers = level().getEntitiesOfClass(Villager.class, getBoundingBox().inflate(16.0), v -> true);
        return villagers.isEmpty() ? 0
                : (int) Math.round(villagers.stream().mapToInt(v -> v.getPlayerReputation(player)).average().orElse(0));
    }

    public UUID getOwnerId() { return ownerId; }
    public boolean isFollowing() { return following; }
    public boolean isPatrolling() { return patrolling; }
    public BlockPos getPatrolPos() { return patrolPos; }

    public void setRemainingPersistentAngerTime(int time) { remainingAngerTime = time; }
    public UUID getPersistentAngerTarget() { return angerTarget; }
    public void setPersistentAngerTarget(UUID target) { angerTarget = target; }

    public boolean isAngryAt(LivingEntity entity) {
        return entity.getUUID().equals(angerTarget);
    }

    /** Walks after the owner it follows, or back to its patrol spot when it strays. */
    private class OrdersGoal extends Goal {
        OrdersGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        private BlockPos destination() {
            if (following && ownerId != null) {
                Player owner = level().getPlayerByUUID(ownerId);
                if (owner != null && distanceToSqr(owner) > 16.0) return owner.blockPosition();
            } else if (patrolling && patrolPos != null && distanceToSqr(patrolPos.getX() + 0.5, patrolPos.getY(), patrolPos.getZ() + 0.5) > 64.0) {
                return patrolPos;
            }
            return null;
        }

        @Override
        public boolean canUse() {
            return getTarget() == null && destination() != null;
        }

        @Override
        public void tick() {
            BlockPos to = destination();
            if (to != null) getNavigation().moveTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5, 0.6);
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }
    }
}
