// Stand-in for Minecraft's LevelStorageSource: the saves folder and access to one world folder in it.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class LevelStorageSource {
	private final Path baseDir;

	public LevelStorageSource(Path baseDir) {
		this.baseDir = baseDir;
	}

	public static LevelStorageSource createDefault(Path savesDir) {
		return new LevelStorageSource(savesDir);
	}

	public LevelStorageAccess createAccess(String levelId) throws IOException {
		Path folder = this.baseDir.resolve(levelId);
		Files.createDirectories(folder);
		return new LevelStorageAccess(levelId, folder);
	}

	public Path getBaseDir() {
		return this.baseDir;
	}

	public class LevelStorageAccess implements AutoCloseable {
		private final String levelId;
		private final Path levelDirectory;

		LevelStorageAccess(String levelId, Path levelDirectory) {
			this.levelId = levelId;
			this.levelDirectory = levelDirectory;
		}

		public String getLevelId() {
			return this.levelId;
		}

		public Path getLevelPath(LevelResource resource) {
			return this.levelDirectory.resolve(resource.getId());
		}

		public Path getDimensionPath(ResourceKey<Level> dimension) {
			return DimensionType.getStorageFolder(dimension, this.levelDirectory);
		}

		/** Writes level.dat: the world's seed and clock, as the server saves them. */
		public void saveDataTag(RegistryAccess registries, WorldData worldData) {
			// Only the name, the two clocks and the seed are written, straight over level.dat,
			// where Minecraft writes the full level data and keeps the previous file.
			CompoundTag data = new CompoundTag();
			data.putString("LevelName", worldData.getLevelName());
			data.putLong("Time", worldData.overworldData().getGameTime());
			data.putLong("DayTime", worldData.overworldData().getDayTime());
			CompoundTag settings = new CompoundTag();
			settings.putLong("seed", worldData.worldGenOptions().seed());
			data.put("WorldGenSettings", settings);
			CompoundTag root = new CompoundTag();
			root.put("Data", data);
			try {
				NbtIo.writeCompressed(root, this.getLevelPath(LevelResource.LEVEL_DATA_FILE));
			} catch (IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
		}

		/**
		 * Empty here because no lock was taken on the world folder, while Minecraft's access
		 * releases its folder lock on close.
		 */
		@Override
		public void close() throws IOException {
		}
	}
}
