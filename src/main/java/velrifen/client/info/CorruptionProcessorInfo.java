/*
 * Builds and draws an overlay panel that reports the progress of a corruption scan over one
 * dimension. It also shows how many chunks have been found so far. read decodes the dimension,
 * file and chunk counts and the found count, rebuilds the render object list from header to
 * stop-button footer, and caches the height IRenderObj.height gives for it. render lays the
 * objects out top to bottom, and onClick offers a click to each in turn until one handles it.
 * setTaskId has to run before read, since the footer takes its own copy of the id.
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

public class CorruptionProcessorInfo implements IProcessorInfo {

    List<IRenderObj> objects = new ObjectArrayList<>();
    float height = 0;

    /**
     * Copied into the footer at build time; updating it has no effect on the cancel button until
     * the next read.
     */
    UUID taskId;

    @Override
    public void setTaskId(UUID task) {
        this.taskId = task;
    }

    @Override
    public void read(FriendlyByteBuf buf) {
        // Reads are positional; the sender must write dimension, the two file varints, the two
        // chunk longs and the found varint in exactly this order.
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, buf.readResourceLocation());
        int files = buf.readVarInt();
        int totalFiles = buf.readVarInt();
        long chunks = buf.readLong();
        long totalChunks = buf.readLong();
        // Read as a varint after the two chunk longs, so it must be the last value the sender
        // writes.
        int chunksFound = buf.readVarInt();
        this.objects.clear();

        this.objects.add(new HeaderMenu());
        this.objects.add(IRenderObj.text("ui.chunk_pregen.corruption.header", Align.CENTER));
        this.objects.add(IRenderObj.text("ui.chunk_pregen.age_scan.dimension", TextUtil.dimension(dimension)));

        // Guards against a zero total so the bar gets 0 instead of NaN; for example, 50 of 200
        // chunks yields 0.25.
        this.objects.add(IRenderObj.bar("ui.chunk_pregen.age_scan.files", files, totalFiles, totalFiles == 0 ? 0 : (float)files/(float)totalFiles));
        this.objects.add(IRenderObj.bar("ui.chunk_pregen.age_scan.chunks", chunks, totalChunks, totalChunks == 0 ? 0 : (float)chunks/(float)totalChunks));

        // Inserts a small gap between the progress bars and the found count.
        this.objects.add(IRenderObj.padding(1));
        // Formats the count with the shared NUMBERS pattern before it becomes a text argument.
        this.objects.add(IRenderObj.text("ui.chunk_pregen.corruption.found", NUMBERS.format(chunksFound)));

        this.objects.add(new FooterMenu(taskId));
        this.height = IRenderObj.height(this.objects);
    }

    @OnlyIn(Dist.CLIENT)
    public class HeaderMenu extends IRenderObj.Interactable {

        PregenButton close;

        public HeaderMenu() {
            close = addChild(new PregenButton(0, 0, 12, 12, TextUtil.literal("X"), this::onClose));
        }

        @Override
        public float height() {
            // A header of height 0 lets the next object start at the same offset, sharing its row
            // with the X button.
            return 0;
        }

        private void onClose(Button b) {
            PregenConfig.INSTANCE.pregenOverlay.enabled(false);
            PregenConfig.INSTANCE.save();
        }

        @Override
        public void setupInteractables(float x, float y, float xSize, float scale, float posScale) {
            // The right-hand position subtracts half the scaled button width, so the button is
            // centred 2 units in from the edge rather than left-aligned there.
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
            // Sends a cancel packet carrying the captured task id; nothing local changes until the
            // server's next update arrives.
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

        // The offset begins at 3 and grows by each object's height, so objects draw in list order
        // down the panel.
        float off = 3;
        for (IRenderObj object : this.objects) {
            object.render(helper, x+4, y+off, 100, scale);
            off += object.height();
        }
    }

    @Override
    public boolean onClick(int mouseX, int mouseY) {
        for (IRenderObj object : this.objects) {
            // List order decides priority: the earliest object that returns true consumes the
            // click.
            if (object.onClick(mouseX, mouseY))
                return true;
        }
        return false;
    }

    @Override
    public int getID() {
        return 4;
    }

    @Override
    public int getWidth() {
        return 109;
    }

    @Override
    public int getHeight() {
        // Reported height is the truncated cached height plus 6; for example, 52.5 gives 58.
        return (int) height + 6;
    }
}
