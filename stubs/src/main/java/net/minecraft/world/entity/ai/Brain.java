// Stand-in for Minecraft's Brain (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;

/** Memories are a plain map of the registered types; tick() walks to WALK_TARGET and strikes ATTACK_TARGET. */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Memory> memories = new HashMap<>();
    private int attackCooldown;

    private static final class Memory {
        Object value;
        long expiresIn = Long.MAX_VALUE;
    }

    public Brain(Collection<? extends MemoryModuleType<?>> types) {
        for (MemoryModuleType<?> type : types) memories.put(type, new Memory());
    }

    public boolean isActive() { return !memories.isEmpty(); }

    public boolean hasMemoryValue(MemoryModuleType<?> type) { return checkMemory(type, MemoryStatus.VALUE_PRESENT); }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Memory m = memories.get(type);
        if (m == null) throw new IllegalStateException("Unregistered memory fetched: " + type);
        return Optional.ofNullable((U) m.value);
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) { setMemoryWithExpiry(type, value, Long.MAX_VALUE); }

    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long ticks) {
        Memory m = memories.get(type);
        if (m == null) return;
        m.value = value;
        m.expiresIn = value == null ? Long.MAX_VALUE : ticks;
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) { setMemory(type, (U) null); }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        Memory m = memories.get(type);
        if (m == null) return false;
        return switch (status) {
            case REGISTERED -> true;
            case VALUE_PRESENT -> m.value != null;
            case VALUE_ABSENT -> m.value == null;
        };
    }

    public void tick(ServerLevel level, E entity) {
        for (Memory m : memories.values()) {
            if (m.value != null && m.expiresIn != Long.MAX_VALUE && --m.expiresIn <= 0) m.value = null;
        }
        // Minecraft's Brain ticks its sensors and the behaviours of its active activities; this
        // stub runs none of those and walks and strikes itself, and only for a Mob.
        if (!(entity instanceof Mob mob)) return;
        if (attackCooldown > 0) attackCooldown--;
        if (memories.containsKey(MemoryModuleType.ATTACK_TARGET)) {
            LivingEntity target = getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
            if (target != null && (!target.isAlive() || target.level() != level)) {
                eraseMemory(MemoryModuleType.ATTACK_TARGET);
                target = null;
            }
            if (target != null) {
                mob.getLookControl().setLookAt(target, 30f, 30f);
                if (mob.isWithinMeleeAttackRange(target) && mob.getSensing().hasLineOfSight(target)) {
                    if (attackCooldown == 0) {
                        mob.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
                        mob.doHurtTarget(target);
                        // The 20-tick wait between strikes lives in a field of this stub; in
                        // Minecraft, brain behaviours track the cooldown as a memory.
                        attackCooldown = 20;
                    }
                } else if (memories.containsKey(MemoryModuleType.WALK_TARGET)) {
                    setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(target, 1.0f, 0));
                }
            }
        }
        if (memories.containsKey(MemoryModuleType.WALK_TARGET)) {
            WalkTarget walk = getMemory(MemoryModuleType.WALK_TARGET).orElse(null);
            if (walk == null) return;
            var pos = walk.getTarget().currentPosition();
            if (mob.distanceToSqr(pos) <= (walk.getCloseEnoughDist() + 1) * (walk.getCloseEnoughDist() + 1)) {
                eraseMemory(MemoryModuleType.WALK_TARGET);
                mob.getNavigation().stop();
            } else if (mob.getNavigation().isDone() && walk.getTarget().currentBlockPosition().equals(mob.getNavigation().getTargetPos())) {
                // The path to this spot is walked to its end, as close as it gets: the walk is over.
                eraseMemory(MemoryModuleType.WALK_TARGET);
            } else if (mob.getNavigation().isDone() || mob.getNavigation().getTargetPos() == null
                    || !mob.getNavigation().getTargetPos().equals(walk.getTarget().currentBlockPosition())) {
                mob.getNavigation().moveTo(pos.x, pos.y, pos.z, walk.getSpeedModifier());
            }
        }
    }
}
