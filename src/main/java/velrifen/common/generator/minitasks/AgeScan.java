/*
 * Counts the chunks of a dimension's saved region files into groups by their InhabitedTime tag,
 * keeping proto chunks and unreadable chunks apart. test turns each readable chunk and onFailure
 * each unreadable one into a single number, with negative markers for the two special cases.
 * processResult folds each batch into the counters, and onCompletion reports the total, each group
 * with its share, and the proto and failed counts.
 */
package velrifen.common.generator.minitasks;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkType;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

import velrifen.base.api.TextUtil;

/**
 * Sorts the saved chunks of a dimension by how long players spent in them (InhabitedTime), so a
 * fitting limit for a timed trim can be picked. Unfinished chunks are counted apart.
 */
public class AgeScan extends BaseChunkScanTask<Long> {
    /**
     * Upper bounds in ticks of the reported groups: none, a minute, ten minutes, an hour, ten hours.
     */
    static final long[] LIMITS = {0L, 1200L, 12000L, 72000L, 720000L};
    /**
     * These are negative markers that test and onFailure emit in place of a time. processResult
     * counts them apart from the time groups.
     */
    static final long PROTO_CHUNK = -1L;
    static final long UNREADABLE = -2L;

    /**
     * There is one slot per limit plus a last slot for times above the largest limit.
     */
    long[] counts = new long[LIMITS.length + 1];
    long protoChunks;
    long failed;
    int lastFive;

    public AgeScan(ResourceKey<Level> dimension, UUID source) {
        super(dimension, source);
    }

    @Override
    public boolean hasClientOverlay() {
        return true;
    }

    @Override
    public byte getClientDataId() {
        return 3;
    }

    @Override
    public void writeData(FriendlyByteBuf buffer) {
        buffer.writeResourceLocation(this.dimension.location());
        buffer.writeVarInt(this.filesScanned);
        buffer.writeVarInt(this.totalFiles);
        buffer.writeLong(this.chunksScanned);
        buffer.writeLong(this.totalChunks);
    }

    @Override
    protected void test(ChunkPos pos, CompoundTag tag, Consumer<Long> output) {
        output.accept(ChunkSerializer.getChunkTypeFromTag(tag) == ChunkType.PROTOCHUNK ? PROTO_CHUNK : tag.getLong("InhabitedTime"));
    }

    @Override
    protected void onFailure(ChunkPos pos, Consumer<Long> output) {
        output.accept(UNREADABLE);
    }

    @Override
    protected void onInit() {
    }

    @Override
    protected void onProgressReached(int now) {
        // A message goes out only when the value has grown by five or more since the last one.
        // Because lastFive starts at 0, the first message is sent at 5.
        if (now - this.lastFive >= 5) {
            this.lastFive = now;
            this.sendMessage(TextUtil.translate("mini_task.chunk_pregen.age_scan.progress", TextUtil.NUMBERS.format(now)).withStyle(ChatFormatting.AQUA));
        }
    }

    @Override
    protected void processResult(List<Long> data) {
        for (long time : data) {
            if (time == PROTO_CHUNK || time == UNREADABLE) {
                if (time == PROTO_CHUNK) this.protoChunks++;
                else this.failed++;
                continue;
            }
            int group = 0;
            while (group < LIMITS.length && time > LIMITS[group]) group++;
            this.counts[group]++;
        }
    }

    @Override
    protected void onCompletion() {
        // The total includes proto chunks but not unreadable ones, so the percentages are shares
        // of all readable chunks. An empty scan shows 0 percent instead of dividing by zero.
        long total = this.protoChunks;
        for (long count : this.counts) total += count;
        this.sendForceMessage(TextUtil.translate("mini_task.chunk_pregen.age_scan.result", TextUtil.NUMBERS.format(total), TextUtil.dimension(this.dimension)).withStyle(ChatFormatting.GOLD));
        for (int i = 0; i < this.counts.length; i++) {
            // The extra last group has no bound of its own, so it reuses the largest limit with
            // the "above" text.
            String limit = TextUtil.NUMBERS.format(LIMITS[Math.min(i, LIMITS.length - 1)]);
            String percent = TextUtil.FLOATING_NUMBERS.format(total == 0 ? 0D : this.counts[i] * 100D / total);
            this.sendForceMessage(TextUtil.translate(i < LIMITS.length ? "mini_task.chunk_pregen.age_scan.below" : "mini_task.chunk_pregen.age_scan.above", limit, TextUtil.NUMBERS.format(this.counts[i]), percent).withStyle(ChatFormatting.AQUA));
        }
        this.sendForceMessage(TextUtil.translate("mini_task.chunk_pregen.age_scan.proto", TextUtil.NUMBERS.format(this.protoChunks)).withStyle(ChatFormatting.AQUA));
        if (this.failed > 0) this.sendForceMessage(TextUtil.translate("mini_task.chunk_pregen.age_scan.failed", TextUtil.NUMBERS.format(this.failed)).withStyle(ChatFormatting.RED));
    }
}
