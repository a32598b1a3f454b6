package velrifen.impl.client.gui;

import java.awt.Color;
import java.util.UUID;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.text.ITextComponent;

import velrifen.base.api.Align;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.gui.BasePregenScreen;
import velrifen.impl.client.helpers.IProgressListener;
import velrifen.impl.network.ProgressPacket;

/**
 * Progress display for one server task. It is updated through IProgressListener and closes on
 * completion or after a silent timeout.
 */
public class ProgressScreen extends BasePregenScreen implements IProgressListener {

    GuiScreen parent;
    ITextComponent header;

    long current = 0L;
    long max;
    UUID taskId;
    long lastPacket = System.currentTimeMillis();

    public ProgressScreen(GuiScreen parent, UUID taskId, long max, ITextComponent message) {
        this.parent = parent;
        this.taskId = taskId;
        this.max = max;
        this.header = message;
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        // Cancel only sends a request. The screen stays open until the server reports completion
        // or updates stop arriving.
        button(-60, 25, 120, 18, Align.CENTER, Align.CENTER, TextUtil.literal("Cancel"), button -> sendToServer(new ProgressPacket.Cancel(taskId)));
    }

    @Override
    public boolean func_73868_f() {
        return false;
    }

    @Override
    protected boolean shouldCloseOnEsc() {
        // Escape is ignored. Only onCompleted or the tick timeout can leave this screen.
        return false;
    }

    @Override
    public void renderBackground(int mouseX, int mouseY, float partialTicks) {
        func_146278_c(-1);
        drawRectangle(80, 7, 0, 0, 0xFF8B8B8B, true);
        // Keeps the ratio between 0 and 1, so 150 of 100 draws a full bar. 40 of 160 gives 0.25,
        // which is 40 of the 160 px.
        float progress = Math.max(Math.min((float) current / max, 1), 0);
        drawColorRegion(centerX - 80, centerY - 7, centerX - 80 + progress * 160, centerY + 7, Color.GREEN.darker().getRGB());
    }

    @Override
    public void renderForeground(int mouseX, int mouseY, float partialTicks) {
        drawText(header, 0, -25, Align.CENTER, -1);
        drawText(TextUtil.literal(NUMBERS.format(current) + " / " + NUMBERS.format(max)), 0, -4, Align.CENTER, -1);
    }

    @Override
    public void onClose() {
        displayGuiScreen(parent);
        // The parent is refreshed after it is shown again, so it reflects what the task changed.
        if(parent instanceof DimensionScreen){
            ((DimensionScreen)parent).updateDimension();
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Close when no progress update has arrived for 100 seconds
        if(System.currentTimeMillis() - lastPacket > 100 * 1000){
            onClose();
        }
    }

    @Override
    public void updateProgress(long current, long max) {
        this.current = current;
        this.max = max;
        // Each update resets the timeout checked in tick.
        lastPacket = System.currentTimeMillis();
    }

    @Override
    public void onCompleted() {
        onClose();
    }
}
