/*
 * Pairs a dimension id with a speed factor and defines how each pair is stored. In the config text
 * it is a parsed map with dimension and speed keys; for syncing it is an int followed by a float.
 * getSerializer ties these formats together and offers dimension suggestions for the id field.
 */
package velrifen.impl.config;

import carbonconfiglib.api.IConfigSerializer;
import carbonconfiglib.api.ISuggestionProvider;
import carbonconfiglib.api.buffer.IReadBuffer;
import carbonconfiglib.api.buffer.IWriteBuffer;
import carbonconfiglib.utils.ParsedCollections;
import carbonconfiglib.utils.structure.IStructuredData;
import carbonconfiglib.utils.structure.StructureCompound;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Objects;

public class SpeedEntry {

    int dim;
    float speed;
    
    public SpeedEntry() {
        this(0, 1f);
    }
    
    /**
     * Serves as the parse function; getOrThrow fails on a missing or mistyped key instead of
     * falling back to a default.
     */
    public SpeedEntry(ParsedCollections.ParsedMap map) {
        this(map.getOrThrow("dimension", Integer.class), map.getOrThrow("speed", Float.class));
    }

    public SpeedEntry(int dim, float speed) {
        this.dim = dim;
        this.speed = speed;
    }

    public int getDimension() {
        return this.dim;
    }

    public float getSpeed() {
        return this.speed;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SpeedEntry) {
            SpeedEntry entry = (SpeedEntry) obj;
            // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike
            // ==.
            return Float.compare(this.speed, entry.speed) == 0 && Objects.equals(this.dim, entry.dim);
        }
        return false;
    }

    public ParsedCollections.ParsedMap serialize() {
        ParsedCollections.ParsedMap map = new ParsedCollections.ParsedMap();
        map.put("dimension", this.dim);
        map.put("speed", this.speed);
        return map;
    }
    
    /**
     * Returns a new mutable list on each call: dimensions 0, -1 and 1, all at speed 1.
     */
    public static List<SpeedEntry> getDefaultValues() {
        List<SpeedEntry> list = new ObjectArrayList<>();
        list.add(new SpeedEntry(0, 1f));
        list.add(new SpeedEntry(-1, 1f));
        list.add(new SpeedEntry(1, 1f));
        return list;
    }

    /**
     * Field order must match read: the int dimension first, then the float speed.
     */
    private static void write(IWriteBuffer buffer, SpeedEntry entry) {
        buffer.writeInt(entry.getDimension());
        buffer.writeFloat(entry.getSpeed());
    }

    private static SpeedEntry read(IReadBuffer buffer) {
        return new SpeedEntry(buffer.readInt(), buffer.readFloat());
    }

    public static IConfigSerializer<SpeedEntry> getSerializer() {
        StructureCompound.CompoundBuilder builder = new StructureCompound.CompoundBuilder();
        builder.simple("dimension", IStructuredData.EntryDataType.INTEGER).addSuggestions(DimensionSuggestion.INSTANCE);
        builder.simple("speed", IStructuredData.EntryDataType.FLOAT);
        // The no-arg entry, dimension 0 at speed 1, serves as the template default.
        return IConfigSerializer.simpleSync(builder.build(), new SpeedEntry(), SpeedEntry::new, SpeedEntry::serialize, SpeedEntry::read, SpeedEntry::write);
    }

}
