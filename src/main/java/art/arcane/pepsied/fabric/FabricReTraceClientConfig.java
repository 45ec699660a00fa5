/*
 * Keeps the Fabric client settings in one shared ConfigData instance that is stored as
 * pretty-printed JSON in the loader's config directory. load() replaces that instance from disk,
 * or writes defaults when no file exists. Each setter clamps or normalizes its argument, stores it
 * in the shared instance and calls save(). save() re-sanitizes the whole object and writes it
 * through a temporary file that is then moved over the real one. sanitize() is the one place that
 * enforces every numeric range and string choice, so values read from disk obey the same bounds as
 * values passed to setters; load() and save() lock on the class, while getters read fields without
 * locking.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.ReTraceConstants.ConfigDefaults;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * All state is static, so every caller in the client shares one configuration, and the private
 * constructor keeps the class from being instantiated.
 */
public final class FabricReTraceClientConfig {
    /**
     * These public bounds are used both by the matching setters and by sanitize(), so changing one
     * changes what a setter accepts and what a loaded file is clamped to.
     */
    public static final double MARKER_SIZE_MIN = 0.02D;
    public static final double MARKER_SIZE_MAX = 4.0D;
    public static final double MARKER_ALPHA_MIN = 0.05D;
    public static final double MARKER_ALPHA_MAX = 1.0D;
    public static final double ROUTE_LINE_THICKNESS_MIN = 1.0D;
    public static final double ROUTE_LINE_THICKNESS_MAX = 8.0D;
    public static final double ROUTE_LINE_ALPHA_MIN = 0.05D;
    public static final double ROUTE_LINE_ALPHA_MAX = 1.0D;
    public static final double OCCLUDED_OPACITY_MULTIPLIER_MIN = 0.0D;
    public static final double OCCLUDED_OPACITY_MULTIPLIER_MAX = 1.0D;
    /**
     * Used for colour and hue channels, transparency and saturation, and also as the upper bound
     * of fancyOrbMinScaleFactor.
     */
    public static final double NORMALIZED_CHANNEL_MIN = 0.0D;
    public static final double NORMALIZED_CHANNEL_MAX = 1.0D;
    /**
     * Shared by swirliness, swirl radius, swirl vertical, hue swing, trail step and saturation
     * swing, which are all clamped to 0..32.
     */
    public static final double FANCY_FACTOR_MIN = 0.0D;
    public static final double FANCY_FACTOR_MAX = 32.0D;
    /**
     * Allowed marker shapes, in lower case, because input is trimmed and lower-cased before it is
     * compared with these exact strings.
     */
    public static final String MARKER_SHAPE_BOX = "box";
    public static final String MARKER_SHAPE_CROSS = "cross";
    public static final String MARKER_SHAPE_SPHERE = "sphere";
    /**
     * Allowed HUD alignments; like the shapes, they must stay lower case to match normalized
     * input.
     */
    public static final String HUD_STATUS_ALIGNMENT_LEFT = "left";
    public static final String HUD_STATUS_ALIGNMENT_RIGHT = "right";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing keeps the file readable by hand, and disabling HTML escaping writes
     * characters such as '<' or '=' literally instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Resolved once when the class initializes, so FabricLoader must already be available the
     * first time any member of this class is touched.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("retrace-client.json");
    /**
     * The single shared settings object. Before load() it holds the ConfigData initializer values
     * without sanitizing. load() replaces it wholesale, while save() sanitizes the same object in
     * place.
     */
    private static ConfigData configData = new ConfigData();

    private FabricReTraceClientConfig() {
    }

    /**
     * With no file, defaults are sanitized, kept and written; a failed write is only logged and
     * the defaults are still used. With a file, the parsed result is sanitized; a read or parse
     * failure falls back to defaults for this session and leaves the broken file untouched until
     * the next setter saves over it.
     */
    public static synchronized void load() {
        if (Files.notExists(CONFIG_PATH)) {
            configData = sanitize(new ConfigData());
            if (!saveInternal()) {
                LOGGER.warn("Unable to create default ReTrace Fabric client config at {}", CONFIG_PATH);
            }
            return;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            // Keys absent from the file keep their ConfigData initializer values because Gson
            // builds the object through its no-arg constructor, and unknown keys are ignored. An
            // empty file makes Gson return null, which sanitize() turns into a fresh default
            // object.
            ConfigData loaded = GSON.fromJson(reader, ConfigData.class);
            configData = sanitize(loaded);
        } catch (IOException | JsonParseException exception) {
            configData = sanitize(new ConfigData());
            LOGGER.warn("Unable to read ReTrace Fabric client config at {}; using defaults for this session.", CONFIG_PATH, exception);
        }
    }

    public static int holdDurationTicks() {
        return configData.holdDurationTicks;
    }

    /**
     * For example, 0 becomes 1 and 1000 becomes 600. The return value is only the save result. The
     * field is already changed in memory when this returns false, so the new value stays in effect
     * for the session even if the file could not be written.
     */
    public static boolean setHoldDurationTicks(int value) {
        configData.holdDurationTicks = clampInt(value, 1, 600);
        return save();
    }

    public static int keyDebounceTicks() {
        return configData.keyDebounceTicks;
    }

    /**
     * Zero is allowed here, unlike holdDurationTicks; -3 is stored as 0 and 50 as 40.
     */
    public static boolean setKeyDebounceTicks(int value) {
        configData.keyDebounceTicks = clampInt(value, 0, 40);
        return save();
    }

