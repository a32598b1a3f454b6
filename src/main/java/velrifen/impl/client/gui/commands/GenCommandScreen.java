/*
 * Builds a chunk pre-generation task from form fields on a client screen and sends it to the
 * server over NETWORKING. Each field is a CycleState or TextState holder that func_73866_w_ binds
 * to a widget. Every tick, createTask rebuilds the task from those holders to estimate the chunk
 * count and disk size. That size is compared against the free disk space the server reports
 * through receivedMemory. updateValidity and getValdiationScan apply the same checks: one enables
 * the start button, the other explains in its tooltip why it is disabled. Speed data, requested at
 * construction and every 80 ticks, feeds the estimated-time line.
 */
package velrifen.impl.client.gui.commands;

import static velrifen.ChunkVelrifen.NETWORKING;
import static velrifen.base.api.TextUtil.empty;
import static velrifen.base.api.TextUtil.literal;
import static velrifen.base.api.TextUtil.translate;
import static velrifen.base.api.TextUtil.translateStyled;
import static velrifen.impl.processor.generator.GenerationType.FAST_CHECK_GEN;

import com.google.common.base.Predicate;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.DimensionType;

import velrifen.base.api.Align;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.gui.BasePregenScreen;
import velrifen.base.impl.gui.comp.CycleButton;
import velrifen.base.impl.gui.comp.CycleButton.CycleState;
import velrifen.base.impl.gui.comp.PregenButton;
import velrifen.base.impl.gui.comp.PregenText.TextState;
import velrifen.impl.client.gui.RetrogenScreen;
import velrifen.impl.misc.FilePos;
import velrifen.impl.misc.GenShape;
import velrifen.impl.misc.LongEaser;
import velrifen.impl.network.CommandPacket.Task;
import velrifen.impl.network.MemoryPacket.IMemoryReceiver;
import velrifen.impl.network.MemoryPacket.RequestFree;
import velrifen.impl.network.TaskPacket.ISpeedReceiver;
import velrifen.impl.network.TaskPacket.RequestSpeeds;
import velrifen.impl.processor.generator.GenerationType;
import velrifen.impl.processor.generator.tasks.ITask;

public class GenCommandScreen extends BasePregenScreen implements IMemoryReceiver, ISpeedReceiver
{
	/**
	 * Screen reopened by onClose, so cancelling returns here instead of closing the GUI.
	 */
	GuiScreen parent;

	
	//type of generation
	protected int xOff = 0;
    /**
     * Task mode: 0 radius, 1 expansion, 2 area, as dispatched in createTask; cycling it runs
     * updateTaskMode.
     */
    protected CycleState<Integer> type = new CycleState<>(0, this::getTypeName, 0,1,2);

    //shape of generation
    protected CycleState<GenShape> shape =new CycleState<>(GenShape.SQUARE, GenShape::getName, GenShape.values());

    //Positions for generation
    protected TextState startX = new TextState("0", number(false));
    /**
     * True means the text is a chunk count; false means blocks, which getValue converts with a
     * right shift by 4.
     */
    protected CycleState<Boolean> startXType = new CycleState<>(true, this::getNumberName, true, false);
    /**
     * 0 takes the number as is, 1 adds the player's chunk position, 2 adds the world spawn chunk;
     * only applied when getValue is called with isPosition true.
     */
    protected CycleState<Integer> startXRelation = new CycleState<>(0, this::getRelationName, 0,1,2);
    protected TextState startZ = new TextState("0", number(false));
    protected CycleState<Boolean> startZType = new CycleState<>(true, this::getNumberName, true, false);
    protected CycleState<Integer> startZRelation = new CycleState<>(0, this::getRelationName, 0,1,2);

