/*
 * Finds every concrete, loadable subclass of BlockEvent in the mods' scan data and registers one
 * game-bus listener per class. Each listener hands the event to the consumer given at
 * construction. First, findClasses groups the scanned classes by superclass name. Then
 * collectRecursively walks down from BlockEvent through that index, and the loop loads each class
 * found and filters it. Nothing is registered until init is called.
 */
package velrifen.common.map.storage;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectSets;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforgespi.language.ModFileScanData;

import org.objectweb.asm.Type;

public class EventTracker {

    /**
     * Receives every event from each subclass registered in init.
     */
    Consumer<BlockEvent> listener;

    public EventTracker(Consumer<BlockEvent> listener) {
        this.listener = listener;
    }

    public void init() {
        for (Class<? extends BlockEvent> event : findClasses(BlockEvent.class)) {
            // Each subclass gets its own registration, and all of them route through listen into
            // the one consumer.
            NeoForge.EVENT_BUS.addListener(event, this::listen);
        }
    }

    private <T extends BlockEvent> void listen(T event) {
        listener.accept(event);
    }

    private <T> List<Class<? extends T>> findClasses(Class<T> searchClass) {
        // Index from a superclass name to the scanned classes that extend it directly. The linked
        // map keeps scan order.
        Map<String, Set<ModFileScanData.ClassData>> parentBasedSearch = new Object2ObjectLinkedOpenHashMap<>();

        for (var entry : ModList.get().getAllScanData().stream().flatMap(s -> s.getClasses().stream()).toList()) {
            Type parent = entry.parent();
            // Scanned entries with no recorded parent cannot be linked to a superclass, so they
            // are left out of the index.
            if (parent == null) continue;
            parentBasedSearch.computeIfAbsent(parent.getClassName(), s -> new ObjectOpenHashSet<>())
                    .add(entry);
        }

        Set<ModFileScanData.ClassData> clz = new ObjectLinkedOpenHashSet<>();
        // For example, if A extends BlockEvent and B extends A, this collects A and then B.
        // BlockEvent itself is not added, and the linked set drops duplicates.
        collectRecursively(parentBasedSearch, searchClass.getName(), clz::add);

        List<Class<? extends T>> result = new ObjectArrayList<>();

        for (ModFileScanData.ClassData data : clz) {
            try {
                Class<? extends T> entry = (Class<? extends T>) Class.forName(data.clazz().getClassName());
                // Mod-bus event types are skipped, so only the rest are registered on
                // NeoForge.EVENT_BUS.
                if (IModBusEvent.class.isAssignableFrom(entry)) continue;
                result.add(entry);
            } catch (Exception e) {
                // classes that cannot be loaded are skipped
            }
        }
        // Abstract classes are filtered here, after loading, because the check reads the modifiers
        // of the loaded Class.
        result.removeIf(k -> Modifier.isAbstract(k.getModifiers()));
        return result;
    }

    private void collectRecursively(Map<String, Set<ModFileScanData.ClassData>> map, String search, Consumer<ModFileScanData.ClassData> result) {
        // Follows only superclass links, so a class that reaches BlockEvent only through an
        // interface is never found.
        for (ModFileScanData.ClassData d : map.getOrDefault(search, ObjectSets.emptySet())) {
            result.accept(d);
            collectRecursively(map, d.clazz().getClassName(), result);
        }
    }
}
