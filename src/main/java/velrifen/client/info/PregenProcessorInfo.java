/*
 * Turns a status packet about a chunk pre-generation task into a stacked list of text lines,
 * progress bars, padding and button rows, which is drawn as one overlay panel and also receives
 * its clicks. read decodes the packet in a fixed field order and rebuilds the list from scratch,
 * and generateExample builds a fixed preview from local memory figures instead. The cached height
 * is recomputed after each rebuild and is read later by render and getHeight. The header row's
 * minimize button only flips a flag, so the compact layout appears on the next read. The footer
 * row's buttons send task actions with the task name to the server.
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
import velrifen.common.generator.GenerationType;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.TaskPacket;
import velrifen.common.utils.misc.Area;

public class PregenProcessorInfo implements IProcessorInfo {
    
    /**
     * Rebuilt in full by read or generateExample; render and onClick walk it in this order, header
     * first.
     */
    List<IRenderObj> objects = new ObjectArrayList<>();
    /**
     * Total height of the current list, recomputed after each rebuild and not touched by the
     * render loop.
     */
    float height = 0;
    
    /**
     * Flipped by HeaderMenu.onMinimize and read only by read, so a toggle changes nothing until
     * the next packet is decoded.
     */
    boolean minimized = false;
    
    /**
     * Only used for the dimension label; while null the panel shows the "unknown" text.
     */
    ResourceKey<Level> dimension;
    
    @Override
    public void setDimension(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }
    
    /**
     * The preview always shows the fixed name "Example Task", the FAST_CHECK_GEN type, a paused
     * status and this JVM's own memory use, and it ignores the minimized flag.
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
        objects.add(IRenderObj.text(TextUtil.translate("gui.chunk_pregen.taskgenerator.task_type").plainCopy().append(" ").append(GenerationType.FAST_CHECK_GEN.createText())));
        objects.add(IRenderObj.text("ui.chunk_pregen.deleter.dimension", dimension == null ? TextUtil.translate("ui.chunk_pregen.deleter.dimension.unknown") : TextUtil.dimension(dimension)));
        objects.add(IRenderObj.text("ui.chunk_pregen.deleter.paused"));
        // Shifting by 20 turns bytes into MiB, so 536870912 used bytes shows as 512. The fraction
        // is used over max, with a guard that gives 0 when max is not positive.
        objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.ram", NUMBERS.format((totalMemory - freeMemory) >> 20), NUMBERS.format(maxMemory >> 20), maxMemory <= 0 ? 0 : (float) (totalMemory - freeMemory) / maxMemory));
        objects.add(IRenderObj.padding(1));
        objects.add(new FooterMenu(true, "Example Task"));
        height = IRenderObj.height(objects);
    }
    
    @Override
    public void read(FriendlyByteBuf buf) {
        //Prepare for data reading
        boolean preparing = buf.readBoolean();
        // Fields must be read in exactly the order the sender writes them, or every later value is
        // misread.
        String taskName = buf.readUtf();
        // A negative byte means no type, and the type line is then left out. Any other value
        // indexes GenerationType.values(), so it must lie inside the enum's range.
        int modeValue = buf.readByte();
        GenerationType type = modeValue < 0 ? null : GenerationType.values()[modeValue];
        long totalMemory = buf.readLong();
        long maxMemory = buf.readLong();
        long freeMemory = buf.readLong();
        
        //Defaults
        long prepValue = 0;
        // These defaults stay in place for every value the chosen branch below does not read. A
        // preparing packet leaves running false, and that false is what the footer receives.
        long prepMax = 0;
        
        boolean running = false;
        boolean validating = false;
        long validationProgress = 0;
        long validationTotal = 0;
        boolean multithreaded = false;
        long duration = 0;
        long totalChunks = 0;
        long terrainDone = 0;
        float speed_terrain = 0;
        long lightDone = 0;
        float speed_light = 0;
        int pointsOfInterest = 0;
        int chunksLoaded = 0;
        long lightQueue = 0;
        int chunksToUnload = 0;
        Area area = null;
        
        // A preparing packet carries only the two preparation counters after the common header.
        // Every other packet carries the full running block instead.
        if (preparing) {
            //Prepare for data reading
            prepValue = buf.readLong();
            prepMax = buf.readLong();
        } else {
            
            //Prepare for data reading
            running = buf.readBoolean();
            validating = buf.readBoolean();
            // The two validation counters are present on the wire only when this flag is true.
            if (validating) {
                validationProgress = buf.readLong();
                validationTotal = buf.readLong();
            }
            multithreaded = buf.readBoolean();
            
            //Informative
            duration = buf.readLong();
            totalChunks = buf.readLong();
            terrainDone = buf.readLong();
            speed_terrain = buf.readFloat();
            lightDone = buf.readLong();
            speed_light = buf.readFloat();
            pointsOfInterest = buf.readInt();
            chunksLoaded = buf.readInt();
            lightQueue = buf.readLong();
            chunksToUnload = buf.readInt();
            // The area is optional and has its own presence flag; without it the running layout
            // shows the "fetching" line.
            if (buf.readBoolean()) {
                area = new Area(buf);
            }
        }
        
        //Objects
        objects.clear();
        objects.add(new HeaderMenu());
        objects.add(IRenderObj.text("ui.chunk_pregen.generator.header", Align.CENTER));
        objects.add(IRenderObj.padding(1));
        objects.add(IRenderObj.text("ui.chunk_pregen.deleter.name", taskName));
        if (type != null) {
            objects.add(IRenderObj.text(TextUtil.translate("gui.chunk_pregen.taskgenerator.task_type").plainCopy().append(" ").append(type.createText())));
        }
        // The compact layout drops the dimension, memory, area, ETA, queue and validation lines
        // and keeps a single progress bar.
        if (minimized) {
            if (preparing) {
                objects.add(IRenderObj.text("ui.chunk_pregen.deleter.prep"));
                objects.add(IRenderObj.bar("ui.chunk_pregen.deleter.prep.progress", NUMBERS.format(prepValue), NUMBERS.format(prepMax), (float) prepValue / prepMax));
                objects.add(IRenderObj.padding(1));
            } else if (!running) {
                objects.add(IRenderObj.text("ui.chunk_pregen.deleter.paused"));
            } else {
                objects.add(IRenderObj.text("ui.chunk_pregen.deleter.running_time", getTime(duration)));
                // The light counter drives this one bar, clamped to 1 and shown as 0 when the
                // total is zero.
                objects.add(IRenderObj.bar("ui.chunk_pregen.deleter.progress", NUMBERS.format(lightDone), NUMBERS.format(totalChunks), totalChunks == 0 ? 0 : Math.min(1, (float) lightDone / totalChunks)));
                objects.add(IRenderObj.padding(1));
            }
        } else {
            objects.add(IRenderObj.text("ui.chunk_pregen.deleter.dimension", dimension == null ? TextUtil.translate("ui.chunk_pregen.deleter.dimension.unknown") : TextUtil.dimension(dimension)));
            if (preparing) {
                objects.add(IRenderObj.text("ui.chunk_pregen.deleter.prep"));
                objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.ram", NUMBERS.format((totalMemory - freeMemory) >> 20), NUMBERS.format(maxMemory >> 20), maxMemory <= 0 ? 0 : (float) (totalMemory - freeMemory) / maxMemory));
                objects.add(IRenderObj.bar("ui.chunk_pregen.deleter.prep.progress", NUMBERS.format(prepValue), NUMBERS.format(prepMax), (float) prepValue / prepMax));
            } else if (!running) {
                objects.add(IRenderObj.text("ui.chunk_pregen.deleter.paused"));
                objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.ram", NUMBERS.format((totalMemory - freeMemory) >> 20), NUMBERS.format(maxMemory >> 20), maxMemory <= 0 ? 0 : (float) (totalMemory - freeMemory) / maxMemory));
                objects.add(IRenderObj.padding(1));
            } else {
                // Here the duration is formatted as HH:mm:ss, the same value that the compact
                // layout passes to getTime.
                objects.add(IRenderObj.text("ui.chunk_pregen.deleter.running_time", DurationFormatUtils.formatDuration(duration, "HH:mm:ss")));
                if (area != null) {
                    objects.add(IRenderObj.text("ui.chunk_pregen.generator.working_area"));
                    objects.add(IRenderObj.text("ui.chunk_pregen.generator.working_area.from", area.getMinX(), area.getMinZ()));
                    objects.add(IRenderObj.text("ui.chunk_pregen.generator.working_area.to", area.getMaxX(), area.getMaxZ()));
                } else {
                    objects.add(IRenderObj.text("ui.chunk_pregen.generator.working_area.fetching"));
                }
                // Remaining chunks are divided by each speed and the quotient is multiplied by 50.
                // For example, 1000 chunks left at 2.0 gives 500, which becomes 25000. A speed of
                // zero or less shows dashes instead, which avoids dividing by zero.
                objects.add(IRenderObj.text(multithreaded ? "ui.chunk_pregen.generator.eta_full" : "ui.chunk_pregen.generator.eta_small", speed_terrain > 0 ? getTime(((long) (((totalChunks - terrainDone) / speed_terrain))) * 50) : "--:--:--", speed_light > 0 ? getTime(((long) ((totalChunks - lightDone) / speed_light)) * 50) : "--:--:--"));
                objects.add(IRenderObj.bar("ui.chunk_pregen.tracker.ram", NUMBERS.format((totalMemory - freeMemory) >> 20), NUMBERS.format(maxMemory >> 20), maxMemory <= 0 ? 0 : (float) (totalMemory - freeMemory) / maxMemory));
                objects.add(IRenderObj.padding(2));
                
                // The separate terrain bar appears only in multithreaded mode. Otherwise the light
                // counter is the only progress shown, under the plain progress label.
                if (multithreaded) {
                    objects.add(IRenderObj.text("ui.chunk_pregen.generator.terrain_progress", FLOATING_NUMBERS.format(speed_terrain)));
                    objects.add(IRenderObj.bar("ui.chunk_pregen.deleter.progress", NUMBERS.format(terrainDone), NUMBERS.format(totalChunks), totalChunks == 0 ? 0 : (float) terrainDone / totalChunks));
                    objects.add(IRenderObj.padding(2));
                }
                objects.add(IRenderObj.text(multithreaded ? "ui.chunk_pregen.generator.light_progress" : "ui.chunk_pregen.generator.progress", FLOATING_NUMBERS.format(speed_light)));
                objects.add(IRenderObj.bar("ui.chunk_pregen.deleter.progress", NUMBERS.format(lightDone), NUMBERS.format(totalChunks), totalChunks == 0 ? 0 : (float) lightDone / totalChunks));
                objects.add(IRenderObj.padding(2));
                if (validating) {
                    objects.add(IRenderObj.text("ui.chunk_pregen.generator.validating"));
                    objects.add(IRenderObj.bar("ui.chunk_pregen.deleter.progress", NUMBERS.format(validationProgress), NUMBERS.format(validationTotal), validationTotal == 0 ? 0 : (float) validationProgress / validationTotal));
                }
                objects.add(IRenderObj.text(multithreaded ? "ui.chunk_pregen.generator.queue_full" : "ui.chunk_pregen.generator.queue_small", NUMBERS.format(lightQueue), NUMBERS.format(chunksToUnload)));
                objects.add(IRenderObj.text("ui.chunk_pregen.generator.vanilla_info", NUMBERS.format(chunksLoaded), NUMBERS.format(pointsOfInterest)));
            }
        }
        // The footer receives the running flag as its first argument, which decides its pause or
        // resume button.
        objects.add(new FooterMenu(running, taskName));
        height = IRenderObj.height(objects);
    }
    
    @Override
    @OnlyIn(Dist.CLIENT)
    public void render(IRenderHelper render, int x, int y, float scale) {
        // The background is drawn two units shorter than the cached height. Each object starts 3
        // units down and 4 units in, and the offset then advances by that object's own height.
        render.setupCanvasSize(100);
        render.drawArea(x, y, 100, height - 2);
        float yOffset = 3;
        for (IRenderObj obj : objects) {
            obj.render(render, x + 4, y + yOffset, 100, scale);
            yOffset += obj.height();
        }
    }
    
    @Override
    public boolean onClick(int x, int y) {
        // The first object that reports a handled click stops the search, so an earlier object
        // wins where two overlap.
        for (IRenderObj obj : objects) {
            if (obj.onClick(x, y)) {
                return true;
            }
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
        // The float height is truncated and 6 is added, so a height of 80.7 reports 86.
        return (int) height + 6;
    }
    
    @OnlyIn(Dist.CLIENT)
    public class HeaderMenu extends IRenderObj.Interactable {
        PregenButton close = addChild(new PregenButton(0, 0, 12, 12, TextUtil.literal("X"), this::onClose));
        PregenButton minimize = addChild(new PregenButton(0, 0, 12, 12, TextUtil.literal("_"), this::onMinimize));
        
        @Override
        public float height() {
            return 0;
        }
        
        private void onClose(Button button) {
            // Closing turns the overlay option off in the shared config and saves it at once, so
            // the change persists.
            PregenConfig.INSTANCE.pregenOverlay.enabled(false);
            PregenConfig.INSTANCE.save();
        }
        
        private void onMinimize(Button button) {
            minimized = !minimized;
        }
        
        @Override
        public void setupInteractables(float x, float y, float width, float scale, float posScale) {
            // The close button is centered 2 units left of the right edge and the minimize button
            // 8 units left of it. Positions are scaled by posScale, half the button width times
            // scale is subtracted, and the top sits 1 unit above the row.
            close.setX((int) ((x + width - 2) * posScale) - (int) (close.getWidth() * 0.5f * scale));
            close.setY((int) ((y - 1) * posScale));
            minimize.setX((int) ((x + width - 8) * posScale) - (int) (minimize.getWidth() * 0.5f * scale));
            minimize.setY((int) ((y - 1) * posScale));
        }
    }
    
    /**
     * Static, so it holds only its own flag and task name. Every action it sends is keyed by that
     * name.
     */
    public static class FooterMenu extends IRenderObj.Interactable {
        PregenButton remove = addChild(new PregenButton(0, 0, 50, 14, TextUtil.translate("ui.chunk_pregen.deleter.remove"), this::onRemove));
        PregenButton stop = addChild(new PregenButton(0, 0, 50, 14, TextUtil.translate("ui.chunk_pregen.deleter.stop"), this::onStop));
        PregenButton pause;
        
        boolean paused;
        String taskId;
        
        /**
         * The flag chooses both the pause button's label and the action code it sends. When true,
         * the button shows "pause" and sends 0; when false, it shows "resume" and sends 1.
         */
        public FooterMenu(boolean paused, String taskId) {
            this.paused = paused;
            this.taskId = taskId;
            // Created in the constructor rather than at the field, because its label depends on
            // the flag that is set only here.
            pause = addChild(new PregenButton(0, 0, 50, 14, TextUtil.translate(paused ? "ui.chunk_pregen.deleter.pause" : "ui.chunk_pregen.deleter.resume"), this::onPause));
        }
        
        @Override
        public float height() {
            return 7;
        }
        
        private void onRemove(Button button) {
            // Remove sends action code 4 and stop sends code 2, each with the stored task name.
            NetworkManager.INSTANCE.sendToServer(new TaskPacket.Action(4, taskId));
        }
        
        private void onStop(Button button) {
            NetworkManager.INSTANCE.sendToServer(new TaskPacket.Action(2, taskId));
        }
        
        private void onPause(Button button) {
            NetworkManager.INSTANCE.sendToServer(new TaskPacket.Action(paused ? 0 : 1, taskId));
        }
        
        @Override
        public void setupInteractables(float x, float y, float width, float scale, float posScale) {
            // The three buttons share the row's top edge, with left edges at 0, 25 and 50 units,
            // each scaled by posScale.
            remove.setX((int) (x * posScale));
            remove.setY((int) (y * posScale));
            stop.setX((int) (x * posScale) + (int) (25 * posScale));
            stop.setY((int) (y * posScale));
            pause.setX((int) (x * posScale) + (int) (50 * posScale));
            pause.setY((int) (y * posScale));
        }
    }
    
}
