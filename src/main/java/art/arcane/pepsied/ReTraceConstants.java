/*
 * Holds compile-time constants: the mod's id and display name, a save-format number, two
 * translation keys built from the id, and a nested non-instantiable holder of default settings
 * grouped by input, sampling, merging, routing, simplification, rendering, orb effects and HUD.
 * Every field is a static final primitive or String initialised with a constant expression, so
 * Java inlines the values into any class that reads them, and those classes must be recompiled
 * after a value here changes. The class holds no state and runs no code.
 */
package art.arcane.pepsied;

public final class ReTraceConstants {
    /**
     * Both translation keys below are built from this id, so changing it also changes them.
     */
    public static final String MOD_ID = "retrace";
    public static final String MOD_NAME = "ReTrace";

    /**
     * Written as a single integer; nothing in this class compares or migrates it.
     */
    public static final int SAVE_VERSION = 1;

    /**
     * With the current id this evaluates to "key.categories.retrace", and the key below evaluates
     * to "key.retrace.toggle_pathing". Both are constant expressions, so they are inlined like
     * literals.
     */
    public static final String KEY_CATEGORY_TRANSLATION_KEY = "key.categories." + MOD_ID;
    public static final String KEY_NAME_TRANSLATION_KEY = "key." + MOD_ID + ".toggle_pathing";

    /**
     * The private constructor blocks instantiation, because only the static members are meant to
     * be used.
     */
    private ReTraceConstants() {
    }

    /**
     * Suffixes such as TICKS, BLOCKS, DEGREES and SECONDS give each value's unit. Time is set in
     * game ticks in some fields and in seconds in others, so mixing them needs a conversion.
     */
    public static final class ConfigDefaults {
        /**
         * At the standard 20 game ticks per second this is one second. The merge cooldown below is
         * also one second, and the simplify interval of 40 is two.
         */
        public static final int HOLD_DURATION_TICKS = 20;
        public static final int KEY_DEBOUNCE_TICKS = 2;
        public static final boolean IGNORE_WHILE_SCREEN_OPEN = true;

        /**
         * At 20 ticks per second, an interval of 5 ticks is four samples a second.
         */
        public static final int SAMPLE_INTERVAL_TICKS = 5;
        public static final double MINIMUM_MOVEMENT_DISTANCE = 1.25D;
        public static final double TURN_ANGLE_THRESHOLD_DEGREES = 22.5D;
        public static final double VERTICAL_THRESHOLD_BLOCKS = 1.0D;
        public static final double MAX_STRAIGHT_SEGMENT_LENGTH = 12.0D;

        public static final double MERGE_RADIUS_BLOCKS = 2.75D;
        public static final int MERGE_COOLDOWN_TICKS = 20;
        public static final double MERGE_REARM_DISTANCE_BLOCKS = 4.0D;
        public static final boolean PAUSE_WHILE_RIDING = false;

        public static final boolean ROUTING_SIMPLE_MODE_ENABLED = true;
        public static final boolean ROUTING_DISABLE_WHEN_DESTINATION_REACHED = true;
        public static final boolean ROUTING_TELEPORT_EDGE_MATERIALIZATION_ENABLED = false;

        public static final int SIMPLIFY_INTERVAL_TICKS = 40;
        public static final int SIMPLIFY_MAX_COLLAPSES_PER_RUN = 24;
        public static final int SIMPLIFY_MIN_NODE_COUNT = 6;
        public static final double SIMPLIFY_TINY_SEGMENT_LENGTH_BLOCKS = 1.75D;
        public static final double SIMPLIFY_STRAIGHT_ANGLE_TOLERANCE_DEGREES = 12.5D;
        public static final boolean SOLVER_HOLD_CORRECTIONS_FOR_FANCY_HOME_TRAVERSAL = true;

