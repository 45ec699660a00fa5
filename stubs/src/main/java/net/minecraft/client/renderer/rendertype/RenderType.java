// Stand-in for the game's RenderType: how a batch of vertices is drawn, named for the printout.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
    @Override
    public String toString() {
        return texture == null ? name : name + "(" + texture + ")";
    }
}
