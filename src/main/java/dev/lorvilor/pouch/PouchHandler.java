/*
 * Handles two NeoForge events for guards that already carry pouch data. A Shift+right-click with
 * the main hand opens the pouch as a chest menu, but only for players who pass Guard Villagers'
 * own inventory check. On the guard's death, every pouch stack is moved into the death drops.
 */
package dev.lorvilor.pouch;

import dev.lorvilor.Config;
import dev.lorvilor.compat.GuardVillagers;
import dev.lorvilor.platform.MobData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Player-facing pouch interaction - open on Shift+right-click for GV guards. */
public final class PouchHandler {

    private PouchHandler() {}

    /** The guard's pouch, with the guard set as its owner. */
    public static GuardPouch getPouch(Mob guard) {
        // The owner is set again on every lookup, so the returned pouch always refers to this
        // guard.
        GuardPouch pouch = MobData.get(guard, MobData.POUCH);
        pouch.setOwner(guard);
        return pouch;
    }

    // ── Player interaction — Shift+right-click to open pouch ────────────────────

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof Mob guard)) return;
        if (!(GuardVillagers.isGuard(guard))) return;
        // The interact event fires once per hand, so only the main-hand pass is handled.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        Player player = event.getEntity();
        if (!player.isSecondaryUseActive()) return;  // Shift must be held
        if (!Config.SPEC.isLoaded() || Config.POUCH_ENABLED == null || !Config.POUCH_ENABLED.get()) return;
        // Guards without pouch data are left to their normal interaction.
        if (!MobData.has(guard, MobData.POUCH)) return;

        // Cancelling runs on both sides before the server check, so the client also stops the
        // default interaction and just reports success.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        if (!(player instanceof ServerPlayer serverPlayer)) return;

        // Only players the guard trusts may open it
        if (!canOpen(guard, player)) {
            serverPlayer.displayClientMessage(Component.literal("This guard doesn't trust you with its pouch."), true);
            return;
        }

        GuardPouch pouch = getPouch(guard);
        int rows = pouch.getRows();
        // Rows pick the menu size, e.g. 3 rows give GENERIC_9x3 with 27 slots; any other value,
        // including 0 or 4, falls back to 9x1.
        MenuType<ChestMenu> menuType = switch (rows) {
            case 2 -> MenuType.GENERIC_9x2;
            case 3 -> MenuType.GENERIC_9x3;
            default -> MenuType.GENERIC_9x1;
        };

        // The menu is built over the pouch container itself, so moves in the screen change the
        // guard's pouch directly.
        serverPlayer.openMenu(new SimpleMenuProvider(
            (id, inv, p) -> new ChestMenu(menuType, id, inv, pouch, rows),
            Component.literal("Guard Pouch")
        ));
    }

    /** GV's own inventory gate, consulted through the compat layer. */
    private static boolean canOpen(Mob guard, Player player) {
        return GuardVillagers.canOpenInventory(guard, player);
    }

    // ── Drop contents on death ───────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Mob guard)) return;
        if (!GuardVillagers.isGuard(guard)) return;
        if (!MobData.has(guard, MobData.POUCH)) return;

        GuardPouch pouch = MobData.get(guard, MobData.POUCH);
        for (int i = 0; i < pouch.getContainerSize(); i++) {
            // removeItemNoUpdate empties each slot as it is read, so the stack ends up only in the
            // drops.
            ItemStack stack = pouch.removeItemNoUpdate(i);
            if (!stack.isEmpty()) {
                // The drop spawns half a block above the guard's feet.
                event.getDrops().add(new ItemEntity(guard.level(), guard.getX(),
                        guard.getY() + 0.5, guard.getZ(), stack));
            }
        }
    }
}
