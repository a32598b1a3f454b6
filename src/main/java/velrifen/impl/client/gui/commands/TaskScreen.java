/*
 * Client screen that lists generation and deletion tasks in a two-root tree, with memory bars and
 * per-task action buttons. On construction and every 40 ticks it asks the server for free memory,
 * used memory for each dimension, speeds and the task lists. The replies arrive through
 * receivedMemory, acceptSpeedData and acceptTasks, which store them in the screen's fields. The
 * nodes read those fields every time they render. acceptTasks rebuilds the children of root 0
 * (generation) and root 1 (deletion) and then reapplies the search filter. Task buttons send a
 * TaskPacket.Action with a numeric code and the task name, and render decides which buttons are
 * shown and enabled from activeTask and activePaused.
 */
package velrifen.impl.client.gui.commands;

import static velrifen.base.api.TextUtil.applyTextStyle;
import static velrifen.base.api.TextUtil.findBestMemory;
import static velrifen.base.api.TextUtil.getTime;
import static velrifen.base.api.TextUtil.getWorldSize;
import static velrifen.base.api.TextUtil.translate;
import static velrifen.base.api.TextUtil.translateStyled;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;

import org.apache.commons.lang3.mutable.MutableLong;

import velrifen.base.api.Align;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.gui.BasePregenScreen;
import velrifen.base.impl.gui.comp.PregenButton;
import velrifen.base.impl.gui.comp.PregenCheckBox;
import velrifen.base.impl.gui.comp.PregenText;
import velrifen.base.impl.gui.comp.PregenTreeList;
import velrifen.impl.misc.Area;
import velrifen.impl.misc.GenShape;
import velrifen.impl.network.MemoryPacket;
import velrifen.impl.network.TaskPacket;
import velrifen.impl.processor.deleter.tasks.DeletionExcess;
import velrifen.impl.processor.deleter.tasks.DeletionTimeout;
import velrifen.impl.processor.deleter.tasks.IDeletionTask;
import velrifen.impl.processor.generator.tasks.ITask;

public class TaskScreen extends BasePregenScreen implements MemoryPacket.IMemoryReceiver, TaskPacket.ISpeedReceiver {

    /**
     * Label table read by the nodes: row 0 holds pause/resume, chosen by activePaused; row 1 holds
     * start/stop, chosen by whether the task is active; row 2 holds only delete.
     */
    public static final ITextComponent[][] TYPES = new ITextComponent[][]{new ITextComponent[]{translate("gui.chunk_pregen.task_screen.nodes.pause"), translate("gui.chunk_pregen.task_screen.nodes.resume")}, new ITextComponent[]{translate("gui.chunk_pregen.task_screen.nodes.start"), translate("gui.chunk_pregen.task_screen.nodes.stop")}, new ITextComponent[]{translate("gui.chunk_pregen.task_screen.nodes.delete")}};
    GuiScreen parent;
    /**
     * Tree of task rows, 320 pixels wide, with 43 pixels of top padding so the rows sit below the
     * search field and checkbox placed at y 20.
     */
    PregenTreeList.TreeState<TaskNode> elements = new PregenTreeList.TreeState<TaskNode>().setRowWidth(320).setTopPadding(43);
    /**
     * Toggling the checkbox passes its new state straight to the tree's frame setting through the
     * listener.
     */
    PregenCheckBox.CheckboxState showFrame = new PregenCheckBox.CheckboxState(true, false, translate("gui.chunk_pregen.retrogen_selector.show_frame")).withStateListener(this.elements::setFrame);
    /**
     * Each edit to the search text calls elements.search, which asks every node's containsSearch
     * whether it matches.
     */
    PregenText.TextState search = new PregenText.TextState("").setCallback(this.elements::search);
    /**
     * Speed per dimension, replaced as a whole by acceptSpeedData; GenNode falls back to 1.0 for a
     * dimension missing here.
     */
    Map<Integer, Float> speeds = new LinkedHashMap<>();
    /**
     * Compared with each node's task id; while it is null, UUID.equals(null) is false, so no row
     * renders as active.
     */
    UUID activeTask;
    boolean activePaused;
    /**
     * The start button of an inactive task is disabled when this set contains the task's
     * dimension.
     */
    Set<Integer> activeLevels = new ObjectOpenHashSet<>();
    /**
     * Used memory per dimension, filled by receivedMemory when the free flag is false; the
     * deletion root and deletion nodes read it.
     */
    Map<Integer, Long> usedMemory = new LinkedHashMap<>();
    /**
     * Starts at 1, so bars drawn before the first free-memory reply divide by 1 rather than 0.
     */
    long maxMemory = 1;
    ITextComponent header = translate("gui.chunk_pregen.task_screen.header");

