// Stand-in for Fabric API's FabricClientCommandSource: where a client command prints its chat
// feedback and errors. The host prints each as a line.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource {
    void sendFeedback(Component message);

    void sendError(Component message);
}
