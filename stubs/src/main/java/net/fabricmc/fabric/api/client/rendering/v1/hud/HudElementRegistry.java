// Stand-in for Fabric API's HudElementRegistry: the attached HUD elements in drawing order, the
// game's own MISC_OVERLAYS first. The host's HUD pass runs them.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<Identifier> ORDER = new ArrayList<>(List.of(VanillaHudElements.MISC_OVERLAYS));
    private static final List<HudElement> ELEMENTS = new ArrayList<>(List.of((extractor, deltaTracker) -> { }));

    private HudElementRegistry() {
    }

    public static synchronized void attachElementAfter(Identifier beforeId, Identifier id, HudElement element) {
        int index = ORDER.indexOf(beforeId);
        if (index < 0) {
            throw new IllegalArgumentException("No HUD element " + beforeId);
        }
        int position = index + 1;
        ORDER.add(position, id);
        ELEMENTS.add(position, element);
    }

    public static synchronized List<HudElement> elements() {
        return List.copyOf(ELEMENTS);
    }
}
