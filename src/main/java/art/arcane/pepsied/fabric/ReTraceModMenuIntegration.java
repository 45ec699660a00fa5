/*
 * Exposes the config screen to Mod Menu by passing FabricReTraceConfigScreenBridge::create as the
 * screen factory.
 */
package art.arcane.pepsied.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class ReTraceModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return FabricReTraceConfigScreenBridge::create;
    }
}