    /**
     * Read as the radius in mode 0, minimum radius in mode 1 and maximum X in mode 2;
     * updateTaskMode swaps its filter and default text when the mode changes.
     */
    protected TextState endX = new TextState("100", number(true));
    protected CycleState<Boolean> endXType = new CycleState<>(true, this::getNumberName, true, false);
    protected CycleState<Integer> endXRelation = new CycleState<>(0, this::getRelationName, 0,1,2);
    /**
     * Read as the maximum radius in mode 1 and maximum Z in mode 2; its widget is hidden in mode
     * 0.
     */
    protected TextState endZ = new TextState("200", number(true));
    protected CycleState<Boolean> endZType = new CycleState<>(true, this::getNumberName, true, false);
    protected CycleState<Integer> endZRelation = new CycleState<>(0, this::getRelationName, 0,1,2);
    
    //Dimension selector
    protected CycleState<Integer> dimension = new CycleState<>(defaultDimension(), TextUtil::dimension, dimensions());

    //Task Name
    protected TextState taskName = new TextState("", tex->!tex.contains(" "));

    //Advanced toggle
    protected CycleState<GenerationType> generationType = new CycleState<>(FAST_CHECK_GEN, GenerationType::createText, GenerationType.values());

    //Retrogen selector
    protected PregenButton retrogenSelector;

    //Bottom buttons
    protected PregenButton startGen;
    protected PregenButton cancel;

    /**
     * Shows the generation-type row and moves the disk bar and its text from y 44 to 76.
     */
    boolean advanced = false;
    /**
     * Recomputed each tick from createTask; mb is the estimated world size for expectedChunks in
     * the chosen dimension.
     */
    long expectedChunks = 0;
    long mb = 0;
	/**
	 * -1 until the server answers RequestFree. In that state the bar is not drawn, the fetching
	 * text is shown, and mb < free fails for any non-negative mb, so start stays disabled.
	 */
	long free = -1;

	/**
	 * Ratio of mb to free in millionths, eased between frames by tick(partialTicks).
	 */
	LongEaser progress = new LongEaser(0);
	/**
	 * Chunks-per-speed figures keyed by dimension id, replaced wholesale by acceptSpeedData.
	 */
	Map<Integer, Float> speeds = new HashMap<>();
    
	public GenCommandScreen(GuiScreen parent)
	{
		this.parent = parent;
		// Both requests go out at construction so the disk and ETA lines can fill in before the
		// first interaction.
		sendToServer(new RequestFree());
		sendToServer(new RequestSpeeds());
	}

