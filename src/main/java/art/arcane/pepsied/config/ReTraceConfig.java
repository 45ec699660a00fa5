package art.arcane.pepsied.config;

import java.util.Objects;

/**
 * Static holder for the active runtime settings. It returns the built-in defaults until another
 * config is set.
 */
public final class ReTraceConfig {
    /**
     * Fixed default values, used at startup and after resetRuntimeConfig.
     */
    private static final ReTraceRuntimeConfig DEFAULT_CONFIG = new ReTraceRuntimeConfig() {
        @Override
        public int sampleIntervalTicks() {
            return 5;
        }

        @Override
        public double minimumMovementDistance() {
            return 1.25;
        }

        @Override
        public double turnAngleThresholdDegrees() {
            return 22.5;
        }

        @Override
        public double verticalThresholdBlocks() {
            return 1.0;
        }

        @Override
        public double maxStraightSegmentLength() {
            return 12.0;
        }

        @Override
        public double mergeRadiusBlocks() {
            return 2.75;
        }

        @Override
        public int mergeCooldownTicks() {
            return 20;
        }

        @Override
        public double mergeRearmDistanceBlocks() {
            return 4.0;
        }

        @Override
        public boolean pauseWhileRiding() {
            return false;
        }

        @Override
        public boolean routingDisableWhenDestinationReached() {
            return true;
        }

        @Override
        public boolean routingSimpleModeEnabled() {
            return true;
        }

        @Override
        public boolean routingTeleportEdgeMaterializationEnabled() {
            return false;
        }

        @Override
        public double maxMarkerRenderDistanceBlocks() {
            return 96.0;
        }

        @Override
        public int simplifyIntervalTicks() {
            return 40;
        }

        @Override
        public int simplifyMaxCollapsesPerRun() {
            return 24;
        }

        @Override
        public int simplifyMinNodeCount() {
            return 6;
        }

        @Override
        public double simplifyTinySegmentLengthBlocks() {
            return 1.75;
        }

        @Override
        public double simplifyStraightAngleToleranceDegrees() {
            return 12.5;
        }

        @Override
        public boolean solverHoldCorrectionsForFancyHomeTraversal() {
            return true;
        }

        @Override
        public boolean fancyOrbsEnabled() {
            return true;
        }
    };

    /**
     * Volatile so that a config swapped in on one thread is seen by readers on other threads.
     */
    private static volatile ReTraceRuntimeConfig runtimeConfig = DEFAULT_CONFIG;

    private ReTraceConfig() {
    }

    public static ReTraceRuntimeConfig get() {
        return runtimeConfig;
    }

    /**
     * A null config is rejected, so get never returns null.
     */
    public static void setRuntimeConfig(ReTraceRuntimeConfig runtimeConfig) {
        ReTraceConfig.runtimeConfig = Objects.requireNonNull(runtimeConfig, "runtimeConfig");
    }

    /**
     * Restores the built-in defaults and drops any config that was set.
     */
    public static void resetRuntimeConfig() {
        runtimeConfig = DEFAULT_CONFIG;
    }
}
