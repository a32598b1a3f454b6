/*
 * Builds a client-side form for chunk deletion tasks in five modes (radius, expansion, area, trim
 * excess, trim timed), turns its text fields and cycle toggles into an IDeletionTask, and sends it
 * to the server on start. On open it requests the dimension's disk usage, and receivedMemory
 * stores the answer in used, which stays -1 until then. Every tick rebuilds the task from the
 * current inputs to estimate how much it frees. updateProgress turns that into a fraction in
 * millionths, which progress eases and the background draws as a green bar. updateTaskMode must
 * run after the widgets exist, since it reaches into their owners.
 */
package velrifen.impl.client.gui.commands;

import com.google.common.base.Predicate;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.DimensionType;

import velrifen.ChunkVelrifen;
import velrifen.base.api.Align;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.gui.BasePregenScreen;
import velrifen.base.impl.gui.comp.CycleButton;
import velrifen.base.impl.gui.comp.CycleButton.CycleState;
import velrifen.base.impl.gui.comp.PregenButton;
import velrifen.base.impl.gui.comp.PregenText.TextState;
import velrifen.impl.misc.FilePos;
import velrifen.impl.misc.GenShape;
import velrifen.impl.misc.LongEaser;
import velrifen.impl.network.CommandPacket;
import velrifen.impl.network.MemoryPacket;
import velrifen.impl.processor.deleter.tasks.DeletionExcess;
import velrifen.impl.processor.deleter.tasks.DeletionTimeout;
import velrifen.impl.processor.deleter.tasks.IDeletionTask;

/**
 * Implements IMemoryReceiver so disk-usage replies land in receivedMemory; every coordinate handed
 * to a task is in chunk units.
 */
public class DeleteCommandScreen extends BasePregenScreen implements MemoryPacket.IMemoryReceiver{
	
	/**
	 * Tick factors indexed by the time cycle value: ticks 1, seconds 20, in-game days 20*60*20 =
	 * 24000, real days 20*60*60*24 = 1,728,000. For example, 3 with the days unit gives 72000
	 * ticks.
	 */
	private static final long[] TIME_MULTIPLIERS = {1L, 20L, 20L * 60L * 20L, 20L * 60L * 60L * 24L};
	
	GuiScreen parent;
	/**
	 * Added to every widget and label x position, so the whole form shifts together.
	 */
	protected int xOff = 0;
	/**
	 * Task mode: 0 radius, 1 expansion, 2 area, 3 trim excess, 4 trim timed. The same index drives
	 * createTask, validation, labels and which end-row widgets are used.
	 */
	protected CycleState<Integer> type = new CycleState<>(0, this::getTypeName, 0, 1, 2, 3, 4);
	
	protected CycleState<GenShape> shape = new CycleState<>(GenShape.SQUARE, GenShape::getName, GenShape.values());
	
	/**
	 * Start row: the first corner in area mode, otherwise the center. Each value has a unit toggle
	 * (true chunks, false blocks) and a relation (0 literal, 1 player, 2 spawn).
	 */
	protected TextState startX = new TextState("0", number(false));
	protected CycleState<Boolean> startXType = new CycleState<>(true, this::getNumberName, true, false);
	protected CycleState<Integer> startXRelation = new CycleState<>(0, this::getRelationName, 0, 1, 2);
	protected TextState startZ = new TextState("0", number(false));
	protected CycleState<Boolean> startZType = new CycleState<>(true, this::getNumberName, true, false);
	protected CycleState<Integer> startZRelation = new CycleState<>(0, this::getRelationName, 0, 1, 2);
	
	/**
	 * End row: endX holds the radius or min radius, or the second corner's x. endZ holds the max
	 * radius, the second corner's z or the time amount, depending on type.
	 */
	protected TextState endX = new TextState("100", number(true));
	protected CycleState<Boolean> endXType = new CycleState<>(true, this::getNumberName, true, false);
	protected CycleState<Integer> endXRelation = new CycleState<>(0, this::getRelationName, 0, 1, 2);
	protected TextState endZ = new TextState("200", number(true));
	protected CycleState<Boolean> endZType = new CycleState<>(true, this::getNumberName, true, false);
	protected CycleState<Integer> endZRelation = new CycleState<>(0, this::getRelationName, 0, 1, 2);
	
