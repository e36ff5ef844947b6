/*
 * Runs a loopback HTTP server for a browser settings page while the client is connected, and
 * answers each request from one of three places: game data read on the client thread, the player's
 * own client config, or the connected server through packets. open starts or reuses the server and
 * hands out a token-bearing URL, accept screens each request head, and handle routes it by path.
 * Server calls are split into parts and tagged with an id kept in PENDING; receive completes them
 * as the reply parts arrive, while the HTTP thread blocks on the future. stop, run on logout,
 * drops the server, token, waiting calls and image caches, so the next open issues a fresh token.
 */
package dev.lorvilor.client.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.lorvilor.LorviLor;
import dev.lorvilor.client.ClientConfig;
import dev.lorvilor.factions.FactionBanners;
import dev.lorvilor.factions.FactionWeapons;
import dev.lorvilor.network.WebOpenPayload;
import dev.lorvilor.network.WebRequestPayload;
import dev.lorvilor.network.WebResponsePayload;
import dev.lorvilor.platform.Compat;
import dev.lorvilor.platform.Ids;
import dev.lorvilor.platform.Net;
import dev.lorvilor.web.SettingsData;
import dev.lorvilor.web.WebData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Browser-based settings. A command opens a page in the player's own browser,
 * served by a local, token-protected HTTP server on 127.0.0.1. The browser talks
 * to the local page for images, translations, registry data and the player's own
 * client config, and through it to the server for the server-side config.
 */
public final class WebBridge {

    /** Leaves HTML characters in the JSON unescaped. */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * How long forward blocks an HTTP thread waiting for the server's reply before answering 504.
     */
    private static final long SERVER_TIMEOUT_MS = 20_000L;
    /**
     * Limit for every wait on the client thread in onMainThreadValue, and for the item icon draw
     * in itemIcon.
     */
    private static final long MAIN_THREAD_TIMEOUT_MS = 10_000L;
    /**
     * Minimum gap between two browser launches by open; the chat link is still sent inside the
     * gap.
     */
    private static final long OPEN_COOLDOWN_MS = 5_000L;
    /**
     * Cap on the number of key elements a single lang request looks at.
     */
    private static final int MAX_LANG_KEYS = 4_000;

    /** Classpath folder of the bundled page files. */
    private static final String WEB_FOLDER = "/assets/lorvilor/web/";

    /**
     * Paths that are served without the token, each mapped to a file under WEB_FOLDER; any path
     * missing from this map needs the token in both accept and handle. "/" and "/index.html" serve
     * the same file.
     */
    private static final Map<String, String> PAGES = Map.of(
            "/", "index.html",
            "/index.html", "index.html",
            "/app.js", "app.js",
            "/app.css", "app.css");

    /**
     * Null before the first open and after stop; it is volatile because HTTP threads read it in
     * accept and handle while start and stop replace it.
     */
    private static volatile LocalHttpServer server;

    /** Required on every API request so no other tool on the player's PC can drive the page. */
    private static volatile String token;

    /** Name of the opened server for the page header. */
    private static volatile String title = "";

    /** Throttles opening the browser. */
    private static long lastOpen;

    /**
     * Ids for server calls, starting at 1; getAndIncrement gives each forward a distinct id even
     * when several HTTP threads forward at once, so receive can match the replies.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /** Request id to the completion of the page call currently waiting for the server. */
    private static final Map<Integer, Pending> PENDING = new ConcurrentHashMap<>();
    /** Image key (such as "item:id") to PNG bytes, or empty when there is no such texture. Cleared on disconnect. */
    private static final Map<String, Optional<byte[]>> IMAGES = new ConcurrentHashMap<>();

    /**
     * Source of the session token bytes created in start.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One page call to the server, with its answer's parts as they arrive. */
    private static final class Pending {
        /**
         * Completed with the unpacked JSON reply by receive, or exceptionally by stop or by
         * forward when the connection is gone at send time; forward blocks on it.
         */
        private final CompletableFuture<String> future = new CompletableFuture<>();
        /**
         * Created on the first reply part and replaced whenever a part announces a different
         * total, which discards the parts collected so far.
         */
        private WebData.Assembly assembly;
    }

