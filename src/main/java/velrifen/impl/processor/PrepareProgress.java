package velrifen.impl.processor;

/**
 * Counter for shape preparation. interrupt() is one-way: reset() clears the counts but never
 * revives it.
 */
public class PrepareProgress {

    long current;
    long max;

    boolean alive = true;

    public void growValue(int add) {
        this.current += add;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public void addMax(long max) {
        this.max += max;
    }

    public void interrupt() {
        this.alive = false;
    }

    public void reset() {
        this.current = this.max = 0L;
    }

    public boolean isAlive() {
        return this.alive;
    }

    public long getCurrent() {
        return this.current;
    }

    public long getMax() {
        return this.max;
    }
}
