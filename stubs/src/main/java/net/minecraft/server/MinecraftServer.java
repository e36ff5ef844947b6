// Stand-in for Minecraft's MinecraftServer (not the real class): the three levels, the player list, commands, tick count and the world folder.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class MinecraftServer implements CommandSource {
    private final Path worldDirectory;
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final PrimaryLevelData worldData = new PrimaryLevelData("world", Difficulty.NORMAL);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private RecipeManager recipeManager;
    private Commands commands;
    private int tickCount;
    private boolean running = true;
    private String motd = "A Minecraft Server";

    /** gameDirectory is run/ (the world lives in run/world); all three dimensions share the seed and the level data. */
    public MinecraftServer(Path gameDirectory, long seed) {
        this.worldDirectory = gameDirectory.resolve("world");
        for (ResourceKey<Level> dim : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(dim, new ServerLevel(this, worldData, dim, seed));
        }
    }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public GameProfileCache getProfileCache() { return profileCache; }
    public WorldData getWorldData() { return worldData; }
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
    public StructureTemplateManager getStructureManager() { return structureTemplateManager; }
    public RecipeManager getRecipeManager() {
        if (recipeManager == null) recipeManager = new RecipeManager(registryAccess);
        return recipeManager;
    }
    public Commands getCommands() {
        if (commands == null) commands = new Commands(Commands.CommandSelection.INTEGRATED, null);
        return commands;
    }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    /** A host setting: the system property lorvilor.host.dedicated=true runs the server as a dedicated one. */
    public boolean isDedicatedServer() { return Boolean.getBoolean("lorvilor.host.dedicated"); }
    public boolean isHardcore() { return worldData.isHardcore(); }
    public Path getWorldPath(LevelResource resource) { return worldDirectory.resolve(resource.getId()); }
    public String getMotd() { return motd; }
    /**
     * This is fixed at 4 here; the game's dedicated server reads the operator level from its
     * server properties.
     */
    public int getOperatorUserPermissionLevel() { return 4; }
    public int getProfilePermissions(GameProfile profile) { return playerList.getOpLevel(profile); }

    /** The console source: permission level 4, at the overworld spawn. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(level.getSharedSpawnPos()), Vec2.ZERO, level, 4, "Server", Component.literal("Server"), this, null);
    }
    /**
     * This stub prints to standard output with a "[server]" prefix, where the game writes the
     * message to its log.
     */
    @Override public void sendSystemMessage(Component message) { System.out.println("[server] " + message.getString()); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }

    /**
     * A task is always queued until the next tickServer, even when called on the server thread;
     * the game's executor can run a call made on its own thread at once.
     */
    public void execute(Runnable task) { tasks.add(task); }
    /** One server tick: queued tasks, then each level between LevelTickEvent.Pre and Post (the host posts ServerTickEvent around this). */
    public void tickServer(BooleanSupplier haveTime) {
        tickCount++;
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, level));
            level.tick(haveTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, level));
        }
    }
    /** Writes every level's saved data (gzip NBT under the world folder). */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean force) {
        // suppressLog and force are ignored and the result is always true; the game logs each
        // level unless suppressed, skips levels marked not to save unless forced, and returns
        // whether any level was saved.
        for (ServerLevel level : levels.values()) level.save(null, flush, false);
        return true;
    }
    /** Saves and stops; the host posts the stopping/stopped events around this. */
    public void stopServer() {
        running = false;
        for (var p : java.util.List.copyOf(playerList.getPlayers())) playerList.remove(p);
        saveAllChunks(false, true, false);
    }
}
