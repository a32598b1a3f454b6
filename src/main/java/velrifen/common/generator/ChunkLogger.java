/*
 * Builds a chat status report for one chunk pregeneration task, with each enum constant adding one
 * section to a shared MutableComponent. Every section reads its figures from a ChunkProcessor, its
 * process, its queues and its two speed trackers, and turns them into localized text. Most pieces
 * go through wrap so they share one frame key. Sections run from the task's identity and
 * dimension, through throughput, estimated time, memory and scheduled ticks, to a row of clickable
 * command buttons. The constants hold no state, so the caller chooses which of them to call and in
 * what order.
 */
package velrifen.common.generator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.level.Level;

import org.apache.commons.lang3.time.DurationFormatUtils;

import velrifen.base.api.TextUtil;
import velrifen.common.manager.IProcess;
import velrifen.common.utils.misc.Area;

public enum ChunkLogger {
    
    /**
     * Appends the task name in red and its shape in gold as two wrapped pieces, with nothing
     * placed between them.
     */
    Task {
        @Override
        public void append(MutableComponent text, ChunkProcessor processor) {
            Component name = TextUtil.translate("process.chunk_pregen.name", processor.getTaskName()).withStyle(ChatFormatting.RED);
            Component shape = TextUtil.translate("process.chunk_pregen.shape", processor.getTask().getShapeName()).withStyle(ChatFormatting.GOLD);
            
            text.append(ChunkLogger.wrap(name)).append(ChunkLogger.wrap(shape));
        }
    },
    World {
        @Override
        public void append(MutableComponent text, ChunkProcessor processor) {
            // A literal space follows the wrapped dimension, so it is set apart from the task type
            // piece that comes next.
            text.append(ChunkLogger.wrap(TextUtil.translate("task.chunk_pregen.dimension", TextUtil.dimension(processor.getTask().getDimension())).withStyle(ChatFormatting.GREEN))).append(" ");
            text.append(ChunkLogger.wrap(TextUtil.translate("process.chunk_pregen.task_type", processor.process.getTaskType().createText()).withStyle(ChatFormatting.DARK_AQUA)));
        }
    },
    TaskInfo {
        @Override
        public void append(MutableComponent text, ChunkProcessor processor) {
            // These use getLastValue, while ProcessingSpeed and ExpectedTime use getTotalValue of
            // the same trackers.
            String terrain = IProcess.NUMBERS.format(processor.gen_speed.getLastValue());
            String light = IProcess.NUMBERS.format(processor.light_speed.getLastValue());
            String total = IProcess.NUMBERS.format(processor.process.getTotalChunks());
            
            
            // For retrogen tasks the light slot repeats the terrain figure instead of the light
            // tracker's own value.
            if (processor.process.getTaskType() == GenerationType.RETROGEN)
                light = terrain;
            
            // The single-threaded key is also given all three arguments, so the translation
            // decides which of them it shows.
            text.append(wrap(TextUtil.translate(processor.isMultithreaded() ? "process.chunk_pregen.task_full" : "process.chunk_pregen.task_part", terrain, light, total).withStyle(ChatFormatting.BLUE)));
            
            if (processor.process.isValidating()) {
                text.append(TextUtil.translate("process.chunk_pregen.logger_split"));
                
                // Only the first two entries of this array are read and shown, each formatted with
                // the grouping number format.
                long[] progress = processor.process.getValidationProgress();
                
                text.append(wrap(TextUtil.translate("process.chunk_pregen.validation", IProcess.NUMBERS.format(progress[0]), IProcess.NUMBERS.format(progress[1]))));
            }
        }
    },
    ProcessingSpeed {
        @Override
        public void append(MutableComponent text, ChunkProcessor processor) {
            // Main speed shows zero only when the main queue is idle and the process is done,
            // while light speed shows zero whenever the light queue is idle.
            String main = IProcess.FLOATING_NUMBERS.format((processor.mainQueue.isNotWorking() && processor.process.isDone()) ? 0 : processor.gen_speed.getTotalValue());
            String light = IProcess.FLOATING_NUMBERS.format(processor.lightQueue.isNotWorking() ? 0 : processor.light_speed.getTotalValue());
            
            text.append(ChunkLogger.wrap(TextUtil.translate(processor.isMultithreaded() ? "process.chunk_pregen.speed_full" : "process.chunk_pregen.speed_part", main, light).withStyle(ChatFormatting.AQUA)));
        }
    },
    LoadedFiles {
        @Override
        public void append(MutableComponent text, ChunkProcessor processor) {
            text.append(wrap(TextUtil.translate("process.chunk_pregen.world_loaded_data", processor.process.getLoadedChunks(), processor.process.getActiveRegionFiles(), processor.process.getPointsOfInterest()).withStyle(ChatFormatting.GOLD)));
        }
    },
    workingArea {
        @Override
        public void append(MutableComponent text, ChunkProcessor processor) {
            // The working area comes from the light queue, and until one exists (null) a
            // placeholder is shown instead of coordinates.
            Area area = processor.lightQueue.getWorkingArea();
            
            if (area != null)
                text.append(ChunkLogger.wrap(TextUtil.translate("process.chunk_pregen.working_area", area.getMinX(), area.getMinZ(), area.getMaxX(), area.getMaxZ()).withStyle(ChatFormatting.RED)));
            else
                text.append(wrap(TextUtil.translate("process.chunk_pregen.working_area.fetching").plainCopy().withStyle(ChatFormatting.RED)));
        }
    },
    
