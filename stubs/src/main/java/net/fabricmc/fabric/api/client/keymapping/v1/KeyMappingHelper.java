// Stand-in for Fabric API's KeyMappingHelper: keeps the registered key mappings, which the host
// presses and releases.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        MAPPINGS.add(keyMapping);
        return keyMapping;
    }

    public static List<KeyMapping> registeredMappings() {
        return MAPPINGS;
    }
}
