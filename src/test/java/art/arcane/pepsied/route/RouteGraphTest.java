/*
 * Unit tests for RouteGraph that cover node removal and id allocation, edge validation and version
 * counting, nearest-node and merge searches, and saving to a tag and loading it back. Each test
 * builds its own graph, so node ids start at 0 and follow creation order.
 */
package art.arcane.pepsied.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class RouteGraphTest {
    private static final BlockPos ORIGIN = new BlockPos(0, 64, 0);

    /**
     * Builds a chain of nodes 4 blocks apart along x, with ids 0 to count - 1, and joins each node
     * to the previous one both ways at weight 4.
     */
    private static RouteGraph line(int count) {
        RouteGraph graph = new RouteGraph();
        for (int index = 0; index < count; index++) {
            graph.createNode(Level.OVERWORLD, new BlockPos(index * 4, 64, 0));
            if (index > 0) {
                graph.addOrUpdateBidirectionalEdge(index - 1, index, 4.0D);
            }
        }
        return graph;
    }

    @Test
    void removingANodeDropsItsEdgesBothWaysAndThePointersToIt() {
        RouteGraph graph = line(3);
        graph.setDestinationNodeId(1);
        graph.setCurrentNodeId(1);
        graph.setLastCommittedNodeId(1);

        // The first removal reports true; removing the same id again reports false and changes
        // nothing.
        assertTrue(graph.removeNode(1));
        assertFalse(graph.removeNode(1));
        assertEquals(2, graph.getNodeCount());
        // line(3) has four directed edges and every one touches node 1, so none remain.
        assertEquals(0, graph.getEdgeCount());
        assertEquals(List.of(), graph.getNeighborNodeIds(0));
        assertEquals(List.of(), graph.getNeighborNodeIds(2));
        // Each pointer that named the removed node falls back to -1.
        assertEquals(-1, graph.getDestinationNodeId());
        assertEquals(-1, graph.getCurrentNodeId());
        assertEquals(-1, graph.getLastCommittedNodeId());
        // Ids are not handed out again until a reset.
        assertEquals(3, graph.createNode(Level.OVERWORLD, ORIGIN).getId());
        assertEquals(4, graph.createNode(Level.OVERWORLD, ORIGIN).getId());
        graph.reset();
        assertEquals(0, graph.createNode(Level.OVERWORLD, ORIGIN).getId());
    }

    @Test
    void edgesNeedBothNodesAndOnlyRealChangesBumpTheVersion() {
        RouteGraph graph = line(2);
        // An edge to the unknown node 7 is refused, and so is a weight of 0.
        assertThrows(IllegalArgumentException.class, () -> graph.addOrUpdateDirectedEdge(0, 7, 1.0D));
        assertThrows(IllegalArgumentException.class, () -> graph.addOrUpdateDirectedEdge(0, 1, 0.0D));

        long version = graph.getGraphVersion();
        // markClean clears the dirty flag but keeps the version. Re-adding an identical edge and
        // setting a pointer to its current value must leave both untouched.
        graph.markClean();
        graph.addOrUpdateBidirectionalEdge(0, 1, 4.0D);
        graph.setLastCommittedNodeId(graph.getLastCommittedNodeId());
        assertEquals(version, graph.getGraphVersion());
        assertFalse(graph.isDirty());

        // The overload with a flag marks the link as a discontinuity. Only the 0-to-1 direction
        // changes, so the version rises by exactly one.
        graph.addOrUpdateDirectedEdge(0, 1, 3.0D, true);
        assertEquals(version + 1, graph.getGraphVersion());
        assertTrue(graph.isDirty());
        assertEquals(3.0D, graph.getDirectedEdgeWeight(0, 1));
        assertTrue(graph.isDirectedEdgeDiscontinuity(0, 1));
        assertFalse(graph.isDirectedEdgeDiscontinuity(1, 0));
        // A missing edge gives null, not a zero weight.
        assertNull(graph.getDirectedEdgeWeight(1, 5));
        assertTrue(graph.removeBidirectionalEdge(0, 1));
        assertFalse(graph.removeBidirectionalEdge(0, 1));
    }

    @Test
    void nearestAndMergeSearchesStayInTheDimensionAndRadius() {
        RouteGraph graph = line(3);
        graph.createNode(Level.NETHER, new BlockPos(1, 64, 0));

        // Node 0 is found from 1.0 away with a radius of 1.0, so distances count from the node's
        // centre half a block into the block. At x = 2.5 both nodes 0 and 1 are 2.0 away, which is
        // beyond 1.99.
        assertEquals(0, graph.findNearestNodeId(Level.OVERWORLD, new Vec3(1.5D, 64.5D, 0.5D), 1.0D));
        assertEquals(-1, graph.findNearestNodeId(Level.OVERWORLD, new Vec3(2.5D, 64.5D, 0.5D), 1.99D));
        // The overworld nodes at x = 8 are closer, but only the nether node at x = 1 (7.0 away)
        // counts.
        assertEquals(3, graph.findNearestNodeId(Level.NETHER, new Vec3(8.5D, 64.5D, 0.5D), 10.0D));
        assertEquals(-1, graph.findNearestNodeId(Level.END, Vec3.ZERO, 1000.0D));
        // A dimension with no nodes, or a negative radius, finds nothing.
        assertEquals(-1, graph.findNearestNodeId(Level.OVERWORLD, Vec3.ZERO, -1.0D));
        // The radius is inclusive, and the ignored node is passed over for the next nearest.
        assertEquals(1, graph.findMergeCandidateNodeId(Level.OVERWORLD, new BlockPos(3, 64, 0), 3.0D, -1));
        assertEquals(0, graph.findMergeCandidateNodeId(Level.OVERWORLD, new BlockPos(3, 64, 0), 3.0D, 1));
    }

    @Test
    void tagRoundTripKeepsNodesEdgesAndPointersAndSkipsDanglingEdges() {
        RouteGraph graph = line(3);
        graph.createNode(Level.NETHER, new BlockPos(-5, 40, 9));
        // This is a 50-block teleport link from overworld node 2 to nether node 3.
        graph.addOrUpdateBidirectionalEdge(2, 3, 50.0D, true);
        // Removing node 1 leaves ids 0, 2 and 3, and only the 2-3 link as edges.
        graph.removeNode(1);
        graph.setLastCommittedNodeId(3);
        graph.setDestinationNodeId(0);
        CompoundTag tag = graph.toTag();
        // The appended edge 0-to-9 names a node that does not exist. Loading must drop it, or the
        // adjacency maps would differ.
        CompoundTag dangling = new RouteEdge(0, 9, 1.0D).toTag();
        ((ListTag) tag.getListOrEmpty("edges")).add(dangling);

        RouteGraph loaded = new RouteGraph();
        loaded.loadFromTag(tag);
        assertEquals(graph.getNodeMap(), loaded.getNodeMap());
        assertEquals(graph.getAdjacencyMap(), loaded.getAdjacencyMap());
        assertEquals(List.of(3), loaded.getNeighborNodeIds(2));
        assertEquals(3, loaded.getLastCommittedNodeId());
        assertEquals(0, loaded.getDestinationNodeId());
        assertEquals(graph.getGraphVersion(), loaded.getGraphVersion());
        // The saved next id of 4 is restored, so loading does not reuse the gap left by node 1.
        assertEquals(4, loaded.createNode(Level.OVERWORLD, ORIGIN).getId());
        assertEquals(Level.NETHER, loaded.getNode(3).getDimensionId());
    }
}
