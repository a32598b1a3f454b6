// Stand-in for Minecraft's AbstractContainerEventHandler: holds the focused child and the drag flag.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
	private GuiEventListener focused;
	private boolean isDragging;

	@Override
	public final boolean isDragging() {
		return this.isDragging;
	}

	@Override
	public final void setDragging(boolean dragging) {
		this.isDragging = dragging;
	}

	@Override
	public GuiEventListener getFocused() {
		return this.focused;
	}

	@Override
	public void setFocused(GuiEventListener listener) {
		// Re-setting the focused listener does nothing here; Minecraft unfocuses, then refocuses
		// it.
		if(this.focused == listener)
			return;
		if(this.focused != null)
			this.focused.setFocused(false);
		if(listener != null)
			listener.setFocused(true);
		this.focused = listener;
	}
}
