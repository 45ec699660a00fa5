/*
 * Client entry point that wires the mod together in a fixed order: load settings, publish the
 * runtime config, then register key bindings, the tick runtime, the HUD, the world renderer and
 * the commands. Loading first means code that reads ReTraceConfig sees stored settings.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.ReTraceConstants;
import art.arcane.pepsied.config.ReTraceConfig;

import net.fabricmc.api.ClientModInitializer;

public final class ReTraceFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        FabricReTraceClientConfig.load();
        ReTraceConfig.setRuntimeConfig(FabricReTraceRuntimeConfig.INSTANCE);
        FabricReTraceKeyBindings.register();
        FabricReTraceClientRuntime.register();
        FabricReTraceHudOverlay.register();
        FabricReTraceWorldRenderer.register();
        FabricClientCommandRegistrar.register();
        ReTraceFabric.LOGGER.info("{} Fabric client runtime initialized.", ReTraceConstants.MOD_NAME);
    }
}
