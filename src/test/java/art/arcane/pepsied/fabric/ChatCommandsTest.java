/*
 * Types /retrace commands into one shared host session with no world joined and compares what they
 * print, whole lines where the text is fixed. Every call goes through run, which also fails on
 * leftover translation keys or %s placeholders. Accepted config values are saved at once and shown
 * back; refused ones print a single [error] line and leave the config file exactly as it was.
 */
package art.arcane.pepsied.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import art.arcane.pepsied.HostSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job: the /retrace chat commands and /retrace config, typed at the host console with no world
 * joined, print readable text and change the config file only when a value is accepted.
 */
class ChatCommandsTest {
    private static HostSession session;
    /**
     * The file written at startup; tests read it to see what a command saved.
     */
    private static Path configFile;

    @BeforeAll
    static void start() throws IOException {
        session = new HostSession();
        configFile = session.gameDir.resolve("config/retrace-client.json");
    }

    /** Runs the lines and checks no bare translation key or unfilled placeholder was printed. */
    private static String run(String... lines) {
        String out = session.run(lines);
        // (?s) lets the pattern span lines, so a raw key such as status.retrace.something anywhere
        // in the output fails the test.
        assertFalse(out.matches("(?s).*\\b(commands|status|hud|key)\\.retrace\\..*"), out);
        assertFalse(out.contains("%s"), out);
        return out;
    }

    @Test
    void bareCommandPrintsHelp() {
        String out = run("/retrace");
        assertTrue(out.contains("ReTrace commands run on this client only."), out);
        assertTrue(out.contains("Usage: /retrace <sethere|set <x> <y> <z>|show|hide|toggle|clear|status|graphstats|config ...>"), out);
        assertTrue(out.contains("Config: /retrace config <show|open|"), out);
    }

    @Test
    void statusAndGraphStatsWithoutDestination() {
        // Exactly one line, with nothing else before or after it.
        assertEquals("No destination is set.\n", run("/retrace status"));
        // A fresh session has an empty graph at version 0.
        assertTrue(run("/retrace graphstats").startsWith("Route graph: 0 nodes, 0 edges, version 0, unsaved changes off"));
    }

    @Test
    void routeCommandsWithoutDestinationOrPlayer() {
        // With no destination, show and hide each say so, while clear still answers Route cleared.
        assertEquals("No destination is set.\nNo destination is set.\nRoute cleared.\n", run("/retrace show", "/retrace hide", "/retrace clear"));
        String noPlayer = "[error] No player: join a world first.\n";
        // Without a joined world, sethere, set and toggle each print the same error line once.
        assertEquals(noPlayer.repeat(3), run("/retrace sethere", "/retrace set 1 2 3", "/retrace toggle"));
    }

    @Test
    void configShowPrintsEveryGroupAndAGroupPrintsItself() {
        String out = run("/retrace config show");
        // The listing opens with its header and the first input option at 20.
        assertTrue(out.startsWith("ReTrace config:\n[input]\n  input.hold_duration_ticks = 20\n"), out);
        // Each group header must come after the previous one, so the seven groups print in catalog
        // order.
        int last = -1;
        for (String group : new String[] {"input", "recording", "routing", "rendering", "fancy_orbs", "hud", "solver"}) {
            int at = out.indexOf("[" + group + "]\n");
            assertTrue(at > last, group);
            last = at;
        }
        assertTrue(out.contains("  solver.hold_corrections_for_fancy_home_traversal = true\n"), out);

        String hud = run("/retrace config hud");
        assertTrue(hud.startsWith("[hud]\n") && hud.contains("  hud.status_alignment = left\n"), hud);
        // The header plus hud's four options makes five lines.
        assertEquals(5, hud.lines().count());
    }

    @Test
    void acceptedValuesAreSavedAndShown() throws IOException {
        // Decimals are echoed with three places: 2.5 prints as 2.500, while the file stores 2.5.
        assertEquals("recording.sample_interval_ticks set to 10 (saved).\n", run("/retrace config recording sample_interval_ticks 10"));
        assertEquals("recording.minimum_movement_distance set to 2.500 (saved).\n", run("/retrace config recording minimum_movement_distance 2.5"));
        assertEquals("hud.enabled set to false (saved).\n", run("/retrace config hud enabled false"));
        assertEquals("rendering.marker_shape set to sphere (saved).\n", run("/retrace config rendering marker_shape sphere"));

        String file = Files.readString(configFile);
        assertTrue(file.contains("\"sampleIntervalTicks\": 10,"), file);
        assertTrue(file.contains("\"minimumMovementDistance\": 2.5,"), file);
        assertTrue(file.contains("\"hudEnabled\": false,"), file);
        assertTrue(file.contains("\"markerShape\": \"sphere\","), file);
        String shown = run("/retrace config recording", "/retrace config rendering");
        assertTrue(shown.contains("  recording.sample_interval_ticks = 10\n"), shown);
        assertTrue(shown.contains("  recording.minimum_movement_distance = 2.500\n"), shown);
        assertTrue(shown.contains("  rendering.marker_shape = sphere\n"), shown);
    }

    @Test
    void refusedInputPrintsAnErrorAndChangesNothing() throws IOException {
        // Snapshot to compare against once the refused commands have run.
        String before = Files.readString(configFile);
        // Out-of-range and unparsable values print the parser's message along with the value
        // found.
        assertEquals("[error] Integer must not be less than 1, found 0\n", run("/retrace config recording sample_interval_ticks 0"));
        assertEquals("[error] Double must not be more than 1.0, found 1.5\n", run("/retrace config rendering marker_alpha 1.5"));
        assertEquals("[error] Invalid double 'abc'\n", run("/retrace config recording minimum_movement_distance abc"));
        assertEquals("[error] Invalid bool, expected true or false but found 'yes'\n", run("/retrace config hud enabled yes"));
        // Unknown subcommands, missing arguments and a marker shape outside the allowed names all
        // fail as unknown or incomplete, echoing the input without its slash.
        assertEquals("[error] Unknown or incomplete command: retrace bogus\n", run("/retrace bogus"));
        assertEquals("[error] Unknown or incomplete command: retrace set 1 2\n", run("/retrace set 1 2"));
        assertEquals("[error] Unknown or incomplete command: retrace config rendering marker_shape pyramid\n",
                run("/retrace config rendering marker_shape pyramid"));
        // None of the refused commands changed the file.
        assertEquals(before, Files.readString(configFile));
    }
}
