/*
 * Provides a generic picker screen. It lists every id through the display function, preselects the
 * current one, and reports the outcome through the result consumer before returning to the parent
 * screen. Pick reports the selected id, or null when nothing is selected, while cancel and closing
 * always report null. A tick counter lets a second click on the already selected entry within five
 * ticks pick it at once.
 */
package velrifen.base.impl;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import carbonconfiglib.gui.base.helpers.Align;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.comp.PregenList;

public class SelectorScreen<T> extends BasePregenScreen
{
	Screen parent;
	
	Consumer<T> result;
	List<T> ids;
	T current;
	Function<T, Component> displayFunction;
	
	SelectionList selections;
	
	public SelectorScreen(Screen parent, List<T> ids, T currentId, Function<T, Component> transformer, Consumer<T> result)
	{
		super(TextUtil.guiConstructor());
		this.parent = parent;
		this.ids = ids;
		this.current = currentId;
		this.displayFunction = transformer;
		this.result = result;
	}
	
	@Override
	public void init() 
	{
		super.init();
		
		// The list is rebuilt on every init, and current is updated by clicks, so a rebuild keeps
		// the user's latest choice selected.
		this.selections = new SelectionList();
        
        for(T id : this.ids)
        {
        	this.selections.add(new SelectionEntry(id, this.displayFunction.apply(id)));
        }
        
        this.selections.select(this.current);
        
        this.addRenderableWidget(this.selections);

        // Offsets are relative to the bottom centre: Pick spans -86 to -6 and Cancel spans 5 to
        // 85, which leaves an 11 pixel gap between them.
        this.button(-86, -30, 80, 20, Align.CENTER, Align.END, TextUtil.translate("gui.chunk_pregen.selector_screen.pick"), this::pick);
        this.button(5, -30, 80, 20, Align.CENTER, Align.END, TextUtil.translate("gui.chunk_pregen.selector_screen.cancel"), (b) -> this.onClose());
	}
	
	private void pick(Button b)
	{
		SelectionEntry entry = this.selections.getSelected();
		this.result.accept(entry == null ? null : entry.id);
		this.minecraft.setScreen(this.parent);
	}
	
	/**
	 * Counts screen ticks since creation; each entry compares its last click against this to
	 * detect double clicks.
	 */
	long tick = 0;
	
	@Override
	public void tick()
	{
		super.tick();
		
		++this.tick;
	}
	
	@Override
	public void onClose() 
	{
		this.result.accept(null);
		this.minecraft.setScreen(this.parent);
	}
	
	
	private class SelectionList extends PregenList<SelectionEntry>
	{
		public SelectionList()
		{
			super(SelectorScreen.this, new PregenList.ListState<SelectionEntry>().setSelectable(true));
		}
		
		public void add(SelectionEntry entry)
		{
			this.addEntry(entry);
        }
		
        public void select(T id)
        {
        	for(SelectionEntry entry : this.children())
        	{	
        		// equals is called on each listed id, so the list must hold no null ids. An id
        		// that matches nothing clears the selection.
        		if(entry.id.equals(id))
        		{
        			this.setSelected(entry);
        			return;
        		}
        	}
        	this.setSelected(null);
        }
	}
	
	public class SelectionEntry extends PregenList.ListEntry<SelectionEntry>
	{
		T id;
		Component name;
		/**
		 * -1 marks that there was no earlier click, so a first click can never count as a double
		 * click.
		 */
		long lastClick = -1l;
		
		public SelectionEntry(T id, Component name)
		{
			this.id = id;
			this.name = name;
		}
		
		@Override
		public void render(GuiGraphics graphics, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks)
		{
			// The text is drawn 5 pixels above the row's middle, so top 20 with height 24 gives y
			// 27. The selected entry uses the highlight colour and all other entries are white.
			graphics.drawString(SelectorScreen.this.font, this.name, left, (top + height / 2) - 5, SelectorScreen.this.selections.getSelected() == this ? 0xFFBBC232 : 0xFFFFFFFF);
		}
		
		@Override
		public boolean mouseClicked(double x, double y, int button)
		{
        	if(SelectorScreen.this.selections.getSelected() == this)
        	{
        		// Example: a click at tick 10 on an unselected entry stores 10 and selects it. A
        		// click at tick 14 gives 4, which is within 5, so it picks. A click at tick 16
        		// instead gives 6 and only restarts the timer.
        		if(this.lastClick >= 0 && SelectorScreen.this.tick - this.lastClick <= 5l)
            	{
                	// pick never reads its button argument, so passing null is enough.
                	SelectorScreen.this.pick(null);
                	return true;
            	}
            	this.lastClick = SelectorScreen.this.tick;
        	}
        	else
        	{
        		this.lastClick = SelectorScreen.this.tick;
        	}
        	SelectorScreen.this.selections.select(this.id);
    		SelectorScreen.this.current = this.id;
            return true;
		}
		
		@Override
		protected boolean containsSearch(String search)
		{
			// Search never matches these entries.
			return false;
		}
	}
}
