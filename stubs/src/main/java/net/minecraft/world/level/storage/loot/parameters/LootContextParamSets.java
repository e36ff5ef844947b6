// Stand-in for Minecraft's LootContextParamSets (not the real class).
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

public class LootContextParamSets {
    /**
     * Each set holds only the keys a roll requires; the game's sets also list optional keys that a
     * roll may carry.
     */
    public static final LootContextParamSet EMPTY = new LootContextParamSet(Set.of());
    public static final LootContextParamSet CHEST = new LootContextParamSet(Set.of(LootContextParams.ORIGIN));
    public static final LootContextParamSet ENTITY = new LootContextParamSet(Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE));
    public static final LootContextParamSet BLOCK = new LootContextParamSet(Set.of(LootContextParams.BLOCK_STATE, LootContextParams.ORIGIN, LootContextParams.TOOL));
    public static final LootContextParamSet GIFT = new LootContextParamSet(Set.of(LootContextParams.ORIGIN, LootContextParams.THIS_ENTITY));
}
