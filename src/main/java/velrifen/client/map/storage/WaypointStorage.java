/*
 * Keeps map waypoints in a list backed by a JSON file. The constructor loads any existing file.
 * Each add, remove or replace bumps a version counter and rewrites the whole file, unless bulk
 * mode is on. Turning bulk mode off writes the file once. The nested Waypoint record packs its
 * position into a BlockPos long and converts to and from a JSON object for the file, and to and
 * from a bracketed key=value string for chat. TEMP waypoints are kept in memory but never written
 * to the file.
 */
package velrifen.client.map.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import velrifen.base.api.TextUtil;
import velrifen.client.map.texture.IconAtlas;

public class WaypointStorage {
    Path file;
    /**
     * Counts every mutation (starting at 0; load does not bump it), so a caller can compare
     * getVersion results to notice that the list changed.
     */
    int version;
    /**
     * While true, mutations only touch memory; setBulkWriting(false) then flushes them in one
     * save.
     */
    boolean bulk = false;
    List<Waypoint> waypoints = new ObjectArrayList<>();

    public WaypointStorage(Path file) {
        this.file = file;
        // load appends to the empty list, so a missing or unreadable file leaves the storage empty
        // rather than failing construction.
        load();
    }

    public void add(Waypoint waypoint) {
        waypoints.add(waypoint);
        version++;
        if (!bulk) {
            save();
        }
    }

    public void remove(Waypoint waypoint) {
        // Removal uses record equality over all components; when nothing matches, the version
        // still increments and the file is still rewritten.
        waypoints.remove(waypoint);
        version++;
        if (!bulk) {
            save();
        }
    }

    public void replace(Waypoint original, Waypoint replacement) {
        // indexOf compares by record equality; if the original is not present, the list, version
        // and file are all left untouched.
        int index = waypoints.indexOf(original);
        if (index < 0) {
            return;
        }
        waypoints.set(index, replacement);
        version++;
        if (!bulk) {
            save();
        }
    }

    public void setBulkWriting(boolean value) {
        // Repeating the current value does nothing, so a redundant setBulkWriting(false) does not
        // trigger an extra save.
        if (bulk == value) {
            return;
        }
        bulk = value;
        if (!bulk) {
            save();
        }
    }

    public int getVersion() {
        return version;
    }

    public List<Waypoint> getAllWaypoints() {
        // A read-only view over the live list, so it reflects later adds and removes.
        return Collections.unmodifiableList(waypoints);
    }

    public Stream<Waypoint> getWaypointsForDimension(ResourceKey<Level> dimension) {
        // Filters on the waypoint's dimensions set, not its origin, so a waypoint with an empty
        // set appears in no dimension.
        return waypoints.stream().filter(waypoint -> waypoint.dimensions.contains(dimension));
    }

