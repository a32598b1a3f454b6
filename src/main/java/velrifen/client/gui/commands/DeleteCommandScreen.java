/*
 * Provides a client screen where a player assembles one of five chunk deletion tasks, sees an
 * estimate of the disk space involved, and sends the finished task to the server. Text and cycle
 * states hold every input; createTask turns them into an IDeletionTask, and tick calls it to
 * refresh expectedChunks and mb, which updateProgress turns into an eased bar value. The used
 * figure comes from RequestUsed packets, which are sent on construction, on setCoordinates and on
 * each dimension change. Replies arrive through receivedMemory, and until one arrives used stays
 * -1, so the bar is not filled and the label shows the fetching text. The start button is enabled
 * each frame by updateValidity, and getValdiationScan explains in its tooltip why the button is
 * disabled.
 */
package velrifen.client.gui.commands;

import carbonconfiglib.gui.base.helpers.Align;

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
import velrifen.common.deleter.tasks.DeletionExcess;
import velrifen.common.deleter.tasks.DeletionTimeOut;
import velrifen.common.deleter.tasks.IDeletionTask;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.CommandPacket;
import velrifen.common.networking.packets.MemoryPacket.IMemoryReceiver;
import velrifen.common.networking.packets.MemoryPacket.RequestUsed;
import velrifen.common.utils.misc.GenShape;
import velrifen.common.utils.misc.LongEaser;

public class DeleteCommandScreen extends BasePregenScreen implements IMemoryReceiver {
    /**
     * Tick multipliers indexed by the time cycle: ticks, seconds at 20 ticks, game days at 24000
     * ticks, and real days at 86400 seconds times 20 ticks.
     */
    private static final long[] TIME_MULTIPLIERS = new long[]{1, 20, 24000, 1728000};
    Screen parent;

    /**
     * Horizontal offset added to every widget, label and rectangle position, so the whole form
     * shifts together.
     */
    protected int xOff = 0;

    /**
     * Task type index, labelled by getTypeName: 0 radius, 1 expansion, 2 area, 3 trim excess, 4
     * timed trim.
     */
    protected CycleState<Integer> type = new CycleState<>(0, this::getTypeName, 0, 1, 2, 3, 4);
    protected CycleState<GenShape> shape = new CycleState<>(GenShape.SQUARE, GenShape::getName, GenShape.values());
    /**
     * Start fields accept negative numbers, since they are coordinates.
     */
    protected TextState startX = new TextState("0", this.number(false));
    /**
     * True counts the field in chunks and false counts it in blocks, which getValue shifts down by
     * 4.
     */
    protected CycleState<Boolean> startXType = new CycleState<>(true, this::getNumberName, true, false);
    /**
     * Relation 0 uses the literal value, 1 adds the player's chunk, and 2 adds the spawn chunk.
     */
    protected CycleState<Integer> startXRelation = new CycleState<>(0, this::getRelationName, 0, 1, 2);
    protected TextState startZ = new TextState("0", this.number(false));
    protected CycleState<Boolean> startZType = new CycleState<>(true, this::getNumberName, true, false);
    protected CycleState<Integer> startZRelation = new CycleState<>(0, this::getRelationName, 0, 1, 2);
    /**
     * End fields start with a non-negative filter, and updateTaskMode swaps the filter and default
     * when the type changes.
     */
    protected TextState endX = new TextState("100", this.number(true));
    protected CycleState<Boolean> endXType = new CycleState<>(true, this::getNumberName, true, false);
    protected CycleState<Integer> endXRelation = new CycleState<>(0, this::getRelationName, 0, 1, 2);
    protected TextState endZ = new TextState("200", this.number(true));
    protected CycleState<Boolean> endZType = new CycleState<>(true, this::getNumberName, true, false);
    protected CycleState<Integer> endZRelation = new CycleState<>(0, this::getRelationName, 0, 1, 2);
    protected CycleState<Integer> time = new CycleState<>(0, this::getTimeName, 0, 1, 2, 3);
    protected CycleState<ResourceKey<Level>> dimension = new CycleState<>(Level.OVERWORLD, TextUtil::dimension, dimensions());
    /**
     * The filter rejects any text that contains a space.
     */
    protected TextState taskName = new TextState("", s -> !s.contains(" "), "ExampleTask");

