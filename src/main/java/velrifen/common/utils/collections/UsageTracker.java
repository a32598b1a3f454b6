package velrifen.common.utils.collections;

import it.unimi.dsi.fastutil.longs.Long2LongLinkedOpenHashMap;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Adds up the nanoseconds worker threads spent per tick and keeps the ticks of the last window, so
 * a summary gives the time used per tick.
 */
public class UsageTracker {
    final int window;
    final Long2LongLinkedOpenHashMap usage = new Long2LongLinkedOpenHashMap();

    public UsageTracker(int window) {
        this.window = window;
    }

    public synchronized void add(long tick, long nanos) {
        this.usage.addTo(tick, nanos);
    }

    /**
     * Drops the ticks that fell out of the window ending at the given tick.
     */
    public synchronized void process(long tick) {
        this.usage.keySet().removeIf(key -> key <= tick - this.window);
    }

    public synchronized LongSummary summary() {
        LongSummary summary = new LongSummary();
        this.usage.values().forEach(summary::accept);
        return summary;
    }

    /**
     * Count and sum of a set of values.
     */
    public static class LongSummary {
        long count;
        long sum;

        public LongSummary() {
        }

        public LongSummary(FriendlyByteBuf buffer) {
            this.count = buffer.readVarLong();
            this.sum = buffer.readVarLong();
        }

        public void write(FriendlyByteBuf buffer) {
            buffer.writeVarLong(this.count);
            buffer.writeVarLong(this.sum);
        }

        public void accept(long value) {
            this.count++;
            this.sum += value;
        }

        public void clear() {
            this.count = 0;
            this.sum = 0;
        }

        public void combine(LongSummary other) {
            this.count += other.count;
            this.sum += other.sum;
        }

        public double average() {
            return this.count == 0 ? 0D : (double) this.sum / this.count;
        }
    }
}
