// Stand-in for the game's TagKey: a named group of fluids or blocks.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey(Identifier location) {
}
