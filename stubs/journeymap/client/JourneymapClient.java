// Stand-in for JourneyMap's client: its core settings, its chunk renderer and the one-off tasks mods queue, run on the client thread after each client tick once mapping has started.
package journeymap.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import journeymap.client.cartography.ChunkRenderController;
import journeymap.client.properties.CoreProperties;

import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class JourneymapClient {
	private static JourneymapClient instance;
	private final CoreProperties coreProperties = new CoreProperties();
	private final ChunkRenderController chunkRenderController = new ChunkRenderController();
	private final Queue<Runnable> oneOffTasks = new ConcurrentLinkedQueue<>();
	private volatile boolean mapping;

	private JourneymapClient() {
		NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> this.runOneOffTasks());
	}

	public static synchronized JourneymapClient getInstance() {
		if (instance == null) instance = new JourneymapClient();
		return instance;
	}

	public boolean isMapping() {
		return this.mapping;
	}

	public void startMapping() {
		this.mapping = true;
	}

	public void queueOneOff(Runnable task) {
		this.oneOffTasks.add(task);
	}

	private void runOneOffTasks() {
		if (!this.mapping) return;
		for (Runnable task = this.oneOffTasks.poll(); task != null; task = this.oneOffTasks.poll()) {
			try {
				task.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public CoreProperties getCoreProperties() {
		return this.coreProperties;
	}

	public ChunkRenderController getChunkRenderController() {
		return this.chunkRenderController;
	}
}
