/*
 * Holds one graph vertex: a non-negative id, a dimension key and a block position, all in final
 * fields. The block-centre coordinates are cached as doubles so distance checks read fields
 * directly. toTag writes the id, a dimension string and x/y/z ints. fromTag uses 0 for absent ints
 * and falls back to the overworld when the dimension key comes back null. Equality and hashing use
 * id, dimension and position.
 */
package art.arcane.pepsied.route;

import art.arcane.pepsied.util.MinecraftCompat;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RouteNode {
    private final int id;
    private final ResourceKey<Level> dimensionId;
    private final BlockPos position;
    private final Vec3 center;
    private final double centerX;
    private final double centerY;
    private final double centerZ;

    /**
     * Rejecting negative ids keeps NO_NODE_ID out of real nodes. Calling immutable() stops a
     * mutable BlockPos passed in from shifting the node later. The centre adds 0.5 on each axis,
     * so (10, 64, -3) becomes (10.5, 64.5, -2.5).
     */
    public RouteNode(int id, ResourceKey<Level> dimensionId, BlockPos position) {
        if (id < 0) {
            throw new IllegalArgumentException("Node id must be >= 0");
        }
        this.id = id;
        this.dimensionId = Objects.requireNonNull(dimensionId, "dimensionId");
        this.position = Objects.requireNonNull(position, "position").immutable();
        this.center = Vec3.atCenterOf(this.position);
        this.centerX = this.center.x;
        this.centerY = this.center.y;
        this.centerZ = this.center.z;
    }

    public int getId() {
        return this.id;
    }

    public ResourceKey<Level> getDimensionId() {
        return this.dimensionId;
    }

    public BlockPos getPosition() {
        return this.position;
    }

    public Vec3 getCenter() {
        return this.center;
    }

    public double distanceToSqr(Vec3 point) {
        double dx = point.x - this.centerX;
        double dy = point.y - this.centerY;
        double dz = point.z - this.centerZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Measures from the block centre of pos, so the same block gives 0 and a face-adjacent block
     * gives 1.
     */
    public double distanceToSqr(BlockPos pos) {
        double dx = pos.getX() + 0.5D - this.centerX;
        double dy = pos.getY() + 0.5D - this.centerY;
        double dz = pos.getZ() + 0.5D - this.centerZ;
        return dx * dx + dy * dy + dz * dz;
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("id", this.id);
        tag.putString("dimension", MinecraftCompat.keyLocationString(this.dimensionId));
        tag.putInt("x", this.position.getX());
        tag.putInt("y", this.position.getY());
        tag.putInt("z", this.position.getZ());
        return tag;
    }

    public static RouteNode fromTag(CompoundTag tag) {
        int id = MinecraftCompat.getInt(tag, "id", 0);
        ResourceKey<Level> dimensionId = MinecraftCompat.createResourceKey(Registries.DIMENSION, MinecraftCompat.getString(tag, "dimension"));
        if (dimensionId == null) {
            dimensionId = Level.OVERWORLD;
        }
        BlockPos position = new BlockPos(
            MinecraftCompat.getInt(tag, "x", 0),
            MinecraftCompat.getInt(tag, "y", 0),
            MinecraftCompat.getInt(tag, "z", 0)
        );

        return new RouteNode(id, dimensionId, position);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof RouteNode routeNode)) {
            return false;
        }

        return this.id == routeNode.id
            && Objects.equals(this.dimensionId, routeNode.dimensionId)
            && Objects.equals(this.position, routeNode.position);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.dimensionId, this.position);
    }
}
