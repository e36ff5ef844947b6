// Stand-in for NeoForge's IPayloadContext (not the real interface): the player a payload came from (server) or is for (client).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sender on the server side, the local player on the client side. */
    Player player();
}