	@Override
	public void func_73866_w_()
	{
		super.func_73866_w_();
        
        //Row 0
        cycleButton(-90+xOff, -82, 80, 12, Align.CENTER, Align.CENTER, type, b->updateTaskMode());
        cycleButton(0+xOff, -82, 80, 12, Align.CENTER, Align.CENTER, shape, emptyAction());
        
        //Row 1
        text(xOff-90, -49, 55, 12, Align.CENTER, Align.CENTER, startX);
        cycleButton(-33+xOff, -49, 12, 12, Align.CENTER, Align.CENTER, startXType, emptyAction()).setTooltip(this::getPositionValue);
        cycleButton(-20+xOff, -49, 12, 12, Align.CENTER, Align.CENTER, startXRelation, emptyAction()).setTooltip(this::getRelationValue);
        text(xOff-1, -49, 55, 12, Align.CENTER, Align.CENTER, startZ);
        cycleButton(56+xOff, -49, 12, 12, Align.CENTER, Align.CENTER, startZType, emptyAction()).setTooltip(this::getPositionValue);
        cycleButton(69+xOff, -49, 12, 12, Align.CENTER, Align.CENTER, startZRelation, emptyAction()).setTooltip(this::getRelationValue);
        
        //Row 2
        text(-90+xOff, -24, 55, 12, Align.CENTER, Align.CENTER, endX);
        cycleButton(-33+xOff, -24, 12, 12, Align.CENTER, Align.CENTER, endXType, emptyAction()).setTooltip(this::getPositionValue);
        cycleButton(-20+xOff, -24, 12, 12, Align.CENTER, Align.CENTER, endXRelation, emptyAction()).setTooltip(this::getRelationValue);
        text(xOff-1, -24, 55, 12, Align.CENTER, Align.CENTER, endZ);
        cycleButton(56+xOff, -24, 12, 12, Align.CENTER, Align.CENTER, endZType, emptyAction()).setTooltip(this::getPositionValue);
        cycleButton(69+xOff, -24, 12, 12, Align.CENTER, Align.CENTER, endZRelation, emptyAction()).setTooltip(this::getRelationValue);
        
        //Row 3
        cycleButton(-90+xOff, 4, 170, 12, Align.CENTER, Align.CENTER, dimension, emptyAction()).withSelectScreen().setTooltip(this::getDimensionTooltip);
        
        //Row 4
        text(-90+xOff, 28, 80, 12, Align.CENTER, Align.CENTER, taskName);
        // Toggling advanced also shows or hides the generation-type button and re-evaluates the
        // retrogen selector, since it depends on both states.
        button(0+xOff, 28, 80, 12, Align.CENTER, Align.CENTER, translate("gui.chunk_pregen.taskgenerator.adv"), 
        		b->{
        			advanced = !advanced;
        			generationType.getOwner().field_146125_m = advanced;
        			updateRetrogenMode();
        		});

        //Row 5
        cycleButton(-90+xOff, 58, 100, 12, Align.CENTER, Align.CENTER, generationType, b->updateRetrogenMode()).withSelectScreen().setTooltip(this::getGenerationType);
        retrogenSelector = button(20+xOff, 58, 60, 12, Align.CENTER, Align.CENTER, translate("gui.chunk_pregen.taskgenerator.select"), this::openRetrogen);

        // Widgets start visible, so the generation-type button must be hidden here to match
        // advanced being false.
        generationType.getOwner().field_146125_m = advanced;
        //Row 8
        startGen = button(-90+xOff, 93, 80, 12, Align.CENTER, Align.CENTER, translate("gui.chunk_pregen.taskgenerator.start"), this::startTask).setTooltip(this::getValdiationScan);
        cancel = button(0+xOff, 93, 80, 12, Align.CENTER, Align.CENTER, translate("gui.chunk_pregen.taskgenerator.cancel"), b->onClose());

        // Re-syncs visibility and filters with the current holder values each time the screen is
        // initialised, for example after returning from RetrogenScreen.
        updateTaskMode();
        updateRetrogenMode();
	}

	private void startTask(GuiButton b)
	{
		// Build the actual task from the parameters
		ITask task = createTask();
		// createTask gives null only for a mode outside 0 to 2, in which case nothing is sent.
		if(task == null) return;
		NETWORKING.sendToServer(new Task(task));
		// Closes the GUI entirely rather than returning to parent.
		displayGuiScreen(null);
	}

	void openRetrogen(GuiButton b)
	{
		displayGuiScreen(new RetrogenScreen(this));
	}

	@Override
	public void onClose()
	{
		displayGuiScreen(parent);
	}

	@Override
	public void tick()
	{
		super.tick();
		// Rebuilding the task every tick keeps the size estimate in step with typing; an invalid
		// or null task counts as 0 chunks.
		ITask task = createTask();
		this.expectedChunks = task==null?0:task.getTaskSize();
		this.mb = TextUtil.getWorldSize(expectedChunks, dimension.getValue());
		updateProgress();
		// Refreshes speeds every 80 ticks so the ETA follows server throughput.
		if(this.tick%80==0) sendToServer(new RequestSpeeds());
	}

	private void updateProgress()
	{
		// Without a free-space reply there is nothing to compare against, so the eased value is
		// left untouched.
		if(free==-1)
			return;
		if(free==0)
		{
			progress.set(0);
			return;
		}
		if(this.mb<0)
		{
			progress.set(Long.MAX_VALUE);
			return;
		}
		// Example: mb 500 and free 2000 give 0.25 * 1000000 = 250000, a quarter-filled bar. Zero
		// free space empties the bar, and a negative mb sets the maximum, which renderBackground
		// clamps to full.
		progress.set((long)(((double)mb/free)*1000000));
	}
	
	@Override
	public void acceptSpeedData(Map<Integer, Float> speeds)
	{
		// Clearing first drops dimensions absent from the latest report instead of keeping stale
		// speeds.
		this.speeds.clear();
		this.speeds.putAll(speeds);
	}

