/*
 * Turns the local player's movement into nodes and edges of a route graph while a destination is
 * active and recording is enabled. Each call to tick samples at a configured tick interval and
 * snaps the sample to a block the player can stand in. It drops tiny jitter, then commits a node
 * when distance, turning, vertical change, straight-line length or a nearby existing node calls
 * for one. The committed node is linked to the previous one by a bidirectional edge weighted by
 * the distance between their centers. Dimension changes and large jumps reanchor onto a nearby or
 * new node instead, and a merge lock with a cooldown stops the recorder from repeatedly merging
 * into a node it has just merged into.
 */
package art.arcane.pepsied.route;

import art.arcane.pepsied.client.DestinationState;
import art.arcane.pepsied.config.ReTraceConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the last accepted sample and the merge lock between calls, so a caller drives it with
 * repeated tick calls and uses reset to forget the current trail.
 */
public final class RouteRecorder {
    /**
     * Floor for every edge weight, so two nodes whose centers coincide still get a positive
     * weight.
     */
    private static final double MIN_EDGE_WEIGHT = 0.001D;
    /**
     * With maxStraightSegmentLength 8 the product is 22, below this floor, so 24 wins; with 12 the
     * limit becomes 33.
     */
    private static final double MIN_DISCONTINUITY_DISTANCE_BLOCKS = 24.0D;
    private static final double DISCONTINUITY_STRAIGHT_MULTIPLIER = 2.75D;
    /**
     * Lower bound for the vertical jump test; it takes over while verticalThresholdBlocks * 6 is
     * below 8.
     */
    private static final double DISCONTINUITY_VERTICAL_MIN_BLOCKS = 8.0D;
    /**
     * Block-Y tolerance for ordinary merges; the reanchor value below is looser so a jump can
     * still land on a node a few blocks higher or lower.
     */
    private static final double MAX_MERGE_VERTICAL_DELTA_BLOCKS = 0.85D;
    private static final double MAX_REANCHOR_MERGE_VERTICAL_DELTA_BLOCKS = 6.0D;
    /**
     * The near-duplicate radius is clamped between these two values, whatever the configured
     * movement distance.
     */
    private static final double MIN_NEAR_DUPLICATE_RADIUS_BLOCKS = 0.65D;
    private static final double MAX_NEAR_DUPLICATE_RADIUS_BLOCKS = 1.10D;
    private static final double LAST_COMMITTED_NEAR_DUPLICATE_RADIUS_SCALE = 0.60D;
    /**
     * Ground snapping first searches up to 2 blocks above the raw position, then up to 6 blocks
     * below it.
     */
    private static final int MAX_GROUND_SNAP_UP_BLOCKS = 2;
    private static final int MAX_GROUND_SNAP_DOWN_BLOCKS = 6;
    /**
     * Looked up by name through reflection; a missing method yields null, and invokeBoolean treats
     * null as false.
     */
    private static final Method LOCAL_PLAYER_IS_IN_WATER_OR_BUBBLE = resolveLocalPlayerMethod("isInWaterOrBubble");
    private static final Method LOCAL_PLAYER_IS_IN_WATER = resolveLocalPlayerMethod("isInWater");
    private static final Method LOCAL_PLAYER_IS_UNDER_WATER = resolveLocalPlayerMethod("isUnderWater");

    /**
     * Null means the next sample has nothing to be compared against, which sends tick down one of
     * its seeding paths.
     */
    private RouteSample previousSample;
    /**
     * Long.MIN_VALUE is the "never sampled" marker that makes shouldSample accept the next tick at
     * once.
     */
    private long lastSampleTick = Long.MIN_VALUE;
    /**
     * Node the recorder last merged into; while set, that node is held back as a merge target
     * until the player moves far enough from it.
     */
    private int mergeLockNodeId = RouteGraph.NO_NODE_ID;
    /**
     * Until this tick, other merge candidates are also suppressed while the player stays very
     * close to the locked node.
     */
    private long mergeCooldownUntilTick = Long.MIN_VALUE;

    public void reset() {
        this.previousSample = null;
        this.lastSampleTick = Long.MIN_VALUE;
        this.mergeLockNodeId = RouteGraph.NO_NODE_ID;
        this.mergeCooldownUntilTick = Long.MIN_VALUE;
    }

