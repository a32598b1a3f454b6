/*
 * Shows, as a searchable and sortable grid, how many types of one kind (tiles, entities or blocks)
 * exist in a chosen dimension, and lets the player delete a type. The mode given at construction
 * picks the header, the row height and what the server is asked for. A TypePacket.Request for the
 * current mode and dimension is sent on construction, on dimension change and every 80 ticks. The
 * reply arrives through acceptWorldData, which wraps each entry in a TypeEntry, sorts with the
 * current sorter and replaces the list.
 */
package velrifen.client.gui;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.CycleButton;
import velrifen.base.impl.comp.PregenCheckBox;
import velrifen.base.impl.comp.PregenList;
import velrifen.base.impl.comp.PregenText;
import velrifen.client.helpers.IWorldAcceptor;
import velrifen.common.networking.packets.TypePacket;
import velrifen.common.tracker.types.BlockEntry;
import velrifen.common.tracker.types.EntityEntry;
import velrifen.common.tracker.types.IWorldEntry;
import velrifen.common.tracker.types.TileEntry;

@SuppressWarnings("unchecked")
public class DimensionScreen extends BasePregenScreen implements IWorldAcceptor {

	private static final Component
			TOOLTIP_LAG =  TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.tooltip.no_lag", ChatFormatting.RED),
			TOOLTIP_RNG =  TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.tooltip.rng_tick", ChatFormatting.RED),
			TOOLTIP_DELETE = TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.tooltip.delete", ChatFormatting.DARK_AQUA),
			SANITY_CHECK_HEADER = TextUtil.translateStyled("gui.chunk_pregen.check_screen.header", ChatFormatting.BOLD, ChatFormatting.RED);
	/**
	 * Indexed by mode, so mode must be 0 to 3 or the constructor's lookup throws.
	 */
	private static final String[] HEADERS ={
				"gui.chunk_pregen.dimension_screen.header.tiles",
				"gui.chunk_pregen.dimension_screen.header.entities",
				"gui.chunk_pregen.unused_constructor",
				"gui.chunk_pregen.menu.blocks"
	};
	
	/**
	 * Sent with every request and delete action; mode 1 makes rows 10 pixels shorter.
	 */
	int mode;
	Screen parent;
	boolean refresh = true;
	/**
	 * One display entity per type, shared by every TypeEntry, so the periodic refresh reuses
	 * entities instead of creating new ones.
	 */
	Map<EntityType<?>,Entity> entityCache = new Object2ObjectOpenHashMap<>();
	PregenList.ListState<TypeEntry> elements = new PregenList.ListState<>(32,new TypeEntry[0]).setTopPadding(65).setBottomPadding(45).setRowWidth(330).setItemWidth(55);
	/**
	 * Values 0, 1 and 2 pick count, path and full id order in getSorter.
	 */
	CycleButton.CycleState<Integer> sorter = new CycleButton.CycleState<>(0,this::getSorterName,0,1,2);
	CycleButton.CycleState<ResourceKey<Level>> dimensions = new CycleButton.CycleState<>(defaultDimension(),TextUtil::dimension,dimensions());
	PregenText.TextState search = new PregenText.TextState("","Search").setCallback(elements::search);

	/**
	 * Row height is 65 with mods shown and 55 without, minus 10 in mode 1, giving 55 or 45 there;
	 * init runs again to lay the widgets out anew.
	 */
	PregenCheckBox.CheckboxState
		showMods = new PregenCheckBox.CheckboxState(true,true,TextUtil.translate("gui.chunk_pregen.retrogen_selector.show_mods")).withStateListener(T->{elements.setItemHeight((T?65:55) -(this.mode == 1?10:0)); init();}),
		showFrame = new PregenCheckBox.CheckboxState(true,false,TextUtil.translate("gui.chunk_pregen.retrogen_selector.show_frame")).withStateListener(elements::setFrame);

	Component header;

