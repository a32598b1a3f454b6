// Stand-in for Minecraft's ContainerEventHandler: routes input to the child listeners, the focused one first for keys.
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;

public interface ContainerEventHandler extends GuiEventListener {
	List<? extends GuiEventListener> children();

	boolean isDragging();

	void setDragging(boolean dragging);

	GuiEventListener getFocused();

	void setFocused(GuiEventListener listener);

	default Optional<GuiEventListener> getChildAt(double mouseX, double mouseY) {
		for(GuiEventListener child : this.children())
			if(child.isMouseOver(mouseX, mouseY))
				return Optional.of(child);
		return Optional.empty();
	}

	@Override
	default boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Iterates a copy, so children added or cleared during a click leave this loop unchanged;
		// Minecraft iterates the list itself.
		for(GuiEventListener child : List.copyOf(this.children())) {
			if(child.mouseClicked(mouseX, mouseY, button)) {
				this.setFocused(child);
				if(button == 0)
					this.setDragging(true);
				return true;
			}
		}
		return false;
	}

	@Override
	default boolean mouseReleased(double mouseX, double mouseY, int button) {
		this.setDragging(false);
		return this.getChildAt(mouseX, mouseY).filter(child -> child.mouseReleased(mouseX, mouseY, button)).isPresent();
	}

	@Override
	default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		return this.getFocused() != null && this.isDragging() && button == 0 && this.getFocused().mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		return this.getChildAt(mouseX, mouseY).filter(child -> child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)).isPresent();
	}

	@Override
	default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		return this.getFocused() != null && this.getFocused().keyPressed(keyCode, scanCode, modifiers);
	}

	@Override
	default boolean keyReleased(int keyCode, int scanCode, int modifiers) {
		return this.getFocused() != null && this.getFocused().keyReleased(keyCode, scanCode, modifiers);
	}

	@Override
	default boolean charTyped(char codePoint, int modifiers) {
		return this.getFocused() != null && this.getFocused().charTyped(codePoint, modifiers);
	}

	@Override
	default void setFocused(boolean focused) {}

	@Override
	default boolean isFocused() {
		return this.getFocused() != null;
	}
}
