/*
 * Holds the latest tracker data sent by the server and draws it as a HUD overlay after the game's
 * overlay render event. While the overlay is enabled, update sends a request for the configured
 * dimension every pollRate calls. The reply bytes arrive through onTrackerInfoReceived, which
 * fills the shared TrackerInfo and sets dataReceived. Drawing and click handling do nothing until
 * data has arrived. The nested TrackerOverlay lets an alignment screen preview and size the same
 * TrackerInfo, using example content when it is empty.
 */
package velrifen.impl.client;

import carbonconfiglib.gui.screens.WidgetAlignerScreen;
import carbonconfiglib.impl.entries.WidgetAligner;

import io.netty.buffer.Unpooled;

import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import velrifen.ChunkVelrifen;
import velrifen.PregenConfig;
import velrifen.base.api.misc.IRenderHelper;
import velrifen.impl.client.info.TrackerInfo;
import velrifen.impl.network.TrackerPacket;

public class TrackerRenderer {

    TrackerInfo tracker = new TrackerInfo();
    /**
     * Gates rendering and clicks; shouldWarn reports the case where tracking is on but this is
     * still false.
     */
    boolean dataReceived = false;
    int ticker = 0;

    public void onTrackerInfoReceived(byte[] data){
        // An empty payload clears the tracker and drops back to the no-data state, so the overlay
        // disappears instead of showing stale entries.
        if(data.length <= 0) {
            tracker.clear();
            this.dataReceived = false;
            return;
        }
        tracker.read(new PacketBuffer(Unpooled.wrappedBuffer(data)));
        this.dataReceived = true;
    }

    @SideOnly(Side.CLIENT)
    public void onUIRenderer(RenderGameOverlayEvent.Post event, IRenderHelper helper){
        if(!shouldTrack() || !dataReceived) return;

        ScaledResolution res = event.getResolution();
        render(PregenConfig.INSTANCE.trackerOverlay.aligner(), helper, res.func_78327_c(), res.func_78324_d(), false);
    }

    private void render(WidgetAligner aligner, IRenderHelper helper, double windowWidth, double windowHeight, boolean defaultValue){

        // Only the preview path passes defaultValue true; it fills an empty tracker with example
        // content for this one frame and clears it again afterwards.
        boolean clearAfter = false;
        if(tracker.isEmpty() && defaultValue){
            tracker.generateExample();
            clearAfter = true;
        }

        helper.init();

        GlStateManager.func_179094_E();
        // The depth offset and the aligner's transform sit between the matrix push and pop, so
        // neither leaks into later drawing.
        GlStateManager.func_179137_b(0, 0, 250);

        aligner.applyToPose(windowWidth, windowHeight, tracker.getWidth(), tracker.getHeight());

        tracker.render(helper,0,0, aligner.scale());

        GlStateManager.func_179121_F();

        if(clearAfter) tracker.clear();
    }

    //Return true if the click was captured by the tracker.
    public boolean onClick(int mouseX, int mouseY){
        if(!shouldTrack() || !dataReceived) return false;

        // The tracker is drawn at the aligner's scale, so screen clicks are divided back by it;
        // with scale 2, a click at (100,40) reaches the tracker as (50,20).
        float scale = 1/PregenConfig.INSTANCE.trackerOverlay.aligner().scale();

        return tracker.onClick((int) (mouseX * scale), (int) (mouseY * scale));
    }


    @SideOnly(Side.CLIENT)
    public void update(){
        // The counter only advances while tracking is enabled; with a pollRate of 20, every 20th
        // call sends one request.
        if(shouldTrack() && ++ticker % PregenConfig.INSTANCE.trackerOverlay.pollRate() == 0) {
            ChunkVelrifen.NETWORKING.sendToServer(new TrackerPacket.Request(PregenConfig.INSTANCE.detailDimension.get()));
        }
    }

    public boolean shouldWarn(){
        return !dataReceived && shouldTrack();
    }

    public boolean shouldTrack(){
        return PregenConfig.INSTANCE.trackerOverlay.enabled();
    }

    public void setVisible(boolean value){
        // Saving makes the visibility choice persist in the config.
        PregenConfig.INSTANCE.trackerOverlay.enabled(value);
        PregenConfig.INSTANCE.save();
    }

    public static class TrackerOverlay implements WidgetAlignerScreen.OverlayRenderer {

        /**
         * Cached {width, height} of the tracker. It is cleared on each render and rebuilt lazily
         * by the size getters.
         */
        int[] bounds;

        @Override
        public void render(int width, int height, float partialTime, WidgetAligner aligner) {
            bounds = null;
            ClientHandler.INSTANCE.tracker.render(aligner, ClientHandler.INSTANCE.helper, width, height, true);
        }

        @Override
        public double unscaledWidth() {
            if(bounds == null) update();
            return bounds[0];
        }

        @Override
        public double unscaledHeight() {
            if(bounds == null) update();
            return bounds[1];
        }

        private void update(){
            boolean clear = false;
            TrackerInfo tracker = ClientHandler.INSTANCE.tracker.tracker;
            // Same example-content trick as in render, so an empty tracker still reports a usable
            // size for alignment.
            if(tracker.isEmpty()) {
                tracker.generateExample();
                clear = true;
            }
            bounds = new int[]{tracker.getWidth(), tracker.getHeight()};
            if(clear) tracker.clear();
        }
    }
}
