/*
 * Immutable, directed, weighted link between two route node ids, optionally marked as a
 * discontinuity, which converts to and from NBT through toTag and fromTag. The constructor rejects
 * negative ids and weights that are zero, negative or not finite, so every instance, including one
 * rebuilt from a tag, holds a usable weight. Equality compares all four fields.
 */
package art.arcane.pepsied.route;

import art.arcane.pepsied.util.MinecraftCompat;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

public final class RouteEdge {

    private static final String TAG_FROM = "from";
    private static final String TAG_TO = "to";
    private static final String TAG_WEIGHT = "weight";
    private static final String TAG_DISCONTINUITY = "discontinuity";

    private final int fromNodeId;
    private final int toNodeId;
    private final double weight;
    private final boolean discontinuity;

    public RouteEdge(int fromNodeId, int toNodeId, double weight) {
        this(fromNodeId, toNodeId, weight, false);
    }

    /**
     * Validation runs before any field is set, so an invalid edge never exists. For example, a
     * weight of 0.0 or NaN throws, while ids 0 and 0 (a self-loop) pass.
     */
    public RouteEdge(int fromNodeId, int toNodeId, double weight, boolean discontinuity) {
        if (fromNodeId < 0 || toNodeId < 0) {
            throw new IllegalArgumentException("RouteEdge node ids must be >= 0");
        }

        if (Double.isNaN(weight) || Double.isInfinite(weight) || weight <= 0.0D) {
            throw new IllegalArgumentException("RouteEdge weight must be finite and > 0");
        }

        this.fromNodeId = fromNodeId;
        this.toNodeId = toNodeId;
        this.weight = weight;
        this.discontinuity = discontinuity;
    }

    public int getFromNodeId() {
        return fromNodeId;
    }

    public int getToNodeId() {
        return toNodeId;
    }

    public double getWeight() {
        return weight;
    }

    public boolean isDiscontinuity() {
        return discontinuity;
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(TAG_FROM, fromNodeId);
        tag.putInt(TAG_TO, toNodeId);
        tag.putDouble(TAG_WEIGHT, weight);
        // The flag is written only when true, so an ordinary edge's tag holds three entries;
        // fromTag reads a missing flag as false.
        if (discontinuity) {
            tag.putBoolean(TAG_DISCONTINUITY, true);
        }
        return tag;
    }

    /**
     * Missing keys fall back to node 0 and weight 1.0, so a tag without a weight still passes the
     * constructor. A stored weight of 0 or below throws IllegalArgumentException instead.
     */
    public static RouteEdge fromTag(CompoundTag tag) {
        return new RouteEdge(
                MinecraftCompat.getInt(tag, TAG_FROM, 0),
                MinecraftCompat.getInt(tag, TAG_TO, 0),
                MinecraftCompat.getDouble(tag, TAG_WEIGHT, 1.0D),
                tag.contains(TAG_DISCONTINUITY) && MinecraftCompat.getBoolean(tag, TAG_DISCONTINUITY, false)
        );
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RouteEdge routeEdge)) {
            return false;
        }
        return fromNodeId == routeEdge.fromNodeId
                && toNodeId == routeEdge.toNodeId
                && Double.compare(routeEdge.weight, weight) == 0
                && discontinuity == routeEdge.discontinuity;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fromNodeId, toNodeId, weight, discontinuity);
    }
}
