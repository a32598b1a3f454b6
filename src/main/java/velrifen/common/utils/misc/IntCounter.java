package velrifen.common.utils.misc;

/**
 * Follows a growing total (chunks done so far) and gives its rate per tick over a sliding window.
 * The window holds the last size samples, or with timed set the samples of the last size
 * milliseconds, where a tick counts as 50 ms.
 */
public class IntCounter {
    long[] values;
    long[] times;
    int head;
    int count;
    int size;
    boolean timed;
    long last;

    public IntCounter(int size) {
        this(size, false);
    }

    public IntCounter(int size, boolean timed) {
        this.size = size;
        this.timed = timed;
        // A timed window keeps at most one sample per tick of its span.
        int capacity = timed ? Math.max(2, size / 50 + 1) : Math.max(2, size);
        this.values = new long[capacity];
        this.times = new long[capacity];
    }

    public void clear() {
        this.head = 0;
        this.count = 0;
        this.last = 0;
    }

    /**
     * Records the current total.
     */
    public void setNewValue(long value) {
        long now = System.currentTimeMillis();
        this.last = value;
        int index = (this.head + this.count) % this.values.length;
        if (this.count == this.values.length) {
            this.head = (this.head + 1) % this.values.length;
        } else {
            this.count++;
        }
        this.values[index] = value;
        this.times[index] = now;
        if (this.timed) {
            // Samples that fell out of the time span are dropped, but two are always kept.
            while (this.count > 2 && now - this.times[(this.head + 1) % this.values.length] >= this.size) {
                this.head = (this.head + 1) % this.values.length;
                this.count--;
            }
        }
    }

    /**
     * The last recorded total.
     */
    public long getLastValue() {
        return this.last;
    }

    /**
     * True once the window spans its whole size.
     */
    public boolean isFull() {
        if (!this.timed) {
            return this.count >= this.values.length;
        }
        return this.count >= 2 && this.times[this.newest()] - this.times[this.head] >= this.size - 50;
    }

    /**
     * Growth of the total per tick over the window, 0 with fewer than two samples.
     */
    public float getTotalValue() {
        if (this.count < 2) {
            return 0F;
        }
        int newest = this.newest();
        float diff = this.values[newest] - this.values[this.head];
        if (!this.timed) {
            return diff / (this.count - 1);
        }
        long millis = this.times[newest] - this.times[this.head];
        return millis <= 0 ? 0F : diff * 50F / millis;
    }

    int newest() {
        return (this.head + this.count - 1) % this.values.length;
    }
}
