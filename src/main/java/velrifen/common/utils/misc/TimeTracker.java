/*
 * Measures the nanoseconds between start and finish and keeps them in a ring buffer of the given
 * size, so getAverage covers at most the last size samples.
 */
package velrifen.common.utils.misc;

/**
 * Times a repeated piece of work in nanoseconds and averages the last samples.
 */
public class TimeTracker {
    long[] samples;
    int index;
    int count;
    long start;
    long last;

    public TimeTracker(int size) {
        this.samples = new long[size];
    }

    public void start() {
        this.start = System.nanoTime();
    }

    public void finish() {
        this.last = System.nanoTime() - this.start;
        this.samples[this.index] = this.last;
        this.index = (this.index + 1) % this.samples.length;
        // count stops at the array length, so once full each finish overwrites the oldest slot.
        this.count = Math.min(this.count + 1, this.samples.length);
    }

    public long getLastValue() {
        return this.last;
    }

    public long getAverage() {
        if (this.count == 0) return 0L;
        // Example: size 4 with samples 10, 20, 30 gives 60 / 3 = 20; integer division drops any
        // remainder.
        long total = 0L;
        for (int i = 0; i < this.count; i++) {
            total += this.samples[i];
        }
        return total / this.count;
    }
}
