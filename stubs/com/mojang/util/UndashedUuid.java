// Stand-in for Mojang's UndashedUuid: UUIDs written as 32 hex digits without dashes.
package com.mojang.util;

import java.util.UUID;

public class UndashedUuid {
	public static UUID fromString(String text) {
		if (text.length() != 32) throw new IllegalArgumentException("Invalid undashed UUID: " + text);
		return fromStringLenient(text);
	}

	/** Reads a UUID with or without dashes. */
	public static UUID fromStringLenient(String text) {
		String hex = text.replace("-", "");
		if (hex.length() != 32) throw new IllegalArgumentException("Invalid UUID: " + text);
		return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16), Long.parseUnsignedLong(hex.substring(16), 16));
	}

	public static String toString(UUID id) {
		return id.toString().replace("-", "");
	}
}
