// Stand-in for Epic Fight's Style (not the real interface): how a weapon is held.
package yesman.epicfight.world.capabilities.item;

public interface Style {
}
