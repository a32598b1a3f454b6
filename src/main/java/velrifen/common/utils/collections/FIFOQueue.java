package velrifen.common.utils.collections;

import it.unimi.dsi.fastutil.objects.ObjectArrayFIFOQueue;

/**
 * First-in first-out queue: enqueue at the end, first and dequeue at the front.
 */
public class FIFOQueue<T> extends ObjectArrayFIFOQueue<T> {
}
