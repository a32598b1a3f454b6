/*
 * Shows the server's generation and deletion tasks as a searchable two-root tree, with memory
 * bars, an ETA estimate and per-task control buttons. The constructor sends the first batch of
 * server requests, and tick repeats it whenever tick is a multiple of 40. Replies arrive through
 * receivedMemory, acceptSpeedData and acceptTasks, which refill the shared maps and fields
 * (speeds, activeTasks, activeLevels, usedMemory, maxMemory). The node render methods read that
 * state on every frame. Task buttons send a TaskPacket.Action that carries a numeric code and the
 * task name. acceptTasks relies on the constructor's root order: index 0 holds generation tasks
 * and index 1 holds deletion tasks.
 */
package velrifen.client.gui.commands;

import carbonconfiglib.gui.base.helpers.Align;

import it.unimi.dsi.fastutil.objects.Object2BooleanMap;
import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.PregenButton;
import velrifen.base.impl.comp.PregenCheckBox;
import velrifen.base.impl.comp.PregenText;
import velrifen.base.impl.comp.PregenTreeList;
import velrifen.common.deleter.tasks.DeletionExcess;
import velrifen.common.deleter.tasks.DeletionTimeOut;
import velrifen.common.deleter.tasks.IDeletionTask;
import velrifen.common.generator.GenerationType;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.networking.packets.MemoryPacket;
import velrifen.common.networking.packets.TaskPacket;
import velrifen.common.utils.misc.Area;
import velrifen.common.utils.misc.GenShape;

public class TaskScreen extends BasePregenScreen implements MemoryPacket.IMemoryReceiver, TaskPacket.ISpeedReceiver {

	/**
	 * Button labels indexed by state: row 0 is pause/resume, row 1 is start/stop and row 2 is
	 * delete. Each render picks the column from the task's entry in activeTasks.
	 */
	public static final Component[][] TYPES = {{TextUtil.translate("gui.chunk_pregen.task_screen.nodes.pause"), TextUtil.translate("gui.chunk_pregen.task_screen.nodes.resume")}, {TextUtil.translate("gui.chunk_pregen.task_screen.nodes.start"), TextUtil.translate("gui.chunk_pregen.task_screen.nodes.stop")}, {TextUtil.translate("gui.chunk_pregen.task_screen.nodes.delete")}};
	Screen parent;
	/**
	 * Root order matters: acceptTasks fetches the roots by index 0 and 1, so a root inserted
	 * before them would receive the wrong task lists.
	 */
	PregenTreeList.TreeState<TaskNode> elements = new PregenTreeList.TreeState<TaskNode>().setRowWidth(320).setTopPadding(43);
	/**
	 * Toggling the checkbox passes its new state straight to the tree's frame setting.
	 */
	PregenCheckBox.CheckboxState showFrame = new PregenCheckBox.CheckboxState(true, false, TextUtil.translate("gui.chunk_pregen.retrogen_selector.show_frame")).withStateListener(this.elements::setFrame);
	/**
	 * Every edit to the text reruns the tree filter through elements.search.
	 */
	PregenText.TextState search = new PregenText.TextState("", "Search").setCallback(this.elements::search);

	/**
	 * The constructor sets the default return value to 1, so a dimension absent from the last
	 * speed reply divides by 1 in the ETA rather than by 0.
	 */
	Object2FloatMap<ResourceKey<Level>> speeds = new Object2FloatOpenHashMap<>();
	/**
	 * A key's presence marks a task as started. Its boolean chooses the pause/resume label and
	 * code: true shows TYPES[0][0] and sends 0, false shows TYPES[0][1] and sends 1.
	 */
	Object2BooleanMap<UUID> activeTasks = new Object2BooleanOpenHashMap<>();
	/**
	 * Rebuilt from scratch by each acceptTasks call. The start buttons read it to disable starting
	 * a second task in a busy dimension.
	 */
	Set<ResourceKey<Level>> activeLevels = new ObjectOpenHashSet<>();

