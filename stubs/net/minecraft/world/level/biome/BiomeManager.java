// Stand-in for Minecraft's BiomeManager: hashes the world seed before it is given to clients.
package net.minecraft.world.level.biome;

import com.google.common.hash.Hashing;

public class BiomeManager {
	public static long obfuscateSeed(long seed) {
		return Hashing.sha256().hashLong(seed).asLong();
	}
}
