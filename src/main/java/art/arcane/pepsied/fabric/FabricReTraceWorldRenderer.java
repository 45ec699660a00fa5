/*
 * Draws route guidance into the world each frame at the end of the main world pass. It draws lines
 * between solved route nodes, spaced markers along them, a next-node marker and a destination
 * marker, and, for beacon-only destinations or teleport gaps, a straight guide toward a target
 * block. Each frame, render checks the client level, player and destination state, derives sizes,
 * alphas and a clock from config, updates the static fancy-orb state, then calls renderRoutePass.
 * That pass fans out to segment, guide and marker helpers, which all end in renderMarkerVisual or
 * renderConnectionSegment. With fancy orbs on, markers become camera-facing experience-orb quads
 * identified by hashed marker indices. Those indices key the shared maps of collected breadcrumbs
 * and smoothed beacon positions, which persist between frames and are cleared when the route,
 * destination or beacon target changes.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.ReTraceConstants.ConfigDefaults;
import art.arcane.pepsied.client.DestinationState;
import art.arcane.pepsied.route.RouteGraph;
import art.arcane.pepsied.route.RouteManager;
import art.arcane.pepsied.route.RouteNode;
import art.arcane.pepsied.util.DimensionCoordinateMapper;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Static-only holder: the private constructor blocks instances, and all state that outlives a
 * frame sits in the static fields below.
 */
public final class FabricReTraceWorldRenderer {
    /**
     * Per-frame caps. The 200 route breadcrumbs are shared by all solved segments, and the 120
     * teleport-gap orbs by all gap segments; both count only markers that pass the render-distance
     * check. The 48 applies to beacon guide steps whether or not they render.
     */
    private static final int MAX_ROUTE_MARKERS = 200;
    private static final int MAX_BEACON_GUIDE_MARKERS = 48;
    private static final int MAX_FANCY_TELEPORT_GAP_MARKERS = 120;
    /**
     * Each sphere marker is three circles of 16 straight pieces, so 48 line segments per sphere.
     */
    private static final int SPHERE_MARKER_SEGMENTS = 16;

    /**
     * Passed as both lightmap coordinates of every orb vertex, so orb brightness stays fixed and
     * does not follow the light at the orb's position.
     */
    private static final int FANCY_ORB_LIGHT = 240;
    /**
     * The pickup sound plays only when the running count of collected orbs reaches a multiple of
     * this value; with 2, every second orb is heard.
     */
    private static final int FANCY_PICKUP_SOUND_PLAY_EVERY_N_ORBS = 2;
    /**
     * Regular marker indices keep the low 30 bits, giving 1 to 0x3FFFFFFF because zero is
     * replaced. Teleport-gap indices set bit 30 over 30 masked bits, giving 0x40000000 to
     * 0x7FFFFFFF. The two ranges never overlap, and every index is non-negative, which
     * isFancyBreadcrumbOrbCollected relies on.
     */
    private static final int REGULAR_FANCY_MARKER_MASK = 0x3FFFFFFF;
    private static final int TELEPORT_GAP_FANCY_MARKER_PREFIX = 0x40000000;
    private static final int TELEPORT_GAP_FANCY_MARKER_MASK = 0x3FFFFFFF;
    /**
     * Role codes are mixed into the hash so one node or block position yields different indices
     * for different uses. A role code is also the fallback index when a hash masks to zero.
     */
    private static final int FANCY_MARKER_ROLE_ROUTE_SEGMENT = 0x11;
    private static final int FANCY_MARKER_ROLE_NEXT_NODE = 0x22;
    private static final int FANCY_MARKER_ROLE_DESTINATION = 0x33;
    private static final int FANCY_MARKER_ROLE_BEACON_GUIDE = 0x55;
    private static final int FANCY_MARKER_ROLE_TELEPORT_GAP_GUIDE = 0x66;
    /**
     * Beacon guide orbs stop this many blocks from the guide origin however far away the target
     * is; the guide line and the target marker still reach the target.
     */
    private static final double BEACON_GUIDE_MAX_DISTANCE_BLOCKS = 36.0;
    /**
     * Orbs are drawn this far above their marker point. The collection check lifts the orb center
     * by the same amount, so pickup distance is measured from where the orb appears.
     */
    private static final double FANCY_ORB_CENTER_LIFT_BLOCKS = 0.45;
    /**
     * Minimum time between two played pickup sounds; events that arrive sooner stay queued.
     */
    private static final double FANCY_PICKUP_SOUND_COOLDOWN_SECONDS = 0.06;
    /**
     * Easing rates apply per 20 Hz tick. Beacon orb centers move 35% of the way per tick and
     * ignore moves within 0.015 blocks. The guide origin follows the player at 16% per tick and
     * jumps straight to the player when more than 8 blocks behind.
     */
    private static final double FANCY_BEACON_POSITION_CORRECTION_RATE = 0.35;
    private static final double FANCY_BEACON_POSITION_DEADZONE_BLOCKS = 0.015;
    private static final double FANCY_BEACON_GUIDE_ORIGIN_CORRECTION_RATE = 0.16;
    private static final double FANCY_BEACON_GUIDE_ORIGIN_SNAP_DISTANCE_BLOCKS = 8.0;

    /**
     * Line and marker colors are RGB channels in 0 to 1.
     */
    private static final float ROUTE_LINE_RED = 0.24f;
    private static final float ROUTE_LINE_GREEN = 0.78f;
    private static final float ROUTE_LINE_BLUE = 1.0f;

    private static final float ROUTE_MARKER_RED = 0.25f;
    private static final float ROUTE_MARKER_GREEN = 0.82f;
    private static final float ROUTE_MARKER_BLUE = 1.0f;

    private static final float NEXT_NODE_RED = 0.95f;
    private static final float NEXT_NODE_GREEN = 0.95f;
    private static final float NEXT_NODE_BLUE = 0.20f;

    private static final float DESTINATION_RED = 0.20f;
    private static final float DESTINATION_GREEN = 1.0f;
    private static final float DESTINATION_BLUE = 0.30f;

    /**
     * Used for teleport-gap lines and for both the standard markers and the fancy orbs placed
     * along gaps.
     */
    private static final float TELEPORT_GAP_LINE_RED = 1.0f;
    private static final float TELEPORT_GAP_LINE_GREEN = 0.62f;
    private static final float TELEPORT_GAP_LINE_BLUE = 0.15f;

    /**
     * The orb texture; renderFancyOrbMarker reads it as a 4 by 4 grid of animation frames.
     */
    private static final Identifier EXPERIENCE_ORB_TEXTURE = Identifier.fromNamespaceAndPath(
            "minecraft",
            "textures/entity/experience/experience_orb.png"
    );

    /**
     * One translucent render type for all orbs, so a frame's orbs go into a single buffer that
     * render flushes with endBatch.
     */
    private static final RenderType FANCY_ORB_RENDER_TYPE = RenderTypes.entityTranslucent(EXPERIENCE_ORB_TEXTURE);

    /**
     * Maps each collected breadcrumb's marker index to its distance along the solved path. A
     * present key hides the orb and stops it being collected again. The stored distance lets
     * rearmCollectedFancyBreadcrumbs bring the orb back once it lies far enough ahead of the
     * player.
     */
    private static final Map<Integer, Double> FANCY_LOGICALLY_COLLECTED_ORB_DISTANCES = new HashMap<>();
    /**
     * Smoothed position per beacon marker index, kept across frames so beacon orbs glide instead
     * of jumping. Cleared when the beacon target changes or no fancy beacon target is active.
     */
    private static final Map<Integer, SmoothedBeaconOrbPosition> FANCY_BEACON_ORB_POSITIONS = new HashMap<>();
    private static final FancyPickupSoundController FANCY_PICKUP_SOUND_CONTROLLER = new FancyPickupSoundController();
    private static final BeaconGuideOriginSmoother FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER = new BeaconGuideOriginSmoother();
    /**
     * Snapshot of the route and destination that the collected-orb map belongs to.
     * syncFancyCollectionRouteSnapshot compares it every frame and wipes the collected orbs when
     * any part differs. Long.MIN_VALUE is the version stored after a reset.
     */
    private static long fancyCollectionGraphVersion = Long.MIN_VALUE;
    private static int fancyCollectionSolvedPathHash;
    private static int fancyCollectionSolvedPathSize;
    private static BlockPos fancyCollectionDestinationPos;
    private static ResourceKey<Level> fancyCollectionDestinationDimension;
    private static DestinationState.Mode fancyCollectionMode;
    /**
     * The beacon target that the smoothed beacon state belongs to; a different target clears that
     * state.
     */
    private static BlockPos fancyBeaconMappedDestinationPos;

    private FabricReTraceWorldRenderer() {
    }

    /**
     * Adds render as a listener for Fabric's end-of-main-pass world event. Each call adds another
     * listener, so it belongs in one-time client setup.
     */
    public static void register() {
        WorldRenderEvents.END_MAIN.register(FabricReTraceWorldRenderer::render);
    }

    /**
     * Per-frame entry point, where the order of steps matters. Beacon and collection state are
     * synced before anything is drawn, so orbs drawn this frame reflect this frame's pickups and
     * targets. The pose is then shifted by the negated camera position, because every helper emits
     * absolute world coordinates.
     */
    private static void render(WorldRenderContext context) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        LocalPlayer player = minecraft.player;
        PoseStack poseStack = context.matrices();
        Camera camera = minecraft.gameRenderer.getMainCamera();
        // With no level, player, pose stack or camera nothing can be drawn. Both kinds of fancy
        // state are dropped so old pickups and smoothed positions do not reappear later.
        if (level == null || player == null || poseStack == null || camera == null) {
            clearFancyBreadcrumbCollectionState();
            clearFancyBeaconVisualState();
            return;
        }

        RouteManager routeManager = RouteManager.getInstance();
        DestinationState destinationState = routeManager.getDestinationState();
        // An inactive or hidden destination also resets the fancy state, so showing it again
        // starts with every orb uncollected.
        if (!destinationState.isActive() || !destinationState.isVisible()) {
            clearFancyBreadcrumbCollectionState();
            clearFancyBeaconVisualState();
            return;
        }

        // Buffers requested from this source collect vertices until endBatch draws them at the end
        // of render.
        MultiBufferSource.BufferSource bufferSource = minecraft.renderBuffers().bufferSource();
        Vec3 cameraPosition = camera.position();
        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Interpolated with the frame's partial tick, so distance checks, collection and guide
        // origins follow the drawn player rather than the last tick position.
        Vec3 playerPosition = player.getPosition(partialTick);
        ResourceKey<Level> playerDimension = level.dimension();

        // Holding the toggle key fades markers and lines out towards the hold-to-clear threshold.
        float markerAlpha = getMarkerAlpha() * routeManager.getHoldToClearVisualFadeAlpha();
        float routeLineAlpha = getRouteLineAlpha() * routeManager.getHoldToClearVisualFadeAlpha();
        float breadcrumbHalfSize = getBreadcrumbHalfSize();
        // Next-node and destination sizes are multiples of the breadcrumb half size; for example,
        // half size 0.25 with a multiplier of 2 gives 0.5.
        float nextNodeHalfSize = breadcrumbHalfSize * getFancyNextNodeSizeMultiplier();
        float destinationHalfSize = breadcrumbHalfSize * getFancyDestinationSizeMultiplier();
        boolean fancyEnabled = FabricReTraceClientConfig.fancyOrbsEnabled();
        // Standard markers and route lines are drawn when fancy orbs are off, or alongside the
        // orbs when dual render is on. With fancy on and dual render off, only orbs appear.
        boolean renderStandardMarkers = !fancyEnabled || getFancyDualRenderEnabled();
        boolean renderStandardLines = !fancyEnabled || getFancyDualRenderEnabled();

        String markerShape = FabricReTraceClientConfig.markerShape();
        double maxMarkerRenderDistance = FabricReTraceClientConfig.maxMarkerRenderDistanceBlocks();
        // Distances are compared squared so no square root is needed per marker; for example, 64
        // blocks becomes 4096.
        double maxMarkerRenderDistanceSquared = maxMarkerRenderDistance * maxMarkerRenderDistance;

        // Game ticks run at 20 per second, so adding the partial tick and dividing by 20 gives a
        // smooth clock in seconds; tick 1000 at partial 0.5 is 50.025 s. This clock drives swirl,
        // color cycling, smoothing and the sound cooldown.
        double timeSeconds = ((double) level.getGameTime() + partialTick) / 20.0;
        // Null unless the destination is beacon-only; otherwise the destination block mapped into
        // the player's dimension.
        BlockPos mappedBeaconDestinationPos = resolveBeaconDestinationPos(destinationState, playerDimension);
        // A lock target reported by RouteManager wins. Otherwise this is the end of the first
        // solved segment when that segment is an active teleport gap in this dimension, else null.
        BlockPos teleportGapGuideTarget = resolveActiveTeleportGapGuideTarget(routeManager, playerDimension);
        // Built once per frame. Color progress is the clock times the color change rate, and a
        // copy of the camera rotation is held so every orb quad this frame faces the same view.
        FancyRenderContext fancyRenderContext = new FancyRenderContext(
                fancyEnabled,
                timeSeconds,
                (float) (timeSeconds * getFancyColorChangeRate()),
                new Quaternionf(camera.rotation())
        );