	/**
	 * Used memory per dimension, filled by receivedMemory replies. The deletion root and deletion
	 * nodes measure against these values.
	 */
	Object2LongMap<ResourceKey<Level>> usedMemory = new Object2LongLinkedOpenHashMap<>();
	/**
	 * Starts at 1 so progress ratios have a nonzero divisor until the first free-memory reply
	 * replaces it.
	 */
	long maxMemory = 1;
	Component header = TextUtil.translate("gui.chunk_pregen.task_screen.header");

	/**
	 * Adds the two roots in their fixed order, then fires the first round of requests so data
	 * starts arriving before the first tick-driven refresh.
	 */
	public TaskScreen(Screen parent) {
		super(TextUtil.guiConstructor());
		this.parent = parent;
		this.elements.add(new RootNode(TextUtil.translate("gui.chunk_pregen.task_screen.gen_tasks"), false));
		this.elements.add(new RootNode(TextUtil.translate("gui.chunk_pregen.task_screen.deletion_tasks"), true));

		this.speeds.defaultReturnValue(1);
		this.updateMemory();
	}

	@Override
	protected void init() {
		super.init();
		tree(this.elements);
		text(-96, 20, 188, 14, Align.CENTER, Align.START, this.search);
		checkbox(96,20,14,14,Align.CENTER,Align.START,showFrame);
		button(-60,-28,120, 20, Align.CENTER,Align.END,TextUtil.translate("gui.chunk_pregen.retrogen_selector.back"), T -> onClose());
	}

	/**
	 * Sends one free-memory request, one used-memory request per known dimension, then the speed
	 * and task-list requests. Each reply updates its state independently through the receiver
	 * methods.
	 */
	private void updateMemory(){
		this.sendToServer(new MemoryPacket.RequestFree());
		for (ResourceKey<Level> key : this.dimensions()) {
			this.sendToServer(new MemoryPacket.RequestUsed(key));
		}
		this.sendToServer(new TaskPacket.RequestSpeeds());
		this.sendToServer(new TaskPacket.RequestTasks());
	}

	@Override
	public void tick() {
		super.tick();
		// Throttles polling to once every 40 ticks rather than once per tick.
		if(tick % 40 == 0)
			this.updateMemory();
	}

	@Override
	public void onClose() {
		// Returns to the parent screen rather than closing the GUI outright.
		setScreen(this.parent);
	}

	@Override
	public void receivedMemory(ResourceKey<Level> dimension, long value, boolean free) {
		if(free)this.maxMemory = value;
		else this.usedMemory.put(dimension,value);
	}

	/**
	 * Fully replaces the task view on each reply: it copies the active map, clears both roots and
	 * builds new nodes, so the buttons are recreated on every poll.
	 */
	public void acceptTasks(List<ITask> tasks, List<IDeletionTask> deletionTasks, Object2BooleanMap<UUID> activeTasks){
		this.activeTasks.clear();
		this.activeTasks.putAll(activeTasks);
		// A dimension with a running task is busy, so no other task of it can be started.
		this.activeLevels.clear();
		TaskNode node = this.elements.getNodes().get(0);
		node.clear();
		for (ITask task : tasks) {
			node.addChildNode(new GenNode(task));
			// A dimension joins activeLevels only when this task's id appears in the active map.
			if(activeTasks.containsKey(task.getTaskId())) this.activeLevels.add(task.getDimension());
		}
		node = this.elements.getNodes().get(1);
		node.clear();
		for (IDeletionTask task : deletionTasks) {
			node.addChildNode(new DeletionNode(task));
			if(activeTasks.containsKey(task.getTaskId())) this.activeLevels.add(task.getDimension());
		}
		// Reapplies the current search text to the nodes just built, so the filter stays in effect
		// across refreshes.
		this.elements.updateSearch();
	}

	@Override
	public void acceptSpeedData(Object2FloatMap<ResourceKey<Level>> speeds) {
		this.speeds.clear();
		this.speeds.putAll(speeds);
	}

