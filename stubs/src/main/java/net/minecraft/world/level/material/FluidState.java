// Stand-in for the game's FluidState: the fluid in a block, or none.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(TagKey fluid) {
    public static final FluidState EMPTY = new FluidState(null);

    public boolean is(TagKey tag) {
        return tag.equals(fluid);
    }
}
