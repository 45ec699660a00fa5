/*
 * Feeds RouteRecorder simulated player movement one tick at a time, with a DestinationState and a
 * RouteGraph, and checks the nodes and edges it commits. walkTo moves the player in steps of at
 * most 0.2158 blocks, facing the direction of travel, and advances the level's game time before
 * each recorder tick. The tests cover recording being off, snapping a sample to the ground,
 * reusing nodes when jittering or walking back, and teleport or dimension jumps that add
 * discontinuity links.
 */
package art.arcane.pepsied.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.arcane.pepsied.client.DestinationState;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RouteRecorderTest {
    private final RouteRecorder recorder = new RouteRecorder();
    private final DestinationState destination = new DestinationState();
    private final RouteGraph graph = new RouteGraph();
    private final ClientLevel overworld = new ClientLevel(Level.OVERWORLD, 64);
    private final LocalPlayer player = new LocalPlayer(overworld, new Vec3(0.5D, 64.0D, 0.5D));

    private void walkTo(double x, double z) {
        // The loop runs until the player is within 1e-9 of the target horizontally; the height is
        // never changed.
        for (Vec3 at = player.position(); at.distanceTo(new Vec3(x, at.y, z)) > 1.0e-9D; at = player.position()) {
            double dx = x - at.x;
            double dz = z - at.z;
            // This is the fraction of the remaining offset to move, min(0.2158, d) / d, so the
            // last step lands exactly on the target. Walking 9.5 blocks takes 45 ticks.
            double step = Math.min(0.2158D, Math.sqrt(dx * dx + dz * dz)) / Math.sqrt(dx * dx + dz * dz);
            // Yaw is atan2 in degrees minus 90, so yaw 0 faces +z as in Minecraft. Moving along +x
            // gives -90.
            player.setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
            player.setPosition(new Vec3(at.x + dx * step, at.y, at.z + dz * step));
            tick();
        }
    }

    private void tick() {
        // Time moves forward before each recorder call, so no two calls see the same game time.
        player.level().setGameTime(player.level().getGameTime() + 1);
        recorder.tick(player, destination, graph);
    }

    /**
     * Each edge must stay in one dimension, weigh the distance between the node centres, and have
     * a reverse edge of equal weight. When discontinuity is true, it must be flagged exactly when
     * its weight is over 50.
     */
    private void assertEdges(boolean discontinuity) {
        for (RouteNode node : graph.getNodes()) {
            for (RouteEdge edge : graph.getOutgoingEdges(node.getId())) {
                RouteNode to = graph.getNode(edge.getToNodeId());
                assertEquals(node.getDimensionId(), to.getDimensionId());
                assertEquals(node.getCenter().distanceTo(to.getCenter()), edge.getWeight(), 1.0e-9D);
                assertEquals(edge.getWeight(), graph.getDirectedEdgeWeight(to.getId(), node.getId()));
                assertEquals(discontinuity && edge.getWeight() > 50.0D, edge.isDiscontinuity());
            }
        }
    }

    @Test
    void recordsNothingWithoutAnActiveRecordingDestination() {
        // Nothing is recorded when walking with no destination, nor when a destination is set but
        // recording is turned off.
        walkTo(10.0D, 0.0D);
        destination.setDestination(Level.OVERWORLD, new BlockPos(0, 64, 0));
        destination.setRecordingEnabled(false);
        walkTo(20.0D, 0.0D);
        assertEquals(0, graph.getNodeCount());
    }

    @Test
    void walkedStepsBecomeGroundNodesJoinedBothWaysAndJitterAddsNothing() {
        destination.setDestination(Level.OVERWORLD, new BlockPos(0, 64, 0));
        // The first sample, taken mid-jump, snaps down to the ground.
        player.setPosition(new Vec3(0.5D, 65.2D, 0.5D));
        tick();
        // A sample 1.2 blocks up is committed at block y 64.
        assertEquals(new BlockPos(0, 64, 0), graph.getNode(graph.getLastCommittedNodeId()).getPosition());
        player.setPosition(new Vec3(0.5D, 64.0D, 0.5D));
        walkTo(12.0D, 0.0D);
        walkTo(12.0D, 12.0D);

        int nodeCount = graph.getNodeCount();
        // About 23 blocks of walking must give at least 8 nodes.
        assertTrue(nodeCount >= 8, "nodes: " + nodeCount);
        assertEdges(false);
        RouteNode last = graph.getNode(graph.getLastCommittedNodeId());
        assertTrue(last.distanceToSqr(new BlockPos(12, 64, 12)) <= 4.0D);
        // The destination's nearest node follows the last committed node.
        assertEquals(last.getId(), destination.getNearestNodeId());

        // Shuffling and turning on the spot, then walking back over the route, reuse the nodes
        // already there.
        for (int index = 0; index < 40; index++) {
            player.setPosition(player.position().add(index % 2 == 0 ? 0.1D : -0.1D, 0.0D, 0.0D));
            player.setYRot(index * 50.0F);
            tick();
        }
        walkTo(12.0D, 0.0D);
        walkTo(0.5D, 0.5D);
        assertEquals(nodeCount, graph.getNodeCount());
    }

    @Test
    void teleportsAndDimensionChangesReanchor() {
        destination.setDestination(Level.OVERWORLD, new BlockPos(0, 64, 0));
        walkTo(8.0D, 0.0D);
        int beforeTeleport = graph.getLastCommittedNodeId();
        // A 300-block jump in one tick must join the old route to a new anchor with a link that
        // counts as a discontinuity.
        player.setPosition(new Vec3(300.5D, 64.0D, 0.5D));
        walkTo(306.0D, 0.0D);
        assertEdges(true);
        int anchor = graph.getNeighborNodeIds(beforeTeleport).stream()
            .filter(id -> graph.getNode(id).getPosition().getX() >= 300).findFirst().orElseThrow();
        assertTrue(graph.isDirectedEdgeDiscontinuity(beforeTeleport, anchor));

        // The new nether level is given the overworld's game time, so the next tick carries on the
        // count.
        player.setLevel(new ClientLevel(Level.NETHER, 64));
        player.level().setGameTime(overworld.getGameTime());
        walkTo(312.0D, 0.0D);
        RouteNode last = graph.getNode(graph.getLastCommittedNodeId());
        assertEquals(Level.NETHER, last.getDimensionId());
        assertEdges(true);
        // The nether walk must commit at least two nodes.
        assertFalse(graph.getNodes().stream().filter(node -> node.getDimensionId() == Level.NETHER).count() < 2);
    }
}