	@Override
	public void renderFront(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
		// Draws the header centered horizontally, 5 px below the -centerY offset.
		this.drawText(graphics,this.header,0,-centerY + 5, Align.CENTER,0xFFDFDFDF);
	}

	/**
	 * Base tree entry for every row. Its containsSearch returns false, so the roots never match a
	 * query themselves.
	 */
	public class TaskNode extends PregenTreeList.TreeEntry<TaskNode> {
		@Override
		protected boolean containsSearch(String searchString) {
			return false;
		}

		public void clear(){
			this.childNodes().clear();
		}
	}

	/**
	 * Implemented by both task node types so that RootNode can total memory without knowing which
	 * kind of task a child holds.
	 */
	public interface ITaskNode{
		long getUsedMemory();
		ResourceKey<Level> dimension();
	}

	/**
	 * Section header row. The delete flag switches how getCurrent and getMax compute its bar.
	 */
	public class RootNode extends TaskNode {

		Component text;
		boolean delete;

		public RootNode(Component text, boolean delete) {
			this.text = text;
			this.delete = delete;
		}

		@Override
		public void render(GuiGraphics graphics, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
			super.render(graphics, x, top, left, width, height, mouseX, mouseY, selected, partialTicks);
			long current = this.getCurrent();
			long max = this.getMax();

			// The bar is 95 px wide and clamped at both ends. Example: current 3 GiB of max 6 GiB
			// gives 0.5 * 95 = 47.5 px.
			float progress = Math.min(Math.max((float) current / max * 95, 0), 95);
			drawSimpleRect(graphics,left + width - 97,top + 1,left + width - 2,top + 10,0xFF8B8B8B,true);
			drawColorRegion(graphics.pose(),left + width - 97,top + 1,left + width - 97 + progress,top+10,0xFF3E7793);
			drawUnalignedText(graphics,this.text,left+20,top + height/2 - font.lineHeight/2,Align.START,0xFFFFFFFF);

			Component memory = TextUtil.translate("gui.chunk_pregen.task_screen.memory", TextUtil.findBestMemory(current), TextUtil.findBestMemory(max));
			drawUnalignedScrollText(graphics,memory,left + width - 97,top,95, 10, Align.START, 0xFFDFDFDF, this.hashCode());
			drawUnalignedText(graphics,TextUtil.translate("gui.chunk_pregen.task_screen.tasks", this.childNodes().size()),left + width - 96,top + 13,Align.START,0xFFDFDFDF);
		}

		/**
		 * For the deletion root, the maximum is the sum of every dimension's reported used memory.
		 * For the generation root, it is the free-memory value from the server.
		 */
		public long getMax() {
			if(this.delete){
				long total = 0;
				for (long used : usedMemory.values()) {
					total += used;
				}
				return total;
			}
			return TaskScreen.this.maxMemory;
		}

		/**
		 * For deletion, child estimates are summed per dimension and each sum is capped at that
		 * dimension's used memory. Example: used 10 GiB, tasks estimating 6 and 7 GiB give min(10,
		 * 13) = 10. Dimensions with no usedMemory entry are skipped, because the loop walks
		 * usedMemory.
		 */
		public long getCurrent() {
			if(this.delete){
				Object2LongLinkedOpenHashMap<ResourceKey<Level>> dimensions = new Object2LongLinkedOpenHashMap<>();
				// The default of 0 lets addTo start each dimension from zero and makes getLong
				// return 0 for dimensions without deletion tasks.
				dimensions.defaultReturnValue(0);
				for (TaskNode child : this.childNodes()) {
					if(child instanceof ITaskNode node)
						dimensions.addTo(node.dimension(),node.getUsedMemory());
				}
				long total = 0;
				for (Object2LongMap.Entry<ResourceKey<Level>> entry : usedMemory.object2LongEntrySet()) {
					total += Math.min(entry.getLongValue(),dimensions.getLong(entry.getKey()));
				}
				return total;
			}
			// For generation, the value is the plain sum of each child's estimated world size.
			long total = 0;
			for (TaskNode child : this.childNodes()) {
				if(child instanceof ITaskNode)
					total += ((ITaskNode)child).getUsedMemory();
			}
			return total;
		}