	/**
	 * Unit for the type 4 time amount typed into endZ; its value indexes TIME_MULTIPLIERS.
	 */
	protected CycleState<Integer> time = new CycleState<>(0, this::getTimeName, 0, 1, 2, 3);
	
	protected CycleState<Integer> dimension = new CycleState<>(defaultDimension(), TextUtil::dimension, dimensions());
	
	/**
	 * Names containing a space are refused as typed; an empty name still blocks start through
	 * updateValidity.
	 */
	protected TextState taskName = new TextState("", text -> !text.contains(" "));
	
	protected PregenButton startGen, cancel;
	
	/**
	 * used is the dimension's reported disk usage, -1 while no reply has arrived; mb is the amount
	 * the current task is estimated to free. Both feed updateProgress.
	 */
	long expectedChunks = 0, mb = 0, used = -1;
	
	/**
	 * Holds the freed fraction in millionths, eased frame by frame.
	 */
	LongEaser progress = new LongEaser(0);
	
	public DeleteCommandScreen(GuiScreen parent){
		this.parent = parent;
		// Asks for the default dimension's usage at once so the bar can fill when the reply
		// arrives.
		sendToServer(new MemoryPacket.RequestUsed(defaultDimension()));
	}
	
	@Override
	public void func_73866_w_(){
		super.func_73866_w_();
		
		// Changing the type reapplies the field rules through updateTaskMode.
		cycleButton(-90 + xOff, -82,  80, 12, Align.CENTER, Align.CENTER, type, t -> updateTaskMode()).setTooltip(this::getTypeValue);
		cycleButton(0 + xOff, -82,  80, 12, Align.CENTER, Align.CENTER, shape, emptyAction());
		
		text(-90 + xOff, -49,  55, 12, Align.CENTER, Align.CENTER, startX);
		cycleButton(-33 + xOff, -49,  12, 12, Align.CENTER, Align.CENTER, startXType, emptyAction()).setTooltip(this::getPositionValue);
		cycleButton(-20 + xOff, -49,  12, 12, Align.CENTER, Align.CENTER, startXRelation, emptyAction()).setTooltip(this::getRelationValue);
		
		text(-1 + xOff, -49,  55, 12, Align.CENTER, Align.CENTER, startZ);
		cycleButton(56 + xOff, -49,  12, 12, Align.CENTER, Align.CENTER, startZType, emptyAction()).setTooltip(this::getPositionValue);
		cycleButton(69 + xOff, -49,  12, 12, Align.CENTER, Align.CENTER, startZRelation, emptyAction()).setTooltip(this::getRelationValue);
		
		text(-90 + xOff, -24,  55, 12, Align.CENTER, Align.CENTER, endX);
		cycleButton(-33 + xOff, -24,  12, 12, Align.CENTER, Align.CENTER, endXType, emptyAction()).setTooltip(this::getPositionValue);
		cycleButton(-20 + xOff, -24,  12, 12, Align.CENTER, Align.CENTER, endXRelation, emptyAction()).setTooltip(this::getRelationValue);
		
		text(-1 + xOff, -24,  55, 12, Align.CENTER, Align.CENTER, endZ);
		cycleButton(56 + xOff, -24,  12, 12, Align.CENTER, Align.CENTER, endZType, emptyAction()).setTooltip(this::getPositionValue);
		cycleButton(69 + xOff, -24,  12, 12, Align.CENTER, Align.CENTER, endZRelation, emptyAction()).setTooltip(this::getRelationValue);
		// Shares the endZType slot; updateTaskMode sets the two widgets' flags for disjoint types
		// (time only for 4, endZType only for 1 and 2).
		cycleButton(56 + xOff, -24,  12, 12, Align.CENTER, Align.CENTER, time, emptyAction()).setTooltip(this::getTimeValue);
		
		// Picking a dimension requests its usage again; used keeps the previous dimension's figure
		// until that reply lands.
		cycleButton(-90 + xOff, 4,  170, 12, Align.CENTER, Align.CENTER, dimension, b -> sendToServer(new MemoryPacket.RequestUsed(b.getValue()))).withSelectScreen().setTooltip(this::getDimensionTooltip);
		text(-90 + xOff, 28,  80, 12, Align.CENTER, Align.CENTER, taskName);
		
		// The tooltip lists the reasons the task can't start.
		startGen = button(-90 + xOff, 93,  80, 12, Align.CENTER, Align.CENTER, TextUtil.translate("gui.chunk_pregen.taskgenerator.start"), this::startTask).setTooltip(this::getValdiationScan);
		cancel = button(0 + xOff, 93,  80, 12, Align.CENTER, Align.CENTER, TextUtil.translate("gui.chunk_pregen.taskgenerator.cancel"), b -> onClose());
		// Run once so the freshly built widgets match the initial type.
		updateTaskMode();
	}
	
