/*
 * Tracks occupied slots in a growable bit set and hands out runs of consecutive free slots, taking
 * the first gap from slot 0 that is large enough.
 */
package velrifen.common.map.base;

import java.util.BitSet;

public class RegionBitmap {
    private final BitSet used = new BitSet();

    /**
     * The second argument is a length, not an end index.
     */
    public void force(int start, int end) {
        this.used.set(start, start + end);
    }

    public void free(int start, int end) {
        this.used.clear(start, start + end);
    }

    public int getLast() {
        return this.used.length();
    }

    /**
     * With slots 0-3 and 6-9 taken, allocate(2) returns 4, while allocate(3) skips that two-slot
     * gap and returns 10.
     */
    public int allocate(int value) {
        int i = 0;

        while (true) {
            int j = this.used.nextClearBit(i);
            int k = this.used.nextSetBit(j);
            if (k == -1 || k - j >= value) {
                this.force(j, value);
                return j;
            }

            i = k;
        }
    }

    public void clear() {
        this.used.clear();
    }

    public boolean hasAny() {
        return !this.used.isEmpty();
    }
}
