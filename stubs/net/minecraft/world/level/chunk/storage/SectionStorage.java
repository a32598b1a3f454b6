// Stand-in for Minecraft's SectionStorage: per-section data of a dimension (POI), loaded by chunk column from its
// region folder and written back when changed.
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.io.IOException;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

public class SectionStorage<R> implements AutoCloseable {
	private static final Logger LOGGER = LogManager.getLogger();
	private final SimpleRegionStorage simpleRegionStorage;
	private final Long2ObjectMap<Optional<R>> storage = new Long2ObjectOpenHashMap<>();
	private final LongLinkedOpenHashSet dirty = new LongLinkedOpenHashSet();
	private final Function<CompoundTag, R> reader;
	private final Function<R, CompoundTag> writer;
	private final Supplier<R> factory;
	protected final LevelHeightAccessor levelHeightAccessor;

	public SectionStorage(SimpleRegionStorage storage, Function<CompoundTag, R> reader, Function<R, CompoundTag> writer, Supplier<R> factory, LevelHeightAccessor heightAccessor) {
		this.simpleRegionStorage = storage;
		this.reader = reader;
		this.writer = writer;
		this.factory = factory;
		this.levelHeightAccessor = heightAccessor;
	}

	private Long2ObjectMap<Optional<R>> storage() {
		return this.storage;
	}

	protected Optional<R> get(long section) {
		return this.storage().get(section);
	}

	/** The section's data, loading its chunk column first when it is not known yet. */
	protected Optional<R> getOrLoad(long section) {
		Optional<R> value = this.get(section);
		if (value != null) return value;
		this.readColumn(new ChunkPos(SectionPos.x(section), SectionPos.z(section)));
		value = this.get(section);
		// A section still unknown after the read gives empty here, whereas Minecraft's
		// SectionStorage throws an IllegalStateException and returns empty without reading for
		// sections outside the height range.
		return value == null ? Optional.empty() : value;
	}

	protected R getOrCreate(long section) {
		Optional<R> value = this.getOrLoad(section);
		if (value.isPresent()) return value.get();
		// Creates data even for a section outside the level's height, whereas Minecraft's
		// SectionStorage throws an IllegalArgumentException for such a section.
		R created = this.factory.get();
		this.storage().put(section, Optional.of(created));
		this.setDirty(section);
		return created;
	}

	/** Reads every section of a column from disk (sections without data become empty). */
	public void readColumn(ChunkPos pos) {
		CompoundTag tag = null;
		try {
			tag = this.simpleRegionStorage.read(pos).join().orElse(null);
		} catch (Exception e) {
			LOGGER.error("Error reading chunk {} data from disk", pos, e);
		}
		CompoundTag sections = tag == null ? new CompoundTag() : tag.getCompound("Sections");
		Long2ObjectMap<Optional<R>> storage = this.storage();
		for (int y = this.levelHeightAccessor.getMinSection(); y < this.levelHeightAccessor.getMaxSection(); y++) {
			long key = SectionPos.asLong(pos.x, y, pos.z);
			if (storage.containsKey(key)) continue;
			String name = Integer.toString(y);
			storage.put(key, sections.contains(name, 10) ? Optional.ofNullable(this.reader.apply(sections.getCompound(name))) : Optional.empty());
		}
	}

	protected void setDirty(long section) {
		synchronized (this.dirty) {
			// Marks the section even when it holds no data, whereas Minecraft's SectionStorage
			// only logs a warning in that case.
			this.dirty.add(section);
		}
	}

	public boolean hasWork() {
		synchronized (this.dirty) {
			return !this.dirty.isEmpty();
		}
	}

	/** Writes the changed sections while there is time left. */
	public void tick(BooleanSupplier hasTimeLeft) {
		while (this.hasWork() && hasTimeLeft.getAsBoolean()) {
			long section;
			synchronized (this.dirty) {
				section = this.dirty.firstLong();
			}
			this.writeColumn(new ChunkPos(SectionPos.x(section), SectionPos.z(section)));
		}
	}

	/** Writes the column of the chunk now if any of its sections changed. */
	public void flush(ChunkPos pos) {
		boolean changed = false;
		synchronized (this.dirty) {
			for (int y = this.levelHeightAccessor.getMinSection(); y < this.levelHeightAccessor.getMaxSection(); y++) {
				changed |= this.dirty.contains(SectionPos.asLong(pos.x, y, pos.z));
			}
		}
		if (changed) this.writeColumn(pos);
	}

	private void writeColumn(ChunkPos pos) {
		CompoundTag sections = new CompoundTag();
		Long2ObjectMap<Optional<R>> storage = this.storage();
		for (int y = this.levelHeightAccessor.getMinSection(); y < this.levelHeightAccessor.getMaxSection(); y++) {
			long key = SectionPos.asLong(pos.x, y, pos.z);
			synchronized (this.dirty) {
				this.dirty.remove(key);
			}
			Optional<R> value = storage.get(key);
			if (value != null && value.isPresent()) sections.put(Integer.toString(y), this.writer.apply(value.get()));
		}
		CompoundTag tag = new CompoundTag();
		tag.put("Sections", sections);
		this.simpleRegionStorage.write(pos, sections.isEmpty() ? null : tag);
	}

	public void saveAll(boolean flush) {
		this.tick(() -> true);
		this.simpleRegionStorage.synchronize(flush).join();
	}

	@Override
	public void close() throws IOException {
		this.saveAll(true);
		this.simpleRegionStorage.close();
	}
}
