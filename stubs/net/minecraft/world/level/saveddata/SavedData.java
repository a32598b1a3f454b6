// Stand-in for Minecraft's SavedData: data saved in a level's data folder when marked dirty.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

public abstract class SavedData {
	private static final Logger LOGGER = LogManager.getLogger();
	private boolean dirty;

	public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

	public void setDirty() {
		this.setDirty(true);
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	/** Writes {data: ..., DataVersion} gzip-compressed and clears the dirty flag. */
	public void save(Path file, HolderLookup.Provider registries) {
		if (!this.isDirty()) return;
		CompoundTag root = new CompoundTag();
		root.put("data", this.save(new CompoundTag(), registries));
		root.putInt("DataVersion", ChunkSerializer.DATA_VERSION);
		try {
			Files.createDirectories(file.getParent());
			NbtIo.writeCompressed(root, file);
		} catch (IOException e) {
			LOGGER.error("Could not save data {}", this, e);
		}
		this.setDirty(false);
	}

	public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, DataFixTypes type) {
	}
}
