/*
 * Lists the chunks of one chosen dimension as an expandable tree, built from chunk data that
 * arrives through the IChunkAcceptor callbacks. Construction and every dimension change send a
 * request packet for the selected dimension. acceptChunkData rebuilds the whole tree, while
 * acceptUpdateData swaps one chunk's root node in place and re-sorts. Each root holds up to four
 * category nodes (tiles, entities, biomes, blocks), each with one leaf per tracked entry. The
 * sort, filter, search and checkbox states are fields that the nodes read during rendering and
 * searching, and teleport and removal go to the server as packets.
 */
package velrifen.client.gui;

import carbonconfiglib.gui.base.helpers.Align;

import com.ibm.icu.text.DecimalFormat;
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
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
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
import velrifen.base.impl.comp.PregenButton;
import velrifen.base.impl.comp.PregenCheckBox;
import velrifen.base.impl.comp.PregenText;
import velrifen.base.impl.comp.PregenTreeList;
import velrifen.client.helpers.IChunkAcceptor;
import velrifen.common.networking.packets.ChunkPacket;
import velrifen.common.tracker.ChunkEntry;
import velrifen.common.tracker.types.BlockEntry;
import velrifen.common.tracker.types.EntityEntry;
import velrifen.common.tracker.types.IWorldEntry;
import velrifen.common.tracker.types.TileEntry;

public class ChunkScreen extends BasePregenScreen implements IChunkAcceptor
{
	/**
	 * Extra tooltip lines: the first for tile entries that do not tick, the second for
	 * random-ticking blocks, and the third for entries that report they can be deleted.
	 */
	private static final Component TOOLTIP_LAG = TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.tooltip.no_lag", ChatFormatting.RED);
	private static final Component TOOLTIP_RNG = TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.tooltip.rng_tick", ChatFormatting.RED);
	private static final Component TOOLTIP_DELETE = TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.tooltip.delete", ChatFormatting.DARK_AQUA);
	private static final Component SANITY_CHECK_HEADER = TextUtil.translateStyled("gui.chunk_pregen.check_screen.header", ChatFormatting.BOLD,ChatFormatting.RED);
	/**
	 * Groups digits in threes, so 1234567 is shown as 1,234,567 using the locale's grouping
	 * separator.
	 */
	private static final DecimalFormat FORMATTER = new DecimalFormat("###,###");
	/**
	 * Indexed by category index 0 to 3, the same index passed to ChunkEntry.get in createNode;
	 * index 2 is the biome category.
	 */
	private static final String[] NAMES = {
			"gui.chunk_pregen.chunk_screen.types.tiles",
			"gui.chunk_pregen.chunk_screen.types.entities",
			"gui.chunk_pregen.chunk_screen.types.biomes",
			"gui.chunk_pregen.chunk_screen.types.blocks"
	};



	/**
	 * Screen that onClose returns to.
	 */
	Screen parent;

	/**
	 * Holds one client-side Entity per EntityType, created on first use by create and shared by
	 * every EntryNode of that type for icon rendering; it lives as long as this screen.
	 */
	Map<EntityType<?>, Entity> entityCache = new Object2ObjectOpenHashMap<>();

	/**
	 * Shared tree state. Its node list is replaced by acceptChunkData, edited in place by
	 * acceptUpdateData and re-sorted when the sort mode changes.
	 */
	PregenTreeList.TreeState<ChunkNode> elements = new PregenTreeList.TreeState<ChunkNode>(48).setRowWidth(330).setTopPadding(65).setBottomPadding(35);
	/**
	 * The selected dimension decides which incoming data is accepted and is sent with every
	 * request, teleport and removal packet.
	 */
	CycleButton.CycleState<ResourceKey<Level>> dimensions = new CycleButton.CycleState<>(Level.OVERWORLD, TextUtil::dimension, dimensions());
	/**
	 * Sort modes: 0 is distance, 1 is tile count and 2 is entity count, matching getSorterName and
	 * getEntrySorter.
	 */
	CycleButton.CycleState<Integer> sorter = new CycleButton.CycleState<>(0, this::getSorterName, new Integer[]{0, 1, 2});
	/**
	 * Filter modes: 0 matches all categories, and 1 to 4 select category index 0 to 3 in
	 * containsString.
	 */
	CycleButton.CycleState<Integer> filterType = new CycleButton.CycleState<>(0, this::getFilterType, new Integer[]{0, 1, 2, 3, 4});