        // Only one beacon target is smoothed at a time: the mapped destination in beacon-only
        // mode, otherwise a teleport-gap target, and none when fancy orbs are off.
        BlockPos activeFancyBeaconTarget = null;
        if (fancyEnabled) {
            if (destinationState.getMode() == DestinationState.Mode.BEACON_ONLY) {
                activeFancyBeaconTarget = mappedBeaconDestinationPos;
            } else if (teleportGapGuideTarget != null) {
                activeFancyBeaconTarget = teleportGapGuideTarget;
            }
        }
        if (activeFancyBeaconTarget != null) {
            // Keeps the smoothed state when the target is unchanged, and resets it when the target
            // differs.
            syncFancyBeaconVisualState(activeFancyBeaconTarget);
        } else {
            clearFancyBeaconVisualState();
        }

        // Collection applies only to recorded routes. It runs before drawing so orbs picked up
        // this frame are already hidden; queued pickup sounds are then played, subject to the
        // cooldown.
        if (fancyEnabled && destinationState.getMode() == DestinationState.Mode.RECORDED_ROUTE) {
            updateFancyBreadcrumbCollectionState(routeManager, destinationState, playerPosition, playerDimension, timeSeconds);
            drainFancyPickupSoundQueue(timeSeconds);
        } else {
            clearFancyBreadcrumbCollectionState();
        }

        // Translating by the negated camera position turns the absolute coordinates used below
        // into camera-relative ones; popPose undoes it after the batches are flushed.
        poseStack.pushPose();
        poseStack.translate(-cameraPosition.x, -cameraPosition.y, -cameraPosition.z);
        renderRoutePass(
                bufferSource,
                poseStack,
                routeManager,
                destinationState,
                playerPosition,
                playerDimension,
                markerShape,
                breadcrumbHalfSize,
                nextNodeHalfSize,
                destinationHalfSize,
                markerAlpha,
                routeLineAlpha,
                maxMarkerRenderDistanceSquared,
                teleportGapGuideTarget,
                fancyRenderContext,
                renderStandardMarkers,
                renderStandardLines
        );