	/**
	 * Does nothing when no task can be built; otherwise it sends the task and closes the GUI
	 * entirely instead of returning to parent.
	 */
	private void startTask(GuiButton button){
		IDeletionTask task = createTask();
		
		if(task == null) return;
		
		ChunkVelrifen.NETWORKING.sendToServer(new CommandPacket.Task(task));
		displayGuiScreen(null);
	}
	
	@Override
	public void onClose(){
		// Returns to the screen that opened this one.
		displayGuiScreen(parent);
	}
	
	@Override
	public void tick(){
		super.tick();
		// Rebuilt every tick so the disk estimate follows each edit.
		IDeletionTask task = createTask();
		
		if(task == null){
			expectedChunks = 0;
			mb = 0;
			updateProgress();
			return;
		}
		
		// Trim modes keep the square of the max radius and delete the rest, so the freed amount is
		// usage minus the kept square's estimated size, floored at 0. For example, used 500 and a
		// kept size of 120 give mb 380.
		if(task instanceof DeletionExcess || task instanceof DeletionTimeout){
			long chunks = GenShape.SQUARE.calculateRadius(task.getMaxRadius());
			expectedChunks = chunks;
			mb = Math.max(0, used - TextUtil.getWorldSize(chunks, dimension.getValue()));
			updateProgress();
			return;
		}
		
		// Other modes delete exactly their task area, so its estimated size is the freed amount.
		expectedChunks = task.getTaskSize();
		mb = TextUtil.getWorldSize(expectedChunks, dimension.getValue());
		updateProgress();
	}
	
	/**
	 * Progress is mb/used in millionths: mb 250 with used 1000 gives 250000. With no reply yet
	 * nothing changes, zero usage shows empty, and a negative mb pins it to Long.MAX_VALUE, which
	 * the draw step clamps to a full bar.
	 */
	private void updateProgress(){
		if(used == -1) return;
		
		if(used == 0){
			progress.set(0);
			return;
		}
		
		if(mb < 0)
			progress.set(Long.MAX_VALUE);
		else
			progress.set((long)((mb / (double)used) * 1e6));
	}
	
	@Override
	public void receivedMemory(int dimension, long value, boolean free){
		// Only replies with free false are stored as used; the dimension argument is not compared
		// with the selected one.
		if(free) return;
		
		used = value;
		updateProgress();
	}
	
	protected void renderFrame(){
		drawSimpleRect(centerX - 104 + 4, centerY - 110 + 5, centerX + 94 - 4, centerY + 114 - 4, 0xFFC6C6C6, false);
	}
	
