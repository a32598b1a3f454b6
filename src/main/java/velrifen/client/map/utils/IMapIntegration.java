/*
 * Declares the operations the map uses to recognise waypoint text, convert between that text and
 * WaypointStorage.Waypoint, save points and rewrite chat messages. DummyMapIntegration does this
 * by parsing bracketed key:value text itself, and MapSupport.INSTANCE holds it as the default.
 * That field is public and non-final, so another implementation can be assigned. DummyWaypoint
 * carries the parsed values until toWaypoint builds the stored form.
 */
package velrifen.client.map.utils;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import velrifen.client.map.storage.WaypointStorage;

public interface IMapIntegration {
	public static class DummyMapIntegration implements IMapIntegration {

		@Override
		public boolean isDummy() {
			return true;
		}

		@Override
		public boolean isJourneyMapWaypoint(String value) {
			// Text containing pregenignore is rejected even when it parses.
			return parseChat(value) != null && !value.contains("pregenignore");
		}

		@Override
		public WaypointStorage.Waypoint parseJourneyMapWaypoint(String value) {
			DummyWaypoint point = parseChat(value);
			return point == null ? null : point.toWaypoint();
		}

		@Override
		public void saveJourneyMapWaypoint(WaypointStorage.Waypoint point) {}

		@Override
		public String toJourneyMapPoint(WaypointStorage.Waypoint point) {
			StringJoiner joiner = new StringJoiner(",", "[", "]");
			// The name is left out when it equals the default "x, z" form, such as "5, -3"; line
			// breaks are removed so the name stays on one line.
			if(!point.name().equals(String.format("%s, %s", point.x(), point.z()))) {
				joiner.add("name:\"" + point.name().replaceAll("\n", "") + "\"");
			}
			joiner.add("x:" + point.x());
			joiner.add("y:" + point.y());
			joiner.add("z:" + point.z());
			// Produces text such as [x:5,y:64,z:-3,dim:minecraft:overworld], which parse reads
			// back because each entry splits on its first colon only.
			joiner.add("dim:" + point.origin().location());
			return joiner.toString();
		}
		
		@Override
		public boolean integrateIntoJourneyMapMessage(Component original, BiFunction<Boolean, WaypointStorage.Waypoint, Component> generator, Consumer<Component> output) {
			try {
				// Exceptions from parsing, the generator or the output are swallowed; a failed
				// parse returns before output is called.
				DummyWaypoint point = parseChat(original.getString());
				if(point == null) return false;
				output.accept(generator.apply(true, point.toWaypoint()));
				return false;
			} catch(Exception e) {
			}
			return false;
		}
		
		private DummyWaypoint parseChat(String value) {
			// Takes the text between the first [ and the last ], so the chat text around it is
			// ignored; no brackets, or a ] before the [, gives null.
			int start = value.indexOf('[');
			int end = value.lastIndexOf(']');
			if(start < 0 || end < start) return null;
			return parse(value.substring(start + 1, end));
		}
		
		private DummyWaypoint parse(String value) {
			try {
				String[] split = value.split(",");
				Map<String, String> args = new HashMap<>();
				for(String arg : split) {
					String[] entry = arg.split(":", 2);
					// Entries without a colon are skipped; keys are lower-cased, and values are
					// kept as written.
					if(entry.length != 2) continue;
					args.put(entry[0].toLowerCase(Locale.ROOT), entry[1]);
				}
				if(args.isEmpty()) return null;
				// x, y and z must all be present, but their values may be blank, in which case the
				// parseCoord defaults apply.
				if(!args.keySet().containsAll(Arrays.asList("x", "y", "z"))) return null;
				
				BlockPos pos = new BlockPos(parseCoord("x", args, 0), parseCoord("y", args, 64), parseCoord("z", args, 0));
				// dim defaults to the overworld; an exception here or above makes parse return
				// null.
				ResourceKey<Level> origin = ResourceKey.create(Registries.DIMENSION, ResourceLocation.tryParse(args.getOrDefault("dim", "minecraft:overworld")));
				RandomSource source = RandomSource.create();
				// Opaque color: alpha is forced to FF and the three colour channels are random.
				int color = 0xFF000000 | ((source.nextInt(255) << 16) | (source.nextInt(255) << 8) | (source.nextInt(255)));
				// Strips one leading and one trailing quote from the name.
				return new DummyWaypoint(args.getOrDefault("name", "New Waypoint").replaceAll("^\"|\"$", ""), origin, pos, color);
			} catch(Exception e) {
				return null;
			}
		}
		
		private static int parseCoord(String key, Map<String, String> parse, int defaultValue) {
			try {
				String result = parse.get(key);
				// A blank or non-numeric value gives defaultValue, which is 0 for x and z and 64
				// for y.
				return result == null || result.isBlank() ? defaultValue : Integer.parseInt(result);
			} catch(Exception e) {
				return defaultValue;
			}
		}

	}
	public static record DummyWaypoint(String name, ResourceKey<Level> dimension, BlockPos pos, int color) {
		public WaypointStorage.Waypoint toWaypoint() {
			// The dimension is both the single entry of the set and the origin, and the position
			// is packed with BlockPos.asLong.
			return new WaypointStorage.Waypoint(new ObjectLinkedOpenHashSet<>(ObjectLists.singleton(dimension)), dimension, pos.asLong(), name, color, ResourceLocation.fromNamespaceAndPath("chunkpregen", "unknown"), true, WaypointStorage.WaypointType.NORMAL);
		}
	}
	public static class MapSupport {
		public static IMapIntegration INSTANCE = new DummyMapIntegration();
	}
	
	boolean isJourneyMapWaypoint(String data);
	WaypointStorage.Waypoint parseJourneyMapWaypoint(String data);
	void saveJourneyMapWaypoint(WaypointStorage.Waypoint point);
	String toJourneyMapPoint(WaypointStorage.Waypoint point);
	boolean isDummy();
	boolean integrateIntoJourneyMapMessage(Component original, BiFunction<Boolean, WaypointStorage.Waypoint, Component> generator, Consumer<Component> output);
}