	PregenText.TextState search = new PregenText.TextState("","Search").setCallback(elements::search);

	PregenCheckBox.CheckboxState showMods = new PregenCheckBox.CheckboxState(true, true, TextUtil.translate("gui.chunk_pregen.retrogen_selector.show_mods"));

	/**
	 * showFrame pushes its state to the tree through a listener. showMods has no listener because
	 * BiomeNode and EntryNode read it on every render and height query.
	 */
	PregenCheckBox.CheckboxState showFrame = new PregenCheckBox.CheckboxState(true, false, TextUtil.translate("gui.chunk_pregen.retrogen_selector.show_frame")).withStateListener(elements::setFrame);

	Component header = TextUtil.translate("gui.chunk_pregen.chunk_screen.header");

	/**
	 * The request sent here asks for the initial Overworld data; the answer comes back later
	 * through acceptChunkData.
	 */
	public ChunkScreen(Screen parent) {
		super(TextUtil.guiConstructor());
		this.parent = parent;
		updateDimension();
	}

	@Override
	protected void init() {
		super.init();

		tree(elements);

		text(-96, 44, 92, 14, Align.CENTER, Align.START, search);

		cycleButton(-1, 43, 94, 16, Align.CENTER, Align.START, filterType, T -> elements.updateSearch()).setTooltip(TextUtil.translateStyled("gui.chunk_pregen.chunk_screen.search_target"));

		cycleButton(-97, 24, 94, 16, Align.CENTER, Align.START, sorter, T -> elements.sort(getNodeSorter(T.getValue()))).setTooltip(TextUtil.translateStyled("gui.chunk_pregen.dimension_screen.sort", ChatFormatting.GOLD));

		cycleButton(-1, 24, 94, 16, Align.CENTER, Align.START, dimensions, T -> {
			updateDimension();
		}).withSelectScreen().setTooltip(this::getDimensionTooltip);

		checkbox(96, 25, 14, 14, Align.CENTER, Align.START, showFrame);

		checkbox(96, 43, 14, 14, Align.CENTER, Align.START, showMods);

		button(-60,-28,120,20, Align.CENTER, Align.END, TextUtil.translate("gui.chunk_pregen.retrogen_selector.back"), T -> onClose());
	}

