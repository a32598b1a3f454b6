/*
 * Keeps every entry in one ConcurrentHashMap with boxed Long keys, and each Long2ObjectMap method
 * here reads or writes that map directly, so no lock is taken. A missing key yields defRetValue,
 * because the backing map never stores null values. copyOrSelf wraps a plain map in a copy that
 * remembers it. After concurrent work, getSyncer clears that original, refills it from the backing
 * map and returns it, so the caller gets its own object back. The key and entry sets are live
 * views that iterate and remove through the backing map.
 */
package velrifen.common.utils.collections;

import it.unimi.dsi.fastutil.longs.AbstractLong2ObjectMap;
import it.unimi.dsi.fastutil.longs.AbstractLongSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectFunction;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.AbstractObjectSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongFunction;

/**
 * A Long2ObjectMap that many threads may read, write and iterate at once. A copy made by
 * copyOrSelf remembers the map it came from and hands it back, filled with the current entries,
 * through getSyncer.
 */
public class Long2ObjectConcurrentOpenHashMap<V> extends AbstractLong2ObjectMap<V> {
    private static final long serialVersionUID = 1L;
    /**
     * Holds all entries, with keys boxed to Long on each call; ConcurrentHashMap rejects null keys
     * and values, so putting a null value throws NullPointerException.
     */
    final ConcurrentHashMap<Long, V> map = new ConcurrentHashMap<>();
    /**
     * The map copyOrSelf started from; null for maps made with the public constructor, which makes
     * getSyncer build a new Long2ObjectOpenHashMap on each call.
     */
    final Long2ObjectMap<V> syncer;

    public Long2ObjectConcurrentOpenHashMap() {
        this.syncer = null;
    }

    private Long2ObjectConcurrentOpenHashMap(Long2ObjectMap<V> source) {
        this.syncer = source;
        // putAll goes through put, so the source's entries are copied into the backing map; the
        // source itself is left as it is until getSyncer runs.
        this.putAll(source);
    }

    /**
     * Returns the map itself when it already is concurrent, otherwise a concurrent copy of it.
     */
    public static <V> Long2ObjectMap<V> copyOrSelf(Long2ObjectMap<V> map) {
        // A concurrent map is returned as it is, keeping whatever syncer it has; any other map is
        // copied and becomes the new map's syncer.
        return map instanceof Long2ObjectConcurrentOpenHashMap ? map : new Long2ObjectConcurrentOpenHashMap<>(map);
    }

    /**
     * The map this one was copied from, now holding this map's entries; a plain map when it was
     * not made by copyOrSelf.
     */
    public Long2ObjectMap<V> getSyncer() {
        Long2ObjectMap<V> result = this.syncer == null ? new Long2ObjectOpenHashMap<>() : this.syncer;
        // Example: source {1=a} is copied, then another thread adds 2=b and removes 1; this clears
        // the source and refills it, returning the same object now holding {2=b}. Entries changed
        // during the forEach may or may not be copied.
        result.clear();
        this.map.forEach(result::put);
        return result;
    }

    @Override
    public V get(long key) {
        V value = this.map.get(key);
        // ConcurrentHashMap gives null for a missing key, which is turned into the map's default
        // return value as fastutil callers expect.
        return value == null ? this.defRetValue : value;
    }

    @Override
    public boolean containsKey(long key) {
        return this.map.containsKey(key);
    }

    @Override
    public V put(long key, V value) {
        V old = this.map.put(key, value);
        return old == null ? this.defRetValue : old;
    }

    @Override
    public V remove(long key) {
        V old = this.map.remove(key);
        return old == null ? this.defRetValue : old;
    }

    @Override
    public V computeIfAbsent(long key, LongFunction<? extends V> mappingFunction) {
        // Atomic per key through ConcurrentHashMap: the function runs at most once for an absent
        // key, a null result stores nothing and returns null, and the function must not change
        // this map.
        return this.map.computeIfAbsent(key, mappingFunction::apply);
    }

    @Override
    public V computeIfAbsent(long key, Long2ObjectFunction<? extends V> mappingFunction) {
        // Same as above, using the function's get result for the key as the value to store.
        return this.map.computeIfAbsent(key, mappingFunction::get);
    }

    @Override
    public int size() {
        return this.map.size();
    }

    @Override
    public void clear() {
        this.map.clear();
    }

    /**
     * The keys, read and removed through the backing map, so removing a key costs one lookup.
     */
    @Override
    public LongSet keySet() {
        return new AbstractLongSet() {
            @Override
            public LongIterator iterator() {
                // ConcurrentHashMap iterators are weakly consistent: they never throw
                // ConcurrentModificationException and may or may not see changes made during the
                // walk; remove deletes the last returned key from the backing map.
                Iterator<Long> iter = Long2ObjectConcurrentOpenHashMap.this.map.keySet().iterator();
                return new LongIterator() {
                    @Override
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    @Override
                    public long nextLong() {
                        return iter.next();
                    }

                    @Override
                    public void remove() {
                        iter.remove();
                    }
                };
            }

            @Override
            public boolean contains(long key) {
                return Long2ObjectConcurrentOpenHashMap.this.map.containsKey(key);
            }

            @Override
            public boolean remove(long key) {
                return Long2ObjectConcurrentOpenHashMap.this.map.remove(key) != null;
            }

            @Override
            public int size() {
                return Long2ObjectConcurrentOpenHashMap.this.map.size();
            }
        };
    }

    @Override
    public ObjectSet<Long2ObjectMap.Entry<V>> long2ObjectEntrySet() {
        return new AbstractObjectSet<>() {
            @Override
            public ObjectIterator<Long2ObjectMap.Entry<V>> iterator() {
                Iterator<Map.Entry<Long, V>> iter = Long2ObjectConcurrentOpenHashMap.this.map.entrySet().iterator();
                return new ObjectIterator<>() {
                    @Override
                    public boolean hasNext() {
                        return iter.hasNext();
                    }

                    @Override
                    public Long2ObjectMap.Entry<V> next() {
                        Map.Entry<Long, V> entry = iter.next();
                        // A new pair of the key and value read at this moment, not linked to the
                        // map; change a value through put instead.
                        return new BasicEntry<>(entry.getKey(), entry.getValue());
                    }

                    @Override
                    public void remove() {
                        iter.remove();
                    }
                };
            }

            @Override
            public int size() {
                return Long2ObjectConcurrentOpenHashMap.this.map.size();
            }
        };
    }
}
