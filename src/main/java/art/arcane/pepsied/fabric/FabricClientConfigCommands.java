/*
 * Builds the client-side "config" command subtree so a player can list settings, change them, or
 * open the config screen from chat. createConfigCommand joins a help executor, an "open" node, a
 * "show" node and seven group subtrees. Each group literal prints its own values when run alone,
 * and each option beneath it parses a typed, range-limited argument. That value flows through
 * updateIntOption, updateDoubleOption, updateBooleanOption or updateStringOption into a setter on
 * FabricReTraceClientConfig, and the setter's boolean result picks a "saved" or a "runtime only"
 * message. Reads go the other way, from that class's getters through the snapshot methods into
 * translated feedback lines, and every executor here returns 1.
 */
package art.arcane.pepsied.fabric;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Holds only static builders and helpers and keeps no state of its own, so every value shown or
 * changed here lives in FabricReTraceClientConfig.
 */
final class FabricClientConfigCommands {
    /**
     * Private and empty so the class cannot be instantiated; all access goes through the static
     * methods.
     */
    private FabricClientConfigCommands() {
    }

    /**
     * Returns a builder rooted at the literal "config" without registering it, so it has no effect
     * until the caller adds it under a command root. Typing the bare literal runs sendConfigHelp,
     * "open" runs openConfigScreen, and "show" prints every group through sendConfigSnapshot. The
     * group builders are called afresh on each call, so each call produces a new, independent
     * tree.
     */
    static LiteralArgumentBuilder<FabricClientCommandSource> createConfigCommand() {
        // The group nodes are attached in the order sendConfigSnapshot prints them: input,
        // recording, routing, rendering, fancy_orbs, hud, solver. A new group needs both a builder
        // call here and a snapshot call there.
        return ClientCommandManager.literal("config")
                .executes(context -> sendConfigHelp(context.getSource()))
                .then(ClientCommandManager.literal("open")
                        .executes(context -> openConfigScreen()))
                .then(ClientCommandManager.literal("show")
                        .executes(context -> sendConfigSnapshot(context.getSource())))
                .then(createInputConfigGroup())
                .then(createRecordingConfigGroup())
                .then(createRoutingConfigGroup())
                .then(createRenderingConfigGroup())
                .then(createFancyOrbsConfigGroup())
                .then(createHudConfigGroup())
                .then(createSolverConfigGroup());
    }

