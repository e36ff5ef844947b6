// Stand-in for FTB Teams' Team (not the real class): a player's own team or a party with an owner and members.
package dev.ftb.mods.ftbteams.api;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public class Team {
    private final UUID id;
    private final boolean party;
    private final String name;
    private final int color;
    private UUID owner;
    private final Set<UUID> members = new LinkedHashSet<>();

    Team(UUID id, boolean party, String name, UUID owner) {
        this.id = id;
        this.party = party;
        this.name = name;
        this.owner = owner;
        this.color = name.hashCode() & 0xFFFFFF;
        members.add(owner);
    }

    public UUID getId() { return id; }
    public boolean isPartyTeam() { return party; }
    public Component getName() { return Component.literal(name); }
    public Component getColoredName() { return Component.literal(name).withStyle(s -> s.withColor(color)); }
    public String getShortName() { return name.replaceAll("[^A-Za-z0-9_]", "_").toLowerCase(java.util.Locale.ROOT); }
    public UUID getOwner() { return owner; }
    public Set<UUID> getMembers() { return Set.copyOf(members); }

    void addMember(UUID player) { members.add(player); }

    /** Removes the member; an owner leaving hands the party to the next member. */
    void removeMember(UUID player) {
        members.remove(player);
        if (player.equals(owner) && !members.isEmpty()) owner = members.iterator().next();
    }
}
