// Host example (a stand-in for the game, not part of it): boots the mod on the stand-ins, then acts for the player from standard input.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ScreenDriver;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class Host {
    /** The optional mods' entry classes, constructed when the host setting counts the mod as installed. */
    private static final Map<String, String> OPTIONAL_ENTRIES = Map.of(
            "tacz", "com.tacz.guns.GunMod",
            "irons_spellbooks", "io.redspace.ironsspellbooks.IronsSpellbooks",
            "epicfight", "yesman.epicfight.main.EpicFightMod",
            "guardvillagers", "tallestegg.guardvillagers.GuardVillagers",
            "ftbteams", "dev.ftb.mods.ftbteams.FTBTeams",
            "ftbchunks", "dev.ftb.mods.ftbchunks.FTBChunks",
            "patchouli", "vazkii.patchouli.common.base.Patchouli");
    public static final String PLAYER = "Dev";

    public final MinecraftServer server;
    public final Minecraft client;
    public final ServerPlayer player;
    private boolean running = true;

    public static void main(String[] args) throws Exception {
        Host host = new Host();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        }, "host-input");
        reader.setDaemon(true);
        reader.start();
        while (host.running) {
            // Client tasks (also those from the web page's threads) run while the host waits for input.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null) host.run(line);
            else host.client.runTasks();
        }
        System.exit(0);
    }

    /** Boots the game with the mod: registration and setup, then the server with one op player on the title screen. */
    public Host() {
        Bootstrap.bootStrap();
        client = new Minecraft();
        ModLoader.loadMod("lorvilor", Dist.CLIENT, dev.lorvilor.LorviLor.class, dev.lorvilor.client.LorviLorClient.class);
        OPTIONAL_ENTRIES.forEach((id, entry) -> {
            if (!ModList.get().isLoaded(id)) return;
            try {
                ModLoader.loadMod(id, Dist.CLIENT, Class.forName(entry));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        ModLoader.postRegistration();
        ModLoader.postEvent(new FMLCommonSetupEvent());
        ModLoader.postEvent(new RegisterMenuScreensEvent());
        ModLoader.postEvent(new EntityRenderersEvent.RegisterRenderers());
        ModLoader.postEvent(new RegisterGuiLayersEvent());
        ModLoader.postEvent(new RegisterClientReloadListenersEvent());
        ModLoader.postEvent(new FMLClientSetupEvent());
        client.reloadResourcePacks();
        System.out.println("[host] mods: " + ModLoader.getMods().stream().map(m -> m.getModId()).toList());

        server = new MinecraftServer(FMLPaths.GAMEDIR.get(), 1L);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                net.minecraft.commands.Commands.CommandSelection.INTEGRATED, null));
        ServerLifecycleHooks.handleServerStarting(server);
        ServerLifecycleHooks.handleServerStarted(server);
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        player = login(PLAYER, true);
        client.setScreen(new TitleScreen());
        client.runTasks();
        System.out.println("[host] ready: " + PLAYER + " (id " + player.getId() + ") at " + player.blockPosition().toShortString());
    }

    /** Logs a player in at the world spawn, as an op or not. */
    public ServerPlayer login(String name, boolean op) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (op) server.getPlayerList().op(profile);
        ServerPlayer p = new ServerPlayer(server, server.overworld(), profile);
        server.getPlayerList().placeNewPlayer(p);
        // The host's own client has joined when the login event posts, so what the server sends on login reaches it.
        if (name.equals(PLAYER)) client.login(p);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        System.out.println("[host] " + name + " joined (id " + p.getId() + ")");
        return p;
    }

    /** One line of input, as the game's input would act on it. */
    public void run(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        System.out.println("> " + line);
        ServerPlayer actor = player;
        if (line.startsWith("as ")) {
            String[] parts = line.split("\\s+", 3);
            actor = server.getPlayerList().getPlayerByName(parts[1]);
            // With `as NAME ...`, a name that is not online is logged in first as a non-op player
            // at the world spawn. The rest of the line then acts for that player.
            if (actor == null) actor = login(parts[1], false);
            line = parts.length > 2 ? parts[2] : "";
        }
        try {
            act(actor, line);
        } catch (RuntimeException e) {
            System.out.println("[host] error: " + e);
            e.printStackTrace(System.out);
        }
        client.runTasks();
        // The game's own "quit" (e.g. a screen's Quit button) ends the host as well.
        if (!client.isRunning()) quit();
    }

    private void act(ServerPlayer actor, String line) {
        String[] args = line.split("\\s+");
        switch (args[0]) {
            case "" -> { }
            case "tick" -> tick(args.length > 1 ? Integer.parseInt(args[1]) : 1);
            case "use" -> {
                InteractionResult result;
                if (args.length >= 4) {
                    BlockPos pos = new BlockPos(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
                    result = actor.gameMode.useItemOn(actor, actor.level(), actor.getMainHandItem(), InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
                } else {
                    result = actor.gameMode.useItem(actor, actor.level(), actor.getMainHandItem(), InteractionHand.MAIN_HAND);
                }
                System.out.println("[host] use: " + result);
            }
            case "interact" -> {
                Entity target = entity(actor, line);
                InteractionResult result = InteractionResult.PASS;
                for (InteractionHand hand : InteractionHand.values()) {
                    // The client sends the specific (at) and the plain interaction; the server's answer to the first never stops the second.
                    NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(actor, hand, target,
                            target.position().subtract(actor.position())));
                    result = actor.interactOn(target, hand);
                    if (result.consumesAction()) break;
                }
                System.out.println("[host] interact: " + result);
            }
            case "attack" -> actor.attack(entity(actor, line));
            case "break" -> System.out.println("[host] break: " + actor.gameMode.destroyBlock(actor,
                    new BlockPos(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]))));
            case "spawn" -> {
                // As the game's natural spawner would: `spawn ID X Y Z`.
                var type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(net.minecraft.resources.ResourceLocation.parse(args[1]));
                Entity spawned = type.spawn(actor.serverLevel(), new BlockPos(Integer.parseInt(args[2]), Integer.parseInt(args[3]),
                        Integer.parseInt(args[4])), net.minecraft.world.entity.MobSpawnType.NATURAL);
                // A spawn counts as cancelled when it gives null, or when the level no longer
                // finds that same entity under its id. That covers a spawn that an event listener
                // stopped after the entity was made.
                System.out.println("[host] spawn: " + (spawned == null || actor.serverLevel().getEntity(spawned.getId()) != spawned ? "none (cancelled)"
                        : spawned.getName().getString() + " (id " + spawned.getId() + ")"));
            }
            case "sneak" -> {
                // The same key sneaks and, in a container screen, moves stacks across.
                actor.setShiftKeyDown(args.length > 1 && args[1].equals("on"));
                net.minecraft.client.gui.screens.Screen.setShiftDown(actor.isShiftKeyDown());
            }
            // The number keys pick the held hotbar slot (0-8 here).
            case "select" -> actor.getInventory().selected = Integer.parseInt(args[1]);
            case "screen" -> (client.screen == null ? ScreenDriver.hud() : ScreenDriver.draw(client.screen)).forEach(System.out::println);
            case "click" -> System.out.println(client.screen == null ? "[host] no screen open"
                    : ScreenDriver.click(client.screen, line.substring(line.indexOf(' ') + 1)));
            // `slot N [right]` clicks slot N of the open container screen; `scroll N AMOUNT` turns the wheel over it.
            case "slot" -> System.out.println("[host] " + (client.screen == null ? "no screen open"
                    : ScreenDriver.clickSlot(client.screen, Integer.parseInt(args[1]), args.length > 2 && args[2].equals("right") ? 1 : 0)));
            case "scroll" -> System.out.println("[host] " + (client.screen == null ? "no screen open"
                    : ScreenDriver.scrollSlot(client.screen, Integer.parseInt(args[1]), Double.parseDouble(args[2]))));
            case "inventory" -> client.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(client.player));
            case "type" -> System.out.println("[host] type: " + (client.screen != null
                    && ScreenDriver.type(client.screen, line.substring(line.indexOf(' ') + 1))));
            case "close" -> {
                if (client.screen != null) ScreenDriver.close(client.screen);
            }
            case "quit" -> quit();
            default -> {
                if (!line.startsWith("/")) {
                    System.out.println("[host] unknown input: " + line);
                    return;
                }
                server.getCommands().performPrefixedCommand(actor.createCommandSourceStack(), line);
            }
        }
    }

    /** The entity by id, or the first one a selector finds (e.g. @e[name="Village Elder",sort=nearest]). */
    private Entity entity(ServerPlayer actor, String line) {
        String ref = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1).strip();
        Entity target;
        try {
            target = !ref.startsWith("@") ? actor.serverLevel().getEntity(Integer.parseInt(ref))
                    : EntitySelector.parse(new StringReader(ref)).findEntities(actor.createCommandSourceStack()).stream().findFirst().orElse(null);
        } catch (CommandSyntaxException | NumberFormatException e) {
            target = null;
        }
        if (target == null) throw new IllegalArgumentException("no entity " + ref);
        if (ref.startsWith("@")) System.out.println("[host] " + ref + " is " + target.getName().getString() + " (id " + target.getId() + ")");
        return target;
    }

    /** Server ticks with the tick events around them; the client follows each tick. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            // Every tick reports time to spare (() -> true), both to the tick events and to
            // tickServer. The game's own loop passes a check against the tick's deadline instead.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, server));
            server.tickServer(() -> true);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
            client.tick();
        }
    }

    /** Logs everyone out and stops the server, which writes the saved data. */
    public void quit() {
        // quit can be reached twice, from the quit input and from run's check that the client
        // stopped. The flag makes the second call return at once, so players are logged out and
        // the server is stopped only once.
        if (!running) return;
        running = false;
        client.logout();
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        }
        ServerLifecycleHooks.handleServerStopping(server);
        server.stopServer();
        ServerLifecycleHooks.handleServerStopped(server);
        System.out.println("[host] stopped");
    }

    public static Path gameDir() {
        return FMLPaths.GAMEDIR.get();
    }
}
