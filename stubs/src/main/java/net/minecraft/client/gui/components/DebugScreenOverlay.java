// Stand-in for the game's debug overlay (F3), which stays closed.
package net.minecraft.client.gui.components;

public final class DebugScreenOverlay {
    public boolean showDebugScreen() {
        return false;
    }
}
