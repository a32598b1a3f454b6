// Stand-in for Minecraft's PalettedContainer: a 16x16x16 (block states) or 4x4x4 (biomes) cube of values, stored as
// a palette and packed indices. Its codec reads and writes the saved chunk form {palette: [...], data: long[]}.
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.IdMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;

public class PalettedContainer<T> implements PalettedContainerRO<T> {
	/**
	 * The registry is never consulted in this stub, whereas Minecraft's container switches to the
	 * registry's global ids once a section holds more distinct values than its local palettes
	 * allow.
	 */
	private final IdMap<T> registry;
	private final Strategy strategy;
	private final List<T> palette = new ArrayList<>();
	private final Map<T, Integer> paletteIds = new IdentityHashMap<>();
	private SimpleBitStorage storage;

	public PalettedContainer(IdMap<T> registry, T value, Strategy strategy) {
		this.registry = registry;
		this.strategy = strategy;
		this.palette.add(value);
		this.paletteIds.put(value, 0);
		this.storage = new SimpleBitStorage(0, strategy.size());
	}

	private PalettedContainer(IdMap<T> registry, Strategy strategy, List<T> palette, SimpleBitStorage storage) {
		this.registry = registry;
		this.strategy = strategy;
		for (T value : palette) {
			this.paletteIds.putIfAbsent(value, this.palette.size());
			this.palette.add(value);
		}
		this.storage = storage;
	}

	/** Codec of a container that may be changed after reading. */
	public static <T> Codec<PalettedContainer<T>> codecRW(IdMap<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
		return new ContainerCodec<>(registry, codec, strategy, defaultValue);
	}

	/** Codec of a container that is only read (the stand-in reads both kinds the same way). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <T> Codec<PalettedContainerRO<T>> codecRO(IdMap<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
		return (Codec) new ContainerCodec<>(registry, codec, strategy, defaultValue);
	}

	private int index(int x, int y, int z) {
		return this.strategy.getIndex(x, y, z);
	}

	@Override
	public synchronized T get(int x, int y, int z) {
		return this.get(this.index(x, y, z));
	}

	public synchronized T get(int index) {
		return this.palette.get(this.storage.get(index));
	}

	/**
	 * Concurrent callers here wait on the object's lock, whereas Minecraft's container throws when
	 * two threads modify it at the same time.
	 */
	public synchronized T getAndSet(int x, int y, int z, T value) {
		int index = this.index(x, y, z);
		T old = this.get(index);
		this.storage.set(index, this.idFor(value));
		return old;
	}

	public synchronized void set(int x, int y, int z, T value) {
		this.storage.set(this.index(x, y, z), this.idFor(value));
	}

	/** The palette id of the value, growing the palette (and the bits per entry) when it is new. */
	private int idFor(T value) {
		Integer id = this.paletteIds.get(value);
		if (id != null) return id;
		int newId = this.palette.size();
		this.palette.add(value);
		this.paletteIds.put(value, newId);
		// Bits here are exactly ceillog2 of the palette size, so a second value widens the storage
		// from 0 to 1 bit, whereas Minecraft's block-state container goes straight to at least 4
		// bits.
		int bits = Mth.ceillog2(this.palette.size());
		if (bits > this.storage.getBits()) {
			SimpleBitStorage grown = new SimpleBitStorage(bits, this.strategy.size());
			for (int i = 0; i < this.strategy.size(); i++) grown.set(i, this.storage.get(i));
			this.storage = grown;
		}
		return newId;
	}

	@Override
	public synchronized void getAll(Consumer<T> consumer) {
		for (int i = 0; i < this.strategy.size(); i++) consumer.accept(this.palette.get(this.storage.get(i)));
	}

	@Override
	public synchronized boolean maybeHas(Predicate<T> predicate) {
		for (T value : this.palette) {
			if (predicate.test(value)) return true;
		}
		return false;
	}

	@Override
	public synchronized void count(CountConsumer<T> counter) {
		Int2IntOpenHashMap counts = new Int2IntOpenHashMap();
		this.storage.getAll(id -> counts.addTo(id, 1));
		counts.int2IntEntrySet().forEach(entry -> counter.accept(this.palette.get(entry.getIntKey()), entry.getIntValue()));
	}

	public synchronized PalettedContainer<T> copy() {
		return new PalettedContainer<>(this.registry, this.strategy, this.palette, (SimpleBitStorage) this.storage.copy());
	}

