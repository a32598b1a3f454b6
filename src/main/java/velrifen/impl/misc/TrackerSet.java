/*
 * A HashSet that hands each element given to add to a consumer first, duplicates included. The
 * initial collection goes unreported because the tracker is still null while super runs.
 */
package velrifen.impl.misc;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.Consumer;

public class TrackerSet<E> extends HashSet<E> {
	private static final long serialVersionUID = -1932205771230678083L;

	Consumer<E> tracker;

	public TrackerSet(Collection<? extends E> c, Consumer<E> tracker) {
		super(c);
		this.tracker = tracker;
	}

	@Override
	public boolean add(E e) {
		if (this.tracker != null) {
			this.tracker.accept(e);
		}
		return super.add(e);
	}
}