    /**
     * Returns early on every path that leaves nothing to commit; every path that does commit
     * updates lastCommittedNodeId, currentNodeId and the destination's nearest node together.
     */
    public void tick(LocalPlayer player, DestinationState destinationState, RouteGraph routeGraph) {
        if (!destinationState.isActive() || !destinationState.isRecordingEnabled()) {
            return;
        }

        // Clearing the previous sample keeps vertical delta and the jump tests from comparing
        // positions across dimensions; the graph's anchor stays in the old dimension, so the
        // dimension check further down reanchors.
        if (this.previousSample != null && !this.previousSample.dimensionId().equals(player.level().dimension())) {
            this.previousSample = null;
            this.lastSampleTick = Long.MIN_VALUE;
            this.clearMergeLock();
        }

        // Full reset, so after spectating, flying, gliding or riding the trail restarts from the
        // existing anchor rather than bridging the gap with an edge.
        if (this.shouldPauseForMovementMode(player)) {
            this.reset();
            return;
        }

        long gameTick = player.level().getGameTime();
        if (!this.shouldSample(gameTick)) {
            return;
        }

        // createSample reads previousSample for its vertical delta, so it must run before
        // previousSample is replaced.
        RouteSample currentSample = this.createSample(player, gameTick);
        // Recorded even when the sample turns out to be jitter, so rejected samples still use up
        // the interval.
        this.lastSampleTick = gameTick;
        // Releases a lock the player has walked away from before this sample's merge candidate is
        // filtered.
        this.updateMergeLockState(routeGraph, currentSample);

        // previousSample is not advanced here, so slow creep builds up against the last accepted
        // sample until it clears the jitter threshold.
        if (this.previousSample != null && this.isMicroJitter(this.previousSample, currentSample)) {
            return;
        }

        int lastCommittedNodeId = routeGraph.getLastCommittedNodeId();
        // With no usable anchor, a fresh node is committed with no predecessor, so no edge is
        // added.
        if (lastCommittedNodeId == RouteGraph.NO_NODE_ID || !routeGraph.hasNode(lastCommittedNodeId)) {
            int committedNodeId = this.commitNewNode(routeGraph, currentSample, RouteGraph.NO_NODE_ID);
            routeGraph.setLastCommittedNodeId(committedNodeId);
            routeGraph.setCurrentNodeId(committedNodeId);
            destinationState.setNearestNodeId(committedNodeId);
            this.previousSample = currentSample;
            return;
        }

        RouteNode lastCommittedNode = routeGraph.getNode(lastCommittedNodeId);
        if (lastCommittedNode == null) {
            int committedNodeId = this.commitNewNode(routeGraph, currentSample, RouteGraph.NO_NODE_ID);
            routeGraph.setLastCommittedNodeId(committedNodeId);
            routeGraph.setCurrentNodeId(committedNodeId);
            destinationState.setNearestNodeId(committedNodeId);
            this.previousSample = currentSample;
            return;
        }

        if (!lastCommittedNode.getDimensionId().equals(currentSample.dimensionId())) {
            this.reanchorAfterDiscontinuity(player, destinationState, routeGraph, currentSample);
            return;
        }

        // First sample after a reset or resume: the existing anchor is adopted as the current node
        // without committing, and later samples measure from it.
        if (this.previousSample == null) {
            routeGraph.setCurrentNodeId(lastCommittedNodeId);
            destinationState.setNearestNodeId(lastCommittedNodeId);
            this.previousSample = currentSample;
            return;
        }

        if (!this.previousSample.dimensionId().equals(currentSample.dimensionId())) {
            this.reanchorAfterDiscontinuity(player, destinationState, routeGraph, currentSample);
            return;
        }

        // A single sample step, or the distance from the anchor, that is too long, or a large
        // vertical jump, is treated as a teleport rather than walked path.
        if (this.isDiscontinuityFromLastAnchor(lastCommittedNode, this.previousSample, currentSample)) {
            this.reanchorAfterDiscontinuity(player, destinationState, routeGraph, currentSample);
            return;
        }

        double distanceFromLastCommitted = Math.sqrt(lastCommittedNode.distanceToSqr(currentSample.position()));
        double headingChange = this.computeHeadingDeltaDegrees(this.previousSample.headingDegrees(), currentSample.headingDegrees());
        // This is a change in per-sample vertical speed, so a steady climb on stairs does not keep
        // firing the vertical threshold.
        double verticalDeltaChange = Math.abs(currentSample.verticalDelta() - this.previousSample.verticalDelta());

        boolean traveledMinimumDistance = distanceFromLastCommitted >= ReTraceConfig.get().minimumMovementDistance();
        boolean headingChangedAboveThreshold = headingChange >= ReTraceConfig.get().turnAngleThresholdDegrees();
        boolean verticalChangedAboveThreshold = verticalDeltaChange >= ReTraceConfig.get().verticalThresholdBlocks();
        boolean straightSegmentExceeded = distanceFromLastCommitted >= ReTraceConfig.get().maxStraightSegmentLength();

        // Searches the configured merge radius around the snapped block, passing the anchor id as
        // the last argument.
        int rawMergeCandidateNodeId = routeGraph.findMergeCandidateNodeId(
            player.level().dimension(),
            currentSample.toBlockPos(),
            ReTraceConfig.get().mergeRadiusBlocks(),
            lastCommittedNodeId
        );
        rawMergeCandidateNodeId = this.filterMergeCandidateByVerticalDelta(
            routeGraph,
            currentSample,
            rawMergeCandidateNodeId
        );
        // The flag below is true only when the locked node itself was the raw candidate and
        // hysteresis dropped it.
        int mergeCandidateNodeId = this.applyMergeHysteresis(routeGraph, currentSample, rawMergeCandidateNodeId);
        boolean suppressedLockedMergeCandidate = rawMergeCandidateNodeId != RouteGraph.NO_NODE_ID
            && rawMergeCandidateNodeId == this.mergeLockNodeId
            && mergeCandidateNodeId == RouteGraph.NO_NODE_ID;

        // Landing back on the anchor itself is not a merge that needs a commit.
        boolean mergeCandidateRequiresCommit = mergeCandidateNodeId != RouteGraph.NO_NODE_ID && mergeCandidateNodeId != lastCommittedNodeId;
        boolean shouldCommitNode = traveledMinimumDistance
            || headingChangedAboveThreshold
            || verticalChangedAboveThreshold
            || straightSegmentExceeded
            || mergeCandidateRequiresCommit;

        if (!shouldCommitNode) {
            this.previousSample = currentSample;
            return;
        }

        // If only movement thresholds fired while the player lingers by the locked node, no new
        // node is created beside it; the sample still advances.
        if (!mergeCandidateRequiresCommit && suppressedLockedMergeCandidate) {
            this.previousSample = currentSample;
            return;
        }

        int committedNodeId;
        if (mergeCandidateRequiresCommit) {
            committedNodeId = mergeCandidateNodeId;
        } else {
            // Even here commitNewNode may return an existing node, including the anchor itself.
            committedNodeId = this.commitNewNode(routeGraph, currentSample, lastCommittedNodeId);
        }

        // Skipped when the anchor was reused, so a node never gets an edge to itself.
        if (committedNodeId != lastCommittedNodeId) {
            RouteNode committedNode = routeGraph.getNode(committedNodeId);
            double weight = Math.max(MIN_EDGE_WEIGHT, this.computeDistanceBetweenNodes(lastCommittedNode, committedNode));
            routeGraph.addOrUpdateBidirectionalEdge(lastCommittedNodeId, committedNodeId, weight);
        }

        // The lock is armed only on a real merge, never when a new node is created.
        if (mergeCandidateRequiresCommit) {
            this.armMergeLock(committedNodeId, currentSample.sampleTick());
        }

        routeGraph.setLastCommittedNodeId(committedNodeId);
        routeGraph.setCurrentNodeId(committedNodeId);
        destinationState.setNearestNodeId(committedNodeId);
        this.previousSample = currentSample;
    }