		@Override
		public int getItemHeight() {
			return 25;
		}
	}

	/**
	 * Row for one generation task. Its memory estimate comes from the task's chunk count and
	 * dimension.
	 */
	public class GenNode extends TaskNode implements ITaskNode{

		ITask task;
		/**
		 * Button order is relied on elsewhere: index 0 is pause/resume, 1 is start/stop with the
		 * busy tooltip, and 2 is delete. addChild registers each button with the entry, and render
		 * positions them.
		 */
		PregenButton[] actions = new PregenButton[]{
				addChild(new PregenButton(0, 0, 60, 14,TYPES[0][0],this::pauseResume)),
				addChild(new PregenButton(0, 0, 60, 14,TYPES[1][1],this::startStop)).setTooltip(this::getFailure),
				addChild(new PregenButton(0, 0, 60, 14,TYPES[2][0],this::remove)),
		};

		public GenNode(ITask task) {
			this.task = task;
		}

		private void startStop(Button button) {
			// Sends code 2 when the task is already started (labeled stop) and code 3 otherwise
			// (labeled start). The task is identified by name, not by id.
			TaskScreen.this.sendToServer(new TaskPacket.Action(TaskScreen.this.activeTasks.containsKey(this.task.getTaskId()) ? 2 : 3, this.task.getName()));
		}

		private void pauseResume(Button button) {
			// Sends code 0 when the active value is true and 1 otherwise. A missing id reads as
			// false, but render hides this button for tasks that are not active.
			TaskScreen.this.sendToServer(new TaskPacket.Action(TaskScreen.this.activeTasks.getBoolean(this.task.getTaskId()) ? 0 : 1, this.task.getName()));
		}

		private void remove(Button button) {
			// Code 4 deletes the task, whatever its state.
			TaskScreen.this.sendToServer(new TaskPacket.Action(4, this.task.getName()));
		}

		@Override
		protected boolean containsSearch(String searchString) {
			// The task name is lowercased and then prefix-matched. Otherwise the dimension's
			// resource location is tested.
			return task.getName().toLowerCase().startsWith(searchString) || this.searchResourceLocation(searchString, task.getDimension().location());
		}

		@Override
		public ResourceKey<Level> dimension() {
			return this.task.getDimension();
		}

		@Override
		public long getUsedMemory() {
			return TextUtil.getWorldSize(this.task.getTaskSize(), this.task.getDimension());
		}

