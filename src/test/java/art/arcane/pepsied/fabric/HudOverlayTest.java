/*
 * Plays one world session in a fixed order and reads the HUD pass, which the host prints as text
 * lines with position, colour and text. Each test builds on the previous one's state: the
 * destination set in test 3 is the one test 4 aligns, and showing the inactive line stays
 * configured for later tests.
 */
package art.arcane.pepsied.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.arcane.pepsied.HostSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 9: the HUD status lines, drawn by the stand-in host's HUD pass.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HudOverlayTest {
    /**
     * Colour and prefix of the status line, with the spaces that separate them from the
     * coordinates and the text.
     */
    private static final String STATUS = " color=FFE7E9ED ReTrace: ";
    private static final String BEACON = " color=FFF6CB7A Beacon: ";
    private static HostSession session;

    @BeforeAll
    static void start() throws Exception {
        session = new HostSession();
        session.run("join sp Alpha");
    }

    @Test
    @Order(1)
    void inactiveLineIsHiddenUnlessConfiguredOtherwise() {
        // By default nothing is drawn while no destination is set.
        assertEquals("", session.run("hud"));
        session.run("/retrace config hud hide_when_inactive false");
        assertEquals("text x=8 y=8" + STATUS + "no destination", session.run("hud").trim());
    }

    @Test
    @Order(2)
    void activeLineShowsDestinationAndNodeCount() {
        // Sets the destination at the spawn, then walks and lets 20 ticks pass so the walk is
        // recorded.
        session.run("/retrace sethere", "walk 30 0", "walk 30 30", "tick 20");
        String hud = session.run("hud");
        // The node count must be a positive number with no leading zero.
        assertTrue(hud.matches("(?s)text x=8 y=8" + STATUS + "Nodes: [1-9]\\d* \\| destination 0, 64, 0 \\| markers shown\\R"), hud);
    }

    @Test
    @Order(3)
    void beaconLineTellsTurnAndDistance() {
        // The player stands at 30, 30 facing south (+z), the way it last walked.
        String hud = session.run("/retrace set 500 64 -400", "tick", "hud");
        assertTrue(hud.contains("text x=8 y=8" + STATUS + "beacon only | destination 500, 64, -400 | markers shown"), hud);
        assertTrue(hud.contains("text x=8 y=20" + BEACON + "turn left 132°, 637 blocks"), hud);
        // The mirror case to the west turns right.
        assertTrue(session.run("/retrace set -500 64 -400", "tick", "hud").contains(BEACON + "turn right 129°, 682 blocks"));
        // A destination straight along +z needs no turn.
        assertTrue(session.run("/retrace set 30 64 900", "tick", "hud").contains(BEACON + "straight ahead, 871 blocks"));
        // Hidden markers keep the status line but drop the beacon line.
        hud = session.run("/retrace hide", "hud");
        assertTrue(hud.contains(STATUS + "beacon only | destination 30, 64, 900 | markers hidden"), hud);
        assertFalse(hud.contains(BEACON), hud);
        session.run("/retrace show");
    }

    @Test
    @Order(4)
    void rightAlignmentEndsEightPixelsFromTheEdge() {
        session.run("/retrace config hud status_alignment right");
        String hud = session.run("hud");
        // Scaled width 427 and 6 pixels per character.
        String beacon = "Beacon: straight ahead, 871 blocks";
        // For the beacon line, 34 characters give 427 - 8 - 204 = 215.
        assertTrue(hud.contains("text x=" + (427 - 8 - 6 * beacon.length()) + " y=20 color=FFF6CB7A " + beacon), hud);
        String status = "ReTrace: beacon only | destination 30, 64, 900 | markers shown";
        assertTrue(hud.contains("text x=" + (427 - 8 - 6 * status.length()) + " y=8 color=FFE7E9ED " + status), hud);
    }
}
