// Stand-in for NeoForge's NetworkRegistry: the registered payload types; turns a payload into bytes (type id, then its codec) and back into a handled payload.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class NetworkRegistry {
	private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();

	record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Set<PacketFlow> flows) {
	}

	public static void clear() {
		PAYLOADS.clear();
	}

	static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Set<PacketFlow> flows) {
		if (PAYLOADS.putIfAbsent(type.id(), new Registration<>(codec, handler, flows)) != null) {
			throw new IllegalStateException("Duplicate payload type: " + type.id());
		}
	}

	/**
	 * Writes the payload's type id and then the payload through its registered codec. A payload
	 * that is not registered for this direction may not be sent.
	 */
	@SuppressWarnings("unchecked")
	public static ByteBuf encode(CustomPacketPayload payload, PacketFlow flow, RegistryAccess registryAccess) {
		ResourceLocation id = payload.type().id();
		Registration<CustomPacketPayload> registration = (Registration<CustomPacketPayload>) PAYLOADS.get(id);
		if (registration == null || !registration.flows().contains(flow)) {
			throw new UnsupportedOperationException("Payload " + id + " may not be sent " + (flow == PacketFlow.SERVERBOUND ? "to the server" : "to the client"));
		}
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess, ConnectionType.NEOFORGE);
		buffer.writeResourceLocation(id);
		registration.codec().encode(buffer, payload);
		return buffer;
	}

	/**
	 * Reads the type id, decodes the payload with its codec and hands it to its handler.
	 */
	@SuppressWarnings("unchecked")
	public static void handle(ByteBuf bytes, PacketFlow flow, RegistryAccess registryAccess, IPayloadContext context) {
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(bytes, registryAccess, ConnectionType.NEOFORGE);
		ResourceLocation id = buffer.readResourceLocation();
		Registration<CustomPacketPayload> registration = (Registration<CustomPacketPayload>) PAYLOADS.get(id);
		if (registration == null || !registration.flows().contains(flow)) {
			throw new IllegalStateException("Received unknown payload " + id);
		}
		CustomPacketPayload payload = registration.codec().decode(buffer);
		if (buffer.isReadable()) {
			throw new IllegalStateException("Payload " + id + " left " + buffer.readableBytes() + " bytes unread");
		}
		registration.handler().handle(payload, context);
	}
}
