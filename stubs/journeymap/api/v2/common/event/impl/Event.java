// Stand-in for JourneyMap's API event: mods subscribe listeners by mod id, JourneyMap hands each occurrence to all of them.
package journeymap.api.v2.common.event.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Event<T> {
	private final Map<String, List<Consumer<T>>> listeners = new LinkedHashMap<>();

	public synchronized void subscribe(String modId, Consumer<T> listener) {
		this.listeners.computeIfAbsent(modId, id -> new ArrayList<>()).add(listener);
	}

	/** Hands the event to every listener, in the order the mods subscribed, and returns it. */
	public T invoke(T event) {
		List<Consumer<T>> all = new ArrayList<>();
		synchronized (this) {
			this.listeners.values().forEach(all::addAll);
		}
		all.forEach(listener -> listener.accept(event));
		return event;
	}
}
