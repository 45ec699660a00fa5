/*
 * Adapts callbacks written against this interface to the HUD element registry. Each register call
 * attaches a new element after the vanilla misc overlays. At render time the element wraps its
 * extractor in a fresh GuiGraphics before it calls the callback.
 */
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface HudRenderCallback {
    Registration EVENT = new Registration();

    void onHudRender(GuiGraphics graphics, DeltaTracker deltaTracker);

    final class Registration {
        /**
         * This counter is shared by every registration so that each element gets a distinct id.
         * incrementAndGet runs before the value is used, so the first suffix is 1.
         */
        private static final AtomicInteger NEXT_ID = new AtomicInteger();

        public void register(HudRenderCallback callback) {
            Identifier id = Identifier.fromNamespaceAndPath(
                    "retrace",
                    "hud_compat_" + NEXT_ID.incrementAndGet());
            HudElementRegistry.attachElementAfter(
                    VanillaHudElements.MISC_OVERLAYS,
                    id,
                    (extractor, deltaTracker) -> callback.onHudRender(new GuiGraphics(extractor), deltaTracker));
        }
    }
}
