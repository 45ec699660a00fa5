// Stand-in for the game's EditBox: a one-line text box that calls its responder when its text
// changes. Text longer than the length limit (32 unless set) is cut.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int width, int height, Component message) {
        super(0, 0, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        String newValue = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (newValue.equals(value)) {
            return;
        }
        value = newValue;
        if (responder != null) {
            responder.accept(newValue);
        }
    }

    @Override
    public String describe() {
        return "EditBox \"" + value + "\"" + (active ? "" : " (inactive)");
    }
}