    protected PregenButton startGen;
    protected PregenButton cancel;

    /**
     * Chunk count of the current task, or of the kept square for trimming types.
     */
    long expectedChunks = 0;
    /**
     * Estimated size of the chunks deleted or kept by the current task, compared against used to
     * fill the bar.
     */
    long mb = 0;
    /**
     * Disk space already used in the chosen dimension; -1 means no reply has arrived yet.
     */
    long used = -1;
    /**
     * Fraction mb/used in millionths, eased between frames so the bar slides instead of jumping.
     */
    LongEaser progress = new LongEaser(0);

    public DeleteCommandScreen(Screen parent) {
        super(TextUtil.guiConstructor());
        this.parent = parent;
        sendToServer(new RequestUsed(Level.OVERWORLD));
    }

    /**
     * Prefills the center or start chunk and asks for fresh usage of the given dimension, since
     * the estimate depends on it.
     */
    public void setCoordinates(ResourceKey<Level> dimension, ChunkPos position) {
        this.dimension.setValue(dimension);
        this.startX.setValue(Integer.toString(position.x));
        this.startZ.setValue(Integer.toString(position.z));
        sendToServer(new RequestUsed(dimension));
    }

    @Override
    protected void init() {
        super.init();
        // Changing the type reruns updateTaskMode so field visibility and filters follow the new
        // mode.
        this.cycleButton(-90 + this.xOff, -82, 80, 12, Align.CENTER, Align.CENTER, this.type, (i) -> this.updateTaskMode()).setTooltip(this::getTypeValue);
        this.cycleButton(this.xOff, -82, 80, 12, Align.CENTER, Align.CENTER, this.shape, emptyAction());

        this.text(-90 + this.xOff, -49, 55, 12, Align.CENTER, Align.CENTER, this.startX);
        this.cycleButton(-33 + this.xOff, -49, 12, 12, Align.CENTER, Align.CENTER, this.startXType, emptyAction()).setTooltip(this::getPositionValue);
        this.cycleButton(-20 + this.xOff, -49, 12, 12, Align.CENTER, Align.CENTER, this.startXRelation, emptyAction()).setTooltip(this::getRelationValue);
        this.text(-1 + this.xOff, -49, 55, 12, Align.CENTER, Align.CENTER, this.startZ);
        this.cycleButton(56 + this.xOff, -49, 12, 12, Align.CENTER, Align.CENTER, this.startZType, emptyAction()).setTooltip(this::getPositionValue);
        this.cycleButton(69 + this.xOff, -49, 12, 12, Align.CENTER, Align.CENTER, this.startZRelation, emptyAction()).setTooltip(this::getRelationValue);

        this.text(-90 + this.xOff, -24, 55, 12, Align.CENTER, Align.CENTER, this.endX);
        this.cycleButton(-33 + this.xOff, -24, 12, 12, Align.CENTER, Align.CENTER, this.endXType, emptyAction()).setTooltip(this::getPositionValue);
        this.cycleButton(-20 + this.xOff, -24, 12, 12, Align.CENTER, Align.CENTER, this.endXRelation, emptyAction()).setTooltip(this::getRelationValue);
        this.text(-1 + this.xOff, -24, 55, 12, Align.CENTER, Align.CENTER, this.endZ);
        this.cycleButton(56 + this.xOff, -24, 12, 12, Align.CENTER, Align.CENTER, this.endZType, emptyAction()).setTooltip(this::getPositionValue);
        this.cycleButton(69 + this.xOff, -24, 12, 12, Align.CENTER, Align.CENTER, this.endZRelation, emptyAction()).setTooltip(this::getRelationValue);
        // Shares the slot of endZType; updateTaskMode shows endZType only for types 1 and 2 and
        // this button only for type 4, so at most one of them is visible.
        this.cycleButton(56 + this.xOff, -24, 12, 12, Align.CENTER, Align.CENTER, this.time, emptyAction()).setTooltip(this::getTimeValue);

        // Each new dimension triggers a RequestUsed, and receivedMemory later replaces used with
        // the reply.
        this.cycleButton(-90 + this.xOff, 4, 170, 12, Align.CENTER, Align.CENTER, this.dimension, button -> this.sendToServer(new RequestUsed(button.getValue()))).withSelectScreen().setTooltip(this::getDimensionTooltip);

        this.text(-90 + this.xOff, 28, 80, 12, Align.CENTER, Align.CENTER, this.taskName);

        this.startGen = this.button(-90 + this.xOff, 93, 80, 12, Align.CENTER, Align.CENTER, TextUtil.translate("gui.chunk_pregen.taskgenerator.start"), this::startTask).setTooltip(this::getValdiationScan);
        this.cancel = this.button(0 + this.xOff, 93, 80, 12, Align.CENTER, Align.CENTER, TextUtil.translate("gui.chunk_pregen.taskgenerator.cancel"), button -> this.onClose());

        // Applies visibility and filters for the initial type once the widgets exist, because the
        // cycle callback only fires on change.
        this.updateTaskMode();
    }

