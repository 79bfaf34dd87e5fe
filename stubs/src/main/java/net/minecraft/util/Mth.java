// Stand-in for the host game: small maths helpers.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = (float) (Math.PI * 2);

    private Mth() {}

    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }
    public static float clamp(float value, float min, float max) { return value < min ? min : Math.min(value, max); }
    public static double clamp(double value, double min, double max) { return value < min ? min : Math.min(value, max); }
    public static int floor(double value) { return (int) Math.floor(value); }
    /**
     * The game takes sin and cos from a table, so its values differ slightly from these exact
     * ones.
     */
    public static float sin(float value) { return (float) Math.sin(value); }
    public static float cos(float value) { return (float) Math.cos(value); }
    public static float sqrt(float value) { return (float) Math.sqrt(value); }
    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }

    /** Interpolates angles in degrees the short way round. */
    public static float rotLerp(float delta, float start, float end) {
        float difference = (end - start) % 360.0F;
        if (difference >= 180.0F) difference -= 360.0F;
        if (difference < -180.0F) difference += 360.0F;
        return start + delta * difference;
    }
}
