/*
 * Runs scripted client commands through one shared HostSession and checks the text that "render"
 * prints for orb and line vertex counts. The setup joins a world, sets the route start and walks
 * two legs, so every test draws the same recorded route. The tests share that session and each
 * changes its config, so they must run in the declared order: orbs first, then lines with fancy
 * orbs off, then hidden markers.
 */
package art.arcane.pepsied.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.arcane.pepsied.HostSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 10: route lines, markers and fancy orbs drawn in the level render pass.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldRendererTest {
    /**
     * Group 1 captures the vertex count printed for the pass textured with the experience orb
     * image.
     */
    private static final Pattern ORBS = Pattern.compile(
            "render entity_translucent\\(minecraft:textures/entity/experience/experience_orb.png\\): (\\d+) vertices");
    private static final Pattern LINES = Pattern.compile("render lines: (\\d+) vertices");
    private static HostSession session;

    @BeforeAll
    static void start() throws Exception {
        session = new HostSession();
        // The two 30-block walks give the route its markers, and the later tests render them again
        // without re-recording.
        session.run("join sp Alpha", "/retrace sethere", "walk 30 0", "walk 30 30", "tick 20");
    }

    /**
     * Fails the test, showing the whole output, when the pattern is absent; otherwise it parses
     * the first match's count, so a repeated pass line is counted only once.
     */
    private static int vertices(Pattern pattern, String output) {
        Matcher matcher = pattern.matcher(output);
        assertTrue(matcher.find(), output);
        return Integer.parseInt(matcher.group(1));
    }

    @Test
    @Order(1)
    void fancyOrbsAreDrawnByDefaultAndPickedUp() {
        String output = session.run("render");
        // Each orb is one quad emitted in both windings.
        assertEquals(0, vertices(ORBS, output) % 8, output);
        // With fancy orbs on, no line pass is expected at all.
        assertFalse(output.contains("render lines"), output);
        // Walking back along the route collects the orbs it passes.
        assertTrue(session.run("walk 30 20", "render").contains("sound minecraft:entity.experience_orb.pickup volume 0.20 pitch 1.70"));
    }

    @Test
    @Order(2)
    void withoutFancyOrbsTheRouteIsDrawnAsLinesInTheMarkerShape() {
        String output = session.run("/retrace config fancy_orbs enabled false", "render");
        assertFalse(ORBS.matcher(output).find(), output);
        int box = vertices(LINES, output);
        int cross = vertices(LINES, session.run("/retrace config rendering marker_shape cross", "render"));
        int sphere = vertices(LINES, session.run("/retrace config rendering marker_shape sphere", "render"));
        // Per marker a cross has 3 lines, a box 12 and a sphere 48; the route lines stay the same.
        assertTrue(cross < box, output);
        // The route lines cancel out of both differences. Per marker, box minus cross is 12 - 3 =
        // 9 lines and sphere minus box is 48 - 12 = 36 lines, which is exactly 4 times 9.
        assertEquals(4 * (box - cross), sphere - box);
    }

    @Test
    @Order(3)
    void hiddenMarkersDrawNothing() {
        session.run("/retrace hide");
        // Once the markers are hidden, render prints nothing at all, not even an empty pass.
        assertEquals("", session.run("render"));
    }
}
