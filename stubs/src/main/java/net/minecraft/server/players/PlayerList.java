// Stand-in for Minecraft's PlayerList (not the real class): the logged-in players and who is an operator at what level.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

/**
 * Operators are kept only in this in-memory map, and op() changes nothing else; Minecraft's
 * PlayerList also saves them to its ops list file and resends the player's permission level.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> byUuid = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    /** Connects the player and puts it into its level (the host posts the login event itself). */
    public void placeNewPlayer(ServerPlayer player) {
        player.connection = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        byUuid.put(player.getUUID(), player);
        server.getProfileCache().add(player.getGameProfile());
        player.serverLevel().addNewPlayer(player);
    }
    public void remove(ServerPlayer player) {
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        byUuid.remove(player.getUUID());
    }
    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) { return byUuid.get(id); }
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public void op(GameProfile profile) { ops.put(profile.getId(), server.getOperatorUserPermissionLevel()); }
    /** The operator level of a profile, 0 for non-operators. */
    public int getOpLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }
}
