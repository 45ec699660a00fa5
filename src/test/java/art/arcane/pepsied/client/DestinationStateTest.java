/*
 * Exercises DestinationState alone, with no host: saving to a CompoundTag and loading it back, the
 * fallbacks when tag values are unknown or missing, and the world bounds a destination must fit
 * in. Each test builds fresh states, so nothing is shared between tests.
 */
package art.arcane.pepsied.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class DestinationStateTest {
    @Test
    void tagRoundTripKeepsEverySetting() {
        DestinationState state = new DestinationState();
        state.setDestination(Level.NETHER, new BlockPos(-12, 40, 7));
        state.setVisible(false);
        // Passing true moves the mode to RECORDED_ROUTE, which the loaded copy must keep.
        state.updateModeFromRouteAvailability(true);
        state.setNearestNodeId(9);

        DestinationState loaded = new DestinationState();
        loaded.loadFromTag(state.toTag());
        assertTrue(loaded.isActive());
        assertEquals(Level.NETHER, loaded.getDimensionId());
        assertEquals(new BlockPos(-12, 40, 7), loaded.getDestinationPos());
        assertFalse(loaded.isVisible());
        assertTrue(loaded.isRecordingEnabled());
        assertEquals(DestinationState.Mode.RECORDED_ROUTE, loaded.getMode());
        assertEquals(9, loaded.getNearestNodeId());
        assertTrue(loaded.isSameDimension(Level.NETHER));
        assertFalse(loaded.isSameDimension(Level.OVERWORLD));

        // The cleared state's tag is then loaded into the already filled copy, which must reset it
        // rather than keep the old destination.
        state.clear();
        // With no destination no dimension counts as the same, not even null.
        assertFalse(state.isSameDimension(null));
        loaded.loadFromTag(state.toTag());
        assertFalse(loaded.isActive());
        assertNull(loaded.getDestinationPos());
    }

    @Test
    void incompleteOrUnknownTagValuesFallBack() {
        DestinationState state = new DestinationState();
        state.setDestination(Level.OVERWORLD, new BlockPos(1, 64, 2));
        CompoundTag tag = state.toTag();
        // An unknown mode name falls back to BEACON_ONLY while the destination stays active.
        tag.putString("mode", "FLYING");
        DestinationState loaded = new DestinationState();
        loaded.loadFromTag(tag);
        assertTrue(loaded.isActive());
        assertEquals(DestinationState.Mode.BEACON_ONLY, loaded.getMode());

        // A dimension string that is not a resource id makes the whole destination inactive,
        // though the rest of the tag is valid.
        tag.putString("dimension", "Not A Dimension");
        loaded.loadFromTag(tag);
        assertFalse(loaded.isActive());

        // A tag missing its z coordinate also loads as inactive instead of defaulting z.
        CompoundTag noZ = new CompoundTag();
        noZ.putBoolean("active", true);
        noZ.putString("dimension", "minecraft:overworld");
        noZ.putInt("x", 1);
        noZ.putInt("y", 64);
        loaded.loadFromTag(noZ);
        assertFalse(loaded.isActive());
    }

    @Test
    void destinationsMustLieInsideTheWorld() {
        DestinationState state = new DestinationState();
        ClientLevel level = new ClientLevel(Level.OVERWORLD, 64);
        // 29,999,999 is the last valid horizontal coordinate and 319 the top valid y here; a y of
        // 320 or a z of -30,000,000 is one step past the edge.
        assertTrue(state.isValidDestination(level, new BlockPos(29_999_999, 319, -64)));
        assertFalse(state.isValidDestination(level, new BlockPos(0, 320, 0)));
        assertFalse(state.isValidDestination(level, new BlockPos(0, 64, -30_000_000)));
        // Without a level no destination is valid.
        assertFalse(state.isValidDestination(null, new BlockPos(0, 64, 0)));
    }
}
