/*
 * Pairs a dimension key with a float speed and converts it for the config library. The map
 * constructor and serialize handle the dimension and speed keys, while read and write handle the
 * sync buffer. getSerializer builds the structure, suggests dimensions through DimensionSuggestion
 * and checks dimension text with dimension. getDefaultValues supplies the overworld, nether and
 * end at speed 1.
 */
package velrifen.common.utils.config.internal;

import carbonconfiglib.api.IConfigSerializer;
import carbonconfiglib.api.buffer.IReadBuffer;
import carbonconfiglib.api.buffer.IWriteBuffer;
import carbonconfiglib.utils.ParseResult;
import carbonconfiglib.utils.ParsedCollections;
import carbonconfiglib.utils.structure.IStructuredData;
import carbonconfiglib.utils.structure.StructureCompound;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class SpeedEntry {
    
    ResourceKey<Level> dim;
    float speed;
    
    /**
     * Template instance passed to the serializer: the overworld at speed 1.
     */
    public SpeedEntry() {
        this(Level.OVERWORLD, 1.0F);
    }
    
    /**
     * Serves as the parse function in getSerializer; it reads dimension as a ResourceLocation and
     * speed as a Float from the map.
     */
    public SpeedEntry(ParsedCollections.ParsedMap map) {
        this(ResourceKey.create(Registries.DIMENSION, map.getOrThrow("dimension", ResourceLocation.class)), map.getOrThrow("speed", Float.class));
    }
    
    public SpeedEntry(ResourceKey<Level> dim, float speed) {
        this.dim = dim;
        this.speed = speed;
    }
    
    public ResourceKey<Level> getDimension(){
        return this.dim;
    }
    
    public float getSpeed() {
        return this.speed;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof SpeedEntry entry) {
            // Float.compare makes NaN equal to NaN and 0.0 unequal to -0.0, and the dimension keys
            // must also match.
            return Float.compare(this.speed, entry.speed) == 0 && Objects.equals(this.dim, entry.dim);
        }
        return false;
    }
    
    public ParsedCollections.ParsedMap serialize() {
        ParsedCollections.ParsedMap map = new ParsedCollections.ParsedMap();
        // Stores the ResourceLocation object itself; getSerializer pairs this field with
        // ResourceLocation::toString for its text form.
        map.put("dimension", this.dim.location());
        map.put("speed", this.speed);
        return map;
    }
    
    public static List<SpeedEntry> getDefaultValues(){
        // Builds a new mutable list on each call, so a caller can change it without affecting
        // later defaults.
        List<SpeedEntry> list = new ObjectArrayList<>();
        list.add(new SpeedEntry(Level.OVERWORLD, 1F));
        list.add(new SpeedEntry(Level.NETHER, 1F));
        list.add(new SpeedEntry(Level.END, 1F));
        return list;
    }
    
    /**
     * Field order must match read: the dimension location as a string, then the speed float.
     */
    private static void write(IWriteBuffer buffer, SpeedEntry entry) {
        buffer.writeString(entry.getDimension().location().toString());
        buffer.writeFloat(entry.getSpeed());
    }
    
    private static SpeedEntry read(IReadBuffer buffer) {
        return new SpeedEntry(ResourceKey.create(Registries.DIMENSION, ResourceLocation.tryParse(buffer.readString())), buffer.readFloat());
    }
    
    public static IConfigSerializer<SpeedEntry> getSerializer(){
        StructureCompound.CompoundBuilder builder = new StructureCompound.CompoundBuilder();
        builder.variants("dimension", IStructuredData.EntryDataType.STRING, ResourceLocation.class, SpeedEntry::dimension, ResourceLocation::toString).addSuggestions(DimensionSuggestion.INSTANCE);
        builder.simple("speed", IStructuredData.EntryDataType.FLOAT);
        // simpleSync combines the default template, the map constructor as parser, serialize, and
        // the read and write pair for syncing.
        return IConfigSerializer.simpleSync(builder.build(), new SpeedEntry(), SpeedEntry::new, SpeedEntry::serialize, SpeedEntry::read, SpeedEntry::write);
    }
    
    /**
     * Checks dimension text from the editor: minecraft:the_nether gives a location, while text
     * that tryParse rejects, such as text with uppercase letters, becomes an error quoting the
     * input.
     */
    private static ParseResult<ResourceLocation> dimension(String parse) {
        ResourceLocation location = ResourceLocation.tryParse(parse);
        if(location == null)
            return ParseResult.error(parse, "First entry isn't in the ResourceLocation format");
        return ParseResult.success(location);
    }
}
