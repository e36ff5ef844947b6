package dev.lorvilor.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.lorvilor.LorviLor;
import dev.lorvilor.platform.Ids;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;

/**
 * Client-side skins for Armed Guards. Skins come from PNG files in the "skins" folder of the
 * mod's config folder, so new skins are added by dropping a file in. Every guard keeps the same
 * skin, picked from its UUID.
 */
public final class GuardSkins {

    /** One loaded skin: its texture and whether it uses slim arms. */
    public record Skin(ResourceLocation texture, boolean slim) {}

    public static final Skin DEFAULT = new Skin(Ids.of("lorvilor", "textures/entity/guard/default.png"), false);

    /** Resource reloads (F3+T) release the dynamic textures and clear this cache. */
    public static final ResourceManagerReloadListener RELOAD = manager -> invalidate();

    private static final String README =
            "Armed Guard skins (Armed Mobs Warfare)\n"
                    + "\n"
                    + "Put normal Minecraft player skins here (PNG, 64x64).\n"
                    + "Every Armed Guard picks one of them and keeps it.\n"
                    + "File name ends with _slim (e.g. medic_slim.png) = slim arms (Alex model).\n"
                    + "Press F3+T in game to reload this folder.\n"
                    + "Empty folder = built-in default skin.\n"
                    + "\n"
                    + "Skins are only read on this computer. Players without these files see the default skin.\n";

    /**
     * Null means not loaded yet, and the next of() loads it. An empty list means loaded with no
     * usable skin.
     */
    private static List<Skin> skins;

    private GuardSkins() {
    }

    /** The guard's skin, stable per entity. With no PNGs: the built-in default skin. */
    public static Skin of(Entity guard) {
        if (skins == null) load();
        if (skins.isEmpty()) return DEFAULT;
        // floorMod keeps the index non-negative for negative hash codes: hash -7 with 3 skins
        // gives 2. Adding or removing a file can change which skin each guard gets.
        return skins.get(Math.floorMod(guard.getUUID().hashCode(), skins.size()));
    }

    public static void invalidate() {
        if (skins != null) {
            var textures = Minecraft.getInstance().getTextureManager();
            // Textures are released before the list is dropped, so reloads don't leave registered
            // textures behind.
            for (Skin skin : skins) textures.release(skin.texture());
        }
        skins = null;
    }

    private static void load() {
        // Set first, so any failure below leaves an empty list: guards use DEFAULT and no load is
        // retried until the next invalidate.
        skins = new ArrayList<>();
        Path folder = LorviLor.configFolder().resolve("skins");
        try {
            Files.createDirectories(folder);
            Path readme = folder.resolve("README.txt");
            // The README is written only when missing, so a user's edits survive.
            if (!Files.exists(readme)) Files.writeString(readme, README, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LorviLor.LOGGER.warn("Could not create guard skin folder {}", folder, e);
            return;
        }

        List<Path> files;
        try (Stream<Path> stream = Files.list(folder)) {
            files = stream.filter(p -> Files.isRegularFile(p)
                    && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                    .sorted().toList();
        } catch (IOException e) {
            LorviLor.LOGGER.warn("Could not list guard skins in {}", folder, e);
            return;
        }

        var textures = Minecraft.getInstance().getTextureManager();
        for (Path file : files) {
            // The files are user supplied. A broken file is skipped, never a broken client start.
            NativeImage image;
            try (InputStream in = Files.newInputStream(file)) {
                image = NativeImage.read(in);
            } catch (IOException | RuntimeException e) {
                LorviLor.LOGGER.warn("Guard skin {} is not a readable PNG, skipped", file.getFileName(), e);
                continue;
            }
            if (image.getWidth() != 64 || image.getHeight() != 64) {
                LorviLor.LOGGER.warn("Guard skin {} is {}x{}, only 64x64 skins are supported, skipped",
                        file.getFileName(), image.getWidth(), image.getHeight());
                // A rejected image is never handed to a texture, so it is closed here.
                image.close();
                continue;
            }
            String name = file.getFileName().toString();
            // Strips ".png". The suffix check ignores case, so "Medic_SLIM.PNG" gets slim arms.
            String base = name.substring(0, name.length() - 4).toLowerCase(Locale.ROOT);
            // The ids count accepted skins only: skipped files leave no gap (guard_skin/0,
            // guard_skin/1, ...).
            var id = Ids.of("lorvilor", "guard_skin/" + skins.size());
            textures.register(id, new DynamicTexture(image));
            skins.add(new Skin(id, base.endsWith("_slim")));
        }
        LorviLor.LOGGER.info("Loaded {} Armed Guard skin(s) from {}", skins.size(), folder);
    }
}