    /**
     * With an interval of 5 and a last sample at tick 100, ticks 101 to 104 are skipped and tick
     * 105 samples.
     */
    private boolean shouldSample(long gameTick) {
        if (this.lastSampleTick == Long.MIN_VALUE) {
            return true;
        }

        return gameTick - this.lastSampleTick >= ReTraceConfig.get().sampleIntervalTicks();
    }

    private RouteSample createSample(LocalPlayer player, long gameTick) {
        Vec3 position = player.position();
        BlockPos snappedBlockPos = this.resolveSampleBlockPos(player, position);
        double headingDegrees = player.getYRot();
        // Zero on the first sample; otherwise the Y change since the last accepted sample, because
        // jitter samples never replace previousSample.
        double verticalDelta = this.previousSample == null ? 0.0D : position.y - this.previousSample.position().y;

        return new RouteSample(player.level().dimension(), position, snappedBlockPos, headingDegrees, verticalDelta, gameTick);
    }

    private boolean isMicroJitter(RouteSample previous, RouteSample current) {
        double distance = previous.position().distanceTo(current.position());
        // With minimumMovementDistance 2.0 the threshold is 0.5 blocks; the 0.05 floor covers very
        // small settings.
        double microJitterThreshold = Math.max(0.05D, ReTraceConfig.get().minimumMovementDistance() * 0.25D);
        return distance < microJitterThreshold;
    }

