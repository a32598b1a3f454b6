/*
 * Map markers: each entry draws a 16-pixel icon centred on a map point with an optional count
 * badge, reports a size, checks the current filters and adds a hover tooltip. Entity entries draw
 * a sprite from the entity icon registry, while block entries render the block's item model
 * through renderGuiItem. The two kinds split the filters: entities look only at the entity filter
 * and flag, and blocks only at the block ones.
 */
package velrifen.client.map.utils.types;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;

import velrifen.base.impl.BasePregenScreen;
import velrifen.client.map.GlobalMap;
import velrifen.client.utils.EntityIcons;

public interface IMapEntry {
    void draw(GuiGraphics graphics, BasePregenScreen screen, Font font, int x, int z, boolean drawText);
    int size();
    boolean isAllowedToRender(BlockEntityType<?> blockFilter, EntityType<?> entityFilter, boolean renderEntities, boolean renderBlocks);
    void addTooltips(int textureX, int textureZ, int mouseX, int mouseY, float scaleSize, Consumer<Component> tooltips);

    static public record EntityEntry(EntityType<?> type, int count, Component text) implements IMapEntry {

        public EntityEntry(EntityType<?> type, int count) {
            // The badge caps at two digits: a count of 150 shows "+99" and a count of 42 shows
            // "42".
            this(type, count, Component.literal(count > 99 ? "+99" : "" + count));
        }

        @Override
        public void draw(GuiGraphics graphics, BasePregenScreen screen, Font font, int x, int z, boolean drawText) {
            BasePregenScreen.drawTextureRegion(graphics.pose(), x - 8, z - 8, 16, 16, EntityIcons.INSTANCE.getSprite(this.type));
            if (!drawText) return;
            // The badge is right-aligned to the icon's right edge at x+8 and sits on a solid
            // backdrop from z-1 to z+8; text 12 pixels wide starts at x-4.
            int width = font.width(this.text);
            BasePregenScreen.drawColorRegion(graphics.pose(), x + 8 - width, z - 1, x + 8, z + 8, 0xFF000000);
            screen.drawUnalignedText(graphics, this.text, x + 8 - width, z, Align.START, -1);
        }

        @Override
        public int size() {
            return this.count;
        }

        @Override
        public boolean isAllowedToRender(BlockEntityType<?> blockFilter, EntityType<?> entityFilter, boolean renderEntities, boolean renderBlocks) {
            // A null filter accepts every entity type, but renderEntities must still be true.
            return (entityFilter == null || entityFilter == this.type()) && renderEntities;
        }

        @Override
        public void addTooltips(int textureX, int textureZ, int mouseX, int mouseY, float scaleSize, Consumer<Component> tooltips) {
            // The hit box is the icon's half-width of 8 multiplied by scaleSize, with inclusive
            // bounds; with scaleSize 2 the mouse must be within 16 of the point on both axes.
            float extended = 8 * scaleSize;
            if (mouseX >= textureX - extended && mouseX <= textureX + extended && mouseY >= textureZ - extended && mouseY <= textureZ + extended) {
                tooltips.accept(this.type.getDescription().copy().append(" " + this.count + "x"));
            }
        }
    }

    static public record BlockEntry(BlockEntityType<?> type, GlobalMap.BlockEntityCount count, Component text) implements IMapEntry {

        public BlockEntry(BlockEntityType<?> type, GlobalMap.BlockEntityCount count) {
            // The same two-digit cap, applied to the block total.
            this(type, count, Component.literal(count.getTotal() > 99 ? "+99" : "" + count.getTotal()));
        }

        @Override
        public void draw(GuiGraphics graphics, BasePregenScreen screen, Font font, int x, int z, boolean drawText) {
            // renderGuiItem adds 8 to the corner it is given, so passing x-7 puts the model's
            // centre at x+1, z+1.
            renderGuiItem(Minecraft.getInstance().getItemRenderer(), graphics.pose(), new ItemStack(this.count.getBlock()), x - 7, z - 7);
            if (!drawText) return;
            int width = font.width(this.text);
            BasePregenScreen.drawColorRegion(graphics.pose(), x + 8 - width, z - 1, x + 8, z + 8, 0xFF000000);
            screen.drawUnalignedText(graphics, this.text, x + 8 - width, z, Align.START, -1);
        }

        @Override
        public int size() {
            return (int) this.count.getTotal();
        }

        @Override
        public boolean isAllowedToRender(BlockEntityType<?> blockFilter, EntityType<?> entityFilter, boolean renderEntities, boolean renderBlocks) {
            // This mirrors the entity check: only blockFilter and renderBlocks matter.
            return (blockFilter == null || blockFilter == this.type()) && renderBlocks;
        }

        @Override
        public void addTooltips(int textureX, int textureZ, int mouseX, int mouseY, float scaleSize, Consumer<Component> tooltips) {
            float extended = 8 * scaleSize;
            if (mouseX >= textureX - extended && mouseX <= textureX + extended && mouseY >= textureZ - extended && mouseY <= textureZ + extended) {
                tooltips.accept(count.getBlock().getName().copy().append(" " + count.getTotal() + "x"));
            }
        }
    }

    /**
     * Renders an item model at a GUI position with alpha blending. Models that do not use block
     * lighting get flat-item lighting for the draw, and 3D item lighting is restored afterwards.
     */
    public static void renderGuiItem(ItemRenderer render, PoseStack matrix, ItemStack stack, float x, float y) {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        BakedModel bakedmodel = render.getModel(stack, null, null, 0);
        boolean flag = !bakedmodel.usesBlockLight();
        if (flag) {
           Lighting.setupForFlatItems();
        }
        var buffer = Minecraft.getInstance().renderBuffers().bufferSource();
        matrix.pushPose();
        // Moves to the centre of a 16-pixel slot and pushes it back on z. The negative y scale
        // flips the model's y-up space to screen y-down, and the normal matrix is reset so the
        // scaling does not skew lighting.
        matrix.translate((8.0F + x), (8.0F + y), -100.0F);
        matrix.scale(16.0F, -16.0F, 16.0F);
        matrix.last().normal().identity();
        render.render(stack, ItemDisplayContext.GUI, false, matrix, buffer, 15728880, OverlayTexture.NO_OVERLAY, bakedmodel);
        matrix.popPose();
        // Flushes the shared buffer source right away, so the item is drawn now rather than at a
        // later flush.
        buffer.endBatch();
        RenderSystem.enableDepthTest();
        if (flag) {
           Lighting.setupFor3DItems();
        }
    }
}