	@Override
	public void receivedMemory(int dimension, long value, boolean free)
	{
		// Only free-space reports are kept; the dimension argument and non-free values are
		// ignored.
		if(free)
			this.free = value;
	}

	protected void renderFrame()
	{	
		drawSimpleRect(centerX-100,
	               centerY-105,
	               centerX+90,
	               centerY+110, 0xFFC6C6C6, false);
	}

	@Override
	public void renderBackground(int mouseX, int mouseY, float partialTicks)
	{
		progress.tick(partialTicks);
		// Start is re-enabled or disabled every frame from the same checks the tooltip explains.
		this.startGen.field_146124_l = updateValidity();
		func_146276_q_();
		renderFrame();
		drawSimpleRect(centerX-93+xOff, centerY-59, centerX+83+xOff, centerY-9, 0xFFC6C6C6, true);
		if(this.advanced)
			drawSimpleRect(centerX-93+xOff, centerY+54, centerX+83+xOff, centerY+73, 0xFFC6C6C6, true);
		// The disk bar sits under the generation-type row when advanced; otherwise it takes that
		// row's place.
		int y = this.advanced?76:44;
		drawSimpleRect(centerX-93+xOff, centerY+y, centerX+83+xOff, centerY+y+12, 0xFF8B8B8B, true);
		if(!this.advanced)
			drawSimpleRect(centerX-93+xOff, centerY+58, centerX+83+xOff, centerY+58+12, 0xFF8B8B8B, true);
		
		if(free==-1)
			return;
		
		double value = progress.get()/1000000D;
		value = Math.max(Math.min(value, 1), 0);
		
		// Example: value 0.25 gives a right edge of centerX+83-132 = centerX-49, a 44-pixel green
		// fill from centerX-93 out of 176.
		Gui.func_73734_a(centerX-93+xOff, centerY+y, centerX+83-(int)(176-176*value)+xOff, centerY+y+12, 0xFF00B200);
	}

	@Override
	public void renderForeground(int mouseX, int mouseY, float partialTicks)
	{
		drawText(translate("gui.chunk_pregen.taskgenerator.title"), 0, -102, Align.CENTER, 0x404040);
		
		//Row 0
		drawText(translate("gui.chunk_pregen.taskgenerator.task_type"), -90+xOff,  -91, Align.START, 0x404040);
		drawText(translate("gui.chunk_pregen.taskgenerator.shape"), xOff,  -91, Align.START, 0x404040);

		//Row 1 & 2
		drawText(translate("gui.chunk_pregen.taskgenerator.positioning"), -93+xOff,  -68, Align.START, 0x404040);
		// Labels follow the mode: area uses from/to corners, and the other modes use a centre plus
		// one or two radii.
		if(type.getValue()==2) {
			drawText(translate("gui.chunk_pregen.taskgenerator.from_x"), -90+xOff,  -58, Align.START, 0x404040);
			drawText(translate("gui.chunk_pregen.taskgenerator.from_z"), -1+xOff,  -58, Align.START, 0x404040);
			drawText(translate("gui.chunk_pregen.taskgenerator.to_x"), -90+xOff,  -33, Align.START, 0x404040);
			drawText(translate("gui.chunk_pregen.taskgenerator.to_z"), -1+xOff,  -33, Align.START, 0x404040);
		} else {
			drawText(translate("gui.chunk_pregen.taskgenerator.center_x"), -90+xOff,  -58, Align.START, 0x404040);
			drawText(translate("gui.chunk_pregen.taskgenerator.center_z"), -1+xOff,  -58, Align.START, 0x404040);
			if(type.getValue()==1) {
				drawText(translate("gui.chunk_pregen.taskgenerator.min_radius"), -90+xOff,  -33, Align.START, 0x404040);
				drawText(translate("gui.chunk_pregen.taskgenerator.max_radius"), -1+xOff,  -33, Align.START, 0x404040);
			}
			else
			{
				drawText(translate("gui.chunk_pregen.taskgenerator.radius"), -90+xOff,  -33, Align.START, 0x404040);
			}
		}

		//Row 3
        drawText(translate("gui.chunk_pregen.taskgenerator.dimension"), -90+xOff, -5, Align.START, 0x404040);
        
        //Row 4
        drawText(translate("gui.chunk_pregen.taskgenerator.task_name"), -90+xOff, 19, Align.START, 0x404040);
        
        //Row 5
        if(this.advanced)
            drawText(translate("gui.chunk_pregen.taskgenerator.gen_type"), -93+xOff, 44, Align.START, 0x404040);

        //Row 6
        int y = this.advanced?78:46;
        // Both sizes pass through findBestMemory; while free is -1 the fetching key is used
        // instead.
        String key = free==-1?"gui.chunk_pregen.taskgenerator.disk_usage.fetching":"gui.chunk_pregen.taskgenerator.disk_usage";
        drawText(translate(key, TextUtil.findBestMemory(mb), TextUtil.findBestMemory(free)), -5+xOff, y, Align.CENTER, 0x404040);


        //Row 7
        if(!this.advanced) {
            float speed = speeds.getOrDefault(dimension.getValue(), 0F);
            // ETA is expectedChunks divided by the dimension's speed, times 50. For example, 10000
            // chunks at speed 20 give 25000 passed to getTime; a missing dimension uses speed 0.
            long time = (long) (((float) expectedChunks) / speed * 50);
            drawText(translate("gui.chunk_pregen.task_screen.nodes.eta",
                    TextUtil.getTime(time), FLOATING_NUMBERS.format(speed)), -5 + xOff, 60, Align.CENTER, 0x404040);
        }
	}

