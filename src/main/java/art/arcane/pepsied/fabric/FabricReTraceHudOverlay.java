/*
 * Draws the HUD in the top corner each frame. It shows a status line, a teleport-gap lock hint
 * when that lock is on, and a beacon heading line in beacon-only mode. Lines stack downward from a
 * fixed start, each on its own background box and clamped inside the screen. In recorded-route
 * mode the status line shows an estimated marker count: each same-dimension segment of the solved
 * node list is split at the configured spacing, then next-node and destination markers are added.
 * All state is read from RouteManager and the config each frame, and nothing is stored here.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.client.DestinationState;
import art.arcane.pepsied.route.RouteGraph;
import art.arcane.pepsied.route.RouteManager;
import art.arcane.pepsied.route.RouteNode;
import art.arcane.pepsied.util.DimensionCoordinateMapper;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class FabricReTraceHudOverlay {
   private static final int HUD_X = 8;
   private static final int HUD_Y = 8;
   private static final int HUD_LINE_HEIGHT = 12;
   /**
    * Upper bound for the summed segment markers; the next-node and destination markers are added
    * after this cap is applied.
    */
   private static final int HUD_MAX_ROUTE_NODE_MARKERS = 200;
   private static final int HUD_BACKGROUND_COLOR = -1876942816;
   private static final int HUD_TEXT_COLOR = -1578515;
   private static final int HUD_BEACON_TEXT_COLOR = -603270;

   private FabricReTraceHudOverlay() {
   }

   public static void register() {
      HudRenderCallback.EVENT.register(FabricReTraceHudOverlay::render);
   }

   private static void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
      // Nothing is drawn when the HUD is off, when there is no player or font yet, or while the
      // debug screen is up.
      if (FabricReTraceClientConfig.hudEnabled()) {
         Minecraft minecraft = Minecraft.getInstance();
         if (minecraft.player != null && minecraft.font != null) {
            if (minecraft.getDebugOverlay().showDebugScreen()) {
               return;
            }

            RouteManager routeManager = RouteManager.getInstance();
            DestinationState destinationState = routeManager.getDestinationState();
            // With hide-when-inactive off, the inactive status line still shows.
            if (destinationState.isActive() || !FabricReTraceClientConfig.hudHideWhenInactive()) {
               boolean alignRight = FabricReTraceClientConfig.HUD_STATUS_ALIGNMENT_RIGHT.equals(FabricReTraceClientConfig.hudStatusAlignment());
               int screenWidth = minecraft.getWindow().getGuiScaledWidth();
               int y = HUD_Y;
               // drawHudLine returns the y for the next line, so each drawn line pushes the
               // following one down by 12 pixels.
               y = drawHudLine(
                  guiGraphics,
                  minecraft,
                  buildStatusLine(destinationState, routeManager, minecraft.player.level().dimension()),
                  screenWidth,
                  y,
                  HUD_TEXT_COLOR,
                  alignRight
               );
               if (routeManager.isTeleportGapGuideLockActive()) {
                  Component lockHintLine = Component.translatable(
                     "hud.retrace.teleport_gap_lock_hint", FabricReTraceKeyBindings.TOGGLE_PATHING.getTranslatedKeyMessage()
                  );
                  y = drawHudLine(guiGraphics, minecraft, lockHintLine, screenWidth, y, HUD_BEACON_TEXT_COLOR, alignRight);
               }

               // The beacon line needs an active, visible destination in beacon-only mode with the
               // option on; a null guidance skips it.
               if (destinationState.isActive()
                  && destinationState.isVisible()
                  && destinationState.getMode() == DestinationState.Mode.BEACON_ONLY
                  && FabricReTraceClientConfig.hudBeaconDistanceEnabled()) {
                  RouteManager.BeaconGuidance beaconGuidance = routeManager.getBeaconGuidance();
                  if (beaconGuidance != null) {
                     Component beaconLine = Component.translatable(
                        "hud.retrace.beacon_line", getTurnText(beaconGuidance.yawDeltaDegrees()), Math.round(beaconGuidance.distanceBlocks())
                     );
                     // This is the last line, so its returned y is not kept.
                     drawHudLine(guiGraphics, minecraft, beaconLine, screenWidth, y, HUD_BEACON_TEXT_COLOR, alignRight);
                  }
               }
            }
         } else {
            return;
         }
      }
   }

   private static Component buildStatusLine(DestinationState destinationState, RouteManager routeManager, ResourceKey<Level> playerDimension) {
      if (!destinationState.isActive()) {
         return Component.translatable("hud.retrace.inactive");
      } else {
         BlockPos destinationPos = destinationState.getDestinationPos();
         // An active state with no position is shown as inactive rather than failing.
         if (destinationPos == null) {
            return Component.translatable("hud.retrace.inactive");
         } else {
            // Recorded-route mode shows a literal, untranslated node count label; other modes use
            // the translated mode name.
            Component modeLabel = destinationState.getMode() == DestinationState.Mode.RECORDED_ROUTE
               ? Component.literal("Nodes: " + computeActiveRecordedRouteNodeCount(routeManager, destinationState, playerDimension))
               : Component.translatable(getModeTranslationKey(destinationState.getMode()));
            return Component.translatable(
               "hud.retrace.active",
               modeLabel,
               destinationPos.getX(),
               destinationPos.getY(),
               destinationPos.getZ(),
               Component.translatable(destinationState.isVisible() ? "status.retrace.value.shown" : "status.retrace.value.hidden")
            );
         }
      }
   }

   private static int drawHudLine(GuiGraphics guiGraphics, Minecraft minecraft, Component line, int screenWidth, int y, int textColor, boolean alignRight) {
      int textWidth = minecraft.font.width(line);
      // Example on a 320-wide screen with 100-pixel text: right alignment gives 212 and maxX is
      // 216, so 212 stands. Text wider than the screen is pinned at x 4.
      int preferredX = alignRight ? screenWidth - HUD_X - textWidth : HUD_X;
      int maxX = Math.max(4, screenWidth - textWidth - 4);
      int textX = Math.max(4, Math.min(maxX, preferredX));
      // The box extends 3 pixels past each side of the text and runs from 2 above its top to 10
      // below it.
      guiGraphics.fill(textX - 3, y - 2, textX + textWidth + 3, y + 10, HUD_BACKGROUND_COLOR);
      guiGraphics.drawString(minecraft.font, line, textX, y, textColor, false);
      return y + HUD_LINE_HEIGHT;
   }

   private static Component getTurnText(float yawDeltaDegrees) {
      // The delta is rounded first, so anything within ten degrees either way reads as ahead. For
      // example, -37.6 rounds to -38 and reads as a left turn of 38.
      int roundedDelta = Math.round(yawDeltaDegrees);
      int absoluteDelta = Math.abs(roundedDelta);
      if (absoluteDelta <= 10) {
         return Component.translatable("status.retrace.beacon_turn_ahead");
      } else {
         return roundedDelta > 0
            ? Component.translatable("status.retrace.beacon_turn_right", absoluteDelta)
            : Component.translatable("status.retrace.beacon_turn_left", absoluteDelta);
      }
   }

   // Estimates how many route markers are shown in the player's dimension, capped at 200 segment markers
   private static int computeActiveRecordedRouteNodeCount(RouteManager routeManager, DestinationState destinationState, ResourceKey<Level> playerDimension) {
      if (routeManager != null && destinationState != null && playerDimension != null) {
         RouteGraph routeGraph = routeManager.getRouteGraph();
         List<Integer> solvedNodeIds = routeManager.getSolvedNodeIds();
         if (routeGraph != null && solvedNodeIds != null && !solvedNodeIds.isEmpty()) {
            // Spacing has a floor of 0.75 blocks so a tiny or zero setting cannot inflate the step
            // count.
            double spacing = Math.max(0.75, FabricReTraceClientConfig.markerSpacingBlocks());
            int markerCount = 0;

            // Each consecutive pair of solved nodes is one segment, and the walk stops once the
            // cap is reached.
            for(int index = 0; index < solvedNodeIds.size() - 1 && markerCount < HUD_MAX_ROUTE_NODE_MARKERS; ++index) {
               int fromNodeId = solvedNodeIds.get(index);
               int toNodeId = solvedNodeIds.get(index + 1);
               RouteNode fromNode = routeGraph.getNode(fromNodeId);
               RouteNode toNode = routeGraph.getNode(toNodeId);
               if (fromNode != null
                  && toNode != null
                  && playerDimension.equals(fromNode.getDimensionId())
                  && playerDimension.equals(toNode.getDimensionId())
                  && !routeManager.isActiveTeleportGapSegment(fromNodeId, toNodeId)) {
                  Vec3 from = fromNode.getCenter();
                  Vec3 to = toNode.getCenter();
                  double dx = to.x - from.x;
                  double dy = to.y - from.y;
                  double dz = to.z - from.z;
                  double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                  if (!(length <= 1.0E-6)) {
                     // Each segment gives at least one marker: a 10-block segment at 2-block
                     // spacing gives 5. The min below keeps the running sum from passing the cap.
                     int steps = Math.max(1, (int)Math.ceil(length / spacing));
                     markerCount += Math.min(steps, HUD_MAX_ROUTE_NODE_MARKERS - markerCount);
                  }
               }
            }

            // The next node is the second solved node, or the only one for a one-node route; it
            // adds one marker if it lies in the player's dimension.
            int nextNodeId = solvedNodeIds.size() > 1 ? solvedNodeIds.get(1) : solvedNodeIds.get(0);
            RouteNode nextNode = routeGraph.getNode(nextNodeId);
            if (nextNode != null && playerDimension.equals(nextNode.getDimensionId())) {
               markerCount++;
            }

            BlockPos destinationMarkerPos = resolveRecordedRouteDestinationPos(destinationState, routeGraph, solvedNodeIds, playerDimension);
            // The destination marker is counted separately unless it sits exactly on the next
            // node, so one spot is not counted twice.
            if (destinationMarkerPos != null
               && (
                  nextNode == null
                     || !playerDimension.equals(nextNode.getDimensionId())
                     || !destinationMarkerPos.equals(nextNode.getPosition())
               )) {
               markerCount++;
            }

            return markerCount;
         } else {
            // With no solved route, only a destination marker can show, so the count is 1 or 0.
            BlockPos destinationMarkerPos = resolveRecordedRouteDestinationPos(destinationState, routeGraph, List.of(), playerDimension);
            return destinationMarkerPos != null ? 1 : 0;
         }
      } else {
         // Any null input gives 0.
         return 0;
      }
   }

   private static BlockPos resolveRecordedRouteDestinationPos(
      DestinationState destinationState, RouteGraph routeGraph, List<Integer> solvedNodeIds, ResourceKey<Level> playerDimension
   ) {
      if (destinationState == null) {
         return null;
      } else if (destinationState.isSameDimension(playerDimension)) {
         return destinationState.getDestinationPos();
      } else {
         if (routeGraph != null && solvedNodeIds != null && !solvedNodeIds.isEmpty()) {
            // Otherwise the route's last node is used when it lies in the player's dimension.
            // Failing that, the destination is mapped into the player's dimension by
            // DimensionCoordinateMapper.
            int terminalNodeId = solvedNodeIds.get(solvedNodeIds.size() - 1);
            RouteNode terminalNode = routeGraph.getNode(terminalNodeId);
            if (terminalNode != null && playerDimension.equals(terminalNode.getDimensionId())) {
               return terminalNode.getPosition();
            }
         }

         return DimensionCoordinateMapper.mapBlockPosToDimension(destinationState.getDestinationPos(), destinationState.getDimensionId(), playerDimension);
      }
   }

   private static String getModeTranslationKey(DestinationState.Mode mode) {
      // Any mode other than RECORDED_ROUTE maps to the beacon-only key.
      return mode == DestinationState.Mode.RECORDED_ROUTE ? "status.retrace.value.mode.recorded_route" : "status.retrace.value.mode.beacon_only";
   }
}