    /**
     * Tries an exact block match (radius 0), then a near-duplicate within a small radius that also
     * passes the vertical filter, and only then creates a node.
     */
    private int commitNewNode(RouteGraph routeGraph, RouteSample sample, int lastCommittedNodeId) {
        int existingNodeId = routeGraph.findMergeCandidateNodeId(
            sample.dimensionId(),
            sample.toBlockPos(),
            0.0D,
            RouteGraph.NO_NODE_ID
        );

        if (existingNodeId != RouteGraph.NO_NODE_ID) {
            return existingNodeId;
        }

        double nearDuplicateRadius = this.computeNearDuplicateRadiusBlocks();
        int nearDuplicateNodeId = routeGraph.findMergeCandidateNodeId(
            sample.dimensionId(),
            sample.toBlockPos(),
            nearDuplicateRadius,
            RouteGraph.NO_NODE_ID
        );
        nearDuplicateNodeId = this.filterMergeCandidateByVerticalDelta(routeGraph, sample, nearDuplicateNodeId);

        if (nearDuplicateNodeId != RouteGraph.NO_NODE_ID) {
            // Reusing the anchor itself uses a tighter radius than reusing any other nearby node.
            if (nearDuplicateNodeId != lastCommittedNodeId) {
                return nearDuplicateNodeId;
            }

            RouteNode lastCommittedNode = routeGraph.getNode(lastCommittedNodeId);
            if (lastCommittedNode != null) {
                double distanceToLastCommitted = Math.sqrt(lastCommittedNode.distanceToSqr(sample.position()));
                // With minimumMovementDistance 1.0 the near radius is 0.9, so the self-reuse
                // radius is max(0.2925, 0.54) = 0.54 blocks.
                double selfReuseRadius = Math.max(MIN_NEAR_DUPLICATE_RADIUS_BLOCKS * 0.45D, nearDuplicateRadius * LAST_COMMITTED_NEAR_DUPLICATE_RADIUS_SCALE);
                if (distanceToLastCommitted <= selfReuseRadius) {
                    return lastCommittedNodeId;
                }
            }
        }

        RouteNode node = routeGraph.createNode(sample.dimensionId(), sample.toBlockPos());
        return node.getId();
    }

