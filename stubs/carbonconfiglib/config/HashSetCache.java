// Stand-in for carbonconfiglib's HashSetCache: a hash set over an array entry, rebuilt whenever the array is replaced.
package carbonconfiglib.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class HashSetCache<T> {
	final ConfigEntry<T[]> entry;
	T[] source;
	Set<T> set = new HashSet<>();

	HashSetCache(ConfigEntry<T[]> entry) {
		this.entry = entry;
	}

	public static HashSetCache<String> create(ConfigEntry.ArrayValue entry, ConfigHandler handler) {
		return new HashSetCache<>(entry);
	}

	public synchronized boolean contains(T value) {
		T[] current = this.entry.getValue();
		if(current != this.source) {
			this.set = new HashSet<>(Arrays.asList(current));
			this.source = current;
		}
		return this.set.contains(value);
	}
}
