// Stand-in for Minecraft's MemoryStatus (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.memory;

public enum MemoryStatus { VALUE_PRESENT, VALUE_ABSENT, REGISTERED }
