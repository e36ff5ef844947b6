package dev.lorvilor.factions;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.lorvilor.LorviLor;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.network.BannerPaintingPayload;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.platform.ItemData;
import dev.lorvilor.platform.Net;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Server-side logic for faction banners: the bundled paintings and the
 * faction banner item. Paintings are 20x40, 40x80, 60x120 or 80x160 PNGs. */
public final class FactionBanners {
    /**
     * Design layers at most, as a public limit.
     */
    public static final int MAX_LAYERS = 16;
    /** Largest allowed painting PNG in bytes. */
    public static final int MAX_PAINTING_BYTES = 65536;
    private static final String ILLAGERS = "illagers";

    private FactionBanners() {}

    /** A banner pattern that exists in the registry on this server. */
    public record PatternInfo(ResourceLocation id, String translationKey, ResourceLocation asset) {}

    /** Warnings for pattern layers that are not in this server's registry. */
    public static List<String> unknownPatterns(Collection<Faction> factions) {
        List<String> warnings = new ArrayList<>();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server there is no registry to check against, so no warnings are
        // reported.
        if (server == null) return warnings;
        Set<ResourceLocation> known = new HashSet<>();
        for (PatternInfo info : Compat.bannerPatterns(server.registryAccess())) known.add(info.id());
        for (Faction faction : factions) {
            // A faction with no configured banner has no layers to check.
            if (faction.banner() == null) continue;
            for (Faction.BannerLayer layer : faction.banner().layers()) {
                if (!known.contains(layer.pattern()))
                    warnings.add("Faction '" + faction.id() + "': banner pattern " + layer.pattern()
                            + " is unknown, it is left out.");
            }
        }
        return warnings;
    }

    /** The paintings that ship inside the mod jar. */
    public static final List<String> BUILTIN_PAINTINGS = List.of(
            "villagers", "iron_watch", "brass_guild", "illagers",
            "woodland_covenant", "raven_clan", "undead", "grave_legion",
            "plague_choir", "piglins", "gilded_syndicate", "bastion_legion",
            "wither", "ashen_order", "black_forge",
            "solaryn", "nytheris", "drakaryn");

    /** Prefix that marks the name of a bundled painting. */
    public static final String BUILTIN_PREFIX = "builtin:";

    /**
     * An empty Optional is stored for a missing or unusable painting. computeIfAbsent keeps it, so
     * each name is read and logged at most once and a failure is not retried.
     */
    private static final Map<String, Optional<byte[]>> BUILTIN_CACHE = new ConcurrentHashMap<>();

    /** The PNG bytes of a bundled painting, null if not bundled, missing or unusable. */
    public static byte[] builtinPainting(String name) {
        // Names outside the bundled list are refused before the cache is touched. The cache never
        // holds more than one entry per bundled name, and no resource path is built from any other
        // string.
        if (name == null || !BUILTIN_PAINTINGS.contains(name)) return null;
        return BUILTIN_CACHE.computeIfAbsent(name, FactionBanners::readBuiltin).orElse(null);
    }

