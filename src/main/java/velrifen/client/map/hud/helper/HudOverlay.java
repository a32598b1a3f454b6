/*
 * Describes sized, aligned HUD elements and builds three kinds: a callback-driven box, a text
 * label on a translucent backing, and an invisible spacer. TextOverlay reads its text and measures
 * it only in init, so reading its size or rendering it before init sees zero sizes and no text.
 */
package velrifen.client.map.hud.helper;

import carbonconfiglib.gui.base.helpers.Align;
import carbonconfiglib.gui.base.helpers.GuiUtils;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import velrifen.base.impl.BasePregenScreen;

public interface HudOverlay {

    void init();

    int width();

    int height();

    Align alignment();

    void render(GuiGraphics graphics, float partialTime);

    static HudOverlay simple(HudMapOverlay function, int width, int height, Align alignment) {
        return new SimpleOverlay(function, width, height, alignment);
    }

    static HudOverlay text(Supplier<Component> text, Align alignment) {
        return new TextOverlay(text, alignment);
    }

    static HudOverlay padding(int padding) {
        return new PaddingOverlay(padding);
    }

    /**
     * Reports zero width and the padding as height, and draws nothing, so it only takes up
     * vertical space.
     */
    record PaddingOverlay(int padding) implements HudOverlay {

        @Override
        public void init() {
        }

        @Override
        public int width() {
            return 0;
        }

        @Override
        public int height() {
            return this.padding;
        }

        @Override
        public Align alignment() {
            return Align.START;
        }

        @Override
        public void render(GuiGraphics graphics, float partialTime) {
        }
    }

    class TextOverlay implements HudOverlay {
        @SuppressWarnings("ConstantConditions")
        Supplier<Component> provider;
        Component text;
        Align align;
        int width, height;

        public TextOverlay(Supplier<Component> provider, Align align) {
            this.provider = provider;
            this.align = align;
        }

        @Override
        public void init() {
            Font font = Minecraft.getInstance().font;
            // The supplier is read once per init, so the label changes only when init runs again,
            // and a null component throws NullPointerException here.
            this.text = Objects.requireNonNull(provider.get());
            this.width = font.width(this.text);
            // font line height plus padding
            this.height = 9 + 2;
        }

        @Override
        public Align alignment() {
            return this.align;
        }

        @Override
        public int width() {
            // Adds 4 pixels of horizontal padding to the measured text, so text 50 wide reports
            // 54.
            return this.width + 4;
        }

        @Override
        public int height() {
            return this.height;
        }

        @Override
        public void render(GuiGraphics graphics, float partialTime) {
            Font font = Minecraft.getInstance().font;
            float height = this.align.alignStart(0, this.height, 9 - 2);


            // The backing runs from 2 above the computed offset for the full box height, and from
            // x 0 to the text width plus 5, in translucent black (alpha 0x88).
            BasePregenScreen.drawColorRegion(graphics.pose(), 0, height - 2, this.width + 5, height + this.height - 2, 0x88000000);


            // Text starts at x 3, inside the backing, drawn in white, since -1 sets every colour
            // channel.
            GuiUtils.drawText(graphics, font, this.text, 3, height, Align.START, -1);
        }
    }


    /**
     * Wraps a HudMapOverlay with caller-given size and alignment; init does nothing, and each
     * render builds a container with zero rotation.
     */
    record SimpleOverlay(HudMapOverlay function, int width, int height, Align alignment) implements HudOverlay {

        @Override
        public void init() {

        }

        @Override
        public void render(GuiGraphics graphics, float partialTime) {
            function.render(new HudMapOverlay.OverlayContainer(graphics, partialTime));
        }
    }

}
