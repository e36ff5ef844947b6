// Stand-in for Patchouli's mod entry (not the real class): the guide book item and the component naming the book it opens.
package vazkii.patchouli.common.base;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("patchouli")
public class Patchouli {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("patchouli");
    private static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents("patchouli");

    public Patchouli(IEventBus modBus) {
        COMPONENTS.<ResourceLocation>registerComponentType("book", b -> b.persistent(ResourceLocation.CODEC));
        ITEMS.register("guide_book", () -> new Item(new Item.Properties().stacksTo(1)));
        COMPONENTS.register(modBus);
        ITEMS.register(modBus);
    }
}
