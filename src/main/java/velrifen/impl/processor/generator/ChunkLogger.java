/*
 * Builds a chat status report for a chunk pregeneration run. Each enum constant reads one part of
 * a ChunkProcessor's state and adds it to a text component the caller passes in. The parts are the
 * task name and shape, dimension and type, progress, speed, loaded data, working area, time
 * estimate, memory and tick load, and clickable command buttons. Every part goes through wrap
 * before it is added, so all parts share one framing format. The constants keep no state of their
 * own and read every value from the processor at call time.
 */
package velrifen.impl.processor.generator;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.event.ClickEvent;

import org.apache.commons.lang3.time.DurationFormatUtils;

import velrifen.PregenConfig;
import velrifen.base.api.TextUtil;
import velrifen.impl.misc.Area;
import velrifen.impl.tracking.ServerTracker;
import velrifen.impl.tracking.WorldTracker;

public enum ChunkLogger
{

    /**
     * Adds two separately wrapped parts: the task name in red and the task's shape name in gold.
     */
    Task
    {
        @Override
        public void append(ITextComponent text, ChunkProcessor processor)
        {

            final ITextComponent name = TextUtil.applyTextStyle(TextUtil.translate("process.chunk_pregen.name", processor.getTaskName()), TextFormatting.RED);
            final ITextComponent shape = TextUtil.applyTextStyle(TextUtil.translate("process.chunk_pregen.shape", processor.getTask().getShapeName()), TextFormatting.GOLD);
            text.func_150257_a(wrap(name)).func_150257_a(wrap(shape));
        }
    },

    World
    {
        @Override
        public void append(ITextComponent text, ChunkProcessor processor)
        {
            // A plain space follows the wrapped dimension part.
            text.func_150257_a(wrap(TextUtil.applyTextStyle(TextUtil.translate("task.chunk_pregen.dimension", TextUtil.dimension(processor.getTask().getDimension())), TextFormatting.GREEN))).func_150258_a(" ");
            text.func_150257_a(wrap(TextUtil.applyTextStyle(TextUtil.translate("process.chunk_pregen.task_type", processor.task.getType().createText()), TextFormatting.DARK_AQUA)));
        }
    },

    TaskInfo
    {
        @Override
        public void append(ITextComponent text, ChunkProcessor processor)
        {
            // Both counts use the shared number formatter, so current and total progress are
            // displayed in the same style.
            final String current = TextUtil.NUMBERS.format(processor.getCurrentProcessed());
            final String total = TextUtil.NUMBERS.format(processor.getMaxProcess());
            text.func_150257_a(wrap(TextUtil.applyTextStyle(TextUtil.translate("process.chunk_pregen.task", current, total), TextFormatting.BLUE)));
        }
    },
    ProcessingSpeed
    {
        @Override
        public void append(ITextComponent text, ChunkProcessor processor)
        {
            // This is the same counter average that ExpectedTime divides by to estimate the
            // remaining time.
            final String task = TextUtil.FLOATING_NUMBERS.format(processor.getCounter().getAverage());
            text.func_150257_a(wrap(TextUtil.applyTextStyle(TextUtil.translate("process.chunk_pregen.speed", task), TextFormatting.AQUA)));
        }
    },

    LoadedFiles
    {
        @Override
        public void append(ITextComponent text, ChunkProcessor processor)
        {
            // Shows the processor's loaded chunk count next to the active region file count of the
            // current task.
            text.func_150257_a(wrap(TextUtil.applyTextStyle(TextUtil.translate("process.chunk_pregen.world_loaded_data", processor.getLoadedChunks(), processor.currentTask.getActiveRegionFiles()), TextFormatting.GOLD)));
        }
    },
    workingArea
    {
        @Override
        public void append(ITextComponent text, ChunkProcessor processor)
        {

            Area area = processor.currentTask.getWorkingArea();
            // A null working area gets a separate fetching message instead of coordinates.
            if (area != null)
            {
                text.func_150257_a(wrap(TextUtil.applyTextStyle(TextUtil.translate("process.chunk_pregen.working_area", area.getMinX(), area.getMinZ(), area.getMaxX(), area.getMaxZ()), TextFormatting.RED)));
            } else
            {
                text.func_150257_a(wrap(TextUtil.applyTextStyle(TextUtil.translate("process.chunk_pregen.working_area.fetching").func_150259_f(), TextFormatting.RED)));
            }
        }
    },

