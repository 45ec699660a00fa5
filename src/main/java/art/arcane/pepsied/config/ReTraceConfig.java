/*
 * Holds the single process-wide ReTraceRuntimeConfig that other code reads through get(). Until
 * setRuntimeConfig installs another implementation, and again after resetRuntimeConfig, get()
 * returns a built-in instance whose every value comes from ConfigDefaults. The holder is static
 * and cannot be instantiated, so all callers share the same current config.
 */
package art.arcane.pepsied.config;

import art.arcane.pepsied.ReTraceConstants.ConfigDefaults;

import java.util.Objects;

public final class ReTraceConfig {
    /**
     * Answers each setting with the matching ConfigDefaults constant. It holds no state, so one
     * instance is shared and reused on every reset.
     */
    private static final ReTraceRuntimeConfig DEFAULT_CONFIG = new ReTraceRuntimeConfig() {
        @Override
        public int sampleIntervalTicks() {
            return ConfigDefaults.SAMPLE_INTERVAL_TICKS;
        }

        @Override
        public double minimumMovementDistance() {
            return ConfigDefaults.MINIMUM_MOVEMENT_DISTANCE;
        }

        @Override
        public double turnAngleThresholdDegrees() {
            return ConfigDefaults.TURN_ANGLE_THRESHOLD_DEGREES;
        }

        @Override
        public double verticalThresholdBlocks() {
            return ConfigDefaults.VERTICAL_THRESHOLD_BLOCKS;
        }

        @Override
        public double maxStraightSegmentLength() {
            return ConfigDefaults.MAX_STRAIGHT_SEGMENT_LENGTH;
        }

        @Override
        public double mergeRadiusBlocks() {
            return ConfigDefaults.MERGE_RADIUS_BLOCKS;
        }

        @Override
        public int mergeCooldownTicks() {
            return ConfigDefaults.MERGE_COOLDOWN_TICKS;
        }

        @Override
        public double mergeRearmDistanceBlocks() {
            return ConfigDefaults.MERGE_REARM_DISTANCE_BLOCKS;
        }

        @Override
        public boolean pauseWhileRiding() {
            return ConfigDefaults.PAUSE_WHILE_RIDING;
        }

        @Override
        public boolean routingDisableWhenDestinationReached() {
            return ConfigDefaults.ROUTING_DISABLE_WHEN_DESTINATION_REACHED;
        }

        @Override
        public boolean routingSimpleModeEnabled() {
            return ConfigDefaults.ROUTING_SIMPLE_MODE_ENABLED;
        }

        @Override
        public boolean routingTeleportEdgeMaterializationEnabled() {
            return ConfigDefaults.ROUTING_TELEPORT_EDGE_MATERIALIZATION_ENABLED;
        }

        @Override
        public double maxMarkerRenderDistanceBlocks() {
            return ConfigDefaults.MAX_MARKER_RENDER_DISTANCE_BLOCKS;
        }

        @Override
        public int simplifyIntervalTicks() {
            return ConfigDefaults.SIMPLIFY_INTERVAL_TICKS;
        }

        @Override
        public int simplifyMaxCollapsesPerRun() {
            return ConfigDefaults.SIMPLIFY_MAX_COLLAPSES_PER_RUN;
        }

        @Override
        public int simplifyMinNodeCount() {
            return ConfigDefaults.SIMPLIFY_MIN_NODE_COUNT;
        }

        @Override
        public double simplifyTinySegmentLengthBlocks() {
            return ConfigDefaults.SIMPLIFY_TINY_SEGMENT_LENGTH_BLOCKS;
        }

        @Override
        public double simplifyStraightAngleToleranceDegrees() {
            return ConfigDefaults.SIMPLIFY_STRAIGHT_ANGLE_TOLERANCE_DEGREES;
        }

        @Override
        public boolean solverHoldCorrectionsForFancyHomeTraversal() {
            return ConfigDefaults.SOLVER_HOLD_CORRECTIONS_FOR_FANCY_HOME_TRAVERSAL;
        }

        @Override
        public boolean fancyOrbsEnabled() {
            return ConfigDefaults.FANCY_ORBS_ENABLED;
        }
    };

    /**
     * volatile, so a config installed on one thread is seen by reads on other threads without
     * locking; readers get whichever instance was installed last.
     */
    private static volatile ReTraceRuntimeConfig runtimeConfig = DEFAULT_CONFIG;

    private ReTraceConfig() {
    }

    /**
     * Returns the instance itself. A caller needing a consistent set of values across several
     * reads should keep one result, since a concurrent setRuntimeConfig can swap it between calls.
     */
    public static ReTraceRuntimeConfig get() {
        return runtimeConfig;
    }

    public static void setRuntimeConfig(ReTraceRuntimeConfig runtimeConfig) {
        // A null argument throws NullPointerException with the message runtimeConfig and leaves
        // the current config unchanged.
        ReTraceConfig.runtimeConfig = Objects.requireNonNull(runtimeConfig, "runtimeConfig");
    }

    public static void resetRuntimeConfig() {
        runtimeConfig = DEFAULT_CONFIG;
    }
}