    public static boolean ignoreWhileScreenOpen() {
        return configData.ignoreWhileScreenOpen;
    }

    /**
     * Boolean setters store the value as given, since sanitize() leaves booleans alone, and still
     * rewrite the whole file.
     */
    public static boolean setIgnoreWhileScreenOpen(boolean value) {
        configData.ignoreWhileScreenOpen = value;
        return save();
    }

    public static int sampleIntervalTicks() {
        return configData.sampleIntervalTicks;
    }

    /**
     * The lower bound of 1 keeps the interval positive; for example, 0 is stored as 1 and 500 as
     * 200.
     */
    public static boolean setSampleIntervalTicks(int value) {
        configData.sampleIntervalTicks = clampInt(value, 1, 200);
        return save();
    }

    public static double minimumMovementDistance() {
        return configData.minimumMovementDistance;
    }

    /**
     * Doubles go through clampDouble, so NaN or an infinity is stored as the lower bound 0.05, not
     * as the nearest bound.
     */
    public static boolean setMinimumMovementDistance(double value) {
        configData.minimumMovementDistance = clampDouble(value, 0.05D, 64.0D);
        return save();
    }

    public static double turnAngleThresholdDegrees() {
        return configData.turnAngleThresholdDegrees;
    }

    /**
     * Clamped to 1..180, so 0 becomes 1 and 270 becomes 180.
     */
    public static boolean setTurnAngleThresholdDegrees(double value) {
        configData.turnAngleThresholdDegrees = clampDouble(value, 1.0D, 180.0D);
        return save();
    }

    public static double verticalThresholdBlocks() {
        return configData.verticalThresholdBlocks;
    }

    /**
     * Zero is a valid value here; -2.5 is stored as 0.0.
     */
    public static boolean setVerticalThresholdBlocks(double value) {
        configData.verticalThresholdBlocks = clampDouble(value, 0.0D, 64.0D);
        return save();
    }

    public static double maxStraightSegmentLength() {
        return configData.maxStraightSegmentLength;
    }

    public static boolean setMaxStraightSegmentLength(double value) {
        configData.maxStraightSegmentLength = clampDouble(value, 1.0D, 256.0D);
        return save();
    }

    public static double mergeRadiusBlocks() {
        return configData.mergeRadiusBlocks;
    }

    /**
     * The merge radius (0.5..32) and the rearm distance below (0.5..64) are clamped separately,
     * and neither bound depends on the other.
     */
    public static boolean setMergeRadiusBlocks(double value) {
        configData.mergeRadiusBlocks = clampDouble(value, 0.5D, 32.0D);
        return save();
    }

    public static int mergeCooldownTicks() {
        return configData.mergeCooldownTicks;
    }

    /**
     * Clamped to 0..400 ticks, with 0 allowed.
     */
    public static boolean setMergeCooldownTicks(int value) {
        configData.mergeCooldownTicks = clampInt(value, 0, 400);
        return save();
    }

    public static double mergeRearmDistanceBlocks() {
        return configData.mergeRearmDistanceBlocks;
    }

    public static boolean setMergeRearmDistanceBlocks(double value) {
        configData.mergeRearmDistanceBlocks = clampDouble(value, 0.5D, 64.0D);
        return save();
    }

    public static boolean pauseWhileRiding() {
        return configData.pauseWhileRiding;
    }

    public static boolean setPauseWhileRiding(boolean value) {
        configData.pauseWhileRiding = value;
        return save();
    }

    public static boolean routingDisableWhenDestinationReached() {
        return configData.routingDisableWhenDestinationReached;
    }

    public static boolean setRoutingDisableWhenDestinationReached(boolean value) {
        configData.routingDisableWhenDestinationReached = value;
        return save();
    }

    public static boolean routingSimpleModeEnabled() {
        return configData.routingSimpleModeEnabled;
    }

    public static boolean setRoutingSimpleModeEnabled(boolean value) {
        configData.routingSimpleModeEnabled = value;
        return save();
    }

    public static boolean routingTeleportEdgeMaterializationEnabled() {
        return configData.routingTeleportEdgeMaterializationEnabled;
    }

    public static boolean setRoutingTeleportEdgeMaterializationEnabled(boolean value) {
        configData.routingTeleportEdgeMaterializationEnabled = value;
        return save();
    }

    public static double markerSpacingBlocks() {
        return configData.markerSpacingBlocks;
    }

    /**
     * Clamped to 0.25..32; for example, 0.1 becomes 0.25.
     */
    public static boolean setMarkerSpacingBlocks(double value) {
        configData.markerSpacingBlocks = clampDouble(value, 0.25D, 32.0D);
        return save();
    }

    public static double markerSizeBlocks() {
        return configData.markerSizeBlocks;
    }

    /**
     * Uses the public MARKER_SIZE bounds, 0.02..4.0.
     */
    public static boolean setMarkerSizeBlocks(double value) {
        configData.markerSizeBlocks = clampDouble(value, MARKER_SIZE_MIN, MARKER_SIZE_MAX);
        return save();
    }

    /**
     * The value is stored and written to the file as a double, and only the returned copy is
     * narrowed to float.
     */
    public static float markerAlpha() {
        return (float) configData.markerAlpha;
    }

    public static boolean setMarkerAlpha(double value) {
        configData.markerAlpha = clampDouble(value, MARKER_ALPHA_MIN, MARKER_ALPHA_MAX);
        return save();
    }

