/*
 * Defines what an overlay panel for a server task must provide, together with a registry that
 * creates panels by numeric id. init registers one supplier per id, and create looks up the id and
 * returns a fresh instance. An instance then decodes its update in read, draws in render, handles
 * clicks in onClick and reports its size. Each shown panel class returns from getID the same
 * number it is registered under.
 */
package velrifen.client.info;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.text.DecimalFormat;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.apache.commons.lang3.time.DurationFormatUtils;

import velrifen.base.api.IRenderHelper;
import velrifen.base.api.TextUtil;

public interface IProcessorInfo {

    /**
     * Insertion-ordered map; registering an id that already exists replaces its supplier.
     */
    Int2ObjectMap<Supplier<IProcessorInfo>> GENERATORS = new Int2ObjectLinkedOpenHashMap<>();

    DecimalFormat NUMBERS = TextUtil.NUMBERS;
    DecimalFormat FLOATING_NUMBERS = TextUtil.FLOATING_NUMBERS;
    DecimalFormat FLOATING_NUMBERS_EXTENDED = TextUtil.FLOATING_NUMBERS_EXTENDED;

    static void init() {
        register(1, PregenProcessorInfo::new);
        register(2, DeletionProcessorInfo::new);
        register(3, AgeProcessorInfo::new);
        register(4, CorruptionProcessorInfo::new);
        register(5, MapScanProcessorInfo::new);
    }

    static void register(int id, Supplier<IProcessorInfo> supplier) {
        GENERATORS.put(id, supplier);
    }

    /**
     * Returns null for an id that has not been registered, including any call made before init.
     */
    static IProcessorInfo create(int id) {
        Supplier<IProcessorInfo> sup = GENERATORS.get(id);
        return sup == null ? null : sup.get();
    }

    default void setDimension(ResourceKey<Level> dimension) {}

    default void setTaskId(UUID taskId) {}

    void read(FriendlyByteBuf buf);

    @OnlyIn(Dist.CLIENT)
    void render(IRenderHelper helper, int x, int y, float scale);

    boolean onClick(int mouseX, int mouseY);

    default int getWidth() {
        return 0;
    }

    default int getHeight() {
        return 0;
    }

    int getID();

    /**
     * Math.abs makes a negative duration print like its positive value; for example, -3723000 ms
     * gives 01:02:03.
     */
    default String getTime(long time) {
        return DurationFormatUtils.formatDuration(Math.abs(time), "HH:mm:ss");
    }

    /**
     * Shifting right by 20 divides by 1,048,576 and drops the remainder; for example,
     * 1,610,612,736 bytes gives 1536.
     */
    static long toMB(long mem) {
        return mem >> 20;
    }
}
