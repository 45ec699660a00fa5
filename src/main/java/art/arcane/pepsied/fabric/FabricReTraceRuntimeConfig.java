/*
 * Adapts the Fabric client's static config accessors to the shared ReTraceRuntimeConfig interface,
 * so platform-independent code can read the sampling, merge, simplification, routing and rendering
 * settings. Every method forwards straight to the matching FabricReTraceClientConfig static getter
 * and keeps no state of its own, so each call sees whatever values that class holds at that
 * moment. The single INSTANCE is installed through ReTraceConfig.setRuntimeConfig during client
 * initialization, right after FabricReTraceClientConfig.load(), so the first reads see loaded
 * values.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.config.ReTraceRuntimeConfig;

public final class FabricReTraceRuntimeConfig implements ReTraceRuntimeConfig {
    /**
     * Shared singleton; the private constructor keeps outside code from making more instances. It
     * has no fields, so nothing here needs refreshing when settings change.
     */
    public static final FabricReTraceRuntimeConfig INSTANCE = new FabricReTraceRuntimeConfig();

    private FabricReTraceRuntimeConfig() {
    }

    /**
     * Values are fetched on every call rather than cached, so a change held by
     * FabricReTraceClientConfig shows up on the next read.
     */
    @Override
    public int sampleIntervalTicks() {
        return FabricReTraceClientConfig.sampleIntervalTicks();
    }

    @Override
    public double minimumMovementDistance() {
        return FabricReTraceClientConfig.minimumMovementDistance();
    }

    @Override
    public double turnAngleThresholdDegrees() {
        return FabricReTraceClientConfig.turnAngleThresholdDegrees();
    }

    @Override
    public double verticalThresholdBlocks() {
        return FabricReTraceClientConfig.verticalThresholdBlocks();
    }

    @Override
    public double maxStraightSegmentLength() {
        return FabricReTraceClientConfig.maxStraightSegmentLength();
    }

    @Override
    public double mergeRadiusBlocks() {
        return FabricReTraceClientConfig.mergeRadiusBlocks();
    }

    @Override
    public int mergeCooldownTicks() {
        return FabricReTraceClientConfig.mergeCooldownTicks();
    }

    @Override
    public double mergeRearmDistanceBlocks() {
        return FabricReTraceClientConfig.mergeRearmDistanceBlocks();
    }

    @Override
    public boolean pauseWhileRiding() {
        return FabricReTraceClientConfig.pauseWhileRiding();
    }

    @Override
    public boolean routingDisableWhenDestinationReached() {
        return FabricReTraceClientConfig.routingDisableWhenDestinationReached();
    }

    @Override
    public boolean routingSimpleModeEnabled() {
        return FabricReTraceClientConfig.routingSimpleModeEnabled();
    }

    @Override
    public boolean routingTeleportEdgeMaterializationEnabled() {
        return FabricReTraceClientConfig.routingTeleportEdgeMaterializationEnabled();
    }

    @Override
    public double maxMarkerRenderDistanceBlocks() {
        return FabricReTraceClientConfig.maxMarkerRenderDistanceBlocks();
    }

    /**
     * The simplify settings below are passed through unchanged; any range limits are left to
     * FabricReTraceClientConfig.
     */
    @Override
    public int simplifyIntervalTicks() {
        return FabricReTraceClientConfig.simplifyIntervalTicks();
    }

    @Override
    public int simplifyMaxCollapsesPerRun() {
        return FabricReTraceClientConfig.simplifyMaxCollapsesPerRun();
    }

    @Override
    public int simplifyMinNodeCount() {
        return FabricReTraceClientConfig.simplifyMinNodeCount();
    }

    @Override
    public double simplifyTinySegmentLengthBlocks() {
        return FabricReTraceClientConfig.simplifyTinySegmentLengthBlocks();
    }

    @Override
    public double simplifyStraightAngleToleranceDegrees() {
        return FabricReTraceClientConfig.simplifyStraightAngleToleranceDegrees();
    }

    @Override
    public boolean solverHoldCorrectionsForFancyHomeTraversal() {
        return FabricReTraceClientConfig.solverHoldCorrectionsForFancyHomeTraversal();
    }

    @Override
    public boolean fancyOrbsEnabled() {
        return FabricReTraceClientConfig.fancyOrbsEnabled();
    }
}
