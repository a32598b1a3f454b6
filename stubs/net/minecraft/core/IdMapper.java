// Stand-in for Minecraft's IdMapper: a growing list of values numbered in the order they were added.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements IdMap<T> {
	private final List<T> idToT = new ArrayList<>();
	private final Map<T, Integer> tToId = new IdentityHashMap<>();

	public synchronized void add(T value) {
		this.tToId.put(value, this.idToT.size());
		this.idToT.add(value);
	}

	@Override
	public int getId(T value) {
		Integer id = this.tToId.get(value);
		return id == null ? DEFAULT : id;
	}

	@Override
	public T byId(int id) {
		return id >= 0 && id < this.idToT.size() ? this.idToT.get(id) : null;
	}

	@Override
	public int size() {
		return this.idToT.size();
	}

	@Override
	public Iterator<T> iterator() {
		return this.idToT.iterator();
	}
}