	@Override
	public void renderBackground(int mouseX, int mouseY, float partialTicks){
		progress.tick(partialTicks);
		// Validity is recomputed each frame and written to the start button's flag.
		startGen.field_146124_l = updateValidity();
		
		func_146276_q_();
		renderFrame();
		
		drawSimpleRect(centerX - 93 + xOff, centerY - 59, centerX + 83 + xOff, centerY - 9, 0xFFC6C6C6, true);
		drawSimpleRect(centerX - 93 + xOff, centerY + 44, centerX + 83 + xOff, centerY + 56, 0xFF8B8B8B, true);
		
		// No bar is drawn until usage is known.
		if(used == -1) return;
		// Converts millionths back to 0..1, clamped because mb may exceed used.
		double value = Math.max(Math.min(progress.get() / 1e6, 1), 0);
		
		// The bar spans 176 px, and its right edge moves left by the unfilled share: a value of
		// 0.25 stops it 132 px short of the full end.
		Gui.func_73734_a(centerX - 93 + xOff, centerY + 44, centerX + 83 - (int)(176 - 176 * value) + xOff, centerY + 56, 0xFF00B200);
	}
	
	@Override
	public void renderForeground(int mouseX, int mouseY, float partialTicks){
		drawText(TextUtil.translate("Deletion Task Creator"), 0, -102, Align.CENTER, 0x404040);
		drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.task_type"), -90 + xOff, -82 + -9, Align.START, 0x404040);
		drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.shape"), 0 + xOff, -82 + -9, Align.START, 0x404040);
		drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.positioning"), -90 - 3 + xOff, -49 + -19, Align.START, 0x404040);
		
		// Labels follow createTask's meaning for each field: corners for area, a center plus
		// radius fields otherwise. Type 3 has only a min radius, and type 4 adds the max-time
		// label over endZ.
		if(type.getValue() == 2){
			drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.from_x"), -90 + xOff, -49 + -9, Align.START, 0x404040);
			drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.from_z"), -1 + xOff, -49 + -9, Align.START, 0x404040);
			drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.to_x"), -90 + xOff, -24 + -9, Align.START, 0x404040);
			drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.to_z"), -1 + xOff, -24 + -9, Align.START, 0x404040);
		}else{
			drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.center_x"), -90 + xOff, -49 + -9, Align.START, 0x404040);
			drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.center_z"), -1 + xOff, -49 + -9, Align.START, 0x404040);
			if(type.getValue() == 1){
				drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.min_radius"), -90 + xOff, -24 + -9, Align.START, 0x404040);
				drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.max_radius"), -1 + xOff, -24 + -9, Align.START, 0x404040);
			}else if(type.getValue() == 0){
				drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.radius"), -90 + xOff, -24 + -9, Align.START, 0x404040);
			}else{
				drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.min_radius"), -90 + xOff, -24 + -9, Align.START, 0x404040);
				if(type.getValue() == 4)
					drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.max_time"), -1 + xOff, -24 + -9, Align.START, 0x404040);
			}
		}
		
		drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.dimension"), -90 + xOff, 4 + -9, Align.START, 0x404040);
		drawText(TextUtil.translate("gui.chunk_pregen.taskgenerator.task_name"), -90 + xOff, 28 + -9, Align.START, 0x404040);
		
		// The freed amount shown is capped at used, so it never reads above the total.
		String key = used == -1 ? "gui.chunk_pregen.taskgenerator.disk_usage.fetching" : "gui.chunk_pregen.taskgenerator.disk_reduction";
		drawText(TextUtil.translate(key, TextUtil.findBestMemory(Math.min(mb, used)), TextUtil.findBestMemory(used)), -5 + xOff, 46, Align.CENTER, 0x404040);
	}
	
