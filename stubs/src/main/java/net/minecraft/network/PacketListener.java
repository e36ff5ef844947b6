// Stand-in for Minecraft's PacketListener (not the real interface): the receiving side of packets.
package net.minecraft.network;

public interface PacketListener {
}
