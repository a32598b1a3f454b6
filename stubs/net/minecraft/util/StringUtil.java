// Stand-in for Minecraft's StringUtil: the string helpers this mod calls.
package net.minecraft.util;

public class StringUtil {
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isBlank(String value) {
		return value == null || value.isBlank();
	}

	public static String truncateStringIfNecessary(String value, int maxLength, boolean ellipsis) {
		if (value.length() <= maxLength) return value;
		return ellipsis && maxLength > 3 ? value.substring(0, maxLength - 3) + "..." : value.substring(0, maxLength);
	}
}
