package velrifen.common.utils.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Long2ObjectAccessMapTest {

    /**
     * The map storage closes regions from the front once too many are open, so the front must be
     * the one used longest ago.
     */
    @Test
    void removeFirstTakesTheLeastRecentlyUsed() {
        Long2ObjectAccessMap<String> map = new Long2ObjectAccessMap<>();
        map.computeIfAbsent(1L, key -> "a");
        map.computeIfAbsent(2L, key -> "b");
        map.computeIfAbsent(3L, key -> "c");
        map.get(1L);
        map.computeIfAbsent(2L, key -> "new");
        assertEquals("c", map.removeFirst());
        assertEquals("a", map.removeFirst());
        assertEquals("b", map.removeFirst());
    }
}