    /**
     * Does nothing when createTask yields null. Otherwise it sends the task and hands null to
     * setScreen rather than the parent screen that onClose uses.
     */
    private void startTask(Button button) {
        IDeletionTask task = this.createTask();
        if(task == null) {
            return;
        }
        NetworkManager.INSTANCE.sendToServer(new CommandPacket.DeletionTask(task));
        this.setScreen(null);
    }

    @Override
    public void onClose() {
        this.setScreen(this.parent);
    }

    /**
     * Rebuilds the task every tick from the current inputs, so the estimate follows each edit
     * without any change listeners.
     */
    @Override
    public void tick() {
        super.tick();
        IDeletionTask task = this.createTask();
        if(task == null) {
            // With no task, both figures drop to zero and the bar falls to empty once used is
            // known.
            this.expectedChunks = 0;
            this.mb = 0;
            this.updateProgress();
            return;
        }
        if(task instanceof DeletionExcess || task instanceof DeletionTimeOut) {
            // Trimming tasks free everything outside the kept square radius
            long chunks = GenShape.SQUARE.calculateRadius(task.getMaxRadius());
            this.expectedChunks = chunks;
            // The result is the space freed: usage minus the size of the kept area, floored at 0.
            // For example, with used 1000 and a kept area of 300, mb becomes 700.
            this.mb = Math.max(0, this.used - TextUtil.getWorldSize(chunks, this.dimension.getValue()));
            this.updateProgress();
            return;
        }
        this.expectedChunks = task.getTaskSize();
        this.mb = TextUtil.getWorldSize(this.expectedChunks, this.dimension.getValue());
        this.updateProgress();
    }

    /**
     * Leaves progress untouched while used is unknown. A zero used sets 0, which avoids a division
     * by zero.
     */
    private void updateProgress() {
        if(this.used == -1) {
            return;
        }
        if(this.used == 0) {
            this.progress.set(0);
            return;
        }
        if(this.mb < 0) {
            this.progress.set(Long.MAX_VALUE);
            return;
        }
        // Scales the ratio to millionths; for example, mb 250 and used 1000 give 250000.
        this.progress.set((long)((((double)this.mb) / (double)this.used) * 1000000));
    }

    @Override
    public void receivedMemory(ResourceKey<Level> dimension, long value, boolean free) {
        if(!free) {
            this.used = value;
            this.updateProgress();
        }
    }

    protected void renderFrame(GuiGraphics graphics) {
        this.drawSimpleRect(graphics, this.centerX - 100, this.centerY - 105, this.centerX + 90, this.centerY + 110, 0xFFC6C6C6, false);
    }

