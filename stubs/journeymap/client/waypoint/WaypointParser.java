// Stand-in for JourneyMap's WaypointParser: finds the first waypoint written in JourneyMap's chat text ([key:value, ...] with x, y and z) in a string.
package journeymap.client.waypoint;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import journeymap.api.v2.common.waypoint.Waypoint;

import net.minecraft.core.BlockPos;

public class WaypointParser {
	private static final Pattern GROUP = Pattern.compile("\\[([^\\[\\]]*)\\]");
	private static final Pattern PAIR = Pattern.compile("(\\w+)\\s*:\\s*(\"[^\"]*\"|[^,]*)");

	/** The first bracketed group with whole-number x, y and z; null when there is none. */
	public static Waypoint parse(String text) {
		Matcher group = GROUP.matcher(text);
		while (group.find()) {
			Map<String, String> values = new HashMap<>();
			Matcher pair = PAIR.matcher(group.group(1));
			while (pair.find()) values.put(pair.group(1).toLowerCase(Locale.ROOT), pair.group(2).trim());
			try {
				BlockPos pos = new BlockPos(Integer.parseInt(values.get("x")), Integer.parseInt(values.get("y")), Integer.parseInt(values.get("z")));
				String name = values.containsKey("name") ? values.get("name").replaceAll("^\"|\"$", "") : ClientWaypointImpl.defaultName(pos);
				return new ClientWaypointImpl("journeymap", name, pos, values.getOrDefault("dim", "minecraft:overworld"), ThreadLocalRandom.current().nextInt(0x1000000), true);
			} catch (NumberFormatException e) {
				// not a waypoint: try the next group
			}
		}
		return null;
	}
}