		@Override
		public void render(GuiGraphics graphics, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
			super.render(graphics, x, top, left, width, height, mouseX, mouseY, selected, partialTicks);

			long chunks = this.task.getTaskSize();
			long usage = TextUtil.getWorldSize(chunks, this.task.getDimension());
			float speed = TaskScreen.this.speeds.getFloat(this.task.getDimension());
			// The chunk count is divided by the per-dimension speed and scaled by 50. Example:
			// 2000 chunks at speed 40 gives 2000 / 40 * 50 = 2500, which is then formatted by
			// getTime.
			long time = (long) (((float)chunks)/speed * 50F);

			drawSimpleRect(graphics,left + width - 97,top + 1,left + width - 2,top + 10,0xFF8B8B8B,true);
			// Capped at 95, so usage above maxMemory stays inside the 95 px frame.
			float progress = Math.min((float) usage / TaskScreen.this.maxMemory * 95, 95);
			drawColorRegion(graphics.pose(),left + width - 97,top + 1,left + width - 97 + progress,top+10,0xFF3E7793);
			// Width of the right-hand info column, matching the 95 px bar.
			int size = 95;

			// Left-column text is limited to width-102 so it scrolls rather than overlapping the
			// 95 px right column. The task hash keys the scroll state.
			drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.task_screen.nodes.name", this.task.getName()).withStyle(ChatFormatting.RED), left + 2, top - 1, width-102, font.lineHeight, Align.START, 0xFFDFDFDF, this.task.hashCode());
			drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.task_screen.nodes.dim", TextUtil.dimension(this.task.getDimension())).withStyle(ChatFormatting.GOLD), left + 2, top + 10, width-102, font.lineHeight, Align.START, 0xFFDFDFDF, this.task.hashCode());

			Area area = this.task.getArea();

			drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.task_screen.nodes.from", NUMBERS.format(area.getMinX()), NUMBERS.format(area.getMinZ())).withStyle(ChatFormatting.DARK_AQUA), left + 2, top + 21, width-102, font.lineHeight, Align.START, 0xFFDFDFDF, this.task.hashCode());
			drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.task_screen.nodes.to", NUMBERS.format(area.getMaxX()), NUMBERS.format(area.getMaxZ())).withStyle(ChatFormatting.DARK_AQUA), left + 2, top + 32, width-102, font.lineHeight, Align.START, 0xFFDFDFDF, this.task.hashCode());
			drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.task_screen.nodes.eta", TextUtil.getTime(time), FLOATING_NUMBERS.format(speed)).withStyle(ChatFormatting.DARK_GREEN), left + 2, top + 43, width-102, font.lineHeight, Align.START, 0xFFDFDFDF, this.task.hashCode());

			drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.task_screen.memory", TextUtil.findBestMemory(usage), TextUtil.findBestMemory(TaskScreen.this.maxMemory)), left + width - size - 2, top, size, 10, Align.START, 0xFFDFDFDF, this.task.hashCode());
			drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.task_screen.nodes.chunks", NUMBERS.format(chunks)).withStyle(ChatFormatting.BLUE), left + width - size - 2, top + 10, size, 12, Align.START, 0xFFDFDFDF, this.task.hashCode());
			drawUnalignedScrollText(graphics, this.task.getShapeName().plainCopy().withStyle(ChatFormatting.GOLD), left + width - size - 2, top + 21, size, font.lineHeight, Align.START, 0xFFDFDFDF, this.task.hashCode());
			// getGenType is used as an index into GenerationType.values(), so it must be a valid
			// ordinal or this line throws.
			drawUnalignedScrollText(graphics, GenerationType.values()[this.task.getGenType()].createText().plainCopy().withStyle(ChatFormatting.DARK_AQUA), left + width - size - 2, top + 30, size, 12, Align.START, 0xFFDFDFDF, this.task.hashCode());

			// Active tasks show the pause/resume button and an enabled stop. Inactive tasks hide
			// pause/resume and show start, which is disabled while their dimension is busy.
			if (TaskScreen.this.activeTasks.containsKey(task.getTaskId())) {
				drawUnalignedScrollText(graphics, TextUtil.translateStyled("gui.chunk_pregen.task_screen.nodes.active", ChatFormatting.RED), left + width - size - 2, top + 40, size, 12, Align.START, 0xFFDFDFDF, this.task.hashCode());
				this.actions[0].visible = true;
				this.actions[0].setMessage(TYPES[0][TaskScreen.this.activeTasks.getBoolean(this.task.getTaskId()) ? 0 : 1]);
				this.actions[1].setMessage(TYPES[1][1]);
				this.actions[1].active = true;
			}else{
				this.actions[0].visible = false;
				this.actions[1].setMessage(TYPES[1][0]);
				// Disabled when any task in the same dimension is active. getFailure then supplies
				// the busy tooltip.
				this.actions[1].active = !TaskScreen.this.activeLevels.contains(this.task.getDimension());
			}

			// Visible buttons are packed left to right 61 px apart (a 60 px width plus a 1 px gap)
			// and bottom-aligned in the row. A hidden pause button takes no slot, so start moves
			// into the first position.
			int offset = left + 1;
			for (PregenButton button : this.actions) {
				if(button.visible) {
					button.setX(offset);
					button.setY(top + height - button.getHeight() + 1);
					button.render(graphics, mouseX, mouseY, partialTicks);
					offset += 61;
				}
			}
		}

