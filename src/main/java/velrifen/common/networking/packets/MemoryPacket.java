/*
 * Lets the client show server memory figures: RequestFree asks for free memory, RequestUsed asks
 * for the memory used by one dimension, and the server answers both with Answer. Both requests
 * need COMMANDS; otherwise the player gets a translated failure message and no Answer. Answer's
 * free flag tells the client which request it answers. On the client, Answer is passed to the
 * current screen when that screen implements IMemoryReceiver.
 */
package velrifen.common.networking.packets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.IPregenPacket.IRequestPacket;
import velrifen.common.networking.NetworkManager;
import velrifen.common.utils.misc.PregenAction;

public class MemoryPacket
{
	public static final StreamCodec<RegistryFriendlyByteBuf, RequestFree>	REQUEST_CODEC		= CustomPacketPayload.codec((packet, buffer) -> ((IRequestPacket) packet).write(buffer), IPregenPacket.readPacket(RequestFree::new));
	public static final StreamCodec<RegistryFriendlyByteBuf, Answer>	ANSWER_CODEC		= CustomPacketPayload.codec((packet, buffer) -> ((IPregenPacket)packet).write(buffer), IPregenPacket.readPacket(Answer::new));
	public static final StreamCodec<RegistryFriendlyByteBuf, RequestUsed>	USED_CODEC		= CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(RequestUsed::new));
	
	public static final Type<RequestFree> REQUEST = IPregenPacket.createType("chunkpregen:memory_request");
	public static final Type<Answer> ANSWER = IPregenPacket.createType("chunkpregen:memory_answer");
	public static final Type<RequestUsed> USED = IPregenPacket.createType("chunkpregen:memory_used");

	public static class RequestFree implements IRequestPacket
	{
		public RequestFree() {}
		
		public RequestFree(RegistryFriendlyByteBuf buffer) {}

		@Override
		public void process(Player player) {
			
			if(!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
			{
				player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
				return;
			}
			// Answer.write always encodes a dimension, so free-memory replies fill it with
			// Level.OVERWORLD and mark themselves with free set to true.
			NetworkManager.INSTANCE.sendToPlayer(new Answer(Level.OVERWORLD,  TextUtil.getFreeMemory(), true), player);
		}

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return REQUEST;
		}
	}
	
	public static class RequestUsed implements IPregenPacket
	{
		ResourceKey<Level> dim;
		
		public RequestUsed(ResourceKey<Level> dim)
		{
			this.dim = dim;
		}
		
		public RequestUsed(RegistryFriendlyByteBuf buffer)
		{
			// The dimension travels as its resource location and is rebuilt as a DIMENSION key; it
			// is not checked against loaded levels here.
			this.dim = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
		}
		
		@Override
		public void write(RegistryFriendlyByteBuf buffer)
		{
			buffer.writeResourceLocation(this.dim.location());
		}
		
		@Override
		public void process(Player player)
		{
			if(!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
			{
				player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
				return;
			}
			// free set to false marks this as the used-memory figure for the requested dimension.
			NetworkManager.INSTANCE.sendToPlayer(new Answer(this.dim, TextUtil.getUsedMemory(this.dim), false), player);
		}
		@Override
		public Type<? extends CustomPacketPayload> type() {
			return USED;
		}
	}
	
	/**
	 * Server reply; the read order dimension, long, boolean must match write exactly.
	 */
	public static class Answer implements IPregenPacket
	{
		ResourceKey<Level> dim;
		long	memory;
		boolean	free;

		public Answer(ResourceKey<Level> dim, long memory, boolean free)
		{
			this.dim = dim;
			this.memory = memory;
			this.free = free;
		}
		
		public Answer(RegistryFriendlyByteBuf buffer)
		{
			this.dim = ResourceKey.create(Registries.DIMENSION, buffer.readResourceLocation());
			this.memory = buffer.readLong();
			this.free = buffer.readBoolean();
		}

		@Override
		public void write(RegistryFriendlyByteBuf buffer)
		{
			buffer.writeResourceLocation(this.dim.location());
			buffer.writeLong(this.memory);
			buffer.writeBoolean(this.free);
		}

		@Override
		public void process(Player player)
		{
			processClient();
		}
		@OnlyIn(Dist.CLIENT)
		public void processClient()
		{
			final Screen menu = Minecraft.getInstance().screen;
			// Any screen implementing IMemoryReceiver can receive this, not only PregenMenu.
			if (menu instanceof IMemoryReceiver)
			{
				((IMemoryReceiver)menu).receivedMemory(this.dim, this.memory, this.free);
			}
		}

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return ANSWER;
		}
	}
	
	/**
	 * Implemented by screens that display memory; level is the dimension from the reply and free
	 * says whether value is free or used memory.
	 */
	public interface IMemoryReceiver
	{
		void receivedMemory(ResourceKey<Level> level, long value, boolean free);
	}
}
