// Stand-in for Epic Fight's WeaponCategory (not the real interface).
package yesman.epicfight.world.capabilities.item;

public interface WeaponCategory {
}
