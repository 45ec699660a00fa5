/*
 * Repeatedly removes route nodes that sit between exactly two neighbors, replacing each A–B–C
 * chain with direct A↔C edges. A middle node B qualifies only if all three nodes share a
 * dimension, neither leg changes height by more than 0.85 blocks, and both directions of both legs
 * exist. One leg must also be tiny or the bend at B nearly straight. simplify works from a
 * snapshot of the nodes on each pass and skips protected ids (destination, current, last
 * committed, plus caller-supplied ones). It repeats passes until one collapses nothing or the
 * configured per-run cap is reached, and returns how many nodes it removed.
 */
package art.arcane.pepsied.route;

import art.arcane.pepsied.config.ReTraceConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

public final class RouteSimplifier {
    /**
     * Floor for merged edge weights, so two zero-weight legs produce a 0.001 edge rather than a
     * zero one.
     */
    private static final double MIN_EDGE_WEIGHT = 0.001D;
    /**
     * Largest height difference allowed on either leg; a leg rising 1.0 block blocks the collapse,
     * one rising 0.5 does not.
     */
    private static final double MAX_COLLAPSE_VERTICAL_LEG_DELTA_BLOCKS = 0.85D;

    public int simplify(RouteGraph routeGraph) {
        return simplify(routeGraph, Set.of());
    }

    public int simplify(RouteGraph routeGraph, Set<Integer> additionalProtectedNodeIds) {
        // Graphs with fewer nodes than the configured minimum are left untouched and report zero
        // collapses.
        if (routeGraph.getNodeCount() < ReTraceConfig.get().simplifyMinNodeCount()) {
            return 0;
        }

        int collapseCount = 0;
        // Clamped to at least one, so a zero or negative config value still allows a single
        // collapse per run.
        int maxCollapses = Math.max(1, ReTraceConfig.get().simplifyMaxCollapsesPerRun());
        boolean changed;

        do {
            changed = false;
            Set<Integer> protectedNodeIds = collectProtectedNodeIds(routeGraph, additionalProtectedNodeIds);
            // A copy is iterated because tryCollapseNode removes nodes from the graph while the
            // pass is running.
            List<RouteNode> snapshot = List.copyOf(routeGraph.getNodesView());
            for (RouteNode candidateNode : snapshot) {
                if (collapseCount >= maxCollapses) {
                    return collapseCount;
                }

                int candidateNodeId = candidateNode.getId();
                // Ids from the snapshot may no longer be in the graph, and protected ids are never
                // removed.
                if (!routeGraph.hasNode(candidateNodeId) || protectedNodeIds.contains(candidateNodeId)) {
                    continue;
                }

                if (tryCollapseNode(routeGraph, candidateNodeId)) {
                    collapseCount++;
                    changed = true;
                }
            }
        } while (changed && collapseCount < maxCollapses);
        return collapseCount;
    }

    private boolean tryCollapseNode(RouteGraph routeGraph, int candidateNodeId) {
        List<Integer> neighbors = routeGraph.getNeighborNodeIds(candidateNodeId);
        // Endpoints and junctions, with other than two neighbors, are kept.
        if (neighbors.size() != 2) {
            return false;
        }

        int nodeAId = neighbors.get(0);
        int nodeCId = neighbors.get(1);
        // Both neighbor slots naming the same node would make A and C identical, so no shortcut is
        // possible.
        if (nodeAId == nodeCId) {
            return false;
        }

        RouteNode nodeA = routeGraph.getNode(nodeAId);
        RouteNode nodeB = routeGraph.getNode(candidateNodeId);
        RouteNode nodeC = routeGraph.getNode(nodeCId);
        if (nodeA == null || nodeB == null || nodeC == null) {
            return false;
        }
        if (!nodeA.getDimensionId().equals(nodeB.getDimensionId()) || !nodeC.getDimensionId().equals(nodeB.getDimensionId())) {
            return false;
        }

        if (hasStepLikeVerticalTransition(nodeA, nodeB, nodeC)) {
            return false;
        }

        Double aToB = routeGraph.getDirectedEdgeWeight(nodeAId, candidateNodeId);
        Double bToA = routeGraph.getDirectedEdgeWeight(candidateNodeId, nodeAId);
        Double bToC = routeGraph.getDirectedEdgeWeight(candidateNodeId, nodeCId);
        Double cToB = routeGraph.getDirectedEdgeWeight(nodeCId, candidateNodeId);
        Boolean aToBDiscontinuity = routeGraph.isDirectedEdgeDiscontinuity(nodeAId, candidateNodeId);
        Boolean bToADiscontinuity = routeGraph.isDirectedEdgeDiscontinuity(candidateNodeId, nodeAId);
        Boolean bToCDiscontinuity = routeGraph.isDirectedEdgeDiscontinuity(candidateNodeId, nodeCId);
        Boolean cToBDiscontinuity = routeGraph.isDirectedEdgeDiscontinuity(nodeCId, candidateNodeId);
        // A missing weight or flag in either direction of either leg makes B ineligible, so
        // one-way legs are never merged.
        if (aToB == null || bToA == null || bToC == null || cToB == null
                || aToBDiscontinuity == null || bToADiscontinuity == null
                || bToCDiscontinuity == null || cToBDiscontinuity == null) {
            return false;
        }

        // Each leg's length is the mean of its two directions, e.g. A→B 0.4 and B→A 0.6 give 0.5.
        double firstLegWeight = 0.5D * (aToB + bToA);
        double secondLegWeight = 0.5D * (bToC + cToB);
        boolean tinyIntermediate = firstLegWeight <= ReTraceConfig.get().simplifyTinySegmentLengthBlocks()
                || secondLegWeight <= ReTraceConfig.get().simplifyTinySegmentLengthBlocks();
        boolean nearlyStraight = isNearlyStraight(nodeA, nodeB, nodeC);
        // A bent chain is only merged when one of its legs is at or below the tiny-segment length.
        if (!tinyIntermediate && !nearlyStraight) {
            return false;
        }

        // Forward cost follows A→B→C and backward cost follows C→B→A, e.g. legs 2 and 3 give a
        // forward cost of 5.
        double forwardWeight = aToB + bToC;
        double backwardWeight = cToB + bToA;

        Double existingAtoC = routeGraph.getDirectedEdgeWeight(nodeAId, nodeCId);
        Boolean existingAtoCDiscontinuity = routeGraph.isDirectedEdgeDiscontinuity(nodeAId, nodeCId);
        // An existing direct edge that is cheaper than the detour keeps its weight.
        if (existingAtoC != null) {
            forwardWeight = Math.min(forwardWeight, existingAtoC);
        }
        Double existingCtoA = routeGraph.getDirectedEdgeWeight(nodeCId, nodeAId);
        Boolean existingCtoADiscontinuity = routeGraph.isDirectedEdgeDiscontinuity(nodeCId, nodeAId);
        if (existingCtoA != null) {
            backwardWeight = Math.min(backwardWeight, existingCtoA);
        }

        // A merged edge is marked discontinuous if any leg it replaces, or the direct edge it
        // updates, was marked in that direction.
        boolean forwardDiscontinuity = aToBDiscontinuity || bToCDiscontinuity || Boolean.TRUE.equals(existingAtoCDiscontinuity);
        boolean backwardDiscontinuity = cToBDiscontinuity || bToADiscontinuity || Boolean.TRUE.equals(existingCtoADiscontinuity);

        // Both new edges are written before B is removed, so A and C stay connected.
        routeGraph.addOrUpdateDirectedEdge(nodeAId, nodeCId, Math.max(MIN_EDGE_WEIGHT, forwardWeight), forwardDiscontinuity);
        routeGraph.addOrUpdateDirectedEdge(nodeCId, nodeAId, Math.max(MIN_EDGE_WEIGHT, backwardWeight), backwardDiscontinuity);
        routeGraph.removeNode(candidateNodeId);
        return true;
    }

