/*
 * Defines the contract for custom network payloads: each packet writes its fields to a
 * registry-aware buffer and is acted on through process with a player. Static helpers build a
 * payload type from an id string and wrap a buffer-reading constructor into a decoder. Further
 * helpers encode UUIDs, maps and collections as a VarInt count followed by the entries. Each
 * reader must use the same order and element codecs as the matching writer.
 */
package velrifen.common.networking;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

import velrifen.base.api.TextUtil;

public interface IPregenPacket extends CustomPacketPayload {
    DecimalFormat NUMBERS = TextUtil.NUMBERS;
    DecimalFormat FLOATING_NUMBERS = TextUtil.FLOATING_NUMBERS;


    interface IRequestPacket extends IPregenPacket {
        /**
         * Request packets write nothing, so the buffer-reading side must consume nothing either.
         */
        default void write(RegistryFriendlyByteBuf buffer) { }
    }

    /**
     * Writes the packet's fields; the buffer constructor reads them back in the same order.
     */
    void write(RegistryFriendlyByteBuf buffer);

    void process(Player communicator);

    static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> createType(String id) {
        // ResourceLocation.parse throws on a malformed id, so a bad id fails as soon as the type
        // is created.
        return new CustomPacketPayload.Type<>(ResourceLocation.parse(id));
    }

    static <T extends IPregenPacket> StreamDecoder<RegistryFriendlyByteBuf, T> readPacket(Function<RegistryFriendlyByteBuf, T> provider) {
        return buffer -> {
            // Any exception from the constructor is printed and the decoder returns null rather
            // than propagating it.
            try {
                return provider.apply(buffer);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        };
    }

    static void writeUUID(RegistryFriendlyByteBuf buffer, UUID id) {
        buffer.writeUUID(id);
    }

    static UUID readUUID(RegistryFriendlyByteBuf buffer) {
        return buffer.readUUID();
    }

    static <K, V> void writeMap(RegistryFriendlyByteBuf buffer, Map<K, V> elements, BiConsumer<RegistryFriendlyByteBuf, K> keyWriter, BiConsumer<RegistryFriendlyByteBuf, V> valueWriter) {
        // The count goes first so the reader knows how many pairs follow; a 2-entry map writes 2,
        // then key1, value1, key2, value2.
        buffer.writeVarInt(elements.size());
        for (Map.Entry<K, V> entry : elements.entrySet()) {
            keyWriter.accept(buffer, entry.getKey());
            valueWriter.accept(buffer, entry.getValue());
        }
    }
    static <K, V> void readMap(RegistryFriendlyByteBuf buffer, Map<K, V> output, Function<RegistryFriendlyByteBuf, K> keyReader, Function<RegistryFriendlyByteBuf, V> valueReader) {
        int size = buffer.readVarInt();
        for (int i = 0; i < size; i++) {
            K key = keyReader.apply(buffer);
            V value = valueReader.apply(buffer);
            // A pair whose key or value parses to null is still consumed from the buffer but
            // dropped, so the output can end up smaller than the count.
            if (key != null && value != null) {
                output.put(key, value);
            }
        }
    }
    static <T> void writeCollection(RegistryFriendlyByteBuf buffer, Collection<T> elements, BiConsumer<T, RegistryFriendlyByteBuf> action) {
        buffer.writeVarInt(elements.size());
        for (T entry : elements) {
            action.accept(entry, buffer);
        }
    }
    /**
     * Gives the same wire layout as writeCollection; only the argument order of the writer
     * callback differs.
     */
    static <T> void writeCollectionReverse(RegistryFriendlyByteBuf buffer, Collection<T> elements, BiConsumer<RegistryFriendlyByteBuf, T> action) {
        buffer.writeVarInt(elements.size());
        for (T entry : elements) {
            action.accept(buffer, entry);
        }
    }
    static <T> void readCollection(RegistryFriendlyByteBuf buffer, Collection<T> output, Function<RegistryFriendlyByteBuf, T> parser) {
        int size = buffer.readVarInt();
        for (int i = 0; i < size; i++) {
            T result = parser.apply(buffer);
            // Null results are consumed but skipped, as in readMap.
            if (result != null) {
                output.add(result);
            }
        }
    }
}
