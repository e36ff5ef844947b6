// Stand-in for Epic Fight's LocalPlayerPatch (not the real class): the client player's patch; attack animations are inert.
package yesman.epicfight.client.world.capabilites.entitypatch.player;

import net.minecraft.world.entity.player.Player;

import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

public class LocalPlayerPatch extends LivingEntityPatch<Player> {
    public LocalPlayerPatch(Player player) {
        super(player);
    }
}
