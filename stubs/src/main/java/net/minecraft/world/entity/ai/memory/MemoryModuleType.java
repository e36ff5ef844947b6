// Stand-in for Minecraft's MemoryModuleType (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<UUID> ANGRY_AT = new MemoryModuleType<>("angry_at");
    public static final MemoryModuleType<Long> CANT_REACH_WALK_TARGET_SINCE = new MemoryModuleType<>("cant_reach_walk_target_since");
    public static final MemoryModuleType<Long> HEARD_BELL_TIME = new MemoryModuleType<>("heard_bell_time");
    public static final MemoryModuleType<Boolean> ATTACK_COOLING_DOWN = new MemoryModuleType<>("attack_cooling_down");

    private final String name;

    public MemoryModuleType(String name) { this.name = name; }

    /**
     * Minecraft's toString returns the type's memory-registry key; this stub just prefixes the
     * given name.
     */
    @Override
    public String toString() { return "minecraft:" + name; }
}