		private Component getFailure(PregenButton button) {
			// Returns null while the button is enabled, and a red message naming the busy
			// dimension otherwise.
			return button.active ? null : TextUtil.translate("gui.chunk_pregen.task_screen.nodes.already_running", TextUtil.dimension(this.task.getDimension())).withStyle(ChatFormatting.RED);
		}

		@Override
		public int getItemHeight() {
			// A height of 70 px fits five text lines on the left above the button row.
			return 70;
		}
	}

	/**
	 * Row for one deletion task. It uses the same buttons and action codes as GenNode, but
	 * measures memory against the dimension's used size.
	 */
	public class DeletionNode extends TaskNode implements ITaskNode{

		IDeletionTask task;
		/**
		 * Same button order and roles as in GenNode, which render and the layout loop depend on.
		 */
		PregenButton[] actions = new PregenButton[]{
				addChild(new PregenButton(0, 0, 60, 14,TYPES[0][0],this::pauseResume)),
				addChild(new PregenButton(0, 0, 60, 14,TYPES[1][1],this::startStop)).setTooltip(this::getFailure),
				addChild(new PregenButton(0, 0, 60, 14,TYPES[2][0],this::remove)),
		};

		public DeletionNode(IDeletionTask task) {
			this.task = task;
		}

		private void startStop(Button button) {
			TaskScreen.this.sendToServer(new TaskPacket.Action(TaskScreen.this.activeTasks.containsKey(this.task.getTaskId()) ? 2 : 3, this.task.getName()));
		}

		private void pauseResume(Button button) {
			TaskScreen.this.sendToServer(new TaskPacket.Action(TaskScreen.this.activeTasks.getBoolean(this.task.getTaskId()) ? 0 : 1, this.task.getName()));
		}

		private void remove(Button button) {
			TaskScreen.this.sendToServer(new TaskPacket.Action(4, this.task.getName()));
		}

		@Override
		protected boolean containsSearch(String searchString) {
			return task.getName().toLowerCase().startsWith(searchString) || this.searchResourceLocation(searchString, task.getDimension().location());
		}

		@Override
		public long getUsedMemory() {
			// Excess and time-out tasks estimate the memory they would free as the dimension's
			// used memory minus the world size of a square with their max radius, floored at 0.
			// Example: 500 MB used and 200 MB inside the square gives 300 MB. Other tasks use the
			// size of their own chunk area.
			if(this.task instanceof DeletionExcess || this.task instanceof DeletionTimeOut){
				long chunks = GenShape.SQUARE.calculateRadius(this.task.getMaxRadius());
				return Math.max(0,TaskScreen.this.usedMemory.getLong(this.task.getDimension()) - TextUtil.getWorldSize(chunks,this.task.getDimension()));
			}
			return TextUtil.getWorldSize(this.task.getTaskSize(), this.task.getDimension());
		}

		@Override
		public ResourceKey<Level> dimension() {
			return this.task.getDimension();
		}

