/*
 * Forwards lookups, bit conversion and iteration to whatever source palette it currently holds.
 * resolve swaps that source for the one a getter returns for sourceY, so every read before resolve
 * goes to the palette given to the constructor.
 */
package velrifen.common.map.base;

import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ObjIntConsumer;
import java.util.function.ToIntFunction;

public class ReferencePalette<T> implements IDataPalette<T> {
    IDataPalette<T> source;
    int sourceY;

    public ReferencePalette(IDataPalette<T> source, int sourceY) {
        this.source = source;
        this.sourceY = sourceY;
    }

    /**
     * Each call replaces the source, so resolving again against a different getter redirects all
     * later reads.
     */
    public void resolve(IntFunction<IDataPalette<T>> getter) {
        source = getter.apply(sourceY);
    }

    public int sourceY() {
        return sourceY;
    }

    @Override
    public T get(int index) {
        return source.get(index);
    }

    @Override
    public IBitPalette toPalette(ToIntFunction<T> toInteger) {
        return source.toPalette(toInteger);
    }

    @Override
    public boolean matches(IDataPalette<T> indexPalette) {
        // It never matches any palette, even one sharing the same source, so comparisons always
        // treat it as different.
        return false;
    }

    @Override
    public void iterate(ObjIntConsumer<T> consumer, int size) {
        source.iterate(consumer, size);
    }

    @Override
    public <E> void iterate(ObjIntConsumer<E> consumer, Function<T, E> mapper, int size) {
        source.iterate(consumer, mapper, size);
    }

}
