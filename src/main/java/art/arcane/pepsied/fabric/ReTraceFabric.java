/*
 * Common Fabric entry point that only logs a startup line. The client initializer in this package
 * reuses the package-visible LOGGER.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.ReTraceConstants;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReTraceFabric implements ModInitializer {
    static final Logger LOGGER = LoggerFactory.getLogger(ReTraceConstants.MOD_NAME);

    @Override
    public void onInitialize() {
        LOGGER.info("{} Fabric bootstrap initialized.", ReTraceConstants.MOD_NAME);
    }
}
