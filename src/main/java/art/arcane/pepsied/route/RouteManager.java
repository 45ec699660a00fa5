/*
 * Runs one client-side routing session: a destination, a graph of recorded route nodes, and the
 * path solved from the player's nearest node to the node at the destination. Two per-tick entry
 * points drive it. tickRecording feeds the recorder, simplifier and pruner. tickSolve picks the
 * nearest node, solves, smooths the path both at once and on a background thread, filters path
 * changes over several ticks, and switches between recorded-route and beacon-only modes with
 * tick-count hysteresis. Long edges marked discontinuous in both directions ("teleport gaps") get
 * a guide lock, can be split by materialized nodes, and are removed once skipped or reached.
 * Per-dimension entry nodes give a return target when the player is in another dimension, and all
 * state is saved through a persistence tag and a dirty flag.
 */
package art.arcane.pepsied.route;

import art.arcane.pepsied.client.DestinationState;
import art.arcane.pepsied.config.ReTraceConfig;
import art.arcane.pepsied.util.DimensionCoordinateMapper;
import art.arcane.pepsied.util.MinecraftCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RouteManager
{
    /**
     * Keys under which toPersistenceTag writes each part and loadFromPersistenceTag reads it back.
     * A renamed key makes previously saved tags load that part as empty.
     */
    private static final String TAG_DESTINATION_STATE = "destinationState";
    private static final String TAG_ROUTE_GRAPH = "routeGraph";
    private static final String TAG_INTERDIMENSIONAL_ENTRY_MAP = "interdimensionalEntryNodeByDimension";
    private static final String TAG_INTERDIMENSIONAL_PRIOR_ENTRY_MAP = "priorInterdimensionalEntryNodeByDimension";
    private static final String TAG_INTERDIMENSIONAL_ENTRY_ITEM_DIMENSION = "dimension";
    private static final String TAG_INTERDIMENSIONAL_ENTRY_ITEM_NODE_ID = "nodeId";
    private static final String TAG_LAST_SOLVE_DIMENSION = "lastSolveDimension";
    /**
     * The single shared instance. The constructor is private, so getInstance and every static hook
     * reach this one object.
     */
    private static final RouteManager INSTANCE = new RouteManager();
    /**
     * Pitches for the note-block feedback tone that command methods play: highest for success and
     * showing, lower for hiding, lower still for warnings and lowest for clearing.
     */
    private static final float FEEDBACK_VOLUME = 0.7F;
    private static final float FEEDBACK_PITCH_SUCCESS = 1.15F;
    private static final float FEEDBACK_PITCH_TOGGLE_ON = 1.05F;
    private static final float FEEDBACK_PITCH_TOGGLE_OFF = 0.85F;
    private static final float FEEDBACK_PITCH_WARNING = 0.72F;
    private static final float FEEDBACK_PITCH_CLEAR = 0.58F;
    private static final float ROUTE_COMPLETE_SOUND_VOLUME = 0.7F;
    private static final float ROUTE_COMPLETE_SOUND_PITCH = 1.0F;
    /**
     * Pruning starts once the node count is above 12,000 and removes unprotected nodes until 9,000
     * remain. Nodes within max(160, twice the marker render distance) of the player are always
     * kept.
     */
    private static final int HARD_MAX_GRAPH_NODE_COUNT = 12_000;
    private static final int HARD_PRUNE_TARGET_NODE_COUNT = 9_000;
    private static final double HARD_PRUNE_KEEP_RADIUS_FLOOR_BLOCKS = 160.0D;
    /**
     * Mode hysteresis: going from beacon-only to recorded route needs 4 consecutive solves with a
     * path, and going back needs 2 consecutive solves without one.
     */
    private static final int ROUTE_AVAILABLE_STABILITY_TICKS = 4;
    private static final int ROUTE_UNAVAILABLE_STABILITY_TICKS = 2;
    /**
     * The current nearest node is kept unless the new candidate is closer by more than 2.8² = 7.84
     * in squared distance.
     */
    private static final double NEAREST_NODE_SWITCH_HYSTERESIS_BLOCKS = 2.8D;
    /**
     * A changed path must repeat for this many ticks before it replaces the shown path.
     * computeRequiredSolvedPathStabilityTicks adds up to 2 more ticks when the paths share only a
     * short prefix.
     */
    private static final int SOLVED_PATH_STABILITY_TICKS = 3;
    /**
     * Smoothing limits: at most 5 passes. A single bend is cut only if both legs are at most 20
     * blocks and the heights stay close. A shortcut looks up to 7 nodes ahead and may span at most
     * 20 × 2.75 = 55 blocks.
     */
    private static final int PATH_REFINEMENT_MAX_PASSES = 5;
    private static final double PATH_REFINEMENT_MAX_LEG_BLOCKS = 20.0D;
    private static final double PATH_REFINEMENT_MAX_VERTICAL_DEVIATION_BLOCKS = 0.7D;
    private static final double PATH_REFINEMENT_MAX_VERTICAL_LEG_DELTA_BLOCKS = 0.85D;
    private static final int PATH_REFINEMENT_SHORTCUT_LOOKAHEAD_NODES = 7;
    private static final double PATH_REFINEMENT_SHORTCUT_DETOUR_SCALE_PER_NODE = 0.6D;
    private static final double PATH_REFINEMENT_SHORTCUT_MAX_DETOUR_SCALE = 3.2D;
    private static final double PATH_REFINEMENT_SHORTCUT_ANGLE_RELAX_MULTIPLIER = 1.35D;
    private static final double PATH_REFINEMENT_SHORTCUT_MAX_VERTICAL_DEVIATION_BLOCKS = 0.85D;
    private static final double PATH_REFINEMENT_SHORTCUT_MIN_LATERAL_DEVIATION_BLOCKS = 0.85D;
    private static final double PATH_REFINEMENT_SHORTCUT_LATERAL_DETOUR_MULTIPLIER = 1.65D;
    private static final double PATH_REFINEMENT_SHORTCUT_MAX_DISTANCE_MULTIPLIER = 2.75D;
    /**
     * The prior entry node beats the latest one only when its squared distance to the projected
     * destination is lower by more than 16, which is 4 blocks squared.
     */
    private static final double INTERDIMENSIONAL_BACKTRACK_SWITCH_HYSTERESIS_BLOCKS = 4.0D;
    /**
     * An edge that is discontinuous in both directions counts as a teleport gap when its length or
     * mean weight is at least 16 blocks. The guide counts its target as reached within 2.25
     * blocks.
     */
    private static final double TELEPORT_GAP_EDGE_MIN_LENGTH_BLOCKS = 16.0D;
    private static final double TELEPORT_GAP_GUIDE_TARGET_REACHED_DISTANCE_BLOCKS = 2.25D;
    /**
     * Auto-disable arms once the player is 4 or more blocks from the destination centre. It fires
     * when they come back within 1.75 blocks, so setting a destination where the player stands
     * does not end routing at once.
     */
    private static final double DESTINATION_AUTO_DISABLE_REACHED_DISTANCE_BLOCKS = 1.75D;
    private static final double DESTINATION_AUTO_DISABLE_ARM_DISTANCE_BLOCKS = 4.0D;
    /**
     * The lock drops after 40 counted ticks more than 14 blocks off the segment while also more
     * than 6 blocks farther from the target than at activation. Backtracking needs 0.18 blocks of
     * horizontal movement and at least 0.08 blocks of gained distance.
     */
    private static final double TELEPORT_GAP_GUIDE_MAX_OFF_PATH_DISTANCE_BLOCKS = 14.0D;
    private static final int TELEPORT_GAP_GUIDE_MAX_OFF_PATH_TICKS = 40;
    private static final double TELEPORT_GAP_GUIDE_ABANDON_DISTANCE_MARGIN_BLOCKS = 6.0D;
    private static final double TELEPORT_GAP_GUIDE_MIN_BACKTRACK_MOVEMENT_BLOCKS = 0.18D;
    private static final double TELEPORT_GAP_GUIDE_MIN_BACKTRACK_PROGRESS_BLOCKS = 0.08D;
    /**
     * A move of 8 or more blocks between solve samples is treated as a jump. It lets skipped gap
     * segments retire and turns off the hold on path corrections.
     */
    private static final double TELEPORT_GAP_SKIP_RETIRE_MIN_TELEPORT_JUMP_BLOCKS = 8.0D;

    /**
     * Materialization only considers edges of at least 24 blocks, by geometry or by mean weight.
     * The player must be within 10 blocks horizontally and 24 vertically of the edge and at least
     * 1 block from either end. It is skipped when the nearest node is within 2 blocks horizontally
     * and 3 vertically.
     */
    private static final double TELEPORT_FAKE_EDGE_MIN_LENGTH_BLOCKS = 24.0D;
    private static final double TELEPORT_FAKE_EDGE_FOLLOW_HORIZONTAL_DISTANCE_BLOCKS = 10.0D;
    private static final double TELEPORT_FAKE_EDGE_FOLLOW_VERTICAL_DISTANCE_BLOCKS = 24.0D;
    private static final double TELEPORT_FAKE_EDGE_NEAREST_SKIP_HORIZONTAL_DISTANCE_BLOCKS = 2.0D;
    private static final double TELEPORT_FAKE_EDGE_NEAREST_SKIP_VERTICAL_DISTANCE_BLOCKS = 3.0D;
    /**
     * Candidates are ranked by horizontal distance plus 0.3 times vertical distance, so height
     * counts less than sideways offset.
     */
    private static final double TELEPORT_FAKE_EDGE_FOLLOW_VERTICAL_SCORE_WEIGHT = 0.30D;
    private static final double TELEPORT_FAKE_EDGE_ENDPOINT_BUFFER_BLOCKS = 1.0D;
    /**
     * After a materialization the next one waits 2 ticks, and each new node is kept out of
     * simplification for 120 ticks.
     */
    private static final int TELEPORT_FAKE_EDGE_MATERIALIZE_COOLDOWN_TICKS = 2;
    private static final int TELEPORT_MATERIALIZED_NODE_PROTECTION_TICKS = 120;
    /**
     * Merge search: horizontal radius max(4.5, merge radius × 2.5) and vertical tolerance max(6, 2
     * × vertical threshold). Extra links use 2.25 times that horizontal radius or 0.75 of the
     * maximum straight segment length, whichever is larger, and add at most 6 links.
     */
    private static final double TELEPORT_MATERIALIZED_NODE_MERGE_RADIUS_MULTIPLIER = 2.5D;
    private static final double TELEPORT_MATERIALIZED_NODE_MIN_MERGE_HORIZONTAL_RADIUS_BLOCKS = 4.5D;
    private static final double TELEPORT_MATERIALIZED_NODE_MERGE_VERTICAL_TOLERANCE_BLOCKS = 6.0D;
    private static final double TELEPORT_MATERIALIZED_NODE_CONNECT_RADIUS_MULTIPLIER = 2.25D;
    private static final int TELEPORT_MATERIALIZED_NODE_MAX_EXTRA_CONNECTIONS = 6;

    /**
     * Lower bound for edge weights taken from distances, so coincident node centres never produce
     * a zero weight.
     */
    private static final double EDGE_WEIGHT_FLOOR = 0.001D;

    /**
     * Tolerance for treating lengths and squared lengths as zero in the geometry helpers, and for
     * treating two squared distances as a tie.
     */
    private static final double PATH_REFINEMENT_EPSILON = 1e-6D;

    /**
     * Default smoothing limits: 1.35 blocks of extra length and 34 degrees away from straight.
     * Both are clamped again wherever they are used.
     */
    private static final double PATH_REFINEMENT_DEFAULT_MAX_DETOUR_BLOCKS = 1.35D;
    private static final double PATH_REFINEMENT_DEFAULT_MAX_ANGLE_DEVIATION_DEGREES = 34.0D;

    /**
     * Heading-home test: the player must move at least 0.05 blocks. A gain of 0.05 blocks toward
     * the destination counts as progress, and a loss of 0.45 or more counts as moving away. In
     * between, the direction of movement must have a cosine of at least 0.15 with the direction to
     * the next path node.
     */
    private static final double HOME_HEADING_MIN_MOVEMENT_BLOCKS = 0.05D;
    private static final double HOME_HEADING_DESTINATION_IMPROVEMENT_EPSILON_BLOCKS = 0.05D;
    private static final double HOME_HEADING_DESTINATION_AWAY_TOLERANCE_BLOCKS = 0.45D;
    private static final double HOME_HEADING_ROUTE_ALIGNMENT_MIN_DOT = 0.15D;

    private final DestinationState destinationState = new DestinationState();
    private final RouteGraph routeGraph = new RouteGraph();
    private final RouteRecorder routeRecorder = new RouteRecorder();
    private final RouteSimplifier routeSimplifier = new RouteSimplifier();
    private final RouteSolver routeSolver = new RouteSolver();
    /**
     * A single daemon thread for background path smoothing. Logout shuts it down, and
     * ensureSolvePathRefinementExecutor re-creates it when needed.
     */
    private ExecutorService solvePathRefinementExecutor = createSolvePathRefinementExecutor();
    /**
     * Long.MIN_VALUE means the first simplification and the first materialization never wait for a
     * cooldown. The -1 counts mean no simplification has run yet, so the next check always sees a
     * change.
     */
    private long nextSimplifyTick = Long.MIN_VALUE;
    private long nextTeleportEdgeMaterializeTick = Long.MIN_VALUE;
    private int lastSimplifiedNodeCount = -1;
    private int lastSimplifiedEdgeCount = -1;

    /**
     * The raw solver result of the latest tick. It can differ from activeSolvedNodeIds, which
     * holds the smoothed path after the stability filter and is the one shown.
     */
    private RouteSolver.SolveResult lastSolveResult = RouteSolver.SolveResult.noPath();
    private List<Integer> activeSolvedNodeIds = List.of();

    /**
     * A candidate path waiting to replace the active one. Its hash, size and the number of
     * consecutive ticks it has been seen are kept in the fields below.
     */
    private List<Integer> pendingSolvedNodeIds = List.of();

    /**
     * Hash and size of activeSolvedNodeIds, so an unchanged candidate is recognised without
     * comparing the lists.
     */
    private int activeSolvedPathHash;
    private int activeSolvedPathSize;
    private int pendingSolvedPathHash;

    private int pendingSolvedPathSize;

    private int pendingSolvedPathTicks;

    /**
     * Key of the refinement job queued most recently, and its future. A finished result is used
     * only when its key equals the key built on the current tick.
     */
    private RefineRequestKey pendingRefineKey;
    private CompletableFuture<RefinedSolvePath> pendingRefineFuture;

    /**
     * The last accepted background smoothing result, together with the key it was computed for.
     */
    private RefinedSolvePath latestRefinedSolvePath;

    /**
     * Direction hints toward the destination. Set only in beacon-only mode, otherwise null.
     */
    private BeaconGuidance beaconGuidance;

    /**
     * Set when state owned by this manager changes. isPersistenceDirty also checks the graph's own
     * flag.
     */
    private boolean persistenceDirty;
    /**
     * Counters for resolveModeWithStability. Each tick one of them grows and the other resets to
     * zero.
     */
    private int consecutiveSolveHasPathTicks;
    private int consecutiveSolveNoPathTicks;
    private float holdToClearVisualFadeAlpha = 1.0f;
    /**
     * Guide lock state: the gap segment being guided across and the distance to its target when
     * the lock started (NaN without a lock). The off-path counter and the game tick of its last
     * increment let the two refresh calls in a tick add only one.
     */
    private boolean teleportGapGuideLockActive;
    private int teleportGapGuideFromNodeId = RouteGraph.NO_NODE_ID;
    private int teleportGapGuideTargetNodeId = RouteGraph.NO_NODE_ID;
    private double teleportGapGuideActivationDistanceBlocks = Double.NaN;
    private int teleportGapGuideOffPathTicks;
    private long teleportGapGuideOffPathCountedTick = Long.MIN_VALUE;

    /**
     * Player dimension and position at the end of the previous solve tick. Movement, jump
     * detection and backtracking are all measured against this sample.
     */
    private ResourceKey<Level> lastSolvePlayerSampleDimension;
    private Vec3 lastSolvePlayerSamplePos;

    /**
     * Node id mapped to the last game tick on which that materialized node stays protected from
     * the simplifier.
     */
    private final Map<Integer, Long> teleportMaterializedNodeProtectionUntilTick = new HashMap<>();

    /**
     * For each dimension, the node where the player was found after last entering it. The next map
     * keeps the entry before that. Reading either map through getValidInterdimensionalEntryNodeId
     * drops entries whose node has vanished or belongs to another dimension.
     */
    private final Map<ResourceKey<Level>, Integer> interdimensionalEntryNodeByDimension = new HashMap<>();

    private final Map<ResourceKey<Level>, Integer> priorInterdimensionalEntryNodeByDimension = new HashMap<>();

    /**
     * Dimensions that still need an entry node captured. A dimension is added on a dimension
     * change, or on the first solve when it has no valid entry.
     */
    private final Set<ResourceKey<Level>> pendingEntryCaptureDimensions = new HashSet<>();
    /**
     * Dimension of the previous solve tick. It stays null until the first solve after a reset,
     * which is how a fresh start is told apart from a dimension change.
     */
    private ResourceKey<Level> lastSolveDimension;
    /**
     * Set once the player has been at least 4 blocks from the destination. See
     * shouldAutoDisableRoutingAtDestination.
     */
    private boolean destinationAutoDisableArmed;

    private RouteManager()
    {
    }

    public static RouteManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Called when the client player object is replaced. The old dimension is passed on so that a
     * dimension change across the replacement is still detected.
     */
    public static void onClientPlayerClone(ResourceKey<Level> oldPlayerDimension, LocalPlayer newPlayer)
    {
        INSTANCE.handleClientPlayerClone(oldPlayerDimension, newPlayer);
    }

    public static void onClientLoggingOut()
    {
        INSTANCE.handleClientLoggingOut();
    }

    /**
     * While a destination is active, runtime state survives a level unload so routing carries on
     * afterwards. Otherwise all transient state, including the entry maps, is cleared.
     */
    public static void onLevelUnload()
    {
        if (INSTANCE.destinationState.isActive())
        {
            return;
        }

        INSTANCE.clearTransientRuntimeState();
    }

    public DestinationState getDestinationState()
    {
        return destinationState;
    }

    public RouteGraph getRouteGraph()
    {
        return routeGraph;
    }

    public boolean isActive()
    {
        return destinationState.isActive();
    }

    public boolean hasLocalPlayer()
    {
        return getLocalPlayer() != null;
    }

    /**
     * Returns the smoothed, stability-filtered path. hasSolvedPath, in contrast, reports on the
     * raw solver result.
     */
    public List<Integer> getSolvedNodeIds()
    {
        return activeSolvedNodeIds;
    }

    public boolean hasSolvedPath()
    {
        return lastSolveResult.hasPath();
    }

    public BeaconGuidance getBeaconGuidance()
    {
        return beaconGuidance;
    }

    /**
     * Returns a position only while a lock is active and its target node exists in the given
     * dimension. Otherwise returns null.
     */
    public BlockPos getTeleportGapGuideTargetPos(ResourceKey<Level> playerDimension)
    {
        if (!teleportGapGuideLockActive || playerDimension == null || teleportGapGuideTargetNodeId == RouteGraph.NO_NODE_ID)
        {
            return null;
        }

        RouteNode targetNode = routeGraph.getNode(teleportGapGuideTargetNodeId);
        if (targetNode == null || !playerDimension.equals(targetNode.getDimensionId()))
        {
            return null;
        }

        return targetNode.getPosition();
    }

    public boolean isTeleportGapGuideLockActive()
    {
        return teleportGapGuideLockActive;
    }

    /**
     * Looks up both nodes afresh. A missing node, or an edge without the discontinuity flag in
     * either direction, gives false.
     */
    public boolean isActiveTeleportGapSegment(int fromNodeId, int toNodeId)
    {
        RouteNode fromNode = routeGraph.getNode(fromNodeId);
        RouteNode toNode = routeGraph.getNode(toNodeId);
        return isTeleportGapSegment(fromNodeId, toNodeId, fromNode, toNode);
    }

    /**
     * Manual unlock: anchors recording at the player's block, re-attaches the locked gap edge to
     * that anchor, then clears the lock. The ids are copied first because
     * clearTeleportGapGuideLock resets the fields.
     */
    public Component unlockTeleportGapGuideLock()
    {
        if (!teleportGapGuideLockActive)
        {
            return Component.translatable("status.retrace.teleport_gap_guide_already_unlocked");
        }

        int lockedFromNodeId = teleportGapGuideFromNodeId;
        int lockedTargetNodeId = teleportGapGuideTargetNodeId;
        // Turns recording on and makes the anchor the last committed node, so recording carries on
        // from the player and not from the far end of the gap.
        int unlockAnchorNodeId = anchorRecordingToPlayerPosition();

        retargetTeleportGapSegmentForManualUnlock(lockedFromNodeId, lockedTargetNodeId, unlockAnchorNodeId);
        clearTeleportGapGuideLock();

        return Component.translatable("status.retrace.teleport_gap_guide_unlocked");
    }

    public boolean isPersistenceDirty()
    {
        return persistenceDirty || routeGraph.isDirty();
    }

    public float getHoldToClearVisualFadeAlpha()
    {
        return holdToClearVisualFadeAlpha;
    }

    public void setHoldToClearVisualFadeAlpha(float alpha)
    {
        holdToClearVisualFadeAlpha = Mth.clamp(alpha, 0.0f, 1.0f);
    }

    /**
     * Clears both this manager's flag and the graph's flag. Callers use it after writing or
     * loading the tag.
     */
    public void markPersistenceClean()
    {
        persistenceDirty = false;
        routeGraph.markClean();
    }

    /**
     * Writes the destination, the graph, both entry maps and, when known, the last solve
     * dimension. The entry maps leave out entries whose node no longer matches.
     */
    public CompoundTag toPersistenceTag()
    {
        CompoundTag tag = new CompoundTag();
        tag.put(TAG_DESTINATION_STATE, destinationState.toTag());
        tag.put(TAG_ROUTE_GRAPH, routeGraph.toTag());
        tag.put(TAG_INTERDIMENSIONAL_ENTRY_MAP, serializeInterdimensionalEntryNodeMap(interdimensionalEntryNodeByDimension));
        tag.put(TAG_INTERDIMENSIONAL_PRIOR_ENTRY_MAP, serializeInterdimensionalEntryNodeMap(priorInterdimensionalEntryNodeByDimension));
        if (lastSolveDimension != null)
        {
            tag.putString(TAG_LAST_SOLVE_DIMENSION, MinecraftCompat.keyLocationString(lastSolveDimension));
        }
        return tag;
    }

    /**
     * Resets every piece of runtime state before reading. A null tag gives an empty session, and
     * missing sections are read as empty compounds or lists. The graph is loaded before the entry
     * maps because loadInterdimensionalEntryNodeMap drops ids that have no node in the right
     * dimension.
     */
    public void loadFromPersistenceTag(CompoundTag tag)
    {
        routeRecorder.reset();
        routeSolver.invalidate();
        lastSolveResult = RouteSolver.SolveResult.noPath();
        activeSolvedNodeIds = List.of();
        clearSolvedPathStabilityState();
        clearSolveRefinementState();
        beaconGuidance = null;
        clearTeleportGapGuideLock();
        clearLastSolvePlayerSample();
        clearTeleportMaterializedNodeProtections();
        destinationAutoDisableArmed = false;
        resetModeStabilityTracking();
        resetInterdimensionalReturnState();
        resetSimplifierWindow();

        if (tag == null)
        {
            destinationState.clear();
            routeGraph.reset();
            markPersistenceClean();
            return;
        }

        destinationState.loadFromTag(MinecraftCompat.getCompoundOrEmpty(tag, TAG_DESTINATION_STATE));
        routeGraph.loadFromTag(MinecraftCompat.getCompoundOrEmpty(tag, TAG_ROUTE_GRAPH));
        loadInterdimensionalEntryNodeMap(MinecraftCompat.getListOrEmpty(tag, TAG_INTERDIMENSIONAL_ENTRY_MAP), interdimensionalEntryNodeByDimension);
        loadInterdimensionalEntryNodeMap(
            MinecraftCompat.getListOrEmpty(tag, TAG_INTERDIMENSIONAL_PRIOR_ENTRY_MAP),
            priorInterdimensionalEntryNodeByDimension
        );
        lastSolveDimension = parseDimensionKey(MinecraftCompat.getString(tag, TAG_LAST_SOLVE_DIMENSION));
        // Finds the destination node again by searching the loaded graph near the destination
        // position.
        syncDestinationNodeId();

        // The in-memory state now matches the tag, so nothing needs saving.
        markPersistenceClean();
    }

    /**
     * Uses the player's own block position and the "set here" message. setDestination takes a
     * given position and reports coordinates instead.
     */
    public Component setDestinationHere()
    {
        LocalPlayer player = getLocalPlayer();
        if (player == null)
        {
            return Component.translatable("commands.retrace.no_player");
        }
        return setDestinationInternal(player, player.blockPosition(), true);
    }

    public Component setDestination(BlockPos pos)
    {
        LocalPlayer player = getLocalPlayer();
        if (player == null)
        {
            return Component.translatable("commands.retrace.no_player");
        }
        return setDestinationInternal(player, pos, false);
    }

    /**
     * Each marker command plays a warning tone and changes nothing when no destination is active.
     * Any real change marks the session dirty so it is saved.
     */
    public Component toggleMarkers()
    {
        if (!destinationState.isActive())
        {
            playFeedbackTone(FEEDBACK_PITCH_WARNING);
            return Component.translatable("status.retrace.not_active");
        }

        destinationState.setVisible(!destinationState.isVisible());
        markPersistenceDirty();
        if (destinationState.isVisible())
        {
            playFeedbackTone(FEEDBACK_PITCH_TOGGLE_ON);
            return Component.translatable("status.retrace.markers_shown");
        }

        playFeedbackTone(FEEDBACK_PITCH_TOGGLE_OFF);
        return Component.translatable("status.retrace.markers_hidden");
    }

    public Component showMarkers()
    {
        if (!destinationState.isActive())
        {
            playFeedbackTone(FEEDBACK_PITCH_WARNING);
            return Component.translatable("status.retrace.not_active");
        }

        if (destinationState.isVisible())
        {
            playFeedbackTone(FEEDBACK_PITCH_WARNING);
            return Component.translatable("status.retrace.markers_already_shown");
        }

        destinationState.setVisible(true);
        markPersistenceDirty();
        playFeedbackTone(FEEDBACK_PITCH_TOGGLE_ON);
        return Component.translatable("status.retrace.markers_shown");
    }

    public Component hideMarkers()
    {
        if (!destinationState.isActive())
        {
            playFeedbackTone(FEEDBACK_PITCH_WARNING);
            return Component.translatable("status.retrace.not_active");
        }

        if (!destinationState.isVisible())
        {
            playFeedbackTone(FEEDBACK_PITCH_WARNING);
            return Component.translatable("status.retrace.markers_already_hidden");
        }

        destinationState.setVisible(false);
        markPersistenceDirty();
        playFeedbackTone(FEEDBACK_PITCH_TOGGLE_OFF);
        return Component.translatable("status.retrace.markers_hidden");
    }

    /**
     * Without a destination this sets one at the player and hides the markers, so recording runs
     * silently. With one, it toggles visibility, and hiding also drops any gap guide lock.
     */
    public Component toggleSimpleModeSilentRecording()
    {
        if (!destinationState.isActive())
        {
            Component feedback = setDestinationHere();
            // setDestinationHere may have rejected the position and left routing inactive. Its
            // feedback is returned unchanged in that case.
            if (!destinationState.isActive())
            {
                return feedback;
            }

            destinationState.setVisible(false);
            clearTeleportGapGuideLock();
            markPersistenceDirty();
            return feedback;
        }

        if (destinationState.isVisible())
        {
            destinationState.setVisible(false);
            clearTeleportGapGuideLock();
            markPersistenceDirty();
            playFeedbackTone(FEEDBACK_PITCH_TOGGLE_OFF);
            return Component.translatable("status.retrace.markers_hidden");
        }

        destinationState.setVisible(true);
        markPersistenceDirty();
        playFeedbackTone(FEEDBACK_PITCH_TOGGLE_ON);
        return Component.translatable("status.retrace.markers_shown");
    }

    /**
     * Wipes the destination, the graph and all transient state, and flags persistence so the empty
     * state is saved.
     */
    public Component clearRoute()
    {
        clearAllRouteData();
        markPersistenceDirty();
        playFeedbackTone(FEEDBACK_PITCH_CLEAR);
        return Component.translatable("status.retrace.route_cleared");
    }

    /**
     * Recording tick. A dead player resets the recorder and records nothing. The guide lock is
     * refreshed first, and while it is active recording is suspended so the crossing of the gap is
     * not recorded.
     */
    public void tickRecording()
    {
        LocalPlayer player = getLocalPlayer();
        if (player == null)
        {
            return;
        }

        if (!player.isAlive())
        {
            routeRecorder.reset();
            return;
        }

        // Skip retirement is never allowed here. Only the solve tick may retire a gap segment
        // after a jump.
        refreshTeleportGapGuideLock(player.level().dimension(), player.position(), true, false);
        if (teleportGapGuideLockActive)
        {
            routeRecorder.reset();
            return;
        }

        long gameTick = player.level().getGameTime();
        ResourceKey<Level> playerDimension = player.level().dimension();
        Vec3 playerPos = player.position();
        // Uses the same jump test as tickSolve. The sample is updated only by tickSolve, so the
        // distance is measured from the last solve tick.
        boolean largeSkipDetected = computeSolveMovementDistance(playerDimension, playerPos) >= TELEPORT_GAP_SKIP_RETIRE_MIN_TELEPORT_JUMP_BLOCKS;
        // While the player walks home along the fancy orb path, recording and simplification pause
        // so the shown path does not shift under them.
        boolean holdPathCorrections = shouldHoldPathCorrectionsForFancyHomeTraversal(playerDimension, playerPos, largeSkipDetected);
        if (!holdPathCorrections)
        {
            routeRecorder.tick(player, destinationState, routeGraph);
        }
        // Even while held, the simplifier still records the counts below its minimum. Pruning runs
        // whether or not corrections are held.
        runSimplifierIfNeeded(gameTick, holdPathCorrections);
        pruneGraphIfOversized(player);
    }

    /**
     * Solve tick. The order matters: pick the nearest node (hysteresis, materialization, pending
     * entry anchor, lock override), update entry nodes, check auto-disable, then solve either
     * toward the destination or, in another dimension, toward an entry node. After that it
     * smooths, refreshes the lock, resolves the mode and beacon, and last stores the player sample
     * used for next tick's movement.
     */
    public void tickSolve()
    {
        // No destination: all solve state is dropped, including the entry maps, so a new
        // destination starts clean.
        if (!destinationState.isActive())
        {
            destinationAutoDisableArmed = false;
            routeSolver.invalidate();
            lastSolveResult = RouteSolver.SolveResult.noPath();
            activeSolvedNodeIds = List.of();
            clearSolvedPathStabilityState();
            clearSolveRefinementState();
            beaconGuidance = null;
            clearTeleportGapGuideLock();
            clearLastSolvePlayerSample();
            resetModeStabilityTracking();
            resetInterdimensionalReturnState();
            return;
        }

        // No player: the same state is dropped as above, except that the entry maps and the last
        // solve dimension are kept.
        LocalPlayer player = getLocalPlayer();
        if (player == null)
        {
            routeSolver.invalidate();
            lastSolveResult = RouteSolver.SolveResult.noPath();
            activeSolvedNodeIds = List.of();
            clearSolvedPathStabilityState();
            clearSolveRefinementState();
            beaconGuidance = null;
            clearTeleportGapGuideLock();
            clearLastSolvePlayerSample();
            resetModeStabilityTracking();
            return;
        }

        ResourceKey<Level> playerDimension = player.level().dimension();
        ResourceKey<Level> previousSolveDimension = lastSolveDimension;
        boolean sameDimension = destinationState.isSameDimension(playerDimension);
        boolean solveDimensionInitialized = previousSolveDimension != null;
        // Only a real change between two solve ticks counts. The first tick after a reset has no
        // previous dimension.
        boolean dimensionChanged = solveDimensionInitialized && !playerDimension.equals(previousSolveDimension);
        lastSolveDimension = playerDimension;
        if (dimensionChanged)
        {
            pendingEntryCaptureDimensions.add(playerDimension);
        }
        else if (!solveDimensionInitialized && shouldBootstrapEntryCapture(playerDimension))
        {
            pendingEntryCaptureDimensions.add(playerDimension);
        }

        Vec3 playerPos = player.position();
        // Measured against the previous sample, before updateLastSolvePlayerSample overwrites it
        // at the end of this tick.
        boolean likelyTeleportJump = computeSolveMovementDistance(playerDimension, playerPos) >= TELEPORT_GAP_SKIP_RETIRE_MIN_TELEPORT_JUMP_BLOCKS;
        boolean holdPathCorrections = shouldHoldPathCorrectionsForFancyHomeTraversal(playerDimension, playerPos, likelyTeleportJump);
        // The previous path is kept so that gap segments the player jumped past can be found when
        // the new nearest node lies further along it.
        List<Integer> previousSolvedNodeIds = activeSolvedNodeIds;
        int nearestNodeId = routeGraph.findNearestNodeId(
            playerDimension,
            playerPos,
            ReTraceConfig.get().maxMarkerRenderDistanceBlocks()
        );
        // Example: current node 4 blocks away (16) and candidate 3 blocks away (9): 16 <= 9 +
        // 7.84, so the current node is kept. A candidate 2 blocks away (4) gives 16 > 11.84, so it
        // switches.
        nearestNodeId = applyNearestNodeHysteresis(playerDimension, playerPos, nearestNodeId);
        // Skipped while a gap is being guided, so the gap edge under guidance is not split.
        if (ReTraceConfig.get().routingTeleportEdgeMaterializationEnabled() && !teleportGapGuideLockActive)
        {
            int materializedNodeId = tryMaterializeFollowedTeleportEdgeNode(player, playerDimension, playerPos, nearestNodeId);
            if (materializedNodeId != RouteGraph.NO_NODE_ID)
            {
                nearestNodeId = materializedNodeId;
            }
        }
        // The player arrived where no node is near. A node is created at the player's block so
        // there is an entry to capture, but only while recording is on.
        if (pendingEntryCaptureDimensions.contains(playerDimension)
            && nearestNodeId == RouteGraph.NO_NODE_ID
            && !teleportGapGuideLockActive
            && destinationState.isRecordingEnabled())
        {
            RouteNode anchorNode = routeGraph.createNode(playerDimension, player.blockPosition());
            nearestNodeId = anchorNode.getId();
            routeGraph.setLastCommittedNodeId(nearestNodeId);
        }
        // While locked, the gap's far end becomes the start node, so the solve begins where the
        // guide points.
        if (teleportGapGuideLockActive && teleportGapGuideTargetNodeId != RouteGraph.NO_NODE_ID)
        {
            RouteNode lockedTargetNode = routeGraph.getNode(teleportGapGuideTargetNodeId);
            if (lockedTargetNode != null && playerDimension.equals(lockedTargetNode.getDimensionId()))
            {
                nearestNodeId = teleportGapGuideTargetNodeId;
            }
        }
        destinationState.setNearestNodeId(nearestNodeId);
        routeGraph.setCurrentNodeId(nearestNodeId);
        // A successful capture clears the pending mark. Otherwise the dimension stays pending and
        // the capture is retried on later ticks without the dimension-change flag.
        if (dimensionChanged)
        {
            int capturedNodeId = resolveInterdimensionalReturnNodeId(playerDimension, nearestNodeId, true);
            if (capturedNodeId != RouteGraph.NO_NODE_ID)
            {
                pendingEntryCaptureDimensions.remove(playerDimension);
            }
        }
        else if (pendingEntryCaptureDimensions.contains(playerDimension))
        {
            int capturedNodeId = resolveInterdimensionalReturnNodeId(playerDimension, nearestNodeId, false);
            if (capturedNodeId != RouteGraph.NO_NODE_ID)
            {
                pendingEntryCaptureDimensions.remove(playerDimension);
            }
        }

        // Checked before solving and only in the destination's dimension. Reaching the destination
        // clears everything and ends the tick.
        if (sameDimension && shouldAutoDisableRoutingAtDestination(playerDimension, playerPos))
        {
            autoDisableRoutingAtDestinationReached();
            return;
        }

        // In another dimension the route leads to an entry node: the latest or prior one,
        // whichever is nearer the destination projected into this dimension, with hysteresis. A
        // path there sets recorded-route mode at once, without the 4-tick wait, although the
        // stability counters still advance.
        if (!sameDimension)
        {
            clearTeleportGapGuideLock();
            int latestEntryNodeId = resolveInterdimensionalReturnNodeId(playerDimension, nearestNodeId, false);
            int returnNodeId = resolveInterdimensionalBacktrackNodeId(playerDimension, latestEntryNodeId);
            lastSolveResult = buildInterdimensionalEntryFallbackSolveResult(playerDimension, nearestNodeId, returnNodeId);
            updateActiveSolvedNodeIds(playerDimension, holdPathCorrections);
            boolean hasRecordedRoute = lastSolveResult.hasPath();
            DestinationState.Mode resolvedMode = resolveModeWithStability(destinationState.getMode(), hasRecordedRoute);
            if (hasRecordedRoute)
            {
                resolvedMode = DestinationState.Mode.RECORDED_ROUTE;
            }
            DestinationState.Mode previousMode = destinationState.getMode();
            destinationState.updateModeFromRouteAvailability(resolvedMode == DestinationState.Mode.RECORDED_ROUTE);
            if (previousMode != destinationState.getMode())
            {
                markPersistenceDirty();
            }
            beaconGuidance = destinationState.getMode() == DestinationState.Mode.BEACON_ONLY
                ? computeBeaconGuidance(player, destinationState.getDestinationPos(), destinationState.getDimensionId())
                : null;
            updateLastSolvePlayerSample(playerDimension, playerPos);
            return;
        }

        // Runs before solving so the retired gap edges take no part in this tick's solve.
        retireSkippedTeleportGapSegments(previousSolvedNodeIds, nearestNodeId, likelyTeleportJump);
        syncDestinationNodeId();
        int destinationNodeId = routeGraph.getDestinationNodeId();
        boolean usedInterdimensionalFallbackPath = false;
        lastSolveResult = routeSolver.solve(routeGraph, playerDimension, nearestNodeId, destinationNodeId);
        // No path to the destination in its own dimension: fall back to a route to this
        // dimension's entry node, if one exists.
        if (!lastSolveResult.hasPath() && destinationNodeId != RouteGraph.NO_NODE_ID)
        {
            int fallbackReturnNodeId = resolveInterdimensionalReturnNodeId(playerDimension, nearestNodeId, false);
            if (fallbackReturnNodeId != RouteGraph.NO_NODE_ID)
            {
                RouteSolver.SolveResult fallbackResult = buildInterdimensionalEntryFallbackSolveResult(playerDimension, nearestNodeId, fallbackReturnNodeId);
                if (fallbackResult.hasPath())
                {
                    lastSolveResult = fallbackResult;
                    usedInterdimensionalFallbackPath = true;
                }
            }
        }
        updateActiveSolvedNodeIds(playerDimension, holdPathCorrections);
        // Refreshed after the new path is in place so the lock checks see this tick's path. Skip
        // retirement is allowed only on a likely jump.
        refreshTeleportGapGuideLock(playerDimension, playerPos, true, likelyTeleportJump);
        boolean hasRecordedRoute = lastSolveResult.hasPath();
        DestinationState.Mode resolvedMode = resolveModeWithStability(destinationState.getMode(), hasRecordedRoute);
        if (usedInterdimensionalFallbackPath && hasRecordedRoute)
        {
            resolvedMode = DestinationState.Mode.RECORDED_ROUTE;
        }
        DestinationState.Mode previousMode = destinationState.getMode();
        destinationState.updateModeFromRouteAvailability(resolvedMode == DestinationState.Mode.RECORDED_ROUTE);
        if (previousMode != destinationState.getMode())
        {
            markPersistenceDirty();
        }
        beaconGuidance = destinationState.getMode() == DestinationState.Mode.BEACON_ONLY
            ? computeBeaconGuidance(player, destinationState.getDestinationPos(), destinationState.getDimensionId())
            : null;
        updateLastSolvePlayerSample(playerDimension, playerPos);
    }

    /**
     * Two-phase check. It stays false until the player has been 4 or more blocks away, which arms
     * it, and then returns true within 1.75 blocks. Example: destination set underfoot at 0.5
     * blocks, so not armed; walking 10 blocks out arms it; coming back within 1.75 returns true.
     * Simple mode with hidden markers never triggers it.
     */
    private boolean shouldAutoDisableRoutingAtDestination(ResourceKey<Level> playerDimension, Vec3 playerPos)
    {
        if (!ReTraceConfig.get().routingDisableWhenDestinationReached() || playerDimension == null || playerPos == null)
        {
            return false;
        }

        if (ReTraceConfig.get().routingSimpleModeEnabled() && !destinationState.isVisible())
        {
            return false;
        }

        BlockPos destinationPos = destinationState.getDestinationPos();
        ResourceKey<Level> destinationDimension = destinationState.getDimensionId();
        if (destinationPos == null || destinationDimension == null || !destinationDimension.equals(playerDimension))
        {
            return false;
        }

        double destinationDistance = playerPos.distanceTo(Vec3.atCenterOf(destinationPos));
        if (!destinationAutoDisableArmed)
        {
            if (destinationDistance >= DESTINATION_AUTO_DISABLE_ARM_DISTANCE_BLOCKS)
            {
                destinationAutoDisableArmed = true;
            }
            return false;
        }

        if (destinationDistance <= DESTINATION_AUTO_DISABLE_REACHED_DISTANCE_BLOCKS)
        {
            return true;
        }

        return false;
    }

    /**
     * The config flag is read before clearAllRouteData runs, and it decides whether the completion
     * sound plays.
     */
    private void autoDisableRoutingAtDestinationReached()
    {
        boolean playRouteCompleteSound = ReTraceConfig.get().routingDisableWhenDestinationReached();
        clearAllRouteData();
        markPersistenceDirty();
        if (playRouteCompleteSound)
        {
            playRouteCompletionSound();
        }
    }

    /**
     * Adds notes to the base status: the destination chunk is unloaded (same dimension only), the
     * destination is beyond render distance (measured to its position projected into the player's
     * dimension), and beacon-mode hints.
     */
    public Component getStatusText()
    {
        if (!destinationState.isActive() || destinationState.getDestinationPos() == null || destinationState.getDimensionId() == null)
        {
            return Component.translatable("status.retrace.status_inactive");
        }

        Component status = Component.translatable(
            "status.retrace.status_active",
            destinationState.getDestinationPos().getX(),
            destinationState.getDestinationPos().getY(),
            destinationState.getDestinationPos().getZ(),
            Component.translatable(destinationState.isVisible() ? "status.retrace.value.shown" : "status.retrace.value.hidden"),
            Component.translatable(destinationState.isRecordingEnabled() ? "status.retrace.value.on" : "status.retrace.value.off"),
            Component.translatable(getModeTranslationKey(destinationState.getMode()))
        );

        LocalPlayer player = getLocalPlayer();
        if (player != null)
        {
            ResourceKey<Level> playerDimension = player.level().dimension();
            boolean sameDimension = destinationState.isSameDimension(playerDimension);
            BlockPos destinationPos = destinationState.getDestinationPos();
            BlockPos projectedDestinationPos = DimensionCoordinateMapper.mapBlockPosToDimension(
                destinationPos,
                destinationState.getDimensionId(),
                playerDimension
            );
            if (destinationPos != null)
            {
                // Block coordinates are shifted right by 4 to get chunk coordinates; for example,
                // block x -17 lies in chunk -2.
                int chunkX = SectionPos.blockToSectionCoord(destinationPos.getX());
                int chunkZ = SectionPos.blockToSectionCoord(destinationPos.getZ());

                if (sameDimension && !player.level().hasChunk(chunkX, chunkZ))
                {
                    status = status.copy().append(Component.translatable("status.retrace.status_destination_unloaded"));
                }

                Vec3 projectedDestinationCenter = Vec3.atCenterOf(projectedDestinationPos);
                double distance = player.position().distanceTo(projectedDestinationCenter);
                if (distance > ReTraceConfig.get().maxMarkerRenderDistanceBlocks())
                {
                    status = status.copy().append(
                        Component.translatable("status.retrace.status_destination_far", Math.round(distance))
                    );
                }
            }
        }

        if (destinationState.getMode() == DestinationState.Mode.BEACON_ONLY)
        {
            MutableComponent beaconStatus = status.copy().append(Component.translatable("status.retrace.status_no_route_exists_yet"))
                .append(Component.translatable("status.retrace.status_beacon_mode_active"));
            if (beaconGuidance != null)
            {
                beaconStatus = beaconStatus.append(Component.translatable(
                    "status.retrace.status_beacon_hint",
                    Math.round(beaconGuidance.distanceBlocks()),
                    Math.round(beaconGuidance.yawDeltaDegrees())
                ));
            }
            return beaconStatus;
        }

        return status;
    }

    /**
     * A valid position restarts the session. Recorder, solver, paths, refinement, lock, player
     * sample, node protections, stability counters and entry maps are all reset, and the mode is
     * updated as if no route were available.
     */
    private Component setDestinationInternal(LocalPlayer player, BlockPos pos, boolean setHereMessage)
    {
        if (!destinationState.isValidDestination(player.level(), pos))
        {
            playFeedbackTone(FEEDBACK_PITCH_WARNING);
            return Component.translatable(
                "status.retrace.invalid_destination",
                pos.getX(),
                pos.getY(),
                pos.getZ()
            );
        }

        destinationState.setDestination(player.level().dimension(), pos);
        destinationAutoDisableArmed = false;
        routeRecorder.reset();
        routeSolver.invalidate();
        lastSolveResult = RouteSolver.SolveResult.noPath();
        activeSolvedNodeIds = List.of();
        clearSolvedPathStabilityState();
        clearSolveRefinementState();
        beaconGuidance = null;
        clearTeleportGapGuideLock();
        clearLastSolvePlayerSample();
        clearTeleportMaterializedNodeProtections();
        resetModeStabilityTracking();
        resetInterdimensionalReturnState();
        syncDestinationNodeId();
        destinationState.updateModeFromRouteAvailability(false);
        markPersistenceDirty();
        playFeedbackTone(FEEDBACK_PITCH_SUCCESS);

        Component destinationSetFeedback = setHereMessage
            ? Component.translatable("status.retrace.destination_set_here", pos.getX(), pos.getY(), pos.getZ())
            : Component.translatable("status.retrace.destination_set_coords", pos.getX(), pos.getY(), pos.getZ());
        // Measured in the player's current dimension without any projection.
        double destinationDistance = player.position().distanceTo(Vec3.atCenterOf(pos));
        if (destinationDistance > ReTraceConfig.get().maxMarkerRenderDistanceBlocks())
        {
            destinationSetFeedback = destinationSetFeedback.copy().append(
                Component.translatable("status.retrace.feedback_destination_far", Math.round(destinationDistance))
            );
        }
        return destinationSetFeedback;
    }

    /**
     * The destination node is whatever findMergeCandidateNodeId returns near the destination
     * within the configured merge radius, which may be NO_NODE_ID. No node is created here.
     */
    private void syncDestinationNodeId()
    {
        BlockPos destinationPos = destinationState.getDestinationPos();
        if (destinationPos == null || destinationState.getDimensionId() == null)
        {
            routeGraph.setDestinationNodeId(RouteGraph.NO_NODE_ID);
            return;
        }

        int destinationNodeId = routeGraph.findMergeCandidateNodeId(
            destinationState.getDimensionId(),
            destinationPos,
            ReTraceConfig.get().mergeRadiusBlocks(),
            RouteGraph.NO_NODE_ID
        );

        routeGraph.setDestinationNodeId(destinationNodeId);
    }

    /**
     * Runs the simplifier at most once per configured interval, and only when the node or edge
     * count has changed since the last run. Below the minimum node count it only records the
     * counts, so growing past the minimum later still counts as a change.
     */
    private void runSimplifierIfNeeded(long gameTick, boolean holdPathCorrections)
    {
        int nodeCount = routeGraph.getNodeCount();
        int edgeCount = routeGraph.getEdgeCount();
        if (nodeCount < ReTraceConfig.get().simplifyMinNodeCount())
        {
            lastSimplifiedNodeCount = nodeCount;
            lastSimplifiedEdgeCount = edgeCount;
            return;
        }

        if (holdPathCorrections)
        {
            return;
        }

        if (gameTick < nextSimplifyTick)
        {
            return;
        }

        if (nodeCount == lastSimplifiedNodeCount && edgeCount == lastSimplifiedEdgeCount)
        {
            return;
        }

        // Nodes on the shown path, recently materialized nodes and both kinds of entry node are
        // passed in as protected.
        int collapsedNodeCount = routeSimplifier.simplify(routeGraph, collectSimplifierProtectedNodeIds(gameTick));
        lastSimplifiedNodeCount = routeGraph.getNodeCount();
        lastSimplifiedEdgeCount = routeGraph.getEdgeCount();
        nextSimplifyTick = gameTick + ReTraceConfig.get().simplifyIntervalTicks();

        // Collapsing nodes may have removed the destination node, so it is looked up again.
        if (collapsedNodeCount > 0 && destinationState.isActive())
        {
            syncDestinationNodeId();
        }
    }

    private Set<Integer> collectSimplifierProtectedNodeIds(long gameTick)
    {
        Set<Integer> protectedNodeIds = new HashSet<>(activeSolvedNodeIds);
        collectProtectedTeleportMaterializedNodeIds(protectedNodeIds, gameTick);
        collectProtectedInterdimensionalEntryNodeIds(protectedNodeIds, interdimensionalEntryNodeByDimension);
        collectProtectedInterdimensionalEntryNodeIds(protectedNodeIds, priorInterdimensionalEntryNodeByDimension);
        return protectedNodeIds;
    }

    /**
     * Also cleans the protection map: expired entries and nodes gone from the graph are removed as
     * they are found. The keys are copied first because entries are removed during the loop.
     */
    private void collectProtectedTeleportMaterializedNodeIds(Set<Integer> protectedNodeIds, long gameTick)
    {
        if (protectedNodeIds == null || teleportMaterializedNodeProtectionUntilTick.isEmpty())
        {
            return;
        }

        List<Integer> nodeIds = new ArrayList<>(teleportMaterializedNodeProtectionUntilTick.keySet());
        for (int nodeId : nodeIds)
        {
            Long protectionUntilTick = teleportMaterializedNodeProtectionUntilTick.get(nodeId);
            if (protectionUntilTick == null || gameTick > protectionUntilTick || !routeGraph.hasNode(nodeId))
            {
                teleportMaterializedNodeProtectionUntilTick.remove(nodeId);
                continue;
            }

            protectedNodeIds.add(nodeId);
        }
    }

    /**
     * Long.MIN_VALUE is the "no tick" sentinel and is rejected. Protection lasts until 120 ticks
     * after the given tick.
     */
    private void protectTeleportMaterializedNode(int nodeId, long gameTick)
    {
        if (nodeId == RouteGraph.NO_NODE_ID || gameTick == Long.MIN_VALUE)
        {
            return;
        }

        teleportMaterializedNodeProtectionUntilTick.put(nodeId, gameTick + TELEPORT_MATERIALIZED_NODE_PROTECTION_TICKS);
    }

    private void clearTeleportMaterializedNodeProtections()
    {
        teleportMaterializedNodeProtectionUntilTick.clear();
    }

    /**
     * Reading through getValidInterdimensionalEntryNodeId can remove stale entries from the map,
     * so the key set is copied before iterating.
     */
    private void collectProtectedInterdimensionalEntryNodeIds(Set<Integer> protectedNodeIds, Map<ResourceKey<Level>, Integer> nodeIdsByDimension)
    {
        if (protectedNodeIds == null || nodeIdsByDimension == null || nodeIdsByDimension.isEmpty())
        {
            return;
        }

        Set<ResourceKey<Level>> dimensions = new HashSet<>(nodeIdsByDimension.keySet());
        for (ResourceKey<Level> dimension : dimensions)
        {
            Integer nodeId = getValidInterdimensionalEntryNodeId(nodeIdsByDimension, dimension);
            if (nodeId != null)
            {
                protectedNodeIds.add(nodeId);
            }
        }
    }

    /**
     * Returns the candidate whenever a node is missing or either node is in another dimension.
     * Otherwise it switches only when the current node's squared distance exceeds the candidate's
     * by more than 7.84.
     */
    private int applyNearestNodeHysteresis(ResourceKey<Level> dimensionId, Vec3 playerPos, int candidateNodeId)
    {
        if (candidateNodeId == RouteGraph.NO_NODE_ID || dimensionId == null || playerPos == null)
        {
            return candidateNodeId;
        }

        int currentNodeId = routeGraph.getCurrentNodeId();
        if (currentNodeId == RouteGraph.NO_NODE_ID || currentNodeId == candidateNodeId || !routeGraph.hasNode(currentNodeId))
        {
            return candidateNodeId;
        }

        RouteNode currentNode = routeGraph.getNode(currentNodeId);
        RouteNode candidateNode = routeGraph.getNode(candidateNodeId);
        if (currentNode == null || candidateNode == null)
        {
            return candidateNodeId;
        }

        if (!dimensionId.equals(currentNode.getDimensionId()) || !dimensionId.equals(candidateNode.getDimensionId()))
        {
            return candidateNodeId;
        }

        double currentDistanceSqr = currentNode.distanceToSqr(playerPos);
        double candidateDistanceSqr = candidateNode.distanceToSqr(playerPos);
        double hysteresisSqr = NEAREST_NODE_SWITCH_HYSTERESIS_BLOCKS * NEAREST_NODE_SWITCH_HYSTERESIS_BLOCKS;
        if (currentDistanceSqr <= candidateDistanceSqr + hysteresisSqr)
        {
            return currentNodeId;
        }

        return candidateNodeId;
    }

    private void clearTeleportGapGuideLock()
    {
        teleportGapGuideLockActive = false;
        teleportGapGuideFromNodeId = RouteGraph.NO_NODE_ID;
        teleportGapGuideTargetNodeId = RouteGraph.NO_NODE_ID;
        teleportGapGuideActivationDistanceBlocks = Double.NaN;
        teleportGapGuideOffPathTicks = 0;
    }

    /**
     * Returns the anchor node id, or NO_NODE_ID when there is no player or no active destination.
     * In that case it also clears the last committed node. The node search uses a radius of 0.0
     * instead of the configured merge radius before falling back to creating a node.
     */
    private int anchorRecordingToPlayerPosition()
    {
        routeRecorder.reset();
        destinationState.setRecordingEnabled(true);

        LocalPlayer player = getLocalPlayer();
        if (player == null || !destinationState.isActive())
        {
            routeGraph.setLastCommittedNodeId(RouteGraph.NO_NODE_ID);
            markPersistenceDirty();
            return RouteGraph.NO_NODE_ID;
        }

        ResourceKey<Level> playerDimension = player.level().dimension();
        BlockPos playerPos = player.blockPosition();
        int anchorNodeId = routeGraph.findMergeCandidateNodeId(playerDimension, playerPos, 0.0D, RouteGraph.NO_NODE_ID);
        if (anchorNodeId == RouteGraph.NO_NODE_ID)
        {
            anchorNodeId = routeGraph.createNode(playerDimension, playerPos).getId();
        }

        routeGraph.setLastCommittedNodeId(anchorNodeId);
        routeGraph.setCurrentNodeId(anchorNodeId);
        destinationState.setNearestNodeId(anchorNodeId);
        markPersistenceDirty();
        return anchorNodeId;
    }

    /**
     * Replaces the locked from-to-target edge with an anchor-to-target edge whose weight is the
     * anchor-to-target distance. This happens only when all three nodes exist, share a dimension
     * and the anchor differs from both ends, and only if both directed edges exist. The
     * discontinuity flag carries over only if both directions had it.
     */
    private void retargetTeleportGapSegmentForManualUnlock(int fromNodeId, int targetNodeId, int unlockAnchorNodeId)
    {
        if (fromNodeId == RouteGraph.NO_NODE_ID
            || targetNodeId == RouteGraph.NO_NODE_ID
            || unlockAnchorNodeId == RouteGraph.NO_NODE_ID
            || fromNodeId == unlockAnchorNodeId
            || targetNodeId == unlockAnchorNodeId)
        {
            return;
        }

        RouteNode fromNode = routeGraph.getNode(fromNodeId);
        RouteNode targetNode = routeGraph.getNode(targetNodeId);
        RouteNode anchorNode = routeGraph.getNode(unlockAnchorNodeId);
        if (fromNode == null || targetNode == null || anchorNode == null)
        {
            return;
        }

        if (!fromNode.getDimensionId().equals(anchorNode.getDimensionId())
            || !targetNode.getDimensionId().equals(anchorNode.getDimensionId()))
        {
            return;
        }

        // Both directions are read before removeBidirectionalEdge discards them. A missing
        // direction leaves the graph untouched.
        Double originalForwardWeight = routeGraph.getDirectedEdgeWeight(fromNodeId, targetNodeId);
        Double originalReverseWeight = routeGraph.getDirectedEdgeWeight(targetNodeId, fromNodeId);
        Boolean originalForwardDiscontinuity = routeGraph.isDirectedEdgeDiscontinuity(fromNodeId, targetNodeId);
        Boolean originalReverseDiscontinuity = routeGraph.isDirectedEdgeDiscontinuity(targetNodeId, fromNodeId);
        if (originalForwardWeight == null
            || originalReverseWeight == null
            || originalForwardDiscontinuity == null
            || originalReverseDiscontinuity == null)
        {
            return;
        }

        if (!routeGraph.removeBidirectionalEdge(fromNodeId, targetNodeId))
        {
            return;
        }

        // Example: an anchor 3 blocks from the target gives weight 3. Only distances under 0.001
        // are raised to the floor.
        double newWeight = Math.max(EDGE_WEIGHT_FLOOR, anchorNode.getCenter().distanceTo(targetNode.getCenter()));
        boolean discontinuity = originalForwardDiscontinuity && originalReverseDiscontinuity;
        routeGraph.addOrUpdateBidirectionalEdge(unlockAnchorNodeId, targetNodeId, newWeight, discontinuity);
        markPersistenceDirty();
    }

    private void clearLastSolvePlayerSample()
    {
        lastSolvePlayerSampleDimension = null;
        lastSolvePlayerSamplePos = null;
    }

    private void updateLastSolvePlayerSample(ResourceKey<Level> playerDimension, Vec3 playerPos)
    {
        if (playerDimension == null || playerPos == null)
        {
            clearLastSolvePlayerSample();
            return;
        }

        lastSolvePlayerSampleDimension = playerDimension;
        lastSolvePlayerSamplePos = playerPos;
    }

    /**
     * Returns zero on the first tick, after a reset, or across dimensions, so a trip through a
     * portal never counts as a jump.
     */
    private double computeSolveMovementDistance(ResourceKey<Level> playerDimension, Vec3 playerPos)
    {
        if (playerDimension == null
            || playerPos == null
            || lastSolvePlayerSampleDimension == null
            || lastSolvePlayerSamplePos == null
            || !playerDimension.equals(lastSolvePlayerSampleDimension))
        {
            return 0.0D;
        }

        return playerPos.distanceTo(lastSolvePlayerSamplePos);
    }

    private boolean shouldHoldPathCorrectionsForFancyHomeTraversal(ResourceKey<Level> playerDimension, Vec3 playerPos, boolean largeSkipDetected)
    {
        if (!ReTraceConfig.get().solverHoldCorrectionsForFancyHomeTraversal() || !ReTraceConfig.get().fancyOrbsEnabled() || largeSkipDetected)
        {
            return false;
        }

        return isHeadingHomeOnRecordedPath(playerDimension, playerPos);
    }

    /**
     * Requires recorded-route mode in the destination's dimension, a path of at least two nodes,
     * and a previous sample in the same dimension. Getting 0.05 blocks or more closer to the
     * destination counts at once, and losing 0.45 or more refuses.
     */
    private boolean isHeadingHomeOnRecordedPath(ResourceKey<Level> playerDimension, Vec3 playerPos)
    {
        if (!destinationState.isActive()
            || destinationState.getMode() != DestinationState.Mode.RECORDED_ROUTE
            || playerDimension == null
            || playerPos == null
            || destinationState.getDestinationPos() == null
            || destinationState.getDimensionId() == null
            || !playerDimension.equals(destinationState.getDimensionId())
            || activeSolvedNodeIds.size() < 2)
        {
            return false;
        }

        if (lastSolvePlayerSampleDimension == null
            || lastSolvePlayerSamplePos == null
            || !playerDimension.equals(lastSolvePlayerSampleDimension))
        {
            return false;
        }

        Vec3 destinationCenter = Vec3.atCenterOf(destinationState.getDestinationPos());
        double previousDistance = lastSolvePlayerSamplePos.distanceTo(destinationCenter);
        double currentDistance = playerPos.distanceTo(destinationCenter);
        double distanceDelta = previousDistance - currentDistance;
        if (distanceDelta >= HOME_HEADING_DESTINATION_IMPROVEMENT_EPSILON_BLOCKS)
        {
            return true;
        }
        if (distanceDelta <= -HOME_HEADING_DESTINATION_AWAY_TOLERANCE_BLOCKS)
        {
            return false;
        }

        // Between those bounds the movement direction decides. A move under 0.05 blocks returns
        // false. Otherwise the move must point toward the next path node with a cosine of at least
        // 0.15, which is about 81 degrees off at most.
        Vec3 movement = playerPos.subtract(lastSolvePlayerSamplePos);
        double movementLength = movement.length();
        if (movementLength < HOME_HEADING_MIN_MOVEMENT_BLOCKS)
        {
            return false;
        }

        Vec3 headingTarget = resolveHeadingHomeTarget(playerDimension);
        if (headingTarget == null)
        {
            headingTarget = destinationCenter;
        }

        Vec3 towardTarget = headingTarget.subtract(playerPos);
        // The player already stands on the heading target, so they count as heading home.
        if (towardTarget.lengthSqr() <= PATH_REFINEMENT_EPSILON)
        {
            return true;
        }

        double alignment = movement.normalize().dot(towardTarget.normalize());
        if (alignment < HOME_HEADING_ROUTE_ALIGNMENT_MIN_DOT)
        {
            return false;
        }

        return distanceDelta > -HOME_HEADING_DESTINATION_AWAY_TOLERANCE_BLOCKS;
    }

    /**
     * Prefers the path's second node, the one after the start, when it lies in this dimension.
     * Otherwise returns the first path node in this dimension, or null if there is none.
     */
    private Vec3 resolveHeadingHomeTarget(ResourceKey<Level> playerDimension)
    {
        if (playerDimension == null || activeSolvedNodeIds.isEmpty())
        {
            return null;
        }

        int targetIndex = activeSolvedNodeIds.size() > 1 ? 1 : 0;
        int targetNodeId = activeSolvedNodeIds.get(targetIndex);
        RouteNode targetNode = routeGraph.getNode(targetNodeId);
        if (targetNode != null && playerDimension.equals(targetNode.getDimensionId()))
        {
            return targetNode.getCenter();
        }

        for (int nodeId : activeSolvedNodeIds)
        {
            RouteNode node = routeGraph.getNode(nodeId);
            if (node != null && playerDimension.equals(node.getDimensionId()))
            {
                return node.getCenter();
            }
        }

        return null;
    }

    /**
     * True when the player moved at least 0.18 blocks horizontally since the last solve sample,
     * the horizontal move points toward the target (positive dot product), and the 3D distance to
     * the target shrank by more than 0.08 blocks.
     */
    private boolean isBacktrackingTowardGapTarget(ResourceKey<Level> playerDimension, Vec3 playerPos, Vec3 targetPos)
    {
        if (playerDimension == null
            || playerPos == null
            || targetPos == null
            || lastSolvePlayerSampleDimension == null
            || lastSolvePlayerSamplePos == null
            || !playerDimension.equals(lastSolvePlayerSampleDimension))
        {
            return false;
        }

        Vec3 movement = playerPos.subtract(lastSolvePlayerSamplePos);
        double movementHorizontalDistance = Math.hypot(movement.x, movement.z);
        if (movementHorizontalDistance < TELEPORT_GAP_GUIDE_MIN_BACKTRACK_MOVEMENT_BLOCKS)
        {
            return false;
        }

        Vec3 toTarget = targetPos.subtract(playerPos);
        double dot = movement.x * toTarget.x + movement.z * toTarget.z;
        if (dot <= 0.0D)
        {
            return false;
        }

        double previousDistance = lastSolvePlayerSamplePos.distanceTo(targetPos);
        double currentDistance = playerPos.distanceTo(targetPos);
        return currentDistance + TELEPORT_GAP_GUIDE_MIN_BACKTRACK_PROGRESS_BLOCKS < previousDistance;
    }

    /**
     * An active lock is dropped when either endpoint is gone or lies in another dimension.
     * Otherwise the lock is checked against the latest raw path, or the shown path if that is
     * empty. A skipped gap may be retired, and reaching the target marks the gap traversed and
     * clears the lock. With allowAutoStart, a new lock starts when the path's first edge is a gap
     * and the player is backtracking toward its far end.
     */
    private void refreshTeleportGapGuideLock(
        ResourceKey<Level> playerDimension,
        Vec3 playerPos,
        boolean allowAutoStart,
        boolean allowSkipRetire
    )
    {
        if (playerDimension == null || playerPos == null || !destinationState.isActive())
        {
            clearTeleportGapGuideLock();
            return;
        }

        // In simple mode with hidden markers there is no guide at all.
        if (ReTraceConfig.get().routingSimpleModeEnabled() && !destinationState.isVisible())
        {
            clearTeleportGapGuideLock();
            return;
        }

        if (teleportGapGuideLockActive)
        {
            RouteNode fromNode = routeGraph.getNode(teleportGapGuideFromNodeId);
            RouteNode targetNode = routeGraph.getNode(teleportGapGuideTargetNodeId);
            if (fromNode == null
                || targetNode == null
                || !playerDimension.equals(fromNode.getDimensionId())
                || !playerDimension.equals(targetNode.getDimensionId()))
            {
                clearTeleportGapGuideLock();
            }
            else
            {
                List<Integer> solvedNodeIds = lastSolveResult == null ? List.of() : lastSolveResult.nodeIds();
                if (solvedNodeIds.isEmpty())
                {
                    solvedNodeIds = activeSolvedNodeIds;
                }

                // An empty path keeps the lock in place.
                boolean lockStillRelevant = solvedNodeIds.isEmpty() || isTeleportGapGuideLockStillRelevant(playerDimension, solvedNodeIds);
                boolean keepLockWhileApproaching = !lockStillRelevant
                    && shouldKeepTeleportGapGuideLockByApproach(playerDimension, solvedNodeIds, playerPos, fromNode, targetNode);
                // Retires the gap only when the lock is neither relevant nor kept by approach,
                // skip retirement is allowed, and the path positions show the gap was passed.
                if (!lockStillRelevant
                    && !keepLockWhileApproaching
                    && allowSkipRetire
                    && shouldRetireSkippedTeleportGapSegment(solvedNodeIds))
                {
                    // When retiring, the current node snaps to the path's first node.
                    int preferredNodeId = solvedNodeIds.isEmpty() ? RouteGraph.NO_NODE_ID : solvedNodeIds.get(0);
                    markTeleportGapSegmentTraversed(teleportGapGuideFromNodeId, teleportGapGuideTargetNodeId, preferredNodeId);
                }

                // Checked again because retirement just above may have cleared the lock.
                if (teleportGapGuideLockActive)
                {
                    double targetDistance = targetNode.getCenter().distanceTo(playerPos);
                    if (targetDistance <= TELEPORT_GAP_GUIDE_TARGET_REACHED_DISTANCE_BLOCKS)
                    {
                        markTeleportGapSegmentTraversed(teleportGapGuideFromNodeId, teleportGapGuideTargetNodeId, teleportGapGuideTargetNodeId);
                        clearTeleportGapGuideLock();
                    }
                    else
                    {
                        // Distance in x and z from the player to the gap's line. Height is
                        // ignored.
                        double offPathDistance = computeHorizontalDistanceToSegment(fromNode.getCenter(), targetNode.getCenter(), playerPos);
                        boolean movedAwayFromGapTarget = !Double.isNaN(teleportGapGuideActivationDistanceBlocks)
                            && targetDistance > teleportGapGuideActivationDistanceBlocks + TELEPORT_GAP_GUIDE_ABANDON_DISTANCE_MARGIN_BLOCKS;
                        // The off-path counter rises only on ticks where the player is both more
                        // than 14 blocks from the segment horizontally and has moved away. One
                        // tick back within range resets it. 40 such ticks in a row drop the lock,
                        // which is two seconds at 20 ticks per second. The recording and the solve
                        // tick both refresh the lock, so the counter rises once per game tick.
                        if (offPathDistance > TELEPORT_GAP_GUIDE_MAX_OFF_PATH_DISTANCE_BLOCKS && movedAwayFromGapTarget)
                        {
                            // Both callers reach this point only with a local player present.
                            long gameTick = getLocalPlayer().level().getGameTime();
                            if (gameTick != teleportGapGuideOffPathCountedTick)
                            {
                                teleportGapGuideOffPathCountedTick = gameTick;
                                teleportGapGuideOffPathTicks++;
                            }
                        }
                        else
                        {
                            teleportGapGuideOffPathTicks = 0;
                        }

                        if (teleportGapGuideOffPathTicks >= TELEPORT_GAP_GUIDE_MAX_OFF_PATH_TICKS)
                        {
                            clearTeleportGapGuideLock();
                        }
                    }
                }
            }
        }

        // Auto start needs permission and no remaining lock. Both callers pass true.
        if (!allowAutoStart || teleportGapGuideLockActive)
        {
            return;
        }

        // The raw path is tried first and the shown path second, since the stability filter may
        // still be holding back the newest path.
        TeleportGapSegment leadingGapSegment = resolveLeadingTeleportGapSegment(playerDimension, lastSolveResult == null
            ? List.of()
            : lastSolveResult.nodeIds());
        if (leadingGapSegment == null)
        {
            leadingGapSegment = resolveLeadingTeleportGapSegment(playerDimension, activeSolvedNodeIds);
        }
        if (leadingGapSegment == null)
        {
            return;
        }

        RouteNode targetNode = routeGraph.getNode(leadingGapSegment.toNodeId());
        if (targetNode == null)
        {
            return;
        }

        double targetDistance = targetNode.getCenter().distanceTo(playerPos);
        // The player already stands at the far end, so no lock starts.
        if (targetDistance <= TELEPORT_GAP_GUIDE_TARGET_REACHED_DISTANCE_BLOCKS)
        {
            return;
        }

        if (!isBacktrackingTowardGapTarget(playerDimension, playerPos, targetNode.getCenter()))
        {
            return;
        }

        // The activation distance is stored so later ticks can tell whether the player drifted
        // more than 6 blocks farther away than this.
        teleportGapGuideLockActive = true;
        teleportGapGuideFromNodeId = leadingGapSegment.fromNodeId();
        teleportGapGuideTargetNodeId = leadingGapSegment.toNodeId();
        teleportGapGuideActivationDistanceBlocks = targetDistance;
        teleportGapGuideOffPathTicks = 0;
    }

    /**
     * Only the first edge of a path counts. Both its ends must be in the player's dimension and it
     * must qualify as a teleport gap.
     */
    private TeleportGapSegment resolveLeadingTeleportGapSegment(ResourceKey<Level> playerDimension, List<Integer> solvedNodeIds)
    {
        if (playerDimension == null || solvedNodeIds == null || solvedNodeIds.size() < 2)
        {
            return null;
        }

        int fromNodeId = solvedNodeIds.get(0);
        int toNodeId = solvedNodeIds.get(1);
        RouteNode fromNode = routeGraph.getNode(fromNodeId);
        RouteNode toNode = routeGraph.getNode(toNodeId);
        if (fromNode == null
            || toNode == null
            || !playerDimension.equals(fromNode.getDimensionId())
            || !playerDimension.equals(toNode.getDimensionId()))
        {
            return null;
        }

        if (!isTeleportGapSegment(fromNodeId, toNodeId, fromNode, toNode))
        {
            return null;
        }

        return new TeleportGapSegment(fromNodeId, toNodeId);
    }

    /**
     * Still relevant when the target is the path's start, or is second right after the locked from
     * node. Any other position, or absence, means the path no longer begins with this gap.
     */
    private boolean isTeleportGapGuideLockStillRelevant(ResourceKey<Level> playerDimension, List<Integer> solvedNodeIds)
    {
        if (playerDimension == null || solvedNodeIds == null || solvedNodeIds.isEmpty())
        {
            return false;
        }

        int targetIndex = solvedNodeIds.indexOf(teleportGapGuideTargetNodeId);
        if (targetIndex < 0)
        {
            return false;
        }

        RouteNode targetNode = routeGraph.getNode(teleportGapGuideTargetNodeId);
        if (targetNode == null || !playerDimension.equals(targetNode.getDimensionId()))
        {
            return false;
        }

        if (targetIndex == 0)
        {
            return true;
        }

        if (targetIndex == 1)
        {
            return solvedNodeIds.get(0) == teleportGapGuideFromNodeId;
        }

        return false;
    }

    /**
     * Keeps a lock that is no longer relevant while the player approaches. The target must still
     * be on the path, the player within 14 horizontal blocks of the segment, not yet within 2.25
     * blocks of the target, and not more than 6 blocks farther than at activation. A backtracking
     * player keeps it. Otherwise it is kept only while the target is at index 2 or earlier.
     */
    private boolean shouldKeepTeleportGapGuideLockByApproach(
        ResourceKey<Level> playerDimension,
        List<Integer> solvedNodeIds,
        Vec3 playerPos,
        RouteNode fromNode,
        RouteNode targetNode
    )
    {
        if (playerDimension == null
            || solvedNodeIds == null
            || solvedNodeIds.isEmpty()
            || playerPos == null
            || fromNode == null
            || targetNode == null)
        {
            return false;
        }

        int targetIndex = solvedNodeIds.indexOf(teleportGapGuideTargetNodeId);
        if (targetIndex < 0)
        {
            return false;
        }

        double offPathDistance = computeHorizontalDistanceToSegment(fromNode.getCenter(), targetNode.getCenter(), playerPos);
        if (offPathDistance > TELEPORT_GAP_GUIDE_MAX_OFF_PATH_DISTANCE_BLOCKS)
        {
            return false;
        }

        double targetDistance = targetNode.getCenter().distanceTo(playerPos);
        if (targetDistance <= TELEPORT_GAP_GUIDE_TARGET_REACHED_DISTANCE_BLOCKS)
        {
            return false;
        }

        boolean movedAwayFromGapTarget = !Double.isNaN(teleportGapGuideActivationDistanceBlocks)
            && targetDistance > teleportGapGuideActivationDistanceBlocks + TELEPORT_GAP_GUIDE_ABANDON_DISTANCE_MARGIN_BLOCKS;
        if (movedAwayFromGapTarget)
        {
            return false;
        }

        if (!isBacktrackingTowardGapTarget(playerDimension, playerPos, targetNode.getCenter()))
        {
            return targetIndex <= 2;
        }
        return true;
    }

    /**
     * The gap counts as skipped when the path has moved past it: the target is beyond index 1, or
     * the target is present but the from node is gone, or the target is gone and the from node
     * sits after the start. Example: path [7, from, target] has the target at index 2, so it
     * retires. A path starting with the from node and lacking the target does not.
     */
    private boolean shouldRetireSkippedTeleportGapSegment(List<Integer> solvedNodeIds)
    {
        if (solvedNodeIds == null || solvedNodeIds.isEmpty())
        {
            return false;
        }

        int fromIndex = solvedNodeIds.indexOf(teleportGapGuideFromNodeId);
        int targetIndex = solvedNodeIds.indexOf(teleportGapGuideTargetNodeId);

        if (targetIndex > 1)
        {
            return true;
        }

        if (targetIndex >= 0 && fromIndex < 0)
        {
            return true;
        }

        if (targetIndex < 0 && fromIndex > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * After a jump, if the new nearest node sits at index 2 or later on the previous path, each
     * gap segment before it is removed as traversed, and the current node snaps to the nearest
     * node. Example: previous path [a, b, c, d] with nearest d at index 3 checks a-b, b-c and c-d,
     * since the last segment index is min(2, 2).
     */
    private void retireSkippedTeleportGapSegments(List<Integer> previousSolvedNodeIds, int nearestNodeId, boolean likelyTeleportJump)
    {
        if (!likelyTeleportJump
            || nearestNodeId == RouteGraph.NO_NODE_ID
            || previousSolvedNodeIds == null
            || previousSolvedNodeIds.size() < 2)
        {
            return;
        }

        int nearestIndex = previousSolvedNodeIds.indexOf(nearestNodeId);
        if (nearestIndex <= 1)
        {
            return;
        }

        int maxSegmentIndex = Math.min(nearestIndex - 1, previousSolvedNodeIds.size() - 2);
        for (int index = 0; index <= maxSegmentIndex; index++)
        {
            int fromNodeId = previousSolvedNodeIds.get(index);
            int toNodeId = previousSolvedNodeIds.get(index + 1);
            RouteNode fromNode = routeGraph.getNode(fromNodeId);
            RouteNode toNode = routeGraph.getNode(toNodeId);
            if (!isTeleportGapSegment(fromNodeId, toNodeId, fromNode, toNode))
            {
                continue;
            }

            markTeleportGapSegmentTraversed(fromNodeId, toNodeId, nearestNodeId);
        }
    }

    /**
     * A gap is an edge present in both directions with both marked discontinuous, and with either
     * a centre distance of at least 16 or a mean weight of at least 16. Example: nodes 5 blocks
     * apart with weights 20 and 14 have a mean of 17, so the edge is a gap.
     */
    private boolean isTeleportGapSegment(int fromNodeId, int toNodeId, RouteNode fromNode, RouteNode toNode)
    {
        if (fromNode == null || toNode == null)
        {
            return false;
        }

        Boolean forwardDiscontinuity = routeGraph.isDirectedEdgeDiscontinuity(fromNodeId, toNodeId);
        Boolean reverseDiscontinuity = routeGraph.isDirectedEdgeDiscontinuity(toNodeId, fromNodeId);
        if (forwardDiscontinuity == null || reverseDiscontinuity == null)
        {
            return false;
        }

        if (!forwardDiscontinuity || !reverseDiscontinuity)
        {
            return false;
        }

        double geometricLength = fromNode.getCenter().distanceTo(toNode.getCenter());
        if (geometricLength >= TELEPORT_GAP_EDGE_MIN_LENGTH_BLOCKS)
        {
            return true;
        }

        Double forwardWeight = routeGraph.getDirectedEdgeWeight(fromNodeId, toNodeId);
        Double reverseWeight = routeGraph.getDirectedEdgeWeight(toNodeId, fromNodeId);
        if (forwardWeight == null || reverseWeight == null)
        {
            return false;
        }

        double averageWeight = 0.5D * (forwardWeight + reverseWeight);
        return averageWeight >= TELEPORT_GAP_EDGE_MIN_LENGTH_BLOCKS;
    }

    /**
     * Splits a long edge the player is following by putting a node at the closest point on it.
     * tickSolve then uses that node as the nearest node. Returns the new or reused node id, or
     * NO_NODE_ID when recording is off, a node is already close, the cooldown is running or no
     * edge qualifies.
     */
    private int tryMaterializeFollowedTeleportEdgeNode(LocalPlayer player, ResourceKey<Level> playerDimension, Vec3 playerPos, int nearestNodeId)
    {
        if (player == null || playerDimension == null || playerPos == null || !destinationState.isRecordingEnabled())
        {
            return RouteGraph.NO_NODE_ID;
        }

        // A node already within 2 blocks horizontally and 3 vertically of the player makes a split
        // pointless.
        if (nearestNodeId != RouteGraph.NO_NODE_ID)
        {
            RouteNode nearestNode = routeGraph.getNode(nearestNodeId);
            if (nearestNode != null && playerDimension.equals(nearestNode.getDimensionId()))
            {
                double horizontalDistance = Math.hypot(
                    nearestNode.getCenter().x - playerPos.x,
                    nearestNode.getCenter().z - playerPos.z
                );
                double verticalDistance = Math.abs(nearestNode.getCenter().y - playerPos.y);
                if (horizontalDistance <= TELEPORT_FAKE_EDGE_NEAREST_SKIP_HORIZONTAL_DISTANCE_BLOCKS
                    && verticalDistance <= TELEPORT_FAKE_EDGE_NEAREST_SKIP_VERTICAL_DISTANCE_BLOCKS)
                {
                    return RouteGraph.NO_NODE_ID;
                }
            }
        }

        // Cooldown: after a split on tick T, the next split can happen on tick T + 2 at the
        // earliest.
        long gameTick = player.level().getGameTime();
        if (gameTick < nextTeleportEdgeMaterializeTick)
        {
            return RouteGraph.NO_NODE_ID;
        }

        TeleportMaterializationCandidate candidate = findBestFollowedTeleportEdgeMaterializationCandidate(playerDimension, playerPos);
        if (candidate == null)
        {
            return RouteGraph.NO_NODE_ID;
        }

        RouteNode fromNode = routeGraph.getNode(candidate.fromNodeId());
        RouteNode toNode = routeGraph.getNode(candidate.toNodeId());
        if (fromNode == null || toNode == null)
        {
            return RouteGraph.NO_NODE_ID;
        }

        // The block containing the closest point. If it equals an endpoint's block, a split would
        // only duplicate that endpoint.
        BlockPos nodePos = BlockPos.containing(candidate.closestPoint());
        if (nodePos.equals(fromNode.getPosition()) || nodePos.equals(toNode.getPosition()))
        {
            return RouteGraph.NO_NODE_ID;
        }

        // An existing node in the merge range is reused before a new one is created. The two
        // endpoints of the split edge are never reused.
        int newNodeId = findTeleportMaterializationMergeCandidateNodeId(
            playerDimension,
            nodePos,
            candidate.fromNodeId(),
            candidate.toNodeId()
        );
        if (newNodeId == RouteGraph.NO_NODE_ID)
        {
            newNodeId = routeGraph.createNode(playerDimension, nodePos).getId();
        }

        RouteNode newNode = routeGraph.getNode(newNodeId);
        if (newNode == null || !playerDimension.equals(newNode.getDimensionId()))
        {
            return RouteGraph.NO_NODE_ID;
        }

        // The long edge is replaced by two edges weighted by centre distance, added through the
        // overload without a discontinuity argument.
        routeGraph.removeBidirectionalEdge(candidate.fromNodeId(), candidate.toNodeId());

        double fromWeight = Math.max(EDGE_WEIGHT_FLOOR, fromNode.getCenter().distanceTo(newNode.getCenter()));
        double toWeight = Math.max(EDGE_WEIGHT_FLOOR, newNode.getCenter().distanceTo(toNode.getCenter()));
        routeGraph.addOrUpdateBidirectionalEdge(candidate.fromNodeId(), newNodeId, fromWeight);
        routeGraph.addOrUpdateBidirectionalEdge(newNodeId, candidate.toNodeId(), toWeight);
        connectMaterializedNodeToNearbyNodes(newNodeId, playerDimension, candidate.fromNodeId(), candidate.toNodeId());

        protectTeleportMaterializedNode(newNodeId, gameTick);
        nextTeleportEdgeMaterializeTick = gameTick + TELEPORT_FAKE_EDGE_MATERIALIZE_COOLDOWN_TICKS;
        return newNodeId;
    }

    /**
     * Edges on the shown path are preferred. Only when none of them qualifies are all edges in the
     * dimension scanned, and each edge is visited once by requiring the from id to be below the to
     * id.
     */
    private TeleportMaterializationCandidate findBestFollowedTeleportEdgeMaterializationCandidate(ResourceKey<Level> playerDimension, Vec3 playerPos)
    {
        if (playerDimension == null || playerPos == null)
        {
            return null;
        }

        TeleportMaterializationCandidate solvedPathCandidate = findBestFollowedTeleportEdgeMaterializationCandidateOnPath(activeSolvedNodeIds, playerDimension, playerPos);
        if (solvedPathCandidate != null)
        {
            return solvedPathCandidate;
        }

        TeleportMaterializationCandidate bestCandidate = null;
        for (RouteNode fromNode : routeGraph.getNodesView())
        {
            if (fromNode == null || !playerDimension.equals(fromNode.getDimensionId()))
            {
                continue;
            }

            int fromNodeId = fromNode.getId();
            for (RouteEdge edge : routeGraph.getOutgoingEdgesView(fromNodeId))
            {
                int toNodeId = edge.getToNodeId();
                if (fromNodeId >= toNodeId)
                {
                    continue;
                }

                RouteNode toNode = routeGraph.getNode(toNodeId);
                if (toNode == null || !playerDimension.equals(toNode.getDimensionId()))
                {
                    continue;
                }

                TeleportMaterializationCandidate candidate = buildTeleportMaterializationCandidateForEdge(playerDimension, playerPos, fromNodeId, toNodeId);
                if (candidate == null)
                {
                    continue;
                }

                if (bestCandidate == null || candidate.followDistanceScore() < bestCandidate.followDistanceScore())
                {
                    bestCandidate = candidate;
                }
            }
        }

        return bestCandidate;
    }

    private TeleportMaterializationCandidate findBestFollowedTeleportEdgeMaterializationCandidateOnPath(List<Integer> solvedNodeIds, ResourceKey<Level> playerDimension, Vec3 playerPos)
    {
        if (solvedNodeIds == null || solvedNodeIds.size() < 2 || playerDimension == null || playerPos == null)
        {
            return null;
        }

        TeleportMaterializationCandidate bestCandidate = null;
        for (int index = 0; index < solvedNodeIds.size() - 1; index++)
        {
            int fromNodeId = solvedNodeIds.get(index);
            int toNodeId = solvedNodeIds.get(index + 1);
            TeleportMaterializationCandidate candidate = buildTeleportMaterializationCandidateForEdge(playerDimension, playerPos, fromNodeId, toNodeId);
            if (candidate == null)
            {
                continue;
            }

            if (bestCandidate == null || candidate.followDistanceScore() < bestCandidate.followDistanceScore())
            {
                bestCandidate = candidate;
            }
        }

        return bestCandidate;
    }

    /**
     * An edge qualifies when both directions exist in the player's dimension and it is at least 24
     * blocks long or has a mean weight of at least 24. The player's projection must be at least 1
     * block from each end, within 10 blocks horizontally and 24 vertically. Score example: 4
     * horizontal and 10 vertical gives 4 + 3 = 7.
     */
    private TeleportMaterializationCandidate buildTeleportMaterializationCandidateForEdge(
        ResourceKey<Level> playerDimension,
        Vec3 playerPos,
        int fromNodeId,
        int toNodeId
    )
    {
        if (fromNodeId == toNodeId)
        {
            return null;
        }

        RouteNode fromNode = routeGraph.getNode(fromNodeId);
        RouteNode toNode = routeGraph.getNode(toNodeId);
        if (fromNode == null
            || toNode == null
            || !playerDimension.equals(fromNode.getDimensionId())
            || !playerDimension.equals(toNode.getDimensionId()))
        {
            return null;
        }

        Double forwardWeight = routeGraph.getDirectedEdgeWeight(fromNodeId, toNodeId);
        Double reverseWeight = routeGraph.getDirectedEdgeWeight(toNodeId, fromNodeId);
        if (forwardWeight == null || reverseWeight == null)
        {
            return null;
        }

        Vec3 fromCenter = fromNode.getCenter();
        Vec3 toCenter = toNode.getCenter();
        Vec3 segment = toCenter.subtract(fromCenter);
        double segmentLengthSqr = segment.lengthSqr();
        if (segmentLengthSqr <= PATH_REFINEMENT_EPSILON)
        {
            return null;
        }

        double segmentLength = Math.sqrt(segmentLengthSqr);
        double averageEdgeWeight = 0.5D * (forwardWeight + reverseWeight);
        if (segmentLength < TELEPORT_FAKE_EDGE_MIN_LENGTH_BLOCKS
            && averageEdgeWeight < TELEPORT_FAKE_EDGE_MIN_LENGTH_BLOCKS)
        {
            return null;
        }

        // t is the clamped projection parameter. Example: on a 30-block segment, a player
        // projecting 12 blocks in gives t = 0.4 and an endpoint distance of min(12, 18) = 12.
        double t = Mth.clamp(playerPos.subtract(fromCenter).dot(segment) / segmentLengthSqr, 0.0D, 1.0D);
        double distanceFromSegmentEndpoints = Math.min(t * segmentLength, (1.0D - t) * segmentLength);
        if (distanceFromSegmentEndpoints < TELEPORT_FAKE_EDGE_ENDPOINT_BUFFER_BLOCKS)
        {
            return null;
        }

        double horizontalFollowDistance = computeHorizontalDistanceToSegment(fromCenter, toCenter, playerPos);
        if (horizontalFollowDistance > TELEPORT_FAKE_EDGE_FOLLOW_HORIZONTAL_DISTANCE_BLOCKS)
        {
            return null;
        }

        double verticalFollowDistance = computeVerticalDeviationToSegment(fromCenter, toCenter, playerPos);
        if (verticalFollowDistance > TELEPORT_FAKE_EDGE_FOLLOW_VERTICAL_DISTANCE_BLOCKS)
        {
            return null;
        }

        Vec3 closestPoint = fromCenter.add(segment.scale(t));
        double followDistanceScore = horizontalFollowDistance + verticalFollowDistance * TELEPORT_FAKE_EDGE_FOLLOW_VERTICAL_SCORE_WEIGHT;
        return new TeleportMaterializationCandidate(fromNodeId, toNodeId, closestPoint, followDistanceScore);
    }

    /**
     * Returns the node nearest horizontally within the radius and vertical tolerance, with the
     * smaller vertical distance breaking near ties. Excluded ids are never returned. Distances are
     * measured to the block centre. Example: a merge radius of 1.5 gives max(4.5, 3.75) = 4.5.
     */
    private int findTeleportMaterializationMergeCandidateNodeId(
        ResourceKey<Level> dimensionId,
        BlockPos position,
        int... excludedNodeIds
    )
    {
        if (dimensionId == null || position == null)
        {
            return RouteGraph.NO_NODE_ID;
        }

        Set<Integer> excluded = new HashSet<>();
        if (excludedNodeIds != null)
        {
            for (int excludedNodeId : excludedNodeIds)
            {
                excluded.add(excludedNodeId);
            }
        }

        double horizontalRadius = computeTeleportMaterializedNodeMergeHorizontalRadius();
        double horizontalRadiusSqr = horizontalRadius * horizontalRadius;
        double verticalTolerance = computeTeleportMaterializedNodeMergeVerticalTolerance();

        int candidateNodeId = RouteGraph.NO_NODE_ID;
        double bestHorizontalDistanceSqr = Double.MAX_VALUE;
        double bestVerticalDistance = Double.MAX_VALUE;

        for (RouteNode node : routeGraph.getNodesView())
        {
            if (node == null || excluded.contains(node.getId()) || !dimensionId.equals(node.getDimensionId()))
            {
                continue;
            }

            Vec3 nodeCenter = node.getCenter();
            double dx = nodeCenter.x - (position.getX() + 0.5D);
            double dz = nodeCenter.z - (position.getZ() + 0.5D);
            double horizontalDistanceSqr = dx * dx + dz * dz;
            if (horizontalDistanceSqr > horizontalRadiusSqr)
            {
                continue;
            }

            double verticalDistance = Math.abs(nodeCenter.y - (position.getY() + 0.5D));
            if (verticalDistance > verticalTolerance)
            {
                continue;
            }

            if (horizontalDistanceSqr < bestHorizontalDistanceSqr
                || (Math.abs(horizontalDistanceSqr - bestHorizontalDistanceSqr) <= PATH_REFINEMENT_EPSILON
                && verticalDistance < bestVerticalDistance))
            {
                bestHorizontalDistanceSqr = horizontalDistanceSqr;
                bestVerticalDistance = verticalDistance;
                candidateNodeId = node.getId();
            }
        }

        return candidateNodeId;
    }

    private double computeTeleportMaterializedNodeMergeHorizontalRadius()
    {
        return Math.max(
            TELEPORT_MATERIALIZED_NODE_MIN_MERGE_HORIZONTAL_RADIUS_BLOCKS,
            ReTraceConfig.get().mergeRadiusBlocks() * TELEPORT_MATERIALIZED_NODE_MERGE_RADIUS_MULTIPLIER
        );
    }

    private double computeTeleportMaterializedNodeMergeVerticalTolerance()
    {
        return Math.max(
            TELEPORT_MATERIALIZED_NODE_MERGE_VERTICAL_TOLERANCE_BLOCKS,
            ReTraceConfig.get().verticalThresholdBlocks() * 2.0D
        );
    }

    /**
     * Adds up to 6 extra two-way links from the new node to nearby nodes, nearest first. The split
     * endpoints are skipped, and so are nodes already linked both ways. Each missing direction is
     * added on its own, so a one-way link gets completed and counts toward the 6.
     */
    private void connectMaterializedNodeToNearbyNodes(
        int materializedNodeId,
        ResourceKey<Level> dimensionId,
        int splitFromNodeId,
        int splitToNodeId
    )
    {
        RouteNode materializedNode = routeGraph.getNode(materializedNodeId);
        if (materializedNode == null || dimensionId == null || !dimensionId.equals(materializedNode.getDimensionId()))
        {
            return;
        }

        double connectHorizontalRadius = Math.max(
            computeTeleportMaterializedNodeMergeHorizontalRadius() * TELEPORT_MATERIALIZED_NODE_CONNECT_RADIUS_MULTIPLIER,
            ReTraceConfig.get().maxStraightSegmentLength() * 0.75D
        );
        double connectHorizontalRadiusSqr = connectHorizontalRadius * connectHorizontalRadius;
        double connectVerticalTolerance = Math.max(
            computeTeleportMaterializedNodeMergeVerticalTolerance(),
            ReTraceConfig.get().verticalThresholdBlocks() * 2.5D
        );

        List<RouteNode> nearbyNodes = new ArrayList<>();
        for (RouteNode node : routeGraph.getNodesView())
        {
            if (node == null
                || node.getId() == materializedNodeId
                || node.getId() == splitFromNodeId
                || node.getId() == splitToNodeId
                || !dimensionId.equals(node.getDimensionId()))
            {
                continue;
            }

            Vec3 nodeCenter = node.getCenter();
            Vec3 materializedCenter = materializedNode.getCenter();
            double horizontalDistanceSqr = Mth.square(nodeCenter.x - materializedCenter.x)
                + Mth.square(nodeCenter.z - materializedCenter.z);
            if (horizontalDistanceSqr > connectHorizontalRadiusSqr)
            {
                continue;
            }

            double verticalDistance = Math.abs(nodeCenter.y - materializedCenter.y);
            if (verticalDistance > connectVerticalTolerance)
            {
                continue;
            }

            nearbyNodes.add(node);
        }

        nearbyNodes.sort(Comparator.comparingDouble(node -> materializedNode.distanceToSqr(node.getCenter())));
        int connectionsAdded = 0;
        for (RouteNode nearbyNode : nearbyNodes)
        {
            if (connectionsAdded >= TELEPORT_MATERIALIZED_NODE_MAX_EXTRA_CONNECTIONS)
            {
                break;
            }

            int nearbyNodeId = nearbyNode.getId();
            Double weightMaterializedToNearby = routeGraph.getDirectedEdgeWeight(materializedNodeId, nearbyNodeId);
            Double weightNearbyToMaterialized = routeGraph.getDirectedEdgeWeight(nearbyNodeId, materializedNodeId);
            if (weightMaterializedToNearby != null && weightNearbyToMaterialized != null)
            {
                continue;
            }

            double weight = Math.max(EDGE_WEIGHT_FLOOR, materializedNode.getCenter().distanceTo(nearbyNode.getCenter()));
            if (weightMaterializedToNearby == null)
            {
                routeGraph.addOrUpdateDirectedEdge(materializedNodeId, nearbyNodeId, weight);
            }

            if (weightNearbyToMaterialized == null)
            {
                routeGraph.addOrUpdateDirectedEdge(nearbyNodeId, materializedNodeId, weight);
            }

            connectionsAdded++;
        }
    }

    /**
     * Picks the path to show. With refinement on (known dimension, corrections not held), the raw
     * path is smoothed at once and also queued for background smoothing, keyed by dimension, graph
     * version and raw path hash and size. A finished background result with a matching key takes
     * priority. Either way the chosen path goes through the stability filter.
     */
    private void updateActiveSolvedNodeIds(ResourceKey<Level> dimension, boolean holdPathCorrections)
    {
        List<Integer> solvedNodeIds = lastSolveResult.nodeIds();
        // A raw path of fewer than two nodes is shown as it is, and the stability and refinement
        // state is dropped.
        if (solvedNodeIds.size() < 2)
        {
            clearSolvedPathStabilityState();
            activeSolvedNodeIds = solvedNodeIds;
            clearSolveRefinementState();
            return;
        }

        List<Integer> refinedCandidateNodeIds = solvedNodeIds;
        boolean refinementEnabled = dimension != null && !holdPathCorrections;
        if (refinementEnabled)
        {
            refinedCandidateNodeIds = refineSolvedPathIdsImmediately(dimension, solvedNodeIds);
            // Smoothing drops nodes from other dimensions. If fewer than two remain, the raw path
            // is used.
            if (refinedCandidateNodeIds.size() < 2)
            {
                refinedCandidateNodeIds = solvedNodeIds;
            }
        }
        if (!refinementEnabled)
        {
            applySolvedPathWithStability(refinedCandidateNodeIds);
            clearSolveRefinementState();
            return;
        }

        int solveHash = computeSolveHash(solvedNodeIds);
        RefineRequestKey requestKey = new RefineRequestKey(
            dimension,
            routeGraph.getGraphVersion(),
            solveHash,
            solvedNodeIds.size()
        );

        // Polled before scheduling, so a finished job for this key is stored and not queued a
        // second time.
        pollCompletedSolvePathRefinement(requestKey);
        scheduleSolvePathRefinementIfNeeded(dimension, solvedNodeIds, requestKey);

        if (latestRefinedSolvePath != null
            && requestKey.equals(latestRefinedSolvePath.key())
            && latestRefinedSolvePath.nodeIds().size() >= 2)
        {
            applySolvedPathWithStability(latestRefinedSolvePath.nodeIds());
            return;
        }

        applySolvedPathWithStability(refinedCandidateNodeIds);
    }

    /**
     * Does nothing when the same key is still running or already has a result. Otherwise it
     * cancels any older job and queues a new one.
     */
    private void scheduleSolvePathRefinementIfNeeded(
        ResourceKey<Level> dimension,
        List<Integer> solvedNodeIds,
        RefineRequestKey requestKey
    )
    {
        if (requestKey.equals(pendingRefineKey) && pendingRefineFuture != null && !pendingRefineFuture.isDone())
        {
            return;
        }

        if (latestRefinedSolvePath != null && requestKey.equals(latestRefinedSolvePath.key()))
        {
            return;
        }

        cancelPendingSolveRefinement();

        // Node ids and centres are copied into records on this thread. The worker reads only this
        // list and never the graph.
        List<RefinementPoint> inputPoints = buildRefinementInput(dimension, solvedNodeIds);
        if (inputPoints.size() < 3)
        {
            // Fewer than three points need no smoothing. The points are stored as a finished
            // result so the same key is not scheduled again.
            pendingRefineKey = requestKey;
            latestRefinedSolvePath = new RefinedSolvePath(requestKey, inputPoints.stream().map(RefinementPoint::nodeId).toList());
            return;
        }

        double maxDetourBlocks = Mth.clamp(PATH_REFINEMENT_DEFAULT_MAX_DETOUR_BLOCKS, 0.1D, 8.0D);
        double maxAngleDeviationDegrees = Mth.clamp(PATH_REFINEMENT_DEFAULT_MAX_ANGLE_DEVIATION_DEGREES, 2.0D, 90.0D);

        pendingRefineKey = requestKey;
        pendingRefineFuture = CompletableFuture.supplyAsync(
            () -> new RefinedSolvePath(
                requestKey,
                refineSolvePathIds(inputPoints, maxDetourBlocks, maxAngleDeviationDegrees)
            ),
            ensureSolvePathRefinementExecutor()
        );
    }

    private List<Integer> refineSolvedPathIdsImmediately(ResourceKey<Level> dimension, List<Integer> solvedNodeIds)
    {
        List<RefinementPoint> inputPoints = buildRefinementInput(dimension, solvedNodeIds);
        if (inputPoints.size() < 3)
        {
            return inputPoints.stream().map(RefinementPoint::nodeId).toList();
        }

        double maxDetourBlocks = Mth.clamp(PATH_REFINEMENT_DEFAULT_MAX_DETOUR_BLOCKS, 0.1D, 8.0D);
        double maxAngleDeviationDegrees = Mth.clamp(PATH_REFINEMENT_DEFAULT_MAX_ANGLE_DEVIATION_DEGREES, 2.0D, 90.0D);
        return refineSolvePathIds(inputPoints, maxDetourBlocks, maxAngleDeviationDegrees);
    }

    private List<RefinementPoint> buildRefinementInput(ResourceKey<Level> dimension, List<Integer> solvedNodeIds)
    {
        List<RefinementPoint> inputPoints = new ArrayList<>(solvedNodeIds.size());
        for (int nodeId : solvedNodeIds)
        {
            RouteNode node = routeGraph.getNode(nodeId);
            if (node == null || !dimension.equals(node.getDimensionId()))
            {
                continue;
            }

            inputPoints.add(new RefinementPoint(nodeId, node.getCenter()));
        }

        return inputPoints;
    }

    /**
     * Takes a finished job's result only if its key matches; a stale result is discarded. The
     * future is dropped in every case, so the next scheduling call may queue the current key.
     */
    private void pollCompletedSolvePathRefinement(RefineRequestKey requestKey)
    {
        if (pendingRefineFuture == null || !pendingRefineFuture.isDone())
        {
            return;
        }

        try
        {
            RefinedSolvePath result = pendingRefineFuture.join();
            if (result != null && requestKey.equals(result.key()))
            {
                latestRefinedSolvePath = result;
            }
        }
        catch (RuntimeException ignored)
        {
            // A failed or cancelled refinement leaves the unrefined path in use.
        }
        finally
        {
            pendingRefineFuture = null;
        }
    }

    /**
     * Runs up to 5 passes. Each pass first cuts single bends, checking each interior point against
     * its neighbours, then looks for shortcuts that drop several points at once, staying at the
     * same start after each success. The loop stops early when a pass removes nothing. The first
     * and last points are never removed.
     */
    private static List<Integer> refineSolvePathIds(
        List<RefinementPoint> inputPoints,
        double maxDetourBlocks,
        double maxAngleDeviationDegrees
    )
    {
        if (inputPoints == null || inputPoints.size() < 3)
        {
            return inputPoints == null ? List.of() : inputPoints.stream().map(RefinementPoint::nodeId).toList();
        }

        double detourLimit = Mth.clamp(maxDetourBlocks, 0.1D, 8.0D);
        double angleLimit = Mth.clamp(maxAngleDeviationDegrees, 2.0D, 90.0D);

        List<RefinementPoint> refined = new ArrayList<>(inputPoints);
        for (int pass = 0; pass < PATH_REFINEMENT_MAX_PASSES; pass++)
        {
            boolean removed = false;
            for (int index = 1; index < refined.size() - 1; index++)
            {
                if (tryRemoveLocalBend(refined, index, detourLimit, angleLimit))
                {
                    removed = true;
                    // The following point has moved into this index, so the same index is checked
                    // again.
                    index--;
                }
            }

            int startIndex = 0;
            while (startIndex < refined.size() - 2)
            {
                int removedCount = tryRemoveSmoothShortcut(refined, startIndex, detourLimit, angleLimit);
                if (removedCount > 0)
                {
                    removed = true;
                    continue;
                }

                startIndex++;
            }

            if (!removed)
            {
                break;
            }
        }

        List<Integer> ids = new ArrayList<>(refined.size());
        for (RefinementPoint point : refined)
        {
            ids.add(point.nodeId());
        }

        return List.copyOf(ids);
    }

    /**
     * Removes the middle point b of a, b, c. Near-coincident points are removed straight away.
     * Otherwise both legs must be at most 20 blocks with height changes of at most 0.85, the extra
     * length ab + bc - ac must be within the limit, the angle away from straight within the limit,
     * and b within 0.7 blocks vertically of the mean of a and c.
     */
    private static boolean tryRemoveLocalBend(List<RefinementPoint> refined, int index, double detourLimit, double angleLimit)
    {
        Vec3 a = refined.get(index - 1).position();
        Vec3 b = refined.get(index).position();
        Vec3 c = refined.get(index + 1).position();

        double ab = a.distanceTo(b);
        double bc = b.distanceTo(c);
        double ac = a.distanceTo(c);
        if (ab <= PATH_REFINEMENT_EPSILON || bc <= PATH_REFINEMENT_EPSILON || ac <= PATH_REFINEMENT_EPSILON)
        {
            refined.remove(index);
            return true;
        }

        if (Math.max(ab, bc) > PATH_REFINEMENT_MAX_LEG_BLOCKS)
        {
            return false;
        }

        if (Math.abs(a.y - b.y) > PATH_REFINEMENT_MAX_VERTICAL_LEG_DELTA_BLOCKS
            || Math.abs(b.y - c.y) > PATH_REFINEMENT_MAX_VERTICAL_LEG_DELTA_BLOCKS)
        {
            return false;
        }

        // Example: a (0,0,0), b (5,0,1), c (10,0,0): ab = bc ≈ 5.099 and ac = 10, so the detour is
        // about 0.198. The angle at b is about 157.4 degrees, which is 22.6 degrees off straight,
        // so b is removed.
        double detour = (ab + bc) - ac;
        if (detour > detourLimit)
        {
            return false;
        }

        if (computeStraightDeviationDegrees(a, b, c) > angleLimit)
        {
            return false;
        }

        double verticalDeviation = Math.abs(b.y - ((a.y + c.y) * 0.5D));
        if (verticalDeviation > PATH_REFINEMENT_MAX_VERTICAL_DEVIATION_BLOCKS)
        {
            return false;
        }

        refined.remove(index);
        return true;
    }

    /**
     * Tries the farthest end first, at most 7 ahead, and steps back to start + 2, so the longest
     * shortcut that qualifies wins. Returns how many interior points were cut.
     */
    private static int tryRemoveSmoothShortcut(List<RefinementPoint> refined, int startIndex, double detourLimit, double angleLimit)
    {
        int furthestEnd = Math.min(refined.size() - 1, startIndex + PATH_REFINEMENT_SHORTCUT_LOOKAHEAD_NODES);
        for (int endIndex = furthestEnd; endIndex >= startIndex + 2; endIndex--)
        {
            if (!isSmoothShortcutCandidate(refined, startIndex, endIndex, detourLimit, angleLimit))
            {
                continue;
            }

            int removedCount = endIndex - startIndex - 1;
            refined.subList(startIndex + 1, endIndex).clear();
            return removedCount;
        }

        return 0;
    }

    /**
     * A shortcut from start to end qualifies when the straight line is at most 55 blocks, every
     * leg is at most 20 blocks with a height change of at most 0.85, and the extra length is
     * within detourLimit × clamp(1 + 0.6n, 1, 3.2) for n removed points. Each removed point must
     * then lie within 45.9 degrees of straight, within max(0.85, 2.2275 + 0.25n) blocks sideways
     * and within 0.85 blocks vertically.
     */
    private static boolean isSmoothShortcutCandidate(
        List<RefinementPoint> refined,
        int startIndex,
        int endIndex,
        double detourLimit,
        double angleLimit
    )
    {
        if (endIndex <= startIndex + 1)
        {
            return false;
        }

        Vec3 start = refined.get(startIndex).position();
        Vec3 end = refined.get(endIndex).position();
        double directDistance = start.distanceTo(end);
        if (directDistance <= PATH_REFINEMENT_EPSILON)
        {
            return false;
        }

        double maxDirectDistance = PATH_REFINEMENT_MAX_LEG_BLOCKS * PATH_REFINEMENT_SHORTCUT_MAX_DISTANCE_MULTIPLIER;
        if (directDistance > maxDirectDistance)
        {
            return false;
        }

        double polylineDistance = 0.0D;
        for (int index = startIndex; index < endIndex; index++)
        {
            Vec3 a = refined.get(index).position();
            Vec3 b = refined.get(index + 1).position();
            double legDistance = a.distanceTo(b);
            if (legDistance > PATH_REFINEMENT_MAX_LEG_BLOCKS)
            {
                return false;
            }

            if (Math.abs(a.y - b.y) > PATH_REFINEMENT_SHORTCUT_MAX_VERTICAL_DEVIATION_BLOCKS)
            {
                return false;
            }

            polylineDistance += legDistance;
        }

        int removedCount = endIndex - startIndex - 1;
        double detour = polylineDistance - directDistance;
        double detourScale = Mth.clamp(
            1.0D + (removedCount * PATH_REFINEMENT_SHORTCUT_DETOUR_SCALE_PER_NODE),
            1.0D,
            PATH_REFINEMENT_SHORTCUT_MAX_DETOUR_SCALE
        );
        // Example with n = 3: the scale is 2.8, so the allowed detour is 1.35 × 2.8 = 3.78 blocks
        // and the sideways limit is 2.9775 blocks.
        double maxDetour = detourLimit * detourScale;
        if (detour > maxDetour)
        {
            return false;
        }

        double relaxedAngleLimit = Math.min(170.0D, angleLimit * PATH_REFINEMENT_SHORTCUT_ANGLE_RELAX_MULTIPLIER);
        double lateralDeviationLimit = Math.max(
            PATH_REFINEMENT_SHORTCUT_MIN_LATERAL_DEVIATION_BLOCKS,
            detourLimit * PATH_REFINEMENT_SHORTCUT_LATERAL_DETOUR_MULTIPLIER + (removedCount * 0.25D)
        );

        for (int index = startIndex + 1; index < endIndex; index++)
        {
            Vec3 point = refined.get(index).position();

            if (computeStraightDeviationDegrees(start, point, end) > relaxedAngleLimit)
            {
                return false;
            }

            if (computeHorizontalDistanceToSegment(start, end, point) > lateralDeviationLimit)
            {
                return false;
            }

            if (computeVerticalDeviationToSegment(start, end, point) > PATH_REFINEMENT_SHORTCUT_MAX_VERTICAL_DEVIATION_BLOCKS)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Order-sensitive hash with the same formula as List.hashCode on Integer lists. Together with
     * the size it stands in for comparing whole paths.
     */
    private static int computeSolveHash(List<Integer> solvedNodeIds)
    {
        int hash = 1;
        for (int nodeId : solvedNodeIds)
        {
            hash = 31 * hash + nodeId;
        }
        return hash;
    }

    /**
     * Stability filter. The first path is shown at once. A candidate equal to the active path
     * clears the pending one. A candidate equal to the pending path adds a tick and replaces the
     * active path once enough ticks have passed. Anything else becomes the new pending path with a
     * count of 1. Example: with 3 required ticks, a new candidate is shown on its third
     * consecutive tick.
     */
    private void applySolvedPathWithStability(List<Integer> candidateNodeIds)
    {
        if (candidateNodeIds == null || candidateNodeIds.isEmpty())
        {
            clearSolvedPathStabilityState();
            activeSolvedNodeIds = List.of();
            return;
        }

        int candidateHash = computeSolveHash(candidateNodeIds);
        int candidateSize = candidateNodeIds.size();

        if (activeSolvedNodeIds.isEmpty())
        {
            activeSolvedNodeIds = List.copyOf(candidateNodeIds);
            activeSolvedPathHash = candidateHash;
            activeSolvedPathSize = candidateSize;
            pendingSolvedNodeIds = List.of();
            pendingSolvedPathTicks = 0;
            return;
        }

        if (candidateHash == activeSolvedPathHash && candidateSize == activeSolvedPathSize)
        {
            pendingSolvedNodeIds = List.of();
            pendingSolvedPathTicks = 0;
            return;
        }

        if (candidateHash == pendingSolvedPathHash && candidateSize == pendingSolvedPathSize)
        {
            pendingSolvedPathTicks++;
            int requiredStabilityTicks = computeRequiredSolvedPathStabilityTicks(candidateNodeIds);
            if (pendingSolvedPathTicks < requiredStabilityTicks)
            {
                return;
            }

            // The pending list was already copied when it became pending.
            activeSolvedNodeIds = pendingSolvedNodeIds;
            activeSolvedPathHash = pendingSolvedPathHash;
            activeSolvedPathSize = pendingSolvedPathSize;
            pendingSolvedNodeIds = List.of();
            pendingSolvedPathTicks = 0;
            return;
        }

        pendingSolvedPathHash = candidateHash;
        pendingSolvedPathSize = candidateSize;
        pendingSolvedNodeIds = List.copyOf(candidateNodeIds);
        pendingSolvedPathTicks = 1;
    }

    private void clearSolvedPathStabilityState()
    {
        activeSolvedPathHash = 0;
        activeSolvedPathSize = 0;
        pendingSolvedPathHash = 0;
        pendingSolvedPathSize = 0;
        pendingSolvedPathTicks = 0;
        pendingSolvedNodeIds = List.of();
    }

    /**
     * Forward progress needs 3 ticks. A candidate that shares at most 1 leading node with the
     * active path needs 5, sharing 2 or 3 needs 4, and sharing more needs 3. Example: active
     * [1,2,3,4] with candidate [2,3,4] is forward progress, so 3 ticks; candidate [1,9,8] shares
     * one node, so 5 ticks.
     */
    private int computeRequiredSolvedPathStabilityTicks(List<Integer> candidateNodeIds)
    {
        if (activeSolvedNodeIds.isEmpty() || candidateNodeIds == null || candidateNodeIds.isEmpty())
        {
            return SOLVED_PATH_STABILITY_TICKS;
        }

        if (isForwardProgression(activeSolvedNodeIds, candidateNodeIds))
        {
            return SOLVED_PATH_STABILITY_TICKS;
        }

        int sharedPrefixLength = computeSharedPrefixLength(activeSolvedNodeIds, candidateNodeIds);
        if (sharedPrefixLength <= 1)
        {
            return SOLVED_PATH_STABILITY_TICKS + 2;
        }

        if (sharedPrefixLength <= 3)
        {
            return SOLVED_PATH_STABILITY_TICKS + 1;
        }

        return SOLVED_PATH_STABILITY_TICKS;
    }

    private static int computeSharedPrefixLength(List<Integer> a, List<Integer> b)
    {
        int max = Math.min(a.size(), b.size());
        int index = 0;
        while (index < max && a.get(index).intValue() == b.get(index).intValue())
        {
            index++;
        }
        return index;
    }

    /**
     * True when the candidate matches a run of the active path starting at index 1 or 2. A
     * candidate of the same length or longer never counts.
     */
    private static boolean isForwardProgression(List<Integer> activePath, List<Integer> candidatePath)
    {
        if (candidatePath.size() > activePath.size())
        {
            return false;
        }

        int maxShift = Math.min(2, activePath.size() - candidatePath.size());
        for (int shift = 1; shift <= maxShift; shift++)
        {
            boolean matchesSuffix = true;
            for (int index = 0; index < candidatePath.size(); index++)
            {
                if (activePath.get(index + shift).intValue() != candidatePath.get(index).intValue())
                {
                    matchesSuffix = false;
                    break;
                }
            }

            if (matchesSuffix)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns how far the angle at b is from straight: 0 for collinear points, 90 for a right
     * angle, 180 for a full reversal. Returns 0 when b coincides with a or c. The cosine is
     * clamped so rounding cannot make acos return NaN.
     */
    private static double computeStraightDeviationDegrees(Vec3 a, Vec3 b, Vec3 c)
    {
        Vec3 fromBToA = a.subtract(b);
        Vec3 fromBToC = c.subtract(b);
        double lenA = fromBToA.length();
        double lenC = fromBToC.length();
        if (lenA <= PATH_REFINEMENT_EPSILON || lenC <= PATH_REFINEMENT_EPSILON)
        {
            return 0.0D;
        }

        double dot = fromBToA.dot(fromBToC) / (lenA * lenC);
        dot = Mth.clamp(dot, -1.0D, 1.0D);
        double angleDegrees = Math.toDegrees(Math.acos(dot));
        return Math.abs(180.0D - angleDegrees);
    }

    /**
     * Distance in x and z from the point to the segment, clamped to its ends. A degenerate segment
     * gives the distance to its start.
     */
    private static double computeHorizontalDistanceToSegment(Vec3 segmentStart, Vec3 segmentEnd, Vec3 point)
    {
        double ax = segmentStart.x;
        double az = segmentStart.z;
        double bx = segmentEnd.x;
        double bz = segmentEnd.z;
        double px = point.x;
        double pz = point.z;

        double abx = bx - ax;
        double abz = bz - az;
        double abLengthSqr = (abx * abx) + (abz * abz);
        if (abLengthSqr <= PATH_REFINEMENT_EPSILON)
        {
            double dx = px - ax;
            double dz = pz - az;
            return Math.sqrt((dx * dx) + (dz * dz));
        }

        double apx = px - ax;
        double apz = pz - az;
        double t = Mth.clamp(((apx * abx) + (apz * abz)) / abLengthSqr, 0.0D, 1.0D);
        double nearestX = ax + (abx * t);
        double nearestZ = az + (abz * t);
        double dx = px - nearestX;
        double dz = pz - nearestZ;
        return Math.sqrt((dx * dx) + (dz * dz));
    }

    /**
     * Projects the point onto the segment in 3D, clamps, and compares the point's height with the
     * segment's height there. Example: segment (0,60,0) to (10,70,0) and point (5,62,0) give t =
     * 70 / 200 = 0.35, a projected height of 63.5 and a deviation of 1.5.
     */
    private static double computeVerticalDeviationToSegment(Vec3 segmentStart, Vec3 segmentEnd, Vec3 point)
    {
        Vec3 segment = segmentEnd.subtract(segmentStart);
        double segmentLengthSqr = segment.lengthSqr();
        if (segmentLengthSqr <= PATH_REFINEMENT_EPSILON)
        {
            return Math.abs(point.y - segmentStart.y);
        }

        double t = Mth.clamp(point.subtract(segmentStart).dot(segment) / segmentLengthSqr, 0.0D, 1.0D);
        double projectedY = Mth.lerp(t, segmentStart.y, segmentEnd.y);
        return Math.abs(point.y - projectedY);
    }

    private void clearSolveRefinementState()
    {
        cancelPendingSolveRefinement();
        pendingRefineKey = null;
        latestRefinedSolvePath = null;
    }

    /**
     * CompletableFuture.cancel does not interrupt a running task, so a job already running
     * finishes. Its result is never read, since the future reference is dropped here.
     */
    private void cancelPendingSolveRefinement()
    {
        if (pendingRefineFuture == null)
        {
            return;
        }

        pendingRefineFuture.cancel(true);
        pendingRefineFuture = null;
    }

    /**
     * A daemon thread does not keep the JVM running. The name makes it easy to recognise.
     */
    private static ExecutorService createSolvePathRefinementExecutor()
    {
        return Executors.newSingleThreadExecutor(run ->
        {
            Thread thread = new Thread(run, "retrace-route-path-refinement");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Checks once without the lock, then again inside it, so concurrent callers create at most one
     * replacement executor.
     */
    private ExecutorService ensureSolvePathRefinementExecutor()
    {
        ExecutorService executor = solvePathRefinementExecutor;
        if (executor != null && !executor.isShutdown() && !executor.isTerminated())
        {
            return executor;
        }

        synchronized (this)
        {
            executor = solvePathRefinementExecutor;
            if (executor == null || executor.isShutdown() || executor.isTerminated())
            {
                solvePathRefinementExecutor = createSolvePathRefinementExecutor();
            }

            return solvePathRefinementExecutor;
        }
    }

    /**
     * Swaps the field to null under the lock and shuts the old executor down outside it. The next
     * scheduled job creates a new thread.
     */
    private void shutdownSolvePathRefinementExecutor()
    {
        ExecutorService executor;
        synchronized (this)
        {
            executor = solvePathRefinementExecutor;
            solvePathRefinementExecutor = null;
        }

        if (executor != null)
        {
            executor.shutdownNow();
        }
    }

    private void resetSimplifierWindow()
    {
        nextSimplifyTick = Long.MIN_VALUE;
        nextTeleportEdgeMaterializeTick = Long.MIN_VALUE;
        lastSimplifiedNodeCount = -1;
        lastSimplifiedEdgeCount = -1;
    }

    /**
     * Builds a path toward a dimension's entry node, starting from the nearest node when it exists
     * in this dimension and from the entry itself otherwise. If the solver finds no path, a
     * one-node path holding the entry is returned instead.
     */
    private RouteSolver.SolveResult buildInterdimensionalEntryFallbackSolveResult(
        ResourceKey<Level> playerDimension,
        int nearestNodeId,
        int entryNodeId
    )
    {
        if (playerDimension == null || entryNodeId == RouteGraph.NO_NODE_ID)
        {
            return RouteSolver.SolveResult.noPath();
        }

        RouteNode entryNode = routeGraph.getNode(entryNodeId);
        if (entryNode == null || !playerDimension.equals(entryNode.getDimensionId()))
        {
            return RouteSolver.SolveResult.noPath();
        }

        int startNodeId = nearestNodeId;
        RouteNode startNode = routeGraph.getNode(startNodeId);
        if (startNodeId == RouteGraph.NO_NODE_ID || startNode == null || !playerDimension.equals(startNode.getDimensionId()))
        {
            startNodeId = entryNodeId;
        }

        if (startNodeId == entryNodeId)
        {
            return RouteSolver.SolveResult.of(List.of(entryNodeId));
        }

        RouteSolver.SolveResult solveResult = routeSolver.solve(routeGraph, playerDimension, startNodeId, entryNodeId);
        if (solveResult.hasPath())
        {
            return solveResult;
        }

        return RouteSolver.SolveResult.of(List.of(entryNodeId));
    }

    /**
     * Finds and updates this dimension's entry node. On a dimension change, a valid nearest node
     * becomes the latest entry and the old entry moves to prior if it differs. With no nearest
     * node, the old entry still moves to prior and the latest is removed. Without a change, the
     * stored entry is returned, and it is filled from the nearest node only when none is stored.
     */
    private int resolveInterdimensionalReturnNodeId(
        ResourceKey<Level> playerDimension,
        int nearestNodeId,
        boolean dimensionChanged
    )
    {
        if (playerDimension == null)
        {
            return RouteGraph.NO_NODE_ID;
        }

        Integer entryNodeId = getValidInterdimensionalEntryNodeId(interdimensionalEntryNodeByDimension, playerDimension);
        Integer priorEntryNodeId = getValidInterdimensionalEntryNodeId(priorInterdimensionalEntryNodeByDimension, playerDimension);
        Integer nearestValidNodeId = getValidInterdimensionalNearestNodeId(playerDimension, nearestNodeId);

        if (dimensionChanged)
        {
            if (nearestValidNodeId != null)
            {
                if (entryNodeId != null && !entryNodeId.equals(nearestValidNodeId))
                {
                    putInterdimensionalEntryNode(priorInterdimensionalEntryNodeByDimension, playerDimension, entryNodeId);
                }

                putInterdimensionalEntryNode(interdimensionalEntryNodeByDimension, playerDimension, nearestValidNodeId);
                return nearestValidNodeId;
            }

            if (entryNodeId != null)
            {
                putInterdimensionalEntryNode(priorInterdimensionalEntryNodeByDimension, playerDimension, entryNodeId);
            }
            else if (priorEntryNodeId == null)
            {
                removeInterdimensionalEntryNode(priorInterdimensionalEntryNodeByDimension, playerDimension);
            }

            removeInterdimensionalEntryNode(interdimensionalEntryNodeByDimension, playerDimension);
            return RouteGraph.NO_NODE_ID;
        }

        if (entryNodeId == null && nearestValidNodeId != null)
        {
            putInterdimensionalEntryNode(interdimensionalEntryNodeByDimension, playerDimension, nearestValidNodeId);
            entryNodeId = nearestValidNodeId;
        }

        return entryNodeId == null ? RouteGraph.NO_NODE_ID : entryNodeId;
    }

    /**
     * Picks between the latest and prior entry as the backtrack target. Either one alone wins.
     * When both exist and differ, chooseInterdimensionalBacktrackNodeId decides, and the latest
     * entry is kept if that gives no answer.
     */
    private int resolveInterdimensionalBacktrackNodeId(ResourceKey<Level> playerDimension, int latestEntryNodeId)
    {
        if (playerDimension == null)
        {
            return latestEntryNodeId;
        }

        Integer priorEntryNodeId = getValidInterdimensionalEntryNodeId(priorInterdimensionalEntryNodeByDimension, playerDimension);
        if (priorEntryNodeId == null)
        {
            return latestEntryNodeId;
        }

        if (latestEntryNodeId == RouteGraph.NO_NODE_ID)
        {
            return priorEntryNodeId;
        }

        if (latestEntryNodeId == priorEntryNodeId)
        {
            return latestEntryNodeId;
        }

        Integer preferredEntryNodeId = chooseInterdimensionalBacktrackNodeId(
            playerDimension,
            latestEntryNodeId,
            priorEntryNodeId
        );
        if (preferredEntryNodeId != null)
        {
            return preferredEntryNodeId;
        }

        return latestEntryNodeId;
    }

    /**
     * A stored id whose node is missing or lies in another dimension is removed from the map and
     * null is returned. Callers therefore clean the maps just by reading them.
     */
    private Integer getValidInterdimensionalEntryNodeId(Map<ResourceKey<Level>, Integer> nodeIdByDimension, ResourceKey<Level> dimension)
    {
        Integer nodeId = nodeIdByDimension.get(dimension);
        if (nodeId == null)
        {
            return null;
        }

        RouteNode node = routeGraph.getNode(nodeId);
        if (node == null || !dimension.equals(node.getDimensionId()))
        {
            nodeIdByDimension.remove(dimension);
            return null;
        }

        return nodeId;
    }

    private Integer getValidInterdimensionalNearestNodeId(ResourceKey<Level> dimension, int nearestNodeId)
    {
        if (nearestNodeId == RouteGraph.NO_NODE_ID)
        {
            return null;
        }

        RouteNode nearestNode = routeGraph.getNode(nearestNodeId);
        if (nearestNode == null || !dimension.equals(nearestNode.getDimensionId()))
        {
            return null;
        }

        return nearestNodeId;
    }

    /**
     * Sorted by the dimension key string so the saved order does not depend on hash ordering.
     * Invalid entries are left out.
     */
    private ListTag serializeInterdimensionalEntryNodeMap(Map<ResourceKey<Level>, Integer> nodeIdsByDimension)
    {
        ListTag listTag = new ListTag();
        if (nodeIdsByDimension.isEmpty())
        {
            return listTag;
        }

        List<ResourceKey<Level>> sortedDimensions = new ArrayList<>(nodeIdsByDimension.keySet());
        sortedDimensions.sort((left, right) -> MinecraftCompat.keyLocationString(left).compareTo(MinecraftCompat.keyLocationString(right)));
        for (ResourceKey<Level> dimension : sortedDimensions)
        {
            Integer nodeId = nodeIdsByDimension.get(dimension);
            if (dimension == null || nodeId == null || nodeId == RouteGraph.NO_NODE_ID)
            {
                continue;
            }

            RouteNode node = routeGraph.getNode(nodeId);
            if (node == null || !dimension.equals(node.getDimensionId()))
            {
                continue;
            }

            CompoundTag entryTag = new CompoundTag();
            entryTag.putString(TAG_INTERDIMENSIONAL_ENTRY_ITEM_DIMENSION, MinecraftCompat.keyLocationString(dimension));
            entryTag.putInt(TAG_INTERDIMENSIONAL_ENTRY_ITEM_NODE_ID, nodeId);
            listTag.add(entryTag);
        }

        return listTag;
    }

    /**
     * Clears the target map first. Malformed items, missing ids and nodes in the wrong dimension
     * are skipped, so this must run after the graph has been loaded.
     */
    private void loadInterdimensionalEntryNodeMap(ListTag listTag, Map<ResourceKey<Level>, Integer> targetMap)
    {
        targetMap.clear();
        if (listTag == null || listTag.isEmpty())
        {
            return;
        }

        for (Tag value : listTag)
        {
            if (!(value instanceof CompoundTag entryTag))
            {
                continue;
            }

            ResourceKey<Level> dimension = parseDimensionKey(MinecraftCompat.getString(entryTag, TAG_INTERDIMENSIONAL_ENTRY_ITEM_DIMENSION));
            if (dimension == null || !entryTag.contains(TAG_INTERDIMENSIONAL_ENTRY_ITEM_NODE_ID))
            {
                continue;
            }

            int nodeId = MinecraftCompat.getInt(entryTag, TAG_INTERDIMENSIONAL_ENTRY_ITEM_NODE_ID, RouteGraph.NO_NODE_ID);
            if (nodeId == RouteGraph.NO_NODE_ID)
            {
                continue;
            }

            RouteNode node = routeGraph.getNode(nodeId);
            if (node == null || !dimension.equals(node.getDimensionId()))
            {
                continue;
            }

            targetMap.put(dimension, nodeId);
        }
    }

    /**
     * Removes the gap edge in both directions, snaps the current node to the preferred endpoint,
     * and clears the lock if it was on this segment in either direction. If the edge could not be
     * removed, nothing else happens.
     */
    private void markTeleportGapSegmentTraversed(int fromNodeId, int toNodeId, int preferredNodeId)
    {
        if (fromNodeId == RouteGraph.NO_NODE_ID || toNodeId == RouteGraph.NO_NODE_ID || fromNodeId == toNodeId)
        {
            return;
        }

        if (!routeGraph.removeBidirectionalEdge(fromNodeId, toNodeId))
        {
            return;
        }

        snapCurrentNodeToPreferredTeleportGapEndpoint(fromNodeId, toNodeId, preferredNodeId);

        if (teleportGapGuideLockActive
            && (
            (teleportGapGuideFromNodeId == fromNodeId && teleportGapGuideTargetNodeId == toNodeId)
                || (teleportGapGuideFromNodeId == toNodeId && teleportGapGuideTargetNodeId == fromNodeId)
        ))
        {
            clearTeleportGapGuideLock();
        }

        markPersistenceDirty();
    }

    /**
     * Snap order: the preferred node, then the target end, then the from end. Both the graph's
     * current node and the destination state's nearest node are set.
     */
    private void snapCurrentNodeToPreferredTeleportGapEndpoint(int fromNodeId, int toNodeId, int preferredNodeId)
    {
        int snappedNodeId = RouteGraph.NO_NODE_ID;
        if (preferredNodeId != RouteGraph.NO_NODE_ID && routeGraph.hasNode(preferredNodeId))
        {
            snappedNodeId = preferredNodeId;
        }
        else if (routeGraph.hasNode(toNodeId))
        {
            snappedNodeId = toNodeId;
        }
        else if (routeGraph.hasNode(fromNodeId))
        {
            snappedNodeId = fromNodeId;
        }

        if (snappedNodeId == RouteGraph.NO_NODE_ID)
        {
            return;
        }

        routeGraph.setCurrentNodeId(snappedNodeId);
        destinationState.setNearestNodeId(snappedNodeId);
    }

    private static ResourceKey<Level> parseDimensionKey(String encoded)
    {
        return MinecraftCompat.createResourceKey(Registries.DIMENSION, encoded);
    }

    /**
     * Compares squared distances from each entry to the destination projected into this dimension.
     * An entry that cannot be measured loses. The prior entry wins only when it is lower by more
     * than 16. Example: latest at 100 and prior at 90 gives 106 < 100 false, so latest stays; a
     * prior at 80 gives 96 < 100, so prior wins.
     */
    private Integer chooseInterdimensionalBacktrackNodeId(
        ResourceKey<Level> playerDimension,
        int latestEntryNodeId,
        int priorEntryNodeId
    )
    {
        BlockPos destinationPos = destinationState.getDestinationPos();
        ResourceKey<Level> destinationDimension = destinationState.getDimensionId();
        if (destinationPos == null || destinationDimension == null)
        {
            return null;
        }

        BlockPos projectedDestinationPos = DimensionCoordinateMapper.mapBlockPosToDimension(
            destinationPos,
            destinationDimension,
            playerDimension
        );
        if (projectedDestinationPos == null)
        {
            return null;
        }

        double latestDistanceSqr = computeEntryNodeDistanceToPosSqr(latestEntryNodeId, playerDimension, projectedDestinationPos);
        double priorDistanceSqr = computeEntryNodeDistanceToPosSqr(priorEntryNodeId, playerDimension, projectedDestinationPos);
        boolean latestValid = Double.isFinite(latestDistanceSqr);
        boolean priorValid = Double.isFinite(priorDistanceSqr);

        if (latestValid && !priorValid)
        {
            return latestEntryNodeId;
        }
        if (priorValid && !latestValid)
        {
            return priorEntryNodeId;
        }
        if (!latestValid && !priorValid)
        {
            return null;
        }

        double switchHysteresisSqr = INTERDIMENSIONAL_BACKTRACK_SWITCH_HYSTERESIS_BLOCKS * INTERDIMENSIONAL_BACKTRACK_SWITCH_HYSTERESIS_BLOCKS;
        if (priorDistanceSqr + switchHysteresisSqr < latestDistanceSqr)
        {
            return priorEntryNodeId;
        }

        return latestEntryNodeId;
    }

    private double computeEntryNodeDistanceToPosSqr(int entryNodeId, ResourceKey<Level> expectedDimension, BlockPos targetPos)
    {
        if (entryNodeId == RouteGraph.NO_NODE_ID || targetPos == null)
        {
            return Double.POSITIVE_INFINITY;
        }

        RouteNode node = routeGraph.getNode(entryNodeId);
        if (node == null)
        {
            return Double.POSITIVE_INFINITY;
        }

        if (expectedDimension != null && !expectedDimension.equals(node.getDimensionId()))
        {
            return Double.POSITIVE_INFINITY;
        }

        return node.distanceToSqr(Vec3.atCenterOf(targetPos));
    }

    /**
     * True when this dimension has no valid entry node yet.
     */
    private boolean shouldBootstrapEntryCapture(ResourceKey<Level> playerDimension)
    {
        if (playerDimension == null)
        {
            return false;
        }

        return getValidInterdimensionalEntryNodeId(interdimensionalEntryNodeByDimension, playerDimension) == null;
    }

    /**
     * Marks persistence dirty only when the stored value actually changes.
     */
    private void putInterdimensionalEntryNode(Map<ResourceKey<Level>, Integer> targetMap, ResourceKey<Level> dimension, int nodeId)
    {
        if (targetMap == null || dimension == null || nodeId == RouteGraph.NO_NODE_ID)
        {
            return;
        }

        Integer previousNodeId = targetMap.put(dimension, nodeId);
        if (!Objects.equals(previousNodeId, nodeId))
        {
            markPersistenceDirty();
        }
    }

    private void removeInterdimensionalEntryNode(Map<ResourceKey<Level>, Integer> targetMap, ResourceKey<Level> dimension)
    {
        if (targetMap == null || dimension == null)
        {
            return;
        }

        if (targetMap.remove(dimension) != null)
        {
            markPersistenceDirty();
        }
    }

    private void resetInterdimensionalReturnState()
    {
        interdimensionalEntryNodeByDimension.clear();
        priorInterdimensionalEntryNodeByDimension.clear();
        pendingEntryCaptureDimensions.clear();
        lastSolveDimension = null;
    }

    private void clearTransientRuntimeState()
    {
        clearTransientRuntimeState(true);
    }

    /**
     * Drops all derived runtime state but keeps the destination and the graph. With false, the
     * entry maps and pending captures stay and only the last solve dimension is cleared.
     */
    private void clearTransientRuntimeState(boolean resetInterdimensionalState)
    {
        routeRecorder.reset();
        routeSolver.invalidate();
        lastSolveResult = RouteSolver.SolveResult.noPath();
        activeSolvedNodeIds = List.of();
        clearSolvedPathStabilityState();
        clearSolveRefinementState();
        beaconGuidance = null;
        clearTeleportGapGuideLock();
        clearLastSolvePlayerSample();
        clearTeleportMaterializedNodeProtections();
        resetModeStabilityTracking();
        if (resetInterdimensionalState)
        {
            resetInterdimensionalReturnState();
        }
        else
        {
            lastSolveDimension = null;
        }
        resetSimplifierWindow();
    }

    /**
     * Clears the destination and the graph, then all transient state including the entry maps.
     */
    private void clearAllRouteData()
    {
        destinationState.clear();
        destinationAutoDisableArmed = false;
        routeGraph.reset();
        clearTransientRuntimeState();
    }

    /**
     * Transient state is cleared, but while a destination is active the entry maps survive. The
     * old dimension becomes lastSolveDimension, so the next solve tick detects a change against
     * it. The nearest node is looked up again only in the destination's dimension.
     */
    private void handleClientPlayerClone(ResourceKey<Level> oldPlayerDimension, LocalPlayer newPlayer)
    {
        clearTransientRuntimeState(!destinationState.isActive());
        if (!destinationState.isActive())
        {
            return;
        }

        if (oldPlayerDimension != null)
        {
            lastSolveDimension = oldPlayerDimension;
        }

        if (newPlayer == null || !destinationState.isSameDimension(newPlayer.level().dimension()))
        {
            destinationState.setNearestNodeId(DestinationState.NO_NODE_ID);
            routeGraph.setCurrentNodeId(RouteGraph.NO_NODE_ID);
            return;
        }

        int nearestNodeId = routeGraph.findNearestNodeId(
            newPlayer.level().dimension(),
            newPlayer.position(),
            ReTraceConfig.get().maxMarkerRenderDistanceBlocks()
        );
        destinationState.setNearestNodeId(nearestNodeId);
        routeGraph.setCurrentNodeId(nearestNodeId);
    }

    /**
     * Only the refinement state and the worker thread are dropped on logout. Route data stays in
     * memory.
     */
    private void handleClientLoggingOut()
    {
        clearSolveRefinementState();
        shutdownSolvePathRefinementExecutor();
    }

    /**
     * Protects the destination, current and last committed nodes, the raw path, both kinds of
     * entry node, and nodes in the player's dimension within the keep radius. Unprotected nodes
     * are removed in ascending id order until at most 9,000 remain. Example: a render distance of
     * 64 gives a keep radius of max(160, 128) = 160.
     */
    private void pruneGraphIfOversized(LocalPlayer player)
    {
        if (routeGraph.getNodeCount() <= HARD_MAX_GRAPH_NODE_COUNT)
        {
            return;
        }

        Set<Integer> protectedNodeIds = new HashSet<>();
        protectedNodeIds.add(routeGraph.getDestinationNodeId());
        protectedNodeIds.add(routeGraph.getCurrentNodeId());
        protectedNodeIds.add(routeGraph.getLastCommittedNodeId());
        protectedNodeIds.addAll(lastSolveResult.nodeIds());
        collectProtectedInterdimensionalEntryNodeIds(protectedNodeIds, interdimensionalEntryNodeByDimension);
        collectProtectedInterdimensionalEntryNodeIds(protectedNodeIds, priorInterdimensionalEntryNodeByDimension);
        // Drops the sentinel added by any of the lookups above that had no node.
        protectedNodeIds.remove(RouteGraph.NO_NODE_ID);

        double keepRadius = Math.max(
            HARD_PRUNE_KEEP_RADIUS_FLOOR_BLOCKS,
            ReTraceConfig.get().maxMarkerRenderDistanceBlocks() * 2.0D
        );
        double keepRadiusSqr = keepRadius * keepRadius;
        for (RouteNode node : routeGraph.getNodesView())
        {
            if (!node.getDimensionId().equals(player.level().dimension()))
            {
                continue;
            }

            if (node.distanceToSqr(player.position()) <= keepRadiusSqr)
            {
                protectedNodeIds.add(node.getId());
            }
        }

        List<RouteNode> sortedNodes = new ArrayList<>(routeGraph.getNodesView());
        sortedNodes.sort(Comparator.comparingInt(RouteNode::getId));

        int removedCount = 0;
        for (RouteNode node : sortedNodes)
        {
            if (routeGraph.getNodeCount() <= HARD_PRUNE_TARGET_NODE_COUNT)
            {
                break;
            }

            if (protectedNodeIds.contains(node.getId()))
            {
                continue;
            }

            if (routeGraph.removeNode(node.getId()))
            {
                removedCount++;
            }
        }

        if (removedCount <= 0)
        {
            return;
        }

        // Any removal invalidates derived state, so all transient state is cleared, including the
        // entry maps, and the destination node is looked up again.
        clearTransientRuntimeState();
        syncDestinationNodeId();
        markPersistenceDirty();
    }

    /**
     * Direction hints toward the destination projected into the player's dimension. Example: a
     * destination straight along +z gives atan2 = 90 degrees and a yaw of 0, which faces +z in
     * Minecraft. The target pitch is negative for a destination above the player, matching
     * Minecraft's convention that looking up is negative pitch.
     */
    private BeaconGuidance computeBeaconGuidance(LocalPlayer player, BlockPos destinationPos, ResourceKey<Level> destinationDimension)
    {
        if (player == null || destinationPos == null)
        {
            return null;
        }

        BlockPos mappedDestinationPos = DimensionCoordinateMapper.mapBlockPosToDimension(
            destinationPos,
            destinationDimension,
            player.level().dimension()
        );

        Vec3 playerPos = player.position();
        Vec3 destinationCenter = Vec3.atCenterOf(mappedDestinationPos);
        Vec3 delta = destinationCenter.subtract(playerPos);
        double horizontalDistance = Math.sqrt((delta.x * delta.x) + (delta.z * delta.z));
        double distance = delta.length();

        float targetYaw = (float) (Math.toDegrees(Math.atan2(delta.z, delta.x)) - 90.0D);
        float yawDelta = Mth.wrapDegrees(targetYaw - player.getYRot());

        float targetPitch = (float) -Math.toDegrees(Math.atan2(delta.y, horizontalDistance));
        float pitchDelta = Mth.wrapDegrees(targetPitch - player.getXRot());

        return new BeaconGuidance(distance, horizontalDistance, yawDelta, pitchDelta);
    }

    /**
     * Distances are in blocks. The angle deltas are in degrees, wrapped into the range -180 to
     * 180.
     */
    public record BeaconGuidance(
        double distanceBlocks,
        double horizontalDistanceBlocks,
        float yawDeltaDegrees,
        float pitchDeltaDegrees
    )
    {
    }

    private static String getModeTranslationKey(DestinationState.Mode mode)
    {
        if (mode == DestinationState.Mode.RECORDED_ROUTE)
        {
            return "status.retrace.value.mode.recorded_route";
        }

        return "status.retrace.value.mode.beacon_only";
    }

    /**
     * From beacon-only mode, 4 consecutive ticks with a path are needed. From recorded route, 2
     * consecutive ticks without one. A path that flickers on and off every tick resets the no-path
     * counter each time, so recorded-route mode holds.
     */
    private DestinationState.Mode resolveModeWithStability(DestinationState.Mode currentMode, boolean hasRecordedRoute)
    {
        if (hasRecordedRoute)
        {
            consecutiveSolveHasPathTicks++;
            consecutiveSolveNoPathTicks = 0;
        }
        else
        {
            consecutiveSolveNoPathTicks++;
            consecutiveSolveHasPathTicks = 0;
        }

        if (currentMode == DestinationState.Mode.BEACON_ONLY)
        {
            if (hasRecordedRoute && consecutiveSolveHasPathTicks >= ROUTE_AVAILABLE_STABILITY_TICKS)
            {
                return DestinationState.Mode.RECORDED_ROUTE;
            }

            return DestinationState.Mode.BEACON_ONLY;
        }

        if (!hasRecordedRoute && consecutiveSolveNoPathTicks >= ROUTE_UNAVAILABLE_STABILITY_TICKS)
        {
            return DestinationState.Mode.BEACON_ONLY;
        }

        return DestinationState.Mode.RECORDED_ROUTE;
    }

    private void resetModeStabilityTracking()
    {
        consecutiveSolveHasPathTicks = 0;
        consecutiveSolveNoPathTicks = 0;
    }

    private void markPersistenceDirty()
    {
        persistenceDirty = true;
    }

    private static LocalPlayer getLocalPlayer()
    {
        return Minecraft.getInstance().player;
    }

    /**
     * A non-positional UI sound. Nothing plays when there is no player or no sound manager.
     */
    private static void playFeedbackTone(float pitch)
    {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getSoundManager() == null)
        {
            return;
        }

        minecraft.getSoundManager().play(
            SimpleSoundInstance.forUI(
                SoundEvents.NOTE_BLOCK_PLING.value(),
                pitch,
                FEEDBACK_VOLUME
            )
        );
    }

    private static void playRouteCompletionSound()
    {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getSoundManager() == null)
        {
            return;
        }

        minecraft.getSoundManager().play(
            SimpleSoundInstance.forUI(
                SoundEvents.PLAYER_LEVELUP,
                ROUTE_COMPLETE_SOUND_PITCH,
                ROUTE_COMPLETE_SOUND_VOLUME
            )
        );
    }

    /**
     * Identifies a refinement request. A result is used only for the same dimension, graph version
     * and raw path hash and size.
     */
    private record RefineRequestKey(
        ResourceKey<Level> dimension,
        long graphVersion,
        int solveHash,
        int solveSize
    )
    {
    }

    private record RefinementPoint(int nodeId, Vec3 position)
    {
    }

    private record RefinedSolvePath(RefineRequestKey key, List<Integer> nodeIds)
    {
    }

    private record TeleportGapSegment(int fromNodeId, int toNodeId)
    {
    }

    /**
     * The candidate edge, the point on it closest to the player, and its score, where lower is
     * better.
     */
    private record TeleportMaterializationCandidate(int fromNodeId, int toNodeId, Vec3 closestPoint, double followDistanceScore)
    {
    }
}
