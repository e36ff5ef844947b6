// Stand-in for Minecraft's ServerBossEvent (not the real class): a boss bar with the set of players who see it.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    /** Bars with players, for the host client's HUD (the game sends them as boss event packets instead). */
    private static final Set<ServerBossEvent> SHOWN = Collections.newSetFromMap(new java.util.WeakHashMap<>());

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) { super(java.util.UUID.randomUUID(), name, color, overlay); }

    public void addPlayer(ServerPlayer player) { players.add(player); SHOWN.add(this); }
    public void removePlayer(ServerPlayer player) { players.remove(player); }
    public void removeAllPlayers() { players.clear(); }
    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }

    /** The bars the player with this id sees. */
    public static java.util.List<ServerBossEvent> seenBy(java.util.UUID id) {
        return SHOWN.stream().filter(bar -> bar.players.stream().anyMatch(p -> p.getUUID().equals(id))).toList();
    }
}