    @Override
    public void renderBack(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Advances the easing before it is read further down in this frame.
        this.progress.tick(partialTicks);
        // Enables or disables the start button every frame, so it always matches the current
        // inputs.
        this.startGen.active = this.updateValidity();
        this.renderBackground(graphics, mouseX, mouseY, partialTicks);
        this.renderFrame(graphics);
        this.drawSimpleRect(graphics, this.centerX - 93 + this.xOff, this.centerY - 59, this.centerX + 83 + this.xOff, this.centerY - 9, 0xFFC6C6C6, true);

        this.drawSimpleRect(graphics, this.centerX - 93 + this.xOff, this.centerY + 44, this.centerX + 83 + this.xOff, this.centerY + 56, 0xFF8B8B8B, true);
        if(this.used == -1) {
            return;
        }
        // Clamps the eased value to the range 0 to 1, so values over one million still draw a full
        // bar.
        double value = Math.max(Math.min(this.progress.get() / 1000000D, 1), 0);
        // The bar is 176 pixels wide, and its right edge is pulled in by the unfilled share. At
        // value 0.25 it shrinks by 132 pixels, leaving 44 pixels, which is a quarter of the width.
        graphics.fill(this.centerX - 93 + this.xOff, this.centerY + 44, (this.centerX + 83) - (int) (176 - (176 * value)) + this.xOff, this.centerY + 56, 0xFF00B200);
    }

    @Override
    public void renderFront(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.drawText(graphics, TextUtil.translate("Deletion Task Creator"), 0, -102, Align.CENTER, 0x404040);
        this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.task_type"), -90 + this.xOff, -91, Align.START, 0x404040);
        this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.shape"), this.xOff, -91, Align.START, 0x404040);

        this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.positioning"), -93 + this.xOff, -68, Align.START, 0x404040);

        // The labels follow the type: area mode names two corners, and the other modes name a
        // center plus radius or time fields.
        if(this.type.getValue() == 2) {
            this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.from_x"), -90 + this.xOff, -58, Align.START, 0x404040);
            this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.from_z"), -1 + this.xOff, -58, Align.START, 0x404040);
            this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.to_x"), -90 + this.xOff, -33, Align.START, 0x404040);
            this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.to_z"), -1 + this.xOff, -33, Align.START, 0x404040);
        } else {
            this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.center_x"), -90 + this.xOff, -58, Align.START, 0x404040);
            this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.center_z"), -1 + this.xOff, -58, Align.START, 0x404040);

            if(this.type.getValue() == 1) {
                this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.min_radius"), -90 + this.xOff, -33, Align.START, 0x404040);
                this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.max_radius"), -1 + this.xOff, -33, Align.START, 0x404040);
            } else if(this.type.getValue() == 0) {
                this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.radius"), -90 + this.xOff, -33, Align.START, 0x404040);
            } else {
                this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.min_radius"), -90 + this.xOff, -33, Align.START, 0x404040);
                if (this.type.getValue() == 4) {
                    this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.max_time"), -1 + this.xOff, -33, Align.START, 0x404040);
                }
            }
        }

        this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.dimension"), -90 + this.xOff, -5, Align.START, 0x404040);
        this.drawText(graphics, TextUtil.translate("gui.chunk_pregen.taskgenerator.task_name"), -90 + this.xOff, 19, Align.START, 0x404040);
        String key = used == -1 ? "gui.chunk_pregen.taskgenerator.disk_usage.fetching" : "gui.chunk_pregen.taskgenerator.disk_reduction";
        // The shown amount is capped at used, so the reduction text never exceeds the current
        // usage.
        this.drawText(graphics, TextUtil.translate(key, TextUtil.findBestMemory(Math.min(this.mb, used)), TextUtil.findBestMemory(used)), -5 + this.xOff, 46, Align.CENTER, 0x404040);
    }

