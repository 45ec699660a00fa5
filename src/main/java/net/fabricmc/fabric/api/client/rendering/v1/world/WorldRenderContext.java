/*
 * Gives world render handlers their PoseStack through a single accessor.
 */
package net.fabricmc.fabric.api.client.rendering.v1.world;

import com.mojang.blaze3d.vertex.PoseStack;

@FunctionalInterface
public interface WorldRenderContext {
    PoseStack matrices();
}
