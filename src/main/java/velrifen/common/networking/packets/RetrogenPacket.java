/*
 * Keeps the retrogen feature toggles in step between the server and clients. A client sends
 * Request, and the server replies to that player only with an Answer. The Answer carries the set
 * of active feature ids and a two-level map of string keys to lists of feature ids. The receiver
 * applies the active set to RetrogenManager and passes the map to an open RetrogenScreen. Change
 * asks the server to turn one feature on or off. If the player has permission, the server applies
 * the change and sends Sync with the new state to all players; if not, it sends Sync with the
 * unchanged state back to the requester only. Sync copies that state into the client's
 * RetrogenManager.
 */
package velrifen.common.networking.packets;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.client.gui.RetrogenScreen;
import velrifen.common.generator.RetrogenManager;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.NetworkManager;
import velrifen.common.utils.misc.PregenAction;

/**
 * Packets that sync retrogen feature data between server and client
 */
public class RetrogenPacket
{
	/**
	 * Each codec pairs the payload's write method with its buffer constructor, wrapped by
	 * IPregenPacket.readPacket.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, Request> REQUEST_CODEC = CustomPacketPayload.codec((Request r, RegistryFriendlyByteBuf b) -> r.write(b), IPregenPacket.readPacket(Request::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, Answer>  ANSWER_CODEC  = CustomPacketPayload.codec((Answer r, RegistryFriendlyByteBuf b) -> r.write(b), IPregenPacket.readPacket(Answer::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, Change>  CHANGE_CODEC  = CustomPacketPayload.codec((Change r, RegistryFriendlyByteBuf b) -> r.write(b), IPregenPacket.readPacket(Change::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, Sync>    SYNC_CODEC    = CustomPacketPayload.codec((Sync r, RegistryFriendlyByteBuf b) -> r.write(b), IPregenPacket.readPacket(Sync::new));

    /**
     * Channel ids for the four payloads, and each type() below returns the matching constant.
     */
    public static final Type<Request> REQUEST = IPregenPacket.createType("chunkpregen:retrogen_request");
    public static final Type<Answer>  ANSWER  = IPregenPacket.createType("chunkpregen:retrogen_answer");
    public static final Type<Change>  CHANGE  = IPregenPacket.createType("chunkpregen:retrogen_change");
    public static final Type<Sync>    SYNC    = IPregenPacket.createType("chunkpregen:retrogen_sync");

    
	/**
	 * Packet that requests retrogen list from retrogen feature
	 */
	public static class Request implements IPregenPacket.IRequestPacket
	{
		public Request() {}
		
		public Request(RegistryFriendlyByteBuf buf) {}

		@Override
		public void process(Player player)
		{
			// Takes registry access from the running server through ServerLifecycleHooks, builds
			// the Answer from RetrogenManager state, and sends it only to the player who asked.
			NetworkManager.INSTANCE.sendToPlayer(new Answer(RetrogenManager.INSTANCE.getActiveFeatures(), RetrogenManager.INSTANCE.getAllMappedFeatures(ServerLifecycleHooks.getCurrentServer().registryAccess())), player);
		}

		@Override
		public Type<? extends CustomPacketPayload> type()
		{
			return RetrogenPacket.REQUEST;
		}
	}

	/**
	 * Packet that gets the retrogen features list and refreh it on the screen
	 */
	public static class Answer implements IPregenPacket
	{
	    /**
	     * Linked collections keep entries in the order they are added. The constructor copies into
	     * them with addAll/putAll, which copies only the outer map, so the inner maps and lists
	     * are still shared with the caller.
	     */
	    Set<ResourceLocation> active = new ObjectLinkedOpenHashSet<>();
	    Map<String, Map<String,List<ResourceLocation>>> mappedFeatures = new Object2ObjectLinkedOpenHashMap<>();

	    public Answer(Set<ResourceLocation> active, Map<String, Map<String,List<ResourceLocation>>> mappedFeatures)
		{
			this.active.addAll(active);
			this.mappedFeatures.putAll(mappedFeatures);
		}
		
		public Answer(RegistryFriendlyByteBuf buffer)
		{
			// Reads in the same order write() uses: the active id set first, then the outer map,
			// whose values are decoded by readModlist.
			IPregenPacket.readCollection(buffer, this.active, FriendlyByteBuf::readResourceLocation);
			IPregenPacket.readMap(buffer, this.mappedFeatures, FriendlyByteBuf::readUtf, this::readModlist);
		}

		public void write(RegistryFriendlyByteBuf buffer)
		{
			// Wire layout: the active ids, then a map from string key to inner map, where each
			// inner map goes from string key to a list of ids.
			IPregenPacket.writeCollectionReverse(buffer, this.active, FriendlyByteBuf::writeResourceLocation);
			IPregenPacket.writeMap(buffer, this.mappedFeatures, FriendlyByteBuf::writeUtf, this::writeModList);
		}