    ExpectedTime
    {
        @Override
        public void append(ITextComponent text, ChunkProcessor processor)
        {
            long total = processor.getMaxProcess();
            final double average = processor.getCounter().getAverage();
            // The remaining work is divided by the average and cast to long before multiplying, so
            // the quotient is truncated. The time per tick is floored at 50. For example, total
            // 1000, current 400 and average 20 give 600 / 20 = 30, then 30 * 50 = 1500, which
            // formats as 00:00:01. An average of zero or less skips the division and shows a
            // placeholder.
            final String main = average <= 0 ? "--:--:--" : getTime((long) ((total - processor.getCurrentProcessed()) / average) * Math.max(50L, PregenConfig.INSTANCE.timePerTick.get()));
            text.func_150257_a(wrap(TextUtil.applyTextStyle(TextUtil.translate("process.chunk_pregen.time", main, processor.getTime()), TextFormatting.GREEN)));
        }
    },

    RamUsage
    {
        @Override
        public void append(ITextComponent text, ChunkProcessor processor)
        {
            // A dimension with no tracker reports 0 pending tick updates instead of failing.
            WorldTracker tracker = ServerTracker.INSTANCE.getWorld(processor.task.getDimension());
            text.func_150257_a(wrap(TextUtil.applyTextStyle(TextUtil.ram(), TextFormatting.LIGHT_PURPLE)));
            text.func_150257_a(wrap(TextUtil.applyTextStyle(TextUtil.translate("process.chunk_pregen.ticks", tracker == null ? 0 : tracker.tickUpdates.size()), TextFormatting.BLUE)));
        }
    },
    Controls
    {
        @Override
        public void append(ITextComponent text, ChunkProcessor processor)
        {
            final String pause = "/pregen pause";
            final String resume = "/pregen resume";
            final String unlisten = "/pregen info unlisten";
            final String listen = "/pregen info listen";
            // Stop, continue and clear carry this task's name, while pause, resume, listen and
            // unlisten are sent without one.
            final String stop = "/pregen stop " + processor.getTaskName();
            final String cont = "/pregen continue " + processor.getTaskName();
            final String delete = "/pregen clear " + processor.getTaskName();

            // Each button is a translated label with a style that runs its command when clicked.
            // Each button also gets its own color.
            text.func_150257_a(wrap(TextUtil.translate("process.chunk_pregen.actions.listen").func_150259_f().func_150255_a(new Style().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, listen)).func_150238_a(TextFormatting.GREEN))));
            text.func_150257_a(wrap(TextUtil.translate("process.chunk_pregen.actions.mute").func_150259_f().func_150255_a(new Style().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, unlisten)).func_150238_a(TextFormatting.RED))));
            text.func_150257_a(wrap(TextUtil.translate("process.chunk_pregen.actions.pause").func_150259_f().func_150255_a(new Style().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, pause)).func_150238_a(TextFormatting.AQUA))));
            text.func_150257_a(wrap(TextUtil.translate("process.chunk_pregen.actions.resume").func_150259_f().func_150255_a(new Style().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, resume)).func_150238_a(TextFormatting.BLUE))));
            text.func_150257_a(wrap(TextUtil.translate("process.chunk_pregen.actions.stop").func_150259_f().func_150255_a(new Style().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, stop)).func_150238_a(TextFormatting.YELLOW))));
            text.func_150257_a(wrap(TextUtil.translate("process.chunk_pregen.actions.continue").func_150259_f().func_150255_a(new Style().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, cont)).func_150238_a(TextFormatting.DARK_AQUA))));
            text.func_150257_a(wrap(TextUtil.translate("process.chunk_pregen.actions.remove").func_150259_f().func_150255_a(new Style().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, delete)).func_150238_a(TextFormatting.GOLD))));
        }
    };

    /**
     * Routes every part through the one translation key process.chunk_pregen.wrap, so the framing
     * around each part comes from that translation.
     */
    public static ITextComponent wrap(ITextComponent text)
    {
        return TextUtil.translate("process.chunk_pregen.wrap", text);
    }

    protected String getTime(long time)
    {
        // Math.abs makes a negative estimate, such as current passing total, display as a positive
        // duration. The pattern has no day field, so hours keep counting past 24.
        return DurationFormatUtils.formatDuration(Math.abs(time), "HH:mm:ss");
    }

    /**
     * Does nothing by default. Every constant overrides this method.
     */
    public void append(ITextComponent text, ChunkProcessor processor)
    {
    }


}