    /**
     * Builds "config input" with two integer options and one boolean. Brigadier checks the bounds
     * while parsing, so "config input hold_duration_ticks 0" fails with a syntax error before any
     * executor runs, and the setter is never called. key_debounce_ticks, by contrast, accepts
     * anything from 0 up to 40.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> createInputConfigGroup() {
        // Running "config input" with nothing after it prints only this group, through
        // sendInputConfigSnapshot. Each option literal has its own child argument named "value",
        // so the shared name never clashes; getInteger or getBool reads it from the context of
        // whichever node matched.
        return ClientCommandManager.literal("input")
                .executes(context -> sendInputConfigSnapshot(context.getSource()))
                .then(ClientCommandManager.literal("hold_duration_ticks")
                        .then(ClientCommandManager.argument("value", IntegerArgumentType.integer(1, 600))
                                .executes(context -> updateIntOption(
                                        context.getSource(),
                                        "input.hold_duration_ticks",
                                        IntegerArgumentType.getInteger(context, "value"),
                                        FabricReTraceClientConfig::setHoldDurationTicks
                                ))))
                .then(ClientCommandManager.literal("key_debounce_ticks")
                        .then(ClientCommandManager.argument("value", IntegerArgumentType.integer(0, 40))
                                .executes(context -> updateIntOption(
                                        context.getSource(),
                                        "input.key_debounce_ticks",
                                        IntegerArgumentType.getInteger(context, "value"),
                                        FabricReTraceClientConfig::setKeyDebounceTicks
                                ))))
                .then(ClientCommandManager.literal("ignore_while_screen_open")
                        .then(ClientCommandManager.argument("value", BoolArgumentType.bool())
                                .executes(context -> updateBooleanOption(
                                        context.getSource(),
                                        "input.ignore_while_screen_open",
                                        BoolArgumentType.getBool(context, "value"),
                                        FabricReTraceClientConfig::setIgnoreWhileScreenOpen
                                ))));
    }

    /**
     * Builds "config recording" with nine options: two integer tick counts, six doubles and one
     * boolean. The bounds differ per option; for example, vertical_threshold_blocks allows 0.0,
     * while minimum_movement_distance starts at 0.05 and merge_radius_blocks at 0.5. A typed
     * "0.04" for minimum_movement_distance is rejected by DoubleArgumentType during parsing, so
     * the range here is the first limit a value meets, separate from anything the setter does
     * afterwards.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> createRecordingConfigGroup() {
        // The key string passed to each update call is written out separately from the literal
        // names above it. Renaming a literal therefore leaves the reported key unchanged unless
        // both strings are edited together.
        return ClientCommandManager.literal("recording")
                .executes(context -> sendRecordingConfigSnapshot(context.getSource()))
                .then(ClientCommandManager.literal("sample_interval_ticks")
                        .then(ClientCommandManager.argument("value", IntegerArgumentType.integer(1, 200))
                                .executes(context -> updateIntOption(
                                        context.getSource(),
                                        "recording.sample_interval_ticks",
                                        IntegerArgumentType.getInteger(context, "value"),
                                        FabricReTraceClientConfig::setSampleIntervalTicks
                                ))))
                .then(ClientCommandManager.literal("minimum_movement_distance")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.05D, 64.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "recording.minimum_movement_distance",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setMinimumMovementDistance
                                ))))
                .then(ClientCommandManager.literal("turn_angle_threshold_degrees")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(1.0D, 180.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "recording.turn_angle_threshold_degrees",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setTurnAngleThresholdDegrees
                                ))))
                .then(ClientCommandManager.literal("vertical_threshold_blocks")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.0D, 64.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "recording.vertical_threshold_blocks",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setVerticalThresholdBlocks
                                ))))
                .then(ClientCommandManager.literal("max_straight_segment_length")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(1.0D, 256.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "recording.max_straight_segment_length",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setMaxStraightSegmentLength
                                ))))
                .then(ClientCommandManager.literal("merge_radius_blocks")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.5D, 32.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "recording.merge_radius_blocks",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setMergeRadiusBlocks
                                ))))
                .then(ClientCommandManager.literal("merge_cooldown_ticks")
                        .then(ClientCommandManager.argument("value", IntegerArgumentType.integer(0, 400))
                                .executes(context -> updateIntOption(
                                        context.getSource(),
                                        "recording.merge_cooldown_ticks",
                                        IntegerArgumentType.getInteger(context, "value"),
                                        FabricReTraceClientConfig::setMergeCooldownTicks
                                ))))
                .then(ClientCommandManager.literal("merge_rearm_distance_blocks")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.5D, 64.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "recording.merge_rearm_distance_blocks",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setMergeRearmDistanceBlocks
                                ))))
                .then(ClientCommandManager.literal("pause_while_riding")
                        .then(ClientCommandManager.argument("value", BoolArgumentType.bool())
                                .executes(context -> updateBooleanOption(
                                        context.getSource(),
                                        "recording.pause_while_riding",
                                        BoolArgumentType.getBool(context, "value"),
                                        FabricReTraceClientConfig::setPauseWhileRiding
                                ))));
    }

    /**
     * Builds "config routing" with three boolean switches. BoolArgumentType accepts only the words
     * true and false, so "config routing simple_mode_enabled yes" fails to parse and leaves the
     * setting untouched.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> createRoutingConfigGroup() {
        // Bare "config routing" prints the three current values through sendRoutingConfigSnapshot.
        return ClientCommandManager.literal("routing")
                .executes(context -> sendRoutingConfigSnapshot(context.getSource()))
                .then(ClientCommandManager.literal("simple_mode_enabled")
                        .then(ClientCommandManager.argument("value", BoolArgumentType.bool())
                                .executes(context -> updateBooleanOption(
                                        context.getSource(),
                                        "routing.simple_mode_enabled",
                                        BoolArgumentType.getBool(context, "value"),
                                        FabricReTraceClientConfig::setRoutingSimpleModeEnabled
                                ))))
                .then(ClientCommandManager.literal("disable_when_destination_reached")
                        .then(ClientCommandManager.argument("value", BoolArgumentType.bool())
                                .executes(context -> updateBooleanOption(
                                        context.getSource(),
                                        "routing.disable_when_destination_reached",
                                        BoolArgumentType.getBool(context, "value"),
                                        FabricReTraceClientConfig::setRoutingDisableWhenDestinationReached
                                ))))
                .then(ClientCommandManager.literal("teleport_edge_materialization_enabled")
                        .then(ClientCommandManager.argument("value", BoolArgumentType.bool())
                                .executes(context -> updateBooleanOption(
                                        context.getSource(),
                                        "routing.teleport_edge_materialization_enabled",
                                        BoolArgumentType.getBool(context, "value"),
                                        FabricReTraceClientConfig::setRoutingTeleportEdgeMaterializationEnabled
                                ))));
    }

    /**
     * Builds "config rendering". Several bounds come from the MIN and MAX constants on
     * FabricReTraceClientConfig, so changing those constants moves the accepted range of these
     * commands with them. marker_spacing_blocks and max_marker_render_distance_blocks keep literal
     * bounds instead: 0.25 to 32 and 8 to 512. marker_shape takes no argument; box, cross and
     * sphere are literal children, each passing its own MARKER_SHAPE constant to setMarkerShape.
     * Only those three values can arrive from this command, and a mistyped shape fails to parse.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> createRenderingConfigGroup() {
        // Bare "config rendering" prints the eight rendering values, including the shape string as
        // stored.
        return ClientCommandManager.literal("rendering")
                .executes(context -> sendRenderingConfigSnapshot(context.getSource()))
                .then(ClientCommandManager.literal("marker_spacing_blocks")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.25D, 32.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "rendering.marker_spacing_blocks",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setMarkerSpacingBlocks
                                ))))
                .then(ClientCommandManager.literal("marker_size_blocks")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.MARKER_SIZE_MIN, FabricReTraceClientConfig.MARKER_SIZE_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "rendering.marker_size_blocks",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setMarkerSizeBlocks
                                ))))
                .then(ClientCommandManager.literal("marker_alpha")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.MARKER_ALPHA_MIN, FabricReTraceClientConfig.MARKER_ALPHA_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "rendering.marker_alpha",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setMarkerAlpha
                                ))))
                .then(ClientCommandManager.literal("marker_shape")
                        .then(ClientCommandManager.literal("box")
                                .executes(context -> updateStringOption(
                                        context.getSource(),
                                        "rendering.marker_shape",
                                        FabricReTraceClientConfig.MARKER_SHAPE_BOX,
                                        FabricReTraceClientConfig::setMarkerShape
                                )))
                        .then(ClientCommandManager.literal("cross")
                                .executes(context -> updateStringOption(
                                        context.getSource(),
                                        "rendering.marker_shape",
                                        FabricReTraceClientConfig.MARKER_SHAPE_CROSS,
                                        FabricReTraceClientConfig::setMarkerShape
                                )))
                        .then(ClientCommandManager.literal("sphere")
                                .executes(context -> updateStringOption(
                                        context.getSource(),
                                        "rendering.marker_shape",
                                        FabricReTraceClientConfig.MARKER_SHAPE_SPHERE,
                                        FabricReTraceClientConfig::setMarkerShape
                                ))))
                .then(ClientCommandManager.literal("route_line_thickness")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.ROUTE_LINE_THICKNESS_MIN, FabricReTraceClientConfig.ROUTE_LINE_THICKNESS_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "rendering.route_line_thickness",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setRouteLineThickness
                                ))))
                .then(ClientCommandManager.literal("route_line_alpha")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.ROUTE_LINE_ALPHA_MIN, FabricReTraceClientConfig.ROUTE_LINE_ALPHA_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "rendering.route_line_alpha",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setRouteLineAlpha
                                ))))
                .then(ClientCommandManager.literal("occluded_opacity_multiplier")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.OCCLUDED_OPACITY_MULTIPLIER_MIN, FabricReTraceClientConfig.OCCLUDED_OPACITY_MULTIPLIER_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "rendering.occluded_opacity_multiplier",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setOccludedOpacityMultiplier
                                ))))
                .then(ClientCommandManager.literal("max_marker_render_distance_blocks")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(8.0D, 512.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "rendering.max_marker_render_distance_blocks",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setMaxMarkerRenderDistanceBlocks
                                ))));
    }

    /**
     * Builds "config fancy_orbs", the largest group, with 22 options: three booleans and nineteen
     * doubles. Bounds come from four sources. Literal ranges of 0.1 to 32 cover the five size and
     * spacing multipliers, and color_change_rate has a literal 0 to 1. NORMALIZED_CHANNEL_MIN and
     * MAX cover transparency, the three beacon channels, hue_center and base_saturation.
     * FANCY_FACTOR_MIN and MAX cover the swirl, swing and trail factors. min_scale_factor mixes a
     * literal 0.01 lower bound with NORMALIZED_CHANNEL_MAX as its upper bound.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> createFancyOrbsConfigGroup() {
        // Bare "config fancy_orbs" prints every option of this group, in the same order the
        // options are attached below.
        return ClientCommandManager.literal("fancy_orbs")
                .executes(context -> sendFancyOrbsConfigSnapshot(context.getSource()))
                .then(ClientCommandManager.literal("enabled")
                        .then(ClientCommandManager.argument("value", BoolArgumentType.bool())
                                .executes(context -> updateBooleanOption(
                                        context.getSource(),
                                        "fancy_orbs.enabled",
                                        BoolArgumentType.getBool(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbsEnabled
                                ))))
                .then(ClientCommandManager.literal("dual_render_enabled")
                        .then(ClientCommandManager.argument("value", BoolArgumentType.bool())
                                .executes(context -> updateBooleanOption(
                                        context.getSource(),
                                        "fancy_orbs.dual_render_enabled",
                                        BoolArgumentType.getBool(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbDualRenderEnabled
                                ))))
                .then(ClientCommandManager.literal("next_node_size_multiplier")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.1D, 32.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.next_node_size_multiplier",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbNextNodeSizeMultiplier
                                ))))
                .then(ClientCommandManager.literal("destination_size_multiplier")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.1D, 32.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.destination_size_multiplier",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbDestinationSizeMultiplier
                                ))))
                .then(ClientCommandManager.literal("scale_multiplier")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.1D, 32.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.scale_multiplier",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbScaleMultiplier
                                ))))
                .then(ClientCommandManager.literal("transparency")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.NORMALIZED_CHANNEL_MIN, FabricReTraceClientConfig.NORMALIZED_CHANNEL_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.transparency",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbTransparency
                                ))))
                .then(ClientCommandManager.literal("swirliness")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.FANCY_FACTOR_MIN, FabricReTraceClientConfig.FANCY_FACTOR_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.swirliness",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbSwirliness
                                ))))
                .then(ClientCommandManager.literal("stable_colors")
                        .then(ClientCommandManager.argument("value", BoolArgumentType.bool())
                                .executes(context -> updateBooleanOption(
                                        context.getSource(),
                                        "fancy_orbs.stable_colors",
                                        BoolArgumentType.getBool(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbStableColors
                                ))))
                .then(ClientCommandManager.literal("color_change_rate")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.0D, 1.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.color_change_rate",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbColorChangeRate
                                ))))
                .then(ClientCommandManager.literal("base_size_multiplier")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.1D, 32.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.base_size_multiplier",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbBaseSizeMultiplier
                                ))))
                .then(ClientCommandManager.literal("min_scale_factor")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.01D, FabricReTraceClientConfig.NORMALIZED_CHANNEL_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.min_scale_factor",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbMinScaleFactor
                                ))))
                .then(ClientCommandManager.literal("swirl_radius_multiplier")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.FANCY_FACTOR_MIN, FabricReTraceClientConfig.FANCY_FACTOR_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.swirl_radius_multiplier",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbSwirlRadiusMultiplier
                                ))))
                .then(ClientCommandManager.literal("swirl_vertical_multiplier")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.FANCY_FACTOR_MIN, FabricReTraceClientConfig.FANCY_FACTOR_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.swirl_vertical_multiplier",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbSwirlVerticalMultiplier
                                ))))
                .then(ClientCommandManager.literal("beacon_guide_spacing_multiplier")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.1D, 32.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.beacon_guide_spacing_multiplier",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbBeaconGuideSpacingMultiplier
                                ))))
                .then(ClientCommandManager.literal("beacon_red")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.NORMALIZED_CHANNEL_MIN, FabricReTraceClientConfig.NORMALIZED_CHANNEL_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.beacon_red",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbBeaconRed
                                ))))
                .then(ClientCommandManager.literal("beacon_green")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.NORMALIZED_CHANNEL_MIN, FabricReTraceClientConfig.NORMALIZED_CHANNEL_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.beacon_green",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbBeaconGreen
                                ))))
                .then(ClientCommandManager.literal("beacon_blue")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.NORMALIZED_CHANNEL_MIN, FabricReTraceClientConfig.NORMALIZED_CHANNEL_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.beacon_blue",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbBeaconBlue
                                ))))
                .then(ClientCommandManager.literal("hue_center")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.NORMALIZED_CHANNEL_MIN, FabricReTraceClientConfig.NORMALIZED_CHANNEL_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.hue_center",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbHueCenter
                                ))))
                .then(ClientCommandManager.literal("hue_swing")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.FANCY_FACTOR_MIN, FabricReTraceClientConfig.FANCY_FACTOR_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.hue_swing",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbHueSwing
                                ))))
                .then(ClientCommandManager.literal("trail_step")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.FANCY_FACTOR_MIN, FabricReTraceClientConfig.FANCY_FACTOR_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.trail_step",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbTrailStep
                                ))))
                .then(ClientCommandManager.literal("base_saturation")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.NORMALIZED_CHANNEL_MIN, FabricReTraceClientConfig.NORMALIZED_CHANNEL_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.base_saturation",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbBaseSaturation
                                ))))
                .then(ClientCommandManager.literal("saturation_swing")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(FabricReTraceClientConfig.FANCY_FACTOR_MIN, FabricReTraceClientConfig.FANCY_FACTOR_MAX))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "fancy_orbs.saturation_swing",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setFancyOrbSaturationSwing
                                ))));
    }

    /**
     * Builds "config hud" with three booleans plus status_alignment, which, like marker_shape,
     * uses literal children. "left" and "right" pass HUD_STATUS_ALIGNMENT_LEFT or
     * HUD_STATUS_ALIGNMENT_RIGHT to setHudStatusAlignment, so the stored value is the constant
     * rather than the typed word.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> createHudConfigGroup() {
        // Bare "config hud" prints the four HUD values through sendHudConfigSnapshot.
        return ClientCommandManager.literal("hud")
                .executes(context -> sendHudConfigSnapshot(context.getSource()))
                .then(ClientCommandManager.literal("enabled")
                        .then(ClientCommandManager.argument("value", BoolArgumentType.bool())
                                .executes(context -> updateBooleanOption(
                                        context.getSource(),
                                        "hud.enabled",
                                        BoolArgumentType.getBool(context, "value"),
                                        FabricReTraceClientConfig::setHudEnabled
                                ))))
                .then(ClientCommandManager.literal("hide_when_inactive")
                        .then(ClientCommandManager.argument("value", BoolArgumentType.bool())
                                .executes(context -> updateBooleanOption(
                                        context.getSource(),
                                        "hud.hide_when_inactive",
                                        BoolArgumentType.getBool(context, "value"),
                                        FabricReTraceClientConfig::setHudHideWhenInactive
                                ))))
                .then(ClientCommandManager.literal("beacon_distance_enabled")
                        .then(ClientCommandManager.argument("value", BoolArgumentType.bool())
                                .executes(context -> updateBooleanOption(
                                        context.getSource(),
                                        "hud.beacon_distance_enabled",
                                        BoolArgumentType.getBool(context, "value"),
                                        FabricReTraceClientConfig::setHudBeaconDistanceEnabled
                                ))))
                .then(ClientCommandManager.literal("status_alignment")
                        .then(ClientCommandManager.literal("left")
                                .executes(context -> updateStringOption(
                                        context.getSource(),
                                        "hud.status_alignment",
                                        FabricReTraceClientConfig.HUD_STATUS_ALIGNMENT_LEFT,
                                        FabricReTraceClientConfig::setHudStatusAlignment
                                )))
                        .then(ClientCommandManager.literal("right")
                                .executes(context -> updateStringOption(
                                        context.getSource(),
                                        "hud.status_alignment",
                                        FabricReTraceClientConfig.HUD_STATUS_ALIGNMENT_RIGHT,
                                        FabricReTraceClientConfig::setHudStatusAlignment
                                ))));
    }

    /**
     * Builds "config solver" with three integer limits, two doubles and one boolean.
     * simplify_min_node_count has the highest lower bound of the three integers, 2, so "config
     * solver simplify_min_node_count 1" is refused at parse time. The underscores in 2_000, 1_024
     * and 4_096 are Java digit separators and do not change the values.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> createSolverConfigGroup() {
        // Bare "config solver" prints the six solver values through sendSolverConfigSnapshot.
        return ClientCommandManager.literal("solver")
                .executes(context -> sendSolverConfigSnapshot(context.getSource()))
                .then(ClientCommandManager.literal("simplify_interval_ticks")
                        .then(ClientCommandManager.argument("value", IntegerArgumentType.integer(1, 2_000))
                                .executes(context -> updateIntOption(
                                        context.getSource(),
                                        "solver.simplify_interval_ticks",
                                        IntegerArgumentType.getInteger(context, "value"),
                                        FabricReTraceClientConfig::setSimplifyIntervalTicks
                                ))))
                .then(ClientCommandManager.literal("simplify_max_collapses_per_run")
                        .then(ClientCommandManager.argument("value", IntegerArgumentType.integer(1, 1_024))
                                .executes(context -> updateIntOption(
                                        context.getSource(),
                                        "solver.simplify_max_collapses_per_run",
                                        IntegerArgumentType.getInteger(context, "value"),
                                        FabricReTraceClientConfig::setSimplifyMaxCollapsesPerRun
                                ))))
                .then(ClientCommandManager.literal("simplify_min_node_count")
                        .then(ClientCommandManager.argument("value", IntegerArgumentType.integer(2, 4_096))
                                .executes(context -> updateIntOption(
                                        context.getSource(),
                                        "solver.simplify_min_node_count",
                                        IntegerArgumentType.getInteger(context, "value"),
                                        FabricReTraceClientConfig::setSimplifyMinNodeCount
                                ))))
                .then(ClientCommandManager.literal("simplify_tiny_segment_length_blocks")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.1D, 64.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "solver.simplify_tiny_segment_length_blocks",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setSimplifyTinySegmentLengthBlocks
                                ))))
                .then(ClientCommandManager.literal("simplify_straight_angle_tolerance_degrees")
                        .then(ClientCommandManager.argument("value", DoubleArgumentType.doubleArg(0.5D, 90.0D))
                                .executes(context -> updateDoubleOption(
                                        context.getSource(),
                                        "solver.simplify_straight_angle_tolerance_degrees",
                                        DoubleArgumentType.getDouble(context, "value"),
                                        FabricReTraceClientConfig::setSimplifyStraightAngleToleranceDegrees
                                ))))
                .then(ClientCommandManager.literal("hold_corrections_for_fancy_home_traversal")
                        .then(ClientCommandManager.argument("value", BoolArgumentType.bool())
                                .executes(context -> updateBooleanOption(
                                        context.getSource(),
                                        "solver.hold_corrections_for_fancy_home_traversal",
                                        BoolArgumentType.getBool(context, "value"),
                                        FabricReTraceClientConfig::setSolverHoldCorrectionsForFancyHomeTraversal
                                ))));
    }

    /**
     * Sends one translated usage line whose text is looked up under the given key in the client's
     * language files, so the help wording is edited there, not here.
     */
    private static int sendConfigHelp(FabricClientCommandSource source) {
        source.sendFeedback(Component.translatable("commands.retrace.config.usage"));
        // The 1 is the success count Brigadier hands back to whoever dispatched the command; no
        // executor in this class reports 0.
        return 1;
    }