    /**
     * Unlike a normal merge, the search excludes no node and allows up to 6 blocks of vertical
     * difference, or more if the vertical threshold is large.
     */
    private void reanchorAfterDiscontinuity(LocalPlayer player, DestinationState destinationState, RouteGraph routeGraph, RouteSample sample) {
        int previousCommittedNodeId = routeGraph.getLastCommittedNodeId();
        RouteNode previousCommittedNode = routeGraph.getNode(previousCommittedNodeId);

        int anchorNodeId = routeGraph.findMergeCandidateNodeId(
            player.level().dimension(),
            sample.toBlockPos(),
            ReTraceConfig.get().mergeRadiusBlocks(),
            RouteGraph.NO_NODE_ID
        );
        anchorNodeId = this.filterMergeCandidateByVerticalDelta(
            routeGraph,
            sample,
            anchorNodeId,
            MAX_REANCHOR_MERGE_VERTICAL_DELTA_BLOCKS
        );

        if (anchorNodeId == RouteGraph.NO_NODE_ID) {
            // Passing the old anchor id lets commitNewNode apply its self-reuse rule against it.
            anchorNodeId = this.commitNewNode(routeGraph, sample, previousCommittedNodeId);
        }

        RouteNode anchorNode = routeGraph.getNode(anchorNodeId);
        // A link is added only between two distinct nodes in the same dimension; the extra true
        // argument marks it apart from the ordinary walking edges added in tick.
        if (previousCommittedNode != null
            && anchorNode != null
            && previousCommittedNodeId != anchorNodeId
            && previousCommittedNode.getDimensionId().equals(anchorNode.getDimensionId())) {
            double teleportLinkDistance = this.computeDistanceBetweenNodes(previousCommittedNode, anchorNode);
            routeGraph.addOrUpdateBidirectionalEdge(
                previousCommittedNodeId,
                anchorNodeId,
                Math.max(MIN_EDGE_WEIGHT, teleportLinkDistance),
                true
            );
        }

        // A lock from before the jump would otherwise suppress merges around the new anchor.
        this.clearMergeLock();
        routeGraph.setLastCommittedNodeId(anchorNodeId);
        routeGraph.setCurrentNodeId(anchorNodeId);
        destinationState.setNearestNodeId(anchorNodeId);
        this.previousSample = sample;
    }

    private double computeDistanceBetweenNodes(RouteNode a, RouteNode b) {
        return a.getCenter().distanceTo(b.getCenter());
    }

    /**
     * Riding pauses recording only when pauseWhileRiding is enabled; spectator mode, creative
     * flight and elytra flight always pause it.
     */
    private boolean shouldPauseForMovementMode(LocalPlayer player) {
        return player.isSpectator()
            || player.getAbilities().flying
            || player.isFallFlying()
            || (player.isPassenger() && ReTraceConfig.get().pauseWhileRiding());
    }

    /**
     * With maxStraightSegmentLength 10 the distance limit is 27.5; with verticalThresholdBlocks 1
     * the vertical limit is max(8, 6) = 8.
     */
    private boolean isDiscontinuityFromLastAnchor(RouteNode lastCommittedNode, RouteSample previous, RouteSample current) {
        if (previous == null) {
            return false;
        }

        double lastAnchorDistance = Math.sqrt(lastCommittedNode.distanceToSqr(current.position()));
        double sampleDistance = previous.position().distanceTo(current.position());
        double verticalDisplacement = Math.abs(current.position().y - previous.position().y);

        double maxAllowedDistance = Math.max(
            MIN_DISCONTINUITY_DISTANCE_BLOCKS,
            ReTraceConfig.get().maxStraightSegmentLength() * DISCONTINUITY_STRAIGHT_MULTIPLIER
        );
        double maxAllowedVerticalDisplacement = Math.max(
            DISCONTINUITY_VERTICAL_MIN_BLOCKS,
            ReTraceConfig.get().verticalThresholdBlocks() * 6.0D
        );

        return sampleDistance > maxAllowedDistance
            || lastAnchorDistance > maxAllowedDistance
            || verticalDisplacement > maxAllowedVerticalDisplacement;
    }

    /**
     * Releases the lock once the sample is at least mergeRearmDistanceBlocks from the locked
     * node's center.
     */
    private void updateMergeLockState(RouteGraph routeGraph, RouteSample sample) {
        if (this.mergeLockNodeId == RouteGraph.NO_NODE_ID) {
            return;
        }

        RouteNode lockedNode = routeGraph.getNode(this.mergeLockNodeId);
        if (lockedNode == null) {
            this.clearMergeLock();
            return;
        }

        double distanceToLockCenter = sample.position().distanceTo(lockedNode.getCenter());
        if (distanceToLockCenter >= ReTraceConfig.get().mergeRearmDistanceBlocks()) {
            this.clearMergeLock();
        }
    }

