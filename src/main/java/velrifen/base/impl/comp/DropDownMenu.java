package velrifen.base.impl.comp;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.lwjgl.glfw.GLFW;

import velrifen.base.impl.BasePregenScreen;

/**
 * A button that opens a list of values below it to pick one or, with multi selection, several.
 * While open and searchable, typed text narrows the list. The label shows the prefix and the
 * picked values, or the empty text when nothing is picked.
 */
public class DropDownMenu<T> extends PregenButton {
	static final int ROWS = 8;
	DropDownState<T> state;
	boolean open;
	int scroll;
	String search = "";
	
	public DropDownMenu(int x, int y, int width, int height, DropDownState<T> state) {
		super(x, y, width, height, Component.empty(), null);
		this.state = state;
		state.owner = this;
		this.updateText();
	}
	
	void updateText() {
		MutableComponent text = Component.empty();
		if(this.state.prefix != null)
			text.append(this.state.prefix).append(" ");
		if(this.state.selected.isEmpty())
			text.append(this.state.empty == null ? Component.empty() : this.state.empty);
		else {
			for(int i = 0; i < this.state.selected.size(); i++) {
				if(i > 0)
					text.append(", ");
				text.append(this.state.name.apply(this.state.selected.get(i)));
			}
		}
		this.setMessage(text);
	}
	
	/** The values shown while open: those whose name contains the search. */
	List<T> visibleValues() {
		if(this.search.isEmpty())
			return this.state.values;
		List<T> result = new ObjectArrayList<>();
		for(T value : this.state.values)
			if(this.state.name.apply(value).getString().toLowerCase(Locale.ROOT).contains(this.search))
				result.add(value);
		return result;
	}
	
	/** The top of the open list: below the button, or above it where the screen ends too soon below. */
	int listTop() {
		int rows = Math.min(ROWS, this.visibleValues().size());
		int below = this.getY() + this.height;
		return below + rows * this.height > Minecraft.getInstance().getWindow().getGuiScaledHeight() ? this.getY() - rows * this.height : below;
	}
	
	@Override
	public void onPress() {
		this.open = !this.open;
		this.search = "";
		this.scroll = 0;
	}
	
	@Override
	public boolean isMouseOver(double mouseX, double mouseY) {
		if(super.isMouseOver(mouseX, mouseY))
			return true;
		return this.open && this.visible && mouseX >= this.getX() && mouseX < this.getX() + this.width && mouseY >= this.listTop() && mouseY < this.listTop() + this.height * Math.min(ROWS, this.visibleValues().size());
	}
	
	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		if(this.open && this.visible && button == 0 && !super.isMouseOver(mouseX, mouseY)) {
			if(!this.isMouseOver(mouseX, mouseY)) {
				this.open = false;
				return false;
			}
			int index = (int) ((mouseY - this.listTop()) / this.height) + this.scroll;
			List<T> values = this.visibleValues();
			if(index >= 0 && index < values.size()) {
				T value = values.get(index);
				this.state.setSelected(value, !this.state.selected.contains(value));
				if(!this.state.multiSelection)
					this.open = false;
			}
			return true;
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}
	
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if(!this.open || !this.isMouseOver(mouseX, mouseY))
			return false;
		this.scroll = Math.max(0, Math.min(this.visibleValues().size() - ROWS, this.scroll - (int) Math.signum(scrollY)));
		return true;
	}
	
	@Override
	public boolean charTyped(char codePoint, int modifiers) {
		if(!this.open || !this.state.searchable)
			return false;
		this.search += Character.toLowerCase(codePoint);
		this.scroll = 0;
		return true;
	}
	
	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if(this.open && this.state.searchable && keyCode == GLFW.GLFW_KEY_BACKSPACE && !this.search.isEmpty()) {
			this.search = this.search.substring(0, this.search.length() - 1);
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}
	
	@Override
	public void renderWidget(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
		super.renderWidget(gfx, mouseX, mouseY, partialTick);
		if(!this.open)
			return;
		Font font = Minecraft.getInstance().font;
		List<T> values = this.visibleValues();
		gfx.pose().pushPose();
		gfx.pose().translate(0, 0, 300);
		int y = this.listTop();
		if(!this.search.isEmpty())
			gfx.drawString(font, this.search, this.getX() + this.width + 2, this.getY() + 2, 0xFFFFFF00);
		for(int i = this.scroll; i < Math.min(values.size(), this.scroll + ROWS); i++) {
			T value = values.get(i);
			boolean picked = this.state.selected.contains(value);
			BasePregenScreen.drawColorRegion(gfx.pose(), this.getX(), y, this.getX() + this.width, y + this.height, picked ? 0xE0305030 : 0xE0101010);
			gfx.drawString(font, this.state.name.apply(value), this.getX() + 3, y + (this.height - 8) / 2, picked ? 0xFF55FF55 : 0xFFFFFFFF);
			y += this.height;
		}
		gfx.pose().popPose();
	}
	
	/**
	 * The values, which of them are picked, and the labels. Setters return the state so they can be
	 * chained.
	 */
	public static class DropDownState<T> {
		Function<T, Component> name;
		List<T> values;
		List<T> selected = new ObjectArrayList<>();
		Component empty;
		Component prefix;
		Consumer<DropDownState<T>> listener;
		boolean multiSelection;
		boolean searchable = true;
		DropDownMenu<T> owner;
		
		public DropDownState(Function<T, Component> name, List<T> values) {
			this.name = name;
			this.values = values;
		}
		
		public DropDownState<T> withEmpty(Component empty) {
			this.empty = empty;
			return this;
		}
		
		public DropDownState<T> withPrefix(Component prefix) {
			this.prefix = prefix;
			return this;
		}
		
		/** Told after every change of the picked values. */
		public DropDownState<T> withListener(Consumer<DropDownState<T>> listener) {
			this.listener = listener;
			return this;
		}
		
		public DropDownState<T> setMultiSelection(boolean value) {
			this.multiSelection = value;
			return this;
		}
		
		public DropDownState<T> setSearchable(boolean value) {
			this.searchable = value;
			return this;
		}
		
		public List<T> getSelected() {
			return this.selected;
		}
		
		public boolean isEmpty() {
			return this.selected.isEmpty();
		}
		
		/** Picks or drops a value; without multi selection a pick replaces the one before. */
		public void setSelected(T value, boolean picked) {
			if(picked) {
				if(!this.multiSelection)
					this.selected.clear();
				if(!this.selected.contains(value))
					this.selected.add(value);
			}
			else
				this.selected.remove(value);
			this.changed();
		}
		
		/** New values; picked values stay, also one that the values do not offer yet (a player whose trail is still asked for). */
		public void setValues(List<T> values) {
			this.values = values;
			if(this.owner != null)
				this.owner.updateText();
		}
		
		public void reset() {
			this.selected.clear();
			this.changed();
		}
		
		void changed() {
			if(this.owner != null)
				this.owner.updateText();
			if(this.listener != null)
				this.listener.accept(this);
		}
		
		public DropDownMenu<T> getOwner() {
			return this.owner;
		}
	}
}