    /**
     * The two roots are added in a fixed order because acceptTasks finds them by index: 0 is
     * generation and 1 is deletion. Data is requested at once, so the first replies do not wait
     * for the tick timer.
     */
    public TaskScreen(GuiScreen parent) {
        this.parent = parent;
        this.elements.add(new RootNode(translate("gui.chunk_pregen.task_screen.gen_tasks"), false));
        this.elements.add(new RootNode(translate("gui.chunk_pregen.task_screen.deletion_tasks"), true));
        this.updateMemory();
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        this.tree(this.elements);
        this.text(-96, 20, 188, 14, Align.CENTER, Align.START, this.search);
        this.checkbox(96, 20, 14, 14, Align.CENTER, Align.START, this.showFrame);
        this.button(-60, -28, 120, 20, Align.CENTER, Align.END, translate("gui.chunk_pregen.retrogen_selector.back"), button -> this.onClose());
    }

    /**
     * Sends one free-memory request, one used-memory request per dimension returned by
     * dimensions(), then the speed and task requests. Each reply comes back later through the
     * matching receiver method, not through a return value.
     */
    private void updateMemory() {
        this.sendToServer(new MemoryPacket.RequestFree());
        for (int dimension : this.dimensions()) {
            this.sendToServer(new MemoryPacket.RequestUsed(dimension));
        }
        this.sendToServer(new TaskPacket.RequestSpeeds());
        this.sendToServer(new TaskPacket.RequestTasks());
    }

    @Override
    public void tick() {
        super.tick();
        if (this.tick % 40 == 0) {
            this.updateMemory();
        }
    }

    @Override
    public void onClose() {
        this.displayGuiScreen(this.parent);
    }

    @Override
    public void receivedMemory(int dimension, long value, boolean free) {
        if (free) {
            this.maxMemory = value;
        } else {
            this.usedMemory.put(dimension, value);
        }
    }

    /**
     * Replaces both roots' children with fresh nodes, so button states set during earlier renders
     * start over. The final updateSearch applies the current filter to the new children.
     */
    public void acceptTasks(List<ITask> tasks, List<IDeletionTask> deletionTasks, UUID activeTasks, boolean activePaused) {
        this.activeTask = activeTasks;
        this.activePaused = activePaused;
        // Index 0 is the generation root added first in the constructor.
        TaskNode node = this.elements.getNodes().get(0);
        node.clear();
        for (ITask task : tasks) {
            node.addChildNode(new GenNode(task));
        }
        // Index 1 is the deletion root.
        node = this.elements.getNodes().get(1);
        node.clear();
        for (IDeletionTask task : deletionTasks) {
            node.addChildNode(new DeletionNode(task));
        }
        this.elements.updateSearch();
    }

    @Override
    public void acceptSpeedData(Map<Integer, Float> speeds) {
        this.speeds.clear();
        this.speeds.putAll(speeds);
    }

    @Override
    public void renderForeground(int mouseX, int mouseY, float partialTicks) {
        // Header centred horizontally, 5 pixels below the top edge.
        this.drawText(this.header, 0, -this.centerY + 5, Align.CENTER, 0xFFDFDFDF);
    }