    /**
     * Prints a header and then calls all seven group snapshot methods in tree order, ignoring
     * their return values. The result is one line for the header, seven group headers and 55
     * option lines (3 + 9 + 3 + 8 + 22 + 4 + 6), so 63 chat lines in all.
     */
    private static int sendConfigSnapshot(FabricClientCommandSource source) {
        // The overall header goes out first, and each group method adds its own header beneath it.
        source.sendFeedback(Component.translatable("status.retrace.config.snapshot_header"));
        sendInputConfigSnapshot(source);
        sendRecordingConfigSnapshot(source);
        sendRoutingConfigSnapshot(source);
        sendRenderingConfigSnapshot(source);
        sendFancyOrbsConfigSnapshot(source);
        sendHudConfigSnapshot(source);
        sendSolverConfigSnapshot(source);
        return 1;
    }

    /**
     * Every group snapshot has the same shape: a group_header line, then one sendConfigEntry per
     * option, read live from the matching getter. Integers are rendered with Integer.toString and
     * booleans with Boolean.toString, so values appear as, say, "20" or "true". The keys repeat
     * the dotted names the update methods report, so an option added to a builder also needs a
     * line here to appear in the "show" output.
     */
    private static int sendInputConfigSnapshot(FabricClientCommandSource source) {
        // The group name is passed as a plain string argument, not as a translation key, so
        // "input" appears literally inside the translated header.
        source.sendFeedback(Component.translatable("status.retrace.config.group_header", "input"));
        sendConfigEntry(source, "input.hold_duration_ticks", Integer.toString(FabricReTraceClientConfig.holdDurationTicks()));
        sendConfigEntry(source, "input.key_debounce_ticks", Integer.toString(FabricReTraceClientConfig.keyDebounceTicks()));
        sendConfigEntry(source, "input.ignore_while_screen_open", Boolean.toString(FabricReTraceClientConfig.ignoreWhileScreenOpen()));
        return 1;
    }

