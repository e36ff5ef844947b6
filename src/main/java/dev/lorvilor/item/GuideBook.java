package dev.lorvilor.item;

import dev.lorvilor.Config;
import dev.lorvilor.platform.Ids;
import dev.lorvilor.platform.ItemData;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The guide, a Patchouli book. Soft-dependent: {@link #available} is false
 * and {@link #create} returns an empty stack unless Patchouli is installed.
 */
public final class GuideBook {

    /** Patchouli book id. */
    public static final ResourceLocation BOOK_ID =
            Ids.of("lorvilor", "guide");

    /**
     * Looked up by id at runtime so that no Patchouli class is referenced and the mod still loads
     * when Patchouli is absent.
     */
    private static final ResourceLocation PATCHOULI_ITEM =
            Ids.of("patchouli", "guide_book");
    private static final String GIVEN_TAG = "lorvilor:guide_given";

    private GuideBook() {
    }

    public static boolean available() {
        return ModList.get().isLoaded("patchouli");
    }

    /**
     * A fresh guide-book stack, or {@link ItemStack#EMPTY} when Patchouli is
     * absent, its book item is missing or the book id can't be set on it.
     */
    public static ItemStack create() {
        if (!available()) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.get(PATCHOULI_ITEM);
        // The item registry hands back air for an unknown id instead of null, so air means the
        // Patchouli book item isn't registered.
        if (item == Items.AIR) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(item);
        return ItemData.setPatchouliBook(stack, BOOK_ID) ? stack : ItemStack.EMPTY;
    }

    // ------------------------------- first join ---------------------------

    /**
     * Hands a player one guide book on their first join. Gated by
     * {@code guideOnFirstJoin}; while the config isn't loaded no book is
     * given and nothing is marked, so it's tried again at the next login.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!Config.SPEC.isLoaded() || !Config.GUIDE_ON_FIRST_JOIN.get()) return;

        // getCompound returns a fresh detached tag when the key is missing, which is why the tag
        // is put back after marking.
        CompoundTag persistent = player.getPersistentData()
                .getCompound("PlayerPersisted");
        if (persistent.getBoolean(GIVEN_TAG)) return;

        ItemStack book = create();
        // No book means the flag stays unset, so the player gets another try at the next login.
        if (book.isEmpty()) return;

        // A full inventory drops the book at the player's feet. The player is marked as given
        // either way.
        if (!player.getInventory().add(book)) {
            player.drop(book, false);
        }
        persistent.putBoolean(GIVEN_TAG, true);
        player.getPersistentData().put("PlayerPersisted", persistent);
    }
}