    /**
     * Only types 0 and 1 keep the end fields non-negative with defaults 100 and 200. Types 2 to 4
     * allow negatives and default to 0, which suits area corners.
     */
    private void updateTaskMode() {
        boolean value = this.type.getValue() < 2;
        // endZ acts as the max radius in type 1, a corner in type 2 and the time amount in type 4.
        // It is hidden for types 0 and 3.
        this.endZ.getOwner().visible = (this.type.getValue() == 1 || this.type.getValue() == 2 || this.type.getValue() == 4);
        this.endZType.getOwner().visible = this.type.getValue() == 1 || this.type.getValue() == 2;
        this.endZRelation.getOwner().visible = this.type.getValue() == 2;
        this.endXRelation.getOwner().visible = this.type.getValue() == 2;
        this.time.getOwner().visible = this.type.getValue() == 4;
        this.endX.setFilter(this.number(value), value ? "100" : "0");
        this.endZ.setFilter(this.number(value), value ? "200" : "0");
    }

    /**
     * Requires a non-empty task name. Type 0 needs a radius above 0, type 1 needs min below max,
     * and type 2 needs start below end on both axes. Types 3 and 4 need only the name.
     */
    protected boolean updateValidity() {
        boolean valid = true;
        valid &= !this.taskName.getValue().isEmpty();
        switch(this.type.getValue()) {
            case 0 -> {
                valid &= this.getValue(this.endX, this.endXType, this.endXRelation, false, true) > 0;
            }
            case 1 -> {
                valid &= this.getValue(this.endX, this.endXType, this.endXRelation, false, true) < this.getValue(this.endZ, this.endZType, this.endZRelation, false, false);
            }
            case 2 -> {
                valid &= this.getValue(this.startX, this.startXType, this.startXRelation, true, true) < this.getValue(this.endX, this.endXType, this.endXRelation, true, true) && this.getValue(this.startZ, this.startZType, this.startZRelation, true, false) < this.getValue(this.endZ, this.endZType, this.endZRelation, true, false);
            }
        }
        return valid;
    }

    /**
     * Turns a field into a chunk value. For example, "-33" in blocks shifts to -3, because the
     * arithmetic shift floors, and with the player relation at block x 100 the result is -3 + 6 =
     * 3. The relation is added only for positions, so radii ignore it.
     */
    public int getValue(TextState state, CycleState<Boolean> chunks, CycleState<Integer> relative, boolean isPosition, boolean x) {
        int value = this.parseNumber(state.getValue());
        if(!chunks.getValue()) {
            // Block coordinates to chunk coordinates
            value = value >> 4;
        }
        return value + (!isPosition ? 0 : this.getRelativeLocation(relative, x));
    }

    /**
     * Converts the entered amount to ticks by the selected unit. For example, 3 with the game-day
     * unit gives 72000.
     */
    public long getTime(TextState state, CycleState<Integer> time) {
        long value = this.parseNumber(state.getValue());
        return value * TIME_MULTIPLIERS[time.getValue()];
    }

    /**
     * Reads the client's current player or level and converts their block position to a chunk with
     * a shift by 4.
     */
    private int getRelativeLocation(CycleState<Integer> relative, boolean x) {
        return switch (relative.getValue()) {
            case 1 -> x ? this.minecraft.player.blockPosition().getX() >> 4 : this.minecraft.player.blockPosition().getZ() >> 4;
            case 2 -> x ? this.minecraft.level.getSharedSpawnPos().getX() >> 4 : this.minecraft.level.getSharedSpawnPos().getZ() >> 4;
            default -> 0;
        };
    }

