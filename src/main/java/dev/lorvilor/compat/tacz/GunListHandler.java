/*
 * Builds the gun report from the live TaCZ common gun index, rebuilding the whole file on each
 * call. Entries are grouped by namespace and sorted by path, and each gun becomes a quoted,
 * copyable id padded into a column, followed by a description. The allowed or excluded verdict and
 * its reason come from GunEquipper.exclusionReason, so the report uses the same test that the
 * spawn equipper filters on. Ratings come from GunRatings, whose cache is cleared first.
 */
package dev.lorvilor.compat.tacz;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.FeedType;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import dev.lorvilor.LorviLor;
import dev.lorvilor.ai.CombatProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Writes guns.txt into the mod's config folder on server start and after
 * datapack reloads, listing every TaCZ weapon, which profile it was filed
 * under, its special traits, and whether it can be handed out to mobs, with
 * lines that can be copied straight into whitelist/blacklist.
 */
public final class GunListHandler {
    public static final String FILE_NAME = "guns.txt";

    private GunListHandler() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        writeFile();
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // only rewrite for a server-wide sync, not for each joining player
        if (event.getPlayer() == null) {
            writeFile();
        }
    }

    /**
     * Public so it can also be called directly. Write failures are only logged, and in that case
     * the previously written file stays on disk.
     */
    public static void writeFile() {
        // drop cached ratings before describing the guns
        GunRatings.invalidate();

        // A TreeMap keyed by namespace makes packs appear in alphabetical order. Entries with a
        // null id or null index are skipped here, so they appear nowhere in the file.
        Map<String, List<Map.Entry<ResourceLocation, CommonGunIndex>>> byPack = new TreeMap<>();
        for (Map.Entry<ResourceLocation, CommonGunIndex> entry : TimelessAPI.getAllCommonGunIndex()) {
            if (entry.getKey() == null || entry.getValue() == null) continue;
            byPack.computeIfAbsent(entry.getKey().getNamespace(), k -> new ArrayList<>()).add(entry);
        }

        List<String> lines = new ArrayList<>();
        lines.add("# Armed Mobs Warfare - every loaded gun, generated on server start and after /reload.");
        lines.add("#");
        lines.add("# Lines can be copied straight into whitelist or blacklist in common.toml:");
        lines.add("#   blacklist = [");
        lines.add("#       \"destiny:sword/*\",");
        lines.add("#       \"create_armorer:special_melee_wrench\",");
        lines.add("#   ]");
        lines.add("# For gun_overrides add the profile: \"eos:eos_riku_t2=rifle\"");
        lines.add("#");
        lines.add("# Format: type -> combat profile, special traits, allowed / excluded (reason), gear score rating");
        lines.add("# rating = points this gun gives in the gear score ([faction_wars.rules.adaptive.ranged_ratings]).");
        lines.add("#   Change it with gun_ratings, e.g. \"tacz:ak47:30\" (fixed) or \"tacz:ak47:+5\" (on top).");
        lines.add("# allowed  = can be handed out to mobs on spawn");
        lines.add("# excluded = never handed out, the reason tells you which setting to change");
        lines.add("");

        for (Map.Entry<String, List<Map.Entry<ResourceLocation, CommonGunIndex>>> pack : byPack.entrySet()) {
            List<Map.Entry<ResourceLocation, CommonGunIndex>> guns = pack.getValue();
            // Sorts the pack's list in place. Comparing paths alone is enough because every id in
            // one list shares the namespace.
            guns.sort((a, b) -> a.getKey().getPath().compareTo(b.getKey().getPath()));
            // Uses the same null-means-allowed test as the per-gun text, so the header count
            // matches the number of lines marked allowed.
            long allowedCount = guns.stream().filter(g -> GunEquipper.exclusionReason(g.getKey(), g.getValue()) == null).count();
            lines.add("# ===== " + pack.getKey() + " (" + guns.size() + " guns, " + allowedCount + " allowed) =====");
            // %-48s left-justifies the quoted id plus its trailing comma to 48 characters so the
            // trailing comments line up. For example, "tacz:ak47", is 12 characters and gets 36
            // spaces. Longer ids simply push the comment further right.
            lines.add(String.format("%-48s # whole pack", "\"" + pack.getKey() + ":*\","));
            for (Map.Entry<ResourceLocation, CommonGunIndex> gun : guns) {
                lines.add(String.format("%-48s # %s", "\"" + gun.getKey() + "\",", describe(gun.getKey(), gun.getValue())));
            }
            lines.add("");
        }

        Path file = LorviLor.configFolder().resolve(FILE_NAME);
        try {
            // Creates the config folder if it is missing, since Files.write does not create parent
            // directories. With no open options, Files.write creates the file or truncates an
            // existing one.
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LorviLor.LOGGER.warn("Could not write {}", file, e);
        }
    }

    /**
     * Produces "type -> profile", then optional " (override)", ", explosive" and a feed trait,
     * then the allowed or excluded verdict, and finally the rating text. A null type is shown as
     * "?".
     */
    private static String describe(ResourceLocation id, CommonGunIndex index) {
        StringBuilder sb = new StringBuilder();
        String type = index.getType() == null ? "?" : index.getType().toLowerCase(Locale.ROOT);
        sb.append(type).append(" -> ");

        CombatProfile profile = TaczGuns.profile(id, index);
        sb.append(profile.name());
        if (profile.overridden()) sb.append(" (override)");
        if (profile.isExplosive()) sb.append(", explosive");

        GunData data = index.getGunData();
        // Feed traits are only reported when both gun data and reload data exist. Any feed type
        // other than inventory or fuel adds nothing.
        if (data != null && data.getReloadData() != null) {
            FeedType feed = data.getReloadData().getType();
            if (feed == FeedType.INVENTORY) {
                sb.append(", fires from inventory");
            } else if (feed == FeedType.FUEL) {
                sb.append(", uses fuel");
            }
        }

        String reason = GunEquipper.exclusionReason(id, index);
        sb.append(reason == null ? ", allowed" : ", excluded (" + reason + ")");
        GunRatings.Rating rating = GunRatings.rating(id);
        // Melee-counted guns get different wording. Either way the rating's own reason text is
        // appended as-is.
        sb.append(rating.melee() ? ", rating: counts as melee, " + rating.reason()
                : ", rating " + rating.reason());
        return sb.toString();
    }
}
