/*
 * Builds one client in @BeforeAll, kept in the static mc, whose world has a level, a player and a
 * connection that is not connected, then drives the mod's screens on it directly. One test opens
 * each screen, renders a frame and checks for widgets and drawn text; one fills the task creator's
 * fields and reads back the task's area and dimension; one records what the structure screen sends
 * and decodes the teleport target. Each test sets its screen on mc and ends by setting none, and
 * the structure test swaps mc.player for one whose listener records payloads.
 */
package velrifen.client.gui.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velrifen.PregenConfig;
import velrifen.base.impl.comp.CycleButton;
import velrifen.base.impl.comp.PregenTreeList;
import velrifen.client.gui.ChunkScreen;
import velrifen.client.gui.DimensionScreen;
import velrifen.client.gui.DiskScreen;
import velrifen.client.gui.PregenMenu;
import velrifen.client.gui.ProgressScreen;
import velrifen.client.gui.RetrogenScreen;
import velrifen.client.gui.StructureScreen;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.structures.StructureRef;
import velrifen.common.utils.misc.Area;

class ScreensTest {
	static Minecraft mc;

	/** A client in a world whose link to the server is not connected: what the screens send is dropped. */
	@BeforeAll
	static void client(@TempDir Path dir) throws Exception {
		// The mod's paths point into the temporary directory before the config and registries are
		// set up.
		FMLPaths.loadAbsolutePaths(dir);
		PregenConfig.INSTANCE.init();
		BuiltInRegistries.bootStrap();
		LevelStorageSource.LevelStorageAccess access = LevelStorageSource.createDefault(dir.resolve("saves")).createAccess("world");
		// The integrated server supplies the world data and the registry access that the level and
		// the connection below are built from.
		IntegratedServer server = new IntegratedServer(access, MinecraftServer.loadWorldData(access, "1"), new GameProfile(UUID.randomUUID(), "Dev"), true);
		mc = new Minecraft(dir.toFile(), 854, 480);
		ClientLevel level = new ClientLevel(new ServerLevel(server, access, Level.OVERWORLD));
		// The last argument reads mc.player each time it is called, so it follows later
		// replacements of the player.
		Connection link = new Connection(PacketFlow.CLIENTBOUND, mc, server.registryAccess(), () -> mc.player);
		LocalPlayer player = new LocalPlayer(mc, level, new ClientPacketListener(link), new GameProfile(UUID.randomUUID(), "Dev"));
		// The order matters: the structure test expects its first cycle press to move from the
		// Overworld to the Nether.
		player.connection.levels().addAll(List.of(Level.OVERWORLD, Level.NETHER, Level.END));
		mc.level = level;
		mc.player = player;
	}

	@Test
	void screensOpenWithTheirWidgets() {
		for(Screen screen : List.of(new PregenMenu(), new GenCommandScreen(null), new DeleteCommandScreen(null), new TaskScreen(null), new DimensionScreen(1, null), new ChunkScreen(null), new DiskScreen(null), new RetrogenScreen(null), new ProgressScreen(null, UUID.randomUUID(), 10, net.minecraft.network.chat.Component.literal("Deleting")))) {
			mc.setScreen(screen);
			// An empty children() means the screen's init added no widgets; the class name labels
			// the failure.
			assertFalse(screen.children().isEmpty(), screen.getClass().getSimpleName());
			// The frame records the text drawn, so a screen that adds widgets but draws no text
			// still fails.
			GuiGraphics frame = mc.renderFrame();
			assertFalse(frame.getDrawnText().isEmpty(), screen.getClass().getSimpleName() + " draws text");
		}
		// Clearing the screen leaves mc without one for the next test.
		mc.setScreen(null);
	}

	@Test
	void taskCreatorBuildsTheTaskItsFieldsDescribe() {
		GenCommandScreen screen = new GenCommandScreen(null);
		mc.setScreen(screen);
		// The screen is handed a memory figure for the Overworld, 1L << 40 = 1,099,511,627,776,
		// before its validity is checked.
		screen.receivedMemory(Level.OVERWORLD, 1L << 40, true);
		screen.taskName.setValue("test");
		screen.endX.setValue("0");
		assertFalse(screen.updateValidity(), "a radius of 0 is refused, as its tooltip says");
		screen.endX.setValue("1");
		assertTrue(screen.updateValidity());

		// Type radius -> expansion -> area; in area mode the end fields are signed corners.
		screen.type.getOwner().onPress();
		// Two presses step the type from radius (0) through expansion (1) to area (2).
		screen.type.getOwner().onPress();
		assertEquals(2, screen.type.getValue());
		screen.startX.setValue("5");
		screen.startZ.setValue("-4");
		screen.endX.setValue("-20");
		screen.endXType.setValue(false);
		screen.endZ.setValue("3");
		// Worked: startX 5 is chunk 5, block -20 is chunk -2 (floor of -20/16 = -1.25), and startZ
		// -4 and endZ 3 are chunks; once ordered, the area spans x -32 to 80 and z -64 to 48 in
		// blocks.
		ITask task = screen.createTask();
		Area area = task.getArea();
		assertEquals(List.of(-2 * 16, -4 * 16, 5 * 16, 3 * 16), List.of(area.getMinX(), area.getMinZ(), area.getMaxX(), area.getMaxZ()), "block -20 is chunk -2 and the corners are ordered");
		assertEquals(Level.OVERWORLD, task.getDimension());
		mc.setScreen(null);
	}

	@Test
	void aStructureAnswerStaysWithItsDimensionWhenTheScreenCycledOn() {
		List<CustomPacketPayload> sent = new ArrayList<>();
		// Keeps every payload in sent instead of sending it, so the test can decode what the
		// screen would have sent.
		ClientPacketListener listener = new ClientPacketListener(mc.player.connection.getConnection()) {
			@Override
			public void send(CustomPacketPayload payload) {
				sent.add(payload);
			}
		};
		// Copies the three levels so the new player's screens cycle through the same dimensions.
		listener.levels().addAll(mc.player.connection.levels());
		mc.player = new LocalPlayer(mc, mc.level, listener, mc.player.getGameProfile());
		StructureScreen screen = new StructureScreen(null);
		mc.setScreen(screen);
		// The Overworld's answer comes after the dimension was cycled to the Nether, as StructurePacket hands it on.
		screen.children().stream().filter(CycleButton.class::isInstance).map(CycleButton.class::cast).findFirst().orElseThrow().onPress();
		// The answer arrives for the Overworld while the cycle button already shows the Nether.
		screen.acceptData(Level.OVERWORLD, List.of(new StructureRef(ResourceLocation.parse("minecraft:village_plains"), new int[] {0, 0, 1, 1, 0, 0, 0, 15, 10, 15})));
		PregenTreeList<?> tree = screen.children().stream().filter(PregenTreeList.class::isInstance).map(PregenTreeList.class::cast).findFirst().orElseThrow();
		// Expanding the first node makes its entry the second child, whose second child is the
		// teleport button pressed next.
		tree.children().get(0).expand();
		((Button) tree.children().get(1).children().get(1)).onPress();
		// The registry access is null; only the leading resource location is read back from this
		// buffer.
		RegistryFriendlyByteBuf teleport = new RegistryFriendlyByteBuf(Unpooled.buffer(), null, ConnectionType.NEOFORGE);
		((IPregenPacket) sent.get(sent.size() - 1)).write(teleport);
		// The last payload sent begins with the dimension, which must be the answer's, not the one
		// the screen now shows.
		assertEquals(Level.OVERWORLD.location(), teleport.readResourceLocation(), "TP goes to the answer's dimension");
		mc.setScreen(null);
	}
}
