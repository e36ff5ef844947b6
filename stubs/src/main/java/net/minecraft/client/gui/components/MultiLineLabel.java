// Stand-in for Minecraft's MultiLineLabel (not the real class): text wrapped to a width, drawn line by line.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.FormattedText;

public interface MultiLineLabel {
    MultiLineLabel EMPTY = create(null, List.of());

    static MultiLineLabel create(Font font, FormattedText text, int maxWidth) {
        // Wraps only the text's plain string, so its colours and other styles are lost, unlike the
        // game, which splits the styled text and keeps them.
        return create(font, font.wrap(text.getString(), maxWidth));
    }

    private static MultiLineLabel create(Font font, List<String> lines) {
        return new MultiLineLabel() {
            @Override
            public int renderCentered(GuiGraphics graphics, int x, int y) {
                for (String line : lines) {
                    graphics.drawCenteredString(font, line, x, y, 0xFFFFFF);
                    y += font.lineHeight;
                }
                return y;
            }

            @Override
            public int getLineCount() {
                return lines.size();
            }
        };
    }

    int renderCentered(GuiGraphics graphics, int x, int y);

    int getLineCount();
}
