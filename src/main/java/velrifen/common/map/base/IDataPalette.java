/*
 * Compresses an array of values into one of three palette shapes chosen by `of`: one shared value,
 * a table of distinct values with a per-slot index array, or the raw array when the distinct count
 * needs more than maxBpe bits. Each shape answers per-slot lookups and converts itself to an
 * IBitPalette by mapping each table entry to an int. Each shape also compares itself only with a
 * palette of the same shape and feeds slots to a consumer in slot order. The size argument to
 * iterate is used only by the single-value shape, which has no array length of its own.
 */
package velrifen.common.map.base;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ObjIntConsumer;
import java.util.function.ToIntFunction;

public interface IDataPalette<T> {
    T get(int index);

    IBitPalette toPalette(ToIntFunction<T> toInteger);

    boolean matches(IDataPalette<T> indexPalette);

    void iterate(ObjIntConsumer<T> consumer, int size);

    <E> void iterate(ObjIntConsumer<E> consumer, Function<T, E> mapper, int size);

    /**
     * Distinct values are found with a linear, equals-based indexOf, so the cost grows with the
     * number of distinct values. As soon as a newly added entry pushes getRequiredBits above
     * maxBpe, the build stops and the original array is wrapped as-is. An empty input has zero
     * entries and so yields a SimpleDataPalette with empty arrays.
     */
    static <T> IDataPalette<T> of(T[] data, int maxBpe, IntFunction<T[]> arrayGen) {
        var entries = new ObjectArrayList<T>();
        var indecies = new int[data.length];
        for (var i = 0; i < data.length; i++) {
            var value = data[i];
            var index = entries.indexOf(value);
            if (index == -1) {
                index = entries.size();
                entries.add(value);
                if (IBitPalette.getRequiredBits(entries.size()) > maxBpe) {
                    return new NoDataPalette<>(data);
                }
            }
            indecies[i] = index;
        }
        // With one distinct value the index array is dropped, because every slot resolves to that
        // value.
        if (entries.size() == 1) {
            return new SingleDataPalette<>(entries.get(0));
        }
        return new SimpleDataPalette<>(entries.toArray(arrayGen), indecies);
    }

    public record SingleDataPalette<T>(T value) implements IDataPalette<T> {
        @Override
        public T get(int index) {
            return value;
        }

        @Override
        public IBitPalette toPalette(ToIntFunction<T> toInteger) {
            return new IBitPalette.SingleBitPalette(toInteger.applyAsInt(value));
        }

        @Override
        public boolean matches(IDataPalette<T> indexPalette) {
            // Values are compared with ==, so two equal but separate instances do not match.
            return indexPalette instanceof SingleDataPalette<T> dataPalette && dataPalette.value() == value();
        }

        @Override
        public void iterate(ObjIntConsumer<T> consumer, int size) {
            for (var i = 0; i < size; i++) {
                consumer.accept(value, i);
            }

        }

        @Override
        public <E> void iterate(ObjIntConsumer<E> consumer, Function<T, E> mapper, int size) {
            // The mapper runs once, and its single result is handed to every slot.
            var result = mapper.apply(value());
            for (var i = 0; i < size; i++) {
                consumer.accept(result, i);
            }
        }

    }

    public record SimpleDataPalette<T>(T[] data, int[] indecies) implements IDataPalette<T> {
        @Override
        public T get(int index) {
            // A slot resolves in two steps: first the slot's table position, then the table entry
            // at that position.
            return data[indecies[index]];
        }
        @Override
        public IBitPalette toPalette(ToIntFunction<T> toInteger) {
            var result = new int[data.length];
            for (var i = 0; i < data.length; i++) {
                result[i] = toInteger.applyAsInt(data[i]);
            }
            return new IBitPalette.SimpleBitPalette(result, indecies);
        }
        @Override
        public boolean matches(IDataPalette<T> indexPalette) {
            // A match needs the same slot count and table size, and every entry of the other table
            // must be present in this one by equals. Each slot must then resolve to the identical
            // object.
            if (indexPalette instanceof SimpleDataPalette<T> dataPalette && dataPalette.indecies().length == indecies().length) {
                if (dataPalette.data().length != data().length) {
                    return false;
                }
                var copySet = new HashSet<>(Arrays.asList(data));
                if (!copySet.containsAll(Arrays.asList(dataPalette.data))) {
                    return false;
                }
                for (var i = 0; i < indecies.length; i++) {
                    if (this.get(i) != dataPalette.get(i)) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        public void iterate(ObjIntConsumer<T> consumer, int size) {
            // The loop length comes from indecies, not from size.
            for (var i = 0; i < indecies.length; i++) {
                consumer.accept(data[indecies[i]], i);
            }
        }

        @Override
        public <E> void iterate(ObjIntConsumer<E> consumer, Function<T, E> mapper, int size) {
            // The mapper runs once per table entry rather than once per slot. For example, 4096
            // slots over 3 entries call it 3 times, and each slot then reads its cached result by
            // table position.
            var cache = (E[]) new Object[data.length];
            for (var i = 0; i < data.length; i++) {
                cache[i] = mapper.apply(data[i]);
            }
            for (var i = 0; i < indecies.length; i++) {
                consumer.accept(cache[indecies[i]], i);
            }
        }

    }

    public record NoDataPalette<T>(T[] data) implements IDataPalette<T> {
        @Override
        public T get(int index) {
            // Slots index the raw array directly, with no table.
            return data[index];
        }

        @Override
        public IBitPalette toPalette(ToIntFunction<T> toInteger) {
            var result = new int[data.length];
            for (var i = 0; i < data.length; i++) {
                result[i] = toInteger.applyAsInt(data[i]);
            }
            return new IBitPalette.NoBitPalette(result);
        }

        @Override
        public void iterate(ObjIntConsumer<T> consumer, int size) {
            for (var i = 0; i < data.length; i++) {
                consumer.accept(data[i], i);
            }
        }

        @Override
        public <E> void iterate(ObjIntConsumer<E> consumer, Function<T, E> mapper, int size) {
            for (var i = 0; i < data.length; i++) {
                consumer.accept(mapper.apply(data[i]), i);
            }
        }

        @Override
        public boolean matches(IDataPalette<T> indexPalette) {
            // The arrays must have equal length, and every slot must hold the identical object by
            // ==.
            if (indexPalette instanceof NoDataPalette<T> dataPalette && dataPalette.data().length == data().length) {
                for (var i = 0; i < data.length; i++) {
                    if (this.get(i) != dataPalette.get(i)) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

    }

}
