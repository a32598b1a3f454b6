/*
 * Builds and draws an overlay panel for a chunk deletion task and offers buttons to remove, stop,
 * pause or resume it. read decodes the task name and memory figures, then one of two layouts
 * depending on a preparing flag. It rebuilds the render object list accordingly, choosing a short
 * or full form based on the minimized flag, and caches its height. The header's minimize button
 * flips that flag, so the new form appears on the next read. render stacks the objects down a
 * 100-wide canvas, and onClick passes clicks through them in order.
 */
package velrifen.client.info;

import carbonconfiglib.gui.base.helpers.Align;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.apache.commons.lang3.time.DurationFormatUtils;

import velrifen.PregenConfig;
import velrifen.base.api.IRenderHelper;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.comp.PregenButton;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.TaskPacket;

public class DeletionProcessorInfo implements IProcessorInfo {

    List<IRenderObj> objects = new ObjectArrayList<>();
    /**
     * Toggled by the header's minimize button and consulted only in read, so a toggle shows up
     * when the next update rebuilds the list.
     */
    boolean minimized = false;
    float height;
    /**
     * Set through setDimension; while null, the full view shows the unknown-dimension text
     * instead.
     */
    ResourceKey<Level> dimension;

    @Override
    public void setDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    @Override
    public void read(FriendlyByteBuf buf) {
        String name = buf.readUtf();
        boolean preparing = buf.readBoolean();
        // Memory values are read before the flag-dependent part, whichever branch follows.
        long usedMemory = buf.readLong();
        long maxMemory = buf.readLong();
        long freeMemory = buf.readLong();
        long preparingProgress = 0;
        long preparingMax = 0;
        boolean active = false;
        long time = 0;
        long chunksTodo = 0;
        long chunksDone = 0;
        long chunksError = 0;
        // The preparing flag decides what comes next: two longs of preparation progress, or an
        // active flag followed by time and three chunk counters. Values from the branch not taken
        // stay at their zero defaults.
        if (preparing) {
            preparingProgress = buf.readLong();
            preparingMax = buf.readLong();
        } else {
            active = buf.readBoolean();
            time = buf.readLong();
            chunksTodo = buf.readLong();
            chunksDone = buf.readLong();
            chunksError = buf.readLong();
        }


        // The list is rebuilt on every update, which also recreates the header and footer buttons.
        this.objects.clear();

        this.objects.add(new HeaderMenu(name));
        this.objects.add(IRenderObj.text("ui.chunk_pregen.deleter.header", Align.CENTER));
        this.objects.add(IRenderObj.padding(1));

        // The task name doubles as the identifier the footer sends back to the server.
        this.objects.add(IRenderObj.text("ui.chunk_pregen.deleter.name", name));

        // The minimized form drops the dimension line, the memory bar and the failed count,
        // keeping only the state and one progress line.
        if (minimized) {
            if (preparing) {
                this.objects.add(IRenderObj.text("ui.chunk_pregen.deleter.prep"));
                this.objects.add(IRenderObj.bar("ui.chunk_pregen.deleter.prep.progress", NUMBERS.format(preparingProgress), NUMBERS.format(preparingMax), (float) preparingProgress/preparingMax));
            } else if (!active) {
                this.objects.add(IRenderObj.text("ui.chunk_pregen.deleter.paused"));
            } else {
                // time is in milliseconds; for example, 3723000 formats as 01:02:03.
                this.objects.add(IRenderObj.text("ui.chunk_pregen.deleter.running_time", DurationFormatUtils.formatDuration(time, "HH:mm:ss")));
                // Math.min caps the fill at 1, so 120 done of 100 still draws a full bar.
                this.objects.add(IRenderObj.bar("ui.chunk_pregen.deleter.progress", NUMBERS.format(chunksDone), NUMBERS.format(chunksTodo), Math.min(1, (float) chunksDone / (float) chunksTodo)));
            }
        } else {
            // Falls back to a translated unknown label when setDimension has not provided a
            // dimension.
            this.objects.add(IRenderObj.text("ui.chunk_pregen.deleter.dimension", dimension == null ? TextUtil.translate("ui.chunk_pregen.deleter.dimension.unknown") : TextUtil.dimension(dimension)));

            if (preparing) {
                this.objects.add(IRenderObj.text("ui.chunk_pregen.deleter.prep"));
                // Used memory is usedMemory minus freeMemory, shown in megabytes. The fraction is
                // 0 when maxMemory is not positive; for example, 2048 MB of 4096 MB fills half the
                // bar.
                this.objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.ram", NUMBERS.format(IProcessorInfo.toMB(usedMemory - freeMemory)), NUMBERS.format(IProcessorInfo.toMB(maxMemory)), maxMemory <= 0 ? 0 : (float) (usedMemory - freeMemory) / (float) maxMemory));
                this.objects.add(IRenderObj.bar("ui.chunk_pregen.deleter.prep.progress", NUMBERS.format(preparingProgress), NUMBERS.format(preparingMax), (float) preparingProgress/preparingMax));
                this.objects.add(IRenderObj.padding(1));
            } else if (!active) {
                this.objects.add(IRenderObj.text("ui.chunk_pregen.deleter.paused"));
                this.objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.ram", NUMBERS.format(IProcessorInfo.toMB(usedMemory - freeMemory)), NUMBERS.format(IProcessorInfo.toMB(maxMemory)), maxMemory <= 0 ? 0 : (float) (usedMemory - freeMemory) / (float) maxMemory));
                this.objects.add(IRenderObj.padding(1));
            } else {
                this.objects.add(IRenderObj.text("ui.chunk_pregen.deleter.running_time", DurationFormatUtils.formatDuration(time, "HH:mm:ss")));
                this.objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.ram", NUMBERS.format(IProcessorInfo.toMB(usedMemory - freeMemory)), NUMBERS.format(IProcessorInfo.toMB(maxMemory)), maxMemory <= 0 ? 0 : (float) (usedMemory - freeMemory) / (float) maxMemory));
                // Padding values here space the running layout: 3 before the progress heading, 0.5
                // under it and 1.5 before the failed count.
                this.objects.add(IRenderObj.padding(3));
                this.objects.add(IRenderObj.text("ui.chunk_pregen.deleter.progress.header", Align.CENTER));
                this.objects.add(IRenderObj.padding(0.5F));
                this.objects.add(IRenderObj.bar("ui.chunk_pregen.deleter.progress", NUMBERS.format(chunksDone), NUMBERS.format(chunksTodo), Math.min(1, (float) chunksDone / (float) chunksTodo)));
                this.objects.add(IRenderObj.padding(1.5F));
                this.objects.add(IRenderObj.text("ui.chunk_pregen.deleter.failed", NUMBERS.format(chunksError)));
            }
        }
        // Footer receives the active flag, which picks the pause or resume label, and the task
        // name as the id for its requests.
        this.objects.add(new FooterMenu(active, name));
        this.height = IRenderObj.height(this.objects);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void render(IRenderHelper helper, int x, int y, float scale) {
        helper.setupCanvasSize(100);
        // The frame is 2 units shorter than the cached height, while getHeight reports 6 more than
        // it.
        helper.drawArea(x, y, 100, height-2);

        float off = 3;
        for (IRenderObj object : this.objects) {
            object.render(helper, x+4, y+off, 100, scale);
            off += object.height();
        }
    }

    @Override
    public boolean onClick(int mouseX, int mouseY) {
        // The first object whose onClick returns true ends the search.
        for (IRenderObj object : this.objects) {
            if (object.onClick(mouseX, mouseY))
                return true;
        }
        return false;
    }

    @Override
    public int getID() {
        return 2;
    }

    @Override
    public int getWidth() {
        return 109;
    }

    @Override
    public int getHeight() {
        // Truncates the float height before adding 6; 61.9 gives 67.
        return (int) height + 6;
    }

    /**
     * Non-static so that onMinimize can flip the enclosing panel's minimized field.
     */
    @OnlyIn(Dist.CLIENT)
    public class HeaderMenu extends IRenderObj.Interactable {

        PregenButton minimize;
        PregenButton close;

        String taskId;

        public HeaderMenu(String taskId) {
            this.close = addChild(new PregenButton(0, 0, 12, 12, TextUtil.literal("X"), this::onClose));
            this.minimize = addChild(new PregenButton(0, 0, 12, 12, TextUtil.literal("_"), this::onMinimize));
            this.taskId = taskId;
        }

        @Override
        public float height() {
            // Height 0 lets the centred title share the row with the X and _ buttons.
            return 0;
        }

        private void onClose(Button b) {
            PregenConfig.INSTANCE.pregenOverlay.enabled(false);
            PregenConfig.INSTANCE.save();
        }

        private void onMinimize(Button b) {
            // Only flips the flag; the layout changes when read next rebuilds the list.
            minimized = !minimized;
        }

        @Override
        public void setupInteractables(float x, float y, float xSize, float scale, float posScale) {
            this.close.setX((int) ((x + xSize - 2) * posScale) - (int) (this.close.getWidth() * 0.5F * scale));
            this.close.setY((int) ((y - 1) * posScale));
            // The minimize button sits 6 units left of the close button's centre, using the same
            // centring on half its scaled width.
            this.minimize.setX((int) ((x + xSize - 8) * posScale) - (int) (this.minimize.getWidth() * 0.5F * scale));
            this.minimize.setY((int) ((y - 1) * posScale));
        }
    }

    public static class FooterMenu extends IRenderObj.Interactable {

        PregenButton remove;
        PregenButton stop;
        PregenButton pause;
        boolean paused;

        String taskId;

        public FooterMenu(boolean running, String taskId) {
            // The field named paused stores the running argument. While the task is active,
            // onPause sends action 0; otherwise it sends action 1.
            this.paused = running;
            this.taskId = taskId;
            this.remove = addChild(new PregenButton(0, 0, 50, 14, TextUtil.translate("ui.chunk_pregen.deleter.remove"), this::onRemove));
            this.stop = addChild(new PregenButton(0, 0, 50, 14, TextUtil.translate("ui.chunk_pregen.deleter.stop"), this::onStop));
            // The label is chosen once here from running; it updates only when a new footer is
            // built on the next read.
            this.pause = addChild(new PregenButton(0, 0, 50, 14, TextUtil.translate(running ? "ui.chunk_pregen.deleter.pause" : "ui.chunk_pregen.deleter.resume"), this::onPause));
        }

        @Override
        public float height() {
            return 7;
        }

        private void onRemove(Button b) {
            // Each button sends a TaskPacket.Action with a fixed code and the task name; remove
            // uses 4 and stop uses 2.
            NetworkManager.INSTANCE.sendToServer(new TaskPacket.Action(4, taskId));
        }

        private void onStop(Button b) {
            NetworkManager.INSTANCE.sendToServer(new TaskPacket.Action(2, taskId));
        }

        private void onPause(Button b) {
            // Picks the action code from the flag stored at construction, not from any state
            // changed since.
            NetworkManager.INSTANCE.sendToServer(new TaskPacket.Action(paused ? 0 : 1, taskId));
        }

        @Override
        public void setupInteractables(float x, float y, float xSize, float scale, float posScale) {
            this.remove.setX((int) (x*posScale));
            this.remove.setY((int) (y * posScale));
            // Stop and pause sit 25 and 50 units right of remove, each offset scaled and truncated
            // separately before being added to the base position.
            this.stop.setX((int) (x*posScale) + (int) (25 * posScale));
            this.stop.setY((int) (y * posScale));
            this.pause.setX((int) (x*posScale) + (int) (50 * posScale));
            this.pause.setY((int) (y * posScale));
        }
    }
}
