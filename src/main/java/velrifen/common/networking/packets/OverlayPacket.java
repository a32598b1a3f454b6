/*
 * Carries overlay data: the client sends an empty Request, the server replies with an Answer
 * holding the bytes from ServerManager.sendData, and the client hands those bytes to
 * ClientHandler. No permission check is made on the request.
 */
package velrifen.common.networking.packets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type;
import net.minecraft.world.entity.player.Player;

import velrifen.client.ClientHandler;
import velrifen.common.manager.ServerManager;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.IPregenPacket.IRequestPacket;
import velrifen.common.networking.NetworkManager;

public class OverlayPacket
{
	public static final StreamCodec<RegistryFriendlyByteBuf, Request>	REQUEST_CODEC		= CustomPacketPayload.codec((packet, buffer) -> ((IRequestPacket)packet).write(buffer), IPregenPacket.readPacket(Request::new));
	public static final StreamCodec<RegistryFriendlyByteBuf, Answer>	ANSWER_CODEC		= CustomPacketPayload.codec((packet, buffer) -> packet.write(buffer), IPregenPacket.readPacket(Answer::new));
	
	public static final Type<Request> REQUEST = IPregenPacket.createType("chunkpregen:overlay_request");
	public static final Type<Answer> ANSWER = IPregenPacket.createType("chunkpregen:overlay_answer");

	public static class Request implements IRequestPacket
	{
		public Request() {}
		
		public Request(RegistryFriendlyByteBuf buffer) {}

		@Override
		public void process(Player player)
		{
			// Any player who sends this receives the current data; the bytes are built by
			// ServerManager and are opaque to this class.
			NetworkManager.INSTANCE.sendToPlayer(new Answer(ServerManager.INSTANCE.sendData()), player);
		}

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return REQUEST;
		}
	}

	public static class Answer implements IPregenPacket
	{
		byte[]	data;

		public Answer(byte[] data)
		{
			this.data = data;
		}
		
		public Answer(RegistryFriendlyByteBuf buffer)
		{
			// Reads the length-prefixed array that writeByteArray produced in write.
			this.data = buffer.readByteArray();
		}

		@Override
		public void write(RegistryFriendlyByteBuf buffer)
		{
			buffer.writeByteArray(this.data);
		}

		@Override
		public void process(Player player)
		{
			// Passes the raw bytes unchanged to ClientHandler.onInfoPacketReceived.
			ClientHandler.INSTANCE.onInfoPacketReceived(this.data);
		}

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return ANSWER;
		}
	}
}
