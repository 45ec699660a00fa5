/*
 * Stores a directed, weighted graph of positioned nodes keyed by integer id. Outgoing edges live
 * in a nested map, and a reverse index records the source ids for each target, so neighbor lookups
 * and node removal never scan every edge. Most mutators call markChanged when they actually alter
 * state; it bumps a version counter and sets a dirty flag that callers clear with markClean. Three
 * node-id pointers (destination, current, last committed) track route progress, and each falls
 * back to NO_NODE_ID when its node is removed. toTag and fromTag round-trip everything through
 * NBT, and loadFromTag swaps a parsed copy into this instance.
 */
package art.arcane.pepsied.route;

import art.arcane.pepsied.util.MinecraftCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RouteGraph {
    /**
     * Sentinel meaning "no node" for the pointer fields and search results; real ids can't collide
     * with it because RouteNode rejects ids below zero.
     */
    public static final int NO_NODE_ID = -1;

    private final Map<Integer, RouteNode> nodeMap;
    /**
     * Source id to (target id to edge). A node gets an empty entry when added, and each ordered
     * pair holds at most one edge, so re-adding replaces it.
     */
    private final Map<Integer, Map<Integer, RouteEdge>> adjacencyMap;
    /**
     * Reverse index from target id to source ids, kept in step with adjacencyMap through the
     * add/remove helpers so incoming edges can be found without a full scan.
     */
    private final Map<Integer, Set<Integer>> incomingAdjacencyMap;

    private int destinationNodeId;
    private int currentNodeId;
    private int lastCommittedNodeId;
    /**
     * Incremented only by markChanged; it is persisted, and reset leaves it untouched, so it keeps
     * rising across resets.
     */
    private long graphVersion;
    private boolean dirty;
    /**
     * One above the highest id ever added or loaded; removeNode never lowers it, so ids are not
     * reused until reset.
     */
    private int nextNodeId;

    public RouteGraph() {
        this.nodeMap = new HashMap<>();
        this.adjacencyMap = new HashMap<>();
        this.incomingAdjacencyMap = new HashMap<>();

        this.destinationNodeId = NO_NODE_ID;
        this.currentNodeId = NO_NODE_ID;
        this.lastCommittedNodeId = NO_NODE_ID;
        this.graphVersion = 0L;
        this.dirty = false;
        this.nextNodeId = 0;
    }

    public Map<Integer, RouteNode> getNodeMap() {
        // Immutable snapshot: later graph changes are not reflected.
        return Map.copyOf(this.nodeMap);
    }

    /**
     * Copies both map levels so callers can neither mutate the graph nor see later changes; the
     * RouteEdge instances themselves are shared.
     */
    public Map<Integer, Map<Integer, RouteEdge>> getAdjacencyMap() {
        Map<Integer, Map<Integer, RouteEdge>> copy = new HashMap<>();
        for (Map.Entry<Integer, Map<Integer, RouteEdge>> entry : this.adjacencyMap.entrySet()) {
            copy.put(entry.getKey(), Map.copyOf(entry.getValue()));
        }
        return Map.copyOf(copy);
    }

    public Collection<RouteNode> getNodes() {
        return List.copyOf(this.nodeMap.values());
    }

    /**
     * Live read-only view that reflects later changes; as with any HashMap view, mutating the
     * graph while iterating it can throw ConcurrentModificationException.
     */
    public Collection<RouteNode> getNodesView() {
        return Collections.unmodifiableCollection(this.nodeMap.values());
    }

    public int getNodeCount() {
        return this.nodeMap.size();
    }

    /**
     * Sums outgoing map sizes, so a bidirectional link counts as two edges.
     */
    public int getEdgeCount() {
        int count = 0;
        for (Map<Integer, RouteEdge> outgoing : this.adjacencyMap.values()) {
            count += outgoing.size();
        }
        return count;
    }

    public List<RouteEdge> getOutgoingEdges(int fromNodeId) {
        Map<Integer, RouteEdge> outgoing = this.adjacencyMap.get(fromNodeId);
        if (outgoing == null) {
            return List.of();
        }
        return List.copyOf(outgoing.values());
    }

    /**
     * Live, read-only counterpart of getOutgoingEdges; an unknown id yields an empty list.
     */
    public Collection<RouteEdge> getOutgoingEdgesView(int fromNodeId) {
        Map<Integer, RouteEdge> outgoing = this.adjacencyMap.get(fromNodeId);
        if (outgoing == null) {
            return List.of();
        }
        return Collections.unmodifiableCollection(outgoing.values());
    }

    /**
     * Union of outgoing targets and incoming sources, with duplicates collapsed by the set and the
     * node itself dropped; for example, edges 1->2, 3->1 and 1->1 give {2, 3} for node 1, in no
     * fixed order.
     */
    public List<Integer> getNeighborNodeIds(int nodeId) {
        Set<Integer> neighbors = new HashSet<>();

        Map<Integer, RouteEdge> outgoing = this.adjacencyMap.get(nodeId);
        if (outgoing != null) {
            neighbors.addAll(outgoing.keySet());
        }

        Set<Integer> incoming = this.incomingAdjacencyMap.get(nodeId);
        if (incoming != null) {
            neighbors.addAll(incoming);
        }

        neighbors.remove(nodeId);
        return List.copyOf(neighbors);
    }

    /**
     * Returns null rather than a number when the edge is absent, so absence is distinguishable
     * from a weight of 0; an A->B edge says nothing about B->A.
     */
    public Double getDirectedEdgeWeight(int fromNodeId, int toNodeId) {
        Map<Integer, RouteEdge> outgoing = this.adjacencyMap.get(fromNodeId);
        if (outgoing == null) {
            return null;
        }

        RouteEdge edge = outgoing.get(toNodeId);
        if (edge == null) {
            return null;
        }

        return edge.getWeight();
    }

    /**
     * Same lookup as getDirectedEdgeWeight, but it returns the edge's discontinuity flag, or null
     * when there is no such edge.
     */
    public Boolean isDirectedEdgeDiscontinuity(int fromNodeId, int toNodeId) {
        Map<Integer, RouteEdge> outgoing = this.adjacencyMap.get(fromNodeId);
        if (outgoing == null) {
            return null;
        }

        RouteEdge edge = outgoing.get(toNodeId);
        if (edge == null) {
            return null;
        }

        return edge.isDiscontinuity();
    }

    public int getDestinationNodeId() {
        return this.destinationNodeId;
    }

    /**
     * Stores the id without validation and without calling markChanged, so version and dirty stay
     * as they are; the same holds for setCurrentNodeId.
     */
    public void setDestinationNodeId(int destinationNodeId) {
        this.destinationNodeId = destinationNodeId;
    }

    public int getCurrentNodeId() {
        return this.currentNodeId;
    }

    public void setCurrentNodeId(int currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public int getLastCommittedNodeId() {
        return this.lastCommittedNodeId;
    }

    /**
     * Bumps the version only when the value differs, so committing the same node repeatedly leaves
     * version and dirty alone.
     */
    public void setLastCommittedNodeId(int lastCommittedNodeId) {
        if (this.lastCommittedNodeId == lastCommittedNodeId) {
            return;
        }

        this.lastCommittedNodeId = lastCommittedNodeId;
        markChanged();
    }

    public long getGraphVersion() {
        return this.graphVersion;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void markClean() {
        // Besides loadFromTag restoring a saved flag, this is the only place dirty becomes false.
        this.dirty = false;
    }

    public RouteNode getNode(int nodeId) {
        return this.nodeMap.get(nodeId);
    }

    public boolean hasNode(int nodeId) {
        return this.nodeMap.containsKey(nodeId);
    }

    /**
     * On a fresh graph, consecutive calls yield ids 0, 1, 2, because addNode advances nextNodeId
     * past each new id.
     */
    public RouteNode createNode(ResourceKey<Level> dimensionId, BlockPos position) {
        RouteNode node = new RouteNode(this.nextNodeId, dimensionId, position);
        addNode(node);
        return node;
    }

    /**
     * Replaces any node with the same id while keeping its edges, and makes sure both adjacency
     * entries exist. For example, adding id 7 when nextNodeId is 3 moves it to 8. The version
     * bumps only when the stored node differs by equals (id, dimension, position), so re-adding an
     * identical node is a no-op.
     */
    public void addNode(RouteNode node) {
        Objects.requireNonNull(node, "node");

        RouteNode existing = this.nodeMap.put(node.getId(), node);
        this.adjacencyMap.computeIfAbsent(node.getId(), ignored -> new HashMap<>());
        this.incomingAdjacencyMap.computeIfAbsent(node.getId(), ignored -> new HashSet<>());
        this.nextNodeId = Math.max(this.nextNodeId, node.getId() + 1);

        if (!Objects.equals(existing, node)) {
            markChanged();
        }
    }

    /**
     * Clears both directions. For each outgoing target it drops this id from the target's incoming
     * set, and for each incoming source it deletes that source's edge here. It then resets any
     * pointer field that named this node. The version bumps once, however many edges were removed.
     */
    public boolean removeNode(int nodeId) {
        if (!this.nodeMap.containsKey(nodeId)) {
            return false;
        }

        this.nodeMap.remove(nodeId);
        Map<Integer, RouteEdge> outgoing = this.adjacencyMap.remove(nodeId);
        if (outgoing != null) {
            for (int toNodeId : outgoing.keySet()) {
                removeIncomingAdjacencyReference(nodeId, toNodeId);
            }
        }

        Set<Integer> incomingNodeIds = this.incomingAdjacencyMap.remove(nodeId);
        if (incomingNodeIds != null) {
            for (int fromNodeId : incomingNodeIds) {
                Map<Integer, RouteEdge> incomingSourceOutgoing = this.adjacencyMap.get(fromNodeId);
                // For a self-loop the source is this node, whose outgoing map was already removed
                // above, so the lookup returns null and is skipped.
                if (incomingSourceOutgoing != null) {
                    incomingSourceOutgoing.remove(nodeId);
                }
            }
        }

        if (this.destinationNodeId == nodeId) {
            this.destinationNodeId = NO_NODE_ID;
        }
        if (this.currentNodeId == nodeId) {
            this.currentNodeId = NO_NODE_ID;
        }
        if (this.lastCommittedNodeId == nodeId) {
            this.lastCommittedNodeId = NO_NODE_ID;
        }

        markChanged();
        return true;
    }

    public RouteEdge addOrUpdateDirectedEdge(int fromNodeId, int toNodeId, double weight) {
        return addOrUpdateDirectedEdge(fromNodeId, toNodeId, weight, false);
    }

    /**
     * Throws unless both endpoints exist; self-loops are accepted. Any edge already stored for the
     * pair is replaced. The version bumps when no previous edge existed or the new edge does not
     * equal the old one.
     */
    public RouteEdge addOrUpdateDirectedEdge(int fromNodeId, int toNodeId, double weight, boolean discontinuity) {
        if (!this.nodeMap.containsKey(fromNodeId) || !this.nodeMap.containsKey(toNodeId)) {
            throw new IllegalArgumentException("Both nodes must exist before creating edges");
        }

        RouteEdge edge = new RouteEdge(fromNodeId, toNodeId, weight, discontinuity);
        Map<Integer, RouteEdge> outgoing = this.adjacencyMap.computeIfAbsent(fromNodeId, ignored -> new HashMap<>());
        RouteEdge previous = outgoing.put(toNodeId, edge);
        // Repeating this on an update adds nothing, because the incoming index is a set.
        addIncomingAdjacencyReference(fromNodeId, toNodeId);

        if (!edge.equals(previous)) {
            markChanged();
        }

        return edge;
    }

    public void addOrUpdateBidirectionalEdge(int nodeAId, int nodeBId, double weight) {
        addOrUpdateBidirectionalEdge(nodeAId, nodeBId, weight, false);
    }

    /**
     * Writes two directed edges with the same weight and flag, which can bump the version twice;
     * both endpoints are checked by the first call, so the second cannot fail on existence.
     */
    public void addOrUpdateBidirectionalEdge(int nodeAId, int nodeBId, double weight, boolean discontinuity) {
        addOrUpdateDirectedEdge(nodeAId, nodeBId, weight, discontinuity);
        addOrUpdateDirectedEdge(nodeBId, nodeAId, weight, discontinuity);
    }

    public boolean removeDirectedEdge(int fromNodeId, int toNodeId) {
        Map<Integer, RouteEdge> outgoing = this.adjacencyMap.get(fromNodeId);
        // When there is no such edge it returns false and leaves the version untouched.
        if (outgoing == null || outgoing.remove(toNodeId) == null) {
            return false;
        }

        removeIncomingAdjacencyReference(fromNodeId, toNodeId);
        markChanged();
        return true;
    }

    /**
     * Returns true if either direction existed, so a one-way edge is still removed.
     */
    public boolean removeBidirectionalEdge(int nodeAId, int nodeBId) {
        boolean removedA = removeDirectedEdge(nodeAId, nodeBId);
        boolean removedB = removeDirectedEdge(nodeBId, nodeAId);
        return removedA || removedB;
    }

    /**
     * Linear scan over every node that compares squared distances, with an inclusive limit. For
     * example, maxDistance 4 gives a limit of 16: a node at squared distance 16 qualifies, while
     * 16.01 does not. On a tie the node met first in HashMap order wins. A null argument or a
     * negative radius returns NO_NODE_ID.
     */
    public int findNearestNodeId(ResourceKey<Level> dimensionId, Vec3 point, double maxDistance) {
        if (dimensionId == null || point == null || maxDistance < 0.0D) {
            return NO_NODE_ID;
        }

        double maxDistanceSqr = maxDistance * maxDistance;
        double bestDistanceSqr = Double.MAX_VALUE;
        int bestNodeId = NO_NODE_ID;

        for (RouteNode node : this.nodeMap.values()) {
            if (!dimensionId.equals(node.getDimensionId())) {
                continue;
            }

            double nodeDistanceSqr = node.distanceToSqr(point);
            if (nodeDistanceSqr <= maxDistanceSqr && nodeDistanceSqr < bestDistanceSqr) {
                bestDistanceSqr = nodeDistanceSqr;
                bestNodeId = node.getId();
            }
        }

        return bestNodeId;
    }

    /**
     * Same search as findNearestNodeId, but distances are taken from the block centre of position,
     * and ignoreNodeId is skipped; passing NO_NODE_ID skips nothing. Face-adjacent blocks are at
     * squared distance 1, so a radius of 1 merges them.
     */
    public int findMergeCandidateNodeId(ResourceKey<Level> dimensionId, BlockPos position, double mergeRadius, int ignoreNodeId) {
        if (dimensionId == null || position == null || mergeRadius < 0.0D) {
            return NO_NODE_ID;
        }

        double mergeRadiusSqr = mergeRadius * mergeRadius;
        int candidateId = NO_NODE_ID;
        double bestDistanceSqr = Double.MAX_VALUE;

        for (RouteNode node : this.nodeMap.values()) {
            if (node.getId() == ignoreNodeId || !dimensionId.equals(node.getDimensionId())) {
                continue;
            }

            double nodeDistanceSqr = node.distanceToSqr(position);
            if (nodeDistanceSqr <= mergeRadiusSqr && nodeDistanceSqr < bestDistanceSqr) {
                bestDistanceSqr = nodeDistanceSqr;
                candidateId = node.getId();
            }
        }

        return candidateId;
    }

    public void reset() {
        // An already-empty graph returns early, so its version does not bump; the dirty flag is
        // never cleared here.
        if (this.nodeMap.isEmpty()
            && this.adjacencyMap.isEmpty()
            && this.incomingAdjacencyMap.isEmpty()
            && this.destinationNodeId == NO_NODE_ID
            && this.currentNodeId == NO_NODE_ID
            && this.lastCommittedNodeId == NO_NODE_ID
            && this.nextNodeId == 0) {
            return;
        }

        this.nodeMap.clear();
        this.adjacencyMap.clear();
        this.incomingAdjacencyMap.clear();
        this.destinationNodeId = NO_NODE_ID;
        this.currentNodeId = NO_NODE_ID;
        this.lastCommittedNodeId = NO_NODE_ID;
        this.nextNodeId = 0;
        markChanged();
    }

    /**
     * Writes the scalar state, then nodes sorted by id and edges sorted by source and then target.
     * This makes equal graphs serialize identically whatever the HashMap order. Version and dirty
     * are stored as they are.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("destinationNodeId", this.destinationNodeId);
        tag.putInt("currentNodeId", this.currentNodeId);
        tag.putInt("lastCommittedNodeId", this.lastCommittedNodeId);
        tag.putLong("graphVersion", this.graphVersion);
        tag.putBoolean("dirty", this.dirty);
        tag.putInt("nextNodeId", this.nextNodeId);

        ListTag nodeListTag = new ListTag();
        List<RouteNode> sortedNodes = new ArrayList<>(this.nodeMap.values());
        sortedNodes.sort(Comparator.comparingInt(RouteNode::getId));
        for (RouteNode node : sortedNodes) {
            nodeListTag.add(node.toTag());
        }
        tag.put("nodes", nodeListTag);

        ListTag edgeListTag = new ListTag();
        List<Integer> fromNodeIds = new ArrayList<>(this.adjacencyMap.keySet());
        fromNodeIds.sort(Integer::compareTo);
        for (int fromNodeId : fromNodeIds) {
            List<RouteEdge> edges = new ArrayList<>(this.adjacencyMap.get(fromNodeId).values());
            edges.sort(Comparator.comparingInt(RouteEdge::getToNodeId));
            for (RouteEdge edge : edges) {
                edgeListTag.add(edge.toTag());
            }
        }
        tag.put("edges", edgeListTag);

        return tag;
    }

    /**
     * Fills the maps directly instead of going through addNode, so markChanged never runs and
     * version and dirty come from the tag. A later duplicate node id overwrites an earlier one.
     * Edges with a missing endpoint are skipped. A list entry that is not a compound throws
     * ClassCastException at the cast.
     */
    public static RouteGraph fromTag(CompoundTag tag) {
        RouteGraph graph = new RouteGraph();

        ListTag nodeListTag = MinecraftCompat.getListOrEmpty(tag, "nodes");
        for (Tag nodeTag : nodeListTag) {
            RouteNode node = RouteNode.fromTag((CompoundTag) nodeTag);
            graph.nodeMap.put(node.getId(), node);
            graph.adjacencyMap.computeIfAbsent(node.getId(), ignored -> new HashMap<>());
            graph.incomingAdjacencyMap.computeIfAbsent(node.getId(), ignored -> new HashSet<>());
            graph.nextNodeId = Math.max(graph.nextNodeId, node.getId() + 1);
        }

        ListTag edgeListTag = MinecraftCompat.getListOrEmpty(tag, "edges");
        for (Tag edgeTag : edgeListTag) {
            RouteEdge edge = RouteEdge.fromTag((CompoundTag) edgeTag);
            if (!graph.nodeMap.containsKey(edge.getFromNodeId()) || !graph.nodeMap.containsKey(edge.getToNodeId())) {
                continue;
            }

            graph.adjacencyMap.computeIfAbsent(edge.getFromNodeId(), ignored -> new HashMap<>())
                .put(edge.getToNodeId(), edge);
            graph.addIncomingAdjacencyReference(edge.getFromNodeId(), edge.getToNodeId());
        }

        // Pointer ids are restored as stored, without checking that their nodes exist.
        graph.destinationNodeId = MinecraftCompat.getInt(tag, "destinationNodeId", NO_NODE_ID);
        graph.currentNodeId = MinecraftCompat.getInt(tag, "currentNodeId", NO_NODE_ID);
        graph.lastCommittedNodeId = MinecraftCompat.getInt(tag, "lastCommittedNodeId", NO_NODE_ID);
        graph.graphVersion = MinecraftCompat.getLong(tag, "graphVersion", 0L);
        graph.dirty = MinecraftCompat.getBoolean(tag, "dirty", false);
        // Taking the max means a stored value lower than the highest loaded id plus one cannot
        // lead to id reuse.
        graph.nextNodeId = Math.max(graph.nextNodeId, MinecraftCompat.getInt(tag, "nextNodeId", 0));
        return graph;
    }

    /**
     * Parses into a temporary graph first, so a parse that throws leaves this graph unchanged. The
     * inner maps are then copied into fresh collections. markChanged is not called.
     */
    public void loadFromTag(CompoundTag tag) {
        RouteGraph loaded = fromTag(tag);

        this.nodeMap.clear();
        this.nodeMap.putAll(loaded.nodeMap);
        this.adjacencyMap.clear();
        for (Map.Entry<Integer, Map<Integer, RouteEdge>> entry : loaded.adjacencyMap.entrySet()) {
            this.adjacencyMap.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        this.incomingAdjacencyMap.clear();
        for (Map.Entry<Integer, Set<Integer>> entry : loaded.incomingAdjacencyMap.entrySet()) {
            this.incomingAdjacencyMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
        this.destinationNodeId = loaded.destinationNodeId;
        this.currentNodeId = loaded.currentNodeId;
        this.lastCommittedNodeId = loaded.lastCommittedNodeId;
        this.graphVersion = loaded.graphVersion;
        this.dirty = loaded.dirty;
        this.nextNodeId = loaded.nextNodeId;
    }

    /**
     * Together with markClean and loading, this is the only writer of graphVersion and dirty.
     */
    private void markChanged() {
        this.graphVersion++;
        this.dirty = true;
    }

    private void addIncomingAdjacencyReference(int fromNodeId, int toNodeId) {
        this.incomingAdjacencyMap.computeIfAbsent(toNodeId, ignored -> new HashSet<>()).add(fromNodeId);
    }

    private void removeIncomingAdjacencyReference(int fromNodeId, int toNodeId) {
        // A target with no incoming set is a no-op.
        Set<Integer> incoming = this.incomingAdjacencyMap.get(toNodeId);
        if (incoming == null) {
            return;
        }

        incoming.remove(fromNodeId);
        // Existing nodes keep their (possibly empty) incoming set; stale entries are dropped.
        if (incoming.isEmpty() && !this.nodeMap.containsKey(toNodeId)) {
            this.incomingAdjacencyMap.remove(toNodeId);
        }
    }
}
