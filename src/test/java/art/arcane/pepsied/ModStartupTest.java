/*
 * Starts a fresh host session and checks, from the text the entrypoints printed and the registries
 * they filled, that startup logged both init lines, registered the toggle key and the tick,
 * connection, HUD and render hooks, wrote the client config file, and put /retrace into the
 * dispatcher.
 */
package art.arcane.pepsied;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;

import org.junit.jupiter.api.Test;

/**
 * Job 1: the loader's entrypoints start the mod and register its hooks.
 */
class ModStartupTest {
    @Test
    void entrypointsLogAndRegisterEveryHook() throws Exception {
        // The constructor starts the host and captures what start printed, so the test reads
        // startOutput instead of running a command.
        HostSession session = new HostSession();

        assertTrue(session.startOutput().contains("ReTrace Fabric bootstrap initialized."));
        assertTrue(session.startOutput().contains("ReTrace Fabric client runtime initialized."));
        assertTrue(KeyMappingHelper.registeredMappings().stream().anyMatch(key -> key.getName().equals("key.retrace.toggle_pathing")));
        assertFalse(ClientTickEvents.END_CLIENT_TICK.listeners().isEmpty());
        assertFalse(ClientPlayConnectionEvents.JOIN.listeners().isEmpty());
        assertFalse(ClientPlayConnectionEvents.DISCONNECT.listeners().isEmpty());
        // At least two HUD elements must be registered, not just one.
        assertTrue(HudElementRegistry.elements().size() > 1);
        assertFalse(LevelRenderEvents.END_MAIN.listeners().isEmpty());
        assertTrue(Files.exists(session.gameDir.resolve("config/retrace-client.json")));
        // /retrace is in the dispatcher that the registration event handed out.
        assertTrue(session.run("/retrace").contains("Usage: /retrace"));
        // Ticks with no world joined must print nothing at all.
        assertTrue(session.run("tick 3").isEmpty());
    }
}
