// Stand-in for carbonconfiglib's ParsedCollections: the typed values of one parsed compound entry.
package carbonconfiglib.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParsedCollections {

	public static class ParsedMap {
		final Map<String, Object> values = new LinkedHashMap<>();

		public void put(String key, Object value) {
			this.values.put(key, value);
		}

		public Object get(String key) {
			return this.values.get(key);
		}

		/** Throws when the key is missing or holds another type. */
		public <T> T getOrThrow(String key, Class<T> type) {
			Object value = this.values.get(key);
			if(!type.isInstance(value))
				throw new IllegalArgumentException(value == null ? "Missing [" + key + "]" : "[" + key + "] isn't a " + type.getSimpleName());
			return type.cast(value);
		}

		public <T> ParseResult<T> getOrError(String key, Class<T> type) {
			try {
				return ParseResult.success(this.getOrThrow(key, type));
			}
			catch(IllegalArgumentException e) {
				return ParseResult.error(String.valueOf(this.values.get(key)), e.getMessage());
			}
		}
	}

	public static class ParsedList {
		final List<Object> values;

		public ParsedList(Collection<?> values) {
			this.values = new ArrayList<>(values);
		}

		public List<Object> getValues() {
			return Collections.unmodifiableList(this.values);
		}

		/** Adds every value of the given enum type to the set and returns it. */
		public <E extends Enum<E>> EnumSet<E> collect(Class<E> type, EnumSet<E> output) {
			for(Object value : this.values) {
				if(type.isInstance(value))
					output.add(type.cast(value));
			}
			return output;
		}
	}
}
