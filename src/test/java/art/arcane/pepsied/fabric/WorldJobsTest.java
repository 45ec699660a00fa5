/*
 * Plays one shared session through a singleplayer world, a server and a second world, in a fixed
 * order, each test starting where the last left the player, the route graph and the saves. It
 * checks the toggle key's tap and hold, /retrace commands in a world, recording a walk into a
 * two-way graph and solving a path back, teleport gap edges and their guide lock, respawn and
 * dimension changes, saving and loading per world, and the key after joining a world whose game
 * time is behind. ROUTES and GRAPH are read between host commands to see state the output does not
 * show.
 */
package art.arcane.pepsied.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.arcane.pepsied.HostSession;
import art.arcane.pepsied.route.RouteEdge;
import art.arcane.pepsied.route.RouteGraph;
import art.arcane.pepsied.route.RouteManager;
import art.arcane.pepsied.route.RouteNode;
import art.arcane.pepsied.util.MinecraftCompat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs 3, 4, 5, 6, 11 and 12 in a world, played through the host in one session, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldJobsTest {
    /**
     * The same sound confirms at pitch 1.15 and warns of a refusal at 0.72; tests find it in the
     * output to tell the two apart.
     */
    private static final String CONFIRM = "sound minecraft:block.note_block.pling volume 0.70 pitch 1.15";
    private static final String WARNING = "sound minecraft:block.note_block.pling volume 0.70 pitch 0.72";
    private static final RouteManager ROUTES = RouteManager.getInstance();
    private static final RouteGraph GRAPH = ROUTES.getRouteGraph();
    private static HostSession session;

    @BeforeAll
    static void start() throws IOException {
        session = new HostSession();
        session.run("join sp Alpha");
    }

    @Test
    @Order(1)
    void keyTapStartsSilentRecordingAndHoldClearsTheRoute() {
        // A tap is the key held down two ticks then released; with no destination it sets one
        // where the player stands.
        String tap = session.run("key down", "tick 2", "key up", "tick 1");
        assertTrue(tap.contains(CONFIRM + "\n[action bar] Destination set here at 0, 64, 0."), tap);
        // That first tap leaves the markers hidden while recording is on.
        assertTrue(session.run("/retrace status").contains("markers hidden, recording on"));
        // After five ticks a second tap shows the markers.
        assertTrue(session.run("tick 5", "key down", "tick 2", "key up", "tick 1").contains("[action bar] Route markers shown."));

        // Holding the key 25 ticks clears the route with a lower-pitched sound.
        String hold = session.run("walk 5 0", "tick 5", "key down", "tick 25", "key up", "tick 1");
        assertTrue(hold.contains("pitch 0.58\n[action bar] Route cleared."), hold);
        // The release after a completed hold is not a tap.
        assertEquals(1, hold.split("\\[action bar]", -1).length - 1, hold);
        // Clearing also empties the graph.
        assertFalse(ROUTES.isActive());
        assertEquals(0, GRAPH.getNodeCount());
    }

    @Test
    @Order(2)
    void commandsInAWorld() {
        // y 500 is outside the world, so set warns and leaves no destination.
        String refused = session.run("/retrace set 0 500 0", "/retrace status");
        assertTrue(refused.contains(WARNING + "\n0, 500, 0 is outside the world: destination not set.\nNo destination is set."), refused);
        // Hiding with no destination warns too.
        assertTrue(session.run("/retrace hide").contains(WARNING));

        // Toggle with no destination sets one where the player stands, 5, 64, 0 after the earlier
        // walk.
        assertTrue(session.run("/retrace toggle").contains("Destination set here at 5, 64, 0."));
        // A second hide warns and says the markers are already hidden.
        assertTrue(session.run("/retrace hide", "/retrace hide").endsWith("Route markers hidden.\n" + WARNING + "\nRoute markers are already hidden.\n"));
        assertTrue(session.run("/retrace show").contains("Route markers shown."));
        // With a destination set, toggle flips the markers instead of setting a new one.
        assertTrue(session.run("/retrace toggle").contains("Route markers hidden."));
        // 200, 64, 0 lies past the marker render distance, so the confirmation says so and status
        // reports an unloaded chunk and no recorded route.
        String far = session.run("/retrace set 200 64 0", "/retrace status");
        assertTrue(far.contains(CONFIRM + "\nDestination set to 200, 64, 0. It is 196 blocks away, beyond the marker render distance."), far);
        assertTrue(far.contains("Destination 200, 64, 0: markers shown, recording on, mode beacon only."
            + " The destination's chunk is not loaded. The destination is 196 blocks away. No recorded route leads there yet."), far);
        assertTrue(session.run("/retrace graphstats").startsWith("Route graph: "));
        // clear also removes the destination.
        assertTrue(session.run("/retrace clear", "/retrace status").endsWith("Route cleared.\nNo destination is set.\n"));
    }

    @Test
    @Order(3)
    void walkIsRecordedAndSolvedBackUntilArrival() {
        // Walking back to the origin first puts the destination at 0, 64, 0.
        assertTrue(session.run("walk 0 0", "/retrace sethere").contains(CONFIRM + "\nDestination set here at 0, 64, 0."));
        // An L-shaped walk of 30 then 40 blocks, then 20 ticks, must leave at least three nodes.
        session.run("walk 30 0", "walk 30 40", "tick 20");

        assertTrue(GRAPH.getNodeCount() >= 3, "nodes: " + GRAPH.getNodeCount());
        // Every node has an edge out, no edge is a gap, and every edge has a reverse edge of the
        // same weight, so the walk can be followed both ways.
        for (RouteNode node : GRAPH.getNodes()) {
            assertFalse(GRAPH.getOutgoingEdges(node.getId()).isEmpty());
            for (RouteEdge edge : GRAPH.getOutgoingEdges(node.getId())) {
                assertFalse(edge.isDiscontinuity());
                assertEquals(edge.getWeight(), GRAPH.getDirectedEdgeWeight(edge.getToNodeId(), node.getId()));
            }
        }
        // The solved path starts within 3 blocks of the player (9 is 3 squared) and ends at the
        // destination node.
        List<Integer> path = ROUTES.getSolvedNodeIds();
        assertTrue(path.size() >= 2, path.toString());
        assertTrue(GRAPH.getNode(path.get(0)).distanceToSqr(Minecraft.getInstance().player.position()) < 9.0D);
        assertEquals(GRAPH.getDestinationNodeId(), path.get(path.size() - 1));
        assertTrue(session.run("/retrace status").contains("mode recorded route."));

        // Halfway back gives no arrival sound; reaching 0, 0 plays the level-up sound and clears
        // both route and graph.
        String back = session.run("walk 30 0");
        assertFalse(back.contains("levelup"));
        back = session.run("walk 0 0");
        assertTrue(back.contains("sound minecraft:entity.player.levelup volume 0.70 pitch 1.00"), back);
        assertFalse(ROUTES.isActive());
        assertEquals(0, GRAPH.getNodeCount());
    }

    @Test
    @Order(4)
    void teleportIsAGapEdgeWhoseGuideLockAKeyTapReleases() {
        // Walking 20 blocks, teleporting 380 blocks on and walking again leaves one jump far
        // longer than any step.
        session.run("/retrace sethere", "walk 20 0", "tp 400 64 0", "walk 410 0");

        boolean gapEdge = false;
        for (RouteNode node : GRAPH.getNodes()) {
            for (RouteEdge edge : GRAPH.getOutgoingEdges(node.getId())) {
                double length = Math.sqrt(node.distanceToSqr(GRAPH.getNode(edge.getToNodeId()).getCenter()));
                // Exactly the edges longer than 300 blocks are marked as discontinuities.
                assertEquals(length > 300.0D, edge.isDiscontinuity(), "edge of " + length + " blocks");
                gapEdge |= edge.isDiscontinuity();
            }
        }
        assertTrue(gapEdge);
        assertTrue(session.run("/retrace status").contains("mode recorded route."));

        // Back at the gap, the guide locks onto its far end until a tap unlocks it.
        session.run("walk 400 0", "tick 3");
        assertTrue(ROUTES.isTeleportGapGuideLockActive());
        // A tap while the guide is locked reports the unlock.
        assertTrue(session.run("key down", "tick 2", "key up", "tick 1").contains("[action bar] Teleport-gap guide unlocked."));
        assertFalse(ROUTES.isTeleportGapGuideLockActive());
    }

    @Test
    @Order(5)
    void respawnAndDimensionChangeKeepRecordingAndTheDestination() {
        // Another gap at 800 makes the lock active before the respawn.
        session.run("tp 800 64 0", "walk 810 0", "walk 800 0", "tick 3");
        assertTrue(ROUTES.isTeleportGapGuideLockActive());
        // A respawn (a new player instance) drops the transient guide state.
        session.run("tp 200 64 30", "dim overworld", "tick 1");
        assertFalse(ROUTES.isTeleportGapGuideLockActive());

        // Node count before the move to the nether.
        int overworldNodes = GRAPH.getNodeCount();
        // Walking in the nether must record new nodes there, at least two.
        session.run("dim the_nether", "walk 240 30", "tick 5");
        List<RouteNode> netherNodes = GRAPH.getNodes().stream().filter(node -> node.getDimensionId() == Level.NETHER).toList();
        assertTrue(netherNodes.size() >= 2, "nether nodes: " + netherNodes.size());
        // No edge joins nodes of different dimensions.
        for (RouteNode node : GRAPH.getNodes()) {
            for (RouteEdge edge : GRAPH.getOutgoingEdges(node.getId())) {
                assertEquals(node.getDimensionId(), GRAPH.getNode(edge.getToNodeId()).getDimensionId());
            }
        }
        // The non-nether part of the graph did not grow while in the nether.
        assertTrue(GRAPH.getNodeCount() - netherNodes.size() <= overworldNodes);
        // The overworld destination stays set and recording stays on after the change.
        assertTrue(session.run("/retrace status").startsWith("Destination 0, 64, 0: markers shown, recording on, mode recorded route."));
        // The way back in the nether leads to where the player arrived.
        List<Integer> path = ROUTES.getSolvedNodeIds();
        assertFalse(path.isEmpty());
        assertTrue(path.stream().allMatch(id -> GRAPH.getNode(id).getDimensionId() == Level.NETHER));
    }

    @Test
    @Order(6)
    void eachWorldSavesOnLeaveAndAutosaveAndLoadsOnJoin() throws IOException {
        // Leaving saves the world and empties the graph; rejoining must restore this count.
        int nodeCount = GRAPH.getNodeCount();
        session.run("leave");
        Path saves = session.gameDir.resolve("retrace/client_saves");
        // One save for Alpha, named sp_alpha_ plus twelve hex digits, and it carries saveVersion
        // 1.
        List<Path> alphaSaves = saves(saves, "sp_alpha_");
        assertEquals(1, alphaSaves.size());
        Path alpha = alphaSaves.get(0);
        CompoundTag root = MinecraftCompat.readCompressed(alpha);
        assertEquals(1, MinecraftCompat.getInt(root, "saveVersion", -1));
        assertEquals(0, GRAPH.getNodeCount());

        session.run("join sp Alpha");
        assertEquals(nodeCount, GRAPH.getNodeCount());
        assertTrue(session.run("/retrace status").startsWith("Destination 0, 64, 0:"));

        // A different server starts with an empty graph of its own.
        session.run("join mp localhost");
        assertEquals(0, GRAPH.getNodeCount());
        // The first tick after a join saves only a change; the next autosave is 200 ticks on.
        session.run("tick 1", "/retrace sethere", "tick 199");
        // 199 ticks after that first one, nothing has been written yet.
        assertEquals(List.of(), saves(saves, "mp_localhost_"));
        // One tick more is the 200th, which writes the save.
        session.run("tick 1");
        assertEquals(1, saves(saves, "mp_localhost_").size());

        // Rewriting Alpha's save with saveVersion 2 makes the join below delete it and start with
        // no route and an empty graph.
        root.putInt("saveVersion", 2);
        MinecraftCompat.writeCompressed(root, alpha);
        session.run("join sp Alpha");
        assertFalse(Files.exists(alpha));
        assertFalse(ROUTES.isActive());
        assertEquals(0, GRAPH.getNodeCount());
    }

    @Test
    @Order(7)
    void theKeyAnswersInAWorldWhoseGameTimeIsBehindTheLastOne() {
        // Three hundred ticks advance Alpha's game time; Beta starts behind it, and a tap there
        // must still get an action-bar reply.
        session.run("tick 300", "key down", "tick 2", "key up", "tick 1", "join sp Beta");
        assertTrue(session.run("key down", "tick 2", "key up", "tick 1").contains("[action bar] "));
    }

    /**
     * Lists saves directly in dir whose names are the prefix, twelve lowercase hex digits and
     * .nbt; the prefix goes into the regex as it is, and try-with-resources closes the listing
     * stream.
     */
    private static List<Path> saves(Path dir, String prefix) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(file -> file.getFileName().toString().matches(prefix + "[0-9a-f]{12}\\.nbt")).toList();
        }
    }
}