	/**
	 * Two tooltip lines: a gold heading, then the mod name derived from the namespace of the
	 * selected dimension's key.
	 */
	private Component getDimensionTooltip(final CycleButton<ResourceKey<Level>> button)
	{
		MutableComponent base = TextUtil.empty();
		base.append(TextUtil.translateStyled("gui.chunk_pregen.taskgenerator.tooltip.dimension", ChatFormatting.GOLD)).append("\n");
		base.append(TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.mod", TextUtil.getModName(button.getValue().location().getNamespace())).withStyle(ChatFormatting.GRAY));
		return base;
	}

	/**
	 * Label for each filter mode; filterType only offers 0 to 4, so the default branch is not
	 * reached from the button.
	 */
	private Component getFilterType(final int value)
	{
		return switch (value)
		{
			case 0 -> TextUtil.translate("gui.chunk_pregen.chunk_screen.types.all");
			case 1 -> TextUtil.translate("gui.chunk_pregen.chunk_screen.types.tiles");
			case 2 -> TextUtil.translate("gui.chunk_pregen.chunk_screen.types.entities");
			case 3 -> TextUtil.translate("gui.chunk_pregen.chunk_screen.types.biomes");
			case 4 -> TextUtil.translate("gui.chunk_pregen.chunk_screen.types.blocks");
			default -> TextUtil.guiConstructor();
		};
	}

	@Override
	public void onClose() {
		setScreen(parent);
	}

	public void updateDimension() {
		sendToServer(new ChunkPacket.Request(dimensions.getValue()));
	}

	@Override
	public void renderFront(final GuiGraphics matrix, final int mouseX, final int mouseY, final float partialTicks) {
		drawUnalignedText(matrix, header, centerX, 10, Align.CENTER, -1);
	}

	@Override
	public void acceptUpdateData(final ResourceKey<Level> level, final ChunkEntry chunk) {
		if (!dimensions.getValue().equals(level)) return;
		final List<ChunkNode> owner = elements.getNodes();
		final long pos = chunk.getPos();
		int index = -1;
		// Linear scan comparing packed chunk positions, and only RootNode entries are considered.
		for (int i = 0,m = owner.size();i<m;i++)
		{
			ChunkNode node = owner.get(i);
			if (node instanceof RootNode && ((RootNode) node).getEntry().getPos() == pos) {
				index = i;
				break;
			}
		}
		// A chunk that is not already in the list is dropped, not appended.
		if (index == -1) return;
		// Registry access comes from the client level and is needed to resolve entry names and
		// keys.
		final RegistryAccess access = getMinecraft().level.registryAccess();
		owner.set(index, createNode(chunk, access));
		elements.sort(getNodeSorter(sorter.getValue()));
	}

	@Override
	public void acceptChunkData(final ResourceKey<Level> level, final List<ChunkEntry> entries)
	{
		if (!dimensions.getValue().equals(level)) return;
		final List<ChunkNode> root = new ObjectArrayList<>();
		final RegistryAccess access = getMinecraft().level.registryAccess();
		for (final ChunkEntry chunk : entries)
			root.add(createNode(chunk, access));
		root.sort(getNodeSorter(sorter.getValue()));
		elements.replaceNodes(root);
	}

	/**
	 * Builds one root node with a category child for each non-empty category among the four. A
	 * chunk with no entries at all yields a root with no children.
	 */
	private RootNode createNode(final ChunkEntry chunk, final RegistryAccess access)
	{
		final RootNode node = new RootNode(chunk);
		for (int i = 0; i < 4; i++)
		{
			// Works on a copy, so the sort below does not reorder the list held by the chunk
			// entry.
			final List<IWorldEntry> list = new ObjectArrayList<>(chunk.get(i, IWorldEntry.class));
			if (list.isEmpty()) continue;
			// Sorts by count, highest first; counts 3, 10 and 7 become 10, 7, 3.
			list.sort(Comparator.comparingInt(IWorldEntry::getCount).reversed());
			final CategoryNode cat = new CategoryNode(TextUtil.translate(NAMES[i]), i, list);
			for (final IWorldEntry entry : list)
			{
				// Biomes get list rows; every other category gets grid tiles that can show an
				// icon.
				if (i == 2) cat.addChildNode(new BiomeNode(entry, access));
				else cat.addChildNode(new EntryNode(entry, i, chunk.getPos(), access));
			}
			node.addChildNode(cat);
		}
		return node;
	}

	/**
	 * Builds a throwaway entity in the client level for icon display. Item entities are given a
	 * diamond stack so they render as an item. If create returns null, the node simply draws no
	 * entity icon.
	 */
	private static Entity create(final EntityType<?> type) {
		Entity entity = type.create(Minecraft.getInstance().level);
		if (entity instanceof ItemEntity) ((ItemEntity) entity).setItem(new ItemStack(Items.DIAMOND));
		return entity;
	}

	/**
	 * Label for each sort mode; values other than 1 and 2 mean distance.
	 */
	private Component getSorterName(final int value) {
		return switch (value) {
			case 1 -> TextUtil.translate("gui.chunk_pregen.chunk_screen.types.tiles");
			case 2 -> TextUtil.translate("gui.chunk_pregen.chunk_screen.types.entities");
			default -> TextUtil.translate("gui.chunk_pregen.chunk_screen.types.distance");
		};
	}

	/**
	 * Ties on the chosen key are broken by entity count. For example, in mode 1 two chunks with 5
	 * tiles each are ordered by which has more entities. Mode 2 already sorts by entities, so it
	 * gets no tiebreak. Each node is cast to RootNode, so only root nodes may be compared.
	 */
	protected Comparator<ChunkNode> getNodeSorter(final int mode)
	{
		Comparator<ChunkEntry> sorter = getEntrySorter(mode);
		if (mode != 2) sorter = sorter.thenComparing(getEntrySorter(2));
		return Comparator.comparing(RootNode.class::cast, Comparator.comparing(RootNode::getEntry, sorter));
	}

	protected Comparator<ChunkEntry> getEntrySorter(final int mode)
	{
		// Tile and entity counts sort highest first. Distance sorts nearest first, measured from
		// the player's current block position, which is read again on each comparison.
		return switch (mode) {
			case 1 -> Comparator.comparingInt(ChunkEntry::getTiles).reversed();
			case 2 -> Comparator.comparingInt(ChunkEntry::getEntities).reversed();
			default -> Comparator.comparingInt(T -> T.getDistance(getPlayerPos()));
		};
	}

	private BlockPos getPlayerPos() {
		return Minecraft.getInstance().player.blockPosition();
	}

	/**
	 * Top-level row for one chunk. Its counts and text are fixed at construction, so the distance
	 * shown reflects where the player stood when the node was built.
	 */
	private class RootNode extends ChunkNode
	{
		ChunkEntry entry;
		int entities;
		int tiles;
		int ticking;

		Component chunkInfo;
		Component entityInfo;
		Component tileInfo;

		/**
		 * The 20 by 14 teleport button is moved to the row's right edge on every render.
		 */
		PregenButton tpButton = addChild(new PregenButton(0, 0, 20, 14, TextUtil.translate("gui.chunk_pregen.chunk_screen.tp"), this::teleport)).setTooltip(TextUtil.translate("gui.chunk_pregen.chunk_screen.tp.desc"));

		public RootNode(ChunkEntry entry) {
			this.entry = entry;
			entities = entry.getEntities();
			tiles = entry.getTiles();
			ticking = entry.getTickingTiles();
			MutableComponent text = TextUtil.empty();
			text.append(TextUtil.translate("gui.chunk_pregen.chunk_screen.entry.chunk.base", FORMATTER.format(entry.getX()), FORMATTER.format(entry.getZ())).withStyle(ChatFormatting.YELLOW));
			text.append(TextUtil.translate("gui.chunk_pregen.chunk_screen.entry.chunk.dist", FORMATTER.format(entry.getDistance(Minecraft.getInstance().player.blockPosition()))).withStyle(ChatFormatting.AQUA));
			chunkInfo = text;
			entityInfo = TextUtil.translate("gui.chunk_pregen.chunk_screen.entry.entities", FORMATTER.format(entities)).withStyle(ChatFormatting.WHITE);
			tileInfo = TextUtil.translate("gui.chunk_pregen.chunk_screen.entry.tiles", FORMATTER.format(tiles), FORMATTER.format(ticking)).withStyle(ChatFormatting.WHITE);
		}

		/**
		 * Asks the server to teleport to this chunk and closes all screens, not only this one.
		 */
		private void teleport(Button button)
		{
			sendToServer(new ChunkPacket.TPAction(dimensions.getValue(), entry.getPos()));
			setScreen(null);
		}

		public ChunkEntry getEntry() {
			return entry;
		}

		@Override
		public void render(final GuiGraphics poseStack, final int index, final int top, final int left, final int width, final int height, final int mouseX, final int mouseY, final boolean hovered, final float partialTicks) {
			// The teleport button sits 3 pixels from the right edge and is centred vertically in
			// the row.
			super.render(poseStack, index, top, left, width, height, mouseX, mouseY, hovered, partialTicks);
			tpButton.setX(left + width - tpButton.getWidth() - 3);
			tpButton.setY(top + (height / 2) - (tpButton.getHeight() / 2));
			tpButton.render(poseStack, mouseX, mouseY, partialTicks);
			// Rows with counts draw two lines. The second line joins entity and tile info with a
			// comma only when both are present; with 0 entities and 5 tiles, only the tile text is
			// shown. Rows without counts draw a single vertically centred line.
			if (hasAny()) {
				drawUnalignedText(poseStack, chunkInfo, left + 20, top, Align.START, -1);
				final MutableComponent text = TextUtil.empty();
				if (hasEntities()) {
					text.append(entityInfo);
					if (hasTiles()) text.append(", ");
				}
				if (hasTiles()) text.append(tileInfo);
				drawUnalignedText(poseStack, text, left + 20, top + font.lineHeight + 1, Align.START, -1);
			} else drawUnalignedText(poseStack, chunkInfo, left + 20, top + (height / 2F) - ((float) font.lineHeight / 2) + 0.5f, Align.START, -1);
		}

		public boolean hasAny() {
			return hasEntities() || hasTiles();
		}

		public boolean hasEntities() {
			return entities > 0;
		}

		public boolean hasTiles() {
			return tiles > 0;
		}

		@Override
		public int getItemHeight() {
			// 22 pixels fits the two text lines drawn when counts exist; 16 fits the single
			// centred line.
			return hasAny() ? 22 : 16;
		}
	}

	/**
	 * Common base for all rows. Root and category rows never match a search themselves, because
	 * only the leaf nodes override containsSearch.
	 */
	private class ChunkNode extends PregenTreeList.TreeEntry<ChunkNode> {
		@Override
		protected boolean containsSearch(String searchString) {
			return false;
		}

		/**
		 * Example: filter 3 (biomes) gives 3 - 1 = 2, so only nodes with category index 2 can
		 * match, and only if their id matches the search text.
		 */
		protected boolean containsString(String searchString, int index, ResourceLocation id) {
			int otherIndex = filterType.getValue();
			// Filter value 0 matches every category, otherwise value - 1 is the category index
			if (otherIndex != 0 && otherIndex - 1 != index) return false;
			return searchResourceLocation(searchString, id);
		}
	}

	/**
	 * Row heading one category in a chunk. Its label is the coloured category name, then
	 * IWorldEntry.count of the entries, then the number of distinct entries in that category.
	 */
	public class CategoryNode extends ChunkNode
	{
		Component categoryName;
		int index;
		List<IWorldEntry> entries;

		public CategoryNode(Component categoryName, int index, List<IWorldEntry> entries)
		{
			this.categoryName = categoryName.plainCopy().withStyle(getColor(index)).append(": ").append(TextUtil.literal(IWorldEntry.count(entries) + ", ").withStyle(ChatFormatting.WHITE).append(getTypes(entries.size())));
			this.index = index;
			this.entries = entries;
		}

		@Override
		public void render(final GuiGraphics poseStack, final int index, final int top, final int left, final int width, final int height, final int mouseX, final int mouseY, final boolean hovered, final float partialTicks)
		{
			super.render(poseStack, index, top, left, width, height, mouseX, mouseY, hovered, partialTicks);
			drawUnalignedText(poseStack, categoryName, left + 20, top + (height / 2) - (font.lineHeight / 2), Align.START, -1);
		}

		public Component getTypes(int number)
		{
			return TextUtil.translate("gui.chunk_pregen.chunk_screen.category.type", NUMBERS.format(number));
		}

		/**
		 * Colour for each category index; any other value gets white.
		 */
		public ChatFormatting getColor(int index)
		{
			return switch (index)
			{
				case 0 -> ChatFormatting.DARK_RED;
				case 1 -> ChatFormatting.DARK_GREEN;
				case 2 -> ChatFormatting.BLUE;
				case 3 -> ChatFormatting.DARK_PURPLE;
				default -> ChatFormatting.WHITE;
			};
		}

		@Override
		protected boolean areGridChildren() {
			return this.index != 2;
		}

		@Override
		protected int getGridWidth() {
			return 55;
		}

		@Override
		public int getItemHeight() {
			return 16;
		}
	}

	/**
	 * List row for one biome entry, showing its name and count, with the mod name underneath when
	 * showMods is checked.
	 */
	public class BiomeNode extends ChunkNode
	{
		IWorldEntry entry;
		ResourceLocation id;
		Component name;
		Component mod;

		public BiomeNode(IWorldEntry entry, RegistryAccess access)
		{
			this.entry = entry;
			this.id = entry.getKey(access);
			this.name = entry.getName(access).plainCopy().append(" ").append(TextUtil.literal(NUMBERS.format(entry.getCount())).withStyle(ChatFormatting.WHITE)).withStyle(ChatFormatting.GOLD);
			this.mod = TextUtil.getModName(id.getNamespace()).plainCopy().withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
		}

		@Override
		protected boolean containsSearch(String searchString) {
			// Biomes always search as category 2, whatever index the node is drawn at.
			return containsString(searchString, 2, id);
		}

		@Override
		public void render(final GuiGraphics poseStack, final int index, final int top, final int left, final int width, final int height, final int mouseX, final int mouseY, final boolean hovered, final float partialTicks)
		{
			super.render(poseStack, index, top, left, width, height, mouseX, mouseY, hovered, partialTicks);
			// With mods shown, the name is drawn at the top and the mod line below it; otherwise
			// the name is centred vertically.
			drawUnalignedText(poseStack, name, left + 20, showMods.isChecked() ? top : top + (height / 2) - (font.lineHeight / 2), Align.START, -1);
			if (!showMods.isChecked()) return;
			drawUnalignedText(poseStack, mod, left + 20, top + font.lineHeight + 1, Align.START, -1);
		}

		@Override
		public int getItemHeight() {
			// 22 pixels fits two lines; 13 fits the name alone.
			return showMods.isChecked() ? 22 : 13;
		}
	}

	/**
	 * Grid tile for one tile, entity or block entry. It shows an icon, name, optional mod, count
	 * and an optional ticking label, and shift-click can request the entry's removal.
	 */
	public class EntryNode extends ChunkNode
	{
		IWorldEntry entry;
		ResourceLocation id;
		int index;
		long chunkPos;
		/**
		 * Set by render and cleared by provideTooltips, so tooltips appear only for frames in
		 * which render found the mouse over this tile.
		 */
		boolean hovered;
		Entity entity;
		Component name;
		Component mod;
		Component found;
		Component ticking;
		Component tooltipName;
		Component tooltipMod;
		Component tooltipFound;

		public EntryNode(IWorldEntry entry, int index, long chunkPos, RegistryAccess access)
		{
			this.entry = entry;
			this.index = index;
			this.chunkPos = chunkPos;
			this.name = entry.getName(access).plainCopy().withStyle(ChatFormatting.GOLD);
			this.id = entry.getKey(access);
			this.mod = TextUtil.getModName(id.getNamespace()).plainCopy().withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
			this.found = TextUtil.literal(NUMBERS.format(entry.getCount()));
			// Tiles (index 0) use the ticking label and other categories use the random-tick
			// label; it is drawn only when isTicking or isRandomTicking is true.
			this.ticking = TextUtil.translateStyled(index == 0 ? "gui.chunk_pregen.dimension_screen.ticking" : "gui.chunk_pregen.dimension_screen.rng_tick", ChatFormatting.GRAY);
			tooltipName = TextUtil.translate(getTranslationKey(index), entry.getName(access)).withStyle(ChatFormatting.GOLD);
			tooltipMod = TextUtil.translate("gui.chunk_pregen.taskgenerator.tooltip.mod", TextUtil.getModName(id.getNamespace())).withStyle(ChatFormatting.GRAY);
			tooltipFound = TextUtil.translate("gui.chunk_pregen.dimension_screen.tooltip.found", NUMBERS.format(entry.getCount()));
			// Only entity entries get a cached entity; tile and block entries use getBlock for
			// their icon.
			if (entry instanceof EntityEntry) this.entity = entityCache.computeIfAbsent(((EntityEntry) entry).getEntity(), ChunkScreen::create);
		}

		@Override
		protected boolean containsSearch(String searchString) {
			return containsString(searchString, index, id);
		}

		/**
		 * Returns null for entity entries, and render then skips the item icon.
		 */
		private Block getBlock()
		{
			if (entry instanceof TileEntry) return ((TileEntry) entry).getType();
			if (entry instanceof BlockEntry) return ((BlockEntry) entry).getType();
			return null;
		}

		public boolean isTicking()
		{
			return entry instanceof TileEntry && ((TileEntry) entry).isTicking();
		}

		public boolean isRandomTicking()
		{
			return entry instanceof BlockEntry && ((BlockEntry) entry).isTicking();
		}

		private String getTranslationKey(int index)
		{
			return switch (index)
			{
				case 0 -> "gui.chunk_pregen.dimension_screen.tooltip.type.tile";
				case 1 -> "gui.chunk_pregen.dimension_screen.tooltip.type.entity";
				case 3 -> "gui.chunk_pregen.dimension_screen.tooltip.type.block";
				default -> "gui.chunk_pregen.unused_constructor";
			};
		}

		@Override
		public boolean mouseClicked(final double mouseX, final double mouseY, final int button)
		{
			// Shift-click asks for confirmation before removing the entry on the server
			if (Screen.hasShiftDown() && entry.canDelete(true))
			{
				setScreen(createChoice(SANITY_CHECK_HEADER, TextUtil.translate("gui.chunk_pregen.check_screen.body", NUMBERS.format(entry.getCount()), name).withStyle(ChatFormatting.GRAY), T -> {
					// The removal packet is sent only if the choice is confirmed; either way the
					// screen returns here. Nothing is removed locally, so the row stays until new
					// chunk data arrives.
					if (T) sendToServer(new ChunkPacket.RemoveAction(dimensions.getValue(), chunkPos, index, entry));
					setScreen(ChunkScreen.this);
				}));
				return true;
			}
			return super.mouseClicked(mouseX, mouseY, button);
		}

		@Override
		public void provideTooltips(final Consumer<Component> tooltips)
		{
			super.provideTooltips(tooltips);
			if (hovered)
			{
				tooltips.accept(tooltipName);
				tooltips.accept(tooltipMod);
				tooltips.accept(tooltipFound);
				// The tile not-ticking line and the random-tick line are mutually exclusive; the
				// delete hint is added independently.
				if (entry instanceof TileEntry && !((TileEntry) entry).isTicking()) tooltips.accept(TOOLTIP_LAG);
				else if (isRandomTicking()) tooltips.accept(TOOLTIP_RNG);
				if (entry.canDelete(false)) tooltips.accept(TOOLTIP_DELETE);
				// Cleared so tooltips stop once render no longer reports the mouse over this tile.
				hovered = false;
			}
		}

		@Override
		public void render(final GuiGraphics poseStack, final int index, final int top, final int left, final int width, final int height, final int mouseX, final int mouseY, final boolean hovered, final float partialTicks)
		{
			super.render(poseStack, index, top, left, width, height, mouseX, mouseY, hovered, partialTicks);
			// The tile counts as hovered only when the mouse is inside its bounds and isVisible
			// also accepts the point.
			this.hovered = mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + height && isVisible(mouseX, mouseY);
			final Block block = getBlock();
			if (block != null) {
				// Clips the icon to a 20 by 20 slot centred in the tile.
				pushScissors(left + (width / 2) - 10, top, 20, 20);
				poseStack.renderItem(new ItemStack(block), left + (width / 2) - 9, top);
				popScissors();
			}
			if (entity != null) {
				// Scale taller entities down so they fit the icon slot
				float entityHeight = entity.getBbHeight();
				// Shrinks the extra height above one block. A 1.8-block entity becomes 0.8 × 0.7 +
				// 1 = 1.56, giving a scale of 11.2 / 1.56 ≈ 7.18, while a 1-block entity keeps a
				// scale of 11.2.
				entityHeight = (entityHeight - 1.0f) * 0.7f + 1.0f;
				float s = 1f * (11.2f / entityHeight);
				// Depth testing is on only while the entity model draws, then turned off again.
				RenderSystem.enableDepthTest();
				pushScissors(left + (width / 2) - 10, top, 20, 20);
				renderEntityInGui(entity, poseStack, left + (width / 2) - 9, top - 3, s, 0f);
				popScissors();
				RenderSystem.disableDepthTest();
			}
			// Text starts below the icon area, and each following line moves down by
			// font.lineHeight + 1.
			int y = top + font.lineHeight + 13;
			drawUnalignedScrollText(poseStack, name, left + 2, y, width - 4, font.lineHeight + 1, Align.CENTER, -1, id.getPath().hashCode());
			if (showMods.isChecked()) {
				y += font.lineHeight + 1;
				drawUnalignedScrollText(poseStack, mod, left + 2, y, width - 4, font.lineHeight + 1, Align.CENTER, -1, id.getNamespace().hashCode());
			}
			y += font.lineHeight + 1;
			drawUnalignedScrollText(poseStack, found, left + 2, y, width - 4, font.lineHeight + 1, Align.CENTER, -1, id.hashCode());
			if (isTicking() || isRandomTicking()) {
				y += font.lineHeight + 1;
				drawUnalignedScrollText(poseStack, ticking, left + 2, y, width - 4, font.lineHeight + 1, Align.CENTER, -1, id.hashCode());
			}
		}

		@Override
		public int getItemHeight() {
			// This must match the lines drawn in rendering: a base of 45, plus 10 for the mod line
			// and 10 for the ticking line. The 10 only equals the line step font.lineHeight + 1 when
			// that field is 9.
			return 45 + (showMods.isChecked() ? 10 : 0) + ((isRandomTicking() || isTicking()) ? 10 : 0);
		}
	}
}