    /**
     * An empty field or a lone minus sign counts as 0, so partial input still produces a task.
     * Text that does not parse, such as a number beyond int range, gives -1.
     */
    private int parseNumber(String value) {
        if(value.isEmpty() || "-".equals(value)) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns a task for types 0 to 4 and null for any other index.
     */
    public IDeletionTask createTask() {
        return switch (this.type.getValue()) {
            case 0 -> {
                int x = this.getValue(this.startX, this.startXType, this.startXRelation, true, true);
                int z = this.getValue(this.startZ, this.startZType, this.startZRelation, true, false);
                int radius = this.getValue(this.endX, this.endXType, this.endXRelation, false, true);
                yield this.shape.getValue().createRadiusDeleteTask(this.taskName.getValue(), x, z, radius, this.dimension.getValue());
            }
            case 1 -> {
                int x = this.getValue(this.startX, this.startXType, this.startXRelation, true, true);
                int z = this.getValue(this.startZ, this.startZType, this.startZRelation, true, false);
                int minRadius = this.getValue(this.endX, this.endXType, this.endXRelation, false, true);
                int maxRadius = this.getValue(this.endZ, this.endZType, this.endZRelation, false, false);
                // The radii are sorted before creation, so swapped inputs still give a task even
                // though validation reports them.
                yield this.shape.getValue().createExpansionDeleteTask(this.taskName.getValue(), x, z, Math.min(minRadius, maxRadius), Math.max(minRadius, maxRadius), this.dimension.getValue());
            }
            case 2 -> {
                int minX = this.getValue(this.startX, this.startXType, this.startXRelation, true, true);
                int minZ = this.getValue(this.startZ, this.startZType, this.startZRelation, true, false);
                int maxX = this.getValue(this.endX, this.endXType, this.endXRelation, true, true);
                int maxZ = this.getValue(this.endZ, this.endZType, this.endZRelation, true, false);


                // The corners are normalised with min and max, so the task always receives the
                // lower corner first.
                yield this.shape.getValue().createAreaDeleteTask(this.taskName.getValue(), new ChunkPos(Math.min(minX, maxX), Math.min(minZ, maxZ)), new ChunkPos(Math.max(minX, maxX), Math.max(minZ, maxZ)), this.dimension.getValue());
            }
            case 3 -> {
                int x = this.getValue(this.startX, this.startXType, this.startXRelation, true, true);
                int z = this.getValue(this.startZ, this.startZType, this.startZRelation, true, false);
                int radius = this.getValue(this.endX, this.endXType, this.endXRelation, false, true);

                // Trimming tasks take their center and kept radius directly and do not depend on
                // the selected shape.
                yield new DeletionExcess(this.taskName.getValue(), this.dimension.getValue(), new ChunkPos(x, z), radius);
            }
            case 4 -> {
                int x = this.getValue(this.startX, this.startXType, this.startXRelation, true, true);
                int z = this.getValue(this.startZ, this.startZType, this.startZRelation, true, false);
                int radius = this.getValue(this.endX, this.endXType, this.endXRelation, false, true);
                // In timed mode endZ holds the time amount rather than a coordinate, scaled by the
                // time cycle.
                long time = this.getTime(this.endZ, this.time);

                yield new DeletionTimeOut(this.taskName.getValue(), this.dimension.getValue(), new ChunkPos(x, z), radius, time);
            }
            default -> null;
        };
    }

    /**
     * Mirrors updateValidity but builds readable messages. A newline is added before each message
     * except the first. It returns null when no message was added.
     */
    private Component getValdiationScan(PregenButton button) {
        MutableComponent comp = TextUtil.empty();
        if(this.taskName.getValue().isEmpty()) {
            comp.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.task_name"));
        }
        switch(this.type.getValue()) {
            case 0 -> {
                int radius = this.getValue(this.endX, this.endXType, this.endXRelation, false, true);
                if(radius <= 0) {
                    if(!comp.getSiblings().isEmpty()) {
                        comp.append("\n");
                    }
                    comp.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.radius_to_small"));
                }
            }
            case 1 -> {
                int minRadius = this.getValue(this.endX, this.endXType, this.endXRelation, false, true);
                int maxRadius = this.getValue(this.endZ, this.endZType, this.endZRelation, false, false);
                if(minRadius >= maxRadius) {
                    if(!comp.getSiblings().isEmpty()) {
                        comp.append("\n");
                    }
                    comp.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.min_bigger_max"));
                }
            }
            case 2 -> {
                int minX = this.getValue(this.startX, this.startXType, this.startXRelation, true, true);
                int minZ = this.getValue(this.startZ, this.startZType, this.startZRelation, true, false);
                int maxX = this.getValue(this.endX, this.endXType, this.endXRelation, true, true);
                int maxZ = this.getValue(this.endZ, this.endZType, this.endZRelation, true, false);
                if(minX >= maxX) {
                    if(!comp.getSiblings().isEmpty()) {
                        comp.append("\n");
                    }
                    comp.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.min_x_bigger_max"));
                }
                if(minZ >= maxZ) {
                    if(!comp.getSiblings().isEmpty()) {
                        comp.append("\n");
                    }
                    comp.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.error.min_z_bigger_max"));
                }
            }
        }
        return comp.getSiblings().isEmpty() ? null : comp;
    }

    /**
     * True maps to the chunk tooltip and false to the block tooltip, matching the shift in
     * getValue.
     */
    private Component getPositionValue(CycleButton<Boolean> value) {
        return TextUtil.translate(value.getValue() ? "gui.chunk_pregen.taskgenerator.tooltip.count_chunks" : "gui.chunk_pregen.taskgenerator.tooltip.count_blocks");
    }

    private Component getRelationValue(CycleButton<Integer> value) {
        return TextUtil.translate(value.getValue() == 0 ? "gui.chunk_pregen.taskgenerator.tooltip.value_literal" : (value.getValue() == 1 ? "gui.chunk_pregen.taskgenerator.tooltip.value_player" : "gui.chunk_pregen.taskgenerator.tooltip.value_spawn"));
    }

    private Component getTimeValue(CycleButton<Integer> value) {
        return switch (value.getValue()) {
            case 1 -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.time.seconds");
            case 2 -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.time.days");
            case 3 -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.time.irl_days");
            default -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.time.ticks");
        };
    }

    /**
     * Only the two trimming types get an explanation tooltip; the other types return null.
     */
    private Component getTypeValue(CycleButton<Integer> value) {
        if(value.getValue() == 3) {
            return TextUtil.literal("Deletes all chunks outside of the Minimum Radius");
        } else if(value.getValue() == 4) {
            return TextUtil.literal("Deletes all chunks outside of the Minimum Radius that haven't existed longer then the desired time");
        }
        return null;
    }

    /**
     * The returned filter allows empty text. A lone minus sign is allowed only when negatives are
     * allowed. Otherwise the text must parse as an int, and in positive mode it must be 0 or more.
     */
    private Predicate<String> number(boolean positive) {
        return text -> {
            if (text.isEmpty() || !positive && "-".equals(text)) {
                return true;
            }

            try {
                int value = Integer.parseInt(text);
                return !positive || value >= 0;
            } catch (Exception e) {
                return false;
            }
        };
    }

    /**
     * Builds a gold title line, then a gray line naming the mod that owns the dimension's
     * namespace.
     */
    private Component getDimensionTooltip(CycleButton<ResourceKey<Level>> button) {
        MutableComponent base = TextUtil.empty();
        base.append(TextUtil.translateStyled("gui.chunk_pregen.taskgenerator.tooltip.dimension", ChatFormatting.GOLD)).append("\n");
        base.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.mod", TextUtil.getModName(button.getValue().location().getNamespace())).withStyle(ChatFormatting.GRAY));
        return base;
    }

    /**
     * Short button labels: C for chunks and B for blocks.
     */
    private Component getNumberName(boolean value) {
        return TextUtil.literal(value ? "C" : "B");
    }

    /**
     * Short labels for the three relations: literal, player and spawn.
     */
    private Component getRelationName(int value) {
        return TextUtil.literal(value == 0 ? "L" : (value == 1 ? "P" : "S"));
    }

    /**
     * Short labels for the four time units, in the same order as TIME_MULTIPLIERS.
     */
    private Component getTimeName(int value) {
        return TextUtil.literal(value == 0 ? "T" : (value == 1 ? "S" : (value == 2 ? "D" : "R")));
    }

    /**
     * Any index outside 1 to 4 falls back to the radius label, which covers type 0.
     */
    private Component getTypeName(int value) {
        return switch (value) {
            case 1 -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.type.expansion");
            case 2 -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.type.area");
            case 3 -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.type.trim_excess");
            case 4 -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.type.trim_timed");
            default -> TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.type.radius");
        };
    }

}
