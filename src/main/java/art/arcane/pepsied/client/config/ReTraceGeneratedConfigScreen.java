/*
 * Builds a configuration screen from a ReTraceConfigCatalog. A grid of group buttons across the
 * top picks which group's options fill a scrolling list, and each row gets one editor chosen by
 * the option's value kind. Edits are not applied as they are made: every editor writes text into
 * stagedValues, and rows read back through getStagedValue, so pending edits survive when rows are
 * rebuilt. Done applies the staged values in catalog order and returns to the parent, stopping
 * with an error line at the first value an option refuses. Cancel returns without applying
 * anything.
 */
package art.arcane.pepsied.client.config;

import art.arcane.pepsied.config.screen.ReTraceConfigCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public final class ReTraceGeneratedConfigScreen extends Screen {
    private static final int HORIZONTAL_MARGIN = 12;
    private static final int TITLE_Y = 10;
    private static final int GROUP_BUTTON_HEIGHT = 20;
    private static final int GROUP_BUTTON_SPACING = 4;
    private static final int ROW_HEIGHT = 28;
    private static final int VALUE_WIDGET_WIDTH = 180;
    private static final int COLOR_TEXT_PRIMARY = 0xFFFFFFFF;
    private static final int COLOR_TEXT_MUTED = 0xFFA0A0A0;
    private static final int COLOR_TEXT_ERROR = 0xFFFF5555;

    private final Screen parent;
    private final ReTraceConfigCatalog catalog;
    /**
     * Pending edits as text, keyed by Option.fullKey(). Entries outlive group switches and widget
     * rebuilds, and are cleared only after every staged value has been accepted.
     */
    private final Map<String, String> stagedValues = new HashMap<>();

    /**
     * Group whose options are listed; null when the catalog has no groups, in which case no group
     * buttons or rows are shown.
     */
    private ReTraceConfigCatalog.Group selectedGroup;
    private ConfigOptionList optionList;
    /**
     * Message drawn just above the footer buttons; it starts empty, so nothing is drawn until an
     * edit is staged or a save fails.
     */
    private Component statusLine = CommonComponents.EMPTY;
    private int statusColor = COLOR_TEXT_MUTED;

    public ReTraceGeneratedConfigScreen(Screen parent, ReTraceConfigCatalog catalog) {
        super(Component.literal("ReTrace Config"));
        this.parent = parent;
        this.catalog = catalog;
        this.selectedGroup = catalog.groups().isEmpty() ? null : catalog.groups().get(0);
    }

    @Override
    protected void init() {
        // init runs when the screen is first shown and again on resize, so the whole layout is
        // rebuilt from the current width and height.
        rebuildScreenWidgets();
    }

    @Override
    public void onClose() {
        closeToParent();
    }

    /**
     * Discards every widget and creates them again. Rows are rebuilt from stagedValues, so unsaved
     * edits reappear after a resize or a group switch.
     */
    private void rebuildScreenWidgets() {
        clearWidgets();
        if (selectedGroup == null && !catalog.groups().isEmpty()) {
            selectedGroup = catalog.groups().get(0);
        }

        int groupRows = addGroupButtons();
        // The list starts below the group grid. With six groups there are two rows of four, so
        // listTop = 30 + 2 * (20 + 4) = 78; with no groups it starts at 30.
        int listTop = 30 + groupRows * (GROUP_BUTTON_HEIGHT + GROUP_BUTTON_SPACING);
        // The bottom 32 pixels hold Done and Cancel at height - 26, and the list ends 8 pixels
        // above that band.
        int footerTop = this.height - 32;
        this.optionList = addRenderableWidget(new ConfigOptionList(
            this.minecraft,
            this.width,
            this.height,
            listTop,
            footerTop - 8,
            ROW_HEIGHT
        ));
        // Must come after optionList is assigned, because repopulateOptionList does nothing while
        // optionList is null.
        repopulateOptionList();

        int buttonWidth = 120;
        int buttonY = this.height - 26;
        addRenderableWidget(
            Button.builder(CommonComponents.GUI_DONE, button -> saveAndClose())
                .bounds(this.width / 2 - buttonWidth - 4, buttonY, buttonWidth, 20)
                .build()
        );
        addRenderableWidget(
            Button.builder(CommonComponents.GUI_CANCEL, button -> onClose())
                .bounds(this.width / 2 + 4, buttonY, buttonWidth, 20)
                .build()
        );
    }

    private int addGroupButtons() {
        List<ReTraceConfigCatalog.Group> groups = catalog.groups();
        if (groups.isEmpty()) {
            return 0;
        }

        // Uses up to four columns. Width is shared after margins and gaps but floored at 92: width
        // 854 gives (854 - 24 - 12) / 4 = 204, while width 380 gives 86 and is raised to 92.
        int columns = Math.min(4, Math.max(1, groups.size()));
        int buttonWidth = Math.max(92, (this.width - HORIZONTAL_MARGIN * 2 - (columns - 1) * GROUP_BUTTON_SPACING) / columns);
        // Ceiling division, so 5 groups in 4 columns take 2 rows.
        int rows = (int) Math.ceil(groups.size() / (double) columns);
        for (int index = 0; index < groups.size(); index++) {
            ReTraceConfigCatalog.Group group = groups.get(index);
            int row = index / columns;
            int column = index % columns;
            int x = HORIZONTAL_MARGIN + column * (buttonWidth + GROUP_BUTTON_SPACING);
            int y = 30 + row * (GROUP_BUTTON_HEIGHT + GROUP_BUTTON_SPACING);
            Button groupButton = addRenderableWidget(
                Button.builder(Component.literal(group.displayName()), button -> {
                        // Switching groups rebuilds the whole screen so every group button's
                        // active flag is recomputed. The newly created list is then filled from
                        // stagedValues.
                        selectedGroup = group;
                        repopulateOptionList();
                        rebuildScreenWidgets();
                    })
                    .bounds(x, y, buttonWidth, GROUP_BUTTON_HEIGHT)
                    .build()
            );
            // The selected group's button, matched by key, is disabled to mark it, so clicking it
            // again does nothing.
            groupButton.active = !group.key().equals(selectedGroup != null ? selectedGroup.key() : "");
        }
        return rows;
    }

    private void repopulateOptionList() {
        if (optionList == null) {
            return;
        }
        // Clearing first means the list is left empty when no group is selected.
        optionList.replaceEntries(List.of());
        if (selectedGroup == null) {
            return;
        }

        List<OptionEntry> entries = new ArrayList<>();
        for (ReTraceConfigCatalog.Option option : selectedGroup.options()) {
            entries.add(new OptionEntry(this, option));
        }
        optionList.replaceEntries(entries);
    }

    private void stageValue(ReTraceConfigCatalog.Option option, String value) {
        // A later edit to the same option overwrites the earlier one. The text is stored as
        // entered and is not checked until save.
        stagedValues.put(option.fullKey(), value);
        statusLine = Component.literal("Unsaved changes");
        statusColor = COLOR_TEXT_MUTED;
    }

    private String getStagedValue(ReTraceConfigCatalog.Option option) {
        // Falls back to the option's current value text when nothing is staged for it.
        return stagedValues.getOrDefault(option.fullKey(), option.currentValueText());
    }

    private void saveAndClose() {
        // Walks every catalog option, not just the selected group, so edits staged in other groups
        // are applied too. Options with nothing staged are left alone.
        for (ReTraceConfigCatalog.Option option : catalog.options()) {
            String stagedValue = stagedValues.get(option.fullKey());
            if (stagedValue == null) {
                continue;
            }
            // On the first refusal the screen stays open and shows the error. applyText has
            // already been called for options earlier in catalog order, and because stagedValues
            // is kept, pressing Done again calls applyText for them once more.
            if (!option.applyText(stagedValue)) {
                statusLine = Component.literal("Unable to save " + option.displayName() + " = " + stagedValue);
                statusColor = COLOR_TEXT_ERROR;
                return;
            }
        }

        stagedValues.clear();
        closeToParent();
    }

    private void closeToParent() {
        Minecraft client = this.minecraft;
        if (client != null) {
            client.setScreen(parent);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, TITLE_Y, COLOR_TEXT_PRIMARY);
        if (!statusLine.getString().isBlank()) {
            guiGraphics.centeredText(this.font, statusLine, this.width / 2, this.height - 42, statusColor);
        }
    }

    /**
     * Scrolling list whose rows start at the horizontal margin and span width - 36, with a floor
     * of 260.
     */
    private static final class ConfigOptionList extends ContainerObjectSelectionList<OptionEntry> {
        private final int rowLeft;
        private final int rowWidth;

        private ConfigOptionList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
            // The base constructor takes a height, so bottom - top converts the bounds; for
            // example, top 78 and bottom 460 give a 382-pixel list.
            super(minecraft, width, bottom - top, top, itemHeight);
            this.rowLeft = HORIZONTAL_MARGIN;
            this.rowWidth = Math.max(260, width - HORIZONTAL_MARGIN * 2 - 12);
        }

        @Override
        public int getRowLeft() {
            return rowLeft;
        }

        @Override
        public int getRowWidth() {
            return rowWidth;
        }

        /**
         * Clears and then re-adds, so the list shows exactly the given entries, in the given
         * order.
         */
        private void replaceEntries(List<OptionEntry> entries) {
            clearEntries();
            for (OptionEntry entry : entries) {
                addEntry(entry);
            }
        }
    }

    /**
     * One list row: the option's name on the left and a value editor on the right. The three
     * factories accept disjoint value kinds, so at most one of textBox, toggleButton and
     * enumButton is non-null. An ENUM option with no allowed values, or a kind none of them
     * accepts, gets a label only.
     */
    private static final class OptionEntry extends ContainerObjectSelectionList.Entry<OptionEntry> {
        private final ReTraceGeneratedConfigScreen screen;
        private final ReTraceConfigCatalog.Option option;
        private final List<AbstractWidgetAdapter> widgets;
        private final EditBox textBox;
        private final CycleButton<Boolean> toggleButton;
        private final Button enumButton;
        /**
         * Recomputed from the staged value on every draw.
         */
        private int enumIndex;

        private OptionEntry(ReTraceGeneratedConfigScreen screen, ReTraceConfigCatalog.Option option) {
            this.screen = screen;
            this.option = option;

            // Read once here, so each editor starts from the staged edit if there is one, and
            // otherwise from the option's current value.
            String stagedValue = screen.getStagedValue(option);
            this.textBox = createTextBox(screen, option, stagedValue);
            this.toggleButton = createToggleButton(screen, option, stagedValue);
            this.enumButton = createEnumButton(screen, option, stagedValue);

            this.widgets = new ArrayList<>(1);
            if (textBox != null) {
                widgets.add(new AbstractWidgetAdapter(textBox));
            }
            if (toggleButton != null) {
                widgets.add(new AbstractWidgetAdapter(toggleButton));
            }
            if (enumButton != null) {
                widgets.add(new AbstractWidgetAdapter(enumButton));
            }
        }

        private static EditBox createTextBox(
            ReTraceGeneratedConfigScreen screen,
            ReTraceConfigCatalog.Option option,
            String stagedValue
        ) {
            // Integer, decimal and text values are all edited as free text; nothing here restricts
            // the characters typed.
            if (option.valueKind() != ReTraceConfigCatalog.ValueKind.INTEGER
                && option.valueKind() != ReTraceConfigCatalog.ValueKind.DECIMAL
                && option.valueKind() != ReTraceConfigCatalog.ValueKind.TEXT) {
                return null;
            }
            EditBox textBox = new EditBox(screen.font, VALUE_WIDGET_WIDTH, 20, Component.empty());
            // Raise the length limit first so longer values are not cut to the default limit
            textBox.setMaxLength(128);
            textBox.setValue(stagedValue);
            // Attached after setValue so the initial fill is not staged as a change; from then on,
            // each edit stages the box's full text.
            textBox.setResponder(value -> screen.stageValue(option, value));
            return textBox;
        }

        private static CycleButton<Boolean> createToggleButton(
            ReTraceGeneratedConfigScreen screen,
            ReTraceConfigCatalog.Option option,
            String stagedValue
        ) {
            if (option.valueKind() != ReTraceConfigCatalog.ValueKind.BOOLEAN) {
                return null;
            }
            // parseBoolean treats anything but "true" (in any case) as false, so an unrecognised
            // stored value shows as off.
            boolean initialValue = Boolean.parseBoolean(stagedValue);
            // Created at 0,0 because extractContent moves it to the row's position on every draw;
            // each toggle stages "true" or "false".
            return CycleButton.onOffBuilder(initialValue)
                .create(
                    0,
                    0,
                    VALUE_WIDGET_WIDTH,
                    20,
                    Component.empty(),
                    (button, value) -> screen.stageValue(option, Boolean.toString(value))
                );
        }

        private static Button createEnumButton(
            ReTraceGeneratedConfigScreen screen,
            ReTraceConfigCatalog.Option option,
            String stagedValue
        ) {
            if (option.valueKind() != ReTraceConfigCatalog.ValueKind.ENUM
                || option.allowedValues().isEmpty()) {
                return null;
            }
            // A staged value not found in allowedValues makes indexOf return -1, which is clamped
            // to the first entry.
            int initialIndex = Math.max(0, option.allowedValues().indexOf(stagedValue));
            return Button.builder(Component.literal(option.allowedValues().get(initialIndex)), button -> {
                    // Reads the staged value at click time rather than a captured index, so
                    // repeated clicks keep advancing. With allowed values A, B, C and C staged,
                    // index 2 wraps to (2 + 1) % 3 = 0 and A is staged. The label is refreshed by
                    // extractContent, not here.
                    int index = Math.max(0, option.allowedValues().indexOf(screen.getStagedValue(option)));
                    int nextIndex = (index + 1) % option.allowedValues().size();
                    screen.stageValue(option, option.allowedValues().get(nextIndex));
                })
                .bounds(0, 0, VALUE_WIDGET_WIDTH, 20)
                .build();
        }

        @Override
        public void extractContent(
            GuiGraphicsExtractor guiGraphics,
            int mouseX,
            int mouseY,
            boolean hovering,
            float partialTick
        ) {
            // Positions are recomputed on every draw because scrolling moves rows. The editor is
            // right-aligned 8 pixels inside the row and 4 below its top.
            int labelX = getX() + 8;
            int labelY = getY() + 10;
            int widgetX = getX() + getWidth() - VALUE_WIDGET_WIDTH - 8;
            int widgetY = getY() + 4;

            guiGraphics.text(screen.font, Component.literal(option.displayName()), labelX, labelY, COLOR_TEXT_PRIMARY);

            if (textBox != null) {
                textBox.setX(widgetX);
                textBox.setY(widgetY);
                textBox.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            } else if (toggleButton != null) {
                toggleButton.setX(widgetX);
                toggleButton.setY(widgetY);
                toggleButton.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            } else if (enumButton != null) {
                // Deriving the label here keeps it in step with stagedValues after each click, and
                // shows the first allowed value when the stored one is unknown.
                enumIndex = Math.max(0, option.allowedValues().indexOf(screen.getStagedValue(option)));
                enumButton.setX(widgetX);
                enumButton.setY(widgetY);
                enumButton.setMessage(Component.literal(option.allowedValues().get(enumIndex)));
                enumButton.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
            }
        }

        @Override
        public List<? extends GuiEventListener> children() {
            // Hands the row's editor to the list so clicks, keys and focus reach it; a label-only
            // row returns an empty list.
            return widgets.stream()
                .map(AbstractWidgetAdapter::widget)
                .toList();
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return widgets.stream()
                .map(AbstractWidgetAdapter::widget)
                .toList();
        }
    }

    /**
     * Holds one editor widget; children and narratables unwrap it.
     */
    private record AbstractWidgetAdapter(AbstractWidget widget) {}
}
