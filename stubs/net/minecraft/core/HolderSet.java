// Stand-in for Minecraft's HolderSet: a fixed set of registry entries (a structure's biomes).
package net.minecraft.core;

import java.util.List;

public class HolderSet<T> {
	private final List<Holder<T>> contents;

	private HolderSet(List<Holder<T>> contents) {
		this.contents = List.copyOf(contents);
	}

	@SafeVarargs
	public static <T> HolderSet<T> direct(Holder<T>... contents) {
		return new HolderSet<>(List.of(contents));
	}

	public boolean contains(Holder<T> holder) {
		return this.contents.contains(holder);
	}

	public int size() {
		return this.contents.size();
	}
}
