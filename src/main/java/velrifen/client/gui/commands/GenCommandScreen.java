package velrifen.client.gui.commands;

import carbonconfiglib.gui.base.helpers.Align;

import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;

import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.CycleButton;
import velrifen.base.impl.comp.CycleButton.CycleState;
import velrifen.base.impl.comp.PregenButton;
import velrifen.base.impl.comp.PregenText.TextState;
import velrifen.client.gui.RetrogenScreen;
import velrifen.common.generator.GenerationType;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.CommandPacket;
import velrifen.common.networking.packets.MemoryPacket;
import velrifen.common.networking.packets.TaskPacket;
import velrifen.common.utils.misc.GenShape;
import velrifen.common.utils.misc.LongEaser;

/**
 * A Screen used to provide advanced features for creating Worldgen tasks in a friendlier way
 */
@SuppressWarnings( {"rawtypes", "unchecked"} )
public class GenCommandScreen extends BasePregenScreen implements MemoryPacket.IMemoryReceiver, TaskPacket.ISpeedReceiver
{
	/**
	 * Used to easily create the screen
	 */
	public static Function<Screen, GenCommandScreen> CREATOR = GenCommandScreen::new;
	
	/**
	 * The screen we should return to
	 */
	Screen parent;
	
	/**
	 * Horizontal offset applied to the elements of the screen
	 */
	protected int xOff = 0;
	
	/**
	 * What generation mode is used <br>
	 * 0 -> Radius generation, 1 -> Expansion generation, 2 -> Area generation
	 */
	protected CycleButton.CycleState<Integer> type = new CycleButton.CycleState<>(0, this::getTypeName, 0, 1, 2);
	
	/**
	 * What shape the generation will follow
	 */
	protected CycleButton.CycleState<GenShape> shape = new CycleButton.CycleState<>(GenShape.SQUARE, GenShape::getName, GenShape.values());
	
	/**
	 * Start worldgen at this point, value provided. Might be chunk based, or block based
	 */
	protected TextState startX = new TextState("0", number(false));
	
	/**
	 * What scaling should we use for start X
	 */
	protected CycleButton.CycleState<Boolean> startXType = new CycleButton.CycleState<>(true, this::getNumberName, true, false);
	
	/**
	 * What relations should we use for start X
	 */
	protected CycleButton.CycleState<Integer> startXRelation = new CycleButton.CycleState<>(0, this::getRelationName, 0, 1, 2);
	
	/**
	 * Start worldgen at this point, value provided. Might be chunk based, or block based
	 */
	protected TextState startZ = new TextState("0", number(false));
	
	/**
	 * What scaling should we use for start Z
	 */
	protected CycleButton.CycleState<Boolean> startZType = new CycleButton.CycleState<>(true, this::getNumberName, true, false);
	
	/**
	 * What relations should we use for start Z
	 */
	protected CycleButton.CycleState<Integer> startZRelation = new CycleButton.CycleState<>(0, this::getRelationName, 0, 1, 2);
	
	/**
	 * Stop worldgen at this point, value provided. Might be chunk based, or block based
	 */
	protected TextState endX = new TextState("100", number(true));
	
	/**
	 * What scaling should we use for end X
	 */
	protected CycleButton.CycleState<Boolean> endXType = new CycleButton.CycleState<>(true, this::getNumberName, true, false);
	
	/**
	 * What relations should we use for end X
	 */
	protected CycleButton.CycleState<Integer> endXRelation = new CycleButton.CycleState<>(0, this::getRelationName, 0, 1, 2);
	
	/**
	 * Stop worldgen at this point, value provided. Might be chunk based, or block based
	 */
	protected TextState endZ = new TextState("200", number(true));
	
	/**
	 * What scaling should we use for end Z
	 */
	protected CycleButton.CycleState<Boolean> endZType = new CycleButton.CycleState<>(true, this::getNumberName, true, false);
	
