/*
 * Builds the catalog once from FabricReTraceClientConfig and checks what the screen and commands
 * rely on: seven groups in a fixed order with their sizes, option keys of the form
 * group.snake_name, display names, value kinds and allowed values, and strict text parsing in
 * applyText. applyTextParsesStrictly starts from the options' untouched values, such as 20 for
 * hold duration and true for ignore while screen open.
 */
package art.arcane.pepsied.config.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import art.arcane.pepsied.config.screen.ReTraceConfigCatalog.Option;
import art.arcane.pepsied.config.screen.ReTraceConfigCatalog.ValueKind;
import art.arcane.pepsied.fabric.FabricReTraceClientConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rules of the catalog the config screen is built from, over the mod's own client config class.
 */
class ReTraceConfigCatalogTest {
    private static ReTraceConfigCatalog catalog;

    @BeforeAll
    static void build() throws IOException {
        // FabricReTraceClientConfig reads its path from FabricLoader when it loads.
        System.setProperty("retrace.gameDir", Files.createTempDirectory("retrace-catalog-test").toString());
        catalog = ReTraceConfigCatalog.forClass(FabricReTraceClientConfig.class);
    }

    /**
     * Finds an option by its full key and fails the test when none matches, so naming a key is
     * enough to assert that it exists.
     */
    private static Option option(String fullKey) {
        return catalog.options().stream().filter(option -> option.fullKey().equals(fullKey)).findFirst()
                .orElseThrow(() -> new AssertionError("no option " + fullKey));
    }

    @Test
    void groupsInOrderWithTheCommandsOptionKeys() {
        assertEquals(List.of("input", "recording", "routing", "rendering", "fancy_orbs", "hud", "solver"),
                catalog.groups().stream().map(ReTraceConfigCatalog.Group::key).toList());
        assertEquals("Fancy Orbs", catalog.groups().get(4).displayName());
        // Sizes in group order: 55 options in all, 22 of them under fancy_orbs.
        assertEquals(List.of(3, 9, 3, 8, 22, 4, 6), catalog.groups().stream().map(group -> group.options().size()).toList());
        for (String key : List.of("input.key_debounce_ticks", "recording.max_straight_segment_length", "routing.simple_mode_enabled",
                "rendering.max_marker_render_distance_blocks", "fancy_orbs.enabled", "fancy_orbs.dual_render_enabled",
                "hud.status_alignment", "solver.simplify_interval_ticks", "solver.hold_corrections_for_fancy_home_traversal")) {
            // Called only for its failure when the key is missing.
            option(key);
        }
        // The display name title-cases the key's words: simplify_interval_ticks gives Simplify
        // Interval Ticks.
        assertEquals("Simplify Interval Ticks", option("solver.simplify_interval_ticks").displayName());
    }

    @Test
    void kindsComeFromTheSetterAndStringConstants() {
        assertEquals(ValueKind.INTEGER, option("input.hold_duration_ticks").valueKind());
        assertEquals(ValueKind.BOOLEAN, option("input.ignore_while_screen_open").valueKind());
        assertEquals(ValueKind.DECIMAL, option("rendering.marker_alpha").valueKind());
        assertEquals(ValueKind.ENUM, option("rendering.marker_shape").valueKind());
        assertEquals(List.of("box", "cross", "sphere"), option("rendering.marker_shape").allowedValues());
        assertEquals(List.of("left", "right"), option("hud.status_alignment").allowedValues());
        // Decimals print in their short form here, 0.7 and 1.25, unlike the three-place form the
        // chat commands print.
        assertEquals("0.7", option("rendering.route_line_alpha").currentValueText());
        assertEquals("1.25", option("recording.minimum_movement_distance").currentValueText());
    }

    @Test
    void applyTextParsesStrictly() {
        Option hold = option("input.hold_duration_ticks");
        // Non-numbers, empty text and decimals are all refused for an integer option, and a
        // refusal leaves the value at 20.
        assertFalse(hold.applyText("abc"));
        assertFalse(hold.applyText(""));
        assertFalse(hold.applyText("2.5"));
        assertEquals("20", hold.currentValueText());
        // Surrounding spaces are trimmed before parsing.
        assertTrue(hold.applyText(" 5 "));
        assertEquals("5", hold.currentValueText());

        Option ignore = option("input.ignore_while_screen_open");
        // Booleans take only true or false, in any case; yes and 1 are refused.
        assertFalse(ignore.applyText("yes"));
        assertFalse(ignore.applyText("1"));
        assertEquals("true", ignore.currentValueText());
        assertTrue(ignore.applyText("FALSE"));
        assertEquals("false", ignore.currentValueText());

        Option alpha = option("rendering.marker_alpha");
        assertTrue(alpha.applyText(" 0.5 "));
        assertEquals("0.5", alpha.currentValueText());
        // An out-of-range decimal is accepted but clamped: 9 becomes 1.
        assertTrue(alpha.applyText("9"));
        assertEquals("1", alpha.currentValueText());

        Option shape = option("rendering.marker_shape");
        // Enum text must be one of the allowed names; spaces and case are normalised, so " Cross "
        // becomes cross.
        assertFalse(shape.applyText("pyramid"));
        assertEquals("box", shape.currentValueText());
        assertTrue(shape.applyText(" Cross "));
        assertEquals("cross", shape.currentValueText());
    }
}
