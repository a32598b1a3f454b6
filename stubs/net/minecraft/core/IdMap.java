// Stand-in for Minecraft's IdMap: values with dense integer ids.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
	int DEFAULT = -1;

	int getId(T value);

	T byId(int id);

	int size();

	default T byIdOrThrow(int id) {
		T value = this.byId(id);
		if (value == null) throw new IllegalArgumentException("No value with id " + id);
		return value;
	}
}