    ExpectedTime {
        @Override
        public void append(MutableComponent text, ChunkProcessor processor) {
            long total = processor.process.getTotalChunks();
            
            double genSpeed = processor.gen_speed.getTotalValue();
            double lightSpeed = processor.light_speed.getTotalValue();
            // Remaining chunks divided by speed gives a tick count, which is truncated and
            // multiplied by 50 ms. For example, total 10000, normalDone 4000 and genSpeed 2.0 give
            // 3000, then 150000 ms, shown as 00:02:30. A speed of zero or below shows dashes,
            // which avoids dividing by zero.
            String main = genSpeed > 0 ? this.getTime(((long) ((total - processor.normalDone) / genSpeed)) * 50L) : "--:--:--";
            String light = lightSpeed > 0 ? this.getTime(((long) ((total - processor.lightDone) / lightSpeed)) * 50L) : "--:--:--";
            
            text.append(wrap(TextUtil.translate(processor.isMultithreaded() ? "process.chunk_pregen.time_full" : "process.chunk_pregen.time_part", main, light, processor.getTime()).withStyle(ChatFormatting.GREEN)));
        }
    },
    RamUsage {
        @Override
        public void append(MutableComponent text, ChunkProcessor processor) {
            // The world is used without a null check, so this section needs a loaded level.
            Level level = processor.process.getWorld();
            
            text.append(wrap(TextUtil.ram().withStyle(ChatFormatting.LIGHT_PURPLE)));
            // Shows how many block ticks and fluid ticks the level has scheduled.
            text.append(wrap(TextUtil.translate("process.chunk_pregen.ticks", level.getBlockTicks().count(), level.getFluidTicks().count()).withStyle(ChatFormatting.BLUE)));
        }
    },
    Controls {
        @Override
        public void append(MutableComponent text, ChunkProcessor processor) {
            // Commands embed the task name as it stands, so a name with spaces splits into extra
            // command arguments. Delete is the stop command with a trailing true.
            String pause = "/pregen pause " + processor.getTaskName();
            String resume = "/pregen resume " + processor.getTaskName();
            String unlisten = "/pregen info unlisten";
            String listen = "/pregen info listen";
            String stop = "/pregen stop " + processor.getTaskName();
            String cont = "/pregen continue " + processor.getTaskName();
            String delete = "/pregen stop " + processor.getTaskName() + " true";
            
            // Each button runs its command when clicked. Listen and mute take no task name, so
            // they act on the info feed as a whole.
            text.append(wrap(TextUtil.translate("process.chunk_pregen.actions.listen").plainCopy().withStyle(Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, listen)).withColor(ChatFormatting.GREEN))));
            text.append(wrap(TextUtil.translate("process.chunk_pregen.actions.mute").plainCopy().withStyle(Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, unlisten)).withColor(ChatFormatting.RED))));
            text.append(wrap(TextUtil.translate("process.chunk_pregen.actions.pause").plainCopy().withStyle(Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, pause)).withColor(ChatFormatting.AQUA))));
            text.append(wrap(TextUtil.translate("process.chunk_pregen.actions.resume").plainCopy().withStyle(Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, resume)).withColor(ChatFormatting.BLUE))));
            text.append(wrap(TextUtil.translate("process.chunk_pregen.actions.stop").plainCopy().withStyle(Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, stop)).withColor(ChatFormatting.YELLOW))));
            text.append(wrap(TextUtil.translate("process.chunk_pregen.actions.continue").plainCopy().withStyle(Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cont)).withColor(ChatFormatting.DARK_AQUA))));
            text.append(wrap(TextUtil.translate("process.chunk_pregen.actions.remove").plainCopy().withStyle(Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, delete)).withColor(ChatFormatting.GOLD))));
        }
    };
    
    /**
     * This base method does nothing, and every constant above replaces it.
     */
    public void append(MutableComponent text, ChunkProcessor processor) {
    
    }
    
    /**
     * Puts any piece inside the shared wrap translation so all sections share one frame.
     */
    public static MutableComponent wrap(Component text) {
        return TextUtil.translate("process.chunk_pregen.wrap", text);
    }
    
    /**
     * Math.abs makes a negative remaining time, such as done counts above total, print as
     * positive. The pattern has no days field, so hours run past 24: 90000000 ms prints as
     * 25:00:00.
     */
    protected String getTime(long time) {
        return DurationFormatUtils.formatDuration(Math.abs(time), "HH:mm:ss");
    }
}
