// Stand-in for the game's CommonComponents: shared texts.
package net.minecraft.network.chat;

/**
 * Three shared texts built through the Component stub.
 */
public final class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");

    private CommonComponents() {
    }
}
