package velrifen.base.impl.gui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.util.text.ITextComponent;

import velrifen.base.api.Align;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.gui.base.AbstractScrollList;

/**
 * List picker: result gets the chosen id on Pick or a double click, or null on Cancel or close;
 * the parent screen is then shown again.
 */
public class SelectorScreen<T> extends BasePregenScreen
{
	GuiScreen parent;
	
	Consumer<T> result;
	List<T> ids;
	T current;
	Function<T, ITextComponent> displayFunction;
	
	SelectionList selections;
	
	public SelectorScreen(GuiScreen parent, List<T> ids, T currentId, Function<T, ITextComponent> transformer, Consumer<T> result)
	{
		this.parent = parent;
		this.ids = ids;
		this.current = currentId;
		this.displayFunction = transformer;
		this.result = result;
	}
	
	@Override
	public void func_73866_w_() 
	{
		super.func_73866_w_();
		
		this.selections = new SelectionList();
        
        for(T id : this.ids)
        {
        	this.selections.add(new SelectionEntry(id, this.displayFunction.apply(id)));
        }
        
        this.selections.setRenderSelection(true);
        // If currentId is null or not among ids, nothing starts selected and Pick reports null.
        this.selections.select(this.current);
        
        this.addWidget(this.selections);

        this.button(-86, -30, 80, 20, Align.CENTER, Align.END, TextUtil.translate("gui.chunk_pregen.selector_screen.pick"), this::pick);
        this.button(5, -30, 80, 20, Align.CENTER, Align.END, TextUtil.translate("gui.chunk_pregen.selector_screen.cancel"), (b) -> this.onClose());
	}
	
	private void pick(GuiButton b)
	{
		SelectionEntry entry = this.selections.getSelected();
		this.result.accept(entry == null ? null : entry.id);
		this.field_146297_k.func_147108_a(this.parent);
	}
	
	/**
	 * Counts screen ticks; SelectionEntry times double clicks against it.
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
		// Closing reports null, so callers must handle a null result.
		this.result.accept(null);
		this.field_146297_k.func_147108_a(this.parent);
	}
	
	
	private class SelectionList extends AbstractScrollList<SelectionEntry>
	{
		public SelectionList()
		{
			super(SelectorScreen.this.field_146294_l, SelectorScreen.this.field_146295_m, 50, SelectorScreen.this.field_146295_m - 36, 24);
		}
		
		public void add(SelectionEntry entry)
		{
			this.addEntry(entry);
        }
		
        public void select(T id)
        {
        	for(SelectionEntry entry : this.children())
        	{	
        		if(entry.id.equals(id))
        		{
        			this.setSelected(entry);
        			return;
        		}
        	}
        	this.setSelected(null);
        }
	}
	
	public class SelectionEntry extends AbstractScrollList.Entry<SelectionEntry>
	{
		T id;
		ITextComponent name;
		long lastClick = -1l;
		
		public SelectionEntry(T id, ITextComponent name)
		{
			this.id = id;
			this.name = name;
		}
		
		@Override
		public void render(int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks)
		{
			Minecraft.func_71410_x().field_71466_p.func_78276_b(this.name.func_150254_d(), left, (top + height / 2) - 5, SelectorScreen.this.selections.getSelected() == this ? 0xFFBBC232 : 0xFFFFFFFF);
		}
		
		@Override
		public boolean mouseClick(double x, double y, int button)
		{
        	if(SelectorScreen.this.selections.getSelected() == this)
        	{
        		// A second click on the selected entry within 5 ticks picks it. Example: first
        		// click at tick 40, second at 44 picks; at 46 the timing restarts.
        		if(this.lastClick >= 0 && SelectorScreen.this.tick - this.lastClick <= 5l)
            	{
                	SelectorScreen.this.pick(null);
                	return true;
            	}
            	this.lastClick = SelectorScreen.this.tick;
        	}
        	else
        	{
        		// A first click on an unselected entry only selects it and starts its double-click
        		// timing.
        		this.lastClick = SelectorScreen.this.tick;
        	}
        	SelectorScreen.this.selections.select(this.id);
    		// Keeps current in step with the selection, so it is reselected when the list is
    		// rebuilt on resize.
    		SelectorScreen.this.current = this.id;
            return true;
		}
	}
}
