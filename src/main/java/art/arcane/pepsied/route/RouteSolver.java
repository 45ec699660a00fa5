/*
 * Finds a lowest-weight path between two nodes of a RouteGraph using Dijkstra's algorithm,
 * following only edges into nodes of the requested dimension. It also remembers the last answer,
 * keyed by graph version, dimension and both ids. solve validates its input, clearing the cache
 * and returning the shared empty result on any invalid case, and otherwise returns the cached
 * answer or runs solveInternal. Results are deterministic on ties: the queue orders equal
 * distances by node id, edges are explored in ascending target id, and equal-cost relaxations
 * prefer the lower predecessor id. The path is rebuilt by walking predecessors back from the
 * destination.
 */
package art.arcane.pepsied.route;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class RouteSolver {
    /**
     * Distances within this tolerance are treated as equal, which lets the tie-breaker apply
     * despite floating-point rounding.
     */
    private static final double EPSILON = 1.0e-9D;

    /**
     * A null key means nothing is cached, so the next valid solve always searches.
     */
    private CacheKey cachedKey;
    private SolveResult cachedResult = SolveResult.noPath();

    public SolveResult solve(RouteGraph routeGraph, ResourceKey<Level> dimensionId, int startNodeId, int destinationNodeId) {
        Objects.requireNonNull(routeGraph, "routeGraph");
        if (dimensionId == null || startNodeId == RouteGraph.NO_NODE_ID || destinationNodeId == RouteGraph.NO_NODE_ID
                || !routeGraph.hasNode(startNodeId) || !routeGraph.hasNode(destinationNodeId)) {
            // Invalid input discards the cached answer as well as returning no path.
            this.cachedKey = null;
            this.cachedResult = SolveResult.noPath();
            return this.cachedResult;
        }

        RouteNode startNode = routeGraph.getNode(startNodeId);
        RouteNode destinationNode = routeGraph.getNode(destinationNodeId);
        if (startNode == null || destinationNode == null
                || !dimensionId.equals(startNode.getDimensionId())
                || !dimensionId.equals(destinationNode.getDimensionId())) {
            this.cachedKey = null;
            this.cachedResult = SolveResult.noPath();
            return this.cachedResult;
        }

        CacheKey key = new CacheKey(routeGraph.getGraphVersion(), dimensionId, startNodeId, destinationNodeId);
        // A repeated query with the same graph version, dimension and ids returns the stored
        // result without searching, including a stored no-path result.
        if (key.equals(this.cachedKey)) {
            return this.cachedResult;
        }

        SolveResult result = solveInternal(routeGraph, dimensionId, startNodeId, destinationNodeId);
        this.cachedKey = key;
        this.cachedResult = result;
        return result;
    }

    public void invalidate() {
        this.cachedKey = null;
        this.cachedResult = SolveResult.noPath();
    }

    private SolveResult solveInternal(RouteGraph routeGraph, ResourceKey<Level> dimensionId, int startNodeId, int destinationNodeId) {
        // A start equal to the destination gives a one-node path without searching.
        if (startNodeId == destinationNodeId) {
            return SolveResult.of(List.of(startNodeId));
        }

        int estimatedNodeCount = Math.max(16, routeGraph.getNodeCount());
        Map<Integer, Double> bestDistanceByNode = new HashMap<>(estimatedNodeCount);
        Map<Integer, Integer> previousNodeByNode = new HashMap<>(estimatedNodeCount);
        Set<Integer> settledNodeIds = new HashSet<>(estimatedNodeCount);
        Map<Integer, List<RouteEdge>> sortedOutgoingEdgesByNode = new HashMap<>(estimatedNodeCount);
        PriorityQueue<SolverNode> queue = new PriorityQueue<>();
        bestDistanceByNode.put(startNodeId, 0.0D);
        queue.add(new SolverNode(startNodeId, 0.0D));

        while (!queue.isEmpty()) {
            SolverNode current = queue.poll();
            double bestKnownDistance = bestDistanceByNode.getOrDefault(current.nodeId(), Double.POSITIVE_INFINITY);
            // Stale queue entries, left when a node was re-queued with a shorter distance, are
            // skipped instead of being removed from the queue.
            if (current.distance() > bestKnownDistance + EPSILON) {
                continue;
            }
            settledNodeIds.add(current.nodeId());

            if (current.nodeId() == destinationNodeId) {
                // The search stops as soon as the destination is polled, rather than settling the
                // whole graph.
                break;
            }

            // Each node's edges are sorted by target id once per solve, so relaxations happen in a
            // fixed order whatever order the graph stores them in.
            List<RouteEdge> outgoingEdges = sortedOutgoingEdgesByNode.computeIfAbsent(
                    current.nodeId(),
                    nodeId -> getSortedOutgoingEdges(routeGraph.getOutgoingEdgesView(nodeId))
            );
            for (RouteEdge edge : outgoingEdges) {
                int toNodeId = edge.getToNodeId();
                RouteNode toNode = routeGraph.getNode(toNodeId);
                // Edges to missing nodes or into another dimension are ignored.
                if (toNode == null || !dimensionId.equals(toNode.getDimensionId())) {
                    continue;
                }

                double candidateDistance = current.distance() + edge.getWeight();
                double knownDistance = bestDistanceByNode.getOrDefault(toNodeId, Double.POSITIVE_INFINITY);
                double distanceDelta = candidateDistance - knownDistance;
                // For example, known 5.0 and candidate 4.9999999999 differ by about -1e-10, which
                // is not strictly better, so only the tie-breaker can accept the candidate.
                boolean strictlyBetter = distanceDelta < -EPSILON;
                // On equal distances the lower predecessor id wins, keeping results deterministic.
                // A node already polled keeps its predecessor, so near-zero edges cannot form a
                // predecessor cycle.
                boolean tieBreakerPreferred = Math.abs(distanceDelta) <= EPSILON
                        && !settledNodeIds.contains(toNodeId)
                        && shouldPreferTieBreakerPredecessor(current.nodeId(), previousNodeByNode.get(toNodeId));
                if (!strictlyBetter && !tieBreakerPreferred) {
                    continue;
                }

                bestDistanceByNode.put(toNodeId, candidateDistance);
                previousNodeByNode.put(toNodeId, current.nodeId());
                // The old entry for this node stays in the queue and is skipped later as stale.
                queue.add(new SolverNode(toNodeId, candidateDistance));
            }
        }

        // No recorded distance means the destination was never reached.
        if (!bestDistanceByNode.containsKey(destinationNodeId)) {
            return SolveResult.noPath();
        }

        List<Integer> reversedPath = new ArrayList<>();
        int currentNodeId = destinationNodeId;
        reversedPath.add(currentNodeId);
        while (currentNodeId != startNodeId) {
            Integer previousNodeId = previousNodeByNode.get(currentNodeId);
            // A gap in the predecessor chain is reported as no path rather than a partial one.
            if (previousNodeId == null) {
                return SolveResult.noPath();
            }

            currentNodeId = previousNodeId;
            reversedPath.add(currentNodeId);
        }

        Collections.reverse(reversedPath);
        return SolveResult.of(reversedPath);
    }

    private static List<RouteEdge> getSortedOutgoingEdges(Collection<RouteEdge> outgoingEdges) {
        if (outgoingEdges == null || outgoingEdges.isEmpty()) {
            return List.of();
        }

        List<RouteEdge> sorted = new ArrayList<>(outgoingEdges);
        sorted.sort(Comparator.comparingInt(RouteEdge::getToNodeId));
        return List.copyOf(sorted);
    }

    private static boolean shouldPreferTieBreakerPredecessor(int candidatePreviousNodeId, Integer existingPreviousNodeId) {
        // A node with no predecessor yet takes the candidate; otherwise the lower id wins, e.g. 3
        // replaces 7 but 9 does not.
        return existingPreviousNodeId == null || candidatePreviousNodeId < existingPreviousNodeId;
    }

    public record SolveResult(List<Integer> nodeIds) {
        private static final SolveResult NO_PATH = new SolveResult(List.of());

        public SolveResult {
            // The result holds an unmodifiable copy, so later changes to the caller's list do not
            // affect it.
            nodeIds = List.copyOf(nodeIds);
        }

        public static SolveResult of(List<Integer> nodeIds) {
            // Null or empty lists all map to the shared NO_PATH instance.
            if (nodeIds == null || nodeIds.isEmpty()) {
                return NO_PATH;
            }
            return new SolveResult(nodeIds);
        }

        public static SolveResult noPath() {
            return NO_PATH;
        }

        public boolean hasPath() {
            return !this.nodeIds.isEmpty();
        }
    }

    /**
     * Record equality compares all four fields, so any change of graph version misses the cache.
     */
    private record CacheKey(
            long graphVersion,
            ResourceKey<Level> dimensionId,
            int startNodeId,
            int destinationNodeId
    ) {
    }

    private record SolverNode(int nodeId, double distance) implements Comparable<SolverNode> {
        @Override
        public int compareTo(SolverNode other) {
            // Equal distances are ordered by node id, so the queue polls ties in a repeatable
            // order.
            int distanceComparison = Double.compare(this.distance, other.distance);
            if (distanceComparison != 0) {
                return distanceComparison;
            }
            return Integer.compare(this.nodeId, other.nodeId);
        }
    }
}
