/*
 * Sets up the mod's items and its creative tab through two deferred registers, one for items and
 * one for tabs, both in the "lorvilor" namespace. The items are a mercenary contract, a wanted
 * poster and a guard spawn egg, and the tab lists those three in that order. register must attach
 * both registers to the mod event bus before any holder here is read. InfoItem gives an item a
 * translated grey description tooltip, and WantedPosterItem builds on it. A poster carrying
 * quest-proof data gets a glint, a detailed tooltip and a use action that refuses. A plain poster
 * summons a fixer when used and is consumed when that works.
 */
package dev.lorvilor.item;

/** Items: the mercenary contract, the wanted poster and the guard spawn egg. */
public final class ModItems {

    /**
     * Items are only queued here. They are created when the registry fires after
     * register(modEventBus) has attached this register to the bus.
     */
    public static final net.neoforged.neoforge.registries.DeferredRegister.Items ITEMS =
            net.neoforged.neoforge.registries.DeferredRegister.createItems("lorvilor");

    // ---------------------------------------------------------------------
    // Creative tab: the contract, the poster and the guard spawn egg.
    // ---------------------------------------------------------------------

    // Spawn-egg colours of the guard.
    private static final int GUARD_EGG_BASE = 0x55622F;
    /**
     * Both egg colours are RGB values. The base colour and the spot colour go to
     * DeferredSpawnEggItem in that order.
     */
    private static final int GUARD_EGG_SPOTS = 0xC2A878;

    /**
     * A separate deferred register for the creative tab, because tabs live in their own registry
     * apart from items.
     */
    public static final net.neoforged.neoforge.registries.DeferredRegister<net.minecraft.world.item.CreativeModeTab> TABS =
            net.neoforged.neoforge.registries.DeferredRegister.create(
                    net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB, "lorvilor");

    /**
     * The contract's behaviour comes from MercContract.ContractItem in the mercenary package. Here
     * it only gets a stack limit of 16 and uncommon rarity.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.Item> MERCENARY_CONTRACT =
            ITEMS.register("mercenary_contract",
                    () -> new dev.lorvilor.mercenary.MercContract.ContractItem(
                            new net.minecraft.world.item.Item.Properties()
                                    .stacksTo(16)
                                    .rarity(net.minecraft.world.item.Rarity.UNCOMMON)));

    /**
     * Uses the same stack limit and rarity as the contract.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.Item> WANTED_POSTER =
            ITEMS.register("wanted_poster",
                    () -> new WantedPosterItem(
                            new net.minecraft.world.item.Item.Properties()
                                    .stacksTo(16)
                                    .rarity(net.minecraft.world.item.Rarity.UNCOMMON)));

    /** Guard spawn egg. */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.Item> GUARD_SPAWN_EGG =
            ITEMS.register("guard_spawn_egg",
                    () -> new net.neoforged.neoforge.common.DeferredSpawnEggItem(
                            dev.lorvilor.guard.ModEntities.GUARD,
                            GUARD_EGG_BASE, GUARD_EGG_SPOTS,
                            new net.minecraft.world.item.Item.Properties()));

    /**
     * The icon and the display list call get() on the item holders inside suppliers. Those run
     * when the tab is built or shown, after the items are registered, not while this class
     * initialises.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<net.minecraft.world.item.CreativeModeTab, net.minecraft.world.item.CreativeModeTab> TAB =
            TABS.register("main", () -> net.minecraft.world.item.CreativeModeTab.builder()
                    .title(net.minecraft.network.chat.Component.translatable("itemGroup.lorvilor"))
                    .icon(() -> new net.minecraft.world.item.ItemStack(MERCENARY_CONTRACT.get()))
                    .displayItems((parameters, output) -> {
                        // Entries appear in the tab in the order they are accepted here.
                        output.accept(MERCENARY_CONTRACT.get());
                        output.accept(WANTED_POSTER.get());
                        output.accept(GUARD_SPAWN_EGG.get());
                    })
                    .build());

    private ModItems() {
    }

    /**
     * Must run on the mod event bus during mod construction. Without it the deferred holders above
     * would never be bound to registered objects.
     */
    public static void register(net.neoforged.bus.api.IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        TABS.register(modEventBus);
    }

    /** An item with a translated description tooltip, optionally marked as coming soon. */
    public static class InfoItem extends net.minecraft.world.item.Item {
        /**
         * Only the middle segment of the translation key, not a full key.
         */
        private final String name;
        /**
         * When true, the tooltip gets a second, dark-grey italic line below the description.
         */
        private final boolean comingSoon;

        /**
         * The name builds the description key. For example, "wanted_poster" reads
         * "item.lorvilor.wanted_poster.desc".
         */
        public InfoItem(Properties properties, String name, boolean comingSoon) {
            super(properties);
            this.name = name;
            this.comingSoon = comingSoon;
        }

