// Stand-in for carbonconfiglib's WidgetAligner: where a HUD widget sits on screen (alignment, offset as a share of the
// screen, scale), and its config text form.
package carbonconfiglib.impl.entries;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;

import carbonconfiglib.api.IConfigSerializer;
import carbonconfiglib.gui.base.helpers.Align;
import carbonconfiglib.utils.ParseResult;
import carbonconfiglib.utils.ParsedCollections.ParsedMap;
import carbonconfiglib.utils.structure.IStructuredData.EntryDataType;
import carbonconfiglib.utils.structure.StructureCompound;

public class WidgetAligner {
	final Align horizontal;
	final Align vertical;
	final float xOffset;
	final float yOffset;
	final float scale;

	public WidgetAligner(Align horizontal, Align vertical, float xOffset, float yOffset, float scale) {
		this.horizontal = horizontal;
		this.vertical = vertical;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.scale = scale;
	}

	/** The serializer of an aligner entry; the linker names the overlay that CompoundType.registerWidgetAligner ties to it. */
	public static IConfigSerializer<WidgetAligner> create(Class<?> linker, boolean scalable) {
		StructureCompound.CompoundBuilder builder = new StructureCompound.CompoundBuilder();
		builder.enums("Horizontal", Align.class).enums("Vertical", Align.class);
		builder.simple("X-Offset", EntryDataType.FLOAT).simple("Y-Offset", EntryDataType.FLOAT).simple("Scale", EntryDataType.FLOAT);
		return IConfigSerializer.withSync(builder.build(), new WidgetAligner(Align.START, Align.START, 0F, 0F, 1F), map -> parse(map, scalable), WidgetAligner::write, null, null);
	}

	private static ParseResult<WidgetAligner> parse(ParsedMap map, boolean scalable) {
		float scale = scalable ? map.getOrThrow("Scale", Float.class) : 1F;
		if(scale <= 0F)
			return ParseResult.error(String.valueOf(scale), "Scale must be above 0");
		return ParseResult.success(new WidgetAligner(map.getOrThrow("Horizontal", Align.class), map.getOrThrow("Vertical", Align.class), map.getOrThrow("X-Offset", Float.class), map.getOrThrow("Y-Offset", Float.class), scale));
	}

	private ParsedMap write() {
		ParsedMap map = new ParsedMap();
		map.put("Horizontal", this.horizontal);
		map.put("Vertical", this.vertical);
		map.put("X-Offset", this.xOffset);
		map.put("Y-Offset", this.yOffset);
		map.put("Scale", this.scale);
		return map;
	}

	public float scale() {
		return this.scale;
	}

	/** Moves the pose to the widget's top left corner and scales it; width and height are the unscaled widget size. */
	public void applyToPose(PoseStack pose, double screenWidth, double screenHeight, int width, int height) {
		float x = this.horizontal.alignStart(0F, (float)screenWidth, width * this.scale) + (float)(screenWidth * this.xOffset);
		float y = this.vertical.alignStart(0F, (float)screenHeight, height * this.scale) + (float)(screenHeight * this.yOffset);
		pose.translate(x, y, 0F);
		pose.scale(this.scale, this.scale, 1F);
	}

	public void applyToPose(GuiGraphics graphics, double screenWidth, double screenHeight, int width, int height) {
		this.applyToPose(graphics.pose(), screenWidth, screenHeight, width, height);
	}
}
