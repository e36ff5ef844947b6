// Stand-in for Minecraft's Packet (not the real interface): a message to a network listener (delivered in-process here).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
