/*
 * Supplies the mod's config screen: create builds a generated screen over a catalog read once from
 * FabricReTraceClientConfig, and open sets that screen as current, passing parent along.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.client.config.ReTraceGeneratedConfigScreen;
import art.arcane.pepsied.config.screen.ReTraceConfigCatalog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class FabricReTraceConfigScreenBridge {
   private static final ReTraceConfigCatalog CATALOG = ReTraceConfigCatalog.forClass(FabricReTraceClientConfig.class);

   private FabricReTraceConfigScreenBridge() {
   }

   public static Screen create(Screen parent) {
      return new ReTraceGeneratedConfigScreen(parent, CATALOG);
   }

   public static void open(Screen parent) {
      Minecraft.getInstance().setScreen(create(parent));
   }
}
