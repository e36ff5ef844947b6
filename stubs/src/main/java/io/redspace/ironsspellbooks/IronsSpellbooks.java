// Stand-in for Iron's Spells' mod entry (not the real class): registers its items, mana attributes and wizard mobs.
package io.redspace.ironsspellbooks;

import io.redspace.ironsspellbooks.api.registry.AttributeRegistry;
import io.redspace.ironsspellbooks.registries.EntityRegistry;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

@Mod(IronsSpellbooks.MODID)
public class IronsSpellbooks {
    public static final String MODID = "irons_spellbooks";

    public IronsSpellbooks(IEventBus modBus, ModContainer container) {
        ItemRegistry.ITEMS.register(modBus);
        AttributeRegistry.ATTRIBUTES.register(modBus);
        EntityRegistry.register(modBus);
    }
}