	private void updateRetrogenMode()
	{
		// The retrogen selector is only reachable in advanced mode with RETROGEN chosen.
		this.retrogenSelector.field_146125_m = advanced && generationType.getValue() == GenerationType.RETROGEN;
	}
	
	private void updateTaskMode()
	{
        // In modes 0 and 1 the end fields are radii and must be non-negative; in area mode they
        // are coordinates and may be negative.
        boolean value = type.getValue()<2;
        endZ.getOwner().func_146189_e(type.getValue()>=1);
        endZType.getOwner().field_146125_m = type.getValue()>=1;

        // Relation buttons on the end row appear only in area mode, because radii are read with
        // isPosition false and never offset.
        endZRelation.getOwner().field_146125_m = type.getValue()>=2;
        endXRelation.getOwner().field_146125_m = type.getValue()>=2;

        // Changing the filter also resets the text, to 100/200 for radii or 0 for area corners.
        endX.setFilter(number(value), value?"100":"0");
        endZ.setFilter(number(value), value?"200":"0");
    }

	protected boolean updateValidity()
	{
		// These checks must stay in step with getValdiationScan so the tooltip names every reason
		// the button is disabled.
		boolean valid = true;
		valid &= !this.taskName.getValue().isEmpty();
		switch (type.getValue())
		{
			case 0:
				valid &= getValue(endX, endXType, endXRelation, false, true) > 0;
				break;
			case 1:
				// Requires min strictly below max even though createTask would sort them; equal
				// radii are rejected.
				valid &= getValue(endX, endXType, endXRelation, false, true) <
						getValue(endZ, endZType, endZRelation, false, false);
				break;
			case 2:
				valid &= (getValue(startX, startXType, startXRelation, true, true) <
						getValue(endX, endXType, endXRelation, true, true)) &&
						(getValue(startZ, startZType, startZRelation, true, false) <
								getValue(endZ, endZType, endZRelation, true, false));
				break;

		}
		
		// The estimate must fit strictly inside the reported free space.
		valid &= this.mb<this.free;
		return valid;
	}

	public int getValue(TextState state, CycleState<Boolean> chunks, CycleState<Integer> relative, boolean isPosition, boolean x)
	{
		// Example: "100" in blocks becomes 100 >> 4 = 6 chunks; with the player at block x 1000
		// and relation P it becomes 6 + 62 = 68. An arithmetic shift floors, so -1 block gives
		// chunk -1.
		int count = parseNumber(state.getValue());
		if (!chunks.getValue()) count >>= 4; //Blocks -> Chunks
		// Radii pass isPosition false, so relation settings never shift them.
		count += !isPosition ? 0 : getRelativeLocation(relative, x);
		return count;
	}

