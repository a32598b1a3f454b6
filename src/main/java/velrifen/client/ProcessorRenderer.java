/*
 * Client copy of pregeneration processor states, kept in two groups: one entry per dimension and
 * one per task id. Packet data from the server adds, refreshes or drops entries in both groups.
 * The lists keep the display order and the maps hold the data. Rendering, bounds and click
 * handling all walk the dimension group and then the task group in that order, stacking entries
 * vertically. update asks the server for new data every pollRate ticks while the overlay is
 * enabled.
 */
package velrifen.client;

import carbonconfiglib.gui.screens.WidgetAlignerScreen;
import carbonconfiglib.impl.entries.WidgetAligner;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.PregenConfig;
import velrifen.base.api.IRenderHelper;
import velrifen.base.impl.RenderHelper;
import velrifen.client.info.IProcessorInfo;
import velrifen.client.info.PregenProcessorInfo;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.OverlayPacket;

public class ProcessorRenderer {

	/**
	 * The maps hold the data; infos and miniInfos are the matching keys in arrival order and drive
	 * iteration.
	 */
	Map<ResourceKey<Level>, IProcessorInfo> byType = new Object2ObjectOpenHashMap<>();
	Map<UUID, IProcessorInfo> byTaskId = new Object2ObjectOpenHashMap<>();
	List<ResourceKey<Level>> infos = new ObjectArrayList<>();
	List<UUID> miniInfos = new ObjectArrayList<>();
	
	/**
	 * Counts client ticks while polling runs; used only for the poll-rate modulo.
	 */
	int ticker = 0;
	
