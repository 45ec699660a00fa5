/*
 * Declares the one key for toggling pathing, bound to H by default under its own key category.
 * register() hands it to Fabric's key binding helper.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.ReTraceConstants;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public final class FabricReTraceKeyBindings {
    private static final KeyMapping.Category RETRACE_CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("retrace", "retrace"));

    public static final KeyMapping TOGGLE_PATHING = new KeyMapping(
            ReTraceConstants.KEY_NAME_TRANSLATION_KEY,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            RETRACE_CATEGORY
    );

    private FabricReTraceKeyBindings() {
    }

    /**
     * Call this once during client start-up. TOGGLE_PATHING is already built when the class loads,
     * so this step only lets Fabric list and poll it.
     */
    public static void register() {
        KeyBindingHelper.registerKeyBinding(TOGGLE_PATHING);
    }
}
