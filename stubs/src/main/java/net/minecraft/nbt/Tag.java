// Stand-in for the game's NBT Tag: a compound or a list. Plain values live inside compounds.
package net.minecraft.nbt;

public interface Tag {
    /**
     * The NBT type id written before the tag in a file.
     */
    byte getId();
}
