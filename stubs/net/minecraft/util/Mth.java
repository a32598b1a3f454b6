// Stand-in for Minecraft's Mth: the math helpers this mod calls.
package net.minecraft.util;

public class Mth {
	public static final float PI = (float) Math.PI;
	public static final float DEG_TO_RAD = PI / 180F;
	public static final float RAD_TO_DEG = 180F / PI;

	/**
	 * Exact Math.sin and Math.cos here, while Minecraft's Mth reads both from a lookup table, so
	 * results can differ slightly.
	 */
	public static float sin(float value) {
		return (float) Math.sin(value);
	}

	public static float cos(float value) {
		return (float) Math.cos(value);
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}

	public static int floor(float value) {
		int i = (int) value;
		return value < i ? i - 1 : i;
	}

	public static int floor(double value) {
		int i = (int) value;
		return value < i ? i - 1 : i;
	}

	public static int ceil(float value) {
		int i = (int) value;
		return value > i ? i + 1 : i;
	}

	public static int ceil(double value) {
		int i = (int) value;
		return value > i ? i + 1 : i;
	}

	public static int clamp(int value, int min, int max) {
		return Math.min(Math.max(value, min), max);
	}

	public static long clamp(long value, long min, long max) {
		return Math.min(Math.max(value, min), max);
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : Math.min(value, max);
	}

	public static double clamp(double value, double min, double max) {
		return value < min ? min : Math.min(value, max);
	}

	public static float lerp(float delta, float start, float end) {
		return start + delta * (end - start);
	}

	public static double lerp(double delta, double start, double end) {
		return start + delta * (end - start);
	}

	public static int lerpInt(float delta, int start, int end) {
		return start + floor(delta * (end - start));
	}

	public static float abs(float value) {
		return Math.abs(value);
	}

	public static int abs(int value) {
		return Math.abs(value);
	}

	public static int square(int value) {
		return value * value;
	}

	public static float square(float value) {
		return value * value;
	}

	public static double square(double value) {
		return value * value;
	}

	public static long square(long value) {
		return value * value;
	}

	/** The number of bits needed to store values below the given one (0 for 1 or less). */
	public static int ceillog2(int value) {
		return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1);
	}

	public static int color(float red, float green, float blue) {
		return color(floor(red * 255F), floor(green * 255F), floor(blue * 255F));
	}

	public static int color(int red, int green, int blue) {
		return (red << 8 | green) << 8 | blue;
	}
}
