/*
 * Base for entries that pair a numeric registry id with a count and send both as two varints.
 * Subclasses map the id to a registry key, and the default display name is built from that key's
 * path. Counter is an insertion-ordered tally that the entry types fill from chunk data and turn
 * into entries.
 */
package velrifen.common.tracker.types;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.Registry;

import velrifen.base.api.TextUtil;

public abstract class BaseWorldEntry implements IWorldEntry {

	int id;
	int count;
	
	public BaseWorldEntry(int id, int count) {
		this.id = id;
		this.count = count;
	}

	/**
	 * Reads id then count, the same order write uses.
	 */
	public BaseWorldEntry(FriendlyByteBuf buf) {
		this.id = buf.readVarInt();
		this.count = buf.readVarInt();
	}
	
	@Override
	public ResourceLocation getKey(RegistryAccess registry) {
		return this.getKey(id, registry);
	}
	
	protected abstract ResourceLocation getKey(int id, RegistryAccess registry);
	
	@Override
	public Component getName(RegistryAccess registry) {
		// Subclasses can override this; BlockEntry uses the block's own name instead.
		return TextUtil.literalPascal(this.getKey(id, registry).getPath());
	}

	@Override
	public int getCount() {return count;}
	
	@Override
	public void write(FriendlyByteBuf buffer) {
		buffer.writeVarInt(this.id);
		buffer.writeVarInt(this.count);
	}
	
	/**
	 * The numeric id the registry gives the value.
	 */
	protected static <T> int getId(Registry<T> registry, T value) {
		return registry.getId(value);
	}
	
	public static class Counter<T> {
		
		/**
		 * The linked map keeps first-insertion order, so map() returns entries in the order keys
		 * were first counted.
		 */
		Object2IntLinkedOpenHashMap<T> counter = new Object2IntLinkedOpenHashMap<>();
		
		public void add(T key, int amount) {
			// addTo treats a missing key as 0 before adding.
			counter.addTo(key, amount);
		}
		
		public void add(T key) {
			counter.addTo(key, 1);
		}

		public void remove(Predicate<T> remove) {
			// Drops every key the predicate accepts, along with its count.
			this.counter.keySet().removeIf(remove);
		}

		public <E> List<E> map(Mapper<T, E> function) {
			List<E> result = new ObjectArrayList<>();
			for(var entry : this.counter.object2IntEntrySet())
				result.add(function.map(entry.getKey(), entry.getIntValue()));
			return result;
		}
		
		/**
		 * Adds the other counter's totals into this one, e.g. stone 3 here and stone 5 there leave
		 * stone 8.
		 */
		public void merge(Counter<T> other) {
			for(var entry: other.counter.object2IntEntrySet())
				this.counter.addTo(entry.getKey(), entry.getIntValue());
		}
		
		public static interface Mapper<T, E> {
			E map(T value, int count);
		}
		
	}
	
}
