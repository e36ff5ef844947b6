// Stand-in for Guard Villagers' mod entry (not the real class): registers the guard, its attributes and its common config.
package tallestegg.guardvillagers;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

import tallestegg.guardvillagers.common.entities.Guard;
import tallestegg.guardvillagers.configuration.GuardConfig;

@Mod(GuardVillagers.MODID)
public class GuardVillagers {
    public static final String MODID = "guardvillagers";

    public GuardVillagers(IEventBus modBus, ModContainer container) {
        GuardEntityType.ENTITIES.register(modBus);
        modBus.addListener((EntityAttributeCreationEvent event) ->
                event.put(GuardEntityType.GUARD.get(), Guard.createAttributes().build()));
        container.registerConfig(ModConfig.Type.COMMON, GuardConfig.COMMON_SPEC, "guardvillagers-common.toml");
    }
}
