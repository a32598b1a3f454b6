package velrifen.common.utils.misc;

/**
 * Counts events during one period (usually a tick); onFinished closes the period. Keeps the last
 * periods for an average.
 */
public class AverageCounter {
    int[] periods;
    int index;
    int count;
    int current;
    int last;

    public AverageCounter(int size) {
        this.periods = new int[size];
    }

    public void addOne() {
        this.current++;
    }

    public void addMore(int amount) {
        this.current += amount;
    }

    public void onFinished() {
        this.last = this.current;
        this.current = 0;
        this.periods[this.index] = this.last;
        this.index = (this.index + 1) % this.periods.length;
        this.count = Math.min(this.count + 1, this.periods.length);
    }

    /**
     * Value of the last closed period.
     */
    public int getLast() {
        return this.last;
    }

    /**
     * Sum over the kept periods.
     */
    public int getTotal() {
        return (int) Math.min(Integer.MAX_VALUE, this.sum());
    }

    /**
     * Average over the kept periods, 0 before the first one closed.
     */
    public int getAverage() {
        return this.count == 0 ? 0 : (int) (this.sum() / this.count);
    }

    long sum() {
        long total = 0L;
        for (int i = 0; i < this.count; i++) {
            total += this.periods[i];
        }
        return total;
    }
}
