/*
 * Builds the client-side status panel for a chunk pregeneration task from a server packet and
 * draws it as a stack of IRenderObj rows. read decodes the packet fields in a fixed order, then
 * rebuilds the row list, picking rows by whether the task is preparing, running or paused and
 * whether the panel is minimized. generateExample fills the same list with placeholder values.
 * After either rebuild the total row height is stored, and render and getHeight use it. A header
 * row offers close and minimize buttons, and a footer row sends pause, stop and remove actions for
 * the task to the server.
 */
package velrifen.impl.client.info;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.apache.commons.lang3.time.DurationFormatUtils;

import velrifen.ChunkVelrifen;
import velrifen.PregenConfig;
import velrifen.base.api.Align;
import velrifen.base.api.TextUtil;
import velrifen.base.api.misc.IRenderHelper;
import velrifen.base.impl.gui.comp.PregenButton;
import velrifen.impl.misc.Area;
import velrifen.impl.network.TaskPacket;
import velrifen.impl.processor.generator.GenerationType;

public class PregenProcessorInfo implements IProcessorInfo {

    /**
     * Rows in draw order; the whole list is replaced on each read or generateExample call.
     */
    List<IRenderObj> objects = new ArrayList<>();
    /**
     * Stored sum of the row heights; it stays 0 until the list is first built.
     */
    float height = 0;
    /**
     * Flipped by the header's minimize button, but only read while the rows are rebuilt, so the
     * change shows after the next read.
     */
    boolean minimized = false;
    int dimension;
    /**
     * Set from the packet while a task is running or paused, and null while it is preparing.
     */
    UUID taskId;

    float zoomIn = 0;

    @Override
    public void setDimension(int dimension) {
        this.dimension = dimension;
    }

    /**
     * Takes the client JVM's own memory figures for the RAM bar, so the preview shows live values.
     */
    public void generateExample() {
        Runtime time = Runtime.getRuntime();
        long totalMemory = time.totalMemory();
        long freeMemory = time.freeMemory();
        long maxMemory = time.maxMemory();
        objects.clear();
        objects.add(new HeaderMenu());
        objects.add(IRenderObj.text("ui.chunk_pregen.generator.header", Align.CENTER));
        objects.add(IRenderObj.padding(1));
        objects.add(IRenderObj.text("ui.chunk_pregen.deleter.name", "Example Task"));
        objects.add(IRenderObj.text(TextUtil.translate("gui.chunk_pregen.taskgenerator.task_type").func_150259_f().func_150258_a(" ").func_150257_a(GenerationType.FAST_CHECK_GEN.createText())));
        objects.add(IRenderObj.text("ui.chunk_pregen.deleter.dimension", !DimensionManager.isDimensionRegistered(dimension) ? TextUtil.translate("ui.chunk_pregen.deleter.dimension.unknown") : TextUtil.dimension(dimension)));
        objects.add(IRenderObj.text("ui.chunk_pregen.deleter.paused"));
        // Shifting right by 20 turns bytes into MiB, for example 536870912 >> 20 = 512; the
        // fraction falls back to 0 when maxMemory is not positive.
        objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.ram", NUMBERS.format((totalMemory - freeMemory) >> 20), NUMBERS.format(maxMemory >> 20), maxMemory <= 0 ? (float)0F : (float) (totalMemory - freeMemory) / (float) maxMemory));
        objects.add(IRenderObj.padding(1));

        objects.add(new FooterMenu(true, "Example Task"));

        height = IRenderObj.height(objects);
    }

