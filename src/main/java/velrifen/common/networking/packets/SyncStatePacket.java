package velrifen.common.networking.packets;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.NetworkManager;

/**
 * Tells the other side that the mod is installed on the sender's side. The client sends it when it
 * logs in; the server remembers that this player's client has the mod and answers with its own
 * state, so the client knows the server has the mod too.
 */
public class SyncStatePacket implements IPregenPacket
{
	public static final StreamCodec<RegistryFriendlyByteBuf, SyncStatePacket> CODEC = CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(SyncStatePacket::new));
	public static final Type<SyncStatePacket> TYPE = IPregenPacket.createType("chunkpregen:sync_state");
	
	Dist side;
	
	public SyncStatePacket(Dist side)
	{
		this.side = side;
	}
	
	public SyncStatePacket(RegistryFriendlyByteBuf buffer)
	{
		this.side = buffer.readEnum(Dist.class);
	}
	
	@Override
	public void write(RegistryFriendlyByteBuf buffer)
	{
		buffer.writeEnum(this.side);
	}
	
	@Override
	public void process(Player player)
	{
		if(this.side.isClient())
		{
			NetworkManager.INSTANCE.setInstalled(((ServerPlayer)player).connection);
			NetworkManager.INSTANCE.sendToPlayer(new SyncStatePacket(Dist.DEDICATED_SERVER), player);
			return;
		}
		this.processClient();
	}
	
	@OnlyIn(Dist.CLIENT)
	private void processClient()
	{
		NetworkManager.INSTANCE.setInstalled(Minecraft.getInstance().getConnection());
	}
	
	@Override
	public Type<? extends CustomPacketPayload> type()
	{
		return TYPE;
	}
}
