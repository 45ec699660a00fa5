// Stand-in for the game's MultiBufferSource: draws nothing. Its vertex consumers count the
// vertices they take per render type, and ending a batch prints "render <type>: <n> vertices".
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    final class BufferSource implements MultiBufferSource {
        private final Map<RenderType, CountingConsumer> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return buffers.computeIfAbsent(renderType, ignored -> new CountingConsumer());
        }

        public void endBatch(RenderType renderType) {
            // Removing the counter means the next getBuffer for this type starts again from zero,
            // and a batch with no vertices prints nothing.
            CountingConsumer consumer = buffers.remove(renderType);
            if (consumer != null && consumer.vertices > 0) {
                System.out.println("render " + renderType + ": " + consumer.vertices + " vertices");
            }
        }
    }

    /**
     * Only addVertex has any effect. Every setter ignores its arguments, whereas the game's
     * buffers store each vertex's colour, texture coordinates, light and normal.
     */
    final class CountingConsumer implements VertexConsumer {
        private int vertices;

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(float red, float green, float blue, float alpha) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int blockLight, int skyLight) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}
