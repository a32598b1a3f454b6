// Stand-in for carbonconfiglib's MappedConfig: a map view of a list entry, rebuilt whenever the list is replaced.
package carbonconfiglib.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class MappedConfig<K, V> {
	final ConfigEntry<? extends List<?>> entry;
	final Function<Object, K> key;
	final Function<Object, V> value;
	List<?> source;
	Map<K, V> mapped = new HashMap<>();

	@SuppressWarnings("unchecked")
	<T> MappedConfig(ConfigEntry<List<T>> entry, Function<T, K> key, Function<T, V> value) {
		this.entry = entry;
		this.key = o -> key.apply((T)o);
		this.value = o -> value.apply((T)o);
	}

	/** A later element with the same key wins. */
	public synchronized V get(K key) {
		List<?> current = this.entry.getValue();
		if(current != this.source) {
			Map<K, V> map = new HashMap<>();
			for(Object element : current)
				map.put(this.key.apply(element), this.value.apply(element));
			this.mapped = map;
			this.source = current;
		}
		return this.mapped.get(key);
	}
}
