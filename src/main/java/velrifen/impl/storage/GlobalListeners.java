/*
 * Keeps one shared, insertion-ordered set of listeners and broadcasts each message to all of them.
 * Because listeners compare by owner id, adding a second listener for an owner already present
 * returns false.
 */
package velrifen.impl.storage;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.util.text.ITextComponent;

public class GlobalListeners {

    public static final GlobalListeners INSTANCE = new GlobalListeners();

    Set<ProcessListener> listeners = new LinkedHashSet<>();

    /**
     * Messages go out in the order the listeners were added.
     */
    public void sendMessage(ITextComponent component) {
        for (ProcessListener sender : listeners) {
            sender.sendMessage(component);
        }
    }

    public boolean addListener(ProcessListener sender) {
        return listeners.add(sender);
    }

    public boolean removeListener(ProcessListener sender) {
        return listeners.remove(sender);
    }

    public boolean containsListener(ProcessListener sender) {
        return listeners.contains(sender);
    }

    public void clearListeners() {
        listeners.clear();
    }
}
