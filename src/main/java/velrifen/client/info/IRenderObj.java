/*
 * Describes one row in a vertical stack of rows in an info panel: each row reports its own height,
 * draws itself where the caller says, and may consume a click. Callers build a list of rows and
 * size the panel with the static height sum. They then render the rows top to bottom, adding each
 * row's height to the y offset. The string factories translate their key through TextUtil before
 * building a Text or Bar row. Interactable rows wrap vanilla widgets drawn at half size and move
 * them into place on every render.
 */
package velrifen.client.info;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.base.api.IRenderHelper;
import velrifen.base.api.TextUtil;

public interface IRenderObj {
	float height();
	@OnlyIn(Dist.CLIENT)
	void render(IRenderHelper helper, float x, float y, float width, float scale);
	boolean onClick(int mouseX, int mouseY);
	
	public static IRenderObj text(String txt) {
		return text(TextUtil.translate(txt));
	}

	public static IRenderObj text(String txt, Align a) {
		return text(TextUtil.translate(txt), a);
	}

	public static IRenderObj text(String txt, Object... args) {
		return text(TextUtil.translate(txt, args));
	}
	
	public static IRenderObj text(Component txt) {
		return new Text(txt, Align.START);
	}

	public static IRenderObj text(Component txt, Align align) {
		return new Text(txt, align);
	}

	public static IRenderObj text(Component txt, Align align, float height) {
		return new Text(txt, align, height);
	}

	public static IRenderObj bar(String txt, float progress) {
		return bar(TextUtil.translate(txt), progress);
	}

	public static IRenderObj bar(String txt, Object a, float progress) {
		return bar(TextUtil.translate(txt, a), progress);
	}

	public static IRenderObj bar(String txt, Object a, Object b, float progress) {
		return bar(TextUtil.translate(txt, a, b), progress);
	}

	public static IRenderObj bar(String txt, Object a, Object b, Object c, float progress) {
		return bar(TextUtil.translate(txt, a, b, c), progress);
	}
	
	public static IRenderObj bar(Component txt, float progress) {
		return new Bar(txt, progress);
	}
	
	public static IRenderObj bar(Component txt, float progress, float height) {
		return new Bar(txt, progress, height);
	}
	
	public static IRenderObj padding(float height) {
		return new Padding(height);
	}
	
	/**
	 * Sums the heights in iteration order; an empty iterable gives 0, and zero-height rows such as
	 * a button header add nothing.
	 */
	public static float height(Iterable<IRenderObj> elements) {
		float height = 0;
		for(IRenderObj obj : elements) {
			height += obj.height();
		}
		return height;
	}
	
	public class Text implements IRenderObj{

		Component text;
		Align align;
		float height;
		public Text(Component text, Align align) {
			// Default text row height is 5 units, which the panel adds to its y offset after this
			// row.
			this(text, align, 5);
		}
		public Text(Component text, Align align, float height) {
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
			// Only x, y and alignment reach the helper; width and scale are ignored, so height
			// affects spacing only.
			helper.drawText(x, y, this.align, text);
		}

		@Override
		public boolean onClick(int mouseX, int mouseY) {
			return false;
		}
		
	}
	
	public class Bar implements IRenderObj{

		Component text;
		float progress;
		float height;
		public Bar(Component text, float progress) {
			this(text, progress, 6);
		}
		public Bar(Component text, float progress, float height) {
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
			// The bar fills the full width passed in and the row's own height; progress is passed
			// as given, with no clamping here.
			helper.drawProgressBar(x, y, width, height, progress, text);
		}

		@Override
		public boolean onClick(int mouseX, int mouseY) {
			return false;
		}
		
	}
	
	public class Padding implements IRenderObj{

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
		public boolean onClick(int mouseX, int mouseY) {
			return false;
		}
	}
	
	/**
	 * Base for rows holding vanilla widgets, which live in a doubled coordinate space: render
	 * halves the pose, and widget positions and clicks are multiplied by SCALE to match.
	 */
	abstract class Interactable implements IRenderObj{
		
		private static final float SCALE = 2;
		List<AbstractWidget> interactables = new ObjectArrayList<>();

		protected <T extends AbstractWidget> T addChild(T listener) {
			interactables.add(listener); 
			return listener;
		}
		
		@Override
		public void render(IRenderHelper helper, float x, float y, float width, float scale) {
			// The incoming scale is halved to match the half-size pose, and iscale is its inverse,
			// e.g. 2 for a panel scale of 1.
			scale *= 0.5F;
			float iscale = 1 / scale;
			Minecraft mc = Minecraft.getInstance();
			// Converts raw window pixels to GUI-scaled units, then multiplies by iscale so hover
			// checks use the widgets' enlarged space; at scale 1 a GUI x of 50 becomes 100.
			int mouseX = (int)(mc.mouseHandler.xpos() * (double) mc.getWindow().getGuiScaledWidth() / (double) mc.getWindow().getScreenWidth()*iscale);
			int mouseY = (int)(mc.mouseHandler.ypos() * (double) mc.getWindow().getGuiScaledHeight() / (double) mc.getWindow().getScreenHeight()*iscale);
			GuiGraphics graphics = helper.getGraphics();
			PoseStack matrix = graphics.pose();
			matrix.pushPose();
			matrix.scale(0.5F, 0.5F, 0.5F);
			// Widgets are moved into place each frame before drawing, since the row may move
			// between frames; subclasses get the halved scale and SCALE as posScale.
			setupInteractables(x, y, width, scale, SCALE);
			int m = interactables.size();
			for(int i = 0; i < m; i++)
				interactables.get(i).render(graphics, mouseX, mouseY, 0);
			matrix.popPose();
		}

		@Override
		public boolean onClick(int mouseX, int mouseY) {
			// Clicks are doubled into the widgets' space, so a click at GUI x 50 hits a widget
			// placed at 100; the first widget that takes the left-button click ends the search.
			mouseX *= SCALE;
			mouseY *= SCALE;
			int m = interactables.size();
			for(int i = 0; i < m; i++)
				if(interactables.get(i).mouseClicked(mouseX, mouseY, 0))
					return true;
			return false;
		}
		
		public abstract void setupInteractables(float x, float y, float width, float scale, float posScale);
	}
}