    /**
     * Doubles go through formatDouble, so a minimum_movement_distance of 0.05 shows as "0.050" and
     * 64 shows as "64.000". Integer and boolean options keep their plain forms.
     */
    private static int sendRecordingConfigSnapshot(FabricClientCommandSource source) {
        source.sendFeedback(Component.translatable("status.retrace.config.group_header", "recording"));
        sendConfigEntry(source, "recording.sample_interval_ticks", Integer.toString(FabricReTraceClientConfig.sampleIntervalTicks()));
        sendConfigEntry(source, "recording.minimum_movement_distance", formatDouble(FabricReTraceClientConfig.minimumMovementDistance()));
        sendConfigEntry(source, "recording.turn_angle_threshold_degrees", formatDouble(FabricReTraceClientConfig.turnAngleThresholdDegrees()));
        sendConfigEntry(source, "recording.vertical_threshold_blocks", formatDouble(FabricReTraceClientConfig.verticalThresholdBlocks()));
        sendConfigEntry(source, "recording.max_straight_segment_length", formatDouble(FabricReTraceClientConfig.maxStraightSegmentLength()));
        sendConfigEntry(source, "recording.merge_radius_blocks", formatDouble(FabricReTraceClientConfig.mergeRadiusBlocks()));
        sendConfigEntry(source, "recording.merge_cooldown_ticks", Integer.toString(FabricReTraceClientConfig.mergeCooldownTicks()));
        sendConfigEntry(source, "recording.merge_rearm_distance_blocks", formatDouble(FabricReTraceClientConfig.mergeRearmDistanceBlocks()));
        sendConfigEntry(source, "recording.pause_while_riding", Boolean.toString(FabricReTraceClientConfig.pauseWhileRiding()));
        return 1;
    }

