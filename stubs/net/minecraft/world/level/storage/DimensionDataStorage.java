// Stand-in for Minecraft's DimensionDataStorage: the saved data of one level, by name, in <dimension>/data/<name>.dat.
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
	private static final Logger LOGGER = LogManager.getLogger();
	private final Map<String, SavedData> cache = new LinkedHashMap<>();
	private final Path dataFolder;
	private final HolderLookup.Provider registries;

	public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
		this.dataFolder = dataFolder;
		this.registries = registries;
	}

	private Path getDataFile(String name) {
		return this.dataFolder.resolve(name + ".dat");
	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
		T data = this.get(factory, name);
		if (data != null) return data;
		data = factory.constructor().get();
		this.set(name, data);
		return data;
	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
		SavedData data = this.cache.get(name);
		if (data == null && !this.cache.containsKey(name)) {
			data = this.readSavedData(factory, name);
			this.cache.put(name, data);
		}
		return (T) data;
	}

	private <T extends SavedData> T readSavedData(SavedData.Factory<T> factory, String name) {
		Path file = this.getDataFile(name);
		if (!Files.exists(file)) return null;
		try {
			// The factory's DataFixTypes is never used here, so the tag under "data" is read as
			// stored, whereas Minecraft first upgrades it from its DataVersion.
			CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
			return factory.deserializer().apply(root.getCompound("data"), this.registries);
		} catch (Exception e) {
			LOGGER.error("Error loading saved data: {}", name, e);
			return null;
		}
	}

	public synchronized void set(String name, SavedData data) {
		this.cache.put(name, data);
	}

	public synchronized void save() {
		this.cache.forEach((name, data) -> {
			if (data != null) data.save(this.getDataFile(name), this.registries);
		});
	}
}
