package velrifen.common.utils.misc;

/**
 * Measures a stretch of work in milliseconds and keeps a running average of the finished ones.
 */
public class DeltaTimer {
    static final int SAMPLES = 20;
    long start = -1L;
    long last;
    long[] history = new long[SAMPLES];
    int index;
    int count;

    public void reset() {
        this.start = -1L;
        this.last = 0L;
        this.index = 0;
        this.count = 0;
    }

    public void start() {
        this.start = System.currentTimeMillis();
    }

    /**
     * Ends the stretch that start began and records it; does nothing without a start.
     */
    public void finish() {
        if (this.start < 0L) return;
        this.last = System.currentTimeMillis() - this.start;
        this.start = -1L;
        this.history[this.index] = this.last;
        this.index = (this.index + 1) % SAMPLES;
        this.count = Math.min(this.count + 1, SAMPLES);
    }

    /**
     * Time since start in milliseconds, 0 when not started.
     */
    public long getDeltaTime() {
        return this.start < 0L ? 0L : System.currentTimeMillis() - this.start;
    }

    public long getLastValue() {
        return this.last;
    }

    /**
     * Average of the last finished stretches in milliseconds, 0 before the first one.
     */
    public long getAverage() {
        if (this.count == 0) return 0L;
        long total = 0L;
        for (int i = 0; i < this.count; i++) {
            total += this.history[i];
        }
        return total / this.count;
    }
}