	/**
	 * What relations should we use for end Z
	 */
	protected CycleButton.CycleState<Integer> endZRelation = new CycleButton.CycleState<>(0, this::getRelationName, 0, 1, 2);
	
	/**
	 * What dimension world gen is supposed to target
	 */
	protected CycleButton.CycleState<ResourceKey<Level>> dimension = new CycleButton.CycleState<>(Level.OVERWORLD, TextUtil::dimension, dimensions());
	
	/**
	 * The name you wish to associate with the task. this will allow querying the task using coloquaial names
	 */
	protected TextState taskName = new TextState("", text -> !text.contains(" "), "ExampleTask");
	
	/**
	 * What type of generation you wish to execute
	 */
	protected CycleButton.CycleState<GenerationType> generationType = new CycleButton.CycleState<>(GenerationType.FAST_CHECK_GEN, GenerationType::createText, GenerationType.values());
	
	/**
	 * Component used to open the retrogen screen
	 */
	protected PregenButton retrogenSelector;
	
	/**
	 * Starts generation for the selected task
	 */
	protected PregenButton startGen;
	
	/**
	 * Will just close the screen, nothing will be sent to the server
	 */
	protected PregenButton cancel;
	
	/**
	 * If we should show more options (Currently just worldgen selection)
	 */
	boolean advanced = false;
	
	/**
	 * How many chunks we will generate according to the selected area
	 */
	long expectedChunks = 0;
	
	/**
	 * Size of the expected world data in MB
	 */
	long mb = 0, free = -1;
	
	/**
	 * Progress of the bar related to the free amount (Animated zoom into the value)
	 */
	LongEaser progress = new LongEaser(0);
	
	/**
	 * Speeds of each dimension
	 */
	Object2FloatMap<ResourceKey<Level>> speeds = new Object2FloatOpenHashMap<>();
	
	/**
	 * A screen for the command GUI
	 * @param parent Parent screen
	 */
	public GenCommandScreen(Screen parent)
	{
		super(TextUtil.guiConstructor());
		this.parent = parent;
		// Dimensions without a known speed count as 1 chunk a tick, so the ETA never divides by 0.
		this.speeds.defaultReturnValue(1);
		// Free space and speeds are requested on construction. The replies arrive through
		// receivedMemory and acceptSpeedData, and until then free stays -1 and the speed map is
		// empty.
		this.sendToServer(new MemoryPacket.RequestFree());
		this.sendToServer(new TaskPacket.RequestSpeeds());
	}
	
	/**
	 * Sets the dimension and the center coordinates
	 * @param targetDimension Dimension we wish to setup generation for
	 * @param pos Position we should be generating at
	 */
	public void setCoordinates(ResourceKey<Level> targetDimension, ChunkPos pos)
	{
		this.dimension.setValue(targetDimension);
		// The position is written as chunk coordinates. It is read correctly only while startXType
		// and startZType are on chunks, and any player or spawn relation is still added on top.
		this.startX.setValue(Integer.toString(pos.x));
		this.startZ.setValue(Integer.toString(pos.z));
	}
	
