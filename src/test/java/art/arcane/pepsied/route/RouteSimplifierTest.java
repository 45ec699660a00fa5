package art.arcane.pepsied.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class RouteSimplifierTest {
    private final RouteSimplifier simplifier = new RouteSimplifier();

    /**
     * 0 - 1 - 2 straight, a right-angle corner at 2, a one-block step up between 3 and 4, and a
     * bend at 5 whose second leg is tiny. The 1-2 leg is a teleport link.
     */
    private static RouteGraph route() {
        int[][] blocks = {{0, 64, 0}, {4, 64, 0}, {8, 64, 0}, {8, 64, 8}, {8, 65, 12}, {8, 65, 20}, {9, 65, 21}};
        RouteGraph graph = new RouteGraph();
        for (int index = 0; index < blocks.length; index++) {
            RouteNode node = graph.createNode(Level.OVERWORLD, new BlockPos(blocks[index][0], blocks[index][1], blocks[index][2]));
            if (index > 0) {
                RouteNode previous = graph.getNode(index - 1);
                graph.addOrUpdateBidirectionalEdge(index - 1, index, Math.sqrt(previous.distanceToSqr(node.getPosition())), index == 2);
            }
        }
        return graph;
    }

    @Test
    void collapsesStraightAndTinyPassThroughsOnly() {
        RouteGraph graph = route();

        assertEquals(2, simplifier.simplify(graph));
        assertEquals(Set.of(0, 2, 3, 4, 6), graph.getNodeMap().keySet());
        assertEquals(8.0D, graph.getDirectedEdgeWeight(0, 2));
        assertEquals(8.0D, graph.getDirectedEdgeWeight(2, 0));
        // The merged edge stays a teleport link.
        assertTrue(graph.isDirectedEdgeDiscontinuity(0, 2) && graph.isDirectedEdgeDiscontinuity(2, 0));
        assertEquals(8.0D + Math.sqrt(2.0D), graph.getDirectedEdgeWeight(4, 6), 1.0e-9D);
        assertEquals(0, simplifier.simplify(graph));
    }

    @Test
    void keepsJunctionsProtectedNodesAndSmallGraphs() {
        RouteGraph graph = route();
        graph.setDestinationNodeId(5);
        assertEquals(0, simplifier.simplify(graph, Set.of(1)));
        assertEquals(7, graph.getNodeCount());

        graph.removeNode(6);
        graph.removeNode(5);
        // Five nodes are below the minimum of six.
        assertEquals(0, simplifier.simplify(graph));

        // A side branch makes node 1 a junction, though 0 - 1 - 2 is straight.
        RouteNode branch = graph.createNode(Level.OVERWORLD, new BlockPos(4, 64, 4));
        graph.addOrUpdateBidirectionalEdge(1, branch.getId(), 4.0D);
        assertEquals(0, simplifier.simplify(graph));
    }
}