		private void writeModList(RegistryFriendlyByteBuf buffer, Map<String, List<ResourceLocation>> entry)
		{
			// Writes the inner map with string keys. In the value lambda, the parameter named key
			// is the buffer, and the id list is written into it.
			IPregenPacket.writeMap(buffer, entry, FriendlyByteBuf::writeUtf, (key,value) -> IPregenPacket.writeCollectionReverse(key, value, FriendlyByteBuf::writeResourceLocation));
		}
		

		private Map<String, List<ResourceLocation>> readModlist(RegistryFriendlyByteBuf buffer)
		{
			// A new linked map is built for each outer entry, and each of its values is a new list
			// filled from the buffer.
			Map<String, List<ResourceLocation>> result = new Object2ObjectLinkedOpenHashMap<>();
			IPregenPacket.readMap(buffer, result, FriendlyByteBuf::readUtf, entryBuffer -> 
			{
			    List<ResourceLocation> list = new ObjectArrayList<>();
                IPregenPacket.readCollection(buffer, list, FriendlyByteBuf::readResourceLocation);
			    return list;
			});
			
			return result;
		}

		@Override
		public void process(Player player)
		{
			// Applies the active set to the local RetrogenManager before the screen update,
			// whichever screen is open.
			RetrogenManager.INSTANCE.onSyncPacket(this.active);
			this.processClient();
		}
		
		@OnlyIn(Dist.CLIENT)
		private void processClient()
		{
			Screen screen = Minecraft.getInstance().screen;
			// Only a RetrogenScreen receives the feature map. With any other screen, the map is
			// dropped, but the active set above has still been applied.
			if(screen instanceof RetrogenScreen)
				((RetrogenScreen)screen).receiveData(this.mappedFeatures);
		}

		@Override
		public Type<? extends CustomPacketPayload> type()
		{
			return RetrogenPacket.ANSWER;
		}
	}

	/**
	 * Packet that enables/disables retrogen feature
	 */
	public static class Change implements IPregenPacket
	{
		ResourceLocation location;
		boolean enable;

		public Change(ResourceLocation location, boolean enable)
		{
			this.location = location;
			this.enable = enable;
		}

		public Change(RegistryFriendlyByteBuf buffer)
		{
			// Reads in the same order write() uses: the id, then the flag.
			this.location = buffer.readResourceLocation();
			this.enable = buffer.readBoolean();
		}

		public void write(RegistryFriendlyByteBuf buffer)
		{
			buffer.writeResourceLocation(this.location);
			buffer.writeBoolean(this.enable);
		}

		@Override
		public void process(Player player)
		{
			// A refused request gets a chat message and a Sync of the unchanged state sent back to
			// the requester only, which puts that client's RetrogenManager back to the server's
			// value.
			if(!ChunkVelrifen.canDoAction(player, PregenAction.COMMANDS))
			{
				player.displayClientMessage(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
				NetworkManager.INSTANCE.sendToPlayer(new Sync(this.location, RetrogenManager.INSTANCE.isActive(this.location)), player);
				return;
			}
			
			if(this.enable)
			    RetrogenManager.INSTANCE.enableFeature(this.location);
			else
			    RetrogenManager.INSTANCE.disableFeature(this.location);
			// The broadcast sends isActive as read after the change, not the requested flag, so
			// every client gets the state the server actually holds.
			NetworkManager.INSTANCE.sendToAllPlayers(new Sync(this.location, RetrogenManager.INSTANCE.isActive(this.location)));
		}

		@Override
		public Type<? extends CustomPacketPayload> type()
		{
			return RetrogenPacket.CHANGE;
		}
	}
	
	/**
	 * Packet that syncs retrogen status from server to client
	 */
	public static class Sync implements IPregenPacket
	{
		ResourceLocation location;
		boolean enable;

		public Sync(ResourceLocation location, boolean enable)
		{
			this.location = location;
			this.enable = enable;
		}

		public Sync(RegistryFriendlyByteBuf buffer)
		{
			this.location = buffer.readResourceLocation();
			this.enable = buffer.readBoolean();
		}

		public void write(RegistryFriendlyByteBuf buffer)
		{
			buffer.writeResourceLocation(this.location);
			buffer.writeBoolean(this.enable);
		}

		@Override
		public void process(Player player)
		{
			// Applies only on the client. A Sync handled on the server side is ignored, so it
			// cannot toggle the server's own features.
			if(!player.level().isClientSide())
				return;
			
			if(this.enable)
                RetrogenManager.INSTANCE.enableFeature(this.location);
            else
                RetrogenManager.INSTANCE.disableFeature(this.location);
		}

		@Override
		public Type<? extends CustomPacketPayload> type()
		{
			return RetrogenPacket.SYNC;
		}
	}
}