    /**
     * Returns NO_NODE_ID to suppress a candidate: always when it is the locked node, and for other
     * nodes only during the cooldown while within max(0.2, 0.45 * minimumMovementDistance) of the
     * lock center.
     */
    private int applyMergeHysteresis(RouteGraph routeGraph, RouteSample sample, int mergeCandidateNodeId) {
        if (mergeCandidateNodeId == RouteGraph.NO_NODE_ID || this.mergeLockNodeId == RouteGraph.NO_NODE_ID) {
            return mergeCandidateNodeId;
        }

        RouteNode lockedNode = routeGraph.getNode(this.mergeLockNodeId);
        if (lockedNode == null) {
            this.clearMergeLock();
            return mergeCandidateNodeId;
        }

        double distanceToLockCenter = sample.position().distanceTo(lockedNode.getCenter());
        if (distanceToLockCenter >= ReTraceConfig.get().mergeRearmDistanceBlocks()) {
            this.clearMergeLock();
            return mergeCandidateNodeId;
        }

        if (mergeCandidateNodeId == this.mergeLockNodeId) {
            return RouteGraph.NO_NODE_ID;
        }

        if (sample.sampleTick() < this.mergeCooldownUntilTick
            && distanceToLockCenter < Math.max(0.2D, ReTraceConfig.get().minimumMovementDistance() * 0.45D)) {
            return RouteGraph.NO_NODE_ID;
        }

        return mergeCandidateNodeId;
    }

    private void armMergeLock(int nodeId, long currentTick) {
        this.mergeLockNodeId = nodeId;
        // The cooldown is counted from the sample tick of the merge, so it runs on game time.
        this.mergeCooldownUntilTick = currentTick + ReTraceConfig.get().mergeCooldownTicks();
    }

    private void clearMergeLock() {
        this.mergeLockNodeId = RouteGraph.NO_NODE_ID;
        this.mergeCooldownUntilTick = Long.MIN_VALUE;
    }

    /**
     * minimumMovementDistance 2.0 gives 1.8, which is clamped to 1.10; 0.5 gives 0.45, which is
     * raised to 0.65.
     */
    private double computeNearDuplicateRadiusBlocks() {
        double configuredByMovement = ReTraceConfig.get().minimumMovementDistance() * 0.90D;
        return Math.max(MIN_NEAR_DUPLICATE_RADIUS_BLOCKS, Math.min(MAX_NEAR_DUPLICATE_RADIUS_BLOCKS, configuredByMovement));
    }

    /**
     * Shortest angle between two yaws: 350 and 10 give 340, which folds to 20; yaw outside 0..360
     * works the same because of the modulo.
     */
    private double computeHeadingDeltaDegrees(double oldHeading, double newHeading) {
        double delta = Math.abs(newHeading - oldHeading) % 360.0D;
        return delta > 180.0D ? 360.0D - delta : delta;
    }

    private int filterMergeCandidateByVerticalDelta(RouteGraph routeGraph, RouteSample sample, int mergeCandidateNodeId) {
        return this.filterMergeCandidateByVerticalDelta(
            routeGraph,
            sample,
            mergeCandidateNodeId,
            MAX_MERGE_VERTICAL_DELTA_BLOCKS
        );
    }

    /**
     * Compares integer block Ys: with verticalThresholdBlocks 2 the limit is max(0.85, 1.4) = 1.4,
     * so a one-block difference passes and two fails.
     */
    private int filterMergeCandidateByVerticalDelta(
        RouteGraph routeGraph,
        RouteSample sample,
        int mergeCandidateNodeId,
        double baseMaxVerticalDelta
    ) {
        if (mergeCandidateNodeId == RouteGraph.NO_NODE_ID || sample == null) {
            return mergeCandidateNodeId;
        }

        RouteNode candidateNode = routeGraph.getNode(mergeCandidateNodeId);
        // An id with no node behind it is treated as no candidate.
        if (candidateNode == null) {
            return RouteGraph.NO_NODE_ID;
        }

        int sampleY = sample.toBlockPos().getY();
        int candidateY = candidateNode.getPosition().getY();
        double maxVerticalDelta = Math.max(baseMaxVerticalDelta, ReTraceConfig.get().verticalThresholdBlocks() * 0.7);
        if (Math.abs(sampleY - candidateY) > maxVerticalDelta) {
            return RouteGraph.NO_NODE_ID;
        }

        return mergeCandidateNodeId;
    }

