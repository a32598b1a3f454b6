/*
 * Encodes sample packets of each family with its StreamCodec and checks each round trip through
 * one helper. It decodes from the same buffer, demands no bytes left over, then encodes the
 * decoded packet into a second buffer and compares hex dumps. The samples cover dimension keys, a
 * styled component with a translation argument, ordered maps, sets, nested maps, a disk entry
 * tree, and a map handshake both with an id and without one.
 */
package velrifen.common.networking.packets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.objects.Object2FloatLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.junit.jupiter.api.Test;

import velrifen.common.map.storage.MapPermission.MapAction;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.tracker.DiskTracker;

/**
 * Each packet family through its own codec: the bytes written are read back completely, and the
 * packet that was read writes the same bytes again.
 */
class PacketCodecTest {
	/**
	 * Shared by the retrogen sample as both a selected entry and a member of a group.
	 */
	private static final ResourceLocation ORE = ResourceLocation.fromNamespaceAndPath("minecraft", "ore_iron");
	/**
	 * A fixed id whose low half is negative, so the sign bit of the second long is carried through
	 * too.
	 */
	private static final UUID ID = new UUID(0x1234_5678_9ABCL, -42L);

	private static <T extends IPregenPacket> void assertRoundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T packet) {
		RegistryFriendlyByteBuf written = new RegistryFriendlyByteBuf(Unpooled.buffer(), null, ConnectionType.NEOFORGE);
		codec.encode(written, packet);
		// Saved before decoding moves the reader index, so the dump below covers exactly the
		// written bytes.
		int size = written.writerIndex();
		T read = codec.decode(written);
		assertNotNull(read, "the packet could not be read back");
		// Zero readable bytes means decode consumed everything encode wrote.
		assertEquals(0, written.readableBytes(), "bytes left unread");
		RegistryFriendlyByteBuf again = new RegistryFriendlyByteBuf(Unpooled.buffer(), null, ConnectionType.NEOFORGE);
		codec.encode(again, read);
		// hexDump(buf) covers only readable bytes, and decode has read all of written, so its dump
		// needs the explicit 0..size range. again is still unread and dumps whole.
		assertEquals(ByteBufUtil.hexDump(written, 0, size), ByteBufUtil.hexDump(again));
	}

	@Test
	void syncStateAndMenuPackets() {
		assertRoundTrip(SyncStatePacket.CODEC, new SyncStatePacket(Dist.DEDICATED_SERVER));
		assertRoundTrip(CommandPacket.ANSWER_CODEC, new CommandPacket.Answer(2, true, 5, 3, 1));
		assertRoundTrip(MemoryPacket.ANSWER_CODEC, new MemoryPacket.Answer(Level.NETHER, 123_456_789L, false));
		assertRoundTrip(OverlayPacket.ANSWER_CODEC, new OverlayPacket.Answer(new byte[] {1, 2, 3, -4}));
		assertRoundTrip(ProgressPacket.START_CODEC, new ProgressPacket.Start(1_000_000L, ID, Component.literal("Deleting ").withStyle(ChatFormatting.RED).append(Component.translatable("gui.chunk_pregen.key", "7"))));
		// Linked maps keep insertion order, so the second encoding writes entries in the same
		// order and the bytes can match.
		Object2FloatMap<ResourceKey<Level>> speeds = new Object2FloatLinkedOpenHashMap<>();
		speeds.put(Level.NETHER, 1.5F);
		speeds.put(Level.OVERWORLD, 20F);
		assertRoundTrip(TaskPacket.ANSWER_SPEEDS_CODEC, new TaskPacket.AnswerSpeeds(speeds));
		// Every set and map here has one entry, so iteration order cannot change the bytes.
		assertRoundTrip(RetrogenPacket.ANSWER_CODEC, new RetrogenPacket.Answer(Set.of(ORE), Map.of("minecraft", Map.of("ores", List.of(ORE, ResourceLocation.fromNamespaceAndPath("minecraft", "ore_gold"))))));
	}

	@Test
	void worldScanPackets() {
		assertRoundTrip(ChunkPacket.TELEPORT_CODEC, new ChunkPacket.TPAction(Level.END, ChunkPos.asLong(3, -7)));
		assertRoundTrip(TypePacket.REQUEST_CODEC, new TypePacket.Request(3, Level.OVERWORLD));
		assertRoundTrip(TrackerPacket.REQUEST_CODEC, new TrackerPacket.Request(Level.NETHER));
		// A root holding one child that carries a Summary, so both entry forms and the nesting are
		// encoded.
		DiskTracker.DiskEntry root = new DiskTracker.DiskEntry(Component.literal("World"));
		root.addChild(new DiskTracker.DiskEntry(Component.literal("region"), new DiskTracker.Summary(4, 81_920L)));
		assertRoundTrip(DiskPacket.ANSWER_CODEC, new DiskPacket.Answer(root));
		// Linked for the same ordered output as the speeds map.
		Object2LongMap<UUID> known = new Object2LongLinkedOpenHashMap<>();
		known.put(ID, 77L);
		assertRoundTrip(MiniMapPacket.REVALIDATION_REQUEST_CODEC, new MiniMapPacket.RevalidationRequest(Set.of(new UUID(1L, 2L)), known));
	}

	@Test
	void mapHandshakeBothWays() {
		ResourceKey<net.minecraft.world.level.dimension.DimensionType> type = ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether"));
		assertRoundTrip(ServerMapPacket.HANDSHAKE_ANSWER_CODEC, new ServerMapPacket.HandshakeAnswer(ID, true, 0, EnumSet.of(MapAction.VIEW_MAP, MapAction.ALLOW_TELEPORT), Map.of(Level.NETHER, type)));
		// Uses a null id, false, no actions and an empty map, so the codec's empty and absent
		// cases are covered next to the full one.
		assertRoundTrip(ServerMapPacket.HANDSHAKE_ANSWER_CODEC, new ServerMapPacket.HandshakeAnswer(null, false, 2, EnumSet.noneOf(MapAction.class), Map.of()));
	}
}
