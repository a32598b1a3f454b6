/*
 * Defines the messages behind the pregen menu's command panel. Client requests are handled on the
 * server, which checks the player's COMMANDS permission, calls the shared ServerManager or
 * TaskStorage, and replies with an Answer or AnswerPerms. On the client, that reply is handed to
 * an open PregenMenu. Each message kind pairs a StreamCodec with a Type id: codecs write through
 * the packet's write method and read through IPregenPacket.readPacket with the packet's buffer
 * constructor. Action changes task or listener state and then reuses Request.processPlayer, so the
 * client always gets a fresh status snapshot. GenTask and DeletionTask carry a whole task as NBT
 * for the server to start.
 */
package velrifen.common.networking.packets;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.client.gui.PregenMenu;
import velrifen.common.base.TaskStorage;
import velrifen.common.deleter.tasks.IDeletionTask;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.manager.ServerManager;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.IPregenPacket.IRequestPacket;
import velrifen.common.networking.NetworkManager;
import velrifen.common.utils.misc.PregenAction;

public class CommandPacket
{
	/**
	 * Request and RequestPerms are written through IRequestPacket's write, and their buffer
	 * constructors read nothing, so their payload body carries no fields of its own.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, Request>	REQUEST_CODEC		= CustomPacketPayload.codec((packet, buffer) -> ((IRequestPacket) packet).write(buffer), IPregenPacket.readPacket(Request::new));
	public static final StreamCodec<RegistryFriendlyByteBuf, Answer>	ANSWER_CODEC		= CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(Answer::new));
	public static final StreamCodec<RegistryFriendlyByteBuf, RequestPerms>	REQUEST_PERMS_CODEC		= CustomPacketPayload.codec((packet, buffer) -> (( IRequestPacket) packet).write(buffer), IPregenPacket.readPacket(RequestPerms::new));
	public static final StreamCodec<RegistryFriendlyByteBuf, AnswerPerms>	ANSWER_PERMS_CODEC		= CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(AnswerPerms::new));
	public static final StreamCodec<RegistryFriendlyByteBuf, Action>	ACTION_CODEC	= CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(Action::new));
	public static final StreamCodec<RegistryFriendlyByteBuf, DeletionTask>	DELETION_CODEC	= CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(DeletionTask::new));
	public static final StreamCodec<RegistryFriendlyByteBuf, GenTask>	GENERATION_CODEC		= CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(GenTask::new));
	
	/**
	 * Each string names one payload kind on the wire, and both sides use these same constants, so
	 * renaming one changes the channel id for client and server together.
	 */
	public static final Type<Request> REQUEST = IPregenPacket.createType("chunkpregen:command_request");
	public static final Type<Answer> ANSWER = IPregenPacket.createType("chunkpregen:command_answer");
	public static final Type<RequestPerms> REQUEST_PERMS = IPregenPacket.createType("chunkpregen:command_request_perms");
	public static final Type<AnswerPerms> ANSWER_PERMS = IPregenPacket.createType("chunkpregen:command_answer_perms");
	public static final Type<Action> ACTION = IPregenPacket.createType("chunkpregen:command_action");
	public static final Type<DeletionTask> DELETION = IPregenPacket.createType("chunkpregen:command_deletion");
	public static final Type<GenTask> GENERATION = IPregenPacket.createType("chunkpregen:command_generation");

	/**
	 * Empty client-to-server message asking for the command status snapshot.
	 */
	public static class Request implements IRequestPacket
	{
		public Request() {}
		
		public Request(RegistryFriendlyByteBuf buffer) {}

		@Override
		public void process(Player player) {
			processPlayer(player);
		}

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return REQUEST;
		}
	

		/**
		 * Builds the status reply for a player, and is shared by Request and by Action after it
		 * runs a command. The three counts stay zero unless the player has COMMANDS, but the
		 * listener fields are always filled. Slot 0 is generation plus deletion task count, slot 1
		 * the number of entries in states, and slot 2 how many of those are false. Example: two
		 * generation tasks, one deletion task and states {a:true, b:false} give [3, 2, 1], sent as
		 * total 3, running 2, paused 1.
		 */
		public static void processPlayer(Player player) {
			int[] result = new int[3];
			if (ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
			{
				result = ServerManager.INSTANCE.getTasks((generation, deletion, states) -> {
					int[] output = new int[3];
					output[0] = generation.size() + deletion.size();
					output[1] = states.size();
					for (final boolean entry : states.values())
					{
						output[2] += (entry ? 0 : 1);
					}
					return output;
				});
			}
			// Listener state comes from TaskStorage and the listening flag from ServerManager;
			// both are sent even when the counts were withheld.
			NetworkManager.INSTANCE.sendToPlayer(new Answer(TaskStorage.getListeners().getState(player.getUUID()), ServerManager.INSTANCE.isListening(player.getUUID()), result[0], result[1], result[2]), player);
		}
	}
	
