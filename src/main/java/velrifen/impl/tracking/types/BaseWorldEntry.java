/*
 * Pairs a registry id with a count and serializes the pair to a PacketBuffer as id then count.
 * Subclasses turn the id back into a registry key through getKey(int), and getKey() and getName()
 * are built from that key. Counter tallies keys and converts the tallies into entries through a
 * Mapper.
 */
package velrifen.impl.tracking.types;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.PacketBuffer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.IForgeRegistryEntry;

import velrifen.base.api.TextUtil;

public abstract class BaseWorldEntry implements IWorldEntry {
	int id;
	int count;

	public BaseWorldEntry(int id, int count) {
		this.id = id;
		this.count = count;
	}

	/**
	 * Reads in the same order that write emits, so id and count round-trip unchanged.
	 */
	public BaseWorldEntry(PacketBuffer buf) {
		id = buf.func_150792_a();
		count = buf.func_150792_a();
	}

	@Override
	public ResourceLocation getKey() {
		return getKey(id);
	}

	protected abstract ResourceLocation getKey(int id);

	@Override
	public ITextComponent getName() {
		return TextUtil.literalPascal(this.getKey(id).func_110623_a());
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public void write(PacketBuffer buffer) {
		buffer.func_150787_b(id);
		buffer.func_150787_b(count);
	}

	/**
	 * The cast throws ClassCastException if the registry is not a ForgeRegistry. The returned int
	 * is the id that the subclasses' getKey(int) looks up again.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends IForgeRegistryEntry<T>> int getId(IForgeRegistry<T> iregistry, T value) {
		ForgeRegistry<T> registry = (ForgeRegistry<T>) iregistry;
		return registry.getID(value);
	}

	public static class Counter<T> {
		/**
		 * A linked map keeps keys in first-insertion order, so map() returns entries in the order
		 * keys were first counted.
		 */
		Object2IntLinkedOpenHashMap<T> counter = new Object2IntLinkedOpenHashMap<>();

		public void add(T key, int amount) {
			counter.addTo(key, amount);
		}

		public void add(T key) {
			counter.addTo(key, 1);
		}

		public void remove(Predicate<T> remove) {
			counter.keySet().removeIf(remove);
		}

		public <E> List<E> map(Mapper<T, E> function) {
			List<E> result = new ObjectArrayList<>();
			for (Object2IntMap.Entry<T> entry : counter.object2IntEntrySet()) {
				result.add(function.map(entry.getKey(), entry.getIntValue()));
			}
			return result;
		}

		/**
		 * Adds the other counter's totals onto this one, and keys missing here start from zero.
		 */
		public void merge(Counter<T> other) {
			for (Object2IntMap.Entry<T> entry : other.counter.object2IntEntrySet()) {
				counter.addTo(entry.getKey(), entry.getIntValue());
			}
		}

		public static interface Mapper<T, E> {
			public E map(T key, int amount);
		}
	}
}
