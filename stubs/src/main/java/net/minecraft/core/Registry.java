// Stand-in for the game's Registry: only its type is used, to type registry keys.
package net.minecraft.core;

public interface Registry<T> {
}
