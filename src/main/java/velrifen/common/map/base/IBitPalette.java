/*
 * Compresses an array of ints into one of three forms: one repeated value, a small palette of
 * distinct values with packed indices, or the raw values when a palette would need more bits than
 * allowed. The fromNumbers and fromData builders choose the form, write emits a tag byte followed
 * by that form's fields, and load reads them back in the same order. Readers turn the stored ints
 * into objects through a codec, either entry by entry or as a whole IDataPalette.
 */
package velrifen.common.map.base;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.Arrays;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.SimpleBitStorage;

/**
 * Common view over the three encodings, where each index maps to one int value.
 */
public interface IBitPalette {

    int get(int index);

    void extractNumbers(int[] out);

    <T> void extractData(T[] out, IntFunction<T> codec);

    <T> IDataPalette<T> toPalette(IntFunction<T> codec, IntFunction<T[]> arrayCreator);

    int requiredBits();

    /**
     * A size estimate in bytes for the serialized form, computed differently by each
     * implementation.
     */
    int requiredBytes();

    void write(FriendlyByteBuf buf);

    /**
     * The tag bytes match each write method: 0 single, 1 palette, 2 raw. An unknown tag reads
     * nothing more and yields a single palette of 0.
     */
    static IBitPalette load(FriendlyByteBuf buf) {
        return switch (buf.readByte()) {
            case 0 -> new SingleBitPalette(buf.readVarInt());
            case 1 -> SimpleBitPalette.of(buf);
            case 2 -> new NoBitPalette(buf.readVarIntArray());
            default -> new SingleBitPalette(0);
        };
    }

    /**
     * Collects distinct values in first-seen order and records each element's palette index. As
     * soon as the palette would need more than bits bits, it stops and keeps the raw array
     * unpacked; one distinct value collapses to SingleBitPalette. The lookup is a linear indexOf,
     * so cost grows with palette size times array length.
     */
    static IBitPalette fromNumbers(int bits, int[] data) {
        IntList palette = new IntArrayList();
        int[] usedIds = new int[data.length];

        for (int i = 0, il = data.length; i < il; i++) {
            int item = data[i];
            int id = palette.indexOf(item);
            if (id == -1) {
                id = palette.size();
                palette.add(item);
                // With bits = 2 the fourth distinct value gives getRequiredBits(4) = 3, which
                // exceeds 2 and switches to raw storage.
                if (getRequiredBits(palette.size()) > bits) {
                    return new NoBitPalette(data);
                }
            }
            usedIds[i] = id;
        }
        if (palette.size() == 1) {
            return new SingleBitPalette(palette.getInt(0));
        }
        return new SimpleBitPalette(palette.toIntArray(), usedIds);
    }

    /**
     * Same as the int version but reads bytes as unsigned 0-255. On overflow noPalette decides
     * whether the raw values are copied into the result or an empty NoBitPalette is returned.
     */
    static IBitPalette fromNumbers(int bits, byte[] data, boolean noPalette) {
        IntList palette = new IntArrayList();
        int[] usedIds = new int[data.length];

        for (int i = 0, il = data.length; i < il; i++) {
            int item = data[i] & 0xff;
            int id = palette.indexOf(item);
            if (id == -1) {
                id = palette.size();
                palette.add(item);
                if (getRequiredBits(palette.size()) > bits) {
                    if (noPalette) {
                        int[] ints = new int[data.length];
                        for (int x = 0; x < data.length; x++) {
                            ints[x] = data[x] & 0xff;
                        }
                        return new NoBitPalette(ints);
                    } else {
                        return new NoBitPalette(new int[0]);
                    }
                }
            }
            usedIds[i] = id;
        }
        if (palette.size() == 1) {
            return new SingleBitPalette(palette.getInt(0));
        }
        return new SimpleBitPalette(palette.toIntArray(), usedIds);
    }

    /**
     * Each element is turned into an int by toInt before the palette lookup; on overflow every
     * element is converted again by parse.
     */
    static <T> IBitPalette fromData(int bits, T[] data, ToIntFunction<T> toInt) {
        IntList palette = new IntArrayList();
        int[] usedIds = new int[data.length];

        for (int i = 0, il = data.length; i < il; i++) {
            int item = toInt.applyAsInt(data[i]);
            int id = palette.indexOf(item);
            if (id == -1) {
                id = palette.size();
                palette.add(item);
                if (getRequiredBits(palette.size()) > bits) {
                    return new NoBitPalette(parse(data, usedIds, toInt));
                }

            }
            usedIds[i] = id;
        }
        if (palette.size() == 1) {
            return new SingleBitPalette(palette.getInt(0));
        }
        return new SimpleBitPalette(palette.toIntArray(), usedIds);
    }

    /**
     * Overwrites usedIds in place with each element's converted value, discarding the indices
     * stored before the overflow.
     */
    private static <T> int[] parse(T[] data, int[] usedIds, ToIntFunction<T> toInt) {
        for (int i = 0; i < usedIds.length; i++) {
            usedIds[i] = toInt.applyAsInt(data[i]);
        }
        return usedIds;
    }

