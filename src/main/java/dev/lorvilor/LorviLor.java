/*
 * Mod entry point that NeoForge constructs once at load, passing the mod event bus and container.
 * The constructor first migrates config files on disk, then registers the common config and,
 * depending on which features or mods are present, the gun, magic and Medieval configs. After that
 * it hooks attachments, items, menus, capabilities, networking, entities and aliases onto the mod
 * bus. Finally it registers the game-event handler classes on NeoForge.EVENT_BUS.
 */
package dev.lorvilor;

import com.mojang.logging.LogUtils;

import dev.lorvilor.coins.Coins;
import dev.lorvilor.coins.Trading;
import dev.lorvilor.compat.EpicFight;
import dev.lorvilor.compat.EpicFightPassives;
import dev.lorvilor.compat.GuardVillagersLegacy;
import dev.lorvilor.compat.IronSpells;
import dev.lorvilor.compat.Medieval;
import dev.lorvilor.compat.epicfight.EpicFightMoves;
import dev.lorvilor.compat.epicfight.GunAnimations;
import dev.lorvilor.diplomacy.DiplomacyHandler;
import dev.lorvilor.diplomacy.Fixer;
import dev.lorvilor.diplomacy.Peace;
import dev.lorvilor.diplomacy.ReputationCommand;
import dev.lorvilor.factions.Breach;
import dev.lorvilor.factions.CaravanCommand;
import dev.lorvilor.factions.CaravanManager;
import dev.lorvilor.factions.FactionBanners;
import dev.lorvilor.factions.FactionHandler;
import dev.lorvilor.factions.FactionWarsNotice;
import dev.lorvilor.factions.SettlementSieges;
import dev.lorvilor.factions.VillageBanners;
import dev.lorvilor.factions.WarCommand;
import dev.lorvilor.factions.WarPerks;
import dev.lorvilor.factions.events.EventCommand;
import dev.lorvilor.factions.events.NaturalEvents;
import dev.lorvilor.guard.GuardHuntHandler;
import dev.lorvilor.guard.GuardVillagersNotice;
import dev.lorvilor.guard.ModEntities;
import dev.lorvilor.guard.VillageGuards;
import dev.lorvilor.item.GuideBook;
import dev.lorvilor.item.ModItems;
import dev.lorvilor.mercenary.MercCommand;
import dev.lorvilor.mercenary.Mercenaries;
import dev.lorvilor.migration.LegacyMigration;
import dev.lorvilor.network.ModNetwork;
import dev.lorvilor.platform.Aliases;
import dev.lorvilor.platform.Net;
import dev.lorvilor.pouch.ModAttachments;
import dev.lorvilor.pouch.ModCapabilities;
import dev.lorvilor.quest.LordQuests;
import dev.lorvilor.settlement.LordWindow;
import dev.lorvilor.settlement.NaturalSettlements;
import dev.lorvilor.settlement.SettlementCommand;
import dev.lorvilor.settlement.SettlementProtection;
import dev.lorvilor.settlement.Settlements;
import dev.lorvilor.station.Stations;
import dev.lorvilor.teams.TeamCommand;
import dev.lorvilor.teams.TeamProtection;
import dev.lorvilor.weapons.MedievalGear;
import dev.lorvilor.web.WebAdmin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * The annotation reads MODID so the id given to the loader matches the constant used elsewhere.
 */
@Mod(LorviLor.MODID)
public class LorviLor {

    public static final String MODID = "lorvilor";
    public static final String COMMAND = "armedmobs";
    public static final Logger LOGGER = LogUtils.getLogger();
    public static final String EQUIPPED_TAG = "lorvilor:equipped";