    /**
     * Lets RootNode sum its children's memory and group it by dimension without knowing which kind
     * of task node each child is.
     */
    public interface ITaskNode {
        long getUsedMemory();

        int dimension();
    }

    public class TaskNode extends PregenTreeList.TreeEntry<TaskNode> {

        @Override
        protected boolean containsSearch(String searchString) {
            return false;
        }

        public void clear() {
            this.childNodes().clear();
        }

    }

    /**
     * Root row that summarises its children; the delete flag switches getCurrent and getMax to the
     * deletion math.
     */
    public class RootNode extends TaskNode {
        ITextComponent text;
        boolean delete;

        public RootNode(ITextComponent text, boolean delete) {
            this.text = text;
            this.delete = delete;
        }

        @Override
        public int getItemHeight() {
            return 25;
        }

        @Override
        public void render(int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(x, top, left, width, height, mouseX, mouseY, selected, partialTicks);
            long current = getCurrent();
            long max = getMax();
            // The bar is 95 pixels wide, so progress is the fraction scaled to 95, floored at 0
            // and capped at 95. For example, 512 of 2,048 gives 23.75 pixels.
            float progress = Math.min(Math.max(current / (float) max * 95.0F, 0), 95);
            drawSimpleRect(left + width - 97, top + 1, left + width - 2, top + 10, 0xFF8B8B8B, true);
            drawColorRegion(left + width - 97, top + 1, (left + width - 97) + progress, top + 10, 0xFF3E7793);
            drawUnalignedText(this.text, left + 20, top + height / 2 - fontRenderer.field_78288_b / 2, Align.START, 0xFFFFFFFF);
            // Label with current and maximum memory formatted by findBestMemory, scrolled within
            // the 95-pixel bar width.
            ITextComponent memory = translate("gui.chunk_pregen.task_screen.memory", findBestMemory(current), findBestMemory(max));
            drawUnalignedScrollText(memory, left + width - 97, top, 95, 10, Align.START, 0xFFDFDFDF, this.hashCode());
            // Shows the number of direct children, that is the task count of this root.
            drawUnalignedText(translate("gui.chunk_pregen.task_screen.tasks", childNodes().size()), left + width - 96, top + 13, Align.START, 0xFFDFDFDF);
        }

        /**
         * For the deletion root the maximum is all memory used across dimensions, e.g. used {0:
         * 300, 1: 100} gives 400. For the generation root it is maxMemory from the free-memory
         * reply.
         */
        public long getMax() {
            if (this.delete) {
                long total = 0;
                for (Iterator<Long> iter = usedMemory.values().iterator(); iter.hasNext(); ) {
                    total += iter.next();
                }
                return total;
            }
            return maxMemory;
        }

        public long getCurrent() {
            if (this.delete) {
                // Sum deletable memory per dimension, capped at that dimension's used memory
                Map<Integer, MutableLong> dimensions = new LinkedHashMap<>();
                for (TaskNode child : this.childNodes()) {
                    if (child instanceof ITaskNode) {
                        ITaskNode node = ((ITaskNode) child);
                        dimensions.computeIfAbsent(node.dimension(), key -> new MutableLong()).add(node.getUsedMemory());
                    }
                }
                long total = 0;
                for (Map.Entry<Integer, Long> entry : usedMemory.entrySet()) {
                    // Only dimensions in usedMemory are counted. For example, dimension 0 with 300
                    // used and deletion children summing to 500 adds 300, and a dimension with no
                    // deletion children adds min(used, 0) = 0.
                    total += Math.min(entry.getValue(), dimensions.getOrDefault(entry.getKey(), new MutableLong()).longValue());
                }
                return total;
            }
            // Generation root: a plain sum of each child's estimated memory, with no cap, which
            // the render then clamps to the bar.
            long total = 0;
            for (TaskNode child : this.childNodes()) {
                if (child instanceof ITaskNode) {
                    total += ((ITaskNode) child).getUsedMemory();
                }
            }
            return total;
        }
    }

