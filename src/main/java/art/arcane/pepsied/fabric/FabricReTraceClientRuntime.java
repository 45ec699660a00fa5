/*
 * Drives the client each tick: it detects level unloads and player respawns or dimension changes,
 * advances route recording and solving, and runs a press, hold and release state machine for the
 * toggle-pathing key. A short press acts on release, choosing one of: toggle markers, start a
 * destination, toggle simple-mode recording, or unlock the teleport gap guide. Holding past the
 * configured threshold clears the route once and consumes the press. The static fields are shared
 * by the tick handler and the join and disconnect handlers. Those handlers wipe the snapshots so
 * transitions are measured within one session, and all tick fields use level game time.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.route.RouteManager;
import art.arcane.pepsied.save.ClientSaveManager;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class FabricReTraceClientRuntime {
   /**
    * True from the tick the key is first seen down until the tick it is seen up.
    */
   private static boolean currentlyPressed;
   /**
    * Holds -1 whenever no press is tracked.
    */
   private static long pressStartTick = -1L;
   private static boolean holdThresholdCrossed;
   /**
    * Game-time tick before which a new press is ignored; 0 lets the next press through at once.
    */
   private static long debounceUntilTick;
   /**
    * Set once the hold has cleared the route, so the release then does nothing more.
    */
   private static boolean actionConsumedForCurrentPress;
   /**
    * Captured at press start; the release unlocks if the lock was active either then or at
    * release.
    */
   private static boolean unlockRequestedForCurrentPress;
   private static boolean hadLevel;
   /**
    * Together with previousPlayerDimension, this is last tick's snapshot, compared by identity and
    * dimension key to spot respawns and dimension moves.
    */
   private static LocalPlayer previousPlayer;
   private static ResourceKey<Level> previousPlayerDimension;

   private FabricReTraceClientRuntime() {
   }

   public static void register() {
      ClientTickEvents.END_CLIENT_TICK.register(FabricReTraceClientRuntime::onClientTick);
      ClientTickEvents.END_CLIENT_TICK.register(minecraft -> ClientSaveManager.onClientTickEnd());
      ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> onClientLoggingIn());
      ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> onClientLoggingOut());
   }

   private static void onClientTick(Minecraft minecraft) {
      RouteManager routeManager = RouteManager.getInstance();
      // A level present last tick and gone now counts as an unload; this is checked before
      // hadLevel is overwritten below.
      if (hadLevel && minecraft.level == null) {
         RouteManager.onLevelUnload();
      }

      if (minecraft.level == null) {
         hadLevel = false;
         previousPlayer = null;
         previousPlayerDimension = null;
         // Without a level, any half-finished press is dropped so nothing fires on a later
         // release.
         resetPressState(routeManager);
      } else {
         hadLevel = true;

         LocalPlayer player = minecraft.player;
         if (player == null) {
            previousPlayer = null;
            previousPlayerDimension = null;
            resetPressState(routeManager);
         } else {
            // A new player instance or a dimension change means the player was respawned or moved
            ResourceKey<Level> currentDimension = player.level().dimension();
            // Both snapshots must exist, so the first tick after a join, when they were cleared,
            // does not count as a clone. The old dimension is passed along with the new player.
            if (previousPlayer != null && previousPlayerDimension != null && (player != previousPlayer || !currentDimension.equals(previousPlayerDimension))) {
               RouteManager.onClientPlayerClone(previousPlayerDimension, player);
            }

            previousPlayer = player;
            previousPlayerDimension = currentDimension;
            long currentTick = minecraft.level.getGameTime();
            // With the ignore option on and any screen open, recording, solving and key handling
            // all pause, and the press is reset.
            if (!FabricReTraceClientConfig.ignoreWhileScreenOpen() || minecraft.screen == null) {
               routeManager.tickRecording();
               routeManager.tickSolve();
               boolean keyDown = FabricReTraceKeyBindings.TOGGLE_PATHING.isDown();
               if (!currentlyPressed && keyDown) {
                  // A press during debounce returns from the whole tick; recording and solving
                  // have already run. currentlyPressed stays false, so the key is checked again
                  // next tick.
                  if (currentTick < debounceUntilTick) {
                     return;
                  }

                  currentlyPressed = true;
                  pressStartTick = currentTick;
                  holdThresholdCrossed = false;
                  actionConsumedForCurrentPress = false;
                  unlockRequestedForCurrentPress = routeManager.isTeleportGapGuideLockActive();
                  // Full opacity at press start; the fade begins only once the hold passes a third
                  // of the threshold.
                  routeManager.setHoldToClearVisualFadeAlpha(1.0F);
               } else if (currentlyPressed && keyDown) {
                  long heldTicks = currentTick - pressStartTick;
                  routeManager.setHoldToClearVisualFadeAlpha(computeHoldClearFadeAlpha(heldTicks));
                  // holdThresholdCrossed makes the clear fire once per hold, not on every tick
                  // after the threshold.
                  if (!holdThresholdCrossed && heldTicks >= FabricReTraceClientConfig.holdDurationTicks()) {
                     holdThresholdCrossed = true;
                     actionConsumedForCurrentPress = true;
                     Component feedback = routeManager.clearRoute();
                     sendActionBar(player, feedback);
                  }
               } else if (currentlyPressed) {
                  // A release before the threshold runs the tap action; a hold that already
                  // cleared the route skips it.
                  if (!actionConsumedForCurrentPress) {
                     Component feedback;
                     if (!unlockRequestedForCurrentPress && !routeManager.isTeleportGapGuideLockActive()) {
                        if (FabricReTraceClientConfig.routingSimpleModeEnabled()) {
                           feedback = routeManager.toggleSimpleModeSilentRecording();
                        } else {
                           feedback = routeManager.isActive() ? routeManager.toggleMarkers() : routeManager.setDestinationHere();
                        }
                     } else {
                        feedback = routeManager.unlockTeleportGapGuideLock();
                     }

                     sendActionBar(player, feedback);
                  }

                  currentlyPressed = false;
                  pressStartTick = -1L;
                  holdThresholdCrossed = false;
                  actionConsumedForCurrentPress = false;
                  unlockRequestedForCurrentPress = false;
                  // Release opens the debounce window: release at tick 500 with 4 debounce ticks
                  // blocks presses until tick 504.
                  debounceUntilTick = currentTick + FabricReTraceClientConfig.keyDebounceTicks();
                  routeManager.setHoldToClearVisualFadeAlpha(1.0F);
               }
            } else {
               resetPressState(routeManager);
            }
         }
      }
   }

   /**
    * Clearing the snapshots keeps a join from looking like a player clone. Press state is left
    * untouched here. The debounce deadline is dropped, as it was set in the last world's game
    * time.
    */
   private static void onClientLoggingIn() {
      ClientSaveManager.onClientLoggingIn();
      debounceUntilTick = 0L;
      hadLevel = false;
      previousPlayer = null;
      previousPlayerDimension = null;
   }

   private static void onClientLoggingOut() {
      // Unlike the join handler, this also tells RouteManager, after the save manager, and resets
      // press state.
      ClientSaveManager.onClientLoggingOut();
      RouteManager.onClientLoggingOut();
      hadLevel = false;
      previousPlayer = null;
      previousPlayerDimension = null;
      resetPressState(RouteManager.getInstance());
   }

   private static void sendActionBar(LocalPlayer player, Component message) {
      player.sendOverlayMessage(message);
   }

   // Fully opaque for the first third of the hold, then fades linearly to zero at the hold threshold
   private static float computeHoldClearFadeAlpha(long heldTicks) {
      // Clamped to at least 1 so a zero or negative setting cannot divide by zero; negative held
      // ticks count as 0.
      int holdDurationTicks = Math.max(1, FabricReTraceClientConfig.holdDurationTicks());
      double held = Math.max(0.0, heldTicks);
      double fadeStart = holdDurationTicks / 3.0;
      if (held <= fadeStart) {
         return 1.0F;
      } else if (held >= holdDurationTicks) {
         return 0.0F;
      } else {
         double fadeDuration = Math.max(1.0, holdDurationTicks - fadeStart);
         // Example with 30 hold ticks: the fade starts at 10, so at 20 held ticks progress is
         // 10/20 and alpha is 0.5; at 30 or more it is 0.
         double progress = (held - fadeStart) / fadeDuration;
         return (float)Math.max(0.0, Math.min(1.0, 1.0 - progress));
      }
   }

   /**
    * Clears only the press fields and leaves debounceUntilTick as it is.
    */
   private static void resetPressState(RouteManager routeManager) {
      currentlyPressed = false;
      pressStartTick = -1L;
      holdThresholdCrossed = false;
      actionConsumedForCurrentPress = false;
      unlockRequestedForCurrentPress = false;
      if (routeManager != null) {
         routeManager.setHoldToClearVisualFadeAlpha(1.0F);
      }
   }
}
