// Stand-in for Minecraft's WorldDataConfiguration: which data packs a world enables (the stand-in has only the built-in data).
package net.minecraft.world.level;

import java.util.List;

public record WorldDataConfiguration(List<String> enabledPacks, List<String> disabledPacks) {
	public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(List.of("vanilla"), List.of());
}