    public class GenNode extends TaskNode implements ITaskNode {

        ITask task;
        /**
         * Three buttons in fixed order: pause/resume, start/stop, delete. Render addresses the
         * first two by position, and the start/stop tooltip comes from getFailure.
         */
        PregenButton[] actions = new PregenButton[]{
                this.addChild(new PregenButton(0, 0, 60, 14, TYPES[0][0], this::pauseResume)),
                this.addChild(new PregenButton(0, 0, 60, 14, TYPES[1][1], this::startStop)).setTooltip(this::getFailure),
                this.addChild(new PregenButton(0, 0, 60, 14, TYPES[2][0], this::remove))
        };

        public GenNode(ITask task) {
            this.task = task;
        }

        private void startStop(GuiButton button) {
            // Sends code 2 when this task is the active one and code 3 otherwise; the server gets
            // the task by name.
            sendToServer(new TaskPacket.Action(task.getTaskId().equals(activeTask) ? 2 : 3, task.getName()));
        }

        private void pauseResume(GuiButton button) {
            // Sends code 1 when this task is active and paused, otherwise 0. Render only shows
            // this button for the active task.
            sendToServer(new TaskPacket.Action(task.getTaskId().equals(activeTask) && activePaused ? 1 : 0, task.getName()));
        }

        private void remove(GuiButton button) {
            // Code 4 is sent regardless of whether the task is active.
            sendToServer(new TaskPacket.Action(4, task.getName()));
        }

        @Override
        protected boolean containsSearch(String searchString) {
            // Matches when the lowercased task name starts with the search string, or when
            // searchIds matches against the formatted name of the task's dimension.
            return this.task.getName().toLowerCase().startsWith(searchString) || searchIds(searchString, TextUtil.dimension(this.task.getDimension()).func_150254_d());
        }

        @Override
        public int dimension() {
            return this.task.getDimension();
        }

        @Override
        public long getUsedMemory() {
            // Memory estimate from the task's chunk count through getWorldSize for its dimension.
            return getWorldSize(this.task.getTaskSize(), this.task.getDimension());
        }

        @Override
        public int getItemHeight() {
            return 70;
        }

