// Stand-in for Minecraft's Unit: the single no-information value.
package net.minecraft.util;

public enum Unit {
	INSTANCE
}
