package velrifen.common.generator;

import java.util.Locale;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import velrifen.base.api.TextUtil;

/**
 * How a generation task treats the chunks of its shape. The declaration order is the index that
 * tasks store and the client reads back, so it must stay stable.
 */
public enum GenerationType {
    /**
     * Generates the chunks that the region files do not hold yet; existing chunks count as done.
     */
    FAST_CHECK_GEN(true, false, ChunkStatus.FEATURES),
    /**
     * Reads every existing chunk first and also finishes the ones that were saved before they
     * were fully generated.
     */
    NORMAL_GEN(true, true, ChunkStatus.FEATURES),
    /**
     * Loads the chunks that already exist, fully, so the active retrogen features reach them.
     */
    RETROGEN(false, false, ChunkStatus.FULL),
    /**
     * Generates missing chunks only up to their terrain, without features, light or entities.
     */
    TERRAIN_ONLY(false, false, ChunkStatus.CARVERS);

    final boolean subTask;
    final boolean accurateScan;
    final ChunkStatus mainStatus;

    GenerationType(boolean subTask, boolean accurateScan, ChunkStatus mainStatus) {
        this.subTask = subTask;
        this.accurateScan = accurateScan;
        this.mainStatus = mainStatus;
    }

    public int getIndex() {
        return this.ordinal();
    }

    /**
     * Whether the chunks get a second, full pass (finishing and light) after the main pass.
     */
    public boolean hasSubTask() {
        return this.subTask;
    }

    /**
     * Whether existing chunks are read to see how far they were generated.
     */
    public boolean requiresAccurateScan() {
        return this.accurateScan;
    }

    /**
     * The status the main pass brings the chunks to.
     */
    public ChunkStatus getMainStatus() {
        return this.mainStatus;
    }

    public MutableComponent createText() {
        return TextUtil.translate("generation_type.chunk_pregen." + this.name().toLowerCase(Locale.ROOT));
    }

    public MutableComponent createSuggestion() {
        return TextUtil.translate("generation_type.chunk_pregen." + this.name().toLowerCase(Locale.ROOT) + ".desc");
    }
}
