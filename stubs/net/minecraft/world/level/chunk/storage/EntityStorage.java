// Stand-in for Minecraft's EntityStorage: the saved entities of each chunk, in the dimension's entities folder.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class EntityStorage implements AutoCloseable {
	private final SimpleRegionStorage simpleRegionStorage;
	private final Level level;

	public EntityStorage(SimpleRegionStorage storage, Level level) {
		this.simpleRegionStorage = storage;
		this.level = level;
	}

	/** The entities saved for the chunk (created, not yet added to the level). */
	public CompletableFuture<List<Entity>> loadEntities(ChunkPos pos) {
		return this.simpleRegionStorage.read(pos).thenApply(tag -> tag.map(data -> {
			ListTag list = data.getList("Entities", Tag.TAG_COMPOUND);
			return EntityType.loadEntitiesRecursive(list, this.level).toList();
		}).orElse(List.of()));
	}

	/** Writes the chunk's entities; no entities removes the chunk's entry. */
	public void storeEntities(ChunkPos pos, List<Entity> entities) {
		ListTag list = new ListTag();
		for (Entity entity : entities) {
			CompoundTag tag = new CompoundTag();
			if (entity.save(tag)) list.add(tag);
		}
		if (list.isEmpty()) {
			this.simpleRegionStorage.write(pos, null);
			return;
		}
		CompoundTag tag = new CompoundTag();
		tag.putInt("DataVersion", ChunkSerializer.DATA_VERSION);
		tag.put("Position", new IntArrayTag(new int[] {pos.x, pos.z}));
		tag.put("Entities", list);
		this.simpleRegionStorage.write(pos, tag);
	}

	public void flush(boolean sync) {
		this.simpleRegionStorage.synchronize(sync).join();
	}

	@Override
	public void close() throws IOException {
		this.simpleRegionStorage.close();
	}
}
