package dev.lorvilor.factions.events;

import dev.lorvilor.Config;
import dev.lorvilor.teams.TeamInfo;
import dev.lorvilor.teams.Teams;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Registered bases: each player can register one, and the area around it counts as protected. Claims made
 * with FTB Chunks count as protected too when that integration is enabled.
 *
 * <p>The data is {@linkplain BaseData saved} separately from {@link Teams}.
 */
public final class Bases {
    private Bases() {
    }

    /**
     * Stays bound to whichever server first loaded it until reset() is called.
     */
    private static BaseData cached;

    /** The live base data; {@code null} while no server or overworld is available. Cleared by {@link #reset()}. */
    @Nullable
    static BaseData data() {
        // Nothing is cached while there is no overworld, so each call tries again.
        if (cached == null) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerLevel level = server == null ? null : server.overworld();
            if (level == null) return null;
            cached = BaseData.getOrCreate(level);
        }
        return cached;
    }

    /** Forgets the loaded data so the next {@link #data()} call reloads it from the level. */
    public static void reset() {
        cached = null;
    }

    /** Registers {@code player}'s base at their current position. */
    public static void set(ServerPlayer player) {
        BaseData data = data();
        if (data == null) return;
        data.bases.put(player.getUUID(), GlobalPos.of(player.level().dimension(), player.blockPosition()));
        // The owner's name is refreshed on every set, so describe shows their latest name.
        data.names.put(player.getUUID(), player.getGameProfile().getName());
        data.setDirty();
    }

    /** Removes {@code player}'s base; returns whether there was one. */
    public static boolean remove(ServerPlayer player) {
        BaseData data = data();
        // The name is left in names; BaseData drops it on save because it has no base.
        if (data == null || data.bases.remove(player.getUUID()) == null) return false;
        data.setDirty();
        return true;
    }

    /** {@code player}'s own registered base, or {@code null} if they have none. */
    @Nullable
    public static GlobalPos base(UUID player) {
        BaseData data = data();
        return data == null ? null : data.bases.get(player);
    }

    /**
     * Where {@code player} defends, or {@code null} if there is nothing to find. In order:
     * <ol>
     *   <li>their own registered base, wherever it is;
     *   <li>otherwise the nearest teammate's base within the base radius;
     *   <li>otherwise their current position, if they stand in a chunk they have claimed;
     *   <li>otherwise none.
     * </ol>
     */
    @Nullable
    public static GlobalPos home(ServerPlayer player) {
        // Returned even when it is in another dimension or far from the player.
        GlobalPos own = base(player.getUUID());
        if (own != null) return own;

        GlobalPos team = teamBaseAt(player);
        if (team != null) return team;

        if (inOwnClaim(player)) {
            return GlobalPos.of(player.level().dimension(), player.blockPosition());
        }
        return null;
    }

    /**
     * The nearest base of one of {@code player}'s teammates (not their own) in the same dimension and within
     * the configured base radius, or {@code null} if there is none.
     */
    @Nullable
    public static GlobalPos teamBaseAt(ServerPlayer player) {
        TeamInfo team = Teams.of(player.getUUID());
        if (team == null) return null;
        double radius = Config.FW_BASE_RADIUS.get();
        GlobalPos nearest = null;
        // Starting at radius squared means only bases within the radius qualify. <= includes the
        // boundary, and on a tie the later member in iteration order wins.
        double nearestDistance = radius * radius;
        for (UUID member : team.members()) {
            // The player's own base is skipped here because home checks it first.
            GlobalPos base = member.equals(player.getUUID()) ? null : base(member);
            // ResourceKey.create interns keys, so comparing by identity matches comparing by
            // equality.
            if (base == null || base.dimension() != player.level().dimension()) continue;
            double distance = player.blockPosition().distSqr(base.pos());
            if (distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = base;
            }
        }
        return nearest;
    }

    /**
     * Whether {@code player} is standing in a chunk claimed by them through FTB Chunks. Always false when
     * that integration is off or unavailable.
     */
    public static boolean inOwnClaim(ServerPlayer player) {
        if (!Config.FW_BASE_FTB_CHUNKS.get() || !FtbChunksCompat.isAvailable()) return false;
        ChunkPos chunk = player.chunkPosition();
        return FtbChunksCompat.isClaimedBy(player.level().dimension(), chunk.x, chunk.z, player.getUUID());
    }

    /**
     * Whether {@code pos} lies within a registered base's radius or near an FTB Chunks claim.
     */
    public static boolean isProtected(ServerLevel level, BlockPos pos) {
        return describe(level, pos) != null;
    }

    /**
     * What, if anything, protects {@code pos} — a description fit for a denial message, or {@code null} if
     * it is open ground. The same test as {@link #isProtected}, answered in words instead of a flag.
     */
    @Nullable
    public static String describe(ServerLevel level, BlockPos pos) {
        BaseData data = data();
        // Bases are checked before claims, so a spot covered by both is described as a base.
        double radius = Config.FW_BASE_RADIUS.get();
        double radiusSq = radius * radius;
        if (data != null) {
            for (Map.Entry<UUID, GlobalPos> entry : data.bases.entrySet()) {
                GlobalPos base = entry.getValue();
                if (base.dimension() != level.dimension()) continue;
                if (base.pos().distSqr(pos) <= radiusSq) {
                    // A base loaded without a Name entry falls back to this wording.
                    String owner = data.names.getOrDefault(entry.getKey(), "a player");
                    return "base of " + owner;
                }
            }
        }

        ChunkPos chunk = new ChunkPos(pos);
        if (Config.FW_BASE_FTB_CHUNKS.get() && FtbChunksCompat.isAvailable()) {
            // Chunk reach is ceil(radius / 16) / 2 in integer division, with at least 1. For
            // example, radius 64 gives 4 / 2 = 2, a 5x5 chunk square; radius 16 gives 1 / 2 = 0,
            // raised to 1, a 3x3 square.
            int reach = Math.max(1, (int) Math.ceil(radius / 16.0) / 2);
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    String owner = FtbChunksCompat.ownerName(level.dimension(), chunk.x + dx, chunk.z + dz);
                    // The first claimed chunk found in scan order names the owner. Any claim
                    // counts, whoever owns it.
                    if (owner != null) return "claimed chunks of " + owner + " (FTB Chunks)";
                }
            }
        }
        return null;
    }

    /**
     * Whether the FTB Chunks integration is active and the chunk is claimed by {@code player}.
     */
    public static boolean isClaimedBy(ServerLevel level, int chunkX, int chunkZ, UUID player) {
        // Same gate as inOwnClaim, but for any chunk rather than the one the player stands in.
        return ftbChunksActive() && FtbChunksCompat.isClaimedBy(level.dimension(), chunkX, chunkZ, player);
    }

    public static boolean ftbChunksActive() {
        return Config.FW_BASE_FTB_CHUNKS.get() && FtbChunksCompat.isAvailable();
    }
}