        /**
         * Every InfoItem shows at least the description line. The coming-soon line is added after
         * it, so it always sits second.
         */
        @Override
        public void appendHoverText(net.minecraft.world.item.ItemStack stack, TooltipContext context,
                                    java.util.List<net.minecraft.network.chat.Component> tooltip,
                                    net.minecraft.world.item.TooltipFlag flag) {
            // For a name of "wanted_poster", this builds the key
            // "item.lorvilor.wanted_poster.desc".
            tooltip.add(net.minecraft.network.chat.Component.translatable(
                    "item.lorvilor." + this.name + ".desc")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            if (this.comingSoon) {
                tooltip.add(net.minecraft.network.chat.Component.translatable(
                                "item.lorvilor.coming_soon")
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY,
                                net.minecraft.ChatFormatting.ITALIC));
            }
        }
    }

    /**
     * Wanted poster: using a plain one summons a fixer; one tagged with quest
     * proof is brought to a lord instead and can't be used.
     */
    public static class WantedPosterItem extends InfoItem {
        /**
         * Fixes the name and turns coming-soon off. So a plain poster's tooltip is only the
         * wanted_poster description.
         */
        public WantedPosterItem(Properties properties) {
            super(properties, "wanted_poster", false);
        }

        /**
         * Reads the quest-proof data stored on the stack. A null result marks a plain poster, and
         * every method below branches on that.
         */
        private static net.minecraft.nbt.CompoundTag proof(net.minecraft.world.item.ItemStack stack) {
            return dev.lorvilor.platform.ItemData.getModTag(stack, "lorvilor:quest_proof");
        }

        /**
         * Proof posters always glint. A plain poster still glints if the base item rules say so.
         */
        @Override
        public boolean isFoil(net.minecraft.world.item.ItemStack stack) {
            return proof(stack) != null || super.isFoil(stack);
        }

        @Override
        public void appendHoverText(net.minecraft.world.item.ItemStack stack, TooltipContext context,
                                    java.util.List<net.minecraft.network.chat.Component> tooltip,
                                    net.minecraft.world.item.TooltipFlag flag) {
            net.minecraft.nbt.CompoundTag tag = proof(stack);
            // A plain poster falls back to the inherited description tooltip and shows none of the
            // proof lines.
            if (tag == null) {
                super.appendHoverText(stack, context, tooltip, flag);
                return;
            }
            // CompoundTag.getString returns an empty string for a missing key. So a partly filled
            // tag still renders each line, just with blanks.
            tooltip.add(net.minecraft.network.chat.Component.literal(
                    "Proof: " + tag.getString("Leader") + " is dead")
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
            tooltip.add(net.minecraft.network.chat.Component.literal(
                            "Leader of a " + tag.getString("Faction") + " gang")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            tooltip.add(net.minecraft.network.chat.Component.literal(
                            "Slain by " + tag.getString("Killer"))
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            // The delivery line appears only when a place is stored. X and Z read as 0 if they are
            // absent.
            if (tag.contains("Place")) {
                tooltip.add(net.minecraft.network.chat.Component.literal(
                                "Bring it to the lord of " + tag.getString("Place")
                                        + " (X " + tag.getInt("X") + ", Z " + tag.getInt("Z") + ")")
                        .withStyle(net.minecraft.ChatFormatting.YELLOW));
            }
            String owner = tag.getString("OwnerName");
            // An empty owner name means no owner line is shown.
            if (!owner.isEmpty()) {
                tooltip.add(net.minecraft.network.chat.Component.literal("Quest of " + owner)
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            }
        }

        @Override
        public net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> use(
                net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
                net.minecraft.world.InteractionHand hand) {
            net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);
            net.minecraft.nbt.CompoundTag tag = proof(stack);
            // Proof posters are meant for delivery to a lord, so using one always fails and keeps
            // the stack.
            if (tag != null) {
                // The message is sent only on the server so it appears once. The true flag puts it
                // on the action bar rather than in chat.
                if (!level.isClientSide()) {
                    player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                            "This poster is proof for a quest. Bring it to the lord"
                                    + (tag.contains("Place") ? " of " + tag.getString("Place") : "") + ".")
                            .withStyle(net.minecraft.ChatFormatting.YELLOW), true);
                }
                return net.minecraft.world.InteractionResultHolder.fail(stack);
            }
            // The client reports success straight away without checking anything. Whether a fixer
            // is summoned and the poster is used up is decided only on the server.
            if (level.isClientSide()) {
                return net.minecraft.world.InteractionResultHolder.success(stack);
            }
            // The poster is spent only when Fixer.summon reports success. A failed summon keeps
            // the stack and returns fail.
            if (player instanceof net.minecraft.server.level.ServerPlayer server
                    && dev.lorvilor.diplomacy.Fixer.summon(server)) {
                // Takes exactly one poster from the held stack.
                dev.lorvilor.platform.Compat.consume(stack, 1, player);
                return net.minecraft.world.InteractionResultHolder.consume(stack);
            }
            return net.minecraft.world.InteractionResultHolder.fail(stack);
        }
    }
}
