/*
 * Checks that the overlay renderer skips an entry whose type it does not know, using that entry's
 * length prefix, and still reads the entries after it. The test first points FML's paths at a temp
 * folder and initialises the config and IProcessorInfo. It then builds a payload by hand: one
 * dimension entry of type 99 and one task entry of type 3, each with its data as a length-prefixed
 * byte array. The bytes are passed to onInfoPacketReceived, and the renderer's collections are
 * checked.
 */
package velrifen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.PregenConfig;
import velrifen.client.info.IProcessorInfo;

class ProcessorRendererTest {
	/**
	 * readBytes moves the reader index, so the buffer has nothing left to read after the copy.
	 */
	static byte[] bytes(FriendlyByteBuf buf) {
		byte[] data = new byte[buf.readableBytes()];
		buf.readBytes(data);
		return data;
	}

	@Test
	void anEntryOfUnknownTypeIsSkippedWithItsData(@TempDir Path dir) {
		FMLPaths.loadAbsolutePaths(dir);
		PregenConfig.INSTANCE.init();
		IProcessorInfo.init();
		// Laid out as the server's overlay payload: dimension entries, then task entries.
		FriendlyByteBuf payload = new FriendlyByteBuf(Unpooled.buffer());
		// The count of dimension entries, followed by each entry's id, type byte and data.
		payload.writeInt(1);
		payload.writeResourceLocation(Level.OVERWORLD.location());
		payload.writeByte(99);
		// writeByteArray writes a VarInt length before the bytes, so a reader can skip these 5
		// bytes without knowing what the type means.
		payload.writeByteArray(new byte[] {0, 0, 0, 7, 1});
		UUID task = UUID.randomUUID();
		// The task entry's data is built in a buffer of its own, so it can be wrapped as a single
		// length-prefixed array, the same way as the unknown entry.
		FriendlyByteBuf age = new FriendlyByteBuf(Unpooled.buffer());
		age.writeResourceLocation(Level.NETHER.location());
		age.writeVarInt(2);
		age.writeVarInt(4);
		age.writeLong(10);
		age.writeLong(40);
		// The count of task entries, which comes after the dimension entries.
		payload.writeInt(1);
		payload.writeUUID(task);
		payload.writeByte(3);
		payload.writeByteArray(bytes(age));

		ProcessorRenderer renderer = new ProcessorRenderer();
		renderer.onInfoPacketReceived(bytes(payload));
		assertTrue(renderer.infos.isEmpty(), "a type this client does not know is left out");
		assertEquals(List.of(task), renderer.miniInfos, "and the entries after it are still read");
		// byTaskId holds an entry for the task with a non-zero height, which shows the task's data
		// was decoded rather than just listed.
		assertTrue(renderer.byTaskId.get(task).getHeight() > 0);
	}
}