    /**
     * Reads the three routing switches from their getters on every call, so the output reflects
     * any change made since the previous listing.
     */
    private static int sendRoutingConfigSnapshot(FabricClientCommandSource source) {
        source.sendFeedback(Component.translatable("status.retrace.config.group_header", "routing"));
        sendConfigEntry(source, "routing.simple_mode_enabled", Boolean.toString(FabricReTraceClientConfig.routingSimpleModeEnabled()));
        sendConfigEntry(source, "routing.disable_when_destination_reached", Boolean.toString(FabricReTraceClientConfig.routingDisableWhenDestinationReached()));
        sendConfigEntry(source, "routing.teleport_edge_materialization_enabled", Boolean.toString(FabricReTraceClientConfig.routingTeleportEdgeMaterializationEnabled()));
        return 1;
    }

    /**
     * The shape from markerShape() is passed as its raw string with no formatting, unlike the
     * seven numeric values around it, which all go through formatDouble.
     */
    private static int sendRenderingConfigSnapshot(FabricClientCommandSource source) {
        source.sendFeedback(Component.translatable("status.retrace.config.group_header", "rendering"));
        sendConfigEntry(source, "rendering.marker_spacing_blocks", formatDouble(FabricReTraceClientConfig.markerSpacingBlocks()));
        sendConfigEntry(source, "rendering.marker_size_blocks", formatDouble(FabricReTraceClientConfig.markerSizeBlocks()));
        sendConfigEntry(source, "rendering.marker_alpha", formatDouble(FabricReTraceClientConfig.markerAlpha()));
        sendConfigEntry(source, "rendering.marker_shape", FabricReTraceClientConfig.markerShape());
        sendConfigEntry(source, "rendering.route_line_thickness", formatDouble(FabricReTraceClientConfig.routeLineThickness()));
        sendConfigEntry(source, "rendering.route_line_alpha", formatDouble(FabricReTraceClientConfig.routeLineAlpha()));
        sendConfigEntry(source, "rendering.occluded_opacity_multiplier", formatDouble(FabricReTraceClientConfig.occludedOpacityMultiplier()));
        sendConfigEntry(source, "rendering.max_marker_render_distance_blocks", formatDouble(FabricReTraceClientConfig.maxMarkerRenderDistanceBlocks()));
        return 1;
    }

