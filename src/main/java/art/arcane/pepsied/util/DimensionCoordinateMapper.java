/*
 * Converts block and vector positions between the overworld and the nether by scaling X and Z
 * while leaving Y unchanged, with both public methods sharing one scale lookup.
 */
package art.arcane.pepsied.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DimensionCoordinateMapper {
	private static final double NETHER_SCALE = 8.0D;
	private static final double OVERWORLD_TO_NETHER_SCALE = 0.125D;
	private static final double IDENTITY_SCALE = 1.0D;

	private DimensionCoordinateMapper() {
	}

	public static BlockPos mapBlockPosToDimension(BlockPos sourcePos, ResourceKey<Level> sourceDimension, ResourceKey<Level> targetDimension) {
		if (sourcePos == null) {
			return null;
		}

		double scale = resolveScale(sourceDimension, targetDimension);

		if (scale == IDENTITY_SCALE) {
			// Identity still returns an immutable position, even when the source was mutable.
			return sourcePos.immutable();
		}

		// Example, overworld (100, 64, -100) to nether: 12.5 floors to 12 and -12.5 floors to -13,
		// giving (12, 64, -13); the reverse direction multiplies by 8.
		int mappedX = Mth.floor(sourcePos.getX() * scale);
		int mappedZ = Mth.floor(sourcePos.getZ() * scale);

		return new BlockPos(mappedX, sourcePos.getY(), mappedZ);
	}

	public static Vec3 mapVec3ToDimension(Vec3 sourcePos, ResourceKey<Level> sourceDimension, ResourceKey<Level> targetDimension) {
		if (sourcePos == null) {
			return null;
		}

		double scale = resolveScale(sourceDimension, targetDimension);

		if (scale == IDENTITY_SCALE) {
			// Identity returns the input instance itself, with no copy.
			return sourcePos;
		}

		return new Vec3(sourcePos.x * scale, sourcePos.y, sourcePos.z * scale);
	}

	private static double resolveScale(ResourceKey<Level> sourceDimension, ResourceKey<Level> targetDimension) {
		// Null or equal dimensions, and any pair other than overworld and nether, scale by 1.0;
		// the pair checks compare keys by reference against the Level constants.
		if (sourceDimension == null || targetDimension == null || sourceDimension.equals(targetDimension)) {
			return IDENTITY_SCALE;
		}

		if (sourceDimension == Level.OVERWORLD && targetDimension == Level.NETHER) {
			return OVERWORLD_TO_NETHER_SCALE;
		}

		if (sourceDimension == Level.NETHER && targetDimension == Level.OVERWORLD) {
			return NETHER_SCALE;
		}

		return IDENTITY_SCALE;
	}
}
