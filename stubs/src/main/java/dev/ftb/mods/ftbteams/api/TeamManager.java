// Stand-in for FTB Teams' TeamManager (not the real class): every player has an own team; parties are created, joined and left.
package dev.ftb.mods.ftbteams.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public class TeamManager {
    private final Map<UUID, Team> playerTeams = new LinkedHashMap<>();
    private final Map<UUID, Team> parties = new LinkedHashMap<>();
    private final Map<UUID, Team> partyOf = new LinkedHashMap<>();

    /** The player's party if they are in one, else their own team. */
    public synchronized Optional<Team> getTeamForPlayerID(UUID player) {
        Team party = partyOf.get(player);
        return Optional.of(party != null ? party : getPlayerTeam(player, player.toString().substring(0, 8)));
    }

    public synchronized Team getPlayerTeam(UUID player, String name) {
        return playerTeams.computeIfAbsent(player, p -> new Team(p, false, name, p));
    }

    public synchronized Optional<Team> getPartyByName(String name) {
        return parties.values().stream().filter(t -> t.getShortName().equals(name.toLowerCase(java.util.Locale.ROOT))).findFirst();
    }

    public synchronized Team createParty(UUID owner, String name) {
        leaveParty(owner);
        Team team = new Team(UUID.randomUUID(), true, name, owner);
        parties.put(team.getId(), team);
        partyOf.put(owner, team);
        return team;
    }

    public synchronized void joinParty(UUID player, Team party) {
        leaveParty(player);
        party.addMember(player);
        partyOf.put(player, party);
    }

    /** Leaves the current party; an emptied party is disbanded. Returns whether the player was in one. */
    public synchronized boolean leaveParty(UUID player) {
        Team party = partyOf.remove(player);
        if (party == null) return false;
        party.removeMember(player);
        if (party.getMembers().isEmpty()) parties.remove(party.getId());
        return true;
    }
}
