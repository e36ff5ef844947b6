// Stand-in for Minecraft's TitleScreen (not the real class): the main menu, with only its title, Singleplayer (the player is in the world already, so it just leaves the menu) and Quit Game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"), b -> minecraft.setScreen(null))
                .bounds(width / 2 - 100, height / 4 + 48, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Quit Game"), b -> minecraft.stop())
                .bounds(width / 2 - 100, height / 4 + 132, 200, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 30, 0xFFFFFF);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
