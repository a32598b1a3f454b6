/*
 * Turns server performance figures into a vertical list of render rows for a tracker overlay and
 * draws them. read decodes a packet in a fixed field order, building text lines and fill bars.
 * generateExample builds the same top section from a fixed lag value and this JVM's own memory.
 * Both recompute the shared height field, which render and getHeight depend on. The nested Menu
 * toggles the minimized flag, which decides on the next read whether the packet, dimension and
 * detail sections are decoded at all.
 */
package velrifen.client.info;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import carbonconfiglib.gui.base.helpers.Align;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.PregenConfig;
import velrifen.base.api.IRenderHelper;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.comp.PregenButton;

public class TrackerInfo implements IProcessorInfo {
    /**
     * Rows in draw order; render adds up each row's height() to place the next one.
     */
    List<IRenderObj> objects = new ObjectArrayList<>();
    /**
     * Set by the Menu minimize button and only takes effect when read next runs.
     */
    boolean minimized = false;
    /**
     * Sum of row heights from IRenderObj.height, refreshed at the end of generateExample and read;
     * it goes stale if objects changes any other way.
     */
    float height = 0;
    public void clear() {
        objects.clear();
    }
    public boolean isEmpty() {
        return objects.isEmpty();
    }
    public void generateExample() {
        objects.add(new Menu());
        objects.add(IRenderObj.text("ui.chunk_pregen.tracker.header", Align.CENTER));

        // Fixed sample value: 25,000,000 / 1,000,000 gives 25.0, so the lag bar fills clamp(25, 0,
        // 50) / 50 = 0.5 and TPS is min(20, 20 / (25 / 50)) = min(20, 40) = 20.
        long averageServerLag = 25_000_000;
        float ms = averageServerLag/1000_000f;
        objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.lag", FLOATING_NUMBERS.format(ms), NUMBERS.format(averageServerLag/1000f), Mth.clamp(ms, 0, 50)/ 50f));
        float tps = Math.min(20, 20/(ms/50f));
        objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.tps", FLOATING_NUMBERS.format(tps), tps/ 20f));
        Runtime time = Runtime.getRuntime();
        long totalMemory = time.totalMemory();
        long freeMemory = time.freeMemory();
        long maxMemory = time.maxMemory();
        // Used memory is total minus free, shifted right by 20 to show whole mebibytes; the fill
        // fraction becomes 0 when the maximum is not positive, so it never divides by zero or by a
        // negative value.
        objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.ram", NUMBERS.format((totalMemory - freeMemory) >> 20),
                NUMBERS.format(maxMemory >> 20), maxMemory <= 0 ? 0 : (float)((totalMemory - freeMemory)) / maxMemory));
        height = IRenderObj.height(objects);
    }

    /**
     * Fields are decoded strictly in the order read here, so the sender must write them in that
     * order; one field too many or too few shifts every later value. The list is rebuilt from
     * scratch on each call.
     */
    @Override
    public void read(FriendlyByteBuf buffer) {
        objects.clear();
        long averageServerLag = buffer.readVarLong();
        objects.add(new Menu());
        objects.add(IRenderObj.text("ui.chunk_pregen.tracker.header", Align.CENTER));

        float ms = averageServerLag / 1000_000f;
        objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.lag", FLOATING_NUMBERS.format(ms), NUMBERS.format(averageServerLag / 1000f), Mth.clamp(ms, 0, 50) / 50f));
        // A zero lag makes ms / 50 zero and the division gives infinity, which Math.min caps at
        // 20; a lag of 100 gives 20 / 2 = 10 TPS and a half-filled bar.
        float tps = Math.min(20, 20 / (ms / 50f));
        objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.tps", FLOATING_NUMBERS.format(tps), tps / 20f));
        // Memory arrives as total, max, free, which differs from the order the example code uses,
        // so this read order must not be changed to match it.
        long totalMemory = buffer.readLong();
        long maxMemory = buffer.readLong();
        long freeMemory = buffer.readLong();
        objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.ram", NUMBERS.format((totalMemory - freeMemory) >> 20),
                NUMBERS.format(maxMemory >> 20), maxMemory <= 0 ? 0 : (float)((totalMemory - freeMemory)) / maxMemory));
        // While minimized, the remaining fields are left unread in the buffer, and only the
        // header, lag, TPS and RAM rows are shown.
        if(!minimized) {
            objects.add(IRenderObj.padding(1));
            int averagePackets = buffer.readVarInt();
            int exactPackets = buffer.readVarInt();
            objects.add(IRenderObj.text("ui.chunk_pregen.tracker.packets", NUMBERS.format(exactPackets), NUMBERS.format(averagePackets)));
            // Count-prefixed list of per-dimension entries, each a dimension id followed by a
            // variable-length time, scaled and clamped the same way as the main lag.
            int size = buffer.readVarInt();
            for (int i = 0; i < size; i++) {
                ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
                long time = buffer.readVarLong();
                ms = time / 1000_000f;
                objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.dimension_lag", TextUtil.dimension(dim), FLOATING_NUMBERS.format(ms), NUMBERS.format(time / 1000f), Mth.clamp(ms, 0, 50) / 50f));
            }
            // A boolean says whether one detailed dimension block follows; if it is false, nothing
            // more is read.
            if (buffer.readBoolean()) {
                objects.add(IRenderObj.padding(2));
                objects.add(IRenderObj.text("ui.chunk_pregen.tracker.detail", Align.CENTER));
                objects.add(IRenderObj.text(TextUtil.dimension(ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation())), Align.CENTER));
                long time = buffer.readVarLong();
                ms = time / 1000_000f;
                objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.avg_lag", FLOATING_NUMBERS.format(ms), NUMBERS.format(time / 1000f), Mth.clamp(ms, 0, 50) / 50f));
                time = buffer.readVarLong();
                ms = time / 1000_000f;
                objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.exact_lag", FLOATING_NUMBERS.format(ms), NUMBERS.format(time / 1000f), Mth.clamp(ms, 0, 50) / 50f));
                objects.add(IRenderObj.padding(1));
                objects.add(IRenderObj.text("ui.chunk_pregen.tracker.chunks", NUMBERS.format(buffer.readVarInt())));
                objects.add(IRenderObj.text("ui.chunk_pregen.tracker.poi", NUMBERS.format(buffer.readVarInt())));
                // Arguments are evaluated left to right, so the first value read fills the first
                // placeholder.
                objects.add(IRenderObj.text("ui.chunk_pregen.tracker.tiles", NUMBERS.format(buffer.readVarInt()), NUMBERS.format(buffer.readVarInt())));
                objects.add(IRenderObj.text("ui.chunk_pregen.tracker.entities", NUMBERS.format(buffer.readVarInt())));
                objects.add(IRenderObj.text("ui.chunk_pregen.tracker.block_updates", NUMBERS.format(buffer.readVarInt()), NUMBERS.format(buffer.readVarInt())));
                int exactTicks = buffer.readVarInt();
                // The queue bar fills as count / 65536, so 32,768 pending ticks draws half a bar;
                // the second value read is shown only as text.
                objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.block_queue", NUMBERS.format(exactTicks), NUMBERS.format(buffer.readVarInt()), exactTicks/65536f));
                int exactFluidTicks = buffer.readVarInt();
                objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.fluid_queue", NUMBERS.format(exactFluidTicks), NUMBERS.format(buffer.readVarInt()), exactFluidTicks/65536f));
            }
        }
        // This must run after the list is complete, because render sizes the background from it
        // and getHeight reports it.
        height = IRenderObj.height(objects);
    }

    /**
     * Draws a background 100 wide and height - 2 tall, then stacks rows starting 3 below the top
     * and 4 in from the left, advancing by each row's height.
     */
    @Override
    @OnlyIn(Dist.CLIENT)
    public void render(IRenderHelper helper, int x, int y, float scale) {
        helper.setupCanvasSize(100);
        helper.drawArea(x, y, 100, height-2);
        float yOffset = 3;
        for(IRenderObj obj : objects) {
            obj.render(helper, x+4, y+yOffset, 100, scale);
            yOffset+= obj.height();
        }
    }
    /**
     * Offers the click to rows in list order and stops at the first that handles it, so earlier
     * rows take precedence.
     */
    @Override
    public boolean onClick(int mouseX, int mouseY) {
        for(IRenderObj obj : objects)
            if(obj.onClick(mouseX, mouseY))
                return true;
        return false;
    }

    /**
     * Zero-height row holding the close and minimize buttons; because it adds no height, the
     * header row after it starts at the same offset.
     */
    @OnlyIn(Dist.CLIENT)
    public class Menu extends IRenderObj.Interactable {
        PregenButton close = addChild(new PregenButton(0, 0, 12, 12, TextUtil.literal("X"), this::onClose));
        PregenButton minimize = addChild(new PregenButton(0, 0, 12, 12, TextUtil.literal("_"), this::onMinimize));

        @Override
        public float height() {
            return 0;
        }

        /**
         * Turns the tracker overlay off in the config and saves it immediately; the row list
         * itself is left unchanged.
         */
        private void onClose(Button button) {
            PregenConfig.INSTANCE.trackerOverlay.enabled(false);
            PregenConfig.INSTANCE.save();
        }
        private void onMinimize(Button button) {
            minimized = !minimized;
        }

        /**
         * Places both 12-wide buttons at the row's top-right corner, scaling positions by posScale
         * and widths by scale; minimize sits 6 units left of close, and both use close's width,
         * which equals minimize's.
         */
        @Override
        public void setupInteractables(float x, float y, float width, float scale, float posScale) {
            close.setX((int)((x+width-3)*posScale) - (int)(close.getWidth()*scale));
            close.setY((int)((y-1)*posScale));
            minimize.setX((int)((x+width-9)*posScale) - (int)(close.getWidth()*scale));
            minimize.setY((int)((y-1)*posScale));
        }
    }
    @Override
    public int getWidth() {
        return 109;
    }

    @Override
    public int getHeight() {
        // Truncates the float height to an int before adding 6.
        return (int)this.height+6;
    }

    @Override
    public int getID() {
        return 3;
    }

}
