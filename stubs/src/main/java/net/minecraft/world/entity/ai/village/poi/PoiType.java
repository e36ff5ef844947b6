// Stand-in for Minecraft's PoiType (not the real class): only the members the mod calls.
package net.minecraft.world.entity.ai.village.poi;

/** Which blocks count as this point of interest is decided by the level (ServerLevel maps block states to types). */
public record PoiType(int maxTickets, int validRange) { }
