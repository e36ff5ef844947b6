/*
 * Turns painting PNGs sent by the server into dynamic textures laid out for the flag box, kept per
 * faction id. receive may first clear everything, then checks the faction id and image size. It
 * copies the painting onto the front, a mirrored copy onto the back, and the edge pixels into the
 * side strips. It then registers the result under a fresh location and releases the texture it
 * replaced. BannerPaintingRenderer reads the map through any and texture; reset payloads and
 * logout empty it.
 */
package dev.lorvilor.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.lorvilor.LorviLor;
import dev.lorvilor.factions.FactionBanners;
import dev.lorvilor.network.BannerPaintingPayload;
import dev.lorvilor.platform.Ids;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client copy of the banner painting textures (see {@link BannerPaintingPayload}): factions
 * without a painting keep the vanilla banners. Each texture gets a running number in its
 * location, so a new painting of a faction replaces the old one.
 */
public final class BannerPaintings {
    /**
     * The faction id becomes part of the texture path, so only lowercase letters, digits and
     * underscores, 1 to 64 of them, are accepted.
     */
    private static final Pattern FACTION_ID = Pattern.compile("[a-z0-9_]{1,64}");
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();
    /**
     * Only ever counts up, so a new painting never reuses the location of a texture that was just
     * released.
     */
    private static int counter;

    private BannerPaintings() {}

    public static void receive(BannerPaintingPayload payload) {
        // The reset comes before the checks, so a reset payload with an empty PNG only clears all
        // paintings.
        if (payload.reset()) {
            clear();
        }
        // Without a reset, a rejected payload leaves the faction's current painting in place.
        if (payload.png().length == 0 || !FACTION_ID.matcher(payload.faction()).matches()) {
            return;
        }
        try (NativeImage source = NativeImage.read(payload.png())) {
            int width = source.getWidth();
            int height = source.getHeight();
            // Example: a valid 40x80 image gives scale 2 below and a 128x128 texture.
            if (!FactionBanners.validSize(width, height)) {
                return;
            }
            // The flag is 20 units wide in a 64-unit texture, so one unit becomes width / 20
            // pixels.
            int scale = width / 20;
            // The image is zero-filled, so any area not written below stays fully transparent.
            NativeImage texture = new NativeImage(64 * scale, 64 * scale, true);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int color = source.getPixelRGBA(x, y);
                    // With a box depth of 1, the front face starts one unit in from the left and
                    // one unit down.
                    texture.setPixelRGBA(scale + x, scale + y, color); // front
                    // The back face starts at 22 units (depth + width + depth). It is mirrored so
                    // the painting reads the right way from behind; at scale 1, x = 0 lands at u =
                    // 41.
                    texture.setPixelRGBA(22 * scale + (width - 1 - x), scale + y, color); // back, mirrored
                }
            }
            // Repeat the edge pixels into the side strips, so the flag's edges take the painting's
            // border colors.
            for (int b = 0; b < scale; b++) {
                // Left side strip (columns 0 to scale-1) repeats column 0; the right side strip at
                // 21 units repeats the last column.
                for (int y = 0; y < height; y++) {
                    texture.setPixelRGBA(b, scale + y, source.getPixelRGBA(0, y));
                    texture.setPixelRGBA(21 * scale + b, scale + y, source.getPixelRGBA(width - 1, y));
                }
                for (int x = 0; x < width; x++) {
                    // The top strip takes the first row; the bottom face, which the box layout
                    // puts beside the top one at 21 units, takes the last row.
                    texture.setPixelRGBA(scale + x, b, source.getPixelRGBA(x, 0));
                    texture.setPixelRGBA(21 * scale + x, b, source.getPixelRGBA(x, height - 1));
                }
            }
            // Example: the third painting for faction "north" gets
            // lorvilor:banner_painting/north_3.
            ResourceLocation id = Ids.of("lorvilor", "banner_painting/" + payload.faction() + "_" + (++counter));
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(texture));
            // The old texture is released only after its replacement is registered and mapped.
            ResourceLocation old = TEXTURES.put(payload.faction(), id);
            if (old != null) {
                Minecraft.getInstance().getTextureManager().release(old);
            }
        } catch (IOException | RuntimeException e) {
            // The vanilla flag remains.
            LorviLor.LOGGER.warn("[Banner] Could not read the painting of faction {}",
                    payload.faction(), e);
        }
    }

    /**
     * The isEmpty check saves a map lookup while no painting is loaded.
     */
    public static ResourceLocation texture(String faction) {
        return faction == null || TEXTURES.isEmpty() ? null : TEXTURES.get(faction);
    }

    public static boolean any() {
        return !TEXTURES.isEmpty();
    }

    /**
     * Every registered texture is released before the map forgets it; otherwise the texture
     * manager would keep it.
     */
    public static void clear() {
        for (ResourceLocation id : TEXTURES.values()) {
            Minecraft.getInstance().getTextureManager().release(id);
        }
        TEXTURES.clear();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear(); // the next server may send other paintings (or none at all)
    }
}