		@Override
		public void render(GuiGraphics graphics, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks) {
			super.render(graphics, x, top, left, width, height, mouseX, mouseY, selected, partialTicks);

			long chunks = this.task.getTaskSize();
			long used = TaskScreen.this.usedMemory.getLong(this.task.getDimension());
			// Capped at the dimension's used memory, so the label never claims more than is
			// stored.
			long deletion = Math.min(this.getUsedMemory(), used);

			drawSimpleRect(graphics,left + width - 97,top + 1,left + width - 2,top + 10,0xFF8B8B8B,true);
			// The bar shows the freed share of the dimension's used memory, clamped to 95 px.
			float progress = Math.min((float) deletion / used * 95,95);
			drawColorRegion(graphics.pose(),left + width - 97,top + 1,left + width - 97 + progress,top+10,0xFF3E7793);

			int size = 95;

			drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.task_screen.nodes.name", this.task.getName()).withStyle(ChatFormatting.RED), left + 2, top - 1, width-102, font.lineHeight, Align.START, 0xFFDFDFDF, this.task.hashCode());
			drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.task_screen.nodes.dim", TextUtil.dimension(this.task.getDimension())).withStyle(ChatFormatting.GOLD), left + 2, top + 10, width-102, font.lineHeight, Align.START, 0xFFDFDFDF, this.task.hashCode());
			// Only area-based tasks get the from/to lines. Excess and time-out tasks are sized by
			// max radius in getUsedMemory instead.
			if(!(this.task instanceof DeletionExcess || this.task instanceof DeletionTimeOut)) {
				Area area = this.task.getArea();

				drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.task_screen.nodes.from", NUMBERS.format(area.getMinX()), NUMBERS.format(area.getMinZ())).withStyle(ChatFormatting.DARK_AQUA), left + 2, top + 21, width-102, font.lineHeight, Align.START, 0xFFDFDFDF, this.task.hashCode());
				drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.task_screen.nodes.to", NUMBERS.format(area.getMaxX()), NUMBERS.format(area.getMaxZ())).withStyle(ChatFormatting.DARK_AQUA), left + 2, top + 32, width-102, font.lineHeight, Align.START, 0xFFDFDFDF, this.task.hashCode());
			}

			drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.task_screen.memory", TextUtil.findBestMemory(deletion), TextUtil.findBestMemory(used)), left + width - size - 2, top, size, 10, Align.START, 0xFFDFDFDF, this.task.hashCode());
			drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.task_screen.nodes.chunks", NUMBERS.format(chunks)).withStyle(ChatFormatting.BLUE), left + width - size - 2, top + 10, size, 12, Align.START, 0xFFDFDFDF, this.task.hashCode());
			drawUnalignedScrollText(graphics, this.task.getShapeName().plainCopy().withStyle(ChatFormatting.GOLD), left + width - size - 2, top + 21, size, font.lineHeight, Align.START, 0xFFDFDFDF, this.task.hashCode());

			if (TaskScreen.this.activeTasks.containsKey(task.getTaskId())) {
				// Drawn at top+30 because deletion rows have no generation-type line, so the
				// active marker moves up one slot.
				drawUnalignedScrollText(graphics, TextUtil.translateStyled("gui.chunk_pregen.task_screen.nodes.active", ChatFormatting.RED), left + width - size - 2, top + 30, size, 12, Align.START, 0xFFDFDFDF, this.task.hashCode());
				this.actions[0].visible = true;
				this.actions[0].setMessage(TYPES[0][TaskScreen.this.activeTasks.getBoolean(this.task.getTaskId()) ? 0 : 1]);
				this.actions[1].setMessage(TYPES[1][1]);
				this.actions[1].active = true;
			}else{
				this.actions[0].visible = false;
				this.actions[1].setMessage(TYPES[1][0]);
				this.actions[1].active = !TaskScreen.this.activeLevels.contains(this.task.getDimension());
			}


			// Same packing as in GenNode: visible buttons are placed 61 px apart along the bottom
			// of the row.
			int offset = left + 1;
			for (PregenButton button : this.actions) {
				if(button.visible) {
					button.setX(offset);
					button.setY(top + height - button.getHeight() + 1);
					button.render(graphics, mouseX, mouseY, partialTicks);
					offset += 61;
				}
			}
		}

		private Component getFailure(PregenButton button) {
			// Null while the start button is enabled, otherwise the busy-dimension message.
			return button.active ? null : TextUtil.translate("gui.chunk_pregen.task_screen.nodes.already_running", TextUtil.dimension(this.task.getDimension())).withStyle(ChatFormatting.RED);
		}

		@Override
		public int getItemHeight() {
			// A height of 59 px is shorter than a generation row, because there is no ETA line and
			// the right column is one line shorter.
			return 59;
		}
	}
}
