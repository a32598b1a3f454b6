// Stand-in for JourneyMap's chat handling: the first waypoint written in JourneyMap's chat text ([name:"Home", x:1, y:64, z:-2, ...]) in a
// received message becomes a link (hover: what a click does; click: JourneyMap's waypoint edit command with that text). In a translated
// message (such as a player's chat line) the argument holding the waypoint is replaced by its text with the link as first sibling.
package journeymap.client.event;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import journeymap.client.waypoint.WaypointParser;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;

public class ChatEventHandler {
	private static final Pattern GROUP = Pattern.compile("\\[[^\\[\\]]*\\]");

	public static void onClientChatEvent(ClientChatReceivedEvent event) {
		Component message = event.getMessage();
		if (WaypointParser.parse(message.getString()) == null) return;
		if (!(message.getContents() instanceof TranslatableContents contents)) {
			event.setMessage(link(message.getString()).withStyle(message.getStyle()));
			return;
		}
		Object[] args = contents.getArgs().clone();
		for (int i = 0; i < args.length; i++) {
			String text = args[i] instanceof Component component ? component.getString() : String.valueOf(args[i]);
			if (WaypointParser.parse(text) == null) continue;
			args[i] = link(text);
			break;
		}
		MutableComponent linked = Component.translatableWithFallback(contents.getKey(), contents.getFallback(), args).withStyle(message.getStyle());
		message.getSiblings().forEach(linked::append);
		event.setMessage(linked);
	}

	/** The text before the first waypoint, with the waypoint as a link and the rest of the text as siblings. */
	private static MutableComponent link(String text) {
		Matcher group = GROUP.matcher(text);
		while (group.find() && WaypointParser.parse(group.group()) == null) {
			// not a waypoint: try the next group
		}
		Style style = Style.EMPTY.applyFormat(ChatFormatting.AQUA).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/jm wpedit " + group.group()))
				.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to add this waypoint to JourneyMap")));
		return Component.literal(text.substring(0, group.start())).append(Component.literal(group.group()).withStyle(style)).append(text.substring(group.end()));
	}
}