    public static String markerShape() {
        return configData.markerShape;
    }

    /**
     * Input is trimmed and lower-cased, so " Sphere " is stored as "sphere". A null or
     * unrecognized value returns false without changing the field or touching the file.
     */
    public static boolean setMarkerShape(String value) {
        String normalized = normalizeMarkerShape(value);
        if (normalized == null) {
            return false;
        }
        configData.markerShape = normalized;
        return save();
    }

    /**
     * Narrowed to float on read; the stored value stays in 1..8.
     */
    public static float routeLineThickness() {
        return (float) configData.routeLineThickness;
    }

    public static boolean setRouteLineThickness(double value) {
        configData.routeLineThickness = clampDouble(value, ROUTE_LINE_THICKNESS_MIN, ROUTE_LINE_THICKNESS_MAX);
        return save();
    }

    public static float routeLineAlpha() {
        return (float) configData.routeLineAlpha;
    }

    public static boolean setRouteLineAlpha(double value) {
        configData.routeLineAlpha = clampDouble(value, ROUTE_LINE_ALPHA_MIN, ROUTE_LINE_ALPHA_MAX);
        return save();
    }

    public static float occludedOpacityMultiplier() {
        return (float) configData.occludedOpacityMultiplier;
    }

    /**
     * Clamped to 0..1; 1.5 becomes 1.0 and -0.2 becomes 0.0.
     */
    public static boolean setOccludedOpacityMultiplier(double value) {
        configData.occludedOpacityMultiplier = clampDouble(value, OCCLUDED_OPACITY_MULTIPLIER_MIN, OCCLUDED_OPACITY_MULTIPLIER_MAX);
        return save();
    }

    public static double maxMarkerRenderDistanceBlocks() {
        return configData.maxMarkerRenderDistanceBlocks;
    }

    /**
     * Clamped to 8..512; 4 becomes 8.
     */
    public static boolean setMaxMarkerRenderDistanceBlocks(double value) {
        configData.maxMarkerRenderDistanceBlocks = clampDouble(value, 8.0D, 512.0D);
        return save();
    }

    public static boolean fancyOrbsEnabled() {
        return configData.fancyOrbsEnabled;
    }

    public static boolean setFancyOrbsEnabled(boolean value) {
        configData.fancyOrbsEnabled = value;
        return save();
    }

    public static boolean fancyOrbDualRenderEnabled() {
        return configData.fancyOrbDualRenderEnabled;
    }

    public static boolean setFancyOrbDualRenderEnabled(boolean value) {
        configData.fancyOrbDualRenderEnabled = value;
        return save();
    }

    public static float fancyOrbNextNodeSizeMultiplier() {
        return (float) configData.fancyOrbNextNodeSizeMultiplier;
    }

    /**
     * The next-node, destination, scale, base-size and beacon-guide-spacing multipliers all share
     * the range 0.10..32.
     */
    public static boolean setFancyOrbNextNodeSizeMultiplier(double value) {
        configData.fancyOrbNextNodeSizeMultiplier = clampDouble(value, 0.10D, 32.0D);
        return save();
    }

    public static float fancyOrbDestinationSizeMultiplier() {
        return (float) configData.fancyOrbDestinationSizeMultiplier;
    }

    public static boolean setFancyOrbDestinationSizeMultiplier(double value) {
        configData.fancyOrbDestinationSizeMultiplier = clampDouble(value, 0.10D, 32.0D);
        return save();
    }

    public static float fancyOrbScaleMultiplier() {
        return (float) configData.fancyOrbScaleMultiplier;
    }

    public static boolean setFancyOrbScaleMultiplier(double value) {
        configData.fancyOrbScaleMultiplier = clampDouble(value, 0.10D, 32.0D);
        return save();
    }

    public static float fancyOrbTransparency() {
        return (float) configData.fancyOrbTransparency;
    }

    /**
     * Clamped to NORMALIZED_CHANNEL_MIN..MAX (0..1).
     */
    public static boolean setFancyOrbTransparency(double value) {
        configData.fancyOrbTransparency = clampDouble(value, NORMALIZED_CHANNEL_MIN, NORMALIZED_CHANNEL_MAX);
        return save();
    }

    public static float fancyOrbSwirliness() {
        return (float) configData.fancyOrbSwirliness;
    }

    /**
     * Clamped to 0..32 through the FANCY_FACTOR bounds.
     */
    public static boolean setFancyOrbSwirliness(double value) {
        configData.fancyOrbSwirliness = clampDouble(value, FANCY_FACTOR_MIN, FANCY_FACTOR_MAX);
        return save();
    }

    public static boolean fancyOrbStableColors() {
        return configData.fancyOrbStableColors;
    }

    public static boolean setFancyOrbStableColors(boolean value) {
        configData.fancyOrbStableColors = value;
        return save();
    }

    public static double fancyOrbColorChangeRate() {
        return configData.fancyOrbColorChangeRate;
    }

    /**
     * The range is written as the literals 0..1, not as the named channel constants, though the
     * values are the same.
     */
    public static boolean setFancyOrbColorChangeRate(double value) {
        configData.fancyOrbColorChangeRate = clampDouble(value, 0.0D, 1.0D);
        return save();
    }

    public static float fancyOrbBaseSizeMultiplier() {
        return (float) configData.fancyOrbBaseSizeMultiplier;
    }

    public static boolean setFancyOrbBaseSizeMultiplier(double value) {
        configData.fancyOrbBaseSizeMultiplier = clampDouble(value, 0.10D, 32.0D);
        return save();
    }

