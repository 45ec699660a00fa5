// Stand-in for the game's CycleButton: pressing it moves to the next value and calls back.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final List<T> values;
    private final List<Component> labels;
    private final OnValueChange<T> onValueChange;
    private int index;

    private CycleButton(int x, int y, int width, int height, Component label, List<T> values, List<Component> labels, int index, OnValueChange<T> onValueChange) {
        super(x, y, width, height, label);
        this.values = values;
        this.labels = labels;
        this.index = index;
        this.onValueChange = onValueChange;
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return new Builder<>(List.of(true, false), List.of(Component.translatable("options.on"), Component.translatable("options.off")), initialValue ? 0 : 1);
    }

    public T getValue() {
        return values.get(index);
    }

    @Override
    public void onClick() {
        if (active) {
            // Always steps forward, wrapping from the last value to the first; the game's
            // CycleButton steps backward when Shift is held.
            index = (index + 1) % values.size();
            onValueChange.onValueChange(this, getValue());
        }
    }

    /**
     * The label, when not empty, stands before the value's text.
     */
    @Override
    public String describe() {
        String label = getMessage().getString();
        return "CycleButton \"" + (label.isEmpty() ? "" : label + ": ") + labels.get(index).getString() + "\"" + (active ? "" : " (inactive)");
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static final class Builder<T> {
        private final List<T> values;
        private final List<Component> labels;
        private final int initialIndex;

        private Builder(List<T> values, List<Component> labels, int initialIndex) {
            this.values = values;
            this.labels = labels;
            this.initialIndex = initialIndex;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component label, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, label, values, labels, initialIndex, onValueChange);
        }
    }
}
