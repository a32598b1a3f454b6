// Stand-in for Minecraft's LayoutElement: a positioned box a layout can place.
package net.minecraft.client.gui.layouts;

public interface LayoutElement {
	void setX(int x);

	void setY(int y);

	int getX();

	int getY();

	int getWidth();

	int getHeight();

	default void setPosition(int x, int y) {
		this.setX(x);
		this.setY(y);
	}
}
