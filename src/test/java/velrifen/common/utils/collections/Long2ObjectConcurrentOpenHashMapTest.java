package velrifen.common.utils.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import org.junit.jupiter.api.Test;

class Long2ObjectConcurrentOpenHashMapTest {

    /**
     * The generation task trims its POI sections through the key set every few seconds, so a
     * removed key is looked up in the map: a walk over all entries per key stalled the server.
     */
    @Test
    void keySetRemovesExactlyTheGivenKeysWithoutWalkingTheEntries() {
        Long2ObjectConcurrentOpenHashMap<String> map = new Long2ObjectConcurrentOpenHashMap<>() {
            @Override
            public ObjectSet<Long2ObjectMap.Entry<String>> long2ObjectEntrySet() {
                throw new AssertionError("removing a key walked the entries");
            }
        };
        for (long key = 0; key < 10; key++) map.put(key, "v" + key);
        assertTrue(map.keySet().removeAll(LongSet.of(2L, 5L, 42L)));
        assertEquals(LongSet.of(0L, 1L, 3L, 4L, 6L, 7L, 8L, 9L), map.keySet());
        assertEquals("v3", map.get(3L));
    }
}