	@Override
	protected void init()
	{
		super.init();
		
		cycleButton(-90 + xOff, -82, 80, 12, Align.CENTER, Align.CENTER, type, (button) -> updateTaskMode());
		cycleButton(0 + xOff, -82, 80, 12, Align.CENTER, Align.CENTER, shape, emptyAction());
		text(-90 + xOff, -49, 55, 12, Align.CENTER, Align.CENTER, startX);
		cycleButton(-33 + xOff, -49, 12, 12, Align.CENTER, Align.CENTER, startXType, emptyAction()).setTooltip(this::getPositionValue);
		cycleButton(-20 + xOff, -49, 12, 12, Align.CENTER, Align.CENTER, startXRelation, emptyAction()).setTooltip(this::getRelationValue);
		text(-1 + xOff, -49, 55, 12, Align.CENTER, Align.CENTER, startZ);
		cycleButton(56 + xOff, -49, 12, 12, Align.CENTER, Align.CENTER, startZType, emptyAction()).setTooltip(this::getPositionValue);
		cycleButton(69 + xOff, -49, 12, 12, Align.CENTER, Align.CENTER, startZRelation, emptyAction()).setTooltip(this::getRelationValue);
		text(-90 + xOff, -24, 55, 12, Align.CENTER, Align.CENTER, endX);
		cycleButton(-33 + xOff, -24, 12, 12, Align.CENTER, Align.CENTER, endXType, emptyAction()).setTooltip(this::getPositionValue);
		cycleButton(-20 + xOff, -24, 12, 12, Align.CENTER, Align.CENTER, endXRelation, emptyAction()).setTooltip(this::getRelationValue);
		text(-1 + xOff, -24, 55, 12, Align.CENTER, Align.CENTER, endZ);
		cycleButton(56 + xOff, -24, 12, 12, Align.CENTER, Align.CENTER, endZType, emptyAction()).setTooltip(this::getPositionValue);
		cycleButton(69 + xOff, -24, 12, 12, Align.CENTER, Align.CENTER, endZRelation, emptyAction()).setTooltip(this::getRelationValue);
		cycleButton(-90 + xOff, 4, 170, 12, Align.CENTER, Align.CENTER, dimension, emptyAction()).withSelectScreen().setTooltip(this::getDimensionTooltip);
		text(-90 + xOff, 28, 80, 12, Align.CENTER, Align.CENTER, taskName);
		button(0 + xOff, 28, 80, 12, Align.CENTER, Align.CENTER, TextUtil.translate("gui.chunk_pregen.taskgenerator.adv"), (button) -> {
			advanced = !advanced;
			// Toggling advanced also has to refresh the retrogen button, which is shown only in
			// advanced mode with RETROGEN selected.
			generationType.getOwner().visible = advanced;
			updateRetrogenMode();
		});
		cycleButton(-90 + xOff, 58, 100, 12, Align.CENTER, Align.CENTER, generationType, (button) -> updateRetrogenMode()).withSelectScreen().setTooltip(this::getGenerationType);
		this.retrogenSelector = button(20 + xOff, 58, 60, 12, Align.CENTER, Align.CENTER, TextUtil.translate("gui.chunk_pregen.taskgenerator.select"), this::openRetrogen);
		// Init rebuilds the widgets, so the generation-type button is hidden again unless the
		// advanced toggle is still on.
		this.generationType.getOwner().visible = advanced;
		this.startGen = button(-90 + xOff, 93, 80, 12, Align.CENTER, Align.CENTER, TextUtil.translate("gui.chunk_pregen.taskgenerator.start"), this::startTask).setTooltip(this::getValdiationScan);
		this.cancel = button(0 + xOff, 93, 80, 12, Align.CENTER, Align.CENTER, TextUtil.translate("gui.chunk_pregen.taskgenerator.cancel"), (button) -> onClose());
		
		// These run after every widget is created, because they change the visibility of owners
		// that exist only after the text and cycleButton calls above.
		this.updateTaskMode();
		this.updateRetrogenMode();
	}
	
	/**
	 * Called when <b>START</b> is pressed. The task is sent to the server and the GUI closed.
	 * @param button Button that called for task to start (Yes its just the start task button)
	 */
	private void startTask(Button button)
	{
		ITask task = createTask();
		// createTask returns null only for a type outside 0 to 2, and then nothing is sent.
		if(task == null)
			return;
		NetworkManager.INSTANCE.sendToServer(new CommandPacket.GenTask(task));
		// A null screen returns straight to the game, unlike onClose, which goes back to the
		// parent.
		this.setScreen(null);
	}
	
	/**
	 * Opens the retrogen screen
	 * @param button Button called to open the screen
	 */
	void openRetrogen(Button button)
	{
		this.setScreen(new RetrogenScreen(this));
	}
	