    /**
     * Lists all 22 fancy orb options in the same order createFancyOrbsConfigGroup attaches them.
     * Three are booleans, and the rest are formatted to three decimals.
     */
    private static int sendFancyOrbsConfigSnapshot(FabricClientCommandSource source) {
        source.sendFeedback(Component.translatable("status.retrace.config.group_header", "fancy_orbs"));
        sendConfigEntry(source, "fancy_orbs.enabled", Boolean.toString(FabricReTraceClientConfig.fancyOrbsEnabled()));
        sendConfigEntry(source, "fancy_orbs.dual_render_enabled", Boolean.toString(FabricReTraceClientConfig.fancyOrbDualRenderEnabled()));
        sendConfigEntry(source, "fancy_orbs.next_node_size_multiplier", formatDouble(FabricReTraceClientConfig.fancyOrbNextNodeSizeMultiplier()));
        sendConfigEntry(source, "fancy_orbs.destination_size_multiplier", formatDouble(FabricReTraceClientConfig.fancyOrbDestinationSizeMultiplier()));
        sendConfigEntry(source, "fancy_orbs.scale_multiplier", formatDouble(FabricReTraceClientConfig.fancyOrbScaleMultiplier()));
        sendConfigEntry(source, "fancy_orbs.transparency", formatDouble(FabricReTraceClientConfig.fancyOrbTransparency()));
        sendConfigEntry(source, "fancy_orbs.swirliness", formatDouble(FabricReTraceClientConfig.fancyOrbSwirliness()));
        sendConfigEntry(source, "fancy_orbs.stable_colors", Boolean.toString(FabricReTraceClientConfig.fancyOrbStableColors()));
        sendConfigEntry(source, "fancy_orbs.color_change_rate", formatDouble(FabricReTraceClientConfig.fancyOrbColorChangeRate()));
        sendConfigEntry(source, "fancy_orbs.base_size_multiplier", formatDouble(FabricReTraceClientConfig.fancyOrbBaseSizeMultiplier()));
        sendConfigEntry(source, "fancy_orbs.min_scale_factor", formatDouble(FabricReTraceClientConfig.fancyOrbMinScaleFactor()));
        sendConfigEntry(source, "fancy_orbs.swirl_radius_multiplier", formatDouble(FabricReTraceClientConfig.fancyOrbSwirlRadiusMultiplier()));
        sendConfigEntry(source, "fancy_orbs.swirl_vertical_multiplier", formatDouble(FabricReTraceClientConfig.fancyOrbSwirlVerticalMultiplier()));
        sendConfigEntry(source, "fancy_orbs.beacon_guide_spacing_multiplier", formatDouble(FabricReTraceClientConfig.fancyOrbBeaconGuideSpacingMultiplier()));
        sendConfigEntry(source, "fancy_orbs.beacon_red", formatDouble(FabricReTraceClientConfig.fancyOrbBeaconRed()));
        sendConfigEntry(source, "fancy_orbs.beacon_green", formatDouble(FabricReTraceClientConfig.fancyOrbBeaconGreen()));
        sendConfigEntry(source, "fancy_orbs.beacon_blue", formatDouble(FabricReTraceClientConfig.fancyOrbBeaconBlue()));
        sendConfigEntry(source, "fancy_orbs.hue_center", formatDouble(FabricReTraceClientConfig.fancyOrbHueCenter()));
        sendConfigEntry(source, "fancy_orbs.hue_swing", formatDouble(FabricReTraceClientConfig.fancyOrbHueSwing()));
        sendConfigEntry(source, "fancy_orbs.trail_step", formatDouble(FabricReTraceClientConfig.fancyOrbTrailStep()));
        sendConfigEntry(source, "fancy_orbs.base_saturation", formatDouble(FabricReTraceClientConfig.fancyOrbBaseSaturation()));
        sendConfigEntry(source, "fancy_orbs.saturation_swing", formatDouble(FabricReTraceClientConfig.fancyOrbSaturationSwing()));
        return 1;
    }

