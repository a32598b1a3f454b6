// Stand-in for Minecraft's StringUtil: the string helpers this mod calls.
package net.minecraft.util;

public class StringUtil {
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}
}