	public DimensionScreen(int mode,Screen parent) {
		super(TextUtil.guiConstructor());
		this.mode = mode;
		this.parent = parent;
		updateDimension();
		// Matches showMods starting checked.
		elements.setItemHeight(65-(mode == 1?10:0));
		header = TextUtil.translate(HEADERS[mode]);
	}

	
	@Override
	protected void init() {
		super.init();
		list(elements);
		text(-96,43,188,14,Align.CENTER,Align.START,search);
		// Re-sorts the rows in place; does nothing while the list state has no owner.
		cycleButton(-97,24,94,16,Align.CENTER,Align.START,sorter,T->{
			if(elements.getOwner() == null) return;
			elements.sort(getSorter(T.getValue()));
		}).setTooltip(TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.sort", ChatFormatting.GOLD));
		// Asks the server again; the old rows stay until acceptWorldData replaces them.
		cycleButton(-1,24,94,16,Align.CENTER,Align.START,dimensions,T->updateDimension())
			.withSelectScreen()
			.setTooltip(this::getDimensionTooltip);
		checkbox(96,25,14,14,Align.CENTER,Align.START,showFrame);
		checkbox(96,43,14,14,Align.CENTER,Align.START,showMods);
		button(-60,-28,120,20,Align.CENTER,Align.END,TextUtil.translate("gui.chunk_pregen.retrogen_selector.back"),T->onClose());
	}
	
	@Override
	public void tick()
	{
		super.tick();
		// Refreshes every 80 ticks unless Shift is held; Shift is also what turns a row click into
		// a delete request.
		if(tick % 80 == 0)
			if(!Screen.hasShiftDown())
				updateDimension();
	}
	
	@Override
	public void onClose() {
		setScreen(parent);
	}
	
	public void updateDimension() {
		sendToServer(new TypePacket.Request(mode,dimensions.getValue()));
	}

	@Override
	public void renderFront(GuiGraphics matrix, int mouseX, int mouseY, float partialTicks) {
		
		drawUnalignedText(matrix,header, centerX, 10, Align.CENTER,-1);
		
	}

	@Override
	public void acceptWorldData(int index, List<IWorldEntry> data) {
		// Needs a loaded client level for its registries; index is handed to each row, where it
		// picks the tooltip type and the ticking label.
		RegistryAccess access = minecraft.level.registryAccess();
		List<TypeEntry> types = new ObjectArrayList<>();
		for(IWorldEntry entry : data) {
			types.add(new TypeEntry(entry,access,index));
		}
		// Sorting before replace keeps the chosen order after each refresh.
		types.sort(getSorter(sorter.getValue()));
		elements.replace(types);
	}
	
	private Component getSorterName(int mode) {
		return switch (mode) {
		case 0:
			yield TextUtil.translate("gui.chunk_pregen.dimension_screen.sort.count");
		case 1:
			yield TextUtil.translate("gui.chunk_pregen.dimension_screen.sort.name");
		default:
			yield TextUtil.translate("gui.chunk_pregen.dimension_screen.sort.mod");
		};
	}

	private Component getDimensionTooltip(CycleButton<ResourceKey<Level>> button) {
		MutableComponent base = TextUtil.empty();
		base.append(TextUtil.translateStyled("gui.chunk_pregen.taskgenerator.tooltip.dimension", ChatFormatting.GOLD));

		base.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.mod",TextUtil.getModName(button.getValue().location().getNamespace())).withStyle(ChatFormatting.GRAY));


		return base;
	}
	
	private Comparator<TypeEntry> getSorter(int mode){
		// Mode 0 puts the highest count first. Mode 1 compares only the path, so same-named types
		// from different mods tie. Other modes use ResourceLocation's natural order.
		return switch (mode) {
		case 0:
			yield Comparator.comparingInt(TypeEntry::getCount).reversed();
		case 1:
			yield Comparator.comparing(TypeEntry::getId,Comparator.comparing(ResourceLocation::getPath));
		default:
			yield Comparator.comparing(TypeEntry::getId);
		};
	}
	
	/**
	 * Reached through entityCache.computeIfAbsent, so it runs once per entity type.
	 */
	private static Entity create(EntityType<?> type) {
		Entity entity = type.create(Minecraft.getInstance().level);
		// Item entities get a stack so they render as something visible
		if(entity instanceof ItemEntity item) {
			item.setItem(new ItemStack(Items.DIAMOND));
		}
		return entity;
	}
	
	/**
	 * One grid cell; its name, count and tooltip texts are built once in the constructor, and
	 * render and provideTooltips only reuse them.
	 */
	public class TypeEntry extends PregenList.ListEntry<TypeEntry>{

		IWorldEntry entry;
		int index;
		ResourceLocation id;
		Entity entity;
		boolean hovered = false;
		Component
				name,
				mod,
				found,
				ticking,
				tooltipName,
				tooltipMod,
				tooltipFound;
		
		public TypeEntry(IWorldEntry entry,RegistryAccess access,int index) {
			this.entry = entry;
			this.index = index;
			name = entry.getName(access).plainCopy().withStyle(ChatFormatting.GOLD);
			id = entry.getKey(access);
			mod = TextUtil.getModName(id.getNamespace()).plainCopy().withStyle(ChatFormatting.GRAY,ChatFormatting.ITALIC);
			found = TextUtil.literal(NUMBERS.format(entry.getCount()));
			// Index 0 labels ticking rows as ticking, any other index as random ticking.
			ticking = TextUtil.translateStyled(index == 0 ? "gui.chunk_pregen.dimension_screen.ticking" : "gui.chunk_pregen.dimension_screen.rng_tick",ChatFormatting.GRAY);
			
			tooltipName = TextUtil.translate(getTranslationKey(index),entry.getName(access)).withStyle(ChatFormatting.GOLD);
			tooltipMod = TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.mod",TextUtil.getModName(id.getNamespace())).withStyle(ChatFormatting.GRAY);
			tooltipFound = TextUtil.translate("gui.chunk_pregen.dimension_screen.tooltip.found",NUMBERS.format(entry.getCount()));
			
			if(entry instanceof EntityEntry ee) {
				// Only entity entries get a display entity; the rest keep null, and render skips
				// that drawing.
				entity = entityCache.computeIfAbsent(ee.getEntity(),DimensionScreen::create);
			}		
		}

		public int getCount() {
			return entry.getCount();
		}

		public ResourceLocation getId() {
			return id;
		}
		
		@Override
		public boolean mouseClicked(double mouseX, double mouseY, int button) {
			
			// Shift-click on a deletable row opens a confirmation with the count and name.
			// Confirming sends the delete for the current mode and dimension, and either answer
			// returns to this screen. The click is consumed, so super is not called.
			if(Screen.hasShiftDown() && entry.canDelete(false)) {
				setScreen(createChoice(SANITY_CHECK_HEADER, TextUtil.translate("gui.chunk_pregen.check_screen.body", NUMBERS.format(entry.getCount()),name).withStyle(ChatFormatting.GRAY), T->{
					if(T) sendToServer(new TypePacket.DeleteAction(mode, dimensions.getValue(), entry));
					setScreen(DimensionScreen.this);
				}));
				return true;
			}
			
			return super.mouseClicked(mouseX, mouseY, button);
		}

		@Override
		protected boolean containsSearch(String searchString) {
			// The path is split on space, underscore and hyphen, and each piece is matched by
			// prefix.
			for(String m : id.getPath().split("[ _-]")) {
				if(m.startsWith(searchString)) return true;
			}
			return false;
		}
		
		/**
		 * Returns null for entity entries, so render draws no item icon for them.
		 */
		private Block getBlock() {
			if(entry instanceof TileEntry e) {
				return e.getType();
			} else if(entry instanceof BlockEntry e) {
				return e.getType();
			}
			return null;
		}
		
		/**
		 * Index 2 has no type key of its own and falls to the default.
		 */
		private String getTranslationKey(int index) {
			return switch(index) {
			case 0:
				yield "gui.chunk_pregen.dimension_screen.tooltip.type.tile";
			case 1:
				yield "gui.chunk_pregen.dimension_screen.tooltip.type.entity";
			case 3:
				yield "gui.chunk_pregen.dimension_screen.tooltip.type.block";
			default:
				yield "gui.chunk_pregen.unused_constructor"; 
			};
		}
		
		public boolean isRandomTicking() {
			return (entry instanceof BlockEntry be && be.isTicking());
		}
		@Override
		public void provideTooltips(Consumer<Component> tooltips) {
			super.provideTooltips(tooltips);
			if(hovered) {
				tooltips.accept(tooltipName);
				tooltips.accept(tooltipMod);
				tooltips.accept(tooltipFound);
				// Non-ticking tile entries get the no-lag note; otherwise random-ticking block
				// entries get the random-tick note.
				if(entry instanceof TileEntry te && !te.isTicking())tooltips.accept(TOOLTIP_LAG);
				else if(isRandomTicking()) tooltips.accept(TOOLTIP_RNG);
				if(entry.canDelete(false)) tooltips.accept(TOOLTIP_DELETE);
				hovered = false;
			}
		}

		@Override
		public void render(GuiGraphics poseStack, int x, int top, int left, int width, int height, int mouseX, int mouseY,boolean selected, float partialTicks) {
			// True only when the cursor lies inside the cell's bounds and isVisible also accepts
			// it.
			hovered = mouseX >= left && mouseX < left+width && mouseY >= top && mouseY < top + height && isVisible(mouseX,mouseY);
			Block b = getBlock();
			if(b != null) {
				// Both icon kinds are clipped to a 20 by 20 box centred at the top of the cell.
				pushScissors(left + width/2 - 10,top, 20, 20);
				poseStack.renderItem(new ItemStack(b), left + width/2 - 9, top);
				popScissors();
			}
			
			if(entity != null) {
				// Taller entities are drawn smaller, at scale 11.2 / ((height - 1) * 0.7 + 1).
				// Height 1 gives 11.2, and height 1.8 gives 11.2 / 1.56 ≈ 7.18.
				float f = entity.getBbHeight();
				f = (f - 1) * 0.7F + 1;
				f = 1 * (11.2F/f);
						
				// Depth testing is on only while the entity is drawn and is switched off after.
				RenderSystem.enableDepthTest();
				pushScissors(left + width/2 - 10,top, 20, 20);
				renderEntityInGui(entity,poseStack,left + width/2 - 9,top-3,f,0);
				popScissors();
				RenderSystem.disableDepthTest();
			}
			
			// Text starts below the icon and each line advances one line height plus 1; the mod
			// line appears only while showMods is checked.
			int y=top+font.lineHeight+13;
			drawUnalignedScrollText(poseStack,name,left+2,y,width-4,font.lineHeight+1,Align.CENTER,-1,id.getPath().hashCode());
			if(showMods.isChecked()) {
				y+=font.lineHeight+1;
				drawUnalignedScrollText(poseStack,mod,left+2,y,width-4,font.lineHeight+1,Align.CENTER,-1,id.getNamespace().hashCode());
			}
			
			y+=font.lineHeight+1;
			drawUnalignedScrollText(poseStack,found,left+2,y,width-4,font.lineHeight+1,Align.CENTER,-1,id.hashCode());
			y+=font.lineHeight+1;
			// The ticking label is drawn only for ticking tile entries and random-ticking block
			// entries.
			if((entry instanceof TileEntry te && te.isTicking()) || isRandomTicking())drawUnalignedScrollText(poseStack,ticking,left+2,y,width-4,font.lineHeight+1,Align.CENTER,-1,id.hashCode());
		}
		
	}
}
