/*
 * Drives a client-side progress screen for a server task. Start opens the screen, Update sends the
 * current and max values to it, and Complete reports that the task has finished. Cancel goes the
 * other way: it asks the server to interrupt the task named by its UUID. Start, Update and Cancel
 * each read their fields in their buffer constructor in the same order that write() writes them,
 * while Complete carries no data. Update and Complete act only through the screen that is open, so
 * they have no effect unless that screen is an IProgressListener.
 */
package velrifen.common.networking.packets;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.client.gui.ProgressScreen;
import velrifen.client.helpers.IProgressListener;
import velrifen.common.manager.ServerManager;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.utils.misc.PregenAction;

/**
 * Packet that does send progress information
 */
public class ProgressPacket
{
	/**
	 * Each codec encodes with the payload's write method and decodes through
	 * IPregenPacket.readPacket wrapped around the payload's buffer constructor.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, Start>    START_CODEC    = CustomPacketPayload.codec((Start r, RegistryFriendlyByteBuf b) -> r.write(b), IPregenPacket.readPacket(Start::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, Update>   UPDATE_CODEC   = CustomPacketPayload.codec((Update r, RegistryFriendlyByteBuf b) -> r.write(b), IPregenPacket.readPacket(Update::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, Complete> COMPLETE_CODEC = CustomPacketPayload.codec((Complete r, RegistryFriendlyByteBuf b) -> r.write(b), IPregenPacket.readPacket(Complete::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, Cancel>   CANCEL_CODEC   = CustomPacketPayload.codec((Cancel r, RegistryFriendlyByteBuf b) -> r.write(b), IPregenPacket.readPacket(Cancel::new));

    /**
     * Channel ids for the four payloads, and each type() below returns the matching constant.
     */
    public static final Type<Start>    START    = IPregenPacket.createType("chunkpregen:progress_start");
    public static final Type<Update>   UPDATE   = IPregenPacket.createType("chunkpregen:progress_update");
    public static final Type<Complete> COMPLETE = IPregenPacket.createType("chunkpregen:progress_complete");
    public static final Type<Cancel>   CANCEL   = IPregenPacket.createType("chunkpregen:progress_cancel");
	
	/**
     * Packet that makes client to open progress screen
     */
	public static class Start implements IPregenPacket
	{
		/**
		 * Total the progress is measured against, sent as a var-long so that small totals use few
		 * bytes: 100 fits in one byte, 300 needs two.
		 */
		long max;
		/**
		 * Passed to ProgressScreen, and Cancel carries this same kind of UUID to
		 * interruptMiniTask.
		 */
		UUID taskId;
		Component message;
		
		public Start(long max, UUID taskId, Component message)
		{
			this.max = max;
			this.taskId = taskId;
			this.message = message;
		}
		
		public Start(RegistryFriendlyByteBuf buffer)
		{
			// Must follow the order used by write(): var-long, then UUID, then component. Any
			// mismatch shifts every field after it.
			this.max = buffer.readVarLong();
			this.taskId = buffer.readUUID();
			this.message = ComponentSerialization.STREAM_CODEC.decode(buffer);
		}
		
		public void write(RegistryFriendlyByteBuf buffer)
		{
			buffer.writeVarLong(this.max);
			buffer.writeUUID(this.taskId);
			ComponentSerialization.STREAM_CODEC.encode(buffer, this.message);
		}

		@Override
		public void process(Player player)
		{
			// The player argument is unused, and the screen opens on whichever client handles this
			// payload.
			this.processClient();
		}
		
		@OnlyIn(Dist.CLIENT)
		public void processClient()
		{
			Minecraft mc = Minecraft.getInstance();
			// mc.screen is null when no screen is open, so ProgressScreen may receive null as its
			// first argument.
			mc.setScreen(new ProgressScreen(mc.screen, this.taskId, this.max, this.message));
		}

		@Override
		public Type<? extends CustomPacketPayload> type()
		{
			return ProgressPacket.START;
		}
	}	
	
	/**
	 * Packet that updates progress value of opened screen
	 */
	public static class Update implements IPregenPacket
	{
		/**
		 * max is sent again with every update, so each update gives the screen a full current/max
		 * pair instead of relying on the value from Start.
		 */
		long current;
		long max;
		
		public Update(long current, long max)
		{
			this.current = current; 
			this.max = max;
		}
		
		public Update(RegistryFriendlyByteBuf buffer)
		{
			this.current = buffer.readVarLong();
			this.max = buffer.readVarLong();
		}
		
		public void write(RegistryFriendlyByteBuf buffer)
		{
			buffer.writeVarLong(this.current);
			buffer.writeVarLong(this.max);
		}

		@Override
		public void process(Player player)
		{
			this.processClient();
		}
		
		@OnlyIn(Dist.CLIENT)
		public void processClient()
		{
			Screen screen = Minecraft.getInstance().screen;
			// If the player has closed or replaced the progress screen, the update is dropped and
			// nothing is kept for later.
			if(screen instanceof IProgressListener)
			{
				((IProgressListener) screen).updateProgress(this.current, this.max);
			}	
		}

		@Override
		public Type<? extends CustomPacketPayload> type()
		{
			return ProgressPacket.UPDATE;
		}
	}
	

	/**
	 * Packet that asks the server to interrupt a running task
	 */
	public static class Cancel implements IPregenPacket
	{
		UUID taskId;
		
		public Cancel(UUID uuid)
		{
			this.taskId = uuid;
		}
		
		public Cancel(RegistryFriendlyByteBuf buffer)
		{
			this.taskId = buffer.readUUID();
		}
		
		public void write(RegistryFriendlyByteBuf buffer)
		{
			buffer.writeUUID(this.taskId);
		}

		@Override
		public void process(Player player)
		{
			// Permission is checked against the player who sent the payload. A refused request
			// only gets a chat message, and the task keeps running.
			if(!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
			{
				player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
				return;
			}
			// Interrupts the task whose UUID the client sent.
			ServerManager.INSTANCE.interruptMiniTask(this.taskId);
		}

		@Override
		public Type<? extends CustomPacketPayload> type()
		{
			return ProgressPacket.CANCEL;
		}
	}
	
	/**
     * Packet that tells the opened progress screen that the task is completed
     */
	public static class Complete implements IPregenPacket.IRequestPacket
	{
		public Complete() {}
		
		/**
		 * Nothing is read from the buffer because the payload has no fields.
		 */
		public Complete(RegistryFriendlyByteBuf buf) {}
		
		@Override
		public void process(Player player)
		{
			this.processClient();
		}
		
		@OnlyIn(Dist.CLIENT)
		public void processClient()
		{
			Screen screen = Minecraft.getInstance().screen;
			// Uses the same guard as Update, so the completion notice is lost if no listener
			// screen is open.
			if(screen instanceof IProgressListener)
			{
				((IProgressListener) screen).onCompleted();
			}	
		}

		@Override
		public Type<? extends CustomPacketPayload> type()
		{
			return ProgressPacket.COMPLETE;
		}
	}
}