	private int getRelativeLocation(CycleState<Integer> relative, boolean x)
	{
		// Player and spawn positions are block coordinates; >> 4 turns them into chunk
		// coordinates, with x choosing X or Z.
		switch (relative.getValue())
		{
			case 1:
				return x ? field_146297_k.field_71439_g.func_180425_c().func_177958_n() >> 4 : field_146297_k.field_71439_g.func_180425_c().func_177952_p() >> 4;
			case 2:
				return x ? field_146297_k.field_71441_e.func_175694_M().func_177958_n() >> 4 : field_146297_k.field_71441_e.func_175694_M().func_177952_p() >> 4;
			default:
				return 0;
		}
	}

	private int parseNumber(String str)
	{
		// An empty field or a lone minus sign is a partial entry the filters allow, and counts as
		// 0.
		if (str.isEmpty() || "-".equals(str)) return 0;
		try
		{
			return Integer.parseInt(str);
		}
		catch (Exception e)
		{
			// Text that Integer.parseInt rejects yields -1, which fails the radius and ordering
			// checks.
			return -1;
		}
	}

	public ITask createTask()
	{
		switch (type.getValue())
        {
            case 0: //Radius
                int x = getValue(startX, startXType, startXRelation, true, true);
                int z = getValue(startZ, startZType, startZRelation, true, false);
                int radius = getValue(endX, endXType, endXRelation, false, true);
                return shape.getValue().createRadiusGenTask(taskName.getValue(), x, z,radius,generationType.getValue(), dimension.getValue());
            case 1:	//Expansion
                x = getValue(startX, startXType, startXRelation, true, true);
                z = getValue(startZ, startZType, startZRelation, true, false);
                int minRadius = getValue(endX, endXType, endXRelation, false, true);
                int maxRadius = getValue(endZ, endZType, endZRelation, false, false);
                // Radii are sorted here, so the task gets ordered bounds regardless of field
                // order.
                return shape.getValue().createExpansionGenTask(taskName.getValue(), x, z,Math.min(minRadius, maxRadius), Math.max(minRadius, maxRadius), generationType.getValue(), dimension.getValue());
            case 2:	//Area
                int minX = getValue(startX, startXType, startXRelation, true, true);
                int minZ = getValue(startZ, startZType, startZRelation, true, false);
                int maxX = getValue(endX, endXType, endXRelation, true, true);
                int maxZ = getValue(endZ, endZType, endZRelation, true, false);
                // Corners are rebuilt from per-axis min and max, so opposite corners can be typed
                // in either order.
                return shape.getValue().createAreaGenTask(taskName.getValue(),
                		new FilePos(Math.min(minX, maxX), Math.min(minZ, maxZ)), new FilePos(Math.max(minX, maxX), Math.max(minZ, maxZ)),
                		generationType.getValue(), dimension.getValue());

        }
		return null;
	}