    @Override
    public void read(PacketBuffer buf) {
        // The fields must be read in exactly the order the sender writes them, and which later
        // fields exist depends on the preparing flag.
        boolean preparing = buf.readBoolean();
        String taskName = buf.func_150789_c(Short.MAX_VALUE);
        int modeValue = buf.readByte();
        // A negative byte means there is no generation type, which drops the task-type row;
        // otherwise the byte indexes GenerationType.values().
        GenerationType type = modeValue < 0 ? null : GenerationType.values()[modeValue];
        long totalMemory = buf.readLong();
        long maxMemory = buf.readLong();
        long freeMemory = buf.readLong();
        long lag = buf.readLong();

        long prepValue = 0;
        long prepMax = 0;

        boolean running = false;
        int timePerTick = 0;
        boolean priority = false;
        long duration = 0;
        long totalChunks = 0;
        long done = 0;
        float speed = 0;
        Area area = null;

        if(preparing) {
            prepValue = buf.readLong();
            prepMax = buf.readLong();
            this.taskId = null;
        } else {
            running = buf.readBoolean();
            timePerTick = buf.readInt();
            priority = buf.readBoolean();
            duration = buf.readLong();
            totalChunks = buf.readLong();
            done = buf.readLong();
            speed = buf.readFloat();
            // The area is optional and comes after a presence flag; without it the panel shows a
            // fetching line. The UUID is read after the area.
            if(buf.readBoolean()) {
                area = new Area(buf);
            }
            this.taskId = buf.func_179253_g();
        }

        objects.clear();
        // HeaderMenu reports a height of 0, so it shares its line with the centred title below it.
        objects.add(new HeaderMenu());
        objects.add(IRenderObj.text("ui.chunk_pregen.generator.header", Align.CENTER));
        objects.add(IRenderObj.padding(1));
        objects.add(IRenderObj.text("ui.chunk_pregen.deleter.name", taskName));
        if(type != null) {
            objects.add(IRenderObj.text(TextUtil.translate("gui.chunk_pregen.taskgenerator.task_type").func_150259_f().func_150258_a(" ").func_150257_a(type.createText())));
        }
        // The minimized layout leaves out the dimension, the RAM bar and the detailed running
        // figures, and keeps only the state and the progress.
        if(minimized) {
            if(preparing) {
                objects.add(IRenderObj.text("ui.chunk_pregen.deleter.prep"));
                objects.add(IRenderObj.bar("ui.chunk_pregen.deleter.prep.progress", NUMBERS.format(prepValue), NUMBERS.format(prepMax), (float) prepValue / (float) prepMax));
                objects.add(IRenderObj.padding(1));
            } else {
                if(!running) {
                    objects.add(IRenderObj.text("ui.chunk_pregen.deleter.paused"));
                } else {
                    objects.add(IRenderObj.text("ui.chunk_pregen.deleter.running_time", getTime(duration)));
                    // Guarded against a zero totalChunks and capped at 1; for example 250 of 1,000
                    // chunks gives 0.25.
                    objects.add(IRenderObj.bar("ui.chunk_pregen.deleter.progress", NUMBERS.format(done), NUMBERS.format(totalChunks), totalChunks == 0 ? 0 : Math.min(1, (float) done / (float) totalChunks)));
                    // lag is mapped onto a scale of 50 and capped, so 25 gives a half-full bar and
                    // 80 gives a full one.
                    objects.add(IRenderObj.bar("ui.chunk_pregen.generator.server_lag", lag, Math.min(1, lag / 50F)));
                    objects.add(IRenderObj.padding(1));
                }
            }
        } else {
            objects.add(IRenderObj.text("ui.chunk_pregen.deleter.dimension", !DimensionManager.isDimensionRegistered(dimension) ? TextUtil.translate("ui.chunk_pregen.deleter.dimension.unknown") : TextUtil.dimension(dimension)));
            if(preparing) {
                objects.add(IRenderObj.text("ui.chunk_pregen.deleter.prep"));
                objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.ram", NUMBERS.format((totalMemory - freeMemory) >> 20), NUMBERS.format(maxMemory >> 20), maxMemory <= 0 ? (float) 0F : (float) (totalMemory - freeMemory) / (float) maxMemory));
                objects.add(IRenderObj.bar("ui.chunk_pregen.deleter.prep.progress", NUMBERS.format(prepValue), NUMBERS.format(prepMax), (float) prepValue / (float) prepMax));
            } else {
                if(!running) {
                    objects.add(IRenderObj.text("ui.chunk_pregen.deleter.paused"));
                    objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.ram", NUMBERS.format((totalMemory - freeMemory) >> 20), NUMBERS.format(maxMemory >> 20), maxMemory <= 0 ? (float)0F : (float) (totalMemory - freeMemory) / (float) maxMemory));
                    objects.add(IRenderObj.padding(1));
                } else {
                    objects.add(IRenderObj.text("ui.chunk_pregen.deleter.running_time", DurationFormatUtils.formatDuration(duration, "HH:mm:ss")));
                    objects.add(IRenderObj.text(priority ? "ui.chunk_pregen.generator.time_per_tick.priority" : "ui.chunk_pregen.generator.time_per_tick", TextUtil.NUMBERS.format(timePerTick)));
                    objects.add(IRenderObj.bar("ui.chunk_pregen.generator.server_lag", lag, Math.min(1, lag / 50F)));
                    if(area != null) {
                        objects.add(IRenderObj.text("ui.chunk_pregen.generator.working_area"));
                        objects.add(IRenderObj.text("ui.chunk_pregen.generator.working_area.from", area.getMinX(), area.getMinZ()));
                        objects.add(IRenderObj.text("ui.chunk_pregen.generator.working_area.to", area.getMaxX(), area.getMaxZ()));
                    } else {
                        objects.add(IRenderObj.text("ui.chunk_pregen.generator.working_area.fetching"));
                    }

                    objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.ram", NUMBERS.format((totalMemory - freeMemory) >> 20), NUMBERS.format(maxMemory >> 20), maxMemory <= 0 ? (float) 0F : (float) (totalMemory - freeMemory) / (float) maxMemory));
                    objects.add(IRenderObj.padding(2));

                    // The cast applies to remaining chunks divided by speed, and the result is
                    // then multiplied by at least 50: with 1,000 total, 400 done, speed 20 and
                    // timePerTick 30, 600 / 20 = 30, and 30 times 50 gives 1500 for getTime.
                    objects.add(IRenderObj.text("ui.chunk_pregen.generator.eta_small", speed <= 0 ? "--:--:--" : getTime((long) ((totalChunks - done) / speed) * Math.max(50L, timePerTick))));
                    objects.add(IRenderObj.text("ui.chunk_pregen.generator.progress", FLOATING_NUMBERS.format(speed)));
                    objects.add(IRenderObj.bar("ui.chunk_pregen.deleter.progress", NUMBERS.format(done), NUMBERS.format(totalChunks), totalChunks == 0 ? 0 : (float) done / (float) totalChunks));
                }
            }
        }
        // The footer is added in every state, always as the last row.
        objects.add(new FooterMenu(running, taskName));

        height = IRenderObj.height(objects);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void render(IRenderHelper helper, int x, int y, float scale) {
        // A canvas width of 100 matches the row width passed to each element.
        helper.setupCanvasSize(100);
        // The background is drawn 2 units shorter than the summed row height.
        float maxY = height-2;

        helper.drawArea(x, y, 100, maxY);

        // Rows start 3 units below the top and 4 units in from the left, and each one is placed at
        // the running total of the heights before it.
        float yOffset = 3;
        for(IRenderObj obj : objects) {
            obj.render(helper, x + 4, y + yOffset, 100, scale);
            yOffset += obj.height();
        }
    }

    @Override
    public boolean onClick(int x, int y) {
        for(IRenderObj obj : objects) {
            if(obj.onClick(x, y))
                return true;
        }
        return false;
    }

    @Override
    public int getID() {
        return 1;
    }

    @Override
    public int getWidth() {
        return 109;
    }

    @Override
    public int getHeight() {
        // The cast applies to height alone, so a height of 37.5 becomes 37 + 6 = 43.
        return (int) height+6;
    }

    /**
     * A static class, so it holds no reference to the panel; it keeps the string it was built with
     * in taskId and sends it with every action.
     */
    public static class FooterMenu extends IRenderObj.Interactable {
        /**
         * Field initializers run before the constructor body, so remove and stop are registered
         * before pause; each button starts at 0,0 with a 50 by 14 size and setupInteractables
         * places it on every frame.
         */
        PregenButton remove = addChild(new PregenButton(0, 0, 50, 14, TextUtil.translate("ui.chunk_pregen.deleter.remove"), this::onRemove));
        PregenButton stop = addChild(new PregenButton(0, 0, 50, 14, TextUtil.translate("ui.chunk_pregen.deleter.stop"), this::onStop));
        PregenButton pause;
        boolean paused;
        String taskId;

        public FooterMenu(boolean paused, String taskId) {
            this.paused = paused;
            this.taskId = taskId;
            // pause is created here rather than in a field initializer because its label depends
            // on the constructor's paused argument.
            this.pause = addChild(new PregenButton(0, 0, 50, 14, TextUtil.translate(paused ? "ui.chunk_pregen.deleter.pause" : "ui.chunk_pregen.deleter.resume"), this::onPause));
        }

        @Override
        public float height() {
            // Reserves 7 panel units, which is 14 widget units at SCALE 2 and matches the button
            // height.
            return 7;
        }

        private void onRemove(GuiButton button) {
            // Each handler sends one TaskPacket.Action with a fixed numeric code and the stored
            // task string; onPause picks its code from the paused flag captured at construction.
            ChunkVelrifen.NETWORKING.sendToServer(new TaskPacket.Action(4, taskId));
        }

        private void onStop(GuiButton button) {
            ChunkVelrifen.NETWORKING.sendToServer(new TaskPacket.Action(2, taskId));
        }

        private void onPause(GuiButton button) {
            ChunkVelrifen.NETWORKING.sendToServer(new TaskPacket.Action(this.paused ? 0 : 1, taskId));
        }

        @Override
        public void setupInteractables(float x, float y, float width, float scale, float posScale) {
            // The buttons sit on one row, 25 panel units apart: with x at 4 and posScale at 2,
            // remove is at 8, stop at 58 and pause at 108.
            remove.field_146128_h = (int) ((x) * posScale);
            remove.field_146129_i = (int) (y * posScale);
            stop.field_146128_h = (int) ((x) * posScale) + (int) (25 * posScale);
            stop.field_146129_i = (int) (y * posScale);
            pause.field_146128_h = (int) ((x) * posScale) + (int) (50 * posScale);
            pause.field_146129_i = (int) (y * posScale);
        }
    }

    @SideOnly(Side.CLIENT)
    public class HeaderMenu extends IRenderObj.Interactable {
        PregenButton close = addChild(new PregenButton(0, 0, 12, 12, TextUtil.literal("X"), this::onClose));
        PregenButton minimize = addChild(new PregenButton(0, 0, 12, 12, TextUtil.literal("_"), this::onMinimize));

        @Override
        public float height() {
            return 0;
        }

        private void onClose(GuiButton button) {
            // Closing turns the overlay off in the config and saves the config at once, rather
            // than only hiding this panel.
            PregenConfig.INSTANCE.pregenOverlay.enabled(false);
            PregenConfig.INSTANCE.save();
        }

        private void onMinimize(GuiButton button) {
            minimized = !minimized;
        }

        @Override
        public void setupInteractables(float x, float y, float width, float scale, float posScale) {
            // Anchored to the right edge: with x at 4, width 100, posScale 2, scale 0.5 and a
            // widget width of 12, close lands at 204 - 3 = 201, and minimize sits 6 panel units
            // further left.
            close.field_146128_h = (int) ((x + width - 2) * posScale) - (int) (close.getWidgetWidth() * 0.5F * scale);
            // Subtracting 1 from y lifts the buttons one unit above the row, over the title line,
            // since the header has no height of its own.
            close.field_146129_i = (int) ((y - 1) * posScale);
            minimize.field_146128_h = (int) ((x + width - 8) * posScale) - (int) (minimize.getWidgetWidth() * 0.5F * scale);
            minimize.field_146129_i = (int) ((y - 1) * posScale);
        }
    }
}
