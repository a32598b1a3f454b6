// Stand-in for NeoForge's ServerStoppingEvent, posted on NeoForge.EVENT_BUS by the stand-in server.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
	public ServerStoppingEvent(MinecraftServer server) {
		super(server);
	}
}
