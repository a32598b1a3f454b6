// Stand-in for Minecraft's FastColor: packing and unpacking 8-bit colour channels.
package net.minecraft.util;

public class FastColor {
	public static class ARGB32 {
		public static int alpha(int color) {
			return color >>> 24;
		}

		public static int red(int color) {
			return color >> 16 & 255;
		}

		public static int green(int color) {
			return color >> 8 & 255;
		}

		public static int blue(int color) {
			return color & 255;
		}

		public static int color(int alpha, int red, int green, int blue) {
			return alpha << 24 | red << 16 | green << 8 | blue;
		}

		public static int color(int red, int green, int blue) {
			return color(255, red, green, blue);
		}

		public static int multiply(int first, int second) {
			return color(alpha(first) * alpha(second) / 255, red(first) * red(second) / 255, green(first) * green(second) / 255, blue(first) * blue(second) / 255);
		}

		public static int lerp(float delta, int from, int to) {
			return color(Mth.lerpInt(delta, alpha(from), alpha(to)), Mth.lerpInt(delta, red(from), red(to)), Mth.lerpInt(delta, green(from), green(to)), Mth.lerpInt(delta, blue(from), blue(to)));
		}
	}

	public static class ABGR32 {
		public static int alpha(int color) {
			return color >>> 24;
		}

		public static int red(int color) {
			return color & 255;
		}

		public static int green(int color) {
			return color >> 8 & 255;
		}

		public static int blue(int color) {
			return color >> 16 & 255;
		}

		public static int color(int alpha, int blue, int green, int red) {
			return alpha << 24 | blue << 16 | green << 8 | red;
		}
	}
}
