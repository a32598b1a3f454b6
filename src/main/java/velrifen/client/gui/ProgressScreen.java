/*
 * Shows a progress bar for one server task, identified by a UUID, and lets the user cancel it.
 * Progress arrives through updateProgress, which stores the counts and stamps the time. tick
 * closes the screen if that stamp grows stale, and onCompleted closes it at once. Closing returns
 * to the parent screen and, when the parent is a DimensionScreen, asks it to refresh its
 * dimension.
 */
package velrifen.client.gui;

import java.awt.Color;
import java.util.UUID;

import carbonconfiglib.gui.base.helpers.Align;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.client.helpers.IProgressListener;
import velrifen.common.networking.packets.ProgressPacket;

public class ProgressScreen extends BasePregenScreen implements IProgressListener {

    Screen parent;
    Component header;

    long current = 0L;
    long max;
    UUID taskId;
    /**
     * The timestamp starts at construction, so the timeout also fires if no update ever arrives.
     */
    long lastPacket = System.currentTimeMillis();

    public ProgressScreen(Screen parent, UUID taskId, long max, Component message) {
        super(TextUtil.guiConstructor());
        this.parent = parent;
        this.taskId = taskId;
        this.max = max;
        this.header = message;
    }

    @Override
    public void init() {
        super.init();
        // Cancel only sends the request to the server. This button does not close the screen
        // itself.
        button(-60, 25, 120, 18, Align.CENTER, Align.CENTER, TextUtil.literal("Cancel"), button -> sendToServer(new ProgressPacket.Cancel(taskId)));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void renderBack(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        renderBackground(graphics, mouseX, mouseY, partialTicks);
        drawSimpleRect(graphics, centerX - 80, centerY - 7, centerX + 80, centerY + 7, 0xFF8B8B8B, true);
        // The ratio is clamped to 0..1 and scaled onto the 160-pixel bar. For example, 250 of 1000
        // fills 40 pixels, and counts above max simply fill the whole bar.
        float progress = Math.max(Math.min((float) current / max, 1), 0);
        drawColorRegion(graphics.pose(), centerX - 80, centerY - 7, centerX - 80 + progress * 160, centerY + 7, Color.GREEN.darker().getRGB());
    }

    @Override
    public void renderFront(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        drawText(graphics, header, 0, -25, Align.CENTER, -1);
        drawText(graphics, TextUtil.literal(NUMBERS.format(current) + " / " + NUMBERS.format(max)), 0, -4, Align.CENTER, -1);
    }

    @Override
    public void onClose() {
        setScreen(parent);
        // The parent is shown first, then refreshed so it reflects the task's outcome.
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
        lastPacket = System.currentTimeMillis();
    }

    @Override
    public void onCompleted() {
        onClose();
    }
}
