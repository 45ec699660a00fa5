// Stand-in for the game's GuiGraphics: HUD drawing, handed on to a GuiGraphicsExtractor.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public final class GuiGraphics {
    private final GuiGraphicsExtractor extractor;

    public GuiGraphics(GuiGraphicsExtractor extractor) {
        this.extractor = extractor;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        extractor.fill(minX, minY, maxX, maxY, color);
    }

    public void drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        extractor.text(font, text, x, y, color);
    }
}
