/*
 * Checks that DimensionCoordinateMapper divides x and z by 8 going into the nether and multiplies
 * them by 8 coming out, with y unchanged. Every other pair of dimensions, the same dimension, or a
 * null source leaves the coordinates as they are. A null position maps to null.
 */
package art.arcane.pepsied.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class DimensionCoordinateMapperTest {
    @Test
    void netherScalesHorizontalCoordinatesByEight() {
        // Block coordinates round down: 100 / 8 = 12.5 gives 12, and -1 / 8 = -0.125 gives -1.
        assertEquals(new BlockPos(12, 70, -1), DimensionCoordinateMapper.mapBlockPosToDimension(new BlockPos(100, 70, -1), Level.OVERWORLD, Level.NETHER));
        // Rounding goes toward negative infinity: -9 / 8 gives -2 and -100 / 8 gives -13.
        assertEquals(new BlockPos(-2, 70, -13), DimensionCoordinateMapper.mapBlockPosToDimension(new BlockPos(-9, 70, -100), Level.OVERWORLD, Level.NETHER));
        // 12 * 8 = 96 and -1 * 8 = -8.
        assertEquals(new BlockPos(96, 30, -8), DimensionCoordinateMapper.mapBlockPosToDimension(new BlockPos(12, 30, -1), Level.NETHER, Level.OVERWORLD));
        // Vec3 values are not rounded: 10 / 8 = 1.25 and -4 / 8 = -0.5.
        Vec3 mapped = DimensionCoordinateMapper.mapVec3ToDimension(new Vec3(10.0D, 64.5D, -4.0D), Level.OVERWORLD, Level.NETHER);
        assertEquals(1.25D, mapped.x);
        assertEquals(64.5D, mapped.y);
        assertEquals(-0.5D, mapped.z);
    }

    @Test
    void otherPairsKeepCoordinates() {
        BlockPos pos = new BlockPos(100, 64, -100);
        assertEquals(pos, DimensionCoordinateMapper.mapBlockPosToDimension(pos, Level.OVERWORLD, Level.END));
        assertEquals(pos, DimensionCoordinateMapper.mapBlockPosToDimension(pos, Level.NETHER, Level.NETHER));
        // An unknown (null) source dimension leaves the position unchanged.
        assertEquals(pos, DimensionCoordinateMapper.mapBlockPosToDimension(pos, null, Level.NETHER));
        Vec3 vec = new Vec3(8.0D, 64.0D, 8.0D);
        assertEquals(vec, DimensionCoordinateMapper.mapVec3ToDimension(vec, Level.END, Level.NETHER));
        assertNull(DimensionCoordinateMapper.mapBlockPosToDimension(null, Level.OVERWORLD, Level.NETHER));
    }
}