    /**
     * hudStatusAlignment() is shown as its raw stored string, alongside the three boolean
     * switches.
     */
    private static int sendHudConfigSnapshot(FabricClientCommandSource source) {
        source.sendFeedback(Component.translatable("status.retrace.config.group_header", "hud"));
        sendConfigEntry(source, "hud.enabled", Boolean.toString(FabricReTraceClientConfig.hudEnabled()));
        sendConfigEntry(source, "hud.hide_when_inactive", Boolean.toString(FabricReTraceClientConfig.hudHideWhenInactive()));
        sendConfigEntry(source, "hud.beacon_distance_enabled", Boolean.toString(FabricReTraceClientConfig.hudBeaconDistanceEnabled()));
        sendConfigEntry(source, "hud.status_alignment", FabricReTraceClientConfig.hudStatusAlignment());
        return 1;
    }

    /**
     * Prints the solver limits: the three counts as integers, the segment length and angle
     * tolerance as three-decimal doubles, and the hold flag as true or false.
     */
    private static int sendSolverConfigSnapshot(FabricClientCommandSource source) {
        source.sendFeedback(Component.translatable("status.retrace.config.group_header", "solver"));
        sendConfigEntry(source, "solver.simplify_interval_ticks", Integer.toString(FabricReTraceClientConfig.simplifyIntervalTicks()));
        sendConfigEntry(source, "solver.simplify_max_collapses_per_run", Integer.toString(FabricReTraceClientConfig.simplifyMaxCollapsesPerRun()));
        sendConfigEntry(source, "solver.simplify_min_node_count", Integer.toString(FabricReTraceClientConfig.simplifyMinNodeCount()));
        sendConfigEntry(source, "solver.simplify_tiny_segment_length_blocks", formatDouble(FabricReTraceClientConfig.simplifyTinySegmentLengthBlocks()));
        sendConfigEntry(source, "solver.simplify_straight_angle_tolerance_degrees", formatDouble(FabricReTraceClientConfig.simplifyStraightAngleToleranceDegrees()));
        sendConfigEntry(source, "solver.hold_corrections_for_fancy_home_traversal", Boolean.toString(FabricReTraceClientConfig.solverHoldCorrectionsForFancyHomeTraversal()));
        return 1;
    }