    /**
     * Loader used by image; a null result means there is no such image and is cached as empty.
     */
    private interface ImageSource {
        byte[] load() throws Exception;
    }

    /**
     * Only static members; no instances.
     */
    private WebBridge() {}

    // ---- Client entry ----

    /** Opens the local server's address for this session and tells the player where the page is. */
    public static void open(WebOpenPayload payload) {
        // Set before start so that status reports this server's name even when the local server
        // was already running.
        title = payload.server();

        Minecraft mc = Minecraft.getInstance();
        final String url;
        try {
            // start reuses a running server and an existing token, so repeated opens in one
            // session produce the same URL.
            url = start();
        } catch (IOException e) {
            LorviLor.LOGGER.error("[Web] Could not start the local web server", e);
            chat(Component.literal("Could not start the settings page: " + e.getMessage()).withStyle(ChatFormatting.RED));
            return;
        }

        // The browser is launched at most once per OPEN_COOLDOWN_MS. For example, an open at t=0
        // launches it, one at t=3000 only posts the chat link, and one at t=5000 launches it
        // again. lastOpen starts at 0, so the first call always launches.
        long now = System.currentTimeMillis();
        if (now - lastOpen >= OPEN_COOLDOWN_MS) {
            lastOpen = now;
            Util.getPlatform().openUri(url);
        }
        chat(Component.literal("Settings opened in your browser. ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal("[Open again]").withStyle(style -> style.withColor(ChatFormatting.AQUA).withUnderlined(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("Only works on this PC while you are on this server."))))));
        // chat shows nothing without a player, so the URL is written to the log instead.
        if (mc.player == null) {
            LorviLor.LOGGER.info("[Web] Settings page: {}", url);
        }
    }

    /** The server's answer to a page call, reassembled from its parts; the page call then completes. */
    public static void receive(WebResponsePayload payload) {
        // Parts for ids that timed out, already completed or were cleared by stop are ignored.
        Pending pending = PENDING.get(payload.id());
        if (pending == null) {
            return;
        }
        // Clamps the announced part count into 1..WebData.MAX_PARTS: a count of 0 becomes 1, and
        // anything above the cap becomes the cap.
        int parts = Math.max(1, Math.min(payload.parts(), WebData.MAX_PARTS));
        if (pending.assembly == null || pending.assembly.count() != parts) {
            pending.assembly = new WebData.Assembly(parts);
        }
        // Once add reports the assembly as complete, the entry is removed first so that later
        // parts with this id are ignored. The joined bytes are then unpacked; an unpack failure
        // fails the future, which forward answers with 503.
        if (pending.assembly.add(payload.part(), payload.data())) {
            PENDING.remove(payload.id());
            try {
                pending.future.complete(WebData.unpack(pending.assembly.join()));
            } catch (IOException e) {
                pending.future.completeExceptionally(e);
            }
        }
    }

    /**
     * Runs after every rendered frame; itemIcon waits up to MAIN_THREAD_TIMEOUT_MS for this work,
     * so when no frames are rendered the icons fall back to plain textures.
     */
    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Post event) {
        // The item icons asked for by /icon/item are drawn on the render thread, each frame.
        ItemIcons.work();
    }

    /**
     * Logging out ends the session, so the old link stops working.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        stop();
    }

    // ---- Local server ----

    private static synchronized String start() throws IOException {
        // A new server is created only when there is none or the old one has stopped. Both handler
        // hooks call the static methods, which read the current server and token fields on every
        // request.
        if (server == null || !server.running()) {
            server = new LocalHttpServer(new LocalHttpServer.Handler() {
                @Override
                public LocalHttpServer.Response handle(LocalHttpServer.Request request) throws Exception {
                    return WebBridge.handle(request);
                }

                @Override
                public boolean accept(LocalHttpServer.Request head) {
                    return WebBridge.accept(head);
                }
            });
            LorviLor.LOGGER.info("[Web] Local settings page on 127.0.0.1:{}", server.port());
        }
        // The token survives a server restart within a session, and only stop clears it. 24 random
        // bytes give a 48-character hex string.
        if (token == null) {
            byte[] random = new byte[24];
            RANDOM.nextBytes(random);
            token = HexFormat.of().formatHex(random);
        }
        // The token travels as the t query parameter; tokenOk also accepts it in a header.
        return "http://127.0.0.1:" + server.port() + "/?t=" + token;
    }

    /** Closes the server; called when the player logs out so the page stops working. */
    public static synchronized void stop() {
        // Synchronized with start, so a logout cannot interleave with a server being created.
        if (server != null) {
            server.stop();
            server = null;
        }
        // With the token cleared, accept rejects, and handle answers 503 for, any request still in
        // flight.
        token = null;
        // Fails every waiting forward so its HTTP thread answers 503 at once instead of running
        // out SERVER_TIMEOUT_MS.
        for (Pending pending : PENDING.values()) {
            pending.future.completeExceptionally(new IllegalStateException("Disconnected"));
        }
        PENDING.clear();
        // Images and drawn icons are cached only per session, since the next server may register
        // different items and textures.
        IMAGES.clear();
        ItemIcons.clear();
    }

    /** Shows a message with the mod's prefix; does nothing without a player. */
    private static void chat(Component text) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal("[Armed Mobs] ").withStyle(ChatFormatting.GOLD)
                    .append(text), false);
        }
    }

    /**
     * Rejects unwanted traffic before it is handled: a Host other than the local
     * address, a foreign Origin, or a non-page path without the session token.
     */
    private static boolean accept(LocalHttpServer.Request head) {
        // Both fields are read once into locals, so a concurrent stop cannot null them between the
        // checks below.
        LocalHttpServer current = server;
        String key = token;
        if (current == null || key == null) {
            return false;
        }
        String host = head.header("host");
        if (host == null || !(host.equals("127.0.0.1:" + current.port()) || host.equals("localhost:" + current.port()))) {
            return false;
        }
        String origin = head.header("origin");
        if (origin != null && !origin.equals("http://" + host)) {
            return false;
        }
        // Page paths pass without the token; every other path must carry it.
        return PAGES.containsKey(head.path()) || tokenOk(head, key);
    }

    /**
     * The host, origin and token checks are repeated because the fields can change between accept
     * and handle; a session that has ended gets a 503 with instructions instead of a bare refusal.
     */
    private static LocalHttpServer.Response handle(LocalHttpServer.Request request) throws Exception {
        LocalHttpServer current = server;
        String key = token;
        if (current == null || key == null) {
            return error(503, "The settings session has ended. Run /armedmobs settings again.");
        }
        String host = request.header("host");
        if (host == null || !(host.equals("127.0.0.1:" + current.port()) || host.equals("localhost:" + current.port()))) {
            return LocalHttpServer.Response.text(403, "Forbidden");
        }
        String origin = request.header("origin");
        if (origin != null && !origin.equals("http://" + host)) {
            return LocalHttpServer.Response.text(403, "Forbidden");
        }

        // Page files answer only GET; any other method gets 405.
        String page = PAGES.get(request.path());
        if (page != null) {
            // Page files are served without the token; everything below needs it.
            return "GET".equals(request.method()) ? file(page) : LocalHttpServer.Response.text(405, "Method not allowed");
        }
        if (!tokenOk(request, key)) {
            return error(403, "This link is no longer valid. Run /armedmobs settings again.");
        }

        // Routes by path alone. Settings reads on GET and saves on POST, while lang and the server
        // call accept only POST. Each icon route prefixes its cache key with its kind, so an item
        // and a painting with the same id do not collide in IMAGES.
        return switch (request.path()) {
            case "/api/local/status" -> status();
            case "/api/local/registry" -> onMainThread(WebBridge::registry);
            case "/api/local/settings" -> "POST".equals(request.method()) ? saveLocalSettings(request) : onMainThread(WebBridge::localSettings);
            case "/api/local/lang" -> "POST".equals(request.method()) ? lang(request) : LocalHttpServer.Response.text(405, "Method not allowed");
            case "/api/server" -> "POST".equals(request.method()) ? forward(request) : LocalHttpServer.Response.text(405, "Method not allowed");
            case "/icon/item" -> image("item:" + request.param("id"), () -> itemIcon(request.param("id")));
            case "/icon/egg" -> image("egg:" + request.param("part"), () -> eggTexture(request.param("part")));
            case "/icon/banner" -> image("banner:" + request.param("asset"), () -> bannerTexture(request.param("asset")));
            case "/icon/painting" -> image("painting:" + request.param("id"), () -> FactionBanners.builtinPainting(request.param("id")));
            default -> LocalHttpServer.Response.text(404, "Not found");
        };
    }

    /**
     * The x-amw-token header takes precedence; the t query parameter is used only when the header
     * is absent. MessageDigest.isEqual compares the byte arrays without stopping at the first
     * differing byte.
     */
    private static boolean tokenOk(LocalHttpServer.Request request, String key) {
        String given = request.header("x-amw-token");
        if (given == null) {
            given = request.param("t");
        }
        return given != null && MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The page file is looked up on the classpath first, then through the game's resource manager
     * as lorvilor:web/<name>.
     */
    private static LocalHttpServer.Response file(String name) throws IOException {
        byte[] data;
        try (InputStream in = WebBridge.class.getResourceAsStream(WEB_FOLDER + name)) {
            data = in == null ? null : in.readAllBytes();
        }
        if (data == null) {
            // Falls back to the game's resource manager.
            data = read(Ids.of("lorvilor", "web/" + name));
        }
        if (data == null) {
            return LocalHttpServer.Response.text(404, "Missing " + name);
        }
        // The content type follows the file extension; any other extension is sent as raw bytes.
        String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".js") ? "application/javascript; charset=utf-8"
                : name.endsWith(".css") ? "text/css; charset=utf-8"
                : "application/octet-stream";
        return new LocalHttpServer.Response(200, type, data);
    }

    /**
     * Reads connection and player state on the client thread; connected is true only when both a
     * connection and a player exist.
     */
    private static LocalHttpServer.Response status() throws Exception {
        return onMainThread(() -> {
            Minecraft mc = Minecraft.getInstance();
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.addProperty("connected", mc.getConnection() != null && mc.player != null);
            out.addProperty("server", title);
            out.addProperty("player", mc.player == null ? "" : mc.player.getGameProfile().getName());
            return out;
        });
    }

    // ---- Page call to the server ----

    private static LocalHttpServer.Response forward(LocalHttpServer.Request request) {
        // The body must parse as a JSON object, or the call gets 400. action defaults to "" and
        // data to an empty object.
        JsonObject body;
        try {
            body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(400, "Invalid request.");
        }
        String action = body.has("action") ? body.get("action").getAsString() : "";
        JsonElement data = body.has("data") ? body.get("data") : new JsonObject();

        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) {
            return error(503, "Not connected to a server.");
        }

        // The entry is registered before any packet is sent, so even a very fast reply finds it.
        int id = NEXT_ID.getAndIncrement();
        Pending pending = new Pending();
        PENDING.put(id, pending);

        final List<byte[]> parts;
        try {
            // The data is serialized, packed and split into parts. A refusal from WebData arrives
            // as IllegalArgumentException; it is answered with 400 and its message, after the
            // entry is removed.
            parts = WebData.split(WebData.pack(GSON.toJson(data)));
        } catch (IllegalArgumentException e) {
            PENDING.remove(id);
            return error(400, e.getMessage());
        }

        // Packets are sent from the client thread. If the connection dropped in the meantime, the
        // future fails and the caller gets 503. Every part carries the id, the action, its index
        // and the total count.
        mc.execute(() -> {
            if (mc.getConnection() == null) {
                pending.future.completeExceptionally(new IllegalStateException("Disconnected"));
                return;
            }
            for (int i = 0; i < parts.size(); i++) {
                Net.sendToServer(new WebRequestPayload(id, action, i, parts.size(), parts.get(i)));
            }
        });

        try {
            // The reply string is passed through unchanged as the JSON body.
            return LocalHttpServer.Response.json(200, pending.future.get(SERVER_TIMEOUT_MS, TimeUnit.MILLISECONDS));
        } catch (TimeoutException e) {
            // Removing the entry makes receive ignore a reply that arrives late.
            PENDING.remove(id);
            return error(504, "The server did not answer in time.");
        } catch (ExecutionException e) {
            return error(503, "Not connected to the server any more.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return error(503, "Interrupted.");
        }
    }

    // ---- Registry snapshot for selectors ----

    /**
     * Everything the selectors need: mob-like entities with spawn egg colors, entity tags,
     * blocks, weapons, armor, item tags, banner patterns, dyes and built-in paintings,
     * read from the live registries.
     */
    private static JsonObject registry() {
        // Runs on the client thread through onMainThread.
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);

        JsonArray entities = new JsonArray();
        // The player type is skipped. An entity type is kept when it has default attributes or its
        // category is not MISC, so a MISC type that has attributes is still listed.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (type == EntityType.PLAYER) {
                continue;
            }
            boolean mobLike = DefaultAttributes.hasSupplier(type) || type.getCategory() != MobCategory.MISC;
            if (!mobLike) {
                continue;
            }
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            JsonObject e = new JsonObject();
            e.addProperty("id", id.toString());
            e.addProperty("name", type.getDescription().getString());
            // The egg array is [getColor(0), getColor(1)]. The page can tint the base and overlay
            // egg textures served by /icon/egg with these values.
            SpawnEggItem egg = SpawnEggItem.byId(type);
            if (egg != null) {
                JsonArray colors = new JsonArray();
                colors.add(egg.getColor(0));
                colors.add(egg.getColor(1));
                e.add("egg", colors);
            }
            entities.add(e);
        }
        out.add("entities", entities);

        JsonArray tags = new JsonArray();
        // Tag names are sorted alphabetically; the entity and block order follows registry
        // iteration.
        BuiltInRegistries.ENTITY_TYPE.getTagNames()
                .map(tag -> tag.location().toString()).sorted().forEach(tags::add);
        out.add("tags", tags);

        JsonArray blocks = new JsonArray();
        for (Block block : BuiltInRegistries.BLOCK) {
            if (block.asItem() == Items.AIR) {
                continue; // no item form
            }
            JsonObject b = new JsonObject();
            b.addProperty("id", BuiltInRegistries.BLOCK.getKey(block).toString());
            b.addProperty("name", block.getName().getString());
            blocks.add(b);
        }
        out.add("blocks", blocks);

        JsonArray weapons = new JsonArray();
        for (Item item : BuiltInRegistries.ITEM) {
            // One stack per item serves both the weapon test and the display name.
            ItemStack probe = new ItemStack(item);
            if (item == Items.AIR || !FactionWeapons.looksLikeWeapon(probe)) {
                continue;
            }
            JsonObject w = new JsonObject();
            w.addProperty("id", BuiltInRegistries.ITEM.getKey(item).toString());
            w.addProperty("name", probe.getHoverName().getString());
            weapons.add(w);
        }
        out.add("weapons", weapons);

        JsonArray armor = new JsonArray();
        for (Item item : BuiltInRegistries.ITEM) {
            // Armor is any Equipable whose slot is head, chest, legs or feet; items for other
            // slots are skipped.
            if (!(item instanceof Equipable equipable)) {
                continue;
            }
            EquipmentSlot slot = equipable.getEquipmentSlot();
            if (slot != EquipmentSlot.HEAD && slot != EquipmentSlot.CHEST
                    && slot != EquipmentSlot.LEGS && slot != EquipmentSlot.FEET) {
                continue;
            }
            JsonObject a = new JsonObject();
            a.addProperty("id", BuiltInRegistries.ITEM.getKey(item).toString());
            a.addProperty("name", new ItemStack(item).getHoverName().getString());
            a.addProperty("slot", slot.getName());
            armor.add(a);
        }
        out.add("armor", armor);

        JsonArray itemTags = new JsonArray();
        BuiltInRegistries.ITEM.getTagNames()
                .map(tag -> tag.location().toString()).sorted().forEach(itemTags::add);
        out.add("itemTags", itemTags);

        // Banner pattern picker; skips the minecraft:base layer.
        JsonArray banners = new JsonArray();
        // Registry access is taken from the level, else from the connection; with neither, the
        // pattern list is sent empty.
        RegistryAccess registryAccess = Minecraft.getInstance().level != null
                ? Minecraft.getInstance().level.registryAccess()
                : Minecraft.getInstance().getConnection() != null
                        ? Minecraft.getInstance().getConnection().registryAccess() : null;
        if (registryAccess != null) {
            // If white translates to "White", a label "White Stripe" becomes "Stripe". Labels that
            // do not start with the prefix are kept whole.
            String prefix = Component.translatable("color.minecraft.white").getString() + " ";
            for (FactionBanners.PatternInfo pattern : Compat.bannerPatterns(registryAccess)) {
                if (pattern.id().equals(Ids.of("minecraft", "base"))) {
                    continue;
                }
                // Uses the white variant's label with its leading colour name stripped.
                String named = Component.translatable(pattern.translationKey() + ".white").getString();
                JsonObject b = new JsonObject();
                b.addProperty("id", pattern.id().toString());
                b.addProperty("name", named.startsWith(prefix) ? named.substring(prefix.length()) : named);
                b.addProperty("asset", pattern.asset().toString());
                banners.add(b);
            }
        }
        out.add("bannerPatterns", banners);

        JsonArray dyes = new JsonArray();
        for (DyeColor color : DyeColor.values()) {
            JsonObject d = new JsonObject();
            d.addProperty("id", color.getName());
            d.addProperty("name", Component.translatable("color.minecraft." + color.getName()).getString());
            // The mask keeps the low 24 bits and drops any alpha: 0xFFF9FFFE becomes 0xF9FFFE.
            d.addProperty("rgb", Compat.dyeRgb(color) & 0xFFFFFF);
            dyes.add(d);
        }
        out.add("dyes", dyes);

        JsonArray paintings = new JsonArray();
        // Sent as-is from the shared FactionBanners list.
        FactionBanners.BUILTIN_PAINTINGS.forEach(paintings::add);
        out.add("builtinPaintings", paintings);

        return out;
    }

    // ---- Client config belongs to the player, not the server ----

    private static SettingsData.ConfigFile clientFile() {
        // Built fresh on each call; the name "client" is also the key used in saveLocalSettings'
        // map for apply.
        return new SettingsData.ConfigFile("client", "client.toml", ClientConfig.SPEC, null);
    }

    /**
     * Returns the same ok/files shape as the server's settings reply, with one file entry.
     */
    private static JsonObject localSettings() {
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        JsonArray files = new JsonArray();
        files.add(SettingsData.dump(clientFile()));
        out.add("files", files);
        return out;
    }

    private static LocalHttpServer.Response saveLocalSettings(LocalHttpServer.Request request) throws Exception {
        JsonObject body;
        try {
            body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
        } catch (RuntimeException e) {
            return error(400, "Invalid request.");
        }
        // A missing or non-array changes field means no changes. force is true only when it is a
        // JSON primitive that reads as true.
        JsonArray changes = body.has("changes") && body.get("changes").isJsonArray()
                ? body.getAsJsonArray("changes") : new JsonArray();
        boolean force = body.has("force") && body.get("force").isJsonPrimitive()
                && body.get("force").getAsBoolean();
        return onMainThread(() -> {
            List<String> changed = new ArrayList<>();
            // apply runs on the client thread and collects a description of each applied change in
            // changed. These are logged even when the result reports failure.
            JsonObject out = SettingsData.apply(Map.of("client", clientFile()), changes, force, changed);
            if (!changed.isEmpty()) {
                LorviLor.LOGGER.info("[Web] Client settings changed with the settings page: {}", String.join("; ", changed));
            }
            // A failed result goes back unchanged; a successful one is replaced by a fresh dump
            // plus the number of changes.
            if (!out.get("ok").getAsBoolean()) {
                return out;
            }
            JsonObject fresh = localSettings();
            fresh.addProperty("changed", changed.size());
            return fresh;
        });
    }

    // ---- Translations ----

    /** Translates the requested keys of this mod in the player's current language. */
    private static LocalHttpServer.Response lang(LocalHttpServer.Request request) throws Exception {
        JsonArray keys;
        try {
            JsonObject body = JsonParser.parseString(request.bodyText()).getAsJsonObject();
            // A missing or non-array keys field gives an empty result rather than an error.
            keys = body.has("keys") && body.get("keys").isJsonArray() ? body.getAsJsonArray("keys") : new JsonArray();
        } catch (RuntimeException e) {
            return error(400, "Invalid request.");
        }
        return onMainThread(() -> {
            Language language = Language.getInstance();
            JsonObject texts = new JsonObject();
            int served = 0;
            for (JsonElement keyElement : keys) {
                // served counts every element, including skipped ones, so only the first 4000
                // elements are examined and any later ones are ignored.
                if (++served > MAX_LANG_KEYS) {
                    break;
                }
                // Null or non-primitive elements become "" and fail the prefix test. Keys unknown
                // to the current language are left out, not echoed back.
                String key = keyElement == null || !keyElement.isJsonPrimitive() ? "" : keyElement.getAsString();
                // Only this mod's own keys are returned.
                if (key.startsWith("lorvilor.") && language.has(key)) {
                    texts.addProperty(key, language.getOrDefault(key));
                }
            }
            JsonObject out = new JsonObject();
            out.addProperty("ok", true);
            out.add("texts", texts);
            return out;
        });
    }

    // ---- Textures for canvas drawing ----

    /**
     * Loads an image on demand and serves it from a cache. Every texture served is
     * one the local client has itself; nothing is fetched from the internet.
     */
    private static LocalHttpServer.Response image(String key, ImageSource source) throws Exception {
        // A null from the loader is cached as empty, so a missing image answers 404 without
        // loading again until stop clears the cache. A loader that throws caches nothing.
        Optional<byte[]> bytes = IMAGES.get(key);
        if (bytes == null) {
            bytes = Optional.ofNullable(source.load());
            IMAGES.put(key, bytes);
        }
        return bytes.map(png -> new LocalHttpServer.Response(200, "image/png", png))
                .orElseGet(() -> LocalHttpServer.Response.text(404, "No image"));
    }

    /** The item as ItemIcons draws it, tried first; its texture when it can't be drawn. */
    private static byte[] itemIcon(String id) throws Exception {
        // An unparseable or null id skips the draw, and itemTexture then returns null as well,
        // which gives a 404.
        ResourceLocation key = id == null ? null : ResourceLocation.tryParse(id);
        try {
            ItemIcons.Result drawn = key == null ? null : ItemIcons.request(() -> new ItemStack(BuiltInRegistries.ITEM.get(key)))
                    .get(MAIN_THREAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // A draw without pixels, or a PNG encode that yields null, also falls through to the
            // texture.
            byte[] png = drawn == null || drawn.pixels() == null ? null : ItemIcons.png(drawn.pixels());
            if (png != null) {
                return png;
            }
        } catch (TimeoutException | ExecutionException e) {
            // No frame drew it in time (or the session ended): the texture below.
        }
        return itemTexture(id);
    }

    /** Reads the texture of the item model's particle sprite. */
    private static byte[] itemTexture(String id) throws Exception {
        ResourceLocation key = id == null ? null : ResourceLocation.tryParse(id);
        if (key == null) {
            return null;
        }

        // The model lookup runs on the client thread. Ids not in the item registry resolve to air
        // there, which gives no image.
        final ResourceLocation texture = onMainThreadValue(() -> {
            Item item = BuiltInRegistries.ITEM.get(key);
            if (item == Items.AIR) {
                return null;
            }
            Minecraft mc = Minecraft.getInstance();
            TextureAtlasSprite sprite = mc.getItemRenderer()
                    .getModel(new ItemStack(item), mc.level, null, 0)
                    .getParticleIcon();
            // The sprite name is turned into a texture path: a sprite named minecraft:item/stick
            // reads minecraft:textures/item/stick.png.
            ResourceLocation name = sprite.contents().name();
            return Ids.of(name.getNamespace(), "textures/" + name.getPath() + ".png");
        });
        return texture == null ? null : read(texture);
    }

    /** Banner-pattern texture; read straight from the asset path. */
    private static byte[] bannerTexture(String asset) throws IOException {
        ResourceLocation key = asset == null ? null : ResourceLocation.tryParse(asset);
        // A null or unparseable asset, or a path containing "..", gives no image. For example,
        // minecraft:stripe reads minecraft:textures/entity/banner/stripe.png.
        if (key == null || key.getPath().contains("..")) {
            return null;
        }
        return read(Ids.of(key.getNamespace(), "textures/entity/banner/" + key.getPath() + ".png"));
    }

    /** Returns the spawn egg overlay texture for "overlay", otherwise the base layer. */
    private static byte[] eggTexture(String part) throws IOException {
        // Any part other than "overlay", including null, serves the base egg texture.
        String name = "overlay".equals(part) ? "spawn_egg_overlay" : "spawn_egg";
        return read(Ids.of("minecraft", "textures/item/" + name + ".png"));
    }

    /**
     * Returns null when the resource manager has no such resource, which image turns into a cached
     * 404.
     */
    private static byte[] read(ResourceLocation texture) throws IOException {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(texture);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream in = resource.get().open()) {
            return in.readAllBytes();
        }
    }

    /** Runs a main-thread task (registry, config, etc.) and wraps its result as a JSON response. */
    private static LocalHttpServer.Response onMainThread(MainThreadTask<JsonObject> task) throws Exception {
        // The task's JSON is always sent with status 200; a task that reports failure does so
        // through its own ok field.
        return LocalHttpServer.Response.json(200, GSON.toJson(onMainThreadValue(task)));
    }

    /** Runs a main-thread task (textures, resource manager) and waits synchronously. */
    private static <T> T onMainThreadValue(MainThreadTask<T> task) throws Exception {
        // The task is queued on the client thread. A RuntimeException fails the future and reaches
        // the caller as ExecutionException. If the task has not finished within
        // MAIN_THREAD_TIMEOUT_MS, TimeoutException is thrown from get.
        CompletableFuture<T> future = new CompletableFuture<>();
        Minecraft.getInstance().execute(() -> {
            try {
                future.complete(task.run());
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future.get(MAIN_THREAD_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * A task run on the client thread through onMainThreadValue.
     */
    private interface MainThreadTask<T> {
        T run();
    }

    /**
     * Error bodies look like {"ok":false,"error":message}, matching the ok field that success
     * bodies carry.
     */
    private static LocalHttpServer.Response error(int status, String message) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", false);
        out.addProperty("error", message);
        return LocalHttpServer.Response.json(status, GSON.toJson(out));
    }
}