    // Config files: common plus conditional feature sets
    public static final String CONFIG_FILE = "lorvilor/common.toml";
    /**
     * These paths, like CONFIG_FILE, are relative to the FML config directory and start with the
     * lorvilor folder, so every config file lands inside configFolder().
     */
    public static final String GUN_CONFIG_FILE = "lorvilor/guns.toml";
    public static final String MAGIC_CONFIG_FILE = "lorvilor/magic.toml";
    public static final String MEDIEVAL_CONFIG_FILE = "lorvilor/medieval.toml";
    
    /** Where all mod config lives: config/lorvilor */
    public static Path configFolder() {
        // Resolved from FMLPaths on each call, so it follows whatever config directory the loader
        // reports.
        return FMLPaths.CONFIGDIR.get().resolve("lorvilor");
    }

    /**
     * Moves the flat config/lorvilor-common.toml to config/lorvilor/common.toml. It runs only when
     * the old file exists and the new one does not, so an existing new file is never overwritten
     * and later starts do nothing.
     */
    private static void migrateOldConfig() {
        Path oldFile = FMLPaths.CONFIGDIR.get().resolve("lorvilor-common.toml");
        Path newFile = FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE);
        if (Files.exists(oldFile) && !Files.exists(newFile)) {
            try {
                // The lorvilor subfolder may not exist yet, and Files.move does not create
                // missing parent directories.
                Files.createDirectories(newFile.getParent());
                Files.move(oldFile, newFile);
                LOGGER.info("Moved config from {} to {}", oldFile, newFile);
            } catch (IOException e) {
                // The failure is logged and not rethrown, so startup continues with the old file
                // left in place.
                LOGGER.warn("Could not move old config {} to {}, using defaults", oldFile, newFile, e);
            }
        }
    }

    public LorviLor(IEventBus modEventBus, ModContainer modContainer) {
        // Import legacy config and move the old flat config file before registering configs
        LegacyMigration.importConfig(FMLPaths.CONFIGDIR.get());
        migrateOldConfig();
        
        // Run config migrations
        ConfigMigration.run(FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE));
        
        // Apply default value updates
        ConfigMigration.updateDefaults(FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE));
        
        ConfigMigration.migrate12(configFolder());
        
        // All disk migrations above finish before this call, so the spec is bound to a file that
        // has already been rewritten.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC, CONFIG_FILE);

        // Gun config only when guns are available
        if (dev.lorvilor.weapons.Guns.available()) {
            modContainer.registerConfig(ModConfig.Type.COMMON, Config.GUN_SPEC, GUN_CONFIG_FILE);
        }

        // Magic and Medieval configs register only when their mods are installed
        if (IronSpells.INSTALLED) {
            modContainer.registerConfig(ModConfig.Type.COMMON, Config.MAGIC_SPEC, MAGIC_CONFIG_FILE);
        }
        if (Medieval.INSTALLED) {
            modContainer.registerConfig(ModConfig.Type.COMMON, Config.MEDIEVAL_SPEC, MEDIEVAL_CONFIG_FILE);
        }

        // Attachment types
        ModAttachments.ATTACHMENT_TYPES.register(modEventBus);
        // Items and menus
        ModItems.register(modEventBus);
        dev.lorvilor.mercenary.MercMenus.register(modEventBus);

        // Capabilities at HIGHEST priority
        modEventBus.addListener(EventPriority.HIGHEST, ModCapabilities::register);

        // Networking
        ModNetwork.init();
        // Net::register listens on the mod bus, while ModNetwork is also registered on the game
        // bus further down.
        modEventBus.addListener(Net::register);

        // Entities and natural settlements
        ModEntities.register(modEventBus);
        NaturalSettlements.register(modEventBus);

        // Warn about an old mod being loaded and register aliases for old ids
        LegacyMigration.warnIfOldModLoaded();
        Aliases.register(modEventBus);

        // Event subscribers
        NeoForge.EVENT_BUS.register(LegacyMigration.class);
        // NeoForge.EVENT_BUS is the game event bus; registering a Class object subscribes its
        // static @SubscribeEvent methods, unlike the modEventBus calls above, which handle setup
        // and registry events.
        NeoForge.EVENT_BUS.register(GuardHuntHandler.class);
        NeoForge.EVENT_BUS.register(VillageGuards.class);
        NeoForge.EVENT_BUS.register(ModNetwork.class);
        NeoForge.EVENT_BUS.register(SpawnHandler.class);
        NeoForge.EVENT_BUS.register(StackSizeGuard.class);
        NeoForge.EVENT_BUS.register(GuardDrops.class);
        NeoForge.EVENT_BUS.register(NaturalEvents.class);
        NeoForge.EVENT_BUS.register(EventCommand.class);
        NeoForge.EVENT_BUS.register(Breach.class);
        NeoForge.EVENT_BUS.register(ExtraMobAiHandler.class);
        // This group is registered only when Epic Fight is installed; GunAnimations is the one
        // member hooked to the mod bus rather than the game bus.
        if (EpicFight.INSTALLED) {
            NeoForge.EVENT_BUS.register(EpicFight.class);
            GunAnimations.register(modEventBus);
            NeoForge.EVENT_BUS.register(EpicFightMoves.class);
            NeoForge.EVENT_BUS.register(EpicFightPassives.class);
        }
        if (Medieval.INSTALLED) {
            NeoForge.EVENT_BUS.register(MedievalGear.class);
        }
        NeoForge.EVENT_BUS.register(ResupplyHandler.class);
        NeoForge.EVENT_BUS.register(GuardVillagersLegacy.class);
        NeoForge.EVENT_BUS.register(DiplomacyHandler.class);
        NeoForge.EVENT_BUS.register(DebugCommand.class);
        NeoForge.EVENT_BUS.register(EntityListHandler.class); 
        // Gun event handlers always register
        dev.lorvilor.weapons.Guns.registerEvents();
        NeoForge.EVENT_BUS.register(Stations.class);
        NeoForge.EVENT_BUS.register(FactionHandler.class);
        NeoForge.EVENT_BUS.register(WarPerks.class);
        NeoForge.EVENT_BUS.register(CaravanManager.class);
        NeoForge.EVENT_BUS.register(CaravanCommand.class);
        NeoForge.EVENT_BUS.register(WarCommand.class);
        NeoForge.EVENT_BUS.register(WebAdmin.class);
        NeoForge.EVENT_BUS.register(FactionBanners.class);
        NeoForge.EVENT_BUS.register(VillageBanners.class);
        NeoForge.EVENT_BUS.register(Settlements.class);
        // NaturalSettlements is hooked to both buses, earlier with the mod bus and here with the
        // game bus.
        NeoForge.EVENT_BUS.register(NaturalSettlements.class);
        NeoForge.EVENT_BUS.register(SettlementCommand.class);
        NeoForge.EVENT_BUS.register(SettlementProtection.class);
        NeoForge.EVENT_BUS.register(SettlementSieges.class);
        NeoForge.EVENT_BUS.register(LordWindow.class);
        NeoForge.EVENT_BUS.register(LordQuests.class);
        NeoForge.EVENT_BUS.register(Coins.class);
        NeoForge.EVENT_BUS.register(Trading.class);
        NeoForge.EVENT_BUS.register(ReputationCommand.class);
        NeoForge.EVENT_BUS.register(Fixer.class);
        NeoForge.EVENT_BUS.register(Mercenaries.class);
        NeoForge.EVENT_BUS.register(MercCommand.class);
        NeoForge.EVENT_BUS.register(TeamCommand.class);
        NeoForge.EVENT_BUS.register(TeamProtection.class);
        NeoForge.EVENT_BUS.register(Peace.class);
        NeoForge.EVENT_BUS.register(GuideBook.class);
        NeoForge.EVENT_BUS.register(FactionWarsNotice.class);
        NeoForge.EVENT_BUS.register(GuardVillagersNotice.class);
    }
}