    /**
     * Key and value travel as the two arguments of the status.retrace.config.entry translation.
     * The language file therefore sets the layout of each line, while this code supplies only the
     * two strings.
     */
    private static void sendConfigEntry(FabricClientCommandSource source, String optionKey, String optionValue) {
        source.sendFeedback(Component.translatable("status.retrace.config.entry", optionKey, optionValue));
    }

    /**
     * Calls the setter first and reports afterwards, echoing the parsed argument rather than
     * re-reading the getter. For "config input key_debounce_ticks 5", the setter receives 5. A
     * true return sends option_set_saved with ("input.key_debounce_ticks", "5"), and a false
     * return sends option_set_runtime_only with the same two arguments.
     */
    private static int updateIntOption(FabricClientCommandSource source, String optionKey, int value, IntSetter setter) {
        // This method does no range check of its own; it relies on the bounds declared on the
        // integer nodes in the input, recording and solver groups.
        boolean persisted = setter.apply(value);
        return sendConfigUpdateResult(source, optionKey, Integer.toString(value), persisted);
    }

    /**
     * Same flow as updateIntOption, but the echoed value goes through formatDouble. An argument of
     * 12.34567 is reported as "12.346" even though the setter received the full 12.34567.
     */
    private static int updateDoubleOption(FabricClientCommandSource source, String optionKey, double value, DoubleSetter setter) {
        // Serves the double options of the recording, rendering, fancy_orbs and solver groups,
        // each already bounded by its node's doubleArg range.
        boolean persisted = setter.apply(value);
        return sendConfigUpdateResult(source, optionKey, formatDouble(value), persisted);
    }

    /**
     * Boolean variant, used by every group except rendering; the echoed text is exactly "true" or
     * "false".
     */
    private static int updateBooleanOption(FabricClientCommandSource source, String optionKey, boolean value, BooleanSetter setter) {
        boolean persisted = setter.apply(value);
        return sendConfigUpdateResult(source, optionKey, Boolean.toString(value), persisted);
    }

    /**
     * String variant, used only by the literal-choice options marker_shape and
     * hud.status_alignment. The value is the constant chosen by the matched literal and is echoed
     * unchanged.
     */
    private static int updateStringOption(FabricClientCommandSource source, String optionKey, String value, StringSetter setter) {
        boolean persisted = setter.apply(value);
        return sendConfigUpdateResult(source, optionKey, value, persisted);
    }

    /**
     * Turns the setter's result into feedback: true selects option_set_saved, and false selects
     * option_set_runtime_only. Both messages take the key and the display value as arguments. It
     * returns 1 either way, so Brigadier counts the command as successful even on the runtime-only
     * path.
     */
    private static int sendConfigUpdateResult(
            FabricClientCommandSource source,
            String optionKey,
            String optionValue,
            boolean persisted
    ) {
        String translationKey = persisted
                ? "status.retrace.config.option_set_saved"
                : "status.retrace.config.option_set_runtime_only";
        // Exactly one chat line is sent per update. Arguments that fail to parse never get here,
        // because Brigadier reports those itself before any executor runs.
        source.sendFeedback(Component.translatable(translationKey, optionKey, optionValue));
        return 1;
    }

    /**
     * Uses three fixed decimals with Locale.ROOT, so the decimal separator is a dot whatever the
     * player's system locale; a default German locale, for example, would print "0,050". Formatter
     * rounds half up, so 2.0625 prints as "2.063".
     */
    private static String formatDouble(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Fetches the client singleton and hands the opening to its execute method instead of calling
     * the bridge directly from the command callback. client.screen is read inside the lambda, so
     * the screen passed to FabricReTraceConfigScreenBridge.open is whichever one is current when
     * the task runs, and it may be null. The 1 is returned without checking whether a screen
     * actually opened.
     */
    private static int openConfigScreen() {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> FabricReTraceConfigScreenBridge.open(client.screen));
        return 1;
    }

    /**
     * Setter shape for int options, taking a primitive so method references bind without boxing.
     * Any method plugged in must accept the value and return a flag, because that flag picks the
     * saved or runtime-only message.
     */
    @FunctionalInterface
    private interface IntSetter {
        /**
         * The returned flag reaches sendConfigUpdateResult unchanged, as its persisted parameter.
         */
        boolean apply(int value);
    }

    /**
     * Same contract for double options; the setter receives the full-precision parsed value, not
     * the three-decimal text shown to the player.
     */
    @FunctionalInterface
    private interface DoubleSetter {
        boolean apply(double value);
    }

    /**
     * Same contract for every true/false option; the flag it returns feeds the same message
     * choice.
     */
    @FunctionalInterface
    private interface BooleanSetter {
        boolean apply(boolean value);
    }

    /**
     * Receives a constant already chosen by a literal node, never free text from the player, since
     * this tree declares no string argument.
     */
    @FunctionalInterface
    private interface StringSetter {
        boolean apply(String value);
    }
}
