/*
 * Defines the rows of a vertically stacked info panel: each row reports its height, draws itself
 * at a given position and width through an IRenderHelper, and may consume a click. Static
 * factories build text rows, labelled progress bars and blank padding, and the String overloads
 * translate their key through TextUtil first. A caller lays rows out by adding up their heights
 * with height(Iterable), then renders each row at a growing y offset. Interactable rows own
 * IWidget children that are placed and drawn again on every render at half scale, so click
 * coordinates are doubled before the children see them.
 */
package velrifen.impl.client.info;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Mouse;

import velrifen.base.api.Align;
import velrifen.base.api.TextUtil;
import velrifen.base.api.misc.IRenderHelper;
import velrifen.base.impl.gui.base.IWidget;

public interface IRenderObj {

    /**
     * Vertical space this row takes, in panel units; the caller moves its y cursor down by this
     * value after rendering the row.
     */
    float height();

    @SideOnly(Side.CLIENT)
    void render(IRenderHelper helper, float x, float y, float width, float scale);

    /**
     * Returns true when the click was consumed, so a caller can stop at the first row that handles
     * it.
     */
    boolean onClick(int x, int y);

    static IRenderObj text(String text) {
        return text(TextUtil.translate(text));
    }

    static IRenderObj text(String text, Align align) {
        return text(TextUtil.translate(text), align);
    }

    /**
     * Each String overload resolves its key through TextUtil.translate, then hands the result to
     * an ITextComponent factory; the default alignment is Align.START.
     */
    static IRenderObj text(String text, Object... args) {
        return text(TextUtil.translate(text, args));
    }

    static IRenderObj text(ITextComponent text) {
        return new Text(text, Align.START);
    }

    static IRenderObj text(ITextComponent text, Align align) {
        return new Text(text, align);
    }

    static IRenderObj text(ITextComponent text, Align align, float height) {
        return new Text(text, align, height);
    }

    static IRenderObj bar(String text, float progress) {
        return bar(TextUtil.translate(text), progress);
    }

    static IRenderObj bar(String text, Object obj, float progress) {
        return bar(TextUtil.translate(text, obj), progress);
    }

    static IRenderObj bar(String text, Object obj, Object obj2, float progress) {
        return bar(TextUtil.translate(text, obj, obj2), progress);
    }

    static IRenderObj bar(String text, Object obj, Object obj2, Object obj3, float progress) {
        return bar(TextUtil.translate(text, obj, obj2, obj3), progress);
    }

    static IRenderObj bar(ITextComponent text, float progress) {
        return new Bar(text, progress);
    }

    static IRenderObj bar(ITextComponent text, float progress, float height) {
        return new Bar(text, progress, height);
    }

    static IRenderObj padding(float padding) {
        return new Padding(padding);
    }

    /**
     * Adds up height() of every element in order, and an empty iterable yields 0; for example text
     * (5) + padding (1) + bar (6) gives 12.
     */
    static float height(Iterable<IRenderObj> objs) {
        float totalHeight = 0;
        for(IRenderObj obj : objs) {
            totalHeight += obj.height();
        }
        return totalHeight;
    }

    class Text implements IRenderObj {
        ITextComponent text;
        Align align;
        float height;

        public Text(ITextComponent text, Align align) {
            // A text row is 5 units high by default.
            this(text, align, 5);
        }

        public Text(ITextComponent text, Align align, float height) {
            this.text = text;
            this.align = align;
            this.height = height;
        }

        @Override
        public float height() {
            return height;
        }

        @Override
        public void render(IRenderHelper helper, float x, float y, float width, float scale) {
            helper.drawText(x, y, align, text);
        }

        @Override
        public boolean onClick(int x, int y) {
            return false;
        }
    }

    class Bar implements IRenderObj {
        ITextComponent text;
        float progress;
        float height;

