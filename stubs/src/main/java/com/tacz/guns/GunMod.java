// Stand-in for TACZ's mod entry (not the real class): registers the items, table, bullet, recipe type and sync config; feeds the pack's recipes to the server.
package com.tacz.guns;

import com.tacz.guns.config.sync.SyncConfig;
import com.tacz.guns.init.ModDamageTypes;
import com.tacz.guns.init.ModItems;
import com.tacz.guns.init.ModRecipe;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

@Mod(GunMod.MOD_ID)
public class GunMod {
    public static final String MOD_ID = "tacz";

    public GunMod(IEventBus modBus, ModContainer container) {
        ModItems.register(modBus);
        ModDamageTypes.init();
        container.registerConfig(ModConfig.Type.COMMON, SyncConfig.SPEC, "tacz-common.toml");
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) -> ModRecipe.addPackRecipes(event.getServer().getRecipeManager()));
    }
}
