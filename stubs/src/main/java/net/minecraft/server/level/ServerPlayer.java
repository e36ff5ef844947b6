// Stand-in for Minecraft's ServerPlayer (not the real class): only the members the mod calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

/** A player on the server. What the game would show the player is printed on standard output, one line each:
 *  chat "[name] text", action bar "[name action bar] text" (titles go through the connection). */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0f, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public void setServerLevel(ServerLevel level) { setLevel(level); }
    @Override public MinecraftServer getServer() { return server; }

    /**
     * Always false here, whereas the game answers true for a player in spectator mode.
     */
    @Override public boolean isSpectator() { return false; }
    /**
     * Follows the instabuild ability, not the game mode that the game itself checks.
     */
    @Override public boolean isCreative() { return abilities.instabuild; }
    public boolean hasDisconnected() { return connection == null || connection.isDisconnected(); }

    // ---- permissions
    @Override protected int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    // ---- messages
    private void print(String channel, Component message) {
        System.out.println("[" + getGameProfile().getName() + channel + "] " + message.getString());
    }
    @Override public void sendSystemMessage(Component message) { print("", message); }
    public void sendSystemMessage(Component message, boolean overlay) { print(overlay ? " action bar" : "", message); }
    @Override public void displayClientMessage(Component message, boolean actionBar) { print(actionBar ? " action bar" : "", message); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }

    // ---- menus
    @Override public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null); }

    /** Creates the server menu and tells this player's client to open it (with the extra data, if any). */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = null;
        if (extraData != null) {
            buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
            extraData.accept(buf);
        }
        ClientPacketListener client = ClientPacketListener.of(this);
        if (client != null) client.handleOpenScreen(menu.getType(), menu.containerId, provider.getDisplayName(), buf);
        containerMenu = menu;
        initMenu(menu);
        return OptionalInt.of(containerCounter);
    }

    public void initMenu(AbstractContainerMenu menu) {
        menu.setSynchronizer(new ContainerSynchronizer() {
            @Override public void sendInitialData(AbstractContainerMenu m, List<ItemStack> items, ItemStack carried, int[] data) {
                ClientPacketListener client = ClientPacketListener.of(ServerPlayer.this);
                if (client == null) return;
                for (int i = 0; i < items.size(); i++) client.handleContainerSetSlot(m.containerId, i, items.get(i));
                for (int i = 0; i < data.length; i++) client.handleContainerSetData(m.containerId, i, data[i]);
            }
            @Override public void sendSlotChange(AbstractContainerMenu m, int slot, ItemStack stack) {
                ClientPacketListener client = ClientPacketListener.of(ServerPlayer.this);
                if (client != null) client.handleContainerSetSlot(m.containerId, slot, stack);
            }
            // The carried stack is never sent to the client in this stub, while the game sends it
            // as a slot update.
            @Override public void sendCarriedChange(AbstractContainerMenu m, ItemStack stack) { }
            @Override public void sendDataChange(AbstractContainerMenu m, int id, int value) {
                ClientPacketListener client = ClientPacketListener.of(ServerPlayer.this);
                if (client != null) client.handleContainerSetData(m.containerId, id, value);
            }
        });
    }

    @Override
    public void closeContainer() {
        ClientPacketListener client = ClientPacketListener.of(this);
        if (client != null && containerMenu != inventoryMenu) client.handleContainerClose(containerMenu.containerId);
        doCloseContainer();
    }

    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // ---- teleporting
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, Set.of(), yRot, xRot);
    }

    /** Into another level the player itself moves over (EntityTravelToDimensionEvent first). */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level == level()) {
            moveTo(x, y, z, yRot, xRot);
            return true;
        }
        if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.dimension())).isCanceled()) return false;
        if (containerMenu != inventoryMenu) closeContainer();
        var from = level().dimension();
        serverLevel().removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        unsetRemoved();
        setServerLevel(level);
        moveTo(x, y, z, yRot, xRot);
        level.addDuringTeleport(this);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from, level.dimension()));
        return true;
    }

    // ---- death and respawn
    @Override
    public void die(DamageSource source) {
        boolean wasDead = dead;
        super.die(source);
        // The death message goes to every player every time, without checking the
        // showDeathMessages game rule that the game consults first.
        if (!wasDead && dead) server.getPlayerList().broadcastSystemMessage(source.getLocalizedDeathMessage(this), false);
    }

    @Override
    public void sendMerchantOffers(int containerId, net.minecraft.world.item.trading.MerchantOffers offers, int level, int xp,
                                   boolean showProgress, boolean canRestock) {
        var client = net.minecraft.client.multiplayer.ClientPacketListener.of(this);
        if (client != null) client.handleMerchantOffers(containerId, offers, level, xp, showProgress, canRestock);
    }

    /** Open menus send their changes to the client every tick, as the game's doTick does. */
    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
    }

    /** The player comes back at the world spawn 20 ticks after dying (the client's respawn button). */
    @Override
    protected void tickDeath() {
        // The same player object is revived in the overworld at the shared spawn, ignoring any bed
        // or respawn anchor, while the game waits for the client's request and builds a new player
        // through the player list.
        if (++deathTime < 20) return;
        ServerLevel spawnLevel = server.overworld();
        removeAllEffects();
        foodData = new FoodData();
        setHealth(getMaxHealth());
        dead = false;
        deathTime = 0;
        clearFire();
        var spawn = spawnLevel.getSharedSpawnPos();
        teleportTo(spawnLevel, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0f, 0f);
    }
}