    /**
     * The first position with two passable blocks over solid support wins, checking the raw block,
     * then blocks above, then blocks below; if none matches, the raw block is kept.
     */
    private BlockPos resolveSampleBlockPos(LocalPlayer player, Vec3 position) {
        BlockPos rawBlockPos = BlockPos.containing(position);
        if (this.shouldSkipGroundSnap(player, rawBlockPos)) {
            return rawBlockPos;
        }

        Level level = player.level();

        if (this.isFeetSpacePassable(level, rawBlockPos) && this.isGroundSupport(level, rawBlockPos.below())) {
            return rawBlockPos;
        }

        for (int rise = 1; rise <= MAX_GROUND_SNAP_UP_BLOCKS; rise++) {
            BlockPos candidateFeetPos = rawBlockPos.above(rise);
            if (this.isFeetSpacePassable(level, candidateFeetPos) && this.isGroundSupport(level, candidateFeetPos.below())) {
                return candidateFeetPos;
            }
        }

        for (int drop = 1; drop <= MAX_GROUND_SNAP_DOWN_BLOCKS; drop++) {
            BlockPos candidateFeetPos = rawBlockPos.below(drop);
            if (this.isFeetSpacePassable(level, candidateFeetPos) && this.isGroundSupport(level, candidateFeetPos.below())) {
                return candidateFeetPos;
            }
        }

        return rawBlockPos;
    }

    /**
     * No snapping in water, because there the player need not stand on anything.
     */
    private boolean shouldSkipGroundSnap(LocalPlayer player, BlockPos rawBlockPos) {
        if (isInWaterOrBubbleCompat(player)) {
            return true;
        }

        Level level = player.level();
        return level.getFluidState(rawBlockPos).is(FluidTags.WATER)
            || level.getFluidState(rawBlockPos.below()).is(FluidTags.WATER);
    }

    /**
     * Water never counts as support; any block with a non-empty collision shape does.
     */
    private boolean isGroundSupport(Level level, BlockPos blockPos) {
        if (level.getFluidState(blockPos).is(FluidTags.WATER)) {
            return false;
        }

        return !level.getBlockState(blockPos).getCollisionShape(level, blockPos).isEmpty();
    }

    /**
     * Requires two blocks of clearance, the feet block and the one above it.
     */
    private boolean isFeetSpacePassable(Level level, BlockPos feetPos) {
        return level.getBlockState(feetPos).getCollisionShape(level, feetPos).isEmpty()
            && level.getBlockState(feetPos.above()).getCollisionShape(level, feetPos.above()).isEmpty();
    }

    /**
     * True if any of the three player methods that exist returns true.
     */
    private static boolean isInWaterOrBubbleCompat(LocalPlayer player) {
        return invokeBoolean(player, LOCAL_PLAYER_IS_IN_WATER_OR_BUBBLE)
            || invokeBoolean(player, LOCAL_PLAYER_IS_IN_WATER)
            || invokeBoolean(player, LOCAL_PLAYER_IS_UNDER_WATER);
    }

    /**
     * A missing method yields null instead of failing class initialisation.
     */
    private static Method resolveLocalPlayerMethod(String name) {
        try {
            Method method = LocalPlayer.class.getMethod(name);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * Access errors and exceptions thrown by the invoked method are reported as false, as is any
     * non-Boolean result.
     */
    private static boolean invokeBoolean(LocalPlayer player, Method method) {
        if (player == null || method == null) {
            return false;
        }

        try {
            Object value = method.invoke(player);
            return value instanceof Boolean b && b;
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return false;
        }
    }

    /**
     * The raw position drives the distance and jump tests, while the snapped block is what the
     * graph stores and searches by.
     */
    private record RouteSample(
        ResourceKey<Level> dimensionId,
        Vec3 position,
        BlockPos snappedBlockPos,
        double headingDegrees,
        double verticalDelta,
        long sampleTick
    ) {
        private BlockPos toBlockPos() {
            return this.snappedBlockPos;
        }
    }
}