    /**
     * Returns the bit width of size itself, enough for 0 to size: size 1 gives 1 bit, 2 and 3 give
     * 2, and 4 gives 3.
     */
    static int getRequiredBits(int size) {
        return Integer.bitCount(HashCommon.nextPowerOfTwo(size + 1) - 1);
    }

    /**
     * The storage holds palette indices packed at the width derived from the palette length; size
     * is the number of entries.
     */
    record SimpleBitPalette(int[] palette, int size, SimpleBitStorage storage) implements IBitPalette {
        public SimpleBitPalette(int[] palette, int[] data) {
            this(palette, data.length, new SimpleBitStorage(IBitPalette.getRequiredBits(palette.length), data.length, data));
        }

        public static SimpleBitPalette of(FriendlyByteBuf buf) {
            int size = buf.readVarInt();
            int[] palette = buf.readVarIntArray();
            // Reads in the order write emits after the tag: entry count, palette, packed longs.
            return new SimpleBitPalette(palette, size, new SimpleBitStorage(IBitPalette.getRequiredBits(palette.length), size, buf.readLongArray()));
        }

        @Override
        public int get(int index) {
            return palette[storage.get(index)];
        }

        @Override
        public int requiredBits() {
            return getRequiredBits(palette.length);
        }

        @Override
        public int requiredBytes() {
            // A fixed 5 bytes, plus 4 per palette entry and 8 per packed long.
            return 5 + palette.length * 4 + storage.getRaw().length * 8;
        }

        @Override
        public <T> IDataPalette<T> toPalette(IntFunction<T> codec, IntFunction<T[]> arrayCreator) {
            T[] data = arrayCreator.apply(palette.length);
            // Each distinct value goes through codec once, not once per entry.
            for (int i = 0, il = palette.length; i < il; i++) {
                data[i] = codec.apply(palette[i]);
            }
            // The unpacked indices point into data, which is in the same order as palette.
            int[] indecies = new int[size];
            storage.unpack(indecies);
            return new IDataPalette.SimpleDataPalette<>(data, indecies);
        }

        @Override
        public void write(FriendlyByteBuf buf) {
            buf.writeByte(1);
            buf.writeVarInt(size);
            buf.writeVarIntArray(palette);
            buf.writeLongArray(storage.getRaw());
        }

        @Override
        public void extractNumbers(int[] out) {
            // Stops at size or the length of out, whichever is smaller, leaving any later slots of
            // out untouched.
            for (int i = 0, il = Math.min(size, out.length); i < il; i++) {
                out[i] = palette[storage.get(i)];
            }
        }

        @Override
        public <T> void extractData(T[] out, IntFunction<T> codec) {
            for (int i = 0, il = Math.min(size, out.length); i < il; i++) {
                out[i] = codec.apply(palette[storage.get(i)]);
            }
        }
    }

    record SingleBitPalette(int value) implements IBitPalette {

        @Override
        public int get(int index) {
            return value;
        }

        @Override
        public void extractNumbers(int[] out) {
            // Fills the whole out array whatever its length, unlike the other two forms.
            Arrays.fill(out, value);
        }

        @Override
        public <T> void extractData(T[] out, IntFunction<T> codec) {
            Arrays.fill(out, codec.apply(value));
        }

        @Override
        public <T> IDataPalette<T> toPalette(IntFunction<T> codec, IntFunction<T[]> arrayCreator) {
            return new IDataPalette.SingleDataPalette<>(codec.apply(value));
        }


        @Override
        public void write(FriendlyByteBuf buf) {
            buf.writeByte(0);
            buf.writeVarInt(value);
        }

        @Override
        public int requiredBits() {
            return 1;
        }

        @Override
        public int requiredBytes() {
            return 5;
        }
    }

    record NoBitPalette(int[] values) implements IBitPalette {

        @Override
        public int get(int index) {
            // Values are stored unpacked, so index must lie inside the array.
            return values[index];
        }

        @Override
        public void extractNumbers(int[] out) {
            System.arraycopy(values, 0, out, 0, Math.min(values.length, out.length));
        }

        @Override
        public <T> void extractData(T[] out, IntFunction<T> codec) {
            for (int i = 0, il = Math.min(values.length, out.length); i < il; i++) {
                out[i] = codec.apply(values[i]);
            }
        }

        @Override
        public <T> IDataPalette<T> toPalette(IntFunction<T> codec, IntFunction<T[]> arrayCreator) {
            T[] value = arrayCreator.apply(values.length);
            for (int i = 0, il = values.length; i < il; i++) {
                value[i] = codec.apply(values[i]);
            }
            return new IDataPalette.NoDataPalette<>(value);
        }

        @Override
        public void write(FriendlyByteBuf buf) {
            buf.writeByte(2);
            buf.writeVarIntArray(values);
        }

        @Override
        public int requiredBits() {
            return 8;
        }

        @Override
        public int requiredBytes() {
            // One byte plus 4 per value.
            return 1 + (values.length * 4);
        }
    }
}