	@Override
	public void onClose()
	{
		this.setScreen(this.parent);
	}
	
	@Override
	public void tick()
	{
		super.tick();
		
		ITask task = createTask();
		// The task is rebuilt every tick from the current inputs. A null task counts as 0 chunks,
		// so the size, bar and ETA fall to zero.
		this.expectedChunks = task == null ? 0 : task.getTaskSize();
		this.mb = TextUtil.getWorldSize(this.expectedChunks, this.dimension.getValue());
		this.updateProgress();
		
		// Speeds are only requested every 80 ticks
		if(this.tick % 80 == 0)
			this.sendToServer(new TaskPacket.RequestSpeeds());
	}
	
	/**
	 * Updates the animation value (Runs on a per tick basis)
	 */
	private void updateProgress()
	{
		// A free value of -1 means no free-space reply has arrived yet. The bar keeps its previous
		// target and renderBack skips drawing it.
		if(this.free == -1)
			return;
		// A free value of zero would divide by zero below, so the bar is set empty instead.
		if(this.free == 0)
		{
			this.progress.set(0);
			return;
		}
		if(this.mb < 0)
		{
			// A negative size is shown as a full bar instead of being divided, so it cannot
			// produce a negative or shrinking fill.
			this.progress.set(Long.MAX_VALUE);
			return;
		}
		// The ratio of expected size to free space is stored as millionths so the LongEaser can
		// animate it as a long. For example, 250 MB expected with 1000 MB free gives 250000, a
		// quarter-full bar.
		this.progress.set((long) (((double) this.mb / this.free) * 1000000D));
	}
	
	@Override
	public void acceptSpeedData(Object2FloatMap<ResourceKey<Level>> speeds)
	{
		// The map is cleared first so that dimensions missing from the newest reply do not keep
		// stale speeds.
		this.speeds.clear();
		this.speeds.putAll(speeds);
	}
	
	@Override
	public void receivedMemory(ResourceKey<Level> dimension, long value, boolean free)
	{
		// Only free-space replies are stored, and the dimension argument is ignored, so the last
		// reported free value is used for any selected dimension.
		if(free)
			this.free = value;
	}
	
	/**
	 * Draws the outline of the GUI
	 * @param graphics Graphics object to draw on
	 */
	protected void renderFrame(GuiGraphics graphics)
	{
		drawSimpleRect(graphics, centerX - 100, centerY - 105, centerX + 90, centerY + 110, 0xFFC6C6C6, false);
	}
	
	@Override
	public void renderBack(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		this.progress.tick(partialTick);
		// The start button state is recomputed every frame, so it tracks the inputs and the latest
		// server replies.
		this.startGen.active = updateValidity();
		this.renderBackground(graphics, mouseX, mouseY, partialTick);
		this.renderFrame(graphics);
		
		drawSimpleRect(graphics, centerX - 93 + xOff, centerY - 59, centerX + 83 + xOff, centerY - 9, 0xFFC6C6C6, true);
		
		if(advanced)
			drawSimpleRect(graphics, centerX - 93 + xOff, centerY + 54, centerX + 83 + xOff, centerY + 54 + 19, 0xFFC6C6C6, true);
		
		// The advanced section pushes the disk-usage bar down by 32 pixels. The label in
		// renderFront uses matching offsets 2 pixels lower (78 and 46).
		int y = advanced ? 76 : 44;
		drawSimpleRect(graphics, centerX - 93 + xOff, centerY + y, centerX + 83 + xOff, centerY + y + 12, 0xFF8B8B8B, true);
		
		// Without the advanced section, this strip holds the ETA line drawn at y 60 in
		// renderFront.
		if(!advanced)
			drawSimpleRect(graphics, centerX - 93 + xOff, centerY + 58, centerX + 83 + xOff, centerY + 58 + 12, 0xFF8B8B8B, true);
		
		if(this.free == -1)
			return;
		
		// The eased value is clamped to the range 0 to 1 before it becomes pixels, so a size above
		// free space never draws past the 176 pixel track. At 0.5 the right edge is 88 pixels
		// short of centerX + 83.
		double value = Math.max(Math.min(progress.get() / 1000000D, 1), 0);
		graphics.fill(centerX - 93 + xOff, centerY + y, centerX + 83 - (int) (176 - 176 * value) + xOff, centerY + y + 12, 0xFF00B200);
	}
	
