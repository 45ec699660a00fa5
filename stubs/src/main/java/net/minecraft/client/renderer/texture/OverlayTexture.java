// Stand-in for the game's OverlayTexture: the value for "no hurt or white flash overlay".
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {
    }
}