    private static Optional<byte[]> readBuiltin(String name) {
        String path = "assets/lorvilor/faction_banners/" + name + ".png";
        // The class lookup takes an absolute path with a leading slash. The class loader fallback
        // takes the same path without it.
        InputStream in = FactionBanners.class.getResourceAsStream("/" + path);
        if (in == null && FactionBanners.class.getClassLoader() != null)
            in = FactionBanners.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            LorviLor.LOGGER.warn("[Banner] Built-in painting {} is missing in the mod file", path);
            return Optional.empty();
        }
        // try-with-resources closes the stream on every path, including the early return for an
        // unusable image.
        try (InputStream stream = in) {
            byte[] png = stream.readAllBytes();
            String problem = checkPainting(png);
            if (problem != null) {
                LorviLor.LOGGER.warn("[Banner] Built-in painting {} not usable: {}", path, problem);
                return Optional.empty();
            }
            return Optional.of(png);
        } catch (IOException e) {
            LorviLor.LOGGER.warn("[Banner] Could not read the built-in painting {}", path, e);
            return Optional.empty();
        }
    }

    /** Why these bytes are not a usable painting, null if they are fine. */
    public static String checkPainting(byte[] png) {
        // The size cap is checked first, so oversized data is rejected before anything is parsed.
        if (png.length > MAX_PAINTING_BYTES) return "larger than 64 KB.";
        // 24 bytes is the 8-byte signature plus chunk length (4), chunk type (4), width (4) and
        // height (4). It keeps readInt at offset 20 inside the array.
        if (png.length < 24) return "not a PNG image.";
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            if (png[i] != PNG_SIGNATURE[i]) return "not a PNG image.";
        }
        // Width and height from the IHDR chunk
        int width = readInt(png, 16), height = readInt(png, 20);
        // Offsets 16 and 20 assume IHDR is the first chunk, as PNG requires. The chunk type itself
        // is not compared.
        if (!validSize(width, height))
            return "size " + width + "x" + height + ", allowed are 20x40, 40x80, 60x120 and 80x160.";
        return null;
    }

    public static boolean validSize(int width, int height) {
        // Height must be exactly twice the width: 40x80 passes, while 40x40 and 100x200 fail. A
        // negative value from readInt always fails.
        return height == 2 * width && (width == 20 || width == 40 || width == 60 || width == 80);
    }

    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    /**
     * Big-endian, the byte order PNG uses. & 0xFF stops each byte sign-extending, so 00 00 00 50
     * gives 80 and 80 00 00 00 gives a negative int.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /** The background color of a faction banner. */
    public static DyeColor baseColor(Faction faction) {
        // A null faction, including one from a null id, falls back to red.
        if (faction == null) return DyeColor.RED;
        if (faction.banner() != null) return faction.banner().base();
        // Illagers without a configured banner get white, the base of the vanilla ominous banner
        // that item() gives them.
        if (ILLAGERS.equals(faction.id())) return DyeColor.WHITE;
        return nearestDye(faction.color().getValue());
    }

    public static DyeColor baseColor(String factionId) {
        return baseColor(factionId == null ? null : FactionRegistry.get(factionId));
    }

    /** The closest vanilla dye to a color. */
    public static DyeColor nearestDye(int rgb) {
        // If every distance ties, the earlier dye in DyeColor.values() wins because the comparison
        // below is strict.
        DyeColor best = DyeColor.WHITE;
        double bestDistance = Double.MAX_VALUE;
        for (DyeColor dye : DyeColor.values()) {
            int c = Compat.dyeRgb(dye);
            double dr = ((c >> 16) & 0xFF) - ((rgb >> 16) & 0xFF);
            double dg = ((c >> 8) & 0xFF) - ((rgb >> 8) & 0xFF);
            double db = (c & 0xFF) - (rgb & 0xFF);
            // Squared RGB distance; the square root is skipped because it does not change which
            // dye is nearest. For 0xFF0000 against a dye of 0xB02E26, the result is 79² + 46² +
            // 38² = 9801.
            double distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) { bestDistance = distance; best = dye; }
        }
        return best;
    }

    /** Builds a fresh banner item of a faction. Illagers without a configured
     * banner get the vanilla ominous banner. */
    public static ItemStack item(RegistryAccess access, Faction faction) {
        if (faction.banner() == null && ILLAGERS.equals(faction.id())) {
            // The marker is written to a copy, not to the stack Compat returns.
            ItemStack ominous = Compat.ominousBanner(access).copy();
            ItemData.markBanner(ominous, faction.id());
            return ominous;
        }
        Component name = Component.literal(faction.name() + " Banner")
                .withStyle(style -> style.withColor(faction.color()));
        // With no configured banner the item has no layers, only the base color from the faction
        // color.
        List<Faction.BannerLayer> layers = faction.banner() == null ? List.of() : faction.banner().layers();
        return ItemData.factionBanner(access, baseColor(faction), layers, faction.id(), name);
    }

    // ===== placing the banner on a mob =====

    /** Puts the faction banner on the mob's head, with no drop chance. Mages
     * get none. Returns the armor points of the replaced helmet, or a
     * negative number when no banner was put on. */
    public static double putOnHead(Mob mob, Faction faction) {
        // A negative result tells the caller that nothing was put on. Mages and a null faction
        // keep their helmet.
        if (faction == null || IronSpells.isMage(mob)) return -1;
        ItemStack helmet = mob.getItemBySlot(EquipmentSlot.HEAD);
        // An empty head slot counts as zero armor lost.
        double lost = helmet.isEmpty() ? 0 : Compat.armorPoints(helmet, EquipmentSlot.HEAD);
        mob.setItemSlot(EquipmentSlot.HEAD, item(mob.level().registryAccess(), faction));
        // Zero drop chance means the banner never drops when the mob dies.
        mob.setDropChance(EquipmentSlot.HEAD, 0f);
        return lost;
    }

    /** The faction a faction banner belongs to, null for plain and decoration banners. */
    public static Faction factionOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        String marker = ItemData.bannerFaction(stack);
        // A decoration marker yields null even when its faction exists, so a painted decoration
        // never counts as a faction banner.
        return marker == null || marker.endsWith(DECORATION) ? null : FactionRegistry.get(marker);
    }

    /** Marker suffix for decoration banners, which carry a design but no faction. */
    private static final String DECORATION = "#deco";

    /** The faction part of a marker, without the decoration suffix. */
    public static String factionId(String marker) {
        if (marker == null) return null;
        // For example, "undead#deco" gives "undead", and a marker without the suffix is returned
        // unchanged.
        return marker.endsWith(DECORATION) ? marker.substring(0, marker.length() - DECORATION.length()) : marker;
    }

    /** Paints a placed banner block with the faction design and marks it as decoration. */
    public static void applyToBlock(BlockEntity entity, String factionId, RegistryAccess access) {
        if (!(entity instanceof BannerBlockEntity banner) || factionId == null) return;
        Faction faction = FactionRegistry.get(factionId);
        if (faction == null) return;
        ItemStack item = item(access, faction);
        // The #deco suffix makes factionOf treat the block, and any banner it later drops, as
        // decoration.
        ItemData.markBanner(item, faction.id() + DECORATION);
        // The block keeps its current base color argument; only the design and marker come from
        // the item.
        banner.fromItem(item, banner.getBaseColor());
        banner.setChanged();
        Level level = banner.getLevel();
        // Flag 2 sends the changed block to clients. This is done only on the server side.
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(banner.getBlockPos(), banner.getBlockState(), banner.getBlockState(), 2);
    }

    /** Paints a banner block with the faction design only if it has no faction marker yet. */
    public static void applyIfUnmarked(BlockEntity entity, String factionId,
            RegistryAccess access) {
        if (!(entity instanceof BannerBlockEntity banner)) return;
        // Any existing marker, faction or decoration, is left as it is.
        if (ItemData.bannerFaction(banner) != null) return;
        applyToBlock(banner, factionId, access);
    }

    // ===== networking =====

    /** Sends the faction paintings to all players. */
    public static void syncAll() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sendTo(player);
    }

    /** Sends a reset and then all stored paintings to one player; players
     * whose client can't receive them are skipped by {@link Net#canSend}. */
    public static void sendTo(ServerPlayer player) {
        if (!Net.canSend(player, BannerPaintingPayload.class)) return;
        // The reset must go first so the client drops paintings from an earlier sync before the
        // current ones arrive. A faction whose painting was removed then shows none.
        Net.sendToPlayer(player, new BannerPaintingPayload(true, "", new byte[0]));
        for (Faction faction : FactionRegistry.all()) {
            // Factions without a painting send nothing after the reset.
            if (faction.banner() == null || faction.banner().painting() == null) continue;
            Net.sendToPlayer(player, new BannerPaintingPayload(false, faction.id(), faction.banner().painting()));
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are sent paintings.
        if (event.getEntity() instanceof ServerPlayer player) sendTo(player);
    }

    /** Banners dropped by a faction-marked block keep its marker. */
    @SubscribeEvent
    public static void onBlockDrops(BlockDropsEvent event) {
        if (!(event.getBlockEntity() instanceof BannerBlockEntity banner)) return;
        String faction = ItemData.bannerFaction(banner);
        if (faction == null) return;
        for (ItemEntity drop : event.getDrops()) {
            ItemStack stack = drop.getItem();
            // Only unmarked banner items are marked, so existing markers and non-banner drops stay
            // as they are. The full marker is copied, including a #deco suffix.
            if (!(stack.getItem() instanceof BannerItem) || ItemData.bannerFaction(stack) != null) continue;
            ItemData.markBanner(stack, faction);
            // The changed stack is set back on the drop entity.
            drop.setItem(stack);
        }
    }

    /** Reads the design of the banner in the player's main hand. */
    public static JsonObject readHand(ServerPlayer player) {
        JsonObject result = new JsonObject();
        Faction.Banner banner = ItemData.readBanner(player.getMainHandItem());
        if (banner == null) {
            result.addProperty("ok", false);
            result.addProperty("error", "Hold a banner in your main hand.");
            return result;
        }
        result.addProperty("ok", true);
        result.addProperty("base", banner.base().getName());
        JsonArray patterns = new JsonArray();
        for (Faction.BannerLayer layer : banner.layers()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("pattern", layer.pattern().toString());
            entry.addProperty("color", layer.color().getName());
            patterns.add(entry);
        }
        result.add("patterns", patterns);
        return result;
    }

    /** Hands one freshly painted banner item to a player. */
    public static void give(ServerPlayer player, Faction faction) {
        ItemStack stack = item(player.level().registryAccess(), faction);
        // When the inventory is full, the banner is dropped into the world instead of being lost.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        player.sendSystemMessage(Component.literal("[Armed Mobs] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("You got the banner of the ").withStyle(ChatFormatting.GRAY))
                .append(faction.displayName())
                .append(Component.literal(".").withStyle(ChatFormatting.GRAY)));
    }
}
