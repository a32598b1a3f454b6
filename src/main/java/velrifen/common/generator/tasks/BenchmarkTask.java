package velrifen.common.generator.tasks;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import velrifen.common.generator.GenerationType;
import velrifen.common.manager.BenchmarkManager;

/**
 * A square generated far out where no chunks exist yet, timed for the benchmark; registered under
 * id 7. It posts no map events and reports its times to the BenchmarkManager.
 */
public class BenchmarkTask extends SquareTask {
    static final int SMALL_RADIUS = 32;
    static final int LARGE_RADIUS = 96;

    public BenchmarkTask(String name, ResourceKey<Level> type, boolean small) {
        super(name, type, GenerationType.FAST_CHECK_GEN.getIndex(), randomFarCenter(), small ? SMALL_RADIUS : LARGE_RADIUS);
    }

    public BenchmarkTask(CompoundTag nbt) {
        super(nbt);
    }

    /**
     * A chunk 50,000 to 100,000 chunks away from the origin in a random direction.
     */
    private static ChunkPos randomFarCenter() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        double angle = random.nextDouble(Math.PI * 2D);
        double distance = random.nextDouble(50_000D, 100_000D);
        return new ChunkPos((int) (Math.cos(angle) * distance), (int) (Math.sin(angle) * distance));
    }

    @Override
    public byte getId() {
        return 7;
    }

    @Override
    protected boolean throwsEvents() {
        return false;
    }

    @Override
    public void onCompletion(Duration terrain, Duration total, long chunks) {
        BenchmarkManager.INSTANCE.onTaskCompleted(this.getDimension(), terrain, total, chunks);
    }
}