    public static float fancyOrbMinScaleFactor() {
        return (float) configData.fancyOrbMinScaleFactor;
    }

    /**
     * The lower bound is 0.01, not 0, so a requested 0 is stored as 0.01; the upper bound is 1.
     */
    public static boolean setFancyOrbMinScaleFactor(double value) {
        configData.fancyOrbMinScaleFactor = clampDouble(value, 0.01D, NORMALIZED_CHANNEL_MAX);
        return save();
    }

    public static float fancyOrbSwirlRadiusMultiplier() {
        return (float) configData.fancyOrbSwirlRadiusMultiplier;
    }

    public static boolean setFancyOrbSwirlRadiusMultiplier(double value) {
        configData.fancyOrbSwirlRadiusMultiplier = clampDouble(value, FANCY_FACTOR_MIN, FANCY_FACTOR_MAX);
        return save();
    }

    public static float fancyOrbSwirlVerticalMultiplier() {
        return (float) configData.fancyOrbSwirlVerticalMultiplier;
    }

    public static boolean setFancyOrbSwirlVerticalMultiplier(double value) {
        configData.fancyOrbSwirlVerticalMultiplier = clampDouble(value, FANCY_FACTOR_MIN, FANCY_FACTOR_MAX);
        return save();
    }

    /**
     * The getter returns a double, unlike most fancy-orb getters, which narrow to float.
     */
    public static double fancyOrbBeaconGuideSpacingMultiplier() {
        return configData.fancyOrbBeaconGuideSpacingMultiplier;
    }

    public static boolean setFancyOrbBeaconGuideSpacingMultiplier(double value) {
        configData.fancyOrbBeaconGuideSpacingMultiplier = clampDouble(value, 0.10D, 32.0D);
        return save();
    }

    public static float fancyOrbBeaconRed() {
        return (float) configData.fancyOrbBeaconRed;
    }

    /**
     * Each beacon colour channel is clamped to 0..1 on its own, so the setters can be called in
     * any order.
     */
    public static boolean setFancyOrbBeaconRed(double value) {
        configData.fancyOrbBeaconRed = clampDouble(value, NORMALIZED_CHANNEL_MIN, NORMALIZED_CHANNEL_MAX);
        return save();
    }

    public static float fancyOrbBeaconGreen() {
        return (float) configData.fancyOrbBeaconGreen;
    }

    public static boolean setFancyOrbBeaconGreen(double value) {
        configData.fancyOrbBeaconGreen = clampDouble(value, NORMALIZED_CHANNEL_MIN, NORMALIZED_CHANNEL_MAX);
        return save();
    }

    public static float fancyOrbBeaconBlue() {
        return (float) configData.fancyOrbBeaconBlue;
    }

    public static boolean setFancyOrbBeaconBlue(double value) {
        configData.fancyOrbBeaconBlue = clampDouble(value, NORMALIZED_CHANNEL_MIN, NORMALIZED_CHANNEL_MAX);
        return save();
    }

    public static float fancyOrbHueCenter() {
        return (float) configData.fancyOrbHueCenter;
    }

    /**
     * The hue centre is limited to 0..1, while the hue swing below may reach 32.
     */
    public static boolean setFancyOrbHueCenter(double value) {
        configData.fancyOrbHueCenter = clampDouble(value, NORMALIZED_CHANNEL_MIN, NORMALIZED_CHANNEL_MAX);
        return save();
    }

    public static float fancyOrbHueSwing() {
        return (float) configData.fancyOrbHueSwing;
    }

    public static boolean setFancyOrbHueSwing(double value) {
        configData.fancyOrbHueSwing = clampDouble(value, FANCY_FACTOR_MIN, FANCY_FACTOR_MAX);
        return save();
    }

    public static float fancyOrbTrailStep() {
        return (float) configData.fancyOrbTrailStep;
    }

    public static boolean setFancyOrbTrailStep(double value) {
        configData.fancyOrbTrailStep = clampDouble(value, FANCY_FACTOR_MIN, FANCY_FACTOR_MAX);
        return save();
    }

    public static float fancyOrbBaseSaturation() {
        return (float) configData.fancyOrbBaseSaturation;
    }

    /**
     * Base saturation is limited to 0..1, while saturation swing may go up to 32.
     */
    public static boolean setFancyOrbBaseSaturation(double value) {
        configData.fancyOrbBaseSaturation = clampDouble(value, NORMALIZED_CHANNEL_MIN, NORMALIZED_CHANNEL_MAX);
        return save();
    }

    public static float fancyOrbSaturationSwing() {
        return (float) configData.fancyOrbSaturationSwing;
    }

    public static boolean setFancyOrbSaturationSwing(double value) {
        configData.fancyOrbSaturationSwing = clampDouble(value, FANCY_FACTOR_MIN, FANCY_FACTOR_MAX);
        return save();
    }

    public static boolean hudEnabled() {
        return configData.hudEnabled;
    }

    public static boolean setHudEnabled(boolean value) {
        configData.hudEnabled = value;
        return save();
    }

    public static boolean hudHideWhenInactive() {
        return configData.hudHideWhenInactive;
    }

    public static boolean setHudHideWhenInactive(boolean value) {
        configData.hudHideWhenInactive = value;
        return save();
    }

    public static boolean hudBeaconDistanceEnabled() {
        return configData.hudBeaconDistanceEnabled;
    }

