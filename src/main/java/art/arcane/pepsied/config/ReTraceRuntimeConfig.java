/*
 * Read-only set of tuning values that callers obtain through ReTraceConfig.get(). ReTraceConfig
 * supplies a default implementation backed by ConfigDefaults, and any other implementation can
 * replace it through setRuntimeConfig.
 */
package art.arcane.pepsied.config;

public interface ReTraceRuntimeConfig {
    int sampleIntervalTicks();

    double minimumMovementDistance();

    double turnAngleThresholdDegrees();

    double verticalThresholdBlocks();

    double maxStraightSegmentLength();

    double mergeRadiusBlocks();

    int mergeCooldownTicks();

    double mergeRearmDistanceBlocks();

    boolean pauseWhileRiding();

    boolean routingDisableWhenDestinationReached();

    boolean routingSimpleModeEnabled();

    boolean routingTeleportEdgeMaterializationEnabled();

    double maxMarkerRenderDistanceBlocks();

    int simplifyIntervalTicks();

    int simplifyMaxCollapsesPerRun();

    int simplifyMinNodeCount();

    double simplifyTinySegmentLengthBlocks();

    double simplifyStraightAngleToleranceDegrees();

    boolean solverHoldCorrectionsForFancyHomeTraversal();

    boolean fancyOrbsEnabled();
}
