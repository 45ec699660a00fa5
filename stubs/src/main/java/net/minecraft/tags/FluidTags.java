// Stand-in for the game's FluidTags.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/**
 * Holds only the water tag.
 */
public final class FluidTags {
    public static final TagKey WATER = new TagKey(Identifier.fromNamespaceAndPath("minecraft", "water"));

    private FluidTags() {
    }
}
