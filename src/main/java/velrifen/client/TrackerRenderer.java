/*
 * Shows a tracker overlay while the config enables it. update() requests data for the configured
 * dimension every pollRate calls, and the returned bytes are decoded into TrackerInfo. The overlay
 * is drawn and takes clicks only after data has arrived. TrackerOverlay gives the config's aligner
 * screen a preview, which uses example data for as long as the tracker has none.
 */
package velrifen.client;

import carbonconfiglib.gui.screens.WidgetAlignerScreen;
import carbonconfiglib.impl.entries.WidgetAligner;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.PregenConfig;
import velrifen.base.api.IRenderHelper;
import velrifen.base.impl.RenderHelper;
import velrifen.client.info.TrackerInfo;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.TrackerPacket;

public class TrackerRenderer {

    TrackerInfo tracker = new TrackerInfo();
    boolean dataReceived = false;
    int ticker = 0;

    /**
     * An empty payload clears the tracker and marks it as having no data, which makes shouldWarn
     * true while tracking stays on.
     */
    public void onTrackerInfoReceived(byte[] data) {
        if (data.length <= 0) {
            this.tracker.clear();
            this.dataReceived = false;
            return;
        }
        this.tracker.read(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)));
        this.dataReceived = true;
    }

    @OnlyIn(Dist.CLIENT)
    public void onUIRenderer(GuiGraphics graphics) {
        if (!this.shouldTrack() || !this.dataReceived)
            return;

        Window window = Minecraft.getInstance().getWindow();
        this.render(graphics, PregenConfig.INSTANCE.trackerOverlay.aligner(), window.getGuiScaledWidth(), window.getGuiScaledHeight(), false);
    }

    @OnlyIn(Dist.CLIENT)
    private void render(GuiGraphics graphics, WidgetAligner aligner, double windowWidth, double windowHeight, boolean defaultValue) {
        PoseStack stack = graphics.pose();
        boolean clearAfter = false;
        if (this.tracker.isEmpty() && defaultValue) {
            this.tracker.generateExample();
            clearAfter = true;
        }

        IRenderHelper helper = new RenderHelper();
        helper.init(graphics);
        stack.pushPose();
        // Moves the overlay forward in depth, at 250.
        stack.translate(0, 0, 250);
        aligner.applyToPose(stack, windowWidth, windowHeight, this.tracker.getWidth(), this.tracker.getHeight());
        this.tracker.render(helper, 0, 0, aligner.scale());

        stack.popPose();

        if (clearAfter)
            this.tracker.clear();
    }

    public boolean onClick(int mouseX, int mouseY) {
        if (!this.shouldTrack() || !this.dataReceived)
            return false;
        // Clicks are taken relative to the corner the aligner placed the overlay at.
        PoseStack corner = new PoseStack();
        Window window = Minecraft.getInstance().getWindow();
        PregenConfig.INSTANCE.trackerOverlay.aligner().applyToPose(corner, window.getGuiScaledWidth(), window.getGuiScaledHeight(), this.tracker.getWidth(), this.tracker.getHeight());
        mouseX -= corner.last().pose().m30();
        mouseY -= corner.last().pose().m31();
        // Dividing by the aligner scale gives tracker-local coordinates, e.g. scale 2 and a click
        // 40 pixels right of the corner gives 20.
        float scale = 1 / PregenConfig.INSTANCE.trackerOverlay.aligner().scale();
        return this.tracker.onClick((int) (mouseX * scale), (int) (mouseY * scale));
    }

    @OnlyIn(Dist.CLIENT)
    public void update() {
        if (this.shouldTrack()) {
            PregenConfig config = PregenConfig.INSTANCE;
            if (++this.ticker % config.trackerOverlay.pollRate() == 0) {
                // An unparsable dimension id falls back to the overworld.
                ResourceLocation location = ResourceLocation.tryParse(config.detailDimension.get());
                NetworkManager.INSTANCE.sendToServer(new TrackerPacket.Request(location == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, location)));
            }
        }
    }

    public boolean shouldWarn() {
        return !this.dataReceived && this.shouldTrack();
    }

    public boolean shouldTrack() {
        return PregenConfig.INSTANCE.trackerOverlay.enabled();
    }

    /**
     * Saves the config right away, so the choice persists.
     */
    public void setVisible(boolean value) {
        PregenConfig.INSTANCE.trackerOverlay.enabled(value);
        PregenConfig.INSTANCE.save();
    }

    /**
     * Preview for the aligner screen; render resets bounds so that the next size query measures
     * again.
     */
    public static class TrackerOverlay implements WidgetAlignerScreen.OverlayRenderer {

        int[] bounds;

        @Override
        public void render(GuiGraphics graphics, int width, int height, float partialTime, WidgetAligner aligner) {
            this.bounds = null;
            ClientHandler.INSTANCE.tracker.render(graphics, aligner, width, height, true);
        }

        @Override
        public double unscaledWidth() {
            if (this.bounds == null)
                this.update();
            return this.bounds[0];
        }

        @Override
        public double unscaledHeight() {
            if (this.bounds == null)
                this.update();
            return this.bounds[1];
        }

        /**
         * Measures using example data when the tracker is empty, then clears it again so the real
         * state is unchanged.
         */
        private void update() {
            boolean clear = false;
            TrackerInfo tracker = ClientHandler.INSTANCE.tracker.tracker;
            if (tracker.isEmpty()) {
                tracker.generateExample();
                clear = true;
            }
            this.bounds = new int[] { tracker.getWidth(), tracker.getHeight() };
            if (clear)
                tracker.clear();
        }
    }
}
