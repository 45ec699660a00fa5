// Stand-in for the game's GuiGraphicsExtractor: draws nothing. Each text drawn is printed as
// "text x=<x> y=<y> color=<AARRGGBB> <text>", each widget drawn as "[<n>] <widget>", numbered in
// drawing order; widgets() gives them back in that order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public final class GuiGraphicsExtractor {
    private final boolean print;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    public GuiGraphicsExtractor(boolean print) {
        this.print = print;
    }

    public void text(Font font, Component text, int x, int y, int color) {
        if (print) {
            System.out.println(String.format(Locale.ROOT, "text x=%d y=%d color=%08X %s", x, y, color, text.getString()));
        }
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void widget(AbstractWidget widget) {
        widgets.add(widget);
        if (print) {
            System.out.println("[" + widgets.size() + "] " + widget.describe());
        }
    }

    public List<AbstractWidget> widgets() {
        return widgets;
    }
}