        @Override
        public void render(int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(x, top, left, width, height, mouseX, mouseY, selected, partialTicks);
            // The ETA value is chunks divided by speed, times 50. For example, 1,000 chunks at
            // speed 2.0 gives 500 * 50 = 25,000 for getTime, and a missing speed of 1.0 gives
            // 50,000.
            long chunks = this.task.getTaskSize();
            long usage = getWorldSize(chunks, this.task.getDimension());
            float speed = speeds.getOrDefault(this.task.getDimension(), 1.0F);
            long time = (long) ((chunks / speed) * 50.0F);
            drawSimpleRect(left + width - 97, top + 1, left + width - 2, top + 10, 0xFF8B8B8B, true);
            // Capped like the root and deletion bars, so usage above maxMemory stays inside the
            // 95-pixel frame.
            float progress = Math.min((usage / (float) maxMemory) * 95.0F, 95);
            drawColorRegion(left + width - 97, top + 1, (left + width - 97) + progress, top + 10, 0xFF3E7793);
            // Width of the right-hand column, the same 95 pixels as the memory bar.
            int size = 95;
            // Left column lines get width - 102 so they stop before the right column; each scroll
            // is keyed by the task's hash code.
            drawUnalignedScrollText(applyTextStyle(translate("gui.chunk_pregen.task_screen.nodes.name", this.task.getName()), TextFormatting.RED), left + 2, top - 1, width - 102, fontRenderer.field_78288_b, Align.START, 0xFFDFDFDF, this.task.hashCode());
            drawUnalignedScrollText(applyTextStyle(translate("gui.chunk_pregen.task_screen.nodes.dim", TextUtil.dimension(this.task.getDimension())), TextFormatting.GOLD), left + 2, top + 10, width - 102, fontRenderer.field_78288_b, Align.START, 0xFFDFDFDF, this.task.hashCode());
            Area area = this.task.getArea();
            drawUnalignedScrollText(applyTextStyle(translate("gui.chunk_pregen.task_screen.nodes.from", NUMBERS.format(area.getMinX()), NUMBERS.format(area.getMinZ())), TextFormatting.DARK_AQUA), left + 2, top + 21, width - 102, fontRenderer.field_78288_b, Align.START, 0xFFDFDFDF, this.task.hashCode());
            drawUnalignedScrollText(applyTextStyle(translate("gui.chunk_pregen.task_screen.nodes.to", NUMBERS.format(area.getMaxX()), NUMBERS.format(area.getMaxZ())), TextFormatting.DARK_AQUA), left + 2, top + 32, width - 102, fontRenderer.field_78288_b, Align.START, 0xFFDFDFDF, this.task.hashCode());
            drawUnalignedScrollText(applyTextStyle(translate("gui.chunk_pregen.task_screen.nodes.eta", getTime(time), FLOATING_NUMBERS.format(speed)), TextFormatting.DARK_GREEN), left + 2, top + 43, width - 102, fontRenderer.field_78288_b, Align.START, 0xFFDFDFDF, this.task.hashCode());
            drawUnalignedScrollText(translate("gui.chunk_pregen.task_screen.memory", findBestMemory(usage), findBestMemory(maxMemory)), (left + width) - size - 2, top, size, 10, Align.START, 0xFFDFDFDF, this.task.hashCode());
            drawUnalignedScrollText(applyTextStyle(translate("gui.chunk_pregen.task_screen.nodes.chunks", NUMBERS.format(chunks)), TextFormatting.BLUE), (left + width) - size - 2, top + 10, size, 12, Align.START, 0xFFDFDFDF, this.task.hashCode());
            drawUnalignedScrollText(applyTextStyle(this.task.getShapeName().func_150259_f(), TextFormatting.GOLD), (left + width) - size - 2, top + 21, size, fontRenderer.field_78288_b, Align.START, 0xFFDFDFDF, this.task.hashCode());
            drawUnalignedScrollText(applyTextStyle(this.task.getType().createText().func_150259_f(), TextFormatting.DARK_AQUA), (left + width) - size - 2, top + 30, size, 12, Align.START, 0xFFDFDFDF, this.task.hashCode());
            // Active task: the pause/resume button is shown with the label picked by activePaused,
            // and start/stop shows the stop label and stays enabled. Otherwise pause/resume is
            // hidden, and start shows its label but is disabled when activeLevels holds this
            // dimension.
            if (this.task.getTaskId().equals(activeTask)) {
                drawUnalignedScrollText(translateStyled("gui.chunk_pregen.task_screen.nodes.active", TextFormatting.RED), (left + width) - size - 2, top + 40, size, 12, Align.START, 0xFFDFDFDF, this.task.hashCode());
                this.actions[0].field_146125_m = true;
                this.actions[0].setDisplayText(TYPES[0][activePaused ? 1 : 0]);
                this.actions[1].setDisplayText(TYPES[1][1]);
                this.actions[1].field_146124_l = true;
            } else {
                this.actions[0].field_146125_m = false;
                this.actions[1].setDisplayText(TYPES[1][0]);
                this.actions[1].field_146124_l = !activeLevels.contains(this.task.getDimension());
            }
            // Visible buttons are laid out left to right, 61 pixels apart (60 wide plus a 1-pixel
            // gap), along the bottom of the row. With pause hidden, start/stop takes the first
            // slot.
            int offset = left + 1;
            for (PregenButton button : this.actions) {
                if (button.field_146125_m) {
                    button.field_146128_h = offset;
                    button.field_146129_i = top + height - button.getWidgetHeight() + 1;
                    button.render(mc, mouseX, mouseY, partialTicks);
                    offset += 61;
                }
            }
        }

