// Stand-in for the game's NbtAccounter: the read budget handed to NbtIo. The stand-in sets none.
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
