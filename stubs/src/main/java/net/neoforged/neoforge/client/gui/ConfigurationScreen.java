// Stand-in for NeoForge's ConfigurationScreen (not the real class): the mod's options screen: its config files and a Done button back to the parent.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.literal(mod.getModId() + " configuration"));
        this.mod = mod;
        this.parent = parent;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 100, height - 26, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);
        int y = 40;
        // Only lists config file names, with no way to edit values, unlike NeoForge's screen,
        // which opens editors for each config.
        for (ModConfig config : mod.getConfigs()) {
            graphics.drawCenteredString(font, config.getType().extension() + " settings: config/" + config.getFileName(), width / 2, y, 0xFFFFFF);
            y += 12;
        }
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
