// Stand-in for Mojang's Window: a fixed 854 by 480 window at GUI scale 2.
package com.mojang.blaze3d.platform;

public final class Window {
    public int getGuiScaledWidth() {
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
    }
}
