// Stand-in for Minecraft's client (not the real class): the client of the host's player, running in the server's process.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import java.net.URL;
import java.util.Optional;
import java.util.List;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    private ClientPacketListener connection;
    private final Window window = new Window(427, 240);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    /** The resources are the files under assets/ on the classpath (the mod's jar and the stand-ins). */
    private final ResourceManager resourceManager = id -> {
        URL url = Minecraft.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    };
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private EntityRenderDispatcher entityRenderDispatcher;
    private volatile boolean running = true;

    /** The host creates the one client (before posting the client mod-bus events, which register into it). */
    public Minecraft() {
        instance = this;
        RenderSystem.initRenderThread();
    }

    /** Null until the host has created the client (a server-only run has none). */
    public static Minecraft getInstance() {
        return instance;
    }

    // ---- the host's entry points ----

    /** Joins as the host's player: a client level over its server level, a mirrored LocalPlayer, game mode and connection. */
    public void login(ServerPlayer serverPlayer) {
        level = new ClientLevel(serverPlayer.serverLevel());
        connection = new ClientPacketListener(this);
        player = new LocalPlayer(level, serverPlayer);
        gameMode = new MultiPlayerGameMode(this);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, player));
    }

    /** Leaves the server: closes the open screen while still connected, then posts LoggingOut and drops the world. */
    public void logout() {
        if (player == null) return;
        setScreen(null);
        runTasks();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player));
        player = null;
        level = null;
        gameMode = null;
        connection = null;
    }

    /** One client tick: queued tasks first, then the player mirror and the open screen. */
    public void tick() {
        runTasks();
        if (player != null) player.mirror();
        if (screen != null) screen.tick();
    }

    /** Runs every queued task (packet handlers, execute calls), including ones queued while running, then a frame (its event; drawing is inert). */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post());
    }

    public boolean isRunning() {
        return running;
    }

    /** F3+T: every registered listener reloads, one after the other, on this thread. */
    public void reloadResourcePacks() {
        for (PreparableReloadListener listener : reloadListeners) listener.reload(resourceManager, Runnable::run, Runnable::run).join();
    }

    public List<PreparableReloadListener> reloadListeners() {
        return reloadListeners;
    }

    // ---- the game's members ----

    public void setScreen(Screen next) {
        if (next == null && level == null) next = new TitleScreen();
        Screen old = screen;
        if (next != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(old, next);
            if (NeoForge.EVENT_BUS.post(opening).isCanceled()) return;
            next = opening.getNewScreen();
        }
        if (old != null && next != old) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public void stop() {
        running = false;
    }

    /** Queues the task for the client thread; the host runs the queue (see runTasks). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textureManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public ItemRenderer getItemRenderer() { return itemRenderer; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public ClientPacketListener getConnection() { return connection; }

    /** No loading overlay is ever shown here. */
    public Overlay getOverlay() { return null; }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        if (entityRenderDispatcher == null) entityRenderDispatcher = new EntityRenderDispatcher();
        return entityRenderDispatcher;
    }
}
