/*
 * Tracks one client-side destination: whether it is active, its dimension and block position,
 * whether it is visible, whether recording is on, the guidance mode and the nearest route node id.
 * clear is the single reset point, and both the constructor and loadFromTag call it first.
 * setDestination activates the state, updateModeFromRouteAvailability switches between routed and
 * beacon-only guidance, and toTag and loadFromTag persist the fields to an NBT CompoundTag through
 * the MinecraftCompat helpers.
 */
package art.arcane.pepsied.client;

import art.arcane.pepsied.util.MinecraftCompat;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DestinationState {
    /**
     * The sentinel for "no nearest node". clear and setDestination both set it, and loadFromTag
     * falls back to it when the tag lacks the field.
     */
    public static final int NO_NODE_ID = -1;

    private boolean active;
    private ResourceKey<Level> dimensionId;
    private BlockPos destinationPos;
    private boolean visible;
    private boolean recordingEnabled;
    private Mode mode;
    private int nearestNodeId;

    public DestinationState() {
        clear();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * This returns false while the state is inactive, even if the stored dimension matches. A null
     * argument also gives false, because the stored dimension is non-null at that point.
     */
    public boolean isSameDimension(ResourceKey<Level> currentDim) {
        return this.active && this.dimensionId != null && Objects.equals(this.dimensionId, currentDim);
    }

    /**
     * The mode is reset to BEACON_ONLY rather than null, so a cleared state still reports a
     * concrete mode.
     */
    public void clear() {
        this.active = false;
        this.dimensionId = null;
        this.destinationPos = null;
        this.visible = false;
        this.recordingEnabled = false;
        this.mode = Mode.BEACON_ONLY;
        this.nearestNodeId = NO_NODE_ID;
    }

    /**
     * This reads no fields of this object. A null world or position returns false before the
     * level's own bounds check runs.
     */
    public boolean isValidDestination(Level world, BlockPos destination) {
        return world != null && destination != null && world.isInWorldBounds(destination);
    }

    /**
     * A null argument throws NullPointerException with the argument name as its message. The
     * nearest node is reset and the mode is set to beacon-only because no route to the new target
     * is known yet.
     */
    public void setDestination(ResourceKey<Level> dimensionId, BlockPos destinationPos) {
        this.active = true;
        this.dimensionId = Objects.requireNonNull(dimensionId, "dimensionId");
        this.destinationPos = Objects.requireNonNull(destinationPos, "destinationPos");
        this.visible = true;
        this.recordingEnabled = true;
        this.mode = Mode.BEACON_ONLY;
        this.nearestNodeId = NO_NODE_ID;
    }

    public void updateModeFromRouteAvailability(boolean hasRoute) {
        this.mode = hasRoute ? Mode.RECORDED_ROUTE : Mode.BEACON_ONLY;
    }

    public ResourceKey<Level> getDimensionId() {
        return dimensionId;
    }

    public BlockPos getDestinationPos() {
        return destinationPos;
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Mode getMode() {
        return mode;
    }

    public int getNearestNodeId() {
        return nearestNodeId;
    }

    public void setNearestNodeId(int nearestNodeId) {
        this.nearestNodeId = nearestNodeId;
    }

    /**
     * The dimension and coordinates are written only when non-null, so a cleared state saves just
     * the flags, the mode and the nearest node id. The mode is stored by its enum constant name.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("active", active);
        if (dimensionId != null) {
            tag.putString("dimension", MinecraftCompat.keyLocationString(dimensionId));
        }
        if (destinationPos != null) {
            tag.putInt("x", destinationPos.getX());
            tag.putInt("y", destinationPos.getY());
            tag.putInt("z", destinationPos.getZ());
        }
        tag.putBoolean("visible", visible);
        tag.putBoolean("recordingEnabled", recordingEnabled);
        tag.putString("mode", mode.name());
        tag.putInt("nearestNodeId", nearestNodeId);
        return tag;
    }

    /**
     * Because the method clears first, every early return leaves an inactive, cleared state.
     * Loading needs the active flag set to true, a dimension that MinecraftCompat resolves to a
     * non-null key, and all three coordinate keys.
     */
    public void loadFromTag(CompoundTag tag) {
        clear();
        if (tag == null || !MinecraftCompat.getBoolean(tag, "active", false)) {
            return;
        }

        ResourceKey<Level> loadedDimensionId = MinecraftCompat.createResourceKey(
                Registries.DIMENSION,
                MinecraftCompat.getString(tag, "dimension")
        );
        if (loadedDimensionId == null || !tag.contains("x") || !tag.contains("y") || !tag.contains("z")) {
            return;
        }

        this.active = true;
        this.dimensionId = loadedDimensionId;
        // The presence of x, y and z was checked above.
        this.destinationPos = new BlockPos(
                MinecraftCompat.getInt(tag, "x", 0),
                MinecraftCompat.getInt(tag, "y", 0),
                MinecraftCompat.getInt(tag, "z", 0)
        );
        this.visible = MinecraftCompat.getBoolean(tag, "visible", false);
        this.recordingEnabled = MinecraftCompat.getBoolean(tag, "recordingEnabled", false);
        this.nearestNodeId = MinecraftCompat.getInt(tag, "nearestNodeId", NO_NODE_ID);

        // If the stored name matches no constant of Mode, valueOf throws IllegalArgumentException
        // and the mode falls back to BEACON_ONLY.
        String modeName = MinecraftCompat.getString(tag, "mode");
        try {
            this.mode = Mode.valueOf(modeName);
        } catch (IllegalArgumentException ignored) {
            this.mode = Mode.BEACON_ONLY;
        }
    }

    /**
     * updateModeFromRouteAvailability picks RECORDED_ROUTE when a route exists and BEACON_ONLY
     * otherwise. The constant names are what toTag saves.
     */
    public enum Mode {
        RECORDED_ROUTE,
        BEACON_ONLY
    }
}