	@Override
	public void renderFront(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.title"), 0, -102, Align.CENTER, 0x404040);
		
		drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.task_type"), -90 + xOff, -91, Align.START, 0x404040);
		drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.shape"), 0 + xOff, -91, Align.START, 0x404040);
		drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.positioning"), -93 + xOff, -68, Align.START, 0x404040);
		
		if(this.type.getValue() == 2)
		{
			drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.from_x"), -90 + xOff, -58, Align.START, 0x404040);
			drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.from_z"), -1 + xOff, -58, Align.START, 0x404040);
			drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.to_x"), -90 + xOff, -33, Align.START, 0x404040);
			drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.to_z"), -1 + xOff, -33, Align.START, 0x404040);
		}
		else
		{
			drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.center_x"), -90 + xOff, -58, Align.START, 0x404040);
			drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.center_z"), -1 + xOff, -58, Align.START, 0x404040);
			if(this.type.getValue() == 1)
			{
				drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.min_radius"), -90 + xOff, -33, Align.START, 0x404040);
				drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.max_radius"), -1 + xOff, -33, Align.START, 0x404040);
			}
			else
				drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.radius"), -90 + xOff, -33, Align.START, 0x404040);
		}
		
		drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.dimension"), -90 + xOff, -5, Align.START, 0x404040);
		drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.task_name"), -90 + xOff, 19, Align.START, 0x404040);
		
		if(advanced)
			drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.gen_type"), -93 + xOff, 44, Align.START, 0x404040);
		
		int y = advanced ? 78 : 46;
		
		String key = free == -1 ? "gui.chunk_pregen.taskgenerator.disk_usage.fetching" : "gui.chunk_pregen.taskgenerator.disk_usage";
		
		drawText(graphics, TextUtil.translate(key, TextUtil.findBestMemory(mb), TextUtil.findBestMemory(free)), -5 + xOff, y, Align.CENTER, 0x404040);
		
		if(!advanced)
		{
			float speed = speeds.getFloat(dimension.getValue());
			// The factor 50 is the milliseconds in one server tick, so the quotient is treated as
			// a tick count. For example, 2000 chunks at a speed of 4.0 gives 500 ticks, which is
			// 25000 ms.
			long time = (long) ((expectedChunks / speed) * 50);
			drawText(graphics, TextUtil.translate("gui.chunk_pregen.task_screen.nodes.eta", TextUtil.getTime(time), FLOATING_NUMBERS.format(speed)), -5 + xOff, 60, Align.CENTER, 0x404040);
		}
	}
	
	/**
	 * Updates the rendering of the advanced GUI. Is called whenever the advanced options are updated
	 */
	private void updateRetrogenMode()
	{
		this.retrogenSelector.visible = advanced && this.generationType.getValue() == GenerationType.RETROGEN;
	}
	
	/**
	 * Updates the gui for the selected task mode, making the unused elements invisible
	 */
	private void updateTaskMode()
	{
		boolean value = this.type.getValue() < 2;
		// The endZ field and its scale button are needed from expansion mode up (max radius). The
		// end relation buttons are needed only in area mode, where the end values are positions.
		this.endZ.getOwner().visible = type.getValue() >= 1;
		this.endZType.getOwner().visible = type.getValue() >= 1;
		this.endZRelation.getOwner().visible = type.getValue() >= 2;
		this.endXRelation.getOwner().visible = type.getValue() >= 2;
		
		// Radius and expansion modes treat endX/endZ as non-negative radii, while area mode treats
		// them as signed corner coordinates. The filter and default text are switched to match.
		endX.setFilter(this.number(value), value ? "100" : "0");
		endZ.setFilter(this.number(value), value ? "200" : "0");
	}
	
