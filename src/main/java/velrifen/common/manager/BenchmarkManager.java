package velrifen.common.manager;

import com.mojang.brigadier.Message;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.apache.commons.lang3.time.DurationFormatUtils;

import velrifen.base.api.TextUtil;
import velrifen.common.base.ProcessListener;

/**
 * Runs one benchmark at a time: its tasks report here when they finish, and once the queue is
 * empty the results go to the listeners. While it runs, no other task can start or pause.
 */
public class BenchmarkManager {
    public static final BenchmarkManager INSTANCE = new BenchmarkManager();

    boolean running = false;
    UUID owner;
    long startTime;
    List<Result> results = new ObjectArrayList<>();

    public boolean isBenchmarkRunning() {
        return this.running;
    }

    /**
     * Called after the benchmark tasks were started, by the player who started them.
     */
    public void startBenchmark(UUID owner) {
        this.running = true;
        this.owner = owner;
        this.startTime = System.currentTimeMillis();
        this.results.clear();
    }

    /**
     * Called by each benchmark task when it completes.
     */
    public void onTaskCompleted(ResourceKey<Level> dimension, Duration terrain, Duration total, long chunks) {
        if (this.running) {
            this.results.add(new Result(dimension, terrain, total, chunks));
        }
    }

    /**
     * A stopped benchmark reports nothing but the stop to its owner.
     */
    public void interruptBenchmark() {
        if (!this.running) return;
        this.running = false;
        this.results.clear();
        ProcessListener.create(this.owner).sendMessage(TextUtil.translate("command.chunk_pregen.benchmark.interrupted").withStyle(ChatFormatting.RED));
    }

    /**
     * Sends one line per finished task and the total to the listeners and to the owner, who may
     * not listen (a singleplayer owner ignores task chat while the overlay shows it), then ends
     * the benchmark.
     */
    public void onBenchmarksFinished(Consumer<Component> listener) {
        if (!this.running) return;
        this.running = false;
        if (!ServerManager.INSTANCE.isListening(this.owner)) listener = listener.andThen(ProcessListener.create(this.owner)::sendMessage);
        long chunks = 0;
        for (Result result : this.results) {
            chunks += result.chunks();
            listener.accept(TextUtil.translate("command.chunk_pregen.benchmark.result", TextUtil.dimension(result.dimension()), TextUtil.NUMBERS.format(result.chunks()), format(result.terrain()), format(result.total()), speed(result.chunks(), result.total().toMillis())).withStyle(ChatFormatting.GOLD));
        }
        long time = System.currentTimeMillis() - this.startTime;
        listener.accept(TextUtil.translate("command.chunk_pregen.benchmark.finished", TextUtil.NUMBERS.format(chunks), format(Duration.ofMillis(time)), speed(chunks, time)).withStyle(ChatFormatting.GREEN));
        this.results.clear();
    }

    private static String format(Duration duration) {
        return DurationFormatUtils.formatDuration(duration.toMillis(), "HH:mm:ss.SSS");
    }

    /**
     * Chunks per second.
     */
    private static String speed(long chunks, long millis) {
        return TextUtil.FLOATING_NUMBERS.format(millis <= 0 ? 0D : chunks * 1000D / millis);
    }

    record Result(ResourceKey<Level> dimension, Duration terrain, Duration total, long chunks) {
    }

    public enum BenchmarkSize {
        SMALL_TASK,
        LARGE_TASK;

        public boolean isSmall() {
            return this == SMALL_TASK;
        }

        public Message createSuggestion() {
            return TextUtil.translate("command.chunk_pregen.benchmark.size." + this.name().toLowerCase(Locale.ROOT));
        }
    }
}
