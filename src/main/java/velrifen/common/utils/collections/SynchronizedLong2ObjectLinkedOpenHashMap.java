/*
 * Keeps a linked map whose single-entry reads, writes, moves and removals each lock on the map
 * instance, so calls from several threads run one at a time and never interleave inside the hash
 * table. Only the methods overridden here take the lock; iterating the map or its views, and bulk
 * calls such as putAll, are inherited and take no lock.
 */
package velrifen.common.utils.collections;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

/**
 * The region file cache with its single-entry operations locked, so pregen threads can read region
 * files while the server saves chunks.
 */
public class SynchronizedLong2ObjectLinkedOpenHashMap<V> extends Long2ObjectLinkedOpenHashMap<V> {

    /**
     * The superclass constructor copies every entry of the given map in that map's iteration
     * order; later changes to the given map are not seen here.
     */
    public SynchronizedLong2ObjectLinkedOpenHashMap(Long2ObjectMap<V> map) {
        super(map);
    }

    @Override
    public synchronized V get(long key) {
        return super.get(key);
    }

    @Override
    public synchronized boolean containsKey(long key) {
        return super.containsKey(key);
    }

    @Override
    public synchronized V put(long key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized V remove(long key) {
        return super.remove(key);
    }

    @Override
    public synchronized V getAndMoveToFirst(long key) {
        return super.getAndMoveToFirst(key);
    }

    @Override
    public synchronized V getAndMoveToLast(long key) {
        return super.getAndMoveToLast(key);
    }

    @Override
    public synchronized V putAndMoveToFirst(long key, V value) {
        return super.putAndMoveToFirst(key, value);
    }

    @Override
    public synchronized V putAndMoveToLast(long key, V value) {
        return super.putAndMoveToLast(key, value);
    }

    /**
     * Locked like the lookups, so taking the first entry cannot interleave with a put or a move on
     * another thread.
     */
    @Override
    public synchronized V removeFirst() {
        return super.removeFirst();
    }

    @Override
    public synchronized V removeLast() {
        return super.removeLast();
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }
}