        public static final double MARKER_SIZE_BLOCKS = 0.16D;
        public static final double MARKER_ALPHA = 0.85D;
        /**
         * This value and HUD_STATUS_ALIGNMENT are plain strings rather than enum constants, so the
         * compiler does not check the spelling.
         */
        public static final String MARKER_SHAPE = "box";
        public static final double ROUTE_LINE_THICKNESS = 2.0D;
        public static final double ROUTE_LINE_ALPHA = 0.7D;
        public static final double OCCLUDED_OPACITY_MULTIPLIER = 0.25D;
        public static final boolean NODES_TWEEN = false;
        public static final boolean NODES_FADE = false;
        public static final double MARKER_SPACING_BLOCKS = 3.0D;
        // Max distance at which route markers are still rendered visibly. Beyond this, skip drawing them.
        public static final double MAX_MARKER_RENDER_DISTANCE_BLOCKS = 96.0D;
        public static final boolean FANCY_ORBS_ENABLED = true;
        public static final boolean FANCY_ORB_DUAL_RENDER_ENABLED = false;
        public static final double FANCY_ORB_NEXT_NODE_SIZE_MULTIPLIER = 1.75D;
        public static final double FANCY_ORB_DESTINATION_SIZE_MULTIPLIER = 2.75D;
        public static final double FANCY_ORB_SCALE_MULTIPLIER = 2.25D;
        /**
         * A multiplier of 1.0 leaves any value it scales unchanged.
         */
        public static final double FANCY_ORB_TRANSPARENCY = 1.0D;
        public static final double FANCY_ORB_SWIRLINESS = 4.0D;
        public static final boolean FANCY_ORB_CONSTANT_SCREEN_SIZE = false;
        public static final double FANCY_ORB_POSITION_CORRECTION_RATE = 0.01D;
        public static final boolean FANCY_ORB_STABLE_COLORS = true;
        public static final double FANCY_ORB_COLOR_CHANGE_RATE = 0.02D;
        public static final double FANCY_ORB_COLLECTION_MAGNET_STRENGTH = 0.75D;
        public static final double FANCY_ORB_BASE_SIZE_MULTIPLIER = 1.90D;
        public static final double FANCY_ORB_MIN_SCALE_FACTOR = 0.08D;
        public static final double FANCY_ORB_PIXELS_PER_SCALE_UNIT = 128.0D;
        public static final double FANCY_ORB_SWIRL_RADIUS_MULTIPLIER = 0.20D;
        public static final double FANCY_ORB_SWIRL_VERTICAL_MULTIPLIER = 0.45D;
        /**
         * Spawn and despawn last the same 0.40 seconds, while the collection despawn at 0.14
         * seconds is about a third of that.
         */
        public static final double FANCY_ORB_SPAWN_DURATION_SECONDS = 0.40D;
        public static final double FANCY_ORB_DESPAWN_DURATION_SECONDS = 0.40D;
        public static final double FANCY_ORB_COLLECTION_DESPAWN_DURATION_SECONDS = 0.14D;
        public static final double FANCY_ORB_DESPAWN_COMPLETE_THRESHOLD = 0.01D;
        /**
         * This is a tiny positive bound, one ten-thousandth of a second, rather than zero.
         */
        public static final double FANCY_ORB_ACTIVE_FRAME_EPSILON_SECONDS = 0.0001D;
        public static final double FANCY_ORB_PATH_HEIGHT_OFFSET_BLOCKS = 0.35D;
        public static final boolean FANCY_ORB_PATH_HEIGHT_CLAMP_ENABLED = true;
        public static final boolean FANCY_ORB_PATH_TERRAIN_ADJUST_ENABLED = true;
        public static final double FANCY_ORB_PATH_TERRAIN_ADJUST_MAX_DELTA_BLOCKS = 2.5D;
        public static final int FANCY_ORB_PATH_SURFACE_SCAN_RANGE_BLOCKS = 6;
        public static final double FANCY_ORB_PATH_GROUND_CLEARANCE_BLOCKS = 0.1D;
        public static final double FANCY_ORB_PATH_REBUILD_DEBOUNCE_SECONDS = 0.1D;
        public static final boolean FANCY_ORB_WRONG_WAY_RECOVERY_ENABLED = true;
        public static final double FANCY_ORB_RESPAWN_DURATION_SECONDS = 0.20D;
        public static final double FANCY_ORB_COLLECTION_TARGET_HEIGHT_OFFSET = 0.62D;
        public static final double FANCY_ORB_COLLECTION_COMPLETE_DISTANCE_BLOCKS = 0.60D;
        public static final double FANCY_ORB_COLLECTION_ACTIVATION_RADIUS_BLOCKS = 1.35D;
        public static final double FANCY_ORB_COLLECTION_SUPPRESSION_SECONDS = 0.20D;
        public static final double FANCY_ORB_COLLECTION_PROGRESS_EPSILON_BLOCKS = 0.35D;
        public static final double FANCY_ORB_COLLECTION_PROGRESS_REARM_BLOCKS = 0.80D;
        public static final double FANCY_ORB_RETIRED_DUPLICATE_MERGE_RADIUS_BLOCKS = 0.30D;
        /**
         * With the default marker spacing of 3.0 blocks, this factor gives 0.80 × 3.0 = 2.4
         * blocks, above the 0.85-block minimum. For the snap pair below, 0.45 × 3.0 = 1.35 blocks,
         * above the 0.35 minimum.
         */
        public static final double FANCY_ORB_RETIRED_ACTIVE_REPLACEMENT_RADIUS_MIN_BLOCKS = 0.85D;
        public static final double FANCY_ORB_RETIRED_ACTIVE_REPLACEMENT_RADIUS_MARKER_SPACING_FACTOR = 0.80D;
        public static final double FANCY_ORB_REASSIGN_SNAP_DISTANCE_MIN_BLOCKS = 0.35D;
        public static final double FANCY_ORB_REASSIGN_SNAP_DISTANCE_MARKER_SPACING_FACTOR = 0.45D;
        public static final double FANCY_ORB_BEACON_GUIDE_SPACING_MULTIPLIER = 1.4D;
        /**
         * These three components are fractions in the 0 to 1 range.
         */
        public static final double FANCY_ORB_BEACON_RED = 1.0D;
        public static final double FANCY_ORB_BEACON_GREEN = 0.62D;
        public static final double FANCY_ORB_BEACON_BLUE = 0.15D;
        /**
         * A center of 0.33 with a swing of 0.34 spans from -0.01 to 0.67. The saturation pair
         * below spans from 0.40 to 0.80.
         */
        public static final double FANCY_ORB_HUE_CENTER = 0.33D;
        public static final double FANCY_ORB_HUE_SWING = 0.34D;
        public static final double FANCY_ORB_TRAIL_STEP = 0.055D;
        public static final double FANCY_ORB_BASE_SATURATION = 0.60D;
        public static final double FANCY_ORB_SATURATION_SWING = 0.20D;
        public static final double FANCY_ORB_PICKUP_SOUND_VOLUME = 0.20D;
        public static final double FANCY_ORB_PICKUP_SOUND_PITCH = 1.70D;

        public static final boolean HUD_ENABLED = true;
        public static final boolean HUD_HIDE_WHEN_INACTIVE = true;
        public static final boolean HUD_BEACON_DISTANCE_ENABLED = true;
        public static final String HUD_STATUS_ALIGNMENT = "left";
        public static final boolean DEBUG_ENABLED = false;

        /**
         * The private constructor keeps the defaults holder from being instantiated, the same as
         * the outer class.
         */
        private ConfigDefaults() {
        }
    }
}
