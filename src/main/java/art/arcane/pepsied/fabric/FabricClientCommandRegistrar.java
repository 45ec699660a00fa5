/*
 * Builds the client-side /retrace command tree and sends each subcommand to RouteManager, which
 * returns the chat Component to show. Every handler ends in sendResult, sendNoPlayer or
 * sendGraphStats. The int they return becomes the Brigadier result: 1 for success, 0 when a local
 * player is needed but absent. Subcommands that place a destination (sethere, set, and toggle when
 * no route is active) check hasLocalPlayer first, while show, hide, clear and status call straight
 * through. The config branch is built by FabricClientConfigCommands and attached as one more
 * child.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.client.DestinationState;
import art.arcane.pepsied.route.RouteGraph;
import art.arcane.pepsied.route.RouteManager;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public final class FabricClientCommandRegistrar {
   private FabricClientCommandRegistrar() {
   }

   public static void register() {
      // Registration waits for Fabric's client command event, which supplies the dispatcher; the
      // registry access argument is not used.
      ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> register(dispatcher));
   }

   private static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
      dispatcher.register(
         ClientCommandManager.literal("retrace")
                        .executes(context -> sendHelp(context.getSource()))
                     .then(
                        ClientCommandManager.literal("sethere")
                           .executes(
                              context -> {
                                 RouteManager routeManager = RouteManager.getInstance();
                                 // The guard runs first so setDestinationHere is never reached
                                 // without a player; the failure path also plays a warning tone.
                                 if (!routeManager.hasLocalPlayer()) {
                                    return sendNoPlayer(context.getSource());
                                 } else {
                                    return sendResult(context.getSource(), routeManager.setDestinationHere());
                                 }
                              }
                           )
                     )
                  .then(
                     ClientCommandManager.literal("set")
                        .then(
                           ClientCommandManager.argument("x", IntegerArgumentType.integer())
                              .then(
                                 ClientCommandManager.argument("y", IntegerArgumentType.integer())
                                    .then(
                                       ClientCommandManager.argument("z", IntegerArgumentType.integer())
                                          .executes(
                                             context -> {
                                                RouteManager routeManager = RouteManager.getInstance();
                                                if (!routeManager.hasLocalPlayer()) {
                                                   return sendNoPlayer(context.getSource());
                                                } else {
                                                   BlockPos targetPos = new BlockPos(
                                                      IntegerArgumentType.getInteger(context, "x"),
                                                      IntegerArgumentType.getInteger(context, "y"),
                                                      IntegerArgumentType.getInteger(context, "z")
                                                   );
                                                   return sendResult(context.getSource(), routeManager.setDestination(targetPos));
                                                }
                                             }
                                          )
                                    )
                              )
                        )
                  )
                  .then(
                     ClientCommandManager.literal("show")
                        .executes(context -> sendResult(context.getSource(), RouteManager.getInstance().showMarkers()))
                  )
               .then(
                  ClientCommandManager.literal("hide").executes(context -> sendResult(context.getSource(), RouteManager.getInstance().hideMarkers()))
               )
            .then(
               ClientCommandManager.literal("toggle").executes(context -> {
                  RouteManager routeManager = RouteManager.getInstance();
                  // An active route can be toggled with no player, because only setDestinationHere
                  // needs one. The guard fires only when the toggle would start a new destination.
                  if (!routeManager.isActive() && !routeManager.hasLocalPlayer()) {
                     return sendNoPlayer(context.getSource());
                  } else {
                     // isActive is read again here rather than cached: an active route flips
                     // marker visibility, and an inactive one starts a destination at the player.
                     Component feedback = routeManager.isActive() ? routeManager.toggleMarkers() : routeManager.setDestinationHere();
                     return sendResult(context.getSource(), feedback);
                  }
               })
            )
         .then(ClientCommandManager.literal("clear").executes(context -> sendResult(context.getSource(), RouteManager.getInstance().clearRoute())))
         .then(
            ClientCommandManager.literal("status").executes(context -> sendResult(context.getSource(), RouteManager.getInstance().getStatusText()))
         )
      .then(FabricClientConfigCommands.createConfigCommand())
      .then(ClientCommandManager.literal("graphstats").executes(context -> sendGraphStats(context.getSource()))));
   }

   private static int sendHelp(FabricClientCommandSource source) {
      // Sends three feedback lines: a translated note, a fixed English usage string, then the
      // translated config usage. Returning 1 makes a bare command count as success.
      source.sendFeedback(Component.translatable("commands.retrace.local_only"));
      source.sendFeedback(Component.literal("Usage: /retrace <sethere|set <x> <y> <z>|show|hide|toggle|clear|status|graphstats|config ...>"));
      source.sendFeedback(Component.translatable("commands.retrace.config.usage"));
      return 1;
   }

   private static int sendNoPlayer(FabricClientCommandSource source) {
      // The tone plays before the error message and does nothing when there is no player or sound
      // manager.
      playCommandWarningTone();
      source.sendError(Component.translatable("commands.retrace.no_player"));
      // Returning 0 tells Brigadier the command did not succeed.
      return 0;
   }

   private static int sendResult(FabricClientCommandSource source, Component feedback) {
      source.sendFeedback(feedback);
      return 1;
   }

   /**
    * Fills the status.retrace.graph_stats translation with, in order: node count, edge count,
    * graph version, the dirty flag as an on/off label, and the destination mode label.
    */
   private static int sendGraphStats(FabricClientCommandSource source) {
      RouteManager routeManager = RouteManager.getInstance();
      RouteGraph graph = routeManager.getRouteGraph();
      DestinationState destinationState = routeManager.getDestinationState();
      source.sendFeedback(
         Component.translatable(
            "status.retrace.graph_stats",
            graph.getNodeCount(),
            graph.getEdgeCount(),
            graph.getGraphVersion(),
            Component.translatable(graph.isDirty() ? "status.retrace.value.on" : "status.retrace.value.off"),
            Component.translatable(getModeTranslationKey(destinationState.getMode()))
         )
      );
      return 1;
   }

   private static String getModeTranslationKey(DestinationState.Mode mode) {
      // Any mode other than RECORDED_ROUTE maps to the beacon-only key.
      return mode == DestinationState.Mode.RECORDED_ROUTE ? "status.retrace.value.mode.recorded_route" : "status.retrace.value.mode.beacon_only";
   }

   private static void playCommandWarningTone() {
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft.player == null || minecraft.getSoundManager() == null) {
         return;
      }

      // forUI makes a non-positional UI sound, so it plays at the listener wherever the player
      // stands.
      minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING.value(), 0.72F, 0.7F));
   }
}
