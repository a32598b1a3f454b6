// Stand-in for Minecraft's MappedRegistry: values kept by id, location and key in registration order.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements WritableRegistry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final List<Holder.Reference<T>> byId = new ArrayList<>();
	private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
	private final Map<T, Integer> toId = new IdentityHashMap<>();
	private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
	private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();

	public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
		this.key = key;
	}

	@Override
	public synchronized Holder.Reference<T> register(ResourceKey<T> key, T value) {
		// Only a repeated location is refused here, and nothing stops registering once the
		// registry is in use. Registering the same value under a second key goes through, and toId
		// and byValue then point to the newer entry. Minecraft's registry also throws on a
		// duplicate value and on writes after it is frozen.
		if (this.byLocation.containsKey(key.location())) throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
		Holder.Reference<T> holder = new Holder.Reference<>(key, value);
		this.toId.put(value, this.byId.size());
		this.byId.add(holder);
		this.byValue.put(value, holder);
		this.byLocation.put(key.location(), holder);
		this.byKey.put(key, holder);
		return holder;
	}

	@Override
	public ResourceKey<? extends Registry<T>> key() {
		return this.key;
	}

	@Override
	public T get(ResourceLocation location) {
		Holder.Reference<T> holder = location == null ? null : this.byLocation.get(location);
		return holder == null ? null : holder.value();
	}

	@Override
	public T get(ResourceKey<T> key) {
		Holder.Reference<T> holder = key == null ? null : this.byKey.get(key);
		return holder == null ? null : holder.value();
	}

	@Override
	public Optional<T> getOptional(ResourceLocation location) {
		return Optional.ofNullable(this.get(location));
	}

	@Override
	public ResourceLocation getKey(T value) {
		Holder.Reference<T> holder = this.byValue.get(value);
		return holder == null ? null : holder.key().location();
	}

	@Override
	public Optional<ResourceKey<T>> getResourceKey(T value) {
		Holder.Reference<T> holder = this.byValue.get(value);
		return holder == null ? Optional.empty() : Optional.of(holder.key());
	}

	@Override
	public int getId(T value) {
		Integer id = this.toId.get(value);
		return id == null ? DEFAULT : id;
	}

	@Override
	public T byId(int id) {
		return id >= 0 && id < this.byId.size() ? this.byId.get(id).value() : null;
	}

	@Override
	public int size() {
		return this.byId.size();
	}

	@Override
	public Iterator<T> iterator() {
		return this.stream().iterator();
	}

	@Override
	public boolean containsKey(ResourceLocation location) {
		return this.byLocation.containsKey(location);
	}

	@Override
	public boolean containsKey(ResourceKey<T> key) {
		return this.byKey.containsKey(key);
	}

	@Override
	public Set<ResourceLocation> keySet() {
		return Collections.unmodifiableSet(this.byLocation.keySet());
	}

	@Override
	public Set<ResourceKey<T>> registryKeySet() {
		return Collections.unmodifiableSet(this.byKey.keySet());
	}

	@Override
	public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
		Map<ResourceKey<T>, T> map = new LinkedHashMap<>();
		this.byKey.forEach((key, holder) -> map.put(key, holder.value()));
		return map.entrySet();
	}

	@Override
	public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
		return Optional.ofNullable(this.byKey.get(key));
	}

	@Override
	public Optional<Holder.Reference<T>> getHolder(ResourceLocation location) {
		return Optional.ofNullable(this.byLocation.get(location));
	}

	@Override
	public Optional<Holder.Reference<T>> getHolder(int id) {
		return id >= 0 && id < this.byId.size() ? Optional.of(this.byId.get(id)) : Optional.empty();
	}

	@Override
	public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
		return this.getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key + ": " + key));
	}

	@Override
	public Holder<T> wrapAsHolder(T value) {
		Holder.Reference<T> holder = this.byValue.get(value);
		return holder == null ? Holder.direct(value) : holder;
	}

	@Override
	public Stream<Holder.Reference<T>> holders() {
		return new ArrayList<>(this.byId).stream();
	}

	@Override
	public Stream<T> stream() {
		return this.holders().map(Holder::value);
	}

	@Override
	public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
		// The stand-in loads no data packs, so no tag has members.
		return List.of();
	}

	@Override
	public Stream<TagKey<T>> getTagNames() {
		return Stream.empty();
	}

	@Override
	public IdMap<Holder<T>> asHolderIdMap() {
		return new IdMap<>() {
			@Override
			public int getId(Holder<T> holder) {
				return MappedRegistry.this.getId(holder.value());
			}

			@Override
			public Holder<T> byId(int id) {
				return MappedRegistry.this.getHolder(id).orElse(null);
			}

			@Override
			public int size() {
				return MappedRegistry.this.size();
			}

			@Override
			public Iterator<Holder<T>> iterator() {
				return MappedRegistry.this.holders().map(h -> (Holder<T>) h).iterator();
			}
		};
	}

	@Override
	public Codec<Holder<T>> holderByNameCodec() {
		return new NameCodec<>(location -> this.getHolder(location).orElse(null), holder -> holder.unwrapKey().map(ResourceKey::location).orElse(null));
	}

	@Override
	public Codec<T> byNameCodec() {
		return new NameCodec<>(this::get, this::getKey);
	}

	@Override
	public String toString() {
		return "Registry[" + this.key.location() + " (" + this.size() + ")]";
	}

	/** Reads and writes a value as its id string (NBT only in this stand-in). */
	private record NameCodec<V>(java.util.function.Function<ResourceLocation, V> reader, java.util.function.Function<V, ResourceLocation> writer) implements Codec<V> {
		@Override
		@SuppressWarnings("unchecked")
		public <F> DataResult<Pair<V, F>> decode(DynamicOps<F> ops, F input) {
			if (!(input instanceof StringTag tag)) return DataResult.error(() -> "Not a string: " + input);
			ResourceLocation location = ResourceLocation.tryParse(tag.getAsString());
			V value = location == null ? null : this.reader.apply(location);
			if (value == null) return DataResult.error(() -> "Unknown registry key: " + tag.getAsString());
			return DataResult.success(Pair.of(value, ops.empty()));
		}

		@Override
		@SuppressWarnings("unchecked")
		public <F> DataResult<F> encode(V input, DynamicOps<F> ops, F prefix) {
			// The ops and prefix are ignored and a StringTag is returned whatever F is.
			// Minecraft's codec writes through the given ops and merges into the prefix.
			ResourceLocation location = this.writer.apply(input);
			if (location == null) return DataResult.error(() -> "Unknown registry element " + input);
			return DataResult.success((F) (Tag) StringTag.valueOf(location.toString()));
		}
	}
}
