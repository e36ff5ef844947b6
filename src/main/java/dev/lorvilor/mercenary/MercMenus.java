/*
 * Registers the mod's menu types and contract and banner data components through two deferred
 * registers in the "lorvilor" namespace. Menu types are built from each menu's network factory, so
 * a client can open the menu from data the server sends; each component persists with a codec and
 * syncs with a stream codec. The holders resolve only after register has attached both registers
 * to the mod event bus.
 */
package dev.lorvilor.mercenary;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MercMenus {

    /**
     * Entries added here are created when the registry event fires, not at class load.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "lorvilor");

    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents("lorvilor");

    /**
     * IMenuTypeExtension.create lets the opening side send extra buffer data, which fromNetwork
     * reads to rebuild the menu on the client.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MercenaryMenu>> MERCENARY =
            MENUS.register("mercenary", () -> IMenuTypeExtension.create(MercenaryMenu::fromNetwork));

    /** Menu for editing a mercenary's crafting recipes. */
    public static final DeferredHolder<MenuType<?>, MenuType<MercRecipesMenu>> MERC_RECIPES =
            MENUS.register("merc_recipes", () -> IMenuTypeExtension.create(MercRecipesMenu::fromNetwork));

    /** Faction stored on a contract. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> CONTRACT_FACTION =
            COMPONENTS.registerComponentType("contract_faction",
                    builder -> builder.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** Type id stored on a contract. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ResourceLocation>> CONTRACT_TYPE =
            COMPONENTS.registerComponentType("contract_type",
                    builder -> builder.persistent(ResourceLocation.CODEC)
                            .networkSynchronized(ResourceLocation.STREAM_CODEC));

    /** Faction stored on a banner. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> FACTION_BANNER =
            COMPONENTS.registerComponentType("faction_banner",
                    builder -> builder.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /**
     * Only static holders live here, so instances are blocked.
     */
    private MercMenus() {}

    /**
     * Both registers must be attached before registration runs, or none of the holders above will
     * resolve.
     */
    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
        COMPONENTS.register(modEventBus);
    }
}