    public static boolean setHudBeaconDistanceEnabled(boolean value) {
        configData.hudBeaconDistanceEnabled = value;
        return save();
    }

    public static String hudStatusAlignment() {
        return configData.hudStatusAlignment;
    }

    /**
     * Works like setMarkerShape: "RIGHT " is stored as "right", and null or any other word returns
     * false without saving.
     */
    public static boolean setHudStatusAlignment(String value) {
        String normalized = normalizeHudStatusAlignment(value);
        if (normalized == null) {
            return false;
        }
        configData.hudStatusAlignment = normalized;
        return save();
    }

    public static int simplifyIntervalTicks() {
        return configData.simplifyIntervalTicks;
    }

    /**
     * Clamped to 1..2000 ticks; 0 becomes 1.
     */
    public static boolean setSimplifyIntervalTicks(int value) {
        configData.simplifyIntervalTicks = clampInt(value, 1, 2000);
        return save();
    }

    public static int simplifyMaxCollapsesPerRun() {
        return configData.simplifyMaxCollapsesPerRun;
    }

    /**
     * Clamped to 1..1024, so at least one collapse per run is always allowed.
     */
    public static boolean setSimplifyMaxCollapsesPerRun(int value) {
        configData.simplifyMaxCollapsesPerRun = clampInt(value, 1, 1024);
        return save();
    }

    public static int simplifyMinNodeCount() {
        return configData.simplifyMinNodeCount;
    }

    /**
     * The minimum node count cannot go below 2; a requested 1 is stored as 2.
     */
    public static boolean setSimplifyMinNodeCount(int value) {
        configData.simplifyMinNodeCount = clampInt(value, 2, 4096);
        return save();
    }

    public static double simplifyTinySegmentLengthBlocks() {
        return configData.simplifyTinySegmentLengthBlocks;
    }

    /**
     * Clamped to 0.10..64 blocks.
     */
    public static boolean setSimplifyTinySegmentLengthBlocks(double value) {
        configData.simplifyTinySegmentLengthBlocks = clampDouble(value, 0.10D, 64.0D);
        return save();
    }

    public static double simplifyStraightAngleToleranceDegrees() {
        return configData.simplifyStraightAngleToleranceDegrees;
    }

    /**
     * Clamped to 0.5..90 degrees; 120 becomes 90.
     */
    public static boolean setSimplifyStraightAngleToleranceDegrees(double value) {
        configData.simplifyStraightAngleToleranceDegrees = clampDouble(value, 0.5D, 90.0D);
        return save();
    }

    public static boolean solverHoldCorrectionsForFancyHomeTraversal() {
        return configData.solverHoldCorrectionsForFancyHomeTraversal;
    }

    /**
     * Stored as given, since sanitize() leaves this boolean unchanged.
     */
    public static boolean setSolverHoldCorrectionsForFancyHomeTraversal(boolean value) {
        configData.solverHoldCorrectionsForFancyHomeTraversal = value;
        return save();
    }

    /**
     * Sanitizing the whole object, not just the changed field, also brings back into range any
     * field set directly on the shared instance since the last save. Holding the class lock means
     * a load() and a write cannot interleave.
     */
    private static synchronized boolean save() {
        configData = sanitize(configData);
        return saveInternal();
    }

