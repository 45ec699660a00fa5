// Stand-in for the game's Level: a flat world of one dimension. Blocks below the ground height
// are solid, the air above is empty, there is no water. Bounds are the overworld's: y from -64 up
// to 320, x and z within 30,000,000 of 0. Chunks are loaded only near the player.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "the_end"));
    private static final int LOADED_CHUNK_RADIUS = 8;

    private final ResourceKey<Level> dimension;
    private final int groundY;
    private long gameTime;
    private int centerChunkX;
    private int centerChunkZ;

    /**
     * Blocks at y below groundY are solid.
     */
    public Level(ResourceKey<Level> dimension, int groundY) {
        this.dimension = dimension;
        this.groundY = groundY;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= -64 && pos.getY() < 320
            && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    public void setLoadedCenter(BlockPos pos) {
        centerChunkX = SectionPos.blockToSectionCoord(pos.getX());
        centerChunkZ = SectionPos.blockToSectionCoord(pos.getZ());
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return Math.abs(chunkX - centerChunkX) <= LOADED_CHUNK_RADIUS && Math.abs(chunkZ - centerChunkZ) <= LOADED_CHUNK_RADIUS;
    }

    public BlockState getBlockState(BlockPos pos) {
        return pos.getY() < groundY ? BlockState.STONE : BlockState.AIR;
    }

    public FluidState getFluidState(BlockPos pos) {
        return FluidState.EMPTY;
    }
}
