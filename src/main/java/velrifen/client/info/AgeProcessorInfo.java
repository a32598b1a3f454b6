/*
 * Builds and draws an overlay panel that shows a dimension scan's progress, and rebuilds it from
 * each network update. read decodes a dimension id, file counts and chunk counts, then replaces
 * the render object list: a close-button header, a title, a dimension line, two progress bars and
 * a stop-button footer. It then caches the height that IRenderObj.height reports for that list.
 * render stacks the objects in a 100-unit-wide canvas, and onClick passes clicks to them in list
 * order. Call setTaskId before read, because the footer copies the task id when read builds it.
 */
package velrifen.client.info;

import carbonconfiglib.gui.base.helpers.Align;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.PregenConfig;
import velrifen.base.api.IRenderHelper;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.comp.PregenButton;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ProgressPacket;

public class AgeProcessorInfo implements IProcessorInfo {

    List<IRenderObj> objects = new ObjectArrayList<>();
    float height = 0;

    /**
     * Each new FooterMenu copies this id, so a later change reaches the stop button only on the
     * next read.
     */
    UUID taskId;

    @Override
    public void setTaskId(UUID task) {
        this.taskId = task;
    }

    @Override
    public void read(FriendlyByteBuf buf) {
        // The buffer is consumed in sequence, so these reads must keep the sender's exact order
        // and types.
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, buf.readResourceLocation());
        int files = buf.readVarInt();
        int totalFiles = buf.readVarInt();
        long chunks = buf.readLong();
        long totalChunks = buf.readLong();
        this.objects.clear();

        this.objects.add(new HeaderMenu());
        this.objects.add(IRenderObj.text("ui.chunk_pregen.age_scan.header", Align.CENTER));
        this.objects.add(IRenderObj.text("ui.chunk_pregen.age_scan.dimension", TextUtil.dimension(dimension)));

        // A zero total gives a fraction of 0 instead of the NaN that 0/0 would produce; for
        // example, 3 of 12 files gives 0.25.
        this.objects.add(IRenderObj.bar("ui.chunk_pregen.age_scan.files", files, totalFiles, totalFiles == 0 ? 0 : (float)files/(float)totalFiles));
        this.objects.add(IRenderObj.bar("ui.chunk_pregen.age_scan.chunks", chunks, totalChunks, totalChunks == 0 ? 0 : (float)chunks/(float)totalChunks));

        this.objects.add(new FooterMenu(taskId));
        this.height = IRenderObj.height(this.objects);
    }

    @OnlyIn(Dist.CLIENT)
    public class HeaderMenu extends IRenderObj.Interactable {

        PregenButton close;

        public HeaderMenu() {
            close = addChild(new PregenButton(0, 0, 12, 12, TextUtil.literal("X"), this::onClose));
        }

        /**
         * Zero height keeps render's offset unchanged, so the title added next draws on the same
         * row as the close button.
         */
        @Override
        public float height() {
            return 0;
        }

        private void onClose(Button b) {
            PregenConfig.INSTANCE.pregenOverlay.enabled(false);
            PregenConfig.INSTANCE.save();
        }

        @Override
        public void setupInteractables(float x, float y, float xSize, float scale, float posScale) {
            // Centres the button on a point 2 units inside the right edge. With x 4, xSize 100,
            // posScale 2 and scale 1, the 12-wide button lands at 204 - 6 = 198.
            this.close.setX((int) ((x + xSize - 2) * posScale) - (int) (this.close.getWidth() * 0.5F * scale));
            this.close.setY((int) ((y - 1) * posScale));
        }
    }

    public static class FooterMenu extends IRenderObj.Interactable {

        PregenButton remove;
        UUID taskId;

        public FooterMenu(UUID taskId) {
            this.remove = addChild(new PregenButton(0, 0, 50, 14, TextUtil.translate("ui.chunk_pregen.deleter.stop"), this::onRemove));
            this.taskId = taskId;
        }

        @Override
        public float height() {
            return 7;
        }

        private void onRemove(Button b) {
            // Only sends the cancel request; the panel's contents change only when a later update
            // makes read rebuild the list.
            NetworkManager.INSTANCE.sendToServer(new ProgressPacket.Cancel(taskId));
        }

        @Override
        public void setupInteractables(float x, float y, float xSize, float scale, float posScale) {
            this.remove.setX((int) (x*posScale));
            this.remove.setY((int) (y * posScale));
        }
    }

    @Override
    public void render(IRenderHelper helper, int x, int y, float scale) {
        helper.setupCanvasSize(100);
        helper.drawArea(x, y, 100, height-2);

        // Objects start 3 units below the top and 4 in from the left, and each one moves the
        // offset down by its own height.
        float off = 3;
        for (IRenderObj object : this.objects) {
            object.render(helper, x+4, y+off, 100, scale);
            off += object.height();
        }
    }

    @Override
    public boolean onClick(int mouseX, int mouseY) {
        // Stops at the first object that reports the click as handled; false means no object took
        // it.
        for (IRenderObj object : this.objects) {
            if (object.onClick(mouseX, mouseY))
                return true;
        }
        return false;
    }

    @Override
    public int getID() {
        return 3;
    }

    @Override
    public int getWidth() {
        return 109;
    }

    @Override
    public int getHeight() {
        // Adds 6 to the truncated cached height, so 40.7 becomes 46; the frame drawn in render
        // uses height - 2.
        return (int) height + 6;
    }
}
