// Stand-in for the game's Mth: the math helpers that the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static double square(double value) {
        return value * value;
    }

    /**
     * Wraps an angle into -180 (exclusive) to 180 (inclusive) degrees.
     */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    public static float sin(float radians) {
        // This stub computes the exact sine, while the game's Mth.sin reads a 65536-entry lookup
        // table, so its results differ slightly.
        return (float) Math.sin(radians);
    }

    /**
     * Hue, saturation and value from 0 to 1, packed as 0xRRGGBB.
     */
    public static int hsvToRgb(float hue, float saturation, float value) {
        float scaledHue = (hue - (float) Math.floor(hue)) * 6.0F;
        int sector = (int) scaledHue % 6;
        float fraction = scaledHue - (int) scaledHue;
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - fraction * saturation);
        float t = value * (1.0F - (1.0F - fraction) * saturation);
        float[] rgb = switch (sector) {
            case 0 -> new float[]{value, t, p};
            case 1 -> new float[]{q, value, p};
            case 2 -> new float[]{p, value, t};
            case 3 -> new float[]{p, q, value};
            case 4 -> new float[]{t, p, value};
            default -> new float[]{value, p, q};
        };
        return clamp((int) (rgb[0] * 255.0F), 0, 255) << 16 | clamp((int) (rgb[1] * 255.0F), 0, 255) << 8 | clamp((int) (rgb[2] * 255.0F), 0, 255);
    }
}