	/**
	 * Server-to-client status; the buffer constructor must read fields in the exact order write
	 * emits them: state, listening, total, running, paused.
	 */
	public static class Answer implements IPregenPacket
	{
		int	listeningState;
		boolean	listening;
		int	totalTasks;
		int	runningTasks;
		int	pausedTasks;

		public Answer(int state, boolean listening, int total, int running, int paused)
		{
			this.listeningState = state;
			this.listening = listening;
			this.totalTasks = total;
			this.runningTasks = running;
			this.pausedTasks = paused;
		}
		
		public Answer(RegistryFriendlyByteBuf buffer)
		{
			this.listeningState = buffer.readVarInt();
			this.listening = buffer.readBoolean();
			this.totalTasks = buffer.readVarInt();
			this.runningTasks = buffer.readVarInt();
			this.pausedTasks = buffer.readVarInt();
		}

		@Override
		public void write(RegistryFriendlyByteBuf buffer)
		{
			buffer.writeVarInt(this.listeningState);
			buffer.writeBoolean(this.listening);
			buffer.writeVarInt(this.totalTasks);
			buffer.writeVarInt(this.runningTasks);
			buffer.writeVarInt(this.pausedTasks);
		}

		@Override
		public void process(Player player)
		{
			processClient();
		}
		/**
		 * Kept client-only because it touches Minecraft's current screen; if no PregenMenu is
		 * open, the data is dropped.
		 */
		@OnlyIn(Dist.CLIENT)
		private void processClient()
		{
			final Screen menu = Minecraft.getInstance().screen;
			if (menu instanceof PregenMenu)
			{
				((PregenMenu)menu).receiveData(this.listeningState, this.listening, this.totalTasks, this.runningTasks, this.pausedTasks);
			}
		}

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return ANSWER;
		}
	}
	
	/**
	 * One varint command code. Codes 0 to 4 run task commands and need COMMANDS, while codes 5 to
	 * 9 change the player's own listener registration without a permission check.
	 */
	public static class Action implements IPregenPacket
	{
		int	action;

		public Action(int action)
		{
			this.action = action;
		}
		
		public Action(RegistryFriendlyByteBuf buffer)
		{
			this.action = buffer.readVarInt();
		}
		
		@Override
		public void write(RegistryFriendlyByteBuf buffer)
		{
			buffer.writeVarInt(this.action);
		}

		@Override
		public void process(Player player)
		{
			// A permission failure returns before the refresh at the end, so that player gets the
			// failure message and no Answer. Negative codes also take this branch and, if
			// permitted, fall to default and only refresh.
			if(this.action < 5)
			{
				if(!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
				{
					player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
					return;
				}
				// Each command reports its outcome to the player through sendSystemMessage;
				// continueTask is the only one called without a leading null argument.
				switch(this.action)
				{
				case 0:
					ServerManager.INSTANCE.pauseTask(null, player::sendSystemMessage);
					break;
				case 1:
					ServerManager.INSTANCE.resumeTask(null, player::sendSystemMessage);
					break;
				case 2:
					ServerManager.INSTANCE.stopTask(null, player::sendSystemMessage, false);
					break;
				case 3:
					ServerManager.INSTANCE.continueTask(player::sendSystemMessage);
					break;
				case 4:
					ServerManager.INSTANCE.removeTask(null, player::sendSystemMessage);
					break;
				default:
					break;
				
				}
			} else {
				// Codes 5 and 6 register the UUID in TaskStorage listeners with a true or false
				// flag, 7 unregisters it, and 8 and 9 add or remove it as a ServerManager
				// listener; codes above 9 change nothing.
				switch(this.action) {
				case 5:
					TaskStorage.getListeners().add(player.getUUID(), true);
					break;
				case 6:
					TaskStorage.getListeners().add(player.getUUID(), false);
					break;
				case 7:
					TaskStorage.getListeners().remove(player.getUUID());
					break;
				case 8:
					ServerManager.INSTANCE.addListener(player.getUUID());
					break;
				case 9:
					ServerManager.INSTANCE.removeListener(player.getUUID());
					break;
				default:
					break;
				}
			}
			// Runs after every handled or unknown code, so the open menu immediately shows the new
			// task counts and listener state.
			Request.processPlayer(player);
		}

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return ACTION;
		}
		
	}

	/**
	 * Carries a generation task across the network as NBT through ITask.saveTask and
	 * ITask.loadTask.
	 */
	public static class GenTask implements IPregenPacket
	{
		ITask task;
		
		public GenTask(ITask task)
		{
			this.task = task;
		}
		
		public GenTask(RegistryFriendlyByteBuf buffer)
		{
			this.task = ITask.loadTask(buffer.readNbt());
		}

		@Override
		public void write(RegistryFriendlyByteBuf buffer)
		{
			buffer.writeNbt(ITask.saveTask(this.task));
		}
		
		@Override
		public void process(Player player)
		{
			// A null task or a missing permission silently drops the packet, with no message,
			// unlike Action.
			if(this.task == null || !ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
			{
				return;
			}
			ServerManager.INSTANCE.startTask(this.task, player.getUUID(), player::sendSystemMessage);
		}
		@Override
		public Type<? extends CustomPacketPayload> type() {
			return GENERATION;
		}
	}
	
	/**
	 * Same flow as GenTask but for deletion tasks, using IDeletionTask for the NBT round trip and
	 * the matching startTask overload.
	 */
	public static class DeletionTask implements IPregenPacket
	{
		IDeletionTask task;
		
		public DeletionTask(IDeletionTask task)
		{
			this.task = task;
		}
		
		public DeletionTask(RegistryFriendlyByteBuf buffer)
		{
			this.task = IDeletionTask.loadTask(buffer.readNbt());
		}

		@Override
		public void write(RegistryFriendlyByteBuf buffer)
		{
			buffer.writeNbt(IDeletionTask.saveTask(this.task));
		}
		
		@Override
		public void process(Player player)
		{
			if(this.task == null || !ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
			{
				return;
			}
			ServerManager.INSTANCE.startTask(this.task, player.getUUID(), player::sendSystemMessage);
		}
		@Override
		public Type<? extends CustomPacketPayload> type() {
			return DELETION;
		}
	}
	
	/**
	 * Asks which actions the player may use; there is no permission gate, because the reply itself
	 * is the permission list from ChunkVelrifen.getValidActions.
	 */
	public static class RequestPerms implements IRequestPacket
	{
		public RequestPerms() {}
		
		public RequestPerms(RegistryFriendlyByteBuf buffer) {}
	
		@Override
		public void process(Player player) {
			NetworkManager.INSTANCE.sendToPlayer(new AnswerPerms(ChunkVelrifen.getValidActions(player)), player);
		}

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return REQUEST_PERMS;
		}
	

	}
	
	public static class AnswerPerms implements IPregenPacket
	{
		/**
		 * The initial empty list is what the buffer constructor fills; the list constructor
		 * replaces it with the caller's list.
		 */
		List<PregenAction> perms = new ObjectArrayList<>();
		public AnswerPerms(List<PregenAction> perms)
		{
			this.perms = perms;
		}
		
		public AnswerPerms(RegistryFriendlyByteBuf buffer)
		{
			// Elements are read back with readEnum, pairing with writeEnum in write, so both sides
			// must share the same PregenAction constant order.
			IPregenPacket.readCollection(buffer, this.perms, input -> input.readEnum(PregenAction.class));
		}

		@Override
		public void write(RegistryFriendlyByteBuf buffer)
		{
			IPregenPacket.writeCollectionReverse(buffer, this.perms, FriendlyByteBuf::writeEnum);
		}

		@Override
		public void process(Player player)
		{
			processClient();
		}
		/**
		 * Forwards the permission list to receivePermissions only when the current screen is a
		 * PregenMenu.
		 */
		@OnlyIn(Dist.CLIENT)
		private void processClient()
		{
			final Screen menu = Minecraft.getInstance().screen;
			if (menu instanceof PregenMenu)
			{
				((PregenMenu)menu).receivePermissions(this.perms);
			}
		}

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return ANSWER_PERMS;
		}
	}
}