	private void updateTaskMode(){
		// Radius modes 0 and 1 get filters that refuse negatives; the other modes allow a leading
		// minus.
		boolean value = type.getValue() < 2;
		
		// endZ is read by types 1, 2 and 4, its unit toggle only by 1 and 2, the relations only by
		// the type 2 corners, and the time unit only by type 4.
		endZ.getOwner().func_146189_e(type.getValue() == 1 || type.getValue() == 2 || type.getValue() == 4);
		endZType.getOwner().field_146125_m = type.getValue() == 1 || type.getValue() == 2;
		endZRelation.getOwner().field_146125_m = type.getValue() == 2;
		endXRelation.getOwner().field_146125_m = type.getValue() == 2;
		time.getOwner().field_146125_m = type.getValue() == 4;
		
		// Each filter is passed with a per-mode text: 100 and 200 in radius modes, 0 otherwise.
		endX.setFilter(number(value), value ? "100" : "0");
		endZ.setFilter(number(value), value ? "200" : "0");
	}
	
	/**
	 * Mirrors getValdiationScan's checks: a name is required, type 0 needs a radius above zero,
	 * type 1 needs min below max, and type 2 needs start below end on both axes. Types 3 and 4
	 * need only a name.
	 */
	protected boolean updateValidity(){
		boolean valid = true;
		valid &= !taskName.getValue().isEmpty();
		
		switch(type.getValue()){
			case 0 -> valid &= getValue(endX, endXType, endXRelation, false, true) > 0;
			case 1 -> valid &= getValue(endX, endXType, endXRelation, false, true) < getValue(endZ, endZType, endZRelation, false, false);
			case 2 -> valid &= getValue(startX, startXType, startXRelation, true, true) < getValue(endX, endXType, endXRelation, true, true) && getValue(startZ, startZType, startZRelation, true, false) < getValue(endZ, endZType, endZRelation, true, false);
		}
		
		return valid;
	}
	
	/**
	 * Turns a field into chunk units. Block values are shifted right by 4, which floors (100 gives
	 * 6, -1 gives -1), and positions then add the chosen reference point's chunk coordinate.
	 * Radius fields pass isPosition false and never get an offset.
	 */
	public int getValue(TextState state, CycleState<Boolean> chunks, CycleState<Integer> relative, boolean isPosition, boolean x){
		int value = parseNumber(state.getValue());
		if(!chunks.getValue()) value = value >> 4;
		return value + (!isPosition ? 0 : getRelativeLocation(relative, x));
	}
	
	/**
	 * Uses the raw number without the block shift; for example, 5 seconds gives 100 ticks.
	 */
	public long getTime(TextState state, CycleState<Integer> time){
		long value = parseNumber(state.getValue());
		
		return value * TIME_MULTIPLIERS[time.getValue()];
	}
	
	/**
	 * Cases 1 and 2 read the x or z of the two sources matching the player and spawn tooltips,
	 * shifted to chunks; any other value counts as literal.
	 */
	private int getRelativeLocation(CycleState<Integer> relative, boolean x){
		switch(relative.getValue()){
			case 0: return 0;
			case 1: return x ? field_146297_k.field_71439_g.func_180425_c().func_177958_n() >> 4 : field_146297_k.field_71439_g.func_180425_c().func_177952_p() >> 4;
			case 2: return x ? field_146297_k.field_71441_e.func_175694_M().func_177958_n() >> 4 : field_146297_k.field_71441_e.func_175694_M().func_177952_p() >> 4;
		}
		return 0;
	}
	
	private int parseNumber(String value){
		// Empty text and a lone minus count as 0, so half-typed input still yields a task;
		// anything unparsable, such as a number beyond int range, becomes -1.
		if(value.isEmpty() || "-".equals(value)) return 0;
		
		try{
			return Integer.parseInt(value);
		}catch(Exception e){}
		
		return -1;
	}
	