        public Bar(ITextComponent text, float progress) {
            // A bar row is 6 units high by default; the same height goes to drawProgressBar, so
            // the bar fills its whole row.
            this(text, progress, 6);
        }

        public Bar(ITextComponent text, float progress, float height) {
            this.text = text;
            this.progress = progress;
            this.height = height;
        }

        @Override
        public float height() {
            return height;
        }

        @Override
        public void render(IRenderHelper helper, float x, float y, float width, float scale) {
            // progress is passed to drawProgressBar as it was given; this class does not clamp it.
            helper.drawProgressBar(x, y, width, height, progress, text);
        }

        @Override
        public boolean onClick(int x, int y) {
            return false;
        }
    }

    /**
     * Takes up height but draws nothing and never handles clicks, which makes it a vertical gap
     * between rows.
     */
    class Padding implements IRenderObj {
        float height;

        public Padding(float height) {
            this.height = height;
        }

        @Override
        public float height() {
            return height;
        }

        @Override
        public void render(IRenderHelper helper, float x, float y, float width, float scale) {
        }

        @Override
        public boolean onClick(int x, int y) {
            return false;
        }
    }

    abstract class Interactable implements IRenderObj {
        /**
         * Factor between widget space and panel space: render draws at 0.5 scale, so child
         * positions and click coordinates are multiplied by 2 to land in the same space.
         */
        private static final float SCALE = 2F;

        /**
         * Children are kept in insertion order; render and onClick both walk this order, so an
         * earlier child wins a click where two overlap.
         */
        List<IWidget> interactables = new ObjectArrayList<>();

        /**
         * Returns its argument, so a subclass can register a child and keep it in a field in one
         * expression.
         */
        protected <T extends IWidget> T addChild(T listener) {
            interactables.add(listener);
            return listener;
        }

        @Override
        public void render(IRenderHelper helper, float x, float y, float width, float scale) {
            // Widgets are drawn at half size, so the mouse position is mapped into that space
            scale *= 0.5F;
            // With an incoming scale of 1, scale becomes 0.5 and invScale becomes 2, which matches
            // the doubled widget coordinates.
            float invScale = 1 / scale;

            Minecraft mc = Minecraft.func_71410_x();
            ScaledResolution res = new ScaledResolution(mc);
            // The raw mouse position is turned from window pixels into scaled-resolution units by
            // the ratio of the two sizes, then multiplied by invScale; Y is subtracted from
            // field_71440_d because the raw Mouse Y counts from the bottom.
            int mouseX = (int) ((double) Mouse.getX() * res.func_78326_a() / mc.field_71443_c * invScale);
            int mouseY = (int) ((double) (mc.field_71440_d - Mouse.getY()) * res.func_78328_b() / mc.field_71440_d * invScale);


            GlStateManager.func_179094_E();
            GlStateManager.func_179152_a(0.5F, 0.5F, 0.5F);

            // Children are placed on every frame before they are drawn, so their layout follows
            // the row's current x, y and width; subclasses get the halved scale together with
            // SCALE.
            setupInteractables(x, y, width, scale, SCALE);
            for(int i = 0, m = interactables.size(); i < m; i++) {
                interactables.get(i).render(mc, mouseX, mouseY, 0);
            }

            GlStateManager.func_179121_F();
        }

        @Override
        public boolean onClick(int x, int y) {
            // Turns panel coordinates into widget space, so a click at (30, 10) is tested as (60,
            // 20); the first child that reports a hit ends the loop.
            x *= SCALE;
            y *= SCALE;

            for(int i = 0, m = interactables.size(); i < m; i++) {
                if(interactables.get(i).mouseClick(x, y, 0))
                    return true;
            }
            return false;
        }

        /**
         * Called from render before any child is drawn; an implementation must set each child's
         * position in widget space, usually by multiplying panel coordinates by posScale.
         */
        public abstract void setupInteractables(float x, float y, float width, float scale, float posScale);
    }
}