    /**
     * The destination, current and last committed nodes are never collapsed, nor are
     * caller-supplied ids still in the graph. NO_NODE_ID marks an unset id.
     */
    private Set<Integer> collectProtectedNodeIds(RouteGraph routeGraph, Set<Integer> additionalProtectedNodeIds) {
        Set<Integer> protectedNodeIds = new HashSet<>();
        if (routeGraph.getDestinationNodeId() != RouteGraph.NO_NODE_ID) {
            protectedNodeIds.add(routeGraph.getDestinationNodeId());
        }
        if (routeGraph.getCurrentNodeId() != RouteGraph.NO_NODE_ID) {
            protectedNodeIds.add(routeGraph.getCurrentNodeId());
        }
        if (routeGraph.getLastCommittedNodeId() != RouteGraph.NO_NODE_ID) {
            protectedNodeIds.add(routeGraph.getLastCommittedNodeId());
        }
        if (additionalProtectedNodeIds != null) {
            for (int nodeId : additionalProtectedNodeIds) {
                if (nodeId != RouteGraph.NO_NODE_ID && routeGraph.hasNode(nodeId)) {
                    protectedNodeIds.add(nodeId);
                }
            }
        }
        return protectedNodeIds;
    }

    /**
     * Measures the angle at B between BA and BC, where 180 degrees is straight; for A(0,0,0),
     * B(1,0,0), C(2,0,1) the angle is 135, a deviation of 45.
     */
    private boolean isNearlyStraight(RouteNode nodeA, RouteNode nodeB, RouteNode nodeC) {
        Vec3 a = nodeA.getCenter();
        Vec3 b = nodeB.getCenter();
        Vec3 c = nodeC.getCenter();

        Vec3 fromBToA = a.subtract(b);
        Vec3 fromBToC = c.subtract(b);
        double lenA = fromBToA.length();
        double lenC = fromBToC.length();
        // A neighbor whose center coincides with B's has no direction, so the chain counts as
        // straight.
        if (lenA <= 1.0e-6D || lenC <= 1.0e-6D) {
            return true;
        }

        double dot = fromBToA.dot(fromBToC)
                / (lenA * lenC);
        // Clamped so rounding just outside [-1, 1] cannot make acos return NaN.
        dot = Math.max(-1.0D, Math.min(1.0D, dot));
        double angleDegrees = Math.toDegrees(Math.acos(dot));
        double deviationFromStraight = Math.abs(180.0D - angleDegrees);
        return deviationFromStraight <= ReTraceConfig.get().simplifyStraightAngleToleranceDegrees();
    }

    private boolean hasStepLikeVerticalTransition(RouteNode nodeA, RouteNode nodeB, RouteNode nodeC) {
        // Uses block positions rather than centers, so only the Y difference of each leg is
        // compared.
        double ab = Math.abs(nodeA.getPosition().getY() - nodeB.getPosition().getY());
        double bc = Math.abs(nodeB.getPosition().getY() - nodeC.getPosition().getY());
        return ab > MAX_COLLAPSE_VERTICAL_LEG_DELTA_BLOCKS
                || bc > MAX_COLLAPSE_VERTICAL_LEG_DELTA_BLOCKS;
    }
}