	/**
	 * Creates the Deletion task based on config data. Null means the task isn't valid
	 * @return the configured task or null
	 */
	public IDeletionTask createTask(){
		
		// Only a type outside 0 to 4 reaches the final null, which tick and startTask treat as no
		// task.
		switch(type.getValue()){
			case 0 -> {
				int x = getValue(this.startX, startXType, startXRelation, true, true);
				int z = getValue(this.startZ, startZType, startZRelation, true, false);
				int radius = getValue(this.endX, endXType, endXRelation, false, true);
				return this.shape.getValue().createRadiusDeleteTask(this.taskName.getValue(), x, z, radius, this.dimension.getValue());
			}
			
			case 1 -> {
				int x = getValue(this.startX, startXType, startXRelation, true, true);
				int z = getValue(this.startZ, startZType, startZRelation, true, false);
				int minRadius = getValue(this.endX, endXType, endXRelation, false, true);
				int maxRadius = getValue(this.endZ, endZType, endZRelation, false, false);
				// Radii are ordered so the task always gets min <= max, even though validation
				// demands min < max.
				return this.shape.getValue().createExpansionDeleteTask(this.taskName.getValue(), x, z, Math.min(minRadius, maxRadius), Math.max(minRadius, maxRadius), this.dimension.getValue());
			}
			
			case 2 -> {
				int minX = getValue(this.startX, startXType, startXRelation, true, true);
				int minZ = getValue(this.startZ, startZType, startZRelation, true, false);
				int maxX = getValue(this.endX, endXType, endXRelation, true, true);
				int maxZ = getValue(this.endZ, endZType, endZRelation, true, false);
				// Corners are normalized: start (10, -5) and end (2, 7) become (2, -5) and (10,
				// 7).
				return this.shape.getValue().createAreaDeleteTask(this.taskName.getValue(), new FilePos(Math.min(minX, maxX), Math.min(minZ, maxZ)), new FilePos(Math.max(minX, maxX), Math.max(minZ, maxZ)), this.dimension.getValue());
			}
			
			case 3 -> {
				int x = getValue(this.startX, startXType, startXRelation, true, true);
				int z = getValue(this.startZ, startZType, startZRelation, true, false);
				int radius = getValue(this.endX, endXType, endXRelation, false, true);
				
				// Trim modes build their tasks directly and ignore the shape selection.
				return new DeletionExcess(this.taskName.getValue(), this.dimension.getValue(), new FilePos(x, z), radius);
			}
			
			case 4 -> {
				int x = getValue(this.startX, startXType, startXRelation, true, true);
				int z = getValue(this.startZ, startZType, startZRelation, true, false);
				int radius = getValue(this.endX, endXType, endXRelation, false, true);
				// endZ holds the age limit here, converted to ticks.
				long time = getTime(this.endZ, this.time);
				
				return new DeletionTimeout(this.taskName.getValue(), this.dimension.getValue(), new FilePos(x, z), radius, time);
			}
		}
		
		return null;
	}
	