	/**
	 * Checks if the entered values describe a valid task
	 * @return If the task can be started
	 */
	protected boolean updateValidity()
	{
		boolean valid = true;
		
		valid &= !taskName.getValue().isEmpty();
		
		switch(type.getValue())
		{
		case 0:
			valid &= getValue(endX, endXType, endXRelation, false, true) > 0;
			break;
		case 1:
			// Expansion requires a strictly smaller minimum. createTask still orders the two
			// radii, so a swapped pair still gives a size preview.
			valid &= getValue(endX, endXType, endXRelation, false, true) < getValue(endZ, endZType, endZRelation, false, false);
			break;
		case 2:
			// Area mode needs the start strictly below the end on both axes, so a zero-width area
			// is rejected.
			valid &= getValue(startX, startXType, startXRelation, true, true) < getValue(endX, endXType, endXRelation, true, true)
					&& getValue(startZ, startZType, startZRelation, true, false) < getValue(endZ, endZType, endZRelation, true, false);
			break;
		}
		
		// This also blocks starting while free is still -1, since any non-negative size is never
		// below -1.
		valid &= this.mb < this.free;
		valid &= !this.isToManyChunks(this.expectedChunks);
		
		return valid;
	}
	
	/**
	 * Parses the values at entered in the boxes, and gets a value
	 * @param state Value entered, decides the value to use
	 * @param chunks Is value is for chunks (Else block)
	 * @param relative What the position is relative to
	 * @param isPosition If the value is a position
	 * @param x Return the x coordinate, instead of the Z coordinate
	 * @return Value entered and its specifics resolved
	 */
	public int getValue(TextState state, CycleState<Boolean> chunks, CycleState<Integer> relative, boolean isPosition, boolean x)
	{
		int value = parseNumber(state.getValue());
		if(!chunks.getValue())
			value >>= 4;
		// The relation offset is added only to positions. Radii are always read with isPosition
		// false, so their relation buttons have no effect.
		return value + (!isPosition ? 0 : this.getRelativeLocation(relative, x));
	}
	
	private int getRelativeLocation(CycleState<Integer> relative, boolean x)
	{
		switch(relative.getValue())
		{
		case 1:
			// Player and spawn block positions are shifted to chunk coordinates to match the
			// already converted value. Relation 0 (literal) adds nothing.
			return x ? this.minecraft.player.blockPosition().getX() >> 4 : this.minecraft.player.blockPosition().getZ() >> 4;
		case 2:
			return x ? this.minecraft.level.getSharedSpawnPos().getX() >> 4 : this.minecraft.level.getSharedSpawnPos().getZ() >> 4;
		}
		return 0;
	}
	