	/**
	 * Each failed check appends its translated message, with a newline only when text already
	 * exists. The result is null when nothing failed, so no tooltip shows.
	 */
	private ITextComponent getValdiationScan(PregenButton button)
	{
		ITextComponent comp = empty();
		if(this.taskName.getValue().isEmpty())
			comp.func_150257_a(translate("gui.chunk_pregen.taskgenerator.error.task_name"));

		switch (type.getValue())
        {
            case 0: //Radius
                int radius = getValue(endX, endXType, endXRelation, false, true);
                if(radius<=0)
                {
                	if(!comp.func_150253_a().isEmpty()) comp.func_150258_a("\n");
                	comp.func_150257_a(translate("gui.chunk_pregen.taskgenerator.error.radius_to_small"));
                }
                break;
            case 1:	//Expansion
                int minRadius = getValue(endX, endXType, endXRelation, false, true);
                int maxRadius = getValue(endZ, endZType, endZRelation, false, false);
                if(minRadius>=maxRadius)
                {
                	if(!comp.func_150253_a().isEmpty()) comp.func_150258_a("\n");
                	comp.func_150257_a(translate("gui.chunk_pregen.taskgenerator.error.min_bigger_max"));
                }
                break;
            case 2:	//Area
            	int minX = getValue(startX, startXType, startXRelation, true, true);
                int minZ = getValue(startZ, startZType, startZRelation, true, false);
                int maxX = getValue(endX, endXType, endXRelation, true, true);
                int maxZ = getValue(endZ, endZType, endZRelation, true, false);
                if(minX>=maxX)
                {
                	if(!comp.func_150253_a().isEmpty()) comp.func_150258_a("\n");
                	comp.func_150257_a(translate("gui.chunk_pregen.taskgenerator.error.min_x_bigger_max"));
                }
                if(minZ>=maxZ)
                {
                	if(!comp.func_150253_a().isEmpty()) comp.func_150258_a("\n");
                	comp.func_150257_a(translate("gui.chunk_pregen.taskgenerator.error.min_z_bigger_max"));
                }
                break;

        }

		if(this.mb>=this.free)
		{
        	if(!comp.func_150253_a().isEmpty()) comp.func_150258_a("\n");
			comp.func_150257_a(translate("gui.chunk_pregen.taskgenerator.error.out_of_storage"));
		}

		return comp.func_150253_a().isEmpty()?null:comp;
	}
	
	private ITextComponent getDimensionTooltip(CycleButton<DimensionType> value)
	{
		ITextComponent base = TextUtil.empty();
		// The dimension tooltip text is fixed and does not depend on the selected value.
		base.func_150257_a(translateStyled("gui.chunk_pregen.taskgenerator.tooltip.dimension", TextFormatting.GOLD));
		return base;
	}
	
	private ITextComponent getGenerationType(CycleButton<GenerationType> value)
	{
		// The tooltip is whatever suggestion the selected generation type provides.
		return value.getValue().createSuggestion();
	}

	private ITextComponent getPositionValue(CycleButton<Boolean> value)
	{
		return translate(value.getValue() ? "gui.chunk_pregen.taskgenerator.tooltip.count_chunks" : "gui.chunk_pregen.taskgenerator.tooltip.count_blocks");
	}

	private ITextComponent getRelationValue(CycleButton<Integer> value)
	{
		return translate(value.getValue() == 0 ? "gui.chunk_pregen.taskgenerator.tooltip.value_literal" : (value.getValue() == 1 ? "gui.chunk_pregen.taskgenerator.tooltip.value_player" : "gui.chunk_pregen.taskgenerator.tooltip.value_spawn"));
	}

	private Predicate<String> number(boolean positive)
	{
		// With positive false, empty and "-" are accepted as partial input; with positive true,
		// only empty text and integers of 0 or more pass. Out-of-range numbers fail parseInt and
		// are refused.
		return str -> {
			if (str.isEmpty() || (!positive && "-".equals(str))) return true;
			try
			{
				int i = Integer.parseInt(str);
				return !positive || i >= 0;
			}
			catch (Exception e)
			{
				return false;
			}
		};
	}

	private ITextComponent getNumberName(boolean chunks)
	{
		// Short label for the unit toggle: C for chunks, B for blocks.
		return literal(chunks ? "C" : "B");
	}

	private ITextComponent getRelationName(int relation)
	{
		// Short label for the relation toggle: L for literal, P for player, S for spawn.
		return literal(relation == 0 ? "L" : (relation == 1 ? "P" : "S"));
	}
	
	private ITextComponent getTypeName(int relation)
	{
		switch(relation)
		{
			case 1: return translate("gui.chunk_pregen.taskgenerator.tooltip.type.expansion");
			case 2: return translate("gui.chunk_pregen.taskgenerator.tooltip.type.area");
		}
		// Mode 0 and any other unmatched value are labelled as radius.
		return translate("gui.chunk_pregen.taskgenerator.tooltip.type.radius");
	}
	
}
