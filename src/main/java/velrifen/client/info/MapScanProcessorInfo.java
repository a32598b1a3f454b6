/*
 * Shows a map scan task's progress as an overlay panel made of IRenderObj rows. read decodes one
 * progress update and rebuilds the row list and cached height, so the panel reflects only the
 * latest update. render stacks the rows, and onClick passes a click to each row until one consumes
 * it. setTaskId must come before read, because the footer's stop button takes the task id when the
 * rows are built.
 */
package velrifen.client.info;

import carbonconfiglib.gui.base.helpers.Align;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.PregenConfig;
import velrifen.base.api.IRenderHelper;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.comp.PregenButton;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ProgressPacket;

public class MapScanProcessorInfo implements IProcessorInfo{
	
	private static final DecimalFormat FORMAT = new DecimalFormat("###,###", DecimalFormatSymbols.getInstance(Locale.ROOT));
	List<IRenderObj> objects = new ObjectArrayList<>();
	float height = 0f;
	UUID taskId;

	@Override
	public void setTaskId(UUID id) {
		this.taskId = id;
	}
	
	@Override
	public void read(FriendlyByteBuf buffer) {
		ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
		int finishedFiles = buffer.readVarInt();
		int totalFiles = buffer.readVarInt();
		long currentChunksScanned = buffer.readLong();
		objects.clear();
		objects.add(new HeaderMenu());
		objects.add(IRenderObj.text("gui.chunk_pregen.servermap.scan.header", Align.CENTER));
		objects.add(IRenderObj.text("ui.chunk_pregen.age_scan.dimension", TextUtil.dimension(dimension)));
		// Avoids dividing by zero: with no files the bar shows 0, otherwise e.g. 3 of 12 files
		// gives 0.25.
		objects.add(IRenderObj.bar("ui.chunk_pregen.age_scan.files", finishedFiles, totalFiles, totalFiles==0?0:(float)finishedFiles/totalFiles));
		objects.add(IRenderObj.text(TextUtil.literal("Chunks Mapped: "+FORMAT.format(currentChunksScanned))));
		objects.add(new FooterMenu(taskId));
		// With the default heights this is 0+5+5+6+5+7 = 28, so getHeight returns 34.
		this.height = IRenderObj.height(objects);
	}

	@Override
	public void render(IRenderHelper helper, int x, int y, float scale) {
		helper.setupCanvasSize(100);
		helper.drawArea(x, y, 100, this.height-2);
		// Rows start 3 units below the panel top and 4 in from its left edge; each row's height
		// then moves the offset down.
		float add = 3;
		for(IRenderObj obj : objects) {
			obj.render(helper, x+4, y+add, 100, scale);
			add += obj.height();
		}
	}

	@Override
	public boolean onClick(int mouseX, int mouseY) {
		for(IRenderObj obj : objects)
			if(obj.onClick(mouseX, mouseY))
				return true;
		return false;
	}

	@Override
	public int getID() {
		return 5;
	}

	@Override
	public int getWidth() {
		return 100+9;
	}

	@Override
	public int getHeight() {
		return (int) this.height + 6;
	}
	
	public static class FooterMenu extends IRenderObj.Interactable{
		
		PregenButton remove = addChild(new PregenButton(0, 0, 50, 14, TextUtil.translate("ui.chunk_pregen.deleter.stop"), this::onRemove));
		UUID taskId;
		
		public FooterMenu(UUID taskId) {
			this.taskId = taskId;
		}
		
		@Override
		public float height() {
			return 1+6;
		}

		private void onRemove(Button button) {
			NetworkManager.INSTANCE.sendToServer(new ProgressPacket.Cancel(taskId));
		}
		
		@Override
		public void setupInteractables(float x, float y, float width, float scale, float posScale) {
			remove.setX((int)(x*posScale));
			remove.setY((int)(y*posScale));
		}
	}
	
	@OnlyIn(value = Dist.CLIENT)
	public class HeaderMenu extends IRenderObj.Interactable{
		
		PregenButton close = addChild(new PregenButton(0, 0, 12, 12, TextUtil.literal("X"), this::onClose));
		
		@Override
		public float height() {
			return 0;
		}
		
		private void onClose(Button button) {
			// Closing turns off the whole overlay in the config and saves it at once.
			PregenConfig.INSTANCE.pregenOverlay.enabled(false);
			PregenConfig.INSTANCE.save();
		}

		@Override
		public void setupInteractables(float x, float y, float width, float scale, float posScale) {
			// Places the button near the right edge: with x 4, width 100 and a halved scale of
			// 0.5, this gives 102*2 minus 3, so x is 201 in widget space.
			close.setX((int)((x+width-2)*posScale) - (int)(close.getWidth()*0.5F*scale));
			close.setY((int)((y-1)*posScale));
		}
		
	}
}
