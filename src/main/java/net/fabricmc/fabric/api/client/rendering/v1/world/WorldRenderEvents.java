/*
 * Forwards each registered world render handler to the level render END_MAIN event as a new
 * listener.
 */
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;

public final class WorldRenderEvents {
    public static final EndMain END_MAIN = new EndMain();

    private WorldRenderEvents() {
    }

    public static final class EndMain {
        public void register(WorldRenderHandler handler) {
            // The bound reference context::poseStack serves as the WorldRenderContext, so each
            // matrices() call invokes poseStack() on that level context.
            LevelRenderEvents.END_MAIN.register(context -> handler.onRender(context::poseStack));
        }
    }

    @FunctionalInterface
    public interface WorldRenderHandler {
        void onRender(WorldRenderContext context);
    }
}