    public void load() {
        if (Files.notExists(file)) {
            return;
        }

        // An unparsable file, or one without a "waypoints" array, throws inside this block; the
        // error is printed and any entries added before the failure stay in the list.
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray array = obj.getAsJsonArray("waypoints");
            for (JsonElement el : array) {
                Waypoint entry = Waypoint.of(el.getAsJsonObject());
                // Waypoint.of returns null for a malformed entry, so one bad entry is skipped
                // instead of aborting the whole load.
                if (entry == null) {
                    continue;
                }
                waypoints.add(entry);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void save() {
        JsonArray array = new JsonArray();
        for (Waypoint entry : waypoints) {
            if (entry.temp()) {
                continue;
            }
            array.add(entry.save());
        }

        JsonObject data = new JsonObject();
        data.add("waypoints", array);

        // newBufferedWriter creates or truncates the file, so every save replaces the whole
        // content; write errors are printed and swallowed.
        try (JsonWriter writer = new JsonWriter(Files.newBufferedWriter(file))) {
            writer.setIndent("\t");
            Streams.write(data, writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public enum WaypointType {
        NORMAL,
        TEMP,
        DEATH
    }

    /**
     * Position is a BlockPos-packed long and color is an RGB int; instances are immutable, and the
     * with-style methods return copies.
     */
    public record Waypoint(Set<ResourceKey<Level>> dimensions, ResourceKey<Level> origin, long position, String name,
                           int color, ResourceLocation icon, boolean enabled, WaypointType type) {

        public static Waypoint of(JsonObject obj) {
            try {
                Set<ResourceKey<Level>> dimensions = new ObjectLinkedOpenHashSet<>();
                for (JsonElement element : obj.getAsJsonArray("dimensions")) {
                    dimensions.add(dimension(element.getAsString()));
                }
                long pos = BlockPos.asLong(obj.get("x").getAsInt(), obj.get("y").getAsInt(), obj.get("z").getAsInt());
                WaypointType type = WaypointType.valueOf(obj.get("type").getAsString().toUpperCase(Locale.ROOT));
                // Long.decode accepts the "#RRGGBB" form that save writes, and the mask keeps only
                // the low 24 RGB bits; any missing field, unknown type or bad number throws and
                // ends in the null return below.
                return new Waypoint(dimensions, dimension(obj.get("origin").getAsString()), pos, obj.get("name").getAsString(), Long.decode(obj.get("color").getAsString()).intValue() & 0xFFFFFF, ResourceLocation.tryParse(obj.get("icon").getAsString()), obj.get("enabled").getAsBoolean(), type);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public static Waypoint parseChat(String value) {
            // Takes the text between the first '[' and the last ']', e.g. "<player>
            // [Name=Home,X=1,Y=64,Z=2,Origin=minecraft:overworld]" yields the inner key list; no
            // brackets, or ']' before '[', gives null.
            int start = value.indexOf('[');
            int end = value.lastIndexOf(']');
            if (start < 0 || end <= start) {
                return null;
            }
            return parse(value.substring(start + 1, end));
        }

        public static Waypoint parse(String value) {
            try {
                // Pairs are split on ',' and then on '=', so a value containing either character
                // breaks apart; any piece that is not exactly key=value is dropped.
                String[] split = value.split(",");
                Map<String, String> args = new HashMap<>();
                for (String arg : split) {
                    String[] entry = arg.split("=");
                    if (entry.length == 2) {
                        // Keys are lowercased and passed through TextUtil.firstLetterUppercase, so
                        // that input like "x" or "ORIGIN" matches the capitalized names checked
                        // below.
                        args.put(TextUtil.firstLetterUppercase(entry[0].toLowerCase(Locale.ROOT)), entry[1]);
                    }
                }

                if (args.isEmpty()) {
                    return null;
                }

                // X, Y, Z and Origin must be present. A key like "X=" has no value part and is
                // never stored, so the coordinate defaults below only apply to a blank or
                // non-numeric value.
                if (!args.keySet().containsAll(Arrays.asList("X", "Y", "Z", "Origin"))) {
                    return null;
                }

                long pos = BlockPos.asLong(parseCoord("X", args, 0), parseCoord("Y", args, 64), parseCoord("Z", args, 0));
                ResourceKey<Level> origin = dimension(args.getOrDefault("Origin", "minecraft:overworld"));
                Set<ResourceKey<Level>> dimensions = new ObjectLinkedOpenHashSet<>();

                String dims = args.getOrDefault("Dimensions", "").trim();
                // Dimensions is optional and semicolon-separated; without it the set stays empty.
                if (!dims.isBlank()) {
                    for (String entry : dims.split(";")) {
                        dimensions.add(dimension(entry));
                    }
                }
                ResourceLocation location = ResourceLocation.tryParse(args.getOrDefault("Icon", "chunkpregen:unknown"));
                // An icon the atlas cannot resolve is replaced by the atlas's missing-icon name.
                if (IconAtlas.INSTANCE.getIcon(location) == null) {
                    location = IconAtlas.INSTANCE.missing();
                }
                // An unknown Type value throws IllegalArgumentException, and the catch below turns
                // it into null; parsed waypoints always start enabled.
                WaypointType type = WaypointType.valueOf(args.getOrDefault("Type", WaypointType.NORMAL.name()).toUpperCase(Locale.ROOT));
                return new Waypoint(dimensions, origin, pos, args.getOrDefault("Name", "New Waypoint"), parseColor(args.getOrDefault("Color", "#FF0000")), location, true, type);
            } catch (Exception ignored) {
            }
            return null;
        }

        /**
         * Long.decode accepts "#FF8800", "0xFF8800" or decimal; unlike of, the result is not
         * masked. Unparsable input gives red, 0xFF0000.
         */
        private static int parseColor(String value) {
            try {
                return Long.decode(value).intValue();
            } catch (Exception ignored) {
            }
            return 0xFF0000;
        }

        /**
         * Returns defaultValue for an absent, blank or non-integer value, e.g. "Y=abc" gives 64.
         */
        private static int parseCoord(String key, Map<String, String> parse, int defaultValue) {
            try {
                String result = parse.get(key);
                if (result == null || result.isBlank()) {
                    return defaultValue;
                }
                return Integer.parseInt(result);
            } catch (Exception ignored) {
            }
            return defaultValue;
        }

        /**
         * Scales X and Z but keeps Y, truncating toward zero: x=100 at scale 0.125 gives 12, and
         * x=-100 gives -12.
         */
        public long scaledPosition(double scale) {
            return BlockPos.asLong((int) (BlockPos.getX(position) * scale), BlockPos.getY(position), (int) (BlockPos.getZ(position) * scale));
        }

        /**
         * A box with zero width in X and Z at the scaled point, spanning minY to maxY.
         */
        public AABB scaledBox(double scale, int minY, int maxY) {
            return new AABB((int) (BlockPos.getX(position) * scale), minY, (int) (BlockPos.getZ(position) * scale), (int) (BlockPos.getX(position) * scale), maxY, (int) (BlockPos.getZ(position) * scale));
        }

        public Waypoint setEnabled(boolean value) {
            // Returns the same instance when nothing changes, avoiding a needless copy.
            if (enabled() == value) {
                return this;
            }
            return new Waypoint(dimensions, origin, position, name, color, icon, value, type);
        }

        public Waypoint withNewPos(int x, int z) {
            if (x == BlockPos.getX(position) && z == BlockPos.getZ(position)) {
                return this;
            }
            // Y is carried over from the current position, since only X and Z are replaced.
            return new Waypoint(dimensions, origin, BlockPos.asLong(x, BlockPos.getY(position), z), name, color, icon, enabled, type);
        }

        private static ResourceKey<Level> dimension(String name) {
            // Parses a namespaced id such as "minecraft:the_nether" into a dimension key.
            return ResourceKey.create(Registries.DIMENSION, ResourceLocation.tryParse(name));
        }

        public boolean containsAny(List<ResourceKey<Level>> dimensions) {
            // Index loop over the argument; an empty list gives false.
            for (int i = 0, m = dimensions.size(); i < m; i++) {
                if (this.dimensions().contains(dimensions.get(i))) {
                    return true;
                }
            }
            return false;
        }

        public boolean temp() {
            return type() == WaypointType.TEMP;
        }

        public int x() {
            return BlockPos.getX(position);
        }

        public int y() {
            return BlockPos.getY(position);
        }

        public int z() {
            return BlockPos.getZ(position);
        }

        /**
         * Inclusive square test on the scaled X/Z position: x=100 at scale 0.5 becomes 50, which
         * matches x=48 with radius 2 (range 46..50).
         */
        public boolean isPositionMatching(int x, int z, int radius, double scale) {
            int posX = (int) (BlockPos.getX(position) * scale);
            int posZ = (int) (BlockPos.getZ(position) * scale);
            return posX >= x - radius && posX <= x + radius && posZ >= z - radius && posZ <= z + radius;
        }

        /**
         * Produces the bracketed form that parseChat/parse read back; enabled and type are left
         * out, so a round trip yields an enabled NORMAL waypoint.
         */
        public String toChat() {
            StringJoiner joiner = new StringJoiner(",", "[", "]");
            joiner.add("Name=" + name);
            joiner.add("X=" + BlockPos.getX(position));
            joiner.add("Y=" + BlockPos.getY(position));
            joiner.add("Z=" + BlockPos.getZ(position));
            // OR-ing in 0x1000000 forces seven hex digits and substring(1) drops the leading 1,
            // giving zero-padded RGB: 0xFF becomes "10000ff", then "0000FF".
            joiner.add("Color=#" + Integer.toHexString(0x1000000 | color & 0xFFFFFF).substring(1).toUpperCase(Locale.ROOT));
            joiner.add("Icon=" + icon.toString());
            joiner.add("Origin=" + origin.location().toString());
            joiner.add("Dimensions=" + String.join(";", dimensions().stream().map(ResourceKey::location).map(ResourceLocation::toString).toList()));

            return joiner.toString();
        }

        /**
         * Writes the same keys that of reads, with type lowercased and color in the same padded
         * "#RRGGBB" form.
         */
        public JsonObject save() {
            JsonObject obj = new JsonObject();
            JsonArray array = new JsonArray();
            for (ResourceKey<Level> dim : dimensions) {
                array.add(dim.location().toString());
            }
            obj.add("dimensions", array);
            obj.addProperty("origin", origin.location().toString());
            obj.addProperty("x", BlockPos.getX(position));
            obj.addProperty("y", BlockPos.getY(position));
            obj.addProperty("z", BlockPos.getZ(position));
            obj.addProperty("name", name);
            obj.addProperty("color", "#" + Integer.toHexString(0x1000000 | color & 0xFFFFFF).substring(1).toUpperCase(Locale.ROOT));
            obj.addProperty("icon", icon.toString());
            obj.addProperty("enabled", enabled);
            obj.addProperty("type", type.name().toLowerCase(Locale.ROOT));

            return obj;
        }
    }
}
