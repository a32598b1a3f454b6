// Stand-in for carbonconfiglib's Icon: a region of a texture sheet, and pairs of active/inactive icons cut from a sheet.
package carbonconfiglib.gui.base.helpers;

import net.minecraft.resources.ResourceLocation;

public record Icon(ResourceLocation texture, int x, int y, int width, int height, int sheetWidth, int sheetHeight) {

	public record IconPair(Icon active, Icon inactive) {
	}

	public record IconSheet(ResourceLocation texture, int width, int height) {
		private Icon icon(int x, int y) {
			return new Icon(this.texture, x, y, 16, 16, this.width, this.height);
		}

		/** Both 16x16 icons in one row: active at activeX, inactive at inactiveX. */
		public IconPair horizontalActivityIcon(int activeX, int inactiveX, int y) {
			return new IconPair(this.icon(activeX, y), this.icon(inactiveX, y));
		}

		/** Both 16x16 icons in one column: active at activeY, inactive at inactiveY. */
		public IconPair verticalActivityIcon(int x, int activeY, int inactiveY) {
			return new IconPair(this.icon(x, activeY), this.icon(x, inactiveY));
		}
	}
}