        private ITextComponent getFailure(PregenButton button) {
            // Returns a tooltip only while the button is disabled, naming the dimension; an
            // enabled button gets null and so no tooltip.
            return button.field_146124_l ? null : applyTextStyle(translate("gui.chunk_pregen.task_screen.nodes.already_running", TextUtil.dimension(this.task.getDimension())), TextFormatting.RED);
        }
    }

    /**
     * Row for a deletion task. Its memory is what the deletion would remove from the dimension,
     * not what the task generates.
     */
    public class DeletionNode extends TaskNode implements ITaskNode {

        IDeletionTask task;
        /**
         * Same three buttons in the same order as GenNode, because render uses the same indices.
         */
        PregenButton[] actions = new PregenButton[]{
                this.addChild(new PregenButton(0, 0, 60, 14, TYPES[0][0], this::pauseResume)),
                this.addChild(new PregenButton(0, 0, 60, 14, TYPES[1][1], this::startStop)).setTooltip(this::getFailure),
                this.addChild(new PregenButton(0, 0, 60, 14, TYPES[2][0], this::remove))
        };

        public DeletionNode(IDeletionTask task) {
            this.task = task;
        }

        private void startStop(GuiButton button) {
            // Uses the same action codes as the generation row: 2 for the active task, 3 for any
            // other.
            sendToServer(new TaskPacket.Action(task.getTaskId().equals(activeTask) ? 2 : 3, task.getName()));
        }

        private void pauseResume(GuiButton button) {
            sendToServer(new TaskPacket.Action(task.getTaskId().equals(activeTask) && activePaused ? 1 : 0, task.getName()));
        }

        private void remove(GuiButton button) {
            sendToServer(new TaskPacket.Action(4, task.getName()));
        }

        @Override
        protected boolean containsSearch(String searchString) {
            return this.task.getName().toLowerCase().startsWith(searchString) || searchIds(searchString, TextUtil.dimension(this.task.getDimension()).func_150254_d());
        }

        @Override
        public long getUsedMemory() {
            // Example for excess or timeout tasks: used 1,000 with a kept square costing 400 gives
            // 600, and a kept square costing 1,200 is floored to 0. Other deletion tasks estimate
            // from their own chunk count.
            if (this.task instanceof DeletionExcess || this.task instanceof DeletionTimeout) {
                // Everything outside the kept square radius counts as deletable
                long chunks = GenShape.SQUARE.calculateRadius(this.task.getMaxRadius());
                return Math.max(0, usedMemory.getOrDefault(this.task.getDimension(), 0L) - getWorldSize(chunks, this.task.getDimension()));
            }
            return getWorldSize(this.task.getTaskSize(), this.task.getDimension());
        }

        @Override
        public int dimension() {
            return this.task.getDimension();
        }

        @Override
        public int getItemHeight() {
            // Shorter than a generation row because no ETA or type line is drawn.
            return 59;
        }