    /**
     * Not synchronized itself; it is reached only from load() and save(), which both hold the
     * class lock. It returns true only when directory creation, temp-file writing and the move all
     * succeed, and any IOException is logged and reported as false.
     */
    private static boolean saveInternal() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            // The temp file lives in the same directory as the target, which lets the following
            // move be a rename on the same file system. Its name starts with the config file name
            // and ends in ".tmp".
            Path tempConfigPath = Files.createTempFile(CONFIG_PATH.getParent(), CONFIG_PATH.getFileName().toString(), ".tmp");
            try (Writer writer = Files.newBufferedWriter(tempConfigPath, StandardCharsets.UTF_8)) {
                // The writer is closed before the move, so the temp file is fully flushed when it
                // replaces the config.
                GSON.toJson(configData, writer);
            }
            try {
                replaceConfigFile(tempConfigPath, CONFIG_PATH);
            } finally {
                // After a successful move the temp path no longer exists, so this is a no-op;
                // after a failed move it removes the leftover file before the exception reaches
                // the catch below.
                Files.deleteIfExists(tempConfigPath);
            }
            return true;
        } catch (IOException exception) {
            LOGGER.warn("Unable to save ReTrace Fabric client config to {}", CONFIG_PATH, exception);
            return false;
        }
    }

    /**
     * An atomic move means a reader sees either the old or the new whole file. When the file
     * system does not support it, the code falls back to a plain replacing move, and any other
     * IOException propagates to saveInternal.
     */
    private static void replaceConfigFile(Path tempConfigPath, Path targetConfigPath) throws IOException {
        try {
            Files.move(tempConfigPath, targetConfigPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(tempConfigPath, targetConfigPath, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Mutates and returns the same instance when given one, so save() and load() can both use the
     * result directly. A null candidate becomes fresh defaults. Booleans are never touched, and
     * any new numeric or string field must be added here or values read from the file reach
     * getters unchecked.
     */
    private static ConfigData sanitize(ConfigData candidate) {
        // A null here comes from Gson reading an empty file.
        ConfigData sanitized = candidate == null ? new ConfigData() : candidate;
        sanitized.holdDurationTicks = clampInt(sanitized.holdDurationTicks, 1, 600);
        sanitized.keyDebounceTicks = clampInt(sanitized.keyDebounceTicks, 0, 40);
        sanitized.sampleIntervalTicks = clampInt(sanitized.sampleIntervalTicks, 1, 200);
        sanitized.minimumMovementDistance = clampDouble(sanitized.minimumMovementDistance, 0.05D, 64.0D);
        sanitized.turnAngleThresholdDegrees = clampDouble(sanitized.turnAngleThresholdDegrees, 1.0D, 180.0D);
        sanitized.verticalThresholdBlocks = clampDouble(sanitized.verticalThresholdBlocks, 0.0D, 64.0D);
        sanitized.maxStraightSegmentLength = clampDouble(sanitized.maxStraightSegmentLength, 1.0D, 256.0D);
        sanitized.mergeRadiusBlocks = clampDouble(sanitized.mergeRadiusBlocks, 0.5D, 32.0D);
        sanitized.mergeCooldownTicks = clampInt(sanitized.mergeCooldownTicks, 0, 400);
        sanitized.mergeRearmDistanceBlocks = clampDouble(sanitized.mergeRearmDistanceBlocks, 0.5D, 64.0D);
        sanitized.markerSpacingBlocks = clampDouble(sanitized.markerSpacingBlocks, 0.25D, 32.0D);
        sanitized.markerSizeBlocks = clampDouble(sanitized.markerSizeBlocks, MARKER_SIZE_MIN, MARKER_SIZE_MAX);
        sanitized.markerAlpha = clampDouble(sanitized.markerAlpha, MARKER_ALPHA_MIN, MARKER_ALPHA_MAX);
        // An unknown or missing shape in the file falls back to "box" instead of failing the load.
        sanitized.markerShape = normalizeMarkerShapeOrDefault(sanitized.markerShape);
        sanitized.routeLineThickness = clampDouble(sanitized.routeLineThickness, ROUTE_LINE_THICKNESS_MIN, ROUTE_LINE_THICKNESS_MAX);
        sanitized.routeLineAlpha = clampDouble(sanitized.routeLineAlpha, ROUTE_LINE_ALPHA_MIN, ROUTE_LINE_ALPHA_MAX);
        // The ranges repeat those in the individual setters, so a setter and its line here must be
        // changed together to keep the two paths consistent.
        sanitized.occludedOpacityMultiplier = clampDouble(
                sanitized.occludedOpacityMultiplier,
                OCCLUDED_OPACITY_MULTIPLIER_MIN,
                OCCLUDED_OPACITY_MULTIPLIER_MAX
        );
        sanitized.maxMarkerRenderDistanceBlocks = clampDouble(sanitized.maxMarkerRenderDistanceBlocks, 8.0D, 512.0D);
        sanitized.fancyOrbNextNodeSizeMultiplier = clampDouble(sanitized.fancyOrbNextNodeSizeMultiplier, 0.10D, 32.0D);
        sanitized.fancyOrbDestinationSizeMultiplier = clampDouble(sanitized.fancyOrbDestinationSizeMultiplier, 0.10D, 32.0D);
        sanitized.fancyOrbScaleMultiplier = clampDouble(sanitized.fancyOrbScaleMultiplier, 0.10D, 32.0D);
        sanitized.fancyOrbTransparency = clampDouble(sanitized.fancyOrbTransparency, NORMALIZED_CHANNEL_MIN, NORMALIZED_CHANNEL_MAX);
        sanitized.fancyOrbSwirliness = clampDouble(sanitized.fancyOrbSwirliness, FANCY_FACTOR_MIN, FANCY_FACTOR_MAX);
        sanitized.fancyOrbColorChangeRate = clampDouble(sanitized.fancyOrbColorChangeRate, 0.0D, 1.0D);
        sanitized.fancyOrbBaseSizeMultiplier = clampDouble(sanitized.fancyOrbBaseSizeMultiplier, 0.10D, 32.0D);
        sanitized.fancyOrbMinScaleFactor = clampDouble(sanitized.fancyOrbMinScaleFactor, 0.01D, NORMALIZED_CHANNEL_MAX);
        sanitized.fancyOrbSwirlRadiusMultiplier = clampDouble(sanitized.fancyOrbSwirlRadiusMultiplier, FANCY_FACTOR_MIN, FANCY_FACTOR_MAX);
        sanitized.fancyOrbSwirlVerticalMultiplier = clampDouble(sanitized.fancyOrbSwirlVerticalMultiplier, FANCY_FACTOR_MIN, FANCY_FACTOR_MAX);
        sanitized.fancyOrbBeaconGuideSpacingMultiplier = clampDouble(sanitized.fancyOrbBeaconGuideSpacingMultiplier, 0.10D, 32.0D);
        sanitized.fancyOrbBeaconRed = clampDouble(sanitized.fancyOrbBeaconRed, NORMALIZED_CHANNEL_MIN, NORMALIZED_CHANNEL_MAX);
        sanitized.fancyOrbBeaconGreen = clampDouble(sanitized.fancyOrbBeaconGreen, NORMALIZED_CHANNEL_MIN, NORMALIZED_CHANNEL_MAX);
        sanitized.fancyOrbBeaconBlue = clampDouble(sanitized.fancyOrbBeaconBlue, NORMALIZED_CHANNEL_MIN, NORMALIZED_CHANNEL_MAX);
        sanitized.fancyOrbHueCenter = clampDouble(sanitized.fancyOrbHueCenter, NORMALIZED_CHANNEL_MIN, NORMALIZED_CHANNEL_MAX);
        sanitized.fancyOrbHueSwing = clampDouble(sanitized.fancyOrbHueSwing, FANCY_FACTOR_MIN, FANCY_FACTOR_MAX);
        sanitized.fancyOrbTrailStep = clampDouble(sanitized.fancyOrbTrailStep, FANCY_FACTOR_MIN, FANCY_FACTOR_MAX);
        sanitized.fancyOrbBaseSaturation = clampDouble(sanitized.fancyOrbBaseSaturation, NORMALIZED_CHANNEL_MIN, NORMALIZED_CHANNEL_MAX);
        sanitized.fancyOrbSaturationSwing = clampDouble(sanitized.fancyOrbSaturationSwing, FANCY_FACTOR_MIN, FANCY_FACTOR_MAX);
        // An unknown or missing alignment falls back to "left".
        sanitized.hudStatusAlignment = normalizeHudStatusAlignmentOrDefault(sanitized.hudStatusAlignment);
        sanitized.simplifyIntervalTicks = clampInt(sanitized.simplifyIntervalTicks, 1, 2000);
        sanitized.simplifyMaxCollapsesPerRun = clampInt(sanitized.simplifyMaxCollapsesPerRun, 1, 1024);
        sanitized.simplifyMinNodeCount = clampInt(sanitized.simplifyMinNodeCount, 2, 4096);
        sanitized.simplifyTinySegmentLengthBlocks = clampDouble(sanitized.simplifyTinySegmentLengthBlocks, 0.10D, 64.0D);
        sanitized.simplifyStraightAngleToleranceDegrees = clampDouble(sanitized.simplifyStraightAngleToleranceDegrees, 0.5D, 90.0D);
        return sanitized;
    }

    /**
     * For example, clampInt(-5, 0, 40) gives 0 and clampInt(55, 0, 40) gives 40.
     */
    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * NaN would otherwise pass through Math.min and Math.max unchanged, so NaN and both infinities
     * map to min. That means +Infinity gives min, not max; for example, clampDouble(+Infinity, 8,
     * 512) returns 8.
     */
    private static double clampDouble(double value, double min, double max) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns null instead of a default so that setMarkerShape can reject bad input, while the
     * OrDefault variant substitutes "box" for sanitize().
     */
    private static String normalizeMarkerShape(String value) {
        if (value == null) {
            return null;
        }
        // Locale.ROOT makes the lower-casing independent of the user's default locale.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (!MARKER_SHAPE_BOX.equals(normalized)
                && !MARKER_SHAPE_CROSS.equals(normalized)
                && !MARKER_SHAPE_SPHERE.equals(normalized)) {
            return null;
        }
        return normalized;
    }

    /**
     * Used only by sanitize(), so a value loaded from the file can never leave markerShape null or
     * unrecognized.
     */
    private static String normalizeMarkerShapeOrDefault(String value) {
        String normalized = normalizeMarkerShape(value);
        return normalized != null ? normalized : MARKER_SHAPE_BOX;
    }

    /**
     * Same contract as normalizeMarkerShape: a trimmed, lower-cased match, or null for null or any
     * other value.
     */
    private static String normalizeHudStatusAlignment(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (!HUD_STATUS_ALIGNMENT_LEFT.equals(normalized) && !HUD_STATUS_ALIGNMENT_RIGHT.equals(normalized)) {
            return null;
        }
        return normalized;
    }

    /**
     * Used only by sanitize(); an unrecognized alignment becomes "left".
     */
    private static String normalizeHudStatusAlignmentOrDefault(String value) {
        String normalized = normalizeHudStatusAlignment(value);
        return normalized != null ? normalized : HUD_STATUS_ALIGNMENT_LEFT;
    }

    /**
     * Gson maps each field name to a JSON key, so renaming a field changes the file format, and
     * older files then silently fall back to the default for that setting. Most defaults come from
     * ConfigDefaults, and sanitize() clamps them like any other value.
     */
    private static final class ConfigData {
        private int holdDurationTicks = ConfigDefaults.HOLD_DURATION_TICKS;
        private int keyDebounceTicks = ConfigDefaults.KEY_DEBOUNCE_TICKS;
        private boolean ignoreWhileScreenOpen = ConfigDefaults.IGNORE_WHILE_SCREEN_OPEN;
        private int sampleIntervalTicks = ConfigDefaults.SAMPLE_INTERVAL_TICKS;
        private double minimumMovementDistance = ConfigDefaults.MINIMUM_MOVEMENT_DISTANCE;
        private double turnAngleThresholdDegrees = ConfigDefaults.TURN_ANGLE_THRESHOLD_DEGREES;
        private double verticalThresholdBlocks = ConfigDefaults.VERTICAL_THRESHOLD_BLOCKS;
        private double maxStraightSegmentLength = ConfigDefaults.MAX_STRAIGHT_SEGMENT_LENGTH;
        private double mergeRadiusBlocks = ConfigDefaults.MERGE_RADIUS_BLOCKS;
        private int mergeCooldownTicks = ConfigDefaults.MERGE_COOLDOWN_TICKS;
        private double mergeRearmDistanceBlocks = ConfigDefaults.MERGE_REARM_DISTANCE_BLOCKS;
        private boolean pauseWhileRiding = ConfigDefaults.PAUSE_WHILE_RIDING;
        private boolean routingSimpleModeEnabled = ConfigDefaults.ROUTING_SIMPLE_MODE_ENABLED;
        private boolean routingDisableWhenDestinationReached = ConfigDefaults.ROUTING_DISABLE_WHEN_DESTINATION_REACHED;
        private boolean routingTeleportEdgeMaterializationEnabled = ConfigDefaults.ROUTING_TELEPORT_EDGE_MATERIALIZATION_ENABLED;
        private double markerSpacingBlocks = ConfigDefaults.MARKER_SPACING_BLOCKS;
        private double markerSizeBlocks = ConfigDefaults.MARKER_SIZE_BLOCKS;
        private double markerAlpha = ConfigDefaults.MARKER_ALPHA;
        /**
         * The two string defaults use this class's own constants, which match the fallbacks used
         * in sanitize().
         */
        private String markerShape = MARKER_SHAPE_BOX;
        private double routeLineThickness = ConfigDefaults.ROUTE_LINE_THICKNESS;
        private double routeLineAlpha = ConfigDefaults.ROUTE_LINE_ALPHA;
        private double occludedOpacityMultiplier = ConfigDefaults.OCCLUDED_OPACITY_MULTIPLIER;
        private double maxMarkerRenderDistanceBlocks = ConfigDefaults.MAX_MARKER_RENDER_DISTANCE_BLOCKS;
        private boolean fancyOrbsEnabled = ConfigDefaults.FANCY_ORBS_ENABLED;
        private boolean fancyOrbDualRenderEnabled = ConfigDefaults.FANCY_ORB_DUAL_RENDER_ENABLED;
        private double fancyOrbNextNodeSizeMultiplier = ConfigDefaults.FANCY_ORB_NEXT_NODE_SIZE_MULTIPLIER;
        private double fancyOrbDestinationSizeMultiplier = ConfigDefaults.FANCY_ORB_DESTINATION_SIZE_MULTIPLIER;
        private double fancyOrbScaleMultiplier = ConfigDefaults.FANCY_ORB_SCALE_MULTIPLIER;
        private double fancyOrbTransparency = ConfigDefaults.FANCY_ORB_TRANSPARENCY;
        private double fancyOrbSwirliness = ConfigDefaults.FANCY_ORB_SWIRLINESS;
        private boolean fancyOrbStableColors = ConfigDefaults.FANCY_ORB_STABLE_COLORS;
        private double fancyOrbColorChangeRate = ConfigDefaults.FANCY_ORB_COLOR_CHANGE_RATE;
        private double fancyOrbBaseSizeMultiplier = ConfigDefaults.FANCY_ORB_BASE_SIZE_MULTIPLIER;
        private double fancyOrbMinScaleFactor = ConfigDefaults.FANCY_ORB_MIN_SCALE_FACTOR;
        private double fancyOrbSwirlRadiusMultiplier = ConfigDefaults.FANCY_ORB_SWIRL_RADIUS_MULTIPLIER;
        private double fancyOrbSwirlVerticalMultiplier = ConfigDefaults.FANCY_ORB_SWIRL_VERTICAL_MULTIPLIER;
        private double fancyOrbBeaconGuideSpacingMultiplier = ConfigDefaults.FANCY_ORB_BEACON_GUIDE_SPACING_MULTIPLIER;
        private double fancyOrbBeaconRed = ConfigDefaults.FANCY_ORB_BEACON_RED;
        private double fancyOrbBeaconGreen = ConfigDefaults.FANCY_ORB_BEACON_GREEN;
        private double fancyOrbBeaconBlue = ConfigDefaults.FANCY_ORB_BEACON_BLUE;
        private double fancyOrbHueCenter = ConfigDefaults.FANCY_ORB_HUE_CENTER;
        private double fancyOrbHueSwing = ConfigDefaults.FANCY_ORB_HUE_SWING;
        private double fancyOrbTrailStep = ConfigDefaults.FANCY_ORB_TRAIL_STEP;
        private double fancyOrbBaseSaturation = ConfigDefaults.FANCY_ORB_BASE_SATURATION;
        private double fancyOrbSaturationSwing = ConfigDefaults.FANCY_ORB_SATURATION_SWING;
        private boolean hudEnabled = ConfigDefaults.HUD_ENABLED;
        private boolean hudHideWhenInactive = ConfigDefaults.HUD_HIDE_WHEN_INACTIVE;
        private boolean hudBeaconDistanceEnabled = ConfigDefaults.HUD_BEACON_DISTANCE_ENABLED;
        private String hudStatusAlignment = HUD_STATUS_ALIGNMENT_LEFT;
        private int simplifyIntervalTicks = ConfigDefaults.SIMPLIFY_INTERVAL_TICKS;
        private int simplifyMaxCollapsesPerRun = ConfigDefaults.SIMPLIFY_MAX_COLLAPSES_PER_RUN;
        private int simplifyMinNodeCount = ConfigDefaults.SIMPLIFY_MIN_NODE_COUNT;
        private double simplifyTinySegmentLengthBlocks = ConfigDefaults.SIMPLIFY_TINY_SEGMENT_LENGTH_BLOCKS;
        private double simplifyStraightAngleToleranceDegrees = ConfigDefaults.SIMPLIFY_STRAIGHT_ANGLE_TOLERANCE_DEGREES;
        /**
         * A plain boolean, written and read as is and never clamped.
         */
        private boolean solverHoldCorrectionsForFancyHomeTraversal = ConfigDefaults.SOLVER_HOLD_CORRECTIONS_FOR_FANCY_HOME_TRAVERSAL;
    }
}
