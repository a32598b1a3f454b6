package velrifen.common.utils.collections;

import it.unimi.dsi.fastutil.longs.Long2ObjectFunction;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.function.LongFunction;

/**
 * Map in access order: every get or computeIfAbsent moves the entry to the end, so removeFirst
 * takes the entry that was used longest ago.
 */
public class Long2ObjectAccessMap<V> extends Long2ObjectLinkedOpenHashMap<V> {

    @Override
    public V get(long key) {
        return this.getAndMoveToLast(key);
    }

    @Override
    public V computeIfAbsent(long key, Long2ObjectFunction<? extends V> mappingFunction) {
        return this.computeIfAbsent(key, (LongFunction<? extends V>) mappingFunction);
    }

    @Override
    public V computeIfAbsent(long key, LongFunction<? extends V> mappingFunction) {
        if (this.containsKey(key)) {
            return this.getAndMoveToLast(key);
        }
        V value = mappingFunction.apply(key);
        if (value != null) {
            this.put(key, value);
        }
        return value;
    }
}