        @Override
        public void render(int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
            super.render(x, top, left, width, height, mouseX, mouseY, selected, partialTicks);
            long chunks = this.task.getTaskSize();
            long used = usedMemory.getOrDefault(this.task.getDimension(), 0L);
            // Deletion is capped at the dimension's used memory, so the label never shows more to
            // delete than is used.
            long deletion = Math.min(getUsedMemory(), used);
            drawSimpleRect(left + width - 97, top + 1, left + width - 2, top + 10, 0xFF8B8B8B, true);
            // Example: deletion 250 of 1,000 used gives 23.75 pixels, capped at 95.
            float progress = Math.min((deletion / (float) used) * 95.0F, 95);
            drawColorRegion(left + width - 97, top + 1, (left + width - 97) + progress, top + 10, 0xFF3E7793);
            int size = 95;
            drawUnalignedScrollText(applyTextStyle(translate("gui.chunk_pregen.task_screen.nodes.name", this.task.getName()), TextFormatting.RED), left + 2, top - 1, width - 102, fontRenderer.field_78288_b, Align.START, 0xFFDFDFDF, this.task.hashCode());
            drawUnalignedScrollText(applyTextStyle(translate("gui.chunk_pregen.task_screen.nodes.dim", TextUtil.dimension(this.task.getDimension())), TextFormatting.GOLD), left + 2, top + 10, width - 102, fontRenderer.field_78288_b, Align.START, 0xFFDFDFDF, this.task.hashCode());
            // Excess and timeout tasks are described by a radius in getUsedMemory, so only other
            // deletion tasks show their area corners.
            if (!(this.task instanceof DeletionTimeout) && !(this.task instanceof DeletionExcess)) {
                Area area = this.task.getArea();
                drawUnalignedScrollText(applyTextStyle(translate("gui.chunk_pregen.task_screen.nodes.from", NUMBERS.format(area.getMinX()), NUMBERS.format(area.getMinZ())), TextFormatting.DARK_AQUA), left + 2, top + 21, width - 102, fontRenderer.field_78288_b, Align.START, 0xFFDFDFDF, this.task.hashCode());
                drawUnalignedScrollText(applyTextStyle(translate("gui.chunk_pregen.task_screen.nodes.to", NUMBERS.format(area.getMaxX()), NUMBERS.format(area.getMaxZ())), TextFormatting.DARK_AQUA), left + 2, top + 32, width - 102, fontRenderer.field_78288_b, Align.START, 0xFFDFDFDF, this.task.hashCode());
            }
            drawUnalignedScrollText(translate("gui.chunk_pregen.task_screen.memory", findBestMemory(deletion), findBestMemory(used)), (left + width) - size - 2, top, size, 10, Align.START, 0xFFDFDFDF, this.task.hashCode());
            drawUnalignedScrollText(applyTextStyle(translate("gui.chunk_pregen.task_screen.nodes.chunks", NUMBERS.format(chunks)), TextFormatting.BLUE), (left + width) - size - 2, top + 10, size, 12, Align.START, 0xFFDFDFDF, this.task.hashCode());
            drawUnalignedScrollText(applyTextStyle(this.task.getShapeName().func_150259_f(), TextFormatting.GOLD), (left + width) - size - 2, top + 21, size, fontRenderer.field_78288_b, Align.START, 0xFFDFDFDF, this.task.hashCode());
            if (this.task.getTaskId().equals(activeTask)) {
                // Drawn at top + 30, where a generation row shows its type, because this row has
                // no type line.
                drawUnalignedScrollText(translateStyled("gui.chunk_pregen.task_screen.nodes.active", TextFormatting.RED), (left + width) - size - 2, top + 30, size, 12, Align.START, 0xFFDFDFDF, this.task.hashCode());
                this.actions[0].field_146125_m = true;
                this.actions[0].setDisplayText(TYPES[0][activePaused ? 1 : 0]);
                this.actions[1].setDisplayText(TYPES[1][1]);
                this.actions[1].field_146124_l = true;
            } else {
                this.actions[0].field_146125_m = false;
                this.actions[1].setDisplayText(TYPES[1][0]);
                this.actions[1].field_146124_l = !activeLevels.contains(this.task.getDimension());
            }
            // Same bottom-row layout as GenNode: visible buttons 61 pixels apart.
            int offset = left + 1;
            for (PregenButton button : this.actions) {
                if (button.field_146125_m) {
                    button.field_146128_h = offset;
                    button.field_146129_i = top + height - button.getWidgetHeight() + 1;
                    button.render(mc, mouseX, mouseY, partialTicks);
                    offset += 61;
                }
            }
        }

        private ITextComponent getFailure(PregenButton button) {
            // Tooltip only while start is disabled because the dimension is in activeLevels;
            // otherwise null.
            return button.field_146124_l ? null : applyTextStyle(translate("gui.chunk_pregen.task_screen.nodes.already_running", TextUtil.dimension(this.task.getDimension())), TextFormatting.RED);
        }
    }
}
