// Stand-in for JourneyMap's mod entry (constructed only when JourneyMap counts as installed, -Djourneymap=true): on the client it registers
// JourneyMap's key mapping for the fullscreen map (J) on its mod bus, opens the fullscreen map when that key is pressed in game, and hands
// the chat messages the player receives to its chat handler.
package journeymap.common;

import journeymap.client.event.ChatEventHandler;
import journeymap.client.ui.fullscreen.Fullscreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

@Mod("journeymap")
public class Journeymap {
	public Journeymap(IEventBus modBus, Dist dist) {
		if (!dist.isClient()) return;
		KeyMapping fullscreen = new KeyMapping("key.journeymap.fullscreen_toggle", GLFW.GLFW_KEY_J, "key.category.journeymap");
		modBus.addListener(RegisterKeyMappingsEvent.class, event -> event.register(fullscreen));
		NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
			Minecraft minecraft = Minecraft.getInstance();
			while (fullscreen.consumeClick()) {
				if (minecraft.screen == null && minecraft.level != null) minecraft.setScreen(new Fullscreen());
			}
		});
		NeoForge.EVENT_BUS.addListener(ClientChatReceivedEvent.class, ChatEventHandler::onClientChatEvent);
	}
}