	/**
	 * Safely parses a number as an integer. Will support empty content as valid as well
	 * @param value Value to parse
	 * @return Parsed value, 0 for empty content or <code>-</code>, -1 if it can't be parsed
	 */
	private int parseNumber(String value)
	{
		// An empty field or a lone "-" counts as 0, so a half-typed number still yields a task and
		// size preview. Any other unparsable text gives -1.
		if(value.isEmpty() || "-".equals(value))
			return 0;
		try
		{
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * Creates the task described by the entered values
	 * @return Created task (<code>null</code> if impossible)
	 */
	public ITask createTask()
	{
		switch(this.type.getValue())
		{
		case 0:
			int x = getValue(startX, startXType, startXRelation, true, true);
			int z = getValue(startZ, startZType, startZRelation, true, false);
			int radius = getValue(endX, endXType, endXRelation, false, true);
			
			return shape.getValue().createRadiusGenTask(this.taskName.getValue(), x, z, radius, this.generationType.getValue(), this.dimension.getValue());
		case 1:
			int x2 = getValue(startX, startXType, startXRelation, true, true);
			int z2 = getValue(startZ, startZType, startZRelation, true, false);
			int minRadius = getValue(endX, endXType, endXRelation, false, true);
			int maxRadius = getValue(endZ, endZType, endZRelation, false, false);
			
			// The radii are ordered here so that swapped inputs still describe the same ring.
			return shape.getValue().createExpansionGenTask(this.taskName.getValue(), x2, z2, Math.min(minRadius, maxRadius), Math.max(minRadius, maxRadius), this.generationType.getValue(), this.dimension.getValue());
		case 2:
			int minX = getValue(startX, startXType, startXRelation, true, true);
			int minZ = getValue(startZ, startZType, startZRelation, true, false);
			int maxX = getValue(endX, endXType, endXRelation, true, true);
			int maxZ = getValue(endZ, endZType, endZRelation, true, false);
			
			// The corners are normalised into min and max chunk positions, whichever fields the
			// user filled.
			return shape.getValue().createAreaGenTask(this.taskName.getValue(), new ChunkPos(Math.min(minX, maxX), Math.min(minZ, maxZ)), new ChunkPos(Math.max(minX, maxX), Math.max(minZ, maxZ)), this.generationType.getValue(), this.dimension.getValue());
		}
		return null;
	}
	
	/**
	 * Information to show when hovering over a task that cant be generated for good reasons.
	 * @param button Button currently being hovered
	 * @return Text explaining the issue, <code>null</code> if no good reason applies
	 */
	private Component getValdiationScan(PregenButton button)
	{
		MutableComponent comp = TextUtil.empty();

		if(this.taskName.getValue().isEmpty())
			comp.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.task_name"));
		
		switch(this.type.getValue())
		{
		case 0:
			int radius = getValue(endX, endXType, endXRelation, false, true);
			if(radius <= 0)
			{
				// A newline is added only between messages, so the tooltip has no leading blank
				// line.
				if(!comp.getSiblings().isEmpty())
					comp.append("\n");
				comp.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.radius_to_small"));
			}
			break;
		case 1:
			int minRadius = getValue(endX, endXType, endXRelation, false, true);
			int maxRadius = getValue(endZ, endZType, endZRelation, false, false);
			
			if(minRadius >= maxRadius)
			{
				if(!comp.getSiblings().isEmpty())
					comp.append("\n");
				comp.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.min_bigger_max"));
			}
			break;
		case 2:
			int minX = getValue(startX, startXType, startXRelation, true, true);
			int minZ = getValue(startZ, startZType, startZRelation, true, false);
			int maxX = getValue(endX, endXType, endXRelation, true, true);
			int maxZ = getValue(endZ, endZType, endZRelation, true, false);
			
			if(minX >= maxX)
			{
				if(!comp.getSiblings().isEmpty())
					comp.append("\n");
				comp.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.min_x_bigger_max"));
			}
			if(minZ >= maxZ)
			{
				if(!comp.getSiblings().isEmpty())
					comp.append("\n");
				comp.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.min_z_bigger_max"));
			}
			break;
		default:
			break;
		}
		
		// Like updateValidity, this flags storage while free is -1, so the tooltip and the
		// disabled start button agree before the server replies.
		if(this.mb >= this.free)
		{
			if(!comp.getSiblings().isEmpty())
				comp.append("\n");
			comp.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.out_of_storage"));
		}
		
		if(this.isToManyChunks(this.expectedChunks))
		{
			if(!comp.getSiblings().isEmpty())
				comp.append("\n");
			comp.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.million_limit"));
		}
		
		// With no error appended the tooltip is null, so none is shown.
		return comp.getSiblings().isEmpty() ? null : comp;
	}
	
	/**
	 * Decides if <b>chunks</b> will be 'too many'. You might be able to handle more, but at a certain point someone WILL operate too much.
	 * @param chunks How many chunks will be generated
	 * @return If the claim of too many is made.
	 */
	protected boolean isToManyChunks(long chunks)
	{
		// The limit is strict, so exactly 1,000,000 chunks is still allowed.
		return chunks > 1000000;
	}
	
	/**
	 * Creates the tooltip for the dimension, showing what mod it belongs to
	 * @param button Button fetching the dimension
	 * @return Tooltip with the mod
	 */
	private Component getDimensionTooltip(CycleButton<ResourceKey<Level>> button)
	{
		MutableComponent base = TextUtil.empty();
		base.append(TextUtil.translateStyled("gui.chunk_pregen.taskgenerator.tooltip.dimension", ChatFormatting.GOLD)).append("\n");
		base.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.mod", TextUtil.getModName(button.getValue().location().getNamespace())).withStyle(ChatFormatting.GRAY));
		return base;
	}
	
	/**
	 * Retrieves the information of the generation type into something readable
	 * @param value Button holding the generation type
	 * @return Suggestion text of the generation type
	 */
	private Component getGenerationType(CycleButton<GenerationType> value)
	{
		return value.getValue().createSuggestion();
	}
	
	/**
	 * Gets the current position scaling
	 * @param value Button to get value for
	 * @return Tooltip describing if chunks or blocks are counted
	 */
	private Component getPositionValue(CycleButton<Boolean> value)
	{
		return TextUtil.translate(value.getValue() ? "gui.chunk_pregen.taskgenerator.tooltip.count_chunks" : "gui.chunk_pregen.taskgenerator.tooltip.count_blocks");
	}
	
	/**
	 * Gets the current position relation
	 * @param value Button to get value for
	 * @return Tooltip describing what the value is relative to
	 */
	private Component getRelationValue(CycleButton<Integer> value)
	{
		return TextUtil.translate(value.getValue() == 0 ? "gui.chunk_pregen.taskgenerator.tooltip.value_literal" : value.getValue() == 1 ? "gui.chunk_pregen.taskgenerator.tooltip.value_player" : "gui.chunk_pregen.taskgenerator.tooltip.value_spawn");
	}
	
	/**
	 * Creates a validator proving that the content is <code>-</code> or a number 
	 * @param positive Required to be positive numbers
	 * @return Predicate to validate the content
	 */
	private Predicate<String> number(boolean positive)
	{
		return (text) -> {
			// An empty field is always accepted. A lone "-" is accepted only when negatives are
			// allowed, and the positive mode accepts 0.
			if(text.isEmpty() || !positive && "-".equals(text))
				return true;
			
			try
			{
				int value = Integer.parseInt(text);
				return !positive || value >= 0;
			}
			catch(Exception e)
			{
				return false;
			}
		};
	}
	
	/**
	 * Supplies the name of the number type used
	 * @param value Value to render, <code>true</code> being chunks and <code>false</code> blocks
	 * @return Letter to render on the button
	 */
	private Component getNumberName(boolean value)
	{
		return TextUtil.literal(value ? "C" : "B");
	}
	
	/**
	 * Supplies the name of the relation types starting position for counters
	 * @param value Value to resolve
	 * @return Name to print on the value
	 */
	private Component getRelationName(int value)
	{
		return TextUtil.literal(value == 0 ? "L" : value == 1 ? "P" : "S");
	}
	
	/**
	 * Supplies the name of the tasktype currently selected
	 * @param value Value to resolve
	 * @return Name to print on the value
	 */
	private Component getTypeName(int value)
	{
		switch(value)
		{
		case 0:
			return TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.type.radius");
		case 1:
			return TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.type.expansion");
		case 2:
			return TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.type.area");
		}
		// Any value outside 0 to 2 is labelled as radius, the default type.
		return TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.type.radius");
	}
}
