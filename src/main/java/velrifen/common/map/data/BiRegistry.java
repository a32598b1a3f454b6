/*
 * Keeps a two-way mapping between sequential ids and int hashes of values. The first time a hash
 * is seen it gets the next id, and a caller-supplied callback runs to mark the owner dirty. Values
 * themselves are not stored: value() rebuilds one from its hash through the caller's getter. save
 * writes the count followed by id and hash pairs, and load clears both maps and rebuilds them from
 * those pairs.
 */
package velrifen.common.map.data;

import it.unimi.dsi.fastutil.ints.Int2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntMaps;

import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.network.FriendlyByteBuf;

public record BiRegistry<T>(Int2IntMap idToValue, Int2IntMap valueToId) {
    public BiRegistry() {
        this(new Int2IntLinkedOpenHashMap(), new Int2IntLinkedOpenHashMap());
    }


    public void clear() {
        idToValue.clear();
        valueToId.clear();
    }

    private int collect(int hash, Runnable dirtySetter) {
        // This runs inside computeIfAbsent before the new key is inserted, so the size equals the
        // number of existing ids. With two hashes already registered, the third gets id 2.
        var rawId = valueToId.size();
        idToValue.put(rawId, hash);
        dirtySetter.run();
        return rawId;
    }

    public int id(T value, ToIntFunction<T> toHash, Runnable dirtySetter) {
        // The lambda receives the hash key, which collect stores under the new id. The returned id
        // becomes the hash's value in valueToId.
        return valueToId.computeIfAbsent(toHash.applyAsInt(value), (int rawId) -> collect(rawId, dirtySetter));
    }

    public T value(int id, IntFunction<T> getter) {
        return getter.apply(idToValue.applyAsInt(id));
    }

    public void save(FriendlyByteBuf buffer) {
        buffer.writeVarInt(valueToId.size());
        // With the default constructor's linked maps, pairs come out in insertion order, which is
        // id order.
        for (var entry : Int2IntMaps.fastIterable(idToValue)) {
            buffer.writeVarInt(entry.getIntKey());
            buffer.writeVarInt(entry.getIntValue());
        }
    }

    public void load(FriendlyByteBuf buffer) {
        clear();
        var size = buffer.readVarInt();
        for (var i = 0; i < size; i++) {
            var rawId = buffer.readVarInt();
            var hash = buffer.readVarInt();
            idToValue.put(rawId, hash);
            valueToId.put(hash, rawId);
        }
    }

}