        // The lines buffer is flushed first. The orb buffer is flushed only when fancy orbs are
        // on, because renderRoutePass requests it only then.
        bufferSource.endBatch(RenderTypes.lines());
        if (fancyEnabled) {
            bufferSource.endBatch(FANCY_ORB_RENDER_TYPE);
        }
        poseStack.popPose();
    }

    /**
     * Picks between the beacon-only path and the recorded-route path. The recorded route is drawn
     * in a fixed order: route lines, teleport-gap orbs, breadcrumbs and the next node, the
     * teleport-gap guide, then the destination marker. lineConsumer is null when standard lines
     * are off, and each helper checks it before drawing lines.
     */
    private static void renderRoutePass(
            MultiBufferSource.BufferSource bufferSource,
            PoseStack poseStack,
            RouteManager routeManager,
            DestinationState destinationState,
            Vec3 playerPosition,
            ResourceKey<Level> playerDimension,
            String markerShape,
            float breadcrumbHalfSize,
            float nextNodeHalfSize,
            float destinationHalfSize,
            float markerAlpha,
            float routeLineAlpha,
            double maxMarkerRenderDistanceSquared,
            BlockPos teleportGapGuideTarget,
            FancyRenderContext fancyRenderContext,
            boolean renderStandardMarkers,
            boolean renderStandardLines
    ) {
        VertexConsumer lineConsumer = renderStandardLines ? bufferSource.getBuffer(RenderTypes.lines()) : null;
        boolean fancyEnabled = fancyRenderContext.enabled();

        // Beacon-only mode makes two calls. The first draws standard lines and markers with no orb
        // buffer. The second draws fancy orbs with no line buffer and standard markers off, so
        // each buffer is filled by one call.
        if (destinationState.getMode() == DestinationState.Mode.BEACON_ONLY) {
            renderBeaconFallback(
                    lineConsumer,
                    null,
                    poseStack,
                    destinationState,
                    playerPosition,
                    playerDimension,
                    markerShape,
                    breadcrumbHalfSize,
                    destinationHalfSize,
                    markerAlpha,
                    routeLineAlpha,
                    maxMarkerRenderDistanceSquared,
                    fancyRenderContext,
                    renderStandardMarkers
            );
            // This second call runs the fancy guide-origin smoothing again with no time elapsed,
            // so it leaves the origin where the first call put it.
            if (fancyEnabled) {
                VertexConsumer orbConsumer = bufferSource.getBuffer(FANCY_ORB_RENDER_TYPE);
                renderBeaconFallback(
                        null,
                        orbConsumer,
                        poseStack,
                        destinationState,
                        playerPosition,
                        playerDimension,
                        markerShape,
                        breadcrumbHalfSize,
                        destinationHalfSize,
                        markerAlpha,
                        routeLineAlpha,
                        maxMarkerRenderDistanceSquared,
                        fancyRenderContext,
                        false
                );
            }
            return;
        }

        // Lines go first; they are skipped inside when the line buffer is null.
        renderSolvedRouteConnections(lineConsumer, poseStack, routeManager, playerDimension, routeLineAlpha);

        // Fetched only with fancy orbs on; a null orb buffer makes renderMarkerVisual skip orbs.
        VertexConsumer orbConsumer = fancyEnabled ? bufferSource.getBuffer(FANCY_ORB_RENDER_TYPE) : null;
        renderFancyTeleportGapMarkers(
                lineConsumer,
                orbConsumer,
                poseStack,
                routeManager,
                playerPosition,
                playerDimension,
                markerShape,
                breadcrumbHalfSize,
                markerAlpha,
                maxMarkerRenderDistanceSquared,
                fancyRenderContext,
                renderStandardMarkers
        );
        renderSolvedRouteMarkers(
                lineConsumer,
                orbConsumer,
                poseStack,
                routeManager,
                playerPosition,
                playerDimension,
                markerShape,
                breadcrumbHalfSize,
                nextNodeHalfSize,
                markerAlpha,
                maxMarkerRenderDistanceSquared,
                fancyRenderContext,
                renderStandardMarkers
        );

        // The teleport-gap guide reuses the beacon guide drawing, and passes the next-node size
        // for the marker at the gap target.
        if (teleportGapGuideTarget != null) {
            renderBeaconGuideFallback(
                    lineConsumer,
                    orbConsumer,
                    poseStack,
                    teleportGapGuideTarget,
                    playerPosition,
                    markerShape,
                    breadcrumbHalfSize,
                    nextNodeHalfSize,
                    markerAlpha,
                    routeLineAlpha,
                    maxMarkerRenderDistanceSquared,
                    fancyRenderContext,
                    renderStandardMarkers
            );
        }

        // Drawn last, after breadcrumbs and guides, in the destination color.
        renderRecordedRouteDestinationMarker(
                lineConsumer,
                orbConsumer,
                poseStack,
                routeManager,
                destinationState,
                playerPosition,
                playerDimension,
                markerShape,
                destinationHalfSize,
                markerAlpha,
                maxMarkerRenderDistanceSquared,
                fancyRenderContext,
                renderStandardMarkers
        );
    }

    /**
     * Draws one line per consecutive pair of solved nodes. Pairs with a missing node or a node
     * outside the player's dimension are skipped. Active teleport-gap pairs take the gap color
     * instead of the route color.
     */
    private static void renderSolvedRouteConnections(
            VertexConsumer lineConsumer,
            PoseStack poseStack,
            RouteManager routeManager,
            ResourceKey<Level> playerDimension,
            float routeLineAlpha
    ) {
        if (lineConsumer == null) {
            return;
        }

        RouteGraph routeGraph = routeManager.getRouteGraph();
        List<Integer> solvedNodeIds = routeManager.getSolvedNodeIds();
        // At least two ids are needed to form one segment.
        if (routeGraph == null || solvedNodeIds == null || solvedNodeIds.size() < 2) {
            return;
        }

        // Stops one short of the end so each index pairs with its successor.
        for (int index = 0; index < solvedNodeIds.size() - 1; index++) {
            int fromNodeId = solvedNodeIds.get(index);
            int toNodeId = solvedNodeIds.get(index + 1);
            RouteNode fromNode = routeGraph.getNode(fromNodeId);
            RouteNode toNode = routeGraph.getNode(toNodeId);
            if (fromNode == null || toNode == null) {
                continue;
            }
            if (!playerDimension.equals(fromNode.getDimensionId()) || !playerDimension.equals(toNode.getDimensionId())) {
                continue;
            }

            boolean teleportGapSegment = routeManager.isActiveTeleportGapSegment(fromNodeId, toNodeId);
            float red = teleportGapSegment ? TELEPORT_GAP_LINE_RED : ROUTE_LINE_RED;
            float green = teleportGapSegment ? TELEPORT_GAP_LINE_GREEN : ROUTE_LINE_GREEN;
            float blue = teleportGapSegment ? TELEPORT_GAP_LINE_BLUE : ROUTE_LINE_BLUE;
            renderConnectionSegment(
                    lineConsumer,
                    poseStack,
                    fromNode.getCenter(),
                    toNode.getCenter(),
                    red,
                    green,
                    blue,
                    routeLineAlpha
            );
        }
    }

    /**
     * Spreads breadcrumbs along each drawable solved segment, then adds a larger marker on the
     * next node. Active teleport gaps are skipped; only the fancy gap pass places markers on them.
     * The 200 budget is shared by all segments and counts only markers within render distance, so
     * the loop ends early once the budget is used up.
     */
    private static void renderSolvedRouteMarkers(
            VertexConsumer lineConsumer,
            VertexConsumer orbConsumer,
            PoseStack poseStack,
            RouteManager routeManager,
            Vec3 playerPosition,
            ResourceKey<Level> playerDimension,
            String markerShape,
            float breadcrumbHalfSize,
            float nextNodeHalfSize,
            float markerAlpha,
            double maxMarkerRenderDistanceSquared,
            FancyRenderContext fancyRenderContext,
            boolean renderStandardMarkers
    ) {
        RouteGraph routeGraph = routeManager.getRouteGraph();
        List<Integer> solvedNodeIds = routeManager.getSolvedNodeIds();
        if (routeGraph == null || solvedNodeIds == null || solvedNodeIds.isEmpty()) {
            return;
        }

        // Fancy spacing allows down to 0.25 blocks; standard markers are at least 0.75 blocks
        // apart.
        double spacing = fancyRenderContext.enabled()
                ? getFancyBreadcrumbSpacingBlocks()
                : Math.max(0.75, FabricReTraceClientConfig.markerSpacingBlocks());
        int renderedMarkers = 0;
        for (int index = 0; index < solvedNodeIds.size() - 1 && renderedMarkers < MAX_ROUTE_MARKERS; index++) {
            int fromNodeId = solvedNodeIds.get(index);
            int toNodeId = solvedNodeIds.get(index + 1);
            RouteNode fromNode = routeGraph.getNode(fromNodeId);
            RouteNode toNode = routeGraph.getNode(toNodeId);
            if (fromNode == null || toNode == null) {
                continue;
            }
            if (!playerDimension.equals(fromNode.getDimensionId()) || !playerDimension.equals(toNode.getDimensionId())) {
                continue;
            }
            if (routeManager.isActiveTeleportGapSegment(fromNodeId, toNodeId)) {
                continue;
            }

            // Passes the remaining budget so one long segment cannot overshoot the shared cap.
            renderedMarkers += renderSegmentMarkers(
                    lineConsumer,
                    orbConsumer,
                    poseStack,
                    playerPosition,
                    fromNode.getCenter(),
                    toNode.getCenter(),
                    spacing,
                    maxMarkerRenderDistanceSquared,
                    MAX_ROUTE_MARKERS - renderedMarkers,
                    markerShape,
                    breadcrumbHalfSize,
                    ROUTE_MARKER_RED,
                    ROUTE_MARKER_GREEN,
                    ROUTE_MARKER_BLUE,
                    markerAlpha,
                    fancyRenderContext,
                    renderStandardMarkers,
                    fromNodeId,
                    toNodeId,
                    OrbVisualKind.ROUTE
            );
        }

        // The next node is the second solved id, or the only id on a one-node path. A one-node
        // path skips the loop above but still gets this marker.
        int nextNodeId = solvedNodeIds.size() > 1 ? solvedNodeIds.get(1) : solvedNodeIds.get(0);
        RouteNode nextNode = routeGraph.getNode(nextNodeId);
        // The next-node marker ignores the breadcrumb budget and is limited only by dimension and
        // render distance.
        if (nextNode == null || !playerDimension.equals(nextNode.getDimensionId())) {
            return;
        }

        renderMarkerVisual(
                lineConsumer,
                orbConsumer,
                poseStack,
                playerPosition,
                nextNode.getCenter(),
                maxMarkerRenderDistanceSquared,
                markerShape,
                nextNodeHalfSize,
                NEXT_NODE_RED,
                NEXT_NODE_GREEN,
                NEXT_NODE_BLUE,
                markerAlpha,
                fancyRenderContext,
                renderStandardMarkers,
                computeNodeFancyMarkerIndex(nextNodeId, FANCY_MARKER_ROLE_NEXT_NODE),
                OrbVisualKind.ROUTE
        );
    }

    /**
     * Resolves the beacon destination in the player's dimension and draws a guide to it. Outside
     * beacon-only mode, or with no destination position, nothing is drawn.
     */
    private static void renderBeaconFallback(
            VertexConsumer lineConsumer,
            VertexConsumer orbConsumer,
            PoseStack poseStack,
            DestinationState destinationState,
            Vec3 playerPosition,
            ResourceKey<Level> playerDimension,
            String markerShape,
            float breadcrumbHalfSize,
            float destinationHalfSize,
            float markerAlpha,
            float routeLineAlpha,
            double maxMarkerRenderDistanceSquared,
            FancyRenderContext fancyRenderContext,
            boolean renderStandardMarkers
    ) {
        BlockPos mappedDestinationPos = resolveBeaconDestinationPos(destinationState, playerDimension);
        if (mappedDestinationPos == null) {
            return;
        }

        renderBeaconGuideFallback(
                lineConsumer,
                orbConsumer,
                poseStack,
                mappedDestinationPos,
                playerPosition,
                markerShape,
                breadcrumbHalfSize,
                destinationHalfSize,
                markerAlpha,
                routeLineAlpha,
                maxMarkerRenderDistanceSquared,
                fancyRenderContext,
                renderStandardMarkers
        );
    }

    /**
     * Draws a straight guide from the player toward a target block. It adds a line to the block
     * center, evenly spaced markers over at most the first 36 blocks, a fallback marker when none
     * of those rendered, and a marker at the target itself. With fancy orbs on, the guide starts
     * at the smoothed origin rather than the player, so it trails the player briefly.
     */
    private static void renderBeaconGuideFallback(
            VertexConsumer lineConsumer,
            VertexConsumer orbConsumer,
            PoseStack poseStack,
            BlockPos mappedDestinationPos,
            Vec3 playerPosition,
            String markerShape,
            float breadcrumbHalfSize,
            float destinationHalfSize,
            float markerAlpha,
            float routeLineAlpha,
            double maxMarkerRenderDistanceSquared,
            FancyRenderContext fancyRenderContext,
            boolean renderStandardMarkers
    ) {
        Vec3 guideOrigin = fancyRenderContext.enabled()
                ? smoothFancyBeaconGuideOrigin(playerPosition, fancyRenderContext.timeSeconds())
                : playerPosition;
        // atCenterOf aims at the middle of the block, half a block in on each axis.
        Vec3 destinationCenter = Vec3.atCenterOf(mappedDestinationPos);
        Vec3 delta = destinationCenter.subtract(guideOrigin);
        double distance = delta.length();
        // At the target center there is no direction to normalize, so nothing is drawn.
        if (distance <= 1.0E-6) {
            return;
        }

        float beaconRed = getFancyBeaconRed();
        float beaconGreen = getFancyBeaconGreen();
        float beaconBlue = getFancyBeaconBlue();
        if (lineConsumer != null) {
            renderConnectionSegment(
                    lineConsumer,
                    poseStack,
                    guideOrigin,
                    destinationCenter,
                    beaconRed,
                    beaconGreen,
                    beaconBlue,
                    routeLineAlpha
            );
        }

        // Unit vector toward the target.
        Vec3 direction = delta.scale(1.0 / distance);
        // Guide spacing is the breadcrumb spacing times the beacon multiplier, and never less than
        // 1 block.
        double spacing = Math.max(1.0, getFancyBreadcrumbSpacingBlocks() * getFancyBeaconGuideSpacingMultiplier());
        double guideDistance = Math.min(distance, BEACON_GUIDE_MAX_DISTANCE_BLOCKS);
        // Counts how many steps fit in the capped distance; the tiny addition keeps an exact
        // multiple from being lost to rounding. For example, a 100-block distance with spacing 3
        // caps to 36 and gives 12 steps, at 3, 6, and so on up to 36 blocks. With spacing at least
        // 1 and distance at most 36, this path never exceeds 36 steps.
        int maxGuideStep = Math.min(MAX_BEACON_GUIDE_MARKERS, Math.max(0, (int) Math.floor((guideDistance + 1.0E-6) / spacing)));

        int renderedGuideMarkers = 0;
        // Steps start at 1, so no marker sits on the origin. Each step's marker index depends only
        // on the target and the step number, so a step keeps the same smoothed-position entry
        // while the player moves.
        for (int guideStep = 1; guideStep <= maxGuideStep; guideStep++) {
            // Steps are measured along the straight line from the origin, not along any route.
            Vec3 center = guideOrigin.add(direction.scale(guideStep * spacing));
            if (renderMarkerVisual(
                    lineConsumer,
                    orbConsumer,
                    poseStack,
                    playerPosition,
                    center,
                    maxMarkerRenderDistanceSquared,
                    markerShape,
                    breadcrumbHalfSize,
                    beaconRed,
                    beaconGreen,
                    beaconBlue,
                    markerAlpha,
                    fancyRenderContext,
                    renderStandardMarkers,
                    computeBeaconGuideFancyMarkerIndex(mappedDestinationPos, guideStep),
                    OrbVisualKind.BEACON
            )) {
                renderedGuideMarkers++;
            }
        }

        // When no step rendered, one marker is placed at most 1 block toward the target so a
        // direction is still shown. This happens, for example, when a 0.6-block distance with
        // spacing 1 gives zero steps, or when every step lies beyond render distance.
        if (renderedGuideMarkers == 0 && guideDistance > 1.0E-6) {
            Vec3 center = guideOrigin.add(direction.scale(Math.min(guideDistance, 1.0)));
            renderMarkerVisual(
                    lineConsumer,
                    orbConsumer,
                    poseStack,
                    playerPosition,
                    center,
                    maxMarkerRenderDistanceSquared,
                    markerShape,
                    breadcrumbHalfSize,
                    beaconRed,
                    beaconGreen,
                    beaconBlue,
                    markerAlpha,
                    fancyRenderContext,
                    renderStandardMarkers,
                    computeBeaconGuideFancyMarkerIndex(mappedDestinationPos, 1),
                    OrbVisualKind.BEACON
            );
        }

        // The target marker uses the beacon color, the size passed in for the destination, and the
        // same destination-role index that a recorded-route destination marker at that block would
        // get.
        renderMarkerVisual(
                lineConsumer,
                orbConsumer,
                poseStack,
                playerPosition,
                destinationCenter,
                maxMarkerRenderDistanceSquared,
                markerShape,
                destinationHalfSize,
                beaconRed,
                beaconGreen,
                beaconBlue,
                markerAlpha,
                fancyRenderContext,
                renderStandardMarkers,
                computeBlockPosFancyMarkerIndex(mappedDestinationPos, FANCY_MARKER_ROLE_DESTINATION),
                OrbVisualKind.BEACON
        );
    }

    /**
     * Fancy-only pass that fills active teleport-gap segments with gap-colored orbs, sharing a
     * budget of 120 across segments. Segments outside the player's dimension, or with no point
     * within render distance, are skipped before any per-step work.
     */
    private static void renderFancyTeleportGapMarkers(
            VertexConsumer lineConsumer,
            VertexConsumer orbConsumer,
            PoseStack poseStack,
            RouteManager routeManager,
            Vec3 playerPosition,
            ResourceKey<Level> playerDimension,
            String markerShape,
            float markerHalfSize,
            float markerAlpha,
            double maxMarkerRenderDistanceSquared,
            FancyRenderContext fancyRenderContext,
            boolean renderStandardMarkers
    ) {
        // A marker alpha of zero, such as a fully faded hold-to-clear, skips the whole pass.
        if (!fancyRenderContext.enabled() || markerAlpha <= 0.0f) {
            return;
        }
        // While RouteManager reports the guide lock as active, this pass draws nothing.
        if (routeManager.isTeleportGapGuideLockActive()) {
            return;
        }
        RouteGraph routeGraph = routeManager.getRouteGraph();
        List<Integer> solvedNodeIds = routeManager.getSolvedNodeIds();
        if (routeGraph == null || solvedNodeIds == null || solvedNodeIds.size() < 2) {
            return;
        }

        double spacing = getFancyBreadcrumbSpacingBlocks();
        int markerBudget = MAX_FANCY_TELEPORT_GAP_MARKERS;
        for (int index = 0; index < solvedNodeIds.size() - 1 && markerBudget > 0; index++) {
            int fromNodeId = solvedNodeIds.get(index);
            int toNodeId = solvedNodeIds.get(index + 1);
            if (!routeManager.isActiveTeleportGapSegment(fromNodeId, toNodeId)) {
                continue;
            }
            RouteNode fromNode = routeGraph.getNode(fromNodeId);
            RouteNode toNode = routeGraph.getNode(toNodeId);
            if (fromNode == null || toNode == null) {
                continue;
            }
            if (!playerDimension.equals(fromNode.getDimensionId()) || !playerDimension.equals(toNode.getDimensionId())) {
                continue;
            }
            // Uses the closest point of the segment, so a long gap still renders when the player
            // is near its middle even if both ends are out of range.
            if (!isSegmentWithinRange(
                    playerPosition,
                    fromNode.getCenter(),
                    toNode.getCenter(),
                    maxMarkerRenderDistanceSquared
            )) {
                continue;
            }

            // Only orbs that passed the distance check are subtracted, so out-of-range slices do
            // not use up the budget.
            markerBudget -= renderFancyTeleportGapSegmentMarkers(
                    lineConsumer,
                    orbConsumer,
                    poseStack,
                    playerPosition,
                    fromNode.getCenter(),
                    toNode.getCenter(),
                    maxMarkerRenderDistanceSquared,
                    markerBudget,
                    markerShape,
                    markerHalfSize,
                    markerAlpha,
                    fancyRenderContext,
                    renderStandardMarkers,
                    fromNodeId,
                    toNodeId,
                    spacing
            );
        }
    }

    /**
     * Splits a gap segment into slices no longer than the spacing and puts an orb at each slice
     * center. Only a window of at most markerBudget slices, centered on the slice nearest the
     * player, is drawn, so long gaps show orbs around the player rather than from the start.
     * Returns how many orbs passed the distance check.
     */
    private static int renderFancyTeleportGapSegmentMarkers(
            VertexConsumer lineConsumer,
            VertexConsumer orbConsumer,
            PoseStack poseStack,
            Vec3 playerPosition,
            Vec3 from,
            Vec3 to,
            double maxMarkerRenderDistanceSquared,
            int markerBudget,
            String markerShape,
            float markerHalfSize,
            float markerAlpha,
            FancyRenderContext fancyRenderContext,
            boolean renderStandardMarkers,
            int fromNodeId,
            int toNodeId,
            double spacing
    ) {
        if (markerBudget <= 0) {
            return 0;
        }

        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length <= 1.0E-6) {
            return 0;
        }

        // For example, a 10-block gap with spacing 2 gives 5 slices, centered at 10%, 30%, 50%,
        // 70% and 90% of the way.
        int steps = Math.max(1, (int) Math.ceil(length / spacing));
        int nearestStep = 0;
        if (steps > 1) {
            double lengthSquared = dx * dx + dy * dy + dz * dz;
            if (lengthSquared > 1.0E-8) {
                double toPlayerX = playerPosition.x - from.x;
                double toPlayerY = playerPosition.y - from.y;
                double toPlayerZ = playerPosition.z - from.z;
                // Projects the player onto the segment as a fraction of its length and clamps it
                // to the ends. The floor of fraction times slices picks the slice, and the clamp
                // to steps - 1 handles a fraction of exactly 1.
                double projection = (toPlayerX * dx + toPlayerY * dy + toPlayerZ * dz) / lengthSquared;
                double clampedT = Mth.clamp(projection, 0.0, 1.0);
                nearestStep = Mth.clamp((int) Math.floor(clampedT * steps), 0, steps - 1);
            }
        }

        // Center the budgeted window of steps on the step nearest the player.
        int window = Math.max(1, markerBudget);
        // With 300 slices, a budget of 120 and nearest slice 250: start is 190, end is min(300,
        // 310) = 300, then start moves back to 180 so the window still holds 120 slices, 180 to
        // 299. With only 100 slices, the window covers all of them.
        int startStep = Math.max(0, nearestStep - (window / 2));
        int endStepExclusive = Math.min(steps, startStep + window);
        startStep = Math.max(0, endStepExclusive - window);

        int rendered = 0;
        for (int step = startStep; step < endStepExclusive && rendered < markerBudget; step++) {
            // Slice centers, as in renderSegmentMarkers' fancy placement.
            double t = (step + 0.5) / steps;
            Vec3 center = new Vec3(from.x + dx * t, from.y + dy * t, from.z + dz * t);
            if (renderMarkerVisual(
                    lineConsumer,
                    orbConsumer,
                    poseStack,
                    playerPosition,
                    center,
                    maxMarkerRenderDistanceSquared,
                    markerShape,
                    markerHalfSize,
                    TELEPORT_GAP_LINE_RED,
                    TELEPORT_GAP_LINE_GREEN,
                    TELEPORT_GAP_LINE_BLUE,
                    markerAlpha,
                    fancyRenderContext,
                    renderStandardMarkers,
                    computeTeleportGapFancyMarkerIndex(fromNodeId, toNodeId, step),
                    OrbVisualKind.TELEPORT_GAP
            )) {
                rendered++;
            }
        }
        return rendered;
    }

    /**
     * Draws the destination marker in the destination color at the position
     * resolveDestinationMarkerPos picks for the player's dimension. It is never hidden by
     * collection.
     */
    private static void renderRecordedRouteDestinationMarker(
            VertexConsumer lineConsumer,
            VertexConsumer orbConsumer,
            PoseStack poseStack,
            RouteManager routeManager,
            DestinationState destinationState,
            Vec3 playerPosition,
            ResourceKey<Level> playerDimension,
            String markerShape,
            float halfSize,
            float markerAlpha,
            double maxMarkerRenderDistanceSquared,
            FancyRenderContext fancyRenderContext,
            boolean renderStandardMarkers
    ) {
        BlockPos markerPos = resolveDestinationMarkerPos(routeManager, destinationState, playerDimension);
        if (markerPos == null) {
            return;
        }

        renderMarkerVisual(
                lineConsumer,
                orbConsumer,
                poseStack,
                playerPosition,
                Vec3.atCenterOf(markerPos),
                maxMarkerRenderDistanceSquared,
                markerShape,
                halfSize,
                DESTINATION_RED,
                DESTINATION_GREEN,
                DESTINATION_BLUE,
                markerAlpha,
                fancyRenderContext,
                renderStandardMarkers,
                computeBlockPosFancyMarkerIndex(markerPos, FANCY_MARKER_ROLE_DESTINATION),
                OrbVisualKind.ROUTE
        );
    }

    /**
     * Places markers along one segment and returns how many passed the distance check. Standard
     * markers sit at step / steps from step 1, so neither endpoint gets one; fancy orbs sit at
     * slice centers from step 0. For example, with length 10 and spacing 2, standard markers fall
     * at 20%, 40%, 60% and 80%, and orbs at 10%, 30%, 50%, 70% and 90%.
     */
    private static int renderSegmentMarkers(
            VertexConsumer lineConsumer,
            VertexConsumer orbConsumer,
            PoseStack poseStack,
            Vec3 playerPosition,
            Vec3 from,
            Vec3 to,
            double spacing,
            double maxMarkerRenderDistanceSquared,
            int remainingBudget,
            String markerShape,
            float halfSize,
            float red,
            float green,
            float blue,
            float alpha,
            FancyRenderContext fancyRenderContext,
            boolean renderStandardMarkers,
            int fromNodeId,
            int toNodeId,
            OrbVisualKind orbVisualKind
    ) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length segment or a used-up budget yields no markers.
        if (length <= 1.0E-6 || remainingBudget <= 0) {
            return 0;
        }

        // Applies its own 0.25 floor to the spacing; the ceiling keeps every slice no longer than
        // the spacing.
        int steps = Math.max(1, (int) Math.ceil(length / Math.max(0.25, spacing)));
        int rendered = 0;
        int startStep = fancyRenderContext.enabled() ? 0 : 1;
        for (int step = startStep; step < steps && rendered < remainingBudget; step++) {
            double progress = fancyRenderContext.enabled() ? (step + 0.5) / steps : (double) step / steps;
            // Built from the same inputs as in updateFancyBreadcrumbCollectionState, so a
            // collected flag matches the orb drawn here as long as both use the same slice count.
            int markerIndex = computeRouteSegmentFancyMarkerIndex(fromNodeId, toNodeId, step, steps);
            Vec3 center = new Vec3(
                    from.x + dx * progress,
                    from.y + dy * progress,
                    from.z + dz * progress
            );
            // A collected route orb is dropped by removing only the orb buffer. The standard
            // marker still draws in dual mode, and the call still counts toward the budget.
            VertexConsumer effectiveOrbConsumer = orbConsumer;
            if (effectiveOrbConsumer != null
                    && orbVisualKind == OrbVisualKind.ROUTE
                    && isFancyBreadcrumbOrbCollected(markerIndex)) {
                effectiveOrbConsumer = null;
            }
            if (renderMarkerVisual(
                    lineConsumer,
                    effectiveOrbConsumer,
                    poseStack,
                    playerPosition,
                    center,
                    maxMarkerRenderDistanceSquared,
                    markerShape,
                    halfSize,
                    red,
                    green,
                    blue,
                    alpha,
                    fancyRenderContext,
                    renderStandardMarkers,
                    markerIndex,
                    orbVisualKind
            )) {
                rendered++;
            }
        }
        return rendered;
    }

    /**
     * Marks breadcrumb orbs collected as the player moves along the recorded route. It first
     * resets collection if the route snapshot changed, then finds the player's distance along the
     * path and re-arms orbs far ahead of it. It then walks every drawable segment with the same
     * slicing as renderSegmentMarkers, collecting each uncollected orb that
     * shouldCollectFancyBreadcrumb accepts and queueing a pickup sound for it.
     */
    private static void updateFancyBreadcrumbCollectionState(
            RouteManager routeManager,
            DestinationState destinationState,
            Vec3 playerPosition,
            ResourceKey<Level> playerDimension,
            double frameTimeSeconds
    ) {
        RouteGraph routeGraph = routeManager.getRouteGraph();
        List<Integer> solvedNodeIds = routeManager.getSolvedNodeIds();
        if (routeGraph == null || solvedNodeIds == null || solvedNodeIds.size() < 2) {
            clearFancyBreadcrumbCollectionState();
            return;
        }

        syncFancyCollectionRouteSnapshot(routeGraph, destinationState, solvedNodeIds);
        SolvedPathProgressSample progressSample = resolveSolvedPathProgressSample(
                routeManager,
                routeGraph,
                solvedNodeIds,
                playerDimension,
                playerPosition
        );
        // With no drawable segment in this dimension there is no progress to compare against, and
        // existing pickups are kept as they are.
        if (progressSample == null) {
            return;
        }
        rearmCollectedFancyBreadcrumbs(progressSample.progressDistance());

        // Same 0.25 floor as in renderSegmentMarkers, so slice counts, and with them marker
        // indices, agree.
        double spacing = Math.max(0.25, getFancyBreadcrumbSpacingBlocks());
        // The forward grace lets orbs slightly ahead of the player's projected progress be taken
        // when they are close. It is the larger of the progress epsilon and 40% of the spacing,
        // capped at half the activation radius, and never below 0.05. For example, spacing 2,
        // epsilon 0.1 and radius 1.5 give max(0.1, 0.8) = 0.8, capped to 0.75.
        double feelForwardGraceBlocks = Math.max(
                0.05,
                Math.min(
                        getFancyCollectionActivationRadiusBlocks() * 0.5,
                        Math.max(getFancyCollectionProgressEpsilonBlocks(), spacing * 0.4)
                )
        );
        // Adds only segments that pass the dimension, missing-node and gap checks below, the same
        // ones resolveSolvedPathProgressSample skips, so orb distances and player progress are
        // measured alike.
        double cumulativeDistance = 0.0;
        for (int index = 0; index < solvedNodeIds.size() - 1; index++) {
            int fromNodeId = solvedNodeIds.get(index);
            int toNodeId = solvedNodeIds.get(index + 1);
            RouteNode fromNode = routeGraph.getNode(fromNodeId);
            RouteNode toNode = routeGraph.getNode(toNodeId);
            if (fromNode == null || toNode == null) {
                continue;
            }
            if (!playerDimension.equals(fromNode.getDimensionId()) || !playerDimension.equals(toNode.getDimensionId())) {
                continue;
            }
            if (routeManager.isActiveTeleportGapSegment(fromNodeId, toNodeId)) {
                continue;
            }

            Vec3 from = fromNode.getCenter();
            Vec3 to = toNode.getCenter();
            double dx = to.x - from.x;
            double dy = to.y - from.y;
            double dz = to.z - from.z;
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (length <= 1.0E-6) {
                continue;
            }

            int steps = Math.max(1, (int) Math.ceil(length / spacing));
            for (int step = 0; step < steps; step++) {
                int markerIndex = computeRouteSegmentFancyMarkerIndex(fromNodeId, toNodeId, step, steps);
                if (isFancyBreadcrumbOrbCollected(markerIndex)) {
                    continue;
                }

                double t = (step + 0.5) / steps;
                Vec3 center = new Vec3(
                        from.x + dx * t,
                        from.y + dy * t,
                        from.z + dz * t
                );
                // Path distance of the orb center: the distance before this segment plus the orb's
                // fraction of this one. For example, 12 blocks before, a 10-block segment and t =
                // 0.3 give 15.
                double solvedPathDistance = cumulativeDistance + length * t;
                if (shouldCollectFancyBreadcrumb(
                        center,
                        solvedPathDistance,
                        playerPosition,
                        progressSample,
                        feelForwardGraceBlocks
                )) {
                    // Stores the orb's own path distance, not the player's, so re-arming compares
                    // each orb's position along the path.
                    FANCY_LOGICALLY_COLLECTED_ORB_DISTANCES.put(markerIndex, solvedPathDistance);
                    scheduleFancyPickupSound(markerIndex);
                }
            }
            cumulativeDistance += length;
        }
    }

    /**
     * Finds the point on the drawable path closest to the player and returns its distance along
     * the path, or null when no segment qualifies. For example, with segments of 10 and 6 blocks
     * and the player nearest 40% along the second, the result is 10 + 2.4 = 12.4.
     */
    private static SolvedPathProgressSample resolveSolvedPathProgressSample(
            RouteManager routeManager,
            RouteGraph routeGraph,
            List<Integer> solvedNodeIds,
            ResourceKey<Level> playerDimension,
            Vec3 playerPosition
    ) {
        double cumulativeDistance = 0.0;
        double bestDistanceSqr = Double.POSITIVE_INFINITY;
        double bestProgressDistance = 0.0;
        boolean found = false;

        for (int index = 0; index < solvedNodeIds.size() - 1; index++) {
            int fromNodeId = solvedNodeIds.get(index);
            int toNodeId = solvedNodeIds.get(index + 1);
            RouteNode fromNode = routeGraph.getNode(fromNodeId);
            RouteNode toNode = routeGraph.getNode(toNodeId);
            if (fromNode == null || toNode == null) {
                continue;
            }
            if (!playerDimension.equals(fromNode.getDimensionId()) || !playerDimension.equals(toNode.getDimensionId())) {
                continue;
            }
            if (routeManager.isActiveTeleportGapSegment(fromNodeId, toNodeId)) {
                continue;
            }

            Vec3 from = fromNode.getCenter();
            Vec3 to = toNode.getCenter();
            double dx = to.x - from.x;
            double dy = to.y - from.y;
            double dz = to.z - from.z;
            double segmentLengthSqr = dx * dx + dy * dy + dz * dz;
            if (segmentLengthSqr <= 1.0E-8) {
                continue;
            }

            double projection = ((playerPosition.x - from.x) * dx
                    + (playerPosition.y - from.y) * dy
                    + (playerPosition.z - from.z) * dz)
                    / segmentLengthSqr;
            // Clamping keeps the closest point on the segment itself, so a player past an end is
            // measured to that end.
            double clampedProjection = Mth.clamp(projection, 0.0, 1.0);
            double closestX = from.x + dx * clampedProjection;
            double closestY = from.y + dy * clampedProjection;
            double closestZ = from.z + dz * clampedProjection;
            double distanceSqr = squaredDistance(
                    playerPosition.x,
                    playerPosition.y,
                    playerPosition.z,
                    closestX,
                    closestY,
                    closestZ
            );
            // A strictly smaller distance is required, so of two equally close segments the
            // earlier one wins.
            if (distanceSqr < bestDistanceSqr) {
                bestDistanceSqr = distanceSqr;
                bestProgressDistance = cumulativeDistance + Math.sqrt(segmentLengthSqr) * clampedProjection;
                found = true;
            }
            cumulativeDistance += Math.sqrt(segmentLengthSqr);
        }

        return found ? new SolvedPathProgressSample(bestProgressDistance) : null;
    }

    /**
     * Orbs at or behind the player's progress are always collected, which also sweeps up any the
     * player skipped. An orb ahead is collected only when its lifted center is within the
     * activation radius of a point raised above the player by the target height offset, and it is
     * no further ahead than the grace.
     */
    private static boolean shouldCollectFancyBreadcrumb(
            Vec3 center,
            double solvedPathDistance,
            Vec3 playerPosition,
            SolvedPathProgressSample progressSample,
            double feelForwardGraceBlocks
    ) {
        // A non-negative delta means the player's projected progress has reached or passed the
        // orb.
        double progressDelta = progressSample.progressDistance() - solvedPathDistance;
        if (progressDelta >= 0.0) {
            return true;
        }
        double distanceToCollectTargetSqr = squaredDistance(
                center.x,
                center.y + FANCY_ORB_CENTER_LIFT_BLOCKS,
                center.z,
                playerPosition.x,
                playerPosition.y + getFancyCollectionTargetHeightOffset(),
                playerPosition.z
        );
        return distanceToCollectTargetSqr <= getFancyCollectionActivationRadiusSqr()
                && progressDelta >= -feelForwardGraceBlocks;
    }

    /**
     * Negative indices never count as collected; every index this class produces is non-negative.
     */
    private static boolean isFancyBreadcrumbOrbCollected(int markerIndex) {
        return markerIndex >= 0 && FANCY_LOGICALLY_COLLECTED_ORB_DISTANCES.containsKey(markerIndex);
    }

    // Orbs collected further along than the player's current progress become collectable again.
    private static void rearmCollectedFancyBreadcrumbs(double playerProgressDistance) {
        // For example, a progress of 10 and a rearm distance of 2 keep entries up to 12; an orb
        // stored at 13 becomes uncollected and visible again.
        double rearmDistance = playerProgressDistance + getFancyCollectionProgressRearmBlocks();
        FANCY_LOGICALLY_COLLECTED_ORB_DISTANCES.entrySet().removeIf(
                entry -> entry.getValue().doubleValue() > rearmDistance
        );
    }

    /**
     * Compares the graph version, the path hash and size, the mode and the destination against the
     * stored snapshot. Any difference clears collected orbs and pending sound counts before the
     * new snapshot is stored, so orbs collected on an earlier route do not stay hidden.
     */
    private static void syncFancyCollectionRouteSnapshot(
            RouteGraph routeGraph,
            DestinationState destinationState,
            List<Integer> solvedNodeIds
    ) {
        long currentGraphVersion = routeGraph.getGraphVersion();
        // List.hashCode depends on element order, so a reordered path counts as a change; the size
        // is compared too.
        int currentSolvedPathHash = solvedNodeIds.hashCode();
        int currentSolvedPathSize = solvedNodeIds.size();
        BlockPos currentDestinationPos = destinationState.getDestinationPos();
        ResourceKey<Level> currentDestinationDimension = destinationState.getDimensionId();
        DestinationState.Mode currentMode = destinationState.getMode();

        boolean routeChanged = currentGraphVersion != fancyCollectionGraphVersion
                || currentSolvedPathHash != fancyCollectionSolvedPathHash
                || currentSolvedPathSize != fancyCollectionSolvedPathSize
                || currentMode != fancyCollectionMode
                || !Objects.equals(currentDestinationPos, fancyCollectionDestinationPos)
                || !Objects.equals(currentDestinationDimension, fancyCollectionDestinationDimension);
        if (routeChanged) {
            // Clearing resets the snapshot fields, so the new values must be stored after it.
            clearFancyBreadcrumbCollectionState();
            fancyCollectionGraphVersion = currentGraphVersion;
            fancyCollectionSolvedPathHash = currentSolvedPathHash;
            fancyCollectionSolvedPathSize = currentSolvedPathSize;
            fancyCollectionDestinationPos = currentDestinationPos;
            fancyCollectionDestinationDimension = currentDestinationDimension;
            fancyCollectionMode = currentMode;
        }
    }

    /**
     * Resets collected orbs, pending sound counts and the route snapshot. The time of the last
     * played sound is kept, so the cooldown still applies afterwards.
     */
    private static void clearFancyBreadcrumbCollectionState() {
        FANCY_LOGICALLY_COLLECTED_ORB_DISTANCES.clear();
        FANCY_PICKUP_SOUND_CONTROLLER.pendingEvents = 0;
        FANCY_PICKUP_SOUND_CONTROLLER.collectedEventCount = 0;
        FANCY_PICKUP_SOUND_CONTROLLER.lastQueuedMarkerIndex = 0;
        fancyCollectionGraphVersion = Long.MIN_VALUE;
        fancyCollectionSolvedPathHash = 0;
        fancyCollectionSolvedPathSize = 0;
        fancyCollectionDestinationPos = null;
        fancyCollectionDestinationDimension = null;
        fancyCollectionMode = null;
    }

    /**
     * Sounds are only counted here, so many orbs collected in one frame produce at most one sound
     * when the queue is drained.
     */
    private static void scheduleFancyPickupSound(int markerIndex) {
        FANCY_PICKUP_SOUND_CONTROLLER.pendingEvents++;
        FANCY_PICKUP_SOUND_CONTROLLER.lastQueuedMarkerIndex = markerIndex;
    }

    /**
     * Plays at most one pickup sound per call. Nothing happens until the cooldown has passed; then
     * all queued events are added to the running count, and a sound plays when that count becomes
     * a multiple of 2. For example, starting from 0, one event gives 1 and stays silent, the next
     * gives 2 and is heard, and three events at once give 3 and stay silent.
     */
    private static void drainFancyPickupSoundQueue(double frameTimeSeconds) {
        int queuedEvents = FANCY_PICKUP_SOUND_CONTROLLER.pendingEvents;
        if (queuedEvents <= 0) {
            return;
        }
        // Queued events survive while the cooldown blocks them and are counted on a later frame.
        if (frameTimeSeconds - FANCY_PICKUP_SOUND_CONTROLLER.lastPlayedAtSeconds < FANCY_PICKUP_SOUND_COOLDOWN_SECONDS) {
            return;
        }

        FANCY_PICKUP_SOUND_CONTROLLER.pendingEvents = 0;
        FANCY_PICKUP_SOUND_CONTROLLER.collectedEventCount += Math.max(1, queuedEvents);
        if ((FANCY_PICKUP_SOUND_CONTROLLER.collectedEventCount % FANCY_PICKUP_SOUND_PLAY_EVERY_N_ORBS) != 0) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        // Without a sound manager or player, the events are still counted but not heard.
        if (minecraft.getSoundManager() == null || minecraft.player == null) {
            return;
        }
        // A UI sound has no world position, so it sounds the same wherever the orb was.
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(
                        SoundEvents.EXPERIENCE_ORB_PICKUP,
                        getFancyPickupSoundPitch(),
                        getFancyPickupSoundVolume()
                )
        );
        // Only a played sound restarts the cooldown; silent odd counts do not.
        FANCY_PICKUP_SOUND_CONTROLLER.lastPlayedAtSeconds = frameTimeSeconds;
    }

    private static double squaredDistance(
            double ax,
            double ay,
            double az,
            double bx,
            double by,
            double bz
    ) {
        double dx = ax - bx;
        double dy = ay - by;
        double dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Shared endpoint for every single marker. It returns false and draws nothing when the center
     * is beyond render distance. Otherwise it draws the orb if an orb buffer is given, draws the
     * standard shape if standard markers are on and a line buffer exists, and returns true even if
     * neither was drawn. Callers count that true against their budgets.
     */
    private static boolean renderMarkerVisual(
            VertexConsumer lineConsumer,
            VertexConsumer orbConsumer,
            PoseStack poseStack,
            Vec3 playerPosition,
            Vec3 center,
            double maxMarkerRenderDistanceSquared,
            String markerShape,
            float halfSize,
            float red,
            float green,
            float blue,
            float alpha,
            FancyRenderContext fancyRenderContext,
            boolean renderStandardMarkers,
            int markerIndex,
            OrbVisualKind orbVisualKind
    ) {
        if (!shouldRenderMarker(center, playerPosition, maxMarkerRenderDistanceSquared)) {
            return false;
        }

        if (fancyRenderContext.enabled() && orbConsumer != null) {
            renderFancyOrbMarker(
                    orbConsumer,
                    poseStack,
                    center.x,
                    center.y,
                    center.z,
                    alpha,
                    markerIndex,
                    orbVisualKind,
                    fancyRenderContext
            );
        }

        if (renderStandardMarkers && lineConsumer != null) {
            renderStandardMarker(
                    lineConsumer,
                    poseStack,
                    center.x,
                    center.y,
                    center.z,
                    halfSize,
                    red,
                    green,
                    blue,
                    alpha,
                    markerShape
            );
        }

        return true;
    }

    /**
     * True when the segment's closest point to the player is within render distance; a zero-length
     * segment is treated as the single point from, and a null argument gives false.
     */
    private static boolean isSegmentWithinRange(
            Vec3 playerPosition,
            Vec3 from,
            Vec3 to,
            double maxMarkerRenderDistanceSquared
    ) {
        if (playerPosition == null || from == null || to == null) {
            return false;
        }

        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double lengthSquared = dx * dx + dy * dy + dz * dz;
        if (lengthSquared <= 1.0E-8) {
            return playerPosition.distanceToSqr(from) <= maxMarkerRenderDistanceSquared;
        }

        double projection = ((playerPosition.x - from.x) * dx
                + (playerPosition.y - from.y) * dy
                + (playerPosition.z - from.z) * dz)
                / lengthSquared;
        double clampedT = Mth.clamp(projection, 0.0, 1.0);
        Vec3 nearest = new Vec3(
                from.x + dx * clampedT,
                from.y + dy * clampedT,
                from.z + dz * clampedT
        );
        return playerPosition.distanceToSqr(nearest) <= maxMarkerRenderDistanceSquared;
    }

    /**
     * Picks the line shape by exact string match with the configured shape names; any other value,
     * including null, draws a box.
     */
    private static void renderStandardMarker(
            VertexConsumer lineConsumer,
            PoseStack poseStack,
            double x,
            double y,
            double z,
            float halfSize,
            float red,
            float green,
            float blue,
            float alpha,
            String markerShape
    ) {
        if (FabricReTraceClientConfig.MARKER_SHAPE_CROSS.equals(markerShape)) {
            renderCrossMarker(lineConsumer, poseStack, x, y, z, halfSize, red, green, blue, alpha);
            return;
        }
        if (FabricReTraceClientConfig.MARKER_SHAPE_SPHERE.equals(markerShape)) {
            renderSphereMarker(lineConsumer, poseStack, x, y, z, halfSize, red, green, blue, alpha);
            return;
        }
        renderBoxMarker(lineConsumer, poseStack, x, y, z, halfSize, red, green, blue, alpha);
    }

    /**
     * Draws the 12 edges of an axis-aligned cube with side 2 * halfSize around the point: four
     * bottom edges, four top edges and four vertical ones.
     */
    private static void renderBoxMarker(
            VertexConsumer lineConsumer,
            PoseStack poseStack,
            double x,
            double y,
            double z,
            float halfSize,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        double minX = x - halfSize;
        double minY = y - halfSize;
        double minZ = z - halfSize;
        double maxX = x + halfSize;
        double maxY = y + halfSize;
        double maxZ = z + halfSize;

        renderConnectionSegment(lineConsumer, poseStack, minX, minY, minZ, maxX, minY, minZ, red, green, blue, alpha);
        renderConnectionSegment(lineConsumer, poseStack, maxX, minY, minZ, maxX, minY, maxZ, red, green, blue, alpha);
        renderConnectionSegment(lineConsumer, poseStack, maxX, minY, maxZ, minX, minY, maxZ, red, green, blue, alpha);
        renderConnectionSegment(lineConsumer, poseStack, minX, minY, maxZ, minX, minY, minZ, red, green, blue, alpha);

        renderConnectionSegment(lineConsumer, poseStack, minX, maxY, minZ, maxX, maxY, minZ, red, green, blue, alpha);
        renderConnectionSegment(lineConsumer, poseStack, maxX, maxY, minZ, maxX, maxY, maxZ, red, green, blue, alpha);
        renderConnectionSegment(lineConsumer, poseStack, maxX, maxY, maxZ, minX, maxY, maxZ, red, green, blue, alpha);
        renderConnectionSegment(lineConsumer, poseStack, minX, maxY, maxZ, minX, maxY, minZ, red, green, blue, alpha);

        renderConnectionSegment(lineConsumer, poseStack, minX, minY, minZ, minX, maxY, minZ, red, green, blue, alpha);
        renderConnectionSegment(lineConsumer, poseStack, maxX, minY, minZ, maxX, maxY, minZ, red, green, blue, alpha);
        renderConnectionSegment(lineConsumer, poseStack, maxX, minY, maxZ, maxX, maxY, maxZ, red, green, blue, alpha);
        renderConnectionSegment(lineConsumer, poseStack, minX, minY, maxZ, minX, maxY, maxZ, red, green, blue, alpha);
    }

    /**
     * Three lines of length 2 * halfSize through the point, one along each axis.
     */
    private static void renderCrossMarker(
            VertexConsumer lineConsumer,
            PoseStack poseStack,
            double x,
            double y,
            double z,
            float halfSize,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        renderConnectionSegment(lineConsumer, poseStack, x - halfSize, y, z, x + halfSize, y, z, red, green, blue, alpha);
        renderConnectionSegment(lineConsumer, poseStack, x, y - halfSize, z, x, y + halfSize, z, red, green, blue, alpha);
        renderConnectionSegment(lineConsumer, poseStack, x, y, z - halfSize, x, y, z + halfSize, red, green, blue, alpha);
    }

    /**
     * Approximates a sphere with three circles in the XY, XZ and YZ planes, each split into 16
     * chords of 22.5 degrees; the marker half size is the radius.
     */
    private static void renderSphereMarker(
            VertexConsumer lineConsumer,
            PoseStack poseStack,
            double x,
            double y,
            double z,
            float radius,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        int segments = Math.max(8, SPHERE_MARKER_SEGMENTS);
        double step = (Math.PI * 2.0) / segments;

        // Starts at angle 0, where cos is 1 and sin is 0, and carries the previous point forward
        // so each chord starts where the last one ended.
        double previousCos = 1.0;
        double previousSin = 0.0;
        for (int segment = 1; segment <= segments; segment++) {
            double angle = step * segment;
            double currentCos = Math.cos(angle);
            double currentSin = Math.sin(angle);

            renderConnectionSegment(
                    lineConsumer,
                    poseStack,
                    x + previousCos * radius,
                    y + previousSin * radius,
                    z,
                    x + currentCos * radius,
                    y + currentSin * radius,
                    z,
                    red,
                    green,
                    blue,
                    alpha
            );
            renderConnectionSegment(
                    lineConsumer,
                    poseStack,
                    x + previousCos * radius,
                    y,
                    z + previousSin * radius,
                    x + currentCos * radius,
                    y,
                    z + currentSin * radius,
                    red,
                    green,
                    blue,
                    alpha
            );
            renderConnectionSegment(
                    lineConsumer,
                    poseStack,
                    x,
                    y + previousCos * radius,
                    z + previousSin * radius,
                    x,
                    y + currentCos * radius,
                    z + currentSin * radius,
                    red,
                    green,
                    blue,
                    alpha
            );

            previousCos = currentCos;
            previousSin = currentSin;
        }
    }

    /**
     * Computes one orb's position, color, opacity and animation frame, then emits its quad.
     * Per-orb variants come from a hash of the drawn point and the marker index, so an orb at a
     * fixed spot keeps the same speed, phase and frame every frame. Route and gap orbs swirl
     * around their point. Beacon orbs use none of the variants and follow their smoothed position
     * instead.
     */
    private static void renderFancyOrbMarker(
            VertexConsumer orbConsumer,
            PoseStack poseStack,
            double x,
            double y,
            double z,
            float alpha,
            int markerIndex,
            OrbVisualKind orbVisualKind,
            FancyRenderContext fancyRenderContext
    ) {
        long markerSeed = hashMarkerSeed(x, y, z, markerIndex);
        double speedVariant = unitFromSeed(markerSeed ^ 0xA81E14A5D7D61B89L);
        double phaseVariant = unitFromSeed(markerSeed ^ 0x3C79AC492BA7B653L);
        double frameVariant = unitFromSeed(markerSeed ^ 0x9AB6F3D4CE51B827L);
        // Scale is the breadcrumb half size times the scale and base size multipliers, with a
        // floor of 0.08 and another of half size times the min scale factor. For example, half
        // size 0.25, multipliers 1.5 and 1, and min factor 0.5 give max(0.375, 0.125) = 0.375.
        float orbScale = Math.max(0.08f, getBreadcrumbHalfSize() * getFancyOrbScaleMultiplier() * getFancyOrbBaseSizeMultiplier());
        orbScale = Math.max(orbScale, getBreadcrumbHalfSize() * getFancyOrbMinScaleFactor());

        // Each orb turns at 0.6 to 1.4 radians per second from its own starting angle, so
        // neighbors do not move in step.
        double phase = fancyRenderContext.timeSeconds() * (0.60 + speedVariant * 0.80) + phaseVariant * Math.PI * 2.0d;
        // The swirl radius grows with orb scale, so larger orbs circle wider; a swirliness of 0
        // holds them still.
        double swirlRadius = Math.max(0.0, (double) orbScale * getFancyOrbSwirlRadiusMultiplier() * getFancyOrbSwirliness());
        double orbX = x;
        double orbY = y + FANCY_ORB_CENTER_LIFT_BLOCKS;
        double orbZ = z;
        // Beacon orbs skip the swirl and ease toward their target instead, keyed by marker index.
        if (orbVisualKind == OrbVisualKind.BEACON) {
            Vec3 smoothedCenter = smoothFancyBeaconOrbCenter(
                    markerIndex,
                    orbX,
                    orbY,
                    orbZ,
                    fancyRenderContext.timeSeconds()
            );
            orbX = smoothedCenter.x;
            orbY = smoothedCenter.y;
            orbZ = smoothedCenter.z;
        } else {
            // A horizontal circle in X and Z, plus a vertical bob at 1.31 times the rate, scaled
            // by the vertical multiplier.
            orbX += Math.cos(phase) * swirlRadius;
            orbY += Math.sin(phase * 1.31 + phaseVariant * Math.PI * 2.0d) * swirlRadius * getFancyOrbSwirlVerticalMultiplier();
            orbZ += Math.sin(phase) * swirlRadius;
        }

        int red;
        int green;
        int blue;
        if (orbVisualKind == OrbVisualKind.TELEPORT_GAP) {
            // Gap orbs use the fixed gap color as bytes; for example, 0.62 becomes 158.
            red = Mth.clamp((int) (TELEPORT_GAP_LINE_RED * 255.0f), 0, 255);
            green = Mth.clamp((int) (TELEPORT_GAP_LINE_GREEN * 255.0f), 0, 255);
            blue = Mth.clamp((int) (TELEPORT_GAP_LINE_BLUE * 255.0f), 0, 255);
        } else if (orbVisualKind == OrbVisualKind.BEACON) {
            // Beacon orbs use the configured beacon color, each channel clamped to 0 to 1 before
            // conversion.
            red = Mth.clamp((int) (getFancyBeaconRed() * 255.0f), 0, 255);
            green = Mth.clamp((int) (getFancyBeaconGreen() * 255.0f), 0, 255);
            blue = Mth.clamp((int) (getFancyBeaconBlue() * 255.0f), 0, 255);
        } else {
            // Route orb colors are seeded by the marker index alone, so an orb's hue does not
            // change as it swirls.
            long colorSeed = hashBreadcrumbColorSeed(markerIndex);
            float trailOffset = (float) unitFromSeed(colorSeed ^ 0x5B1F3D9EA2C47D61L);
            float colorPhaseVariant = (float) unitFromSeed(colorSeed ^ 0xE8F9347AC2D1640BL);
            float saturationVariant = (float) unitFromSeed(colorSeed ^ 0x91C5A6B2E74FD83DL);
            float hue;
            // Stable colors fix each orb's hue around the hue center, using offsets from its seed.
            // Otherwise a sine wave moves the hue over time, shifted per orb by its trail offset
            // so colors ripple along the route.
            if (getFancyStableColorsEnabled()) {
                // (trailOffset - 0.5) * step * 8 spreads hues up to four trail steps either side
                // of the center.
                float stableTrailShift = (trailOffset - 0.5f) * getFancyOrbTrailStep() * 8.0f;
                hue = wrapHue(
                        getFancyOrbHueCenter()
                                + (colorPhaseVariant - 0.5f) * getFancyOrbHueSwing() * 2.0f
                                + stableTrailShift
                                + (colorPhaseVariant - 0.5f) * 0.06f
                                + (trailOffset - 0.5f) * 0.22f
                );
            } else {
                // For example, with trail offset 0, phase variant 0 and color progress 2.5, the
                // phase is 5π and its sine is 0. The hue then stays at the center plus the small
                // fixed offsets.
                float huePhase = (fancyRenderContext.colorProgress() - trailOffset * getFancyOrbTrailStep() * 18.0f) * (float) (Math.PI * 2.0d);
                hue = wrapHue(
                        getFancyOrbHueCenter()
                                + Mth.sin(huePhase + colorPhaseVariant * (float) (Math.PI * 2.0d)) * getFancyOrbHueSwing()
                                + (colorPhaseVariant - 0.5f) * 0.06f
                                + (trailOffset - 0.5f) * 0.22f
                );
            }
            // Saturation varies per orb around the base but stays within 0.40 to 0.90; value is
            // fixed at 1 for full brightness.
            float saturation = Mth.clamp(
                    getFancyOrbBaseSaturation() + (saturationVariant - 0.5f) * getFancyOrbSaturationSwing(),
                    0.40f,
                    0.90f
            );
            // hsvToRgb packs red, green and blue into the low 24 bits with red highest; the shifts
            // unpack them.
            int packedColor = Mth.hsvToRgb(hue, saturation, 1.0f);
            red = (packedColor >> 16) & 0xFF;
            green = (packedColor >> 8) & 0xFF;
            blue = packedColor & 0xFF;
        }

        // Alpha is the faded marker alpha times orb transparency, as a byte; for example, 0.8 and
        // 0.5 give 102. A zero byte skips the orb.
        int alphaByte = Mth.clamp((int) (Mth.clamp(alpha, 0.0f, 1.0f) * 255.0f * getFancyOrbTransparency()), 0, 255);
        if (alphaByte <= 0) {
            return;
        }
        // A frame from 0 to 15 picks a 16-unit cell in a 4 by 4 grid across the 64-unit texture.
        // For example, frame 6 gives u from 0.5 to 0.75 and v from 0.25 to 0.5. Beacon orbs always
        // use frame 0.
        int icon = orbVisualKind == OrbVisualKind.BEACON ? 0 : ((int) (frameVariant * 16.0)) & 15;
        float u0 = (icon % 4 * 16.0f) / 64.0f;
        float u1 = u0 + (16.0f / 64.0f);
        float v0 = (icon / 4 * 16.0f) / 64.0f;
        float v1 = v0 + (16.0f / 64.0f);

        renderExperienceOrbQuad(
                orbConsumer,
                poseStack,
                orbX,
                orbY,
                orbZ,
                orbScale,
                red,
                green,
                blue,
                alphaByte,
                u0,
                u1,
                v0,
                v1,
                fancyRenderContext
        );
    }

    /**
     * Emits a camera-facing square. The pose is moved to the orb, turned by the frame's camera
     * rotation plus a half turn about Y, then scaled; the square spans x -0.5 to 0.5 and y -0.25
     * to 0.75 in that space. The same square is emitted twice with opposite vertex order, so both
     * faces are present.
     */
    private static void renderExperienceOrbQuad(
            VertexConsumer orbConsumer,
            PoseStack poseStack,
            double x,
            double y,
            double z,
            float scale,
            int red,
            int green,
            int blue,
            int alpha,
            float u0,
            float u1,
            float v0,
            float v1,
            FancyRenderContext fancyRenderContext
    ) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.mulPose(new Quaternionf(fancyRenderContext.cameraRotation()));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f));
        poseStack.scale(scale, scale, scale);

        PoseStack.Pose pose = poseStack.last();
        // The first four vertices run counterclockwise from bottom left and the next four go the
        // other way. v1 sits at the bottom and v0 at the top of both.
        emitOrbVertex(pose, orbConsumer, -0.5f, -0.25f, red, green, blue, alpha, u0, v1);
        emitOrbVertex(pose, orbConsumer, 0.5f, -0.25f, red, green, blue, alpha, u1, v1);
        emitOrbVertex(pose, orbConsumer, 0.5f, 0.75f, red, green, blue, alpha, u1, v0);
        emitOrbVertex(pose, orbConsumer, -0.5f, 0.75f, red, green, blue, alpha, u0, v0);
        emitOrbVertex(pose, orbConsumer, -0.5f, -0.25f, red, green, blue, alpha, u0, v1);
        emitOrbVertex(pose, orbConsumer, -0.5f, 0.75f, red, green, blue, alpha, u0, v0);
        emitOrbVertex(pose, orbConsumer, 0.5f, 0.75f, red, green, blue, alpha, u1, v0);
        emitOrbVertex(pose, orbConsumer, 0.5f, -0.25f, red, green, blue, alpha, u1, v1);

        // Popping restores the camera-relative pose for the next orb.
        poseStack.popPose();
    }

    /**
     * Sets position, color, texture coordinate, overlay, light and normal for one orb vertex, in
     * that order. FANCY_ORB_LIGHT fills both light coordinates, and the normal points up in pose
     * space.
     */
    private static void emitOrbVertex(
            PoseStack.Pose pose,
            VertexConsumer vertexConsumer,
            float x,
            float y,
            int red,
            int green,
            int blue,
            int alpha,
            float u,
            float v
    ) {
        vertexConsumer.addVertex(pose, x, y, 0.0f)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setUv2(FANCY_ORB_LIGHT, FANCY_ORB_LIGHT)
                .setNormal(pose, 0.0f, 1.0f, 0.0f);
    }

    /**
     * Convenience overload that unpacks two vectors.
     */
    private static void renderConnectionSegment(
            VertexConsumer lineConsumer,
            PoseStack poseStack,
            Vec3 from,
            Vec3 to,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        renderConnectionSegment(lineConsumer, poseStack, from.x, from.y, from.z, to.x, to.y, to.z, red, green, blue, alpha);
    }

    /**
     * Adds one line as two vertices sharing a color and a normal equal to the line's unit
     * direction. The width is read from config on each call.
     */
    private static void renderConnectionSegment(
            VertexConsumer lineConsumer,
            PoseStack poseStack,
            double fromX,
            double fromY,
            double fromZ,
            double toX,
            double toY,
            double toZ,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        double dx = toX - fromX;
        double dy = toY - fromY;
        double dz = toZ - fromZ;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length line has no direction to normalize and is skipped.
        if (length <= 1.0E-6) {
            return;
        }
        float normalX = (float) (dx / length);
        float normalY = (float) (dy / length);
        float normalZ = (float) (dz / length);

        PoseStack.Pose pose = poseStack.last();
        float lineWidth = getRouteLineThickness();
        lineConsumer.addVertex(pose, (float) fromX, (float) fromY, (float) fromZ)
                .setColor(red, green, blue, alpha)
                .setNormal(pose, normalX, normalY, normalZ)
                .setLineWidth(lineWidth);
        lineConsumer.addVertex(pose, (float) toX, (float) toY, (float) toZ)
                .setColor(red, green, blue, alpha)
                .setNormal(pose, normalX, normalY, normalZ)
                .setLineWidth(lineWidth);
    }

    /**
     * Picks where to show the destination marker in the player's dimension. The destination itself
     * is used when it is in this dimension. Otherwise the last solved node is used if it lies
     * here; failing that, the destination's coordinates are mapped into this dimension. Null when
     * there is no destination position.
     */
    private static BlockPos resolveDestinationMarkerPos(
            RouteManager routeManager,
            DestinationState destinationState,
            ResourceKey<Level> playerDimension
    ) {
        if (destinationState == null || destinationState.getDestinationPos() == null) {
            return null;
        }
        if (destinationState.isSameDimension(playerDimension)) {
            return destinationState.getDestinationPos();
        }

        RouteGraph routeGraph = routeManager.getRouteGraph();
        List<Integer> solvedNodeIds = routeManager.getSolvedNodeIds();
        if (routeGraph != null && solvedNodeIds != null && !solvedNodeIds.isEmpty()) {
            int terminalNodeId = solvedNodeIds.get(solvedNodeIds.size() - 1);
            RouteNode terminalNode = routeGraph.getNode(terminalNodeId);
            if (terminalNode != null && playerDimension.equals(terminalNode.getDimensionId())) {
                return terminalNode.getPosition();
            }
        }

        return DimensionCoordinateMapper.mapBlockPosToDimension(
                destinationState.getDestinationPos(),
                destinationState.getDimensionId(),
                playerDimension
        );
    }

    /**
     * Null unless beacon-only mode has a destination position; otherwise that position mapped from
     * the destination's dimension into the player's.
     */
    private static BlockPos resolveBeaconDestinationPos(
            DestinationState destinationState,
            ResourceKey<Level> playerDimension
    ) {
        if (destinationState == null
                || destinationState.getMode() != DestinationState.Mode.BEACON_ONLY
                || destinationState.getDestinationPos() == null) {
            return null;
        }
        return DimensionCoordinateMapper.mapBlockPosToDimension(
                destinationState.getDestinationPos(),
                destinationState.getDimensionId(),
                playerDimension
        );
    }

    /**
     * A target from RouteManager's guide lock takes priority over checking the solved path.
     */
    private static BlockPos resolveActiveTeleportGapGuideTarget(
            RouteManager routeManager,
            ResourceKey<Level> playerDimension
    ) {
        if (routeManager == null || playerDimension == null) {
            return null;
        }
        BlockPos lockTarget = routeManager.getTeleportGapGuideTargetPos(playerDimension);
        if (lockTarget != null) {
            return lockTarget;
        }
        return resolveTeleportGapGuideTarget(
                routeManager,
                routeManager.getSolvedNodeIds(),
                playerDimension
        );
    }

    /**
     * Only the first pair of solved ids is examined. Its end node's block is returned when both
     * nodes exist, both lie in the player's dimension, and the pair is an active teleport gap.
     */
    private static BlockPos resolveTeleportGapGuideTarget(
            RouteManager routeManager,
            List<Integer> solvedNodeIds,
            ResourceKey<Level> playerDimension
    ) {
        if (routeManager == null || solvedNodeIds == null || solvedNodeIds.size() < 2 || playerDimension == null) {
            return null;
        }
        RouteGraph routeGraph = routeManager.getRouteGraph();
        if (routeGraph == null) {
            return null;
        }
        int fromNodeId = solvedNodeIds.get(0);
        int toNodeId = solvedNodeIds.get(1);
        RouteNode fromNode = routeGraph.getNode(fromNodeId);
        RouteNode toNode = routeGraph.getNode(toNodeId);
        if (fromNode == null || toNode == null) {
            return null;
        }
        if (!playerDimension.equals(fromNode.getDimensionId()) || !playerDimension.equals(toNode.getDimensionId())) {
            return null;
        }
        if (!routeManager.isActiveTeleportGapSegment(fromNodeId, toNodeId)) {
            return null;
        }
        return toNode.getPosition();
    }

    /**
     * Resets beacon smoothing only when the target block changes, so orbs keep gliding while the
     * target stays the same.
     */
    private static void syncFancyBeaconVisualState(BlockPos mappedDestinationPos) {
        if (!Objects.equals(mappedDestinationPos, fancyBeaconMappedDestinationPos)) {
            clearFancyBeaconVisualState();
            fancyBeaconMappedDestinationPos = mappedDestinationPos;
        }
    }

    /**
     * Drops every smoothed orb and marks the guide origin uninitialized, so the next smoothing
     * call starts exactly at the player.
     */
    private static void clearFancyBeaconVisualState() {
        FANCY_BEACON_ORB_POSITIONS.clear();
        FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.initialized = false;
        FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.x = 0.0;
        FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.y = 0.0;
        FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.z = 0.0;
        FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.lastTimeSeconds = 0.0;
        fancyBeaconMappedDestinationPos = null;
    }

    /**
     * Eases the guide origin after the player so guide orbs drift instead of jittering. The first
     * call after a reset, or a target more than 8 blocks away, puts the origin right on the
     * target. A null target gives Vec3.ZERO.
     */
    private static Vec3 smoothFancyBeaconGuideOrigin(Vec3 targetOrigin, double timeSeconds) {
        if (targetOrigin == null) {
            return Vec3.ZERO;
        }
        if (!FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.initialized) {
            FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.initialized = true;
            FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.x = targetOrigin.x;
            FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.y = targetOrigin.y;
            FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.z = targetOrigin.z;
            FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.lastTimeSeconds = timeSeconds;
            return targetOrigin;
        }

        // 8 blocks squared is 64.
        double snapDistanceSqr = FANCY_BEACON_GUIDE_ORIGIN_SNAP_DISTANCE_BLOCKS * FANCY_BEACON_GUIDE_ORIGIN_SNAP_DISTANCE_BLOCKS;
        double distanceSqr = squaredDistance(
                FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.x,
                FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.y,
                FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.z,
                targetOrigin.x,
                targetOrigin.y,
                targetOrigin.z
        );
        if (distanceSqr > snapDistanceSqr) {
            FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.x = targetOrigin.x;
            FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.y = targetOrigin.y;
            FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.z = targetOrigin.z;
            FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.lastTimeSeconds = timeSeconds;
            return targetOrigin;
        }

        // Clamped at zero, because a negative elapsed time would make the factor negative and push
        // the origin away from the target.
        double elapsedSeconds = Math.max(0.0, timeSeconds - FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.lastTimeSeconds);
        // Kept below 1 so the base of the power stays positive.
        double correctionRate = Mth.clamp(FANCY_BEACON_GUIDE_ORIGIN_CORRECTION_RATE, 0.0, 0.999);
        // Frame-rate independent easing: the rate applies per 20 Hz tick and is raised to the
        // number of elapsed ticks. With 0.16, one tick (0.05 s) moves 16% of the way and two ticks
        // move 1 - 0.84^2, about 29.4%.
        // Zero elapsed time, as in a second call within the same frame, gives a factor of 0, so
        // the line and the orbs of one frame share the same origin.
        double lerpFactor = 1.0 - Math.pow(1.0 - correctionRate, elapsedSeconds * 20.0);
        FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.x += (targetOrigin.x - FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.x) * lerpFactor;
        FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.y += (targetOrigin.y - FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.y) * lerpFactor;
        FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.z += (targetOrigin.z - FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.z) * lerpFactor;
        FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.lastTimeSeconds = timeSeconds;
        return new Vec3(
                FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.x,
                FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.y,
                FANCY_BEACON_GUIDE_ORIGIN_SMOOTHER.z
        );
    }

    /**
     * Eases the stored position of one beacon marker index toward its target; a new index starts
     * exactly at its target.
     */
    private static Vec3 smoothFancyBeaconOrbCenter(
            int markerIndex,
            double targetX,
            double targetY,
            double targetZ,
            double timeSeconds
    ) {
        SmoothedBeaconOrbPosition state = FANCY_BEACON_ORB_POSITIONS.get(markerIndex);
        if (state == null) {
            state = new SmoothedBeaconOrbPosition(targetX, targetY, targetZ, timeSeconds);
            FANCY_BEACON_ORB_POSITIONS.put(markerIndex, state);
            return new Vec3(targetX, targetY, targetZ);
        }

        double deadzone = Math.max(0.0, FANCY_BEACON_POSITION_DEADZONE_BLOCKS);
        // Within 0.015 blocks the orb holds still and only its clock advances, which damps tiny
        // jitter.
        if (deadzone > 0.0 && squaredDistance(state.x, state.y, state.z, targetX, targetY, targetZ) <= deadzone * deadzone) {
            state.lastTimeSeconds = timeSeconds;
            return new Vec3(state.x, state.y, state.z);
        }

        double elapsedSeconds = Math.max(0.0, timeSeconds - state.lastTimeSeconds);
        double correctionRate = Mth.clamp(FANCY_BEACON_POSITION_CORRECTION_RATE, 0.0, 0.999);
        // One tick of 0.05 s moves 1 - 0.65 = 35% of the way; two ticks move 1 - 0.4225 = 57.75%.
        double lerpFactor = 1.0 - Math.pow(1.0 - correctionRate, elapsedSeconds * 20.0);
        // Zero elapsed time would give no movement, so a single step at the base rate, 35%, is
        // used instead.
        if (lerpFactor <= 0.0) {
            lerpFactor = correctionRate;
        }
        state.x += (targetX - state.x) * lerpFactor;
        state.y += (targetY - state.y) * lerpFactor;
        state.z += (targetZ - state.z) * lerpFactor;
        state.lastTimeSeconds = timeSeconds;
        return new Vec3(state.x, state.y, state.z);
    }

    /**
     * Measures from the marker point, not the lifted orb position.
     */
    private static boolean shouldRenderMarker(Vec3 center, Vec3 playerPosition, double maxMarkerDistanceSquared) {
        return center.distanceToSqr(playerPosition) <= maxMarkerDistanceSquared;
    }

    /**
     * Hashes the two node ids, the slice number and the slice count into a regular index, so the
     * same slice of the same pair gives the same index every frame. Changing the spacing changes
     * the slice count and with it every index on the segment.
     */
    private static int computeRouteSegmentFancyMarkerIndex(int fromNodeId, int toNodeId, int step, int steps) {
        long seed = -8460922467956088335L;
        seed ^= Long.rotateLeft(Integer.toUnsignedLong(fromNodeId), 13);
        seed ^= Long.rotateLeft(Integer.toUnsignedLong(toNodeId), 37);
        seed ^= Long.rotateLeft(Integer.toUnsignedLong(step), 7);
        seed ^= Long.rotateLeft(Integer.toUnsignedLong(steps), 29);
        return normalizeRegularFancyMarkerIndex(seed, FANCY_MARKER_ROLE_ROUTE_SEGMENT);
    }

    /**
     * Gap indices leave out the slice count and set bit 30, so they never equal a regular index.
     */
    private static int computeTeleportGapFancyMarkerIndex(int fromNodeId, int toNodeId, int step) {
        long seed = -3118437337056784579L;
        seed ^= Long.rotateLeft(Integer.toUnsignedLong(fromNodeId), 17);
        seed ^= Long.rotateLeft(Integer.toUnsignedLong(toNodeId), 41);
        seed ^= Long.rotateLeft(Integer.toUnsignedLong(step), 9);
        long mixed = mix64(seed);
        return TELEPORT_GAP_FANCY_MARKER_PREFIX | ((int) mixed & TELEPORT_GAP_FANCY_MARKER_MASK);
    }

    /**
     * Keyed only by node id and role, so the next-node orb keeps its index no matter which segment
     * leads to it.
     */
    private static int computeNodeFancyMarkerIndex(int nodeId, int role) {
        long seed = 7875562800534720651L;
        seed ^= Long.rotateLeft(Integer.toUnsignedLong(nodeId), 23);
        return normalizeRegularFancyMarkerIndex(seed, role);
    }

    /**
     * A null position falls back to hashing the base seed alone, so it still yields a valid index
     * for the role.
     */
    private static int computeBlockPosFancyMarkerIndex(BlockPos position, int role) {
        if (position == null) {
            return normalizeRegularFancyMarkerIndex(1674298418112161521L, role);
        }
        long seed = 1674298418112161521L;
        seed ^= Long.rotateLeft(position.getX(), 11);
        seed ^= Long.rotateLeft(position.getY(), 27);
        seed ^= Long.rotateLeft(position.getZ(), 43);
        return normalizeRegularFancyMarkerIndex(seed, role);
    }

    /**
     * Keyed by target block and step, so step 3 of the guide to one block is always the same
     * smoothed orb.
     */
    private static int computeBeaconGuideFancyMarkerIndex(BlockPos destinationPos, int guideStep) {
        long seed = 5739787034692429837L;
        if (destinationPos != null) {
            seed ^= Long.rotateLeft(destinationPos.getX(), 9);
            seed ^= Long.rotateLeft(destinationPos.getY(), 27);
            seed ^= Long.rotateLeft(destinationPos.getZ(), 43);
        }
        seed ^= Long.rotateLeft(Integer.toUnsignedLong(guideStep), 17);
        return normalizeRegularFancyMarkerIndex(seed, FANCY_MARKER_ROLE_BEACON_GUIDE);
    }

    /**
     * Mixes the role into the seed, keeps the low 30 bits, and substitutes the role when that
     * leaves zero; for example, a masked zero with the destination role returns 0x33. The roles
     * used here are non-zero, so results are above zero.
     */
    private static int normalizeRegularFancyMarkerIndex(long seed, int role) {
        long mixed = mix64(seed ^ (role * -7046029254386353131L));
        int normalized = ((int) mixed) & REGULAR_FANCY_MARKER_MASK;
        if (normalized == 0) {
            normalized = role & REGULAR_FANCY_MARKER_MASK;
        }
        return normalized;
    }

    /**
     * Mixes the scaled coordinates and the index into one seed. Beacon orbs, whose points move
     * with the guide origin, use none of the variants drawn from it.
     */
    private static long hashMarkerSeed(double x, double y, double z, int markerIndex) {
        long seed = Double.doubleToLongBits((x * 0.31D) + (markerIndex * 0.13D));
        seed ^= Long.rotateLeft(Double.doubleToLongBits(y * 0.17D), 21);
        seed ^= Long.rotateLeft(Double.doubleToLongBits(z * 0.29D), 42);
        seed ^= markerIndex * -7046029254386353131L;
        return mix64(seed);
    }

    /**
     * Depends only on the index, unlike hashMarkerSeed, which keeps route orb colors fixed while
     * their positions swirl.
     */
    private static long hashBreadcrumbColorSeed(int markerIndex) {
        long seed = 7775824480598093883L;
        seed ^= Long.rotateLeft(Integer.toUnsignedLong(markerIndex) * -7046029254386353131L, 17);
        return mix64(seed);
    }

    /**
     * Three rounds of xoring in the value shifted right by 33 bits and multiplying, so inputs that
     * differ in one bit give unrelated outputs. Every hash in this class passes through it.
     */
    private static long mix64(long value) {
        long mixed = value;
        mixed ^= mixed >>> 33;
        mixed *= -49064778989728563L;
        mixed ^= mixed >>> 33;
        mixed *= -4265267296055464877L;
        mixed ^= mixed >>> 33;
        return mixed;
    }

    private static double unitFromSeed(long seed) {
        // Mixes again, keeps the top 53 bits and scales them into a fraction from 0 up to but not
        // including 1.
        return (mix64(seed) >>> 11) * 1.1102230246251565E-16d;
    }

    /**
     * Java's % keeps the sign of the dividend, so a hue of -0.2 stays -0.2 and is then shifted to
     * 0.8; 1.3 becomes 0.3.
     */
    private static float wrapHue(float hue) {
        float wrapped = hue % 1.0f;
        if (wrapped < 0.0f) {
            wrapped += 1.0f;
        }
        return wrapped;
    }

    /**
     * Half of the configured marker size, with the size never below MARKER_SIZE_MIN; for example,
     * a size of 0.6 above the minimum gives 0.3.
     */
    private static float getBreadcrumbHalfSize() {
        return (float) (Math.max(FabricReTraceClientConfig.MARKER_SIZE_MIN, FabricReTraceClientConfig.markerSizeBlocks()) * 0.5);
    }

    /**
     * Each getter below bounds its config value so the rendering math stays in range: line width 1
     * to 8, marker and line alpha 0.05 to 1, color channels and hue center 0 to 1, and multipliers
     * kept at or above small positive floors.
     */
    private static float getRouteLineThickness() {
        return Mth.clamp(FabricReTraceClientConfig.routeLineThickness(), 1.0f, 8.0f);
    }

    private static float getMarkerAlpha() {
        return Mth.clamp(FabricReTraceClientConfig.markerAlpha(), 0.05f, 1.0f);
    }

    private static float getRouteLineAlpha() {
        return Mth.clamp(FabricReTraceClientConfig.routeLineAlpha(), 0.05f, 1.0f);
    }

    private static boolean getFancyDualRenderEnabled() {
        return FabricReTraceClientConfig.fancyOrbDualRenderEnabled();
    }

    private static double getFancyBreadcrumbSpacingBlocks() {
        // Fancy breadcrumbs, beacon guides and gap orbs all share this spacing, floored at 0.25
        // blocks.
        return Math.max(0.25, FabricReTraceClientConfig.markerSpacingBlocks());
    }

    private static float getFancyNextNodeSizeMultiplier() {
        return Math.max(0.1f, FabricReTraceClientConfig.fancyOrbNextNodeSizeMultiplier());
    }

    private static float getFancyDestinationSizeMultiplier() {
        return Math.max(0.1f, FabricReTraceClientConfig.fancyOrbDestinationSizeMultiplier());
    }

    private static float getFancyOrbScaleMultiplier() {
        return Math.max(0.1f, FabricReTraceClientConfig.fancyOrbScaleMultiplier());
    }

    private static float getFancyOrbTransparency() {
        return Mth.clamp(FabricReTraceClientConfig.fancyOrbTransparency(), 0.0f, 1.0f);
    }

    private static float getFancyOrbSwirliness() {
        return Math.max(0.0f, FabricReTraceClientConfig.fancyOrbSwirliness());
    }

    private static boolean getFancyStableColorsEnabled() {
        return FabricReTraceClientConfig.fancyOrbStableColors();
    }

    private static double getFancyColorChangeRate() {
        return Math.max(0.0, FabricReTraceClientConfig.fancyOrbColorChangeRate());
    }

    private static float getFancyOrbBaseSizeMultiplier() {
        return Math.max(0.1f, FabricReTraceClientConfig.fancyOrbBaseSizeMultiplier());
    }

    private static float getFancyOrbMinScaleFactor() {
        return Mth.clamp(FabricReTraceClientConfig.fancyOrbMinScaleFactor(), 0.01f, 1.0f);
    }

    private static float getFancyOrbSwirlRadiusMultiplier() {
        return Math.max(0.0f, FabricReTraceClientConfig.fancyOrbSwirlRadiusMultiplier());
    }

    private static float getFancyOrbSwirlVerticalMultiplier() {
        return Math.max(0.0f, FabricReTraceClientConfig.fancyOrbSwirlVerticalMultiplier());
    }

    private static float getFancyBeaconRed() {
        return Mth.clamp(FabricReTraceClientConfig.fancyOrbBeaconRed(), 0.0f, 1.0f);
    }

    private static float getFancyBeaconGreen() {
        return Mth.clamp(FabricReTraceClientConfig.fancyOrbBeaconGreen(), 0.0f, 1.0f);
    }

    private static float getFancyBeaconBlue() {
        return Mth.clamp(FabricReTraceClientConfig.fancyOrbBeaconBlue(), 0.0f, 1.0f);
    }

    private static double getFancyBeaconGuideSpacingMultiplier() {
        return Math.max(0.1, FabricReTraceClientConfig.fancyOrbBeaconGuideSpacingMultiplier());
    }

    private static float getFancyOrbHueCenter() {
        return Mth.clamp(FabricReTraceClientConfig.fancyOrbHueCenter(), 0.0f, 1.0f);
    }

    private static float getFancyOrbHueSwing() {
        return Math.max(0.0f, FabricReTraceClientConfig.fancyOrbHueSwing());
    }

    private static float getFancyOrbTrailStep() {
        return Math.max(0.0f, FabricReTraceClientConfig.fancyOrbTrailStep());
    }

    private static float getFancyOrbBaseSaturation() {
        return Mth.clamp(FabricReTraceClientConfig.fancyOrbBaseSaturation(), 0.0f, 1.0f);
    }

    private static float getFancyOrbSaturationSwing() {
        return Math.max(0.0f, FabricReTraceClientConfig.fancyOrbSaturationSwing());
    }

    /**
     * Collection distances and sound settings come from fixed defaults, not the client config.
     */
    private static double getFancyCollectionTargetHeightOffset() {
        return ConfigDefaults.FANCY_ORB_COLLECTION_TARGET_HEIGHT_OFFSET;
    }

    private static double getFancyCollectionActivationRadiusBlocks() {
        return ConfigDefaults.FANCY_ORB_COLLECTION_ACTIVATION_RADIUS_BLOCKS;
    }

    private static double getFancyCollectionActivationRadiusSqr() {
        double radius = getFancyCollectionActivationRadiusBlocks();
        return radius * radius;
    }

    private static double getFancyCollectionProgressEpsilonBlocks() {
        return ConfigDefaults.FANCY_ORB_COLLECTION_PROGRESS_EPSILON_BLOCKS;
    }

    private static double getFancyCollectionProgressRearmBlocks() {
        return ConfigDefaults.FANCY_ORB_COLLECTION_PROGRESS_REARM_BLOCKS;
    }

    /**
     * Volume is kept within 0 to 1 and pitch within 0.5 to 2.
     */
    private static float getFancyPickupSoundVolume() {
        return (float) Mth.clamp(ConfigDefaults.FANCY_ORB_PICKUP_SOUND_VOLUME, 0.0d, 1.0d);
    }

    private static float getFancyPickupSoundPitch() {
        return (float) Mth.clamp(ConfigDefaults.FANCY_ORB_PICKUP_SOUND_PITCH, 0.5d, 2.0d);
    }

    /**
     * Per-frame values shared by every orb: whether fancy rendering is on, the clock in seconds,
     * the color cycle position, and a copy of the camera rotation.
     */
    private record FancyRenderContext(boolean enabled, double timeSeconds, float colorProgress, Quaternionf cameraRotation) {
    }

    /**
     * ROUTE orbs swirl and take their hue from their index, and segment orbs of this kind hide
     * once collected. BEACON orbs use the beacon color, frame 0 and smoothing. TELEPORT_GAP orbs
     * swirl in the gap color.
     */
    private enum OrbVisualKind {
        ROUTE,
        BEACON,
        TELEPORT_GAP
    }

    /**
     * Single smoothed guide origin. initialized is false after a reset, so the next call starts at
     * the player instead of easing in from the origin of the world.
     */
    private static final class BeaconGuideOriginSmoother {
        private boolean initialized;
        private double x;
        private double y;
        private double z;
        private double lastTimeSeconds;
    }

    /**
     * One beacon orb's eased position and the clock time it was last updated, used to compute
     * elapsed time for the next step.
     */
    private static final class SmoothedBeaconOrbPosition {
        private double x;
        private double y;
        private double z;
        private double lastTimeSeconds;

        private SmoothedBeaconOrbPosition(double x, double y, double z, double lastTimeSeconds) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.lastTimeSeconds = lastTimeSeconds;
        }
    }

    /**
     * The player's distance along the drawable solved path, in blocks.
     */
    private record SolvedPathProgressSample(double progressDistance) {
    }

    /**
     * Pending counts events since the last drain. The collected count decides which drains play a
     * sound, and the last-played time starts at negative infinity so the first drain always passes
     * the cooldown.
     */
    private static final class FancyPickupSoundController {
        private int pendingEvents;
        private int collectedEventCount;
        private int lastQueuedMarkerIndex;
        private double lastPlayedAtSeconds = Double.NEGATIVE_INFINITY;
    }
}
