/*
 * Runs RouteSolver.solve on small hand-built graphs. It checks the lightest one-way path, a fresh
 * answer after a graph edit, staying in the requested dimension, refusing unknown or -1 ends, and
 * how ties are broken. nodes(count) makes unconnected overworld nodes 0 to count - 1 at x = index,
 * and each test adds its own edges.
 */
package art.arcane.pepsied.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class RouteSolverTest {
    private final RouteSolver solver = new RouteSolver();

    private static RouteGraph nodes(int count) {
        RouteGraph graph = new RouteGraph();
        for (int index = 0; index < count; index++) {
            graph.createNode(Level.OVERWORLD, new BlockPos(index, 64, 0));
        }
        return graph;
    }

    /**
     * Returns only the node ids, from start to end, and gives an empty list when there is no path.
     */
    private List<Integer> path(RouteGraph graph, int from, int to) {
        return solver.solve(graph, Level.OVERWORLD, from, to).nodeIds();
    }

    @Test
    void findsTheLightestDirectedPathAndReactsToGraphEdits() {
        RouteGraph graph = nodes(4);
        graph.addOrUpdateDirectedEdge(0, 3, 10.0D);
        graph.addOrUpdateDirectedEdge(0, 1, 3.0D);
        graph.addOrUpdateDirectedEdge(1, 2, 3.0D);
        graph.addOrUpdateDirectedEdge(2, 3, 3.0D);

        // Three legs of 3 cost 9, which beats the direct edge of 10.
        assertEquals(List.of(0, 1, 2, 3), path(graph, 0, 3));
        // Edges are one-way.
        assertEquals(List.of(), path(graph, 3, 0));
        // A new shortcut changes the graph version, so the cached answer is not reused.
        graph.addOrUpdateDirectedEdge(1, 3, 1.0D);
        // 3 + 1 = 4 now beats 9.
        assertEquals(List.of(0, 1, 3), path(graph, 0, 3));
        // When the start is the end, the path is that single node.
        assertEquals(List.of(2), path(graph, 2, 2));
    }

    @Test
    void staysInOneDimensionAndRefusesUnknownEnds() {
        RouteGraph graph = nodes(3);
        graph.addOrUpdateBidirectionalEdge(0, 2, 20.0D);
        RouteNode nether = graph.createNode(Level.NETHER, new BlockPos(1, 64, 0));
        graph.addOrUpdateBidirectionalEdge(0, nether.getId(), 1.0D);
        graph.addOrUpdateBidirectionalEdge(nether.getId(), 2, 1.0D);

        // Going through the nether node would cost 2, but only overworld nodes are used, so the
        // 20-weight edge wins.
        assertEquals(List.of(0, 2), path(graph, 0, 2));
        assertFalse(solver.solve(graph, Level.OVERWORLD, 0, nether.getId()).hasPath());
        assertFalse(solver.solve(graph, Level.NETHER, 0, 2).hasPath());
        assertFalse(solver.solve(graph, Level.OVERWORLD, 0, 9).hasPath());
        assertFalse(solver.solve(graph, Level.OVERWORLD, -1, 2).hasPath());
    }

    @Test
    void equalCostsGoThroughTheLowerPredecessorId() {
        RouteGraph graph = nodes(6);
        // Node 5 is reached first, yet the tie at node 3 goes to node 1.
        graph.addOrUpdateDirectedEdge(0, 5, 0.5D);
        graph.addOrUpdateDirectedEdge(5, 3, 1.5D);
        graph.addOrUpdateDirectedEdge(0, 1, 1.0D);
        graph.addOrUpdateDirectedEdge(1, 3, 1.0D);

        assertEquals(List.of(0, 1, 3), path(graph, 0, 3));
    }

    @Test
    void aTieThroughANearZeroEdgeLeavesAPolledNodesPredecessor() {
        RouteGraph graph = nodes(4);
        graph.addOrUpdateDirectedEdge(3, 1, 1.0D);
        graph.addOrUpdateBidirectionalEdge(1, 0, 1.0e-12D);
        graph.addOrUpdateDirectedEdge(0, 2, 1.0D);

        // The 1-0 pair costs only 1e-12 each way, so reaching node 1 again through 0 nearly ties
        // its first cost of 1. The timeout makes the test fail rather than run on if the search
        // keeps revisiting that pair.
        assertEquals(List.of(3, 1, 0, 2), assertTimeoutPreemptively(Duration.ofSeconds(5), () -> path(graph, 3, 2)));
    }
}
