/*
 * Client-only entry point, built by NeoForge with the mod event bus and container. The constructor
 * registers the menu screens, the guard renderer, the guard skin reload listener, the quest
 * compass HUD layers, the client config with its options screen, and several game-bus handlers.
 * The vanilla selected-item-name and action-bar layers are wrapped so they draw higher by whatever
 * QuestCompass reports. Each time the title screen opens, at most one notice screen replaces it,
 * in a fixed order of priority.
 */
package dev.lorvilor.client;

import dev.lorvilor.client.web.WebBridge;
import dev.lorvilor.guard.ModEntities;
import dev.lorvilor.mercenary.MercMenus;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * dist = CLIENT means this entry point is only loaded on the physical client.
 */
@Mod(value = "lorvilor", dist = Dist.CLIENT)
public class LorviLorClient {

    public LorviLorClient(IEventBus modBus, ModContainer container) {
        // Screens for the mercenary menus.
        modBus.addListener((RegisterMenuScreensEvent event) -> {
            // Each menu type is bound to the constructor of the screen that opens for it.
            event.register(MercMenus.MERCENARY.get(), MercenaryScreen::new);
            event.register(MercMenus.MERC_RECIPES.get(), MercRecipesScreen::new);
        });
        // Renderer for armed guards.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(ModEntities.GUARD.get(), ArmedGuardRenderer::new));
        // Guard skins are reloaded together with the resources.
        modBus.addListener((RegisterClientReloadListenersEvent event) ->
                event.registerReloadListener(GuardSkins.RELOAD));

        // Quest compass above the item name; while it is shown, the item name and the action bar
        // text move up out of its way.
        modBus.addListener((RegisterGuiLayersEvent event) -> {
            // wrapLayer keeps the vanilla layer but routes its drawing through shifted, so it can
            // be moved up.
            event.wrapLayer(VanillaGuiLayers.SELECTED_ITEM_NAME,
                    layer -> (graphics, deltaTracker) -> shifted(graphics, QuestCompass.Part.ITEM_NAME,
                            () -> layer.render(graphics, deltaTracker)));
            event.wrapLayer(VanillaGuiLayers.OVERLAY_MESSAGE,
                    layer -> (graphics, deltaTracker) -> shifted(graphics, QuestCompass.Part.ACTION_BAR,
                            () -> layer.render(graphics, deltaTracker)));
            // Registered above the item name layer, so the compass is drawn after that layer.
            event.registerAbove(VanillaGuiLayers.SELECTED_ITEM_NAME,
                    ResourceLocation.fromNamespaceAndPath("lorvilor", "quest_compass"),
                    (graphics, deltaTracker) -> QuestCompass.render(graphics));
        });

        // Client config and its options screen
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC, "lorvilor/client.toml");
        // ConfigurationScreen::new fits the factory's (container, parent) signature, giving the
        // mod list a config button.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        // Registering a class subscribes its static @SubscribeEvent methods, such as
        // BannerPaintings.onLogout.
        NeoForge.EVENT_BUS.register(GearScoreOverlay.class);
        NeoForge.EVENT_BUS.register(QuestButton.class);
        NeoForge.EVENT_BUS.register(WebBridge.class);
        NeoForge.EVENT_BUS.register(BannerPaintings.class);

        // Notices in the main menu, one at a time.
        NeoForge.EVENT_BUS.addListener((ScreenEvent.Opening event) -> {
            // Config values cannot be read before the client config loads, so no notice is checked
            // until then.
            if (event.getNewScreen() instanceof TitleScreen title && ClientConfig.SPEC.isLoaded()) {
                // Priority: the old mod notice, then welcome, then guard villagers; only one
                // replaces the title screen per opening, and the next one appears on a later
                // opening.
                if (OldModNoticeScreen.shouldShow()) {
                    event.setNewScreen(new OldModNoticeScreen(title));
                } else if (!ClientConfig.FW_NOTICE_SHOWN.get()) {
                    event.setNewScreen(new FactionWarsNoticeScreen(title, container));
                } else if (GuardVillagersNoticeScreen.shouldShow()) {
                    event.setNewScreen(new GuardVillagersNoticeScreen(title, container));
                }
            }
        });
    }

    /**
     * Draws a HUD layer moved up by the shift {@link QuestCompass} reports for that part.
     */
    private static void shifted(GuiGraphics graphics, QuestCompass.Part part, Runnable render) {
        // The shift depends on the GUI height; 0 or less draws the layer unmoved.
        int shift = QuestCompass.shift(part, graphics.guiHeight());
        if (shift <= 0) {
            render.run();
            return;
        }
        // Push and pop keep the translation out of later layers; the finally block pops even if
        // the layer throws.
        graphics.pose().pushPose();
        // Negative y moves up in GUI coordinates; a shift of 12 draws the layer 12 pixels higher.
        graphics.pose().translate(0.0F, -shift, 0.0F);
        try {
            render.run();
        } finally {
            graphics.pose().popPose();
        }
    }
}
