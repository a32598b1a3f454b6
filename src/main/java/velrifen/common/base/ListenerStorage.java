package velrifen.common.base;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Who listens to task progress on its own: true means listen automatically, false means ignore.
 * A null id stands for the server console.
 */
public class ListenerStorage {
    Map<ProcessListener, Boolean> listeners = new HashMap<>();
    Runnable dirty;

    public ListenerStorage(Runnable dirty) {
        this.dirty = dirty;
    }

    public boolean add(UUID id, boolean state) {
        ProcessListener listener = ProcessListener.create(id);
        this.dirty.run();

        if (this.listeners.containsKey(listener)) {
            // put returns the previous Boolean, so this is true only when the stored state
            // actually flipped; re-adding the same state reports no change.
            return this.listeners.put(listener, state) != state;
        } else {
            this.listeners.put(listener, state);
            return true;
        }
    }

    public void remove(UUID id) {
        if (this.listeners.remove(ProcessListener.create(id)) != null) {
            this.dirty.run();
        }
    }

    public boolean contains(UUID id) {
        return this.listeners.containsKey(ProcessListener.create(id));
    }

    public boolean isAutoListening(UUID id) {
        ProcessListener listener = ProcessListener.create(id);
        return this.listeners.containsKey(listener) && this.listeners.get(listener);
    }

    public boolean isIgnoring(UUID id) {
        ProcessListener listener = ProcessListener.create(id);
        return this.listeners.containsKey(listener) && !this.listeners.get(listener);
    }

    public int getState(UUID id) {
        ProcessListener listener = ProcessListener.create(id);

        // 0 means auto-listening (stored true), 1 means ignoring (stored false), 2 means no entry
        // for this id.
        return this.listeners.containsKey(listener) ? this.listeners.get(listener) ? 0 : 1 : 2;
    }

    /**
     * Adds every auto-listener to the given set; ignoring entries only keep their id out of it.
     */
    public void updateListeners(Set<ProcessListener> result) {
        this.listeners.forEach((listener, state) -> {
            if (state) {
                result.add(listener);
            }
        });
    }
}