	/**
	 * Gathers one message per failed check, with a line break only before the second and later
	 * ones, and returns null when nothing failed.
	 */
	private ITextComponent getValdiationScan(PregenButton button){
		ITextComponent base = TextUtil.empty();
		
		if(this.taskName.getValue().isEmpty()) base.func_150257_a(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.task_name"));
		
		switch(type.getValue()){
			case 0 -> {
				int radius = getValue(this.endX, endXType, endXRelation, false, true);
				if(radius <= 0){
					if(!base.func_150253_a().isEmpty()) base.func_150258_a("\n");
					base.func_150257_a(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.radius_to_small"));
				}
			}
			
			case 1 -> {
				int minRadius = getValue(this.endX, endXType, endXRelation, false, true);
				int maxRadius = getValue(this.endZ, endZType, endZRelation, false, false);
				if(minRadius >= maxRadius){
					if(!base.func_150253_a().isEmpty()) base.func_150258_a("\n");
					base.func_150257_a(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.min_bigger_max"));
				}
			}
			
			case 2 -> {
				int minX = getValue(this.startX, startXType, startXRelation, true, true);
				int minZ = getValue(this.startZ, startZType, startZRelation, true, false);
				int maxX = getValue(this.endX, endXType, endXRelation, true, true);
				int maxZ = getValue(this.endZ, endZType, endZRelation, true, false);
				if(minX >= maxX){
					if(!base.func_150253_a().isEmpty()) base.func_150258_a("\n");
					base.func_150257_a(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.min_x_bigger_max"));
				}
				
				if(minZ >= maxZ){
					if(!base.func_150253_a().isEmpty()) base.func_150258_a("\n");
					base.func_150257_a(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.min_z_bigger_max"));
				}
			}
		}
		
		return base.func_150253_a().isEmpty() ? null : base;
	}
	
	private ITextComponent getPositionValue(CycleButton<Boolean> value){
		return TextUtil.translate(value.getValue() ? "gui.chunk_pregen.taskgenerator.tooltip.count_chunks" : "gui.chunk_pregen.taskgenerator.tooltip.count_blocks");
	}
	
	private ITextComponent getRelationValue(CycleButton<Integer> value){
		return TextUtil.translate(value.getValue() == 0 ? "gui.chunk_pregen.taskgenerator.tooltip.value_literal" : value.getValue() == 1 ? "gui.chunk_pregen.taskgenerator.tooltip.value_player" : "gui.chunk_pregen.taskgenerator.tooltip.value_spawn");
	}
	
	/**
	 * The index mapping matches TIME_MULTIPLIERS and getTimeName.
	 */
	private ITextComponent getTimeValue(CycleButton<Integer> value){
		return switch(value.getValue()){
			case 1 -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.time.seconds");
			case 2 -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.time.days");
			case 3 -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.time.irl_days");
			default -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.time.ticks");
		};
	}
	
	/**
	 * Only the trim modes carry an explanation; other types return null.
	 */
	private ITextComponent getTypeValue(CycleButton<Integer> value){
		if(value.getValue() == 3) return TextUtil.literal("Deletes all chunks outside of the Minimum Radius");
		if(value.getValue() == 4) return TextUtil.literal("Deletes all chunks outside of the Minimum Radius that haven't existed longer then the desired time");
		return null;
	}
	
	private Predicate<String> number(boolean positive){
		return text -> {
			// Empty text always passes so a field can be cleared; a lone minus passes only for
			// signed fields.
			if(text.isEmpty() || (!positive && "-".equals(text))) return true;
			
			try{
				int value = Integer.parseInt(text);
				// Positive filters accept 0, so a radius of 0 can be typed. Validation for type 0
				// rejects it, and the tooltip reports it as too small.
				return !positive || value >= 0;
			}catch(Exception e){}
			
			// Reached for text that doesn't parse, such as letters or a number beyond int range.
			return false;
		};
	}
	
	/**
	 * Returns the same gold text whichever dimension is selected.
	 */
	private ITextComponent getDimensionTooltip(CycleButton<Integer> button){
		ITextComponent base = TextUtil.empty();
		
		base.func_150257_a(TextUtil.translateStyled("gui.chunk_pregen.taskgenerator.tooltip.dimension", TextFormatting.GOLD));
		
		return base;
	}
	
	private ITextComponent getNumberName(boolean value){
		// C means chunks and B blocks, matching the unit tooltips.
		return TextUtil.literal(value ? "C" : "B");
	}
	
	private ITextComponent getRelationName(int value){
		// L, P and S mark literal, player and spawn.
		return TextUtil.literal(value == 0 ? "L" : value == 1 ? "P" : "S");
	}
	
	private ITextComponent getTimeName(int value){
		// T, S, D and R follow the tick, second, day and real-day units.
		return TextUtil.literal(value == 0 ? "T" : value == 1 ? "S" : value == 2 ? "D" : "R");
	}
	
	private ITextComponent getTypeName(int value){
		// Unknown values fall back to the radius label, like type 0.
		return switch(value){
			case 1 -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.type.expansion");
			case 2 -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.type.area");
			case 3 -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.type.trim_excess");
			case 4 -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.type.trim_timed");
			default -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.type.radius");
		};
	}
}