	@Override
	public PalettedContainer<T> recreate() {
		return new PalettedContainer<>(this.registry, this.palette.get(0), this.strategy);
	}

	/** The values actually used and each entry's index among them. */
	private synchronized Pair<List<T>, int[]> compact() {
		int size = this.strategy.size();
		int[] ids = new int[size];
		int[] counts = new int[this.palette.size()];
		for (int i = 0; i < size; i++) counts[ids[i] = this.storage.get(i)]++;
		int[] remap = new int[counts.length];
		List<T> used = new ArrayList<>();
		for (int id = 0; id < counts.length; id++) {
			if (counts[id] == 0) continue;
			remap[id] = used.size();
			used.add(this.palette.get(id));
		}
		for (int i = 0; i < size; i++) ids[i] = remap[ids[i]];
		return Pair.of(used, ids);
	}

	@FunctionalInterface
	public interface CountConsumer<T> {
		void accept(T value, int count);
	}

	public enum Strategy {
		SECTION_STATES(4, 4),
		SECTION_BIOMES(2, 1);

		private final int sizeBits;
		private final int minSerializedBits;

		Strategy(int sizeBits, int minSerializedBits) {
			this.sizeBits = sizeBits;
			this.minSerializedBits = minSerializedBits;
		}

		public int size() {
			return 1 << this.sizeBits * 3;
		}

		public int getIndex(int x, int y, int z) {
			int mask = (1 << this.sizeBits) - 1;
			return ((y & mask) << this.sizeBits | (z & mask)) << this.sizeBits | (x & mask);
		}

		int serializedBits(int paletteSize) {
			return paletteSize <= 1 ? 0 : Math.max(this.minSerializedBits, Mth.ceillog2(paletteSize));
		}
	}

	private record ContainerCodec<T>(IdMap<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) implements Codec<PalettedContainer<T>> {
		@Override
		public <F> DataResult<Pair<PalettedContainer<T>, F>> decode(DynamicOps<F> ops, F input) {
			if (!(input instanceof CompoundTag tag)) return DataResult.error(() -> "Not a compound: " + input);
			ListTag list = tag.getList("palette", tag.get("palette") instanceof ListTag palette ? palette.getElementType() : Tag.TAG_END);
			List<T> palette = new ArrayList<>();
			List<String> errors = new ArrayList<>();
			for (Tag entry : list) {
				DataResult<T> value = this.codec.parse(ops, (F) entry);
				T result = value.result().orElse(null);
				if (result == null) {
					value.error().ifPresent(errors::add);
					result = this.defaultValue;
				}
				palette.add(result);
			}
			if (palette.isEmpty()) return DataResult.error(() -> "Empty palette");
			int size = this.strategy.size();
			SimpleBitStorage storage;
			int bits = this.strategy.serializedBits(palette.size());
			if (bits == 0) {
				storage = new SimpleBitStorage(0, size);
			} else {
				long[] data = tag.getLongArray("data");
				try {
					storage = new SimpleBitStorage(bits, size, data.clone());
				} catch (SimpleBitStorage.InitializationException e) {
					return DataResult.error(() -> "Failed to read PalettedContainer: " + e.getMessage());
				}
				for (int i = 0; i < size; i++) {
					if (storage.get(i) >= palette.size()) {
						int index = i;
						return DataResult.error(() -> "Palette index " + storage.get(index) + " out of range at " + index);
					}
				}
			}
			PalettedContainer<T> container = new PalettedContainer<>(this.registry, this.strategy, palette, storage);
			if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors), Pair.of(container, ops.empty()));
			return DataResult.success(Pair.of(container, ops.empty()));
		}

		@Override
		@SuppressWarnings("unchecked")
		public <F> DataResult<F> encode(PalettedContainer<T> input, DynamicOps<F> ops, F prefix) {
			Pair<List<T>, int[]> compact = input.compact();
			CompoundTag tag = new CompoundTag();
			ListTag palette = new ListTag();
			for (T value : compact.getFirst()) {
				DataResult<F> encoded = this.codec.encodeStart(ops, value);
				if (encoded.result().isEmpty()) return DataResult.error(() -> encoded.error().orElse("Cannot encode " + value));
				palette.add((Tag) encoded.result().get());
			}
			tag.put("palette", palette);
			int bits = this.strategy.serializedBits(compact.getFirst().size());
			if (bits > 0) tag.put("data", new LongArrayTag(new SimpleBitStorage(bits, this.strategy.size(), compact.getSecond()).getRaw()));
			return DataResult.success((F) tag);
		}
	}
}