	public void onInfoPacketReceived(byte[] data)
	{
		// An empty payload clears all four collections.
		if(data.length <= 0)
		{
			this.byType.clear();
			this.infos.clear();
			this.byTaskId.clear();
			this.miniInfos.clear();
			return;
		}
		FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
		
		Set<ResourceKey<Level>> found = new ObjectOpenHashSet<>();
		Set<UUID> foundMini = new ObjectOpenHashSet<>();
		// Layout: an int count, then for each entry a dimension id, a type byte and a
		// length-prefixed payload; then the same for task entries keyed by UUID.
		int size = buffer.readInt();
		for(int i = 0;i<size;i++)
		{
			ResourceKey<Level> type = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
			found.add(type);
			IProcessorInfo info = this.byType.get(type);
			if(info != null)
			{
				// Type id is only needed when creating a new info
				buffer.readByte();
				// An existing info is refreshed in place, so its list position stays the same.
				info.read(new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer.readByteArray())));
			}
			else
			{
				info = IProcessorInfo.create(buffer.readByte());
				if(info != null)
				{
					info.setDimension(type);
					info.read(new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer.readByteArray())));
					this.byType.put(type, info);
					this.infos.add(type);
				}
				// An unknown type's payload is skipped, so the entries after it are read from the right place.
				else buffer.readByteArray();
			}
		}
		size = buffer.readInt();
		for(int i = 0;i<size;i++)
		{
			UUID id = buffer.readUUID();
			foundMini.add(id);
			IProcessorInfo info = this.byTaskId.get(id);
			if(info != null)
			{
				buffer.readByte();
				info.read(new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer.readByteArray())));
			}
			else
			{
				info = IProcessorInfo.create(buffer.readByte());
				if(info != null)
				{
					info.setTaskId(id);
					info.read(new FriendlyByteBuf(Unpooled.wrappedBuffer(buffer.readByteArray())));
					this.byTaskId.put(id, info);
					this.miniInfos.add(id);
				}
				else buffer.readByteArray();
			}
		}
		// Any dimension or task missing from this packet is dropped from both its list and its
		// map.
		this.infos.retainAll(found);
		this.byType.keySet().retainAll(found);
		this.miniInfos.retainAll(foundMini);
		this.byTaskId.keySet().retainAll(foundMini);
	}
	
	@OnlyIn(Dist.CLIENT)
	public void onUIRenderer(GuiGraphics graphics)
	{
		if(!this.shouldRender())
		{
			return;
		}
		Window window = Minecraft.getInstance().getWindow();
		this.onOverlayRendered(graphics, PregenConfig.INSTANCE.pregenOverlay.aligner(), window.getGuiScaledWidth(), window.getGuiScaledHeight(), false);
	}
	
	
	@OnlyIn(Dist.CLIENT)
	public void onOverlayRendered(GuiGraphics graphics, WidgetAligner aligner, double windowWidth, double windowHeight, boolean defaultValue)
	{
		// calculateBounds adds and removes its own example entry, so the bounds already include it
		// when the example is drawn below.
		int[] bounds = this.calculateBounds(defaultValue);
		boolean clearAfter = false;
		// Show an example entry while positioning the overlay with nothing running
		if(this.infos.isEmpty() && defaultValue)
		{
			// The example is removed again at the end so it never mixes with real packet data.
			clearAfter = true;
			this.infos.add(Level.OVERWORLD);
			PregenProcessorInfo info = new PregenProcessorInfo();
			info.generateExample();
			this.byType.put(Level.OVERWORLD, info);
		}
		IRenderHelper helper = new RenderHelper();
		helper.init(graphics);
		PoseStack stack = graphics.pose();
		stack.pushPose();
		
		// Pushes the overlay forward in depth so it draws over other GUI elements.
		stack.translate(0, 0, 250);
		aligner.applyToPose(stack, windowWidth, windowHeight, bounds[0], bounds[1]);
		
		int y = 0;
		int m = this.infos.size();
		for(int i = 0;i<m;i++)
		{
			IProcessorInfo info = this.byType.get(this.infos.get(i));
			if(info != null)
			{
				// Every entry is drawn at x 0 and placed directly below the previous one, so y is
				// the running sum of heights.
				info.render(helper, 0, y, aligner.scale());
				y += info.getHeight();
			}
		}
		int m1 = this.miniInfos.size();
		for(int i = 0;i<m1;i++)
		{
			IProcessorInfo info = this.byTaskId.get(this.miniInfos.get(i));
			if(info != null)
			{
				info.render(helper, 0, y, aligner.scale());
				y += info.getHeight();
			}
		}
		
		stack.popPose();
		if(clearAfter)
		{
			this.infos.clear();
			this.byType.clear();
		}
	}
	
	/**
	 * Returns {width, height}: the widest entry and the summed heights. For example, entries
	 * 100×20 and 80×30 give {100, 50}. Entries whose map value is missing count as zero.
	 */
	protected int[] calculateBounds(boolean defaultValue)
	{
		boolean clearAfter = false;
		if(this.infos.isEmpty() && defaultValue)
		{
			clearAfter = true;
			this.infos.add(Level.OVERWORLD);
			PregenProcessorInfo info = new PregenProcessorInfo();
			info.generateExample();
			this.byType.put(Level.OVERWORLD, info);
		}
		int width = 0;
		int height = 0;
		int m = this.infos.size();
		for(int i = 0;i<m;i++)
		{
			IProcessorInfo info = this.byType.get(this.infos.get(i));
			height += info != null ? info.getHeight() : 0;
			width = Math.max(info == null ? 0 : info.getWidth(), width);
		}
		int m1 = this.miniInfos.size();
		for(int i = 0;i<m1;i++)
		{
			IProcessorInfo info = this.byTaskId.get(this.miniInfos.get(i));
			height += info != null ? info.getHeight() : 0;
			width = Math.max(info == null ? 0 : info.getWidth(), width);
		}
		if(clearAfter)
		{
			this.infos.clear();
			this.byType.clear();
		}
		return new int[] {width, height};
	}
	
	public boolean onClick(int mouseX, int mouseY)
	{
		if(!this.shouldRender())
		{
			return false;
		}
		// Clicks are taken relative to the corner the aligner placed the overlay at.
		int[] bounds = this.calculateBounds(false);
		PoseStack corner = new PoseStack();
		Window window = Minecraft.getInstance().getWindow();
		PregenConfig.INSTANCE.pregenOverlay.aligner().applyToPose(corner, window.getGuiScaledWidth(), window.getGuiScaledHeight(), bounds[0], bounds[1]);
		// Moves the click into overlay space: the corner offset is subtracted and the result is
		// divided by the scale. With the corner at (300, 10) and a scale of 2, a click at (341,
		// 31) becomes (41, 21) and then (20, 10), because the int fields truncate.
		mouseX -= corner.last().pose().m30();
		mouseY -= corner.last().pose().m31();
		float scale = 1F / PregenConfig.INSTANCE.pregenOverlay.aligner().scale();
		mouseX *= scale;
		mouseY *= scale;
		
		int m = this.infos.size();
		for(int i = 0;i<m;i++)
		{
			IProcessorInfo info = this.byType.get(this.infos.get(i));
			// The first entry that takes the click stops the search, in the same order as drawing.
			if(info != null && info.onClick(mouseX, mouseY))
			{
				return true;
			}
		}
		int m1 = this.miniInfos.size();
		for(int i = 0;i<m1;i++)
		{
			IProcessorInfo info = this.byTaskId.get(this.miniInfos.get(i));
			if(info != null && info.onClick(mouseX, mouseY))
			{
				return true;
			}
		}
		return false;
	}
	
	@OnlyIn(Dist.CLIENT)
	public void update()
	{
		// Nothing is polled while the overlay is hidden or the server does not have the mod.
		if(!this.shouldRender() || !NetworkManager.INSTANCE.isInstalledOnServer())
		{
			return;
		}
		// Sends a request on every pollRate-th tick; with a rate of 20 that is ticks 20, 40 and so
		// on.
		if((++ticker) % PregenConfig.INSTANCE.pregenOverlay.pollRate() == 0)
		{
			NetworkManager.INSTANCE.sendToServer(new OverlayPacket.Request());
		}
	}
	
	public boolean shouldRender()
	{
		return PregenConfig.INSTANCE.pregenOverlay.enabled();
	}
	
	public void setVisible(boolean value)
	{
		// The new visibility is saved to config immediately, and shouldRender reads it from there.
		PregenConfig.INSTANCE.pregenOverlay.enabled(value);
		PregenConfig.INSTANCE.save();
	}
	
	/**
	 * Draws the overlay in the positioning screen, always with the example entry when nothing is
	 * running.
	 */
	public static class OverlayInstance implements WidgetAlignerScreen.OverlayRenderer
	{
		int[] bounds;
		@Override
		public void render(GuiGraphics graphics, int width, int height, float partialTime, WidgetAligner aligner)
		{
			// Drops the cached size on each draw, so the next size query recomputes it from
			// current data.
			bounds = null;
			ClientHandler.INSTANCE.processor.onOverlayRendered(graphics, aligner, width, height, true);
		}
		
		@Override
		public double unscaledWidth()
		{
			if(bounds == null)
			{
				this.update();
			}
			return bounds[0];
		}
		
		@Override
		public double unscaledHeight()
		{
			if(bounds == null)
			{
				this.update();
			}
			return bounds[1];
		}
		private void update()
		{
			// Bounds use defaultValue true, so the size matches the example entry that render
			// shows.
			bounds = ClientHandler.INSTANCE.processor.calculateBounds(true);
		}
	}
	
}
