/*
 * Represents one cached structure: its type id, packed start chunk, piece count, block bounding
 * box, and a size taken from the box's horizontal diagonal. It converts to and from three forms.
 * The first is a ten-int array used for NBT. The second is a compact buffer form holding the min
 * corner plus extents. The third is a full buffer form that adds the id and chunk in front.
 * Equality and hashing use only the start chunk, so refs of different types at the same chunk
 * compare equal.
 */
package velrifen.common.structures;

import com.google.common.base.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import velrifen.base.api.TextUtil;

public class StructureRef {
    ResourceLocation id;
    /**
     * Chunk coordinates packed by ChunkPos.toLong; getX and getZ unpack them.
     */
    long pos;
    int components;
    int size;
    /**
     * Six block coordinates in the order minX, minY, minZ, maxX, maxY, maxZ.
     */
    int[] bounds;

    public StructureRef(ResourceLocation id, StructureStart start)
    {
        this.id = id;
        this.pos = start.getChunkPos().toLong();
        this.components = start.getPieces().size();
        // If reading the box throws, the catch builds a 64-block square around the chunk's corner.
        // For example, chunk (2,-1) gives x 0..64, z -48..16, y 0..256.
        try{
            BoundingBox box = start.getBoundingBox();
            this.bounds = new int[]{box.minX(),box.minY(),box.minZ(),box.maxX(),box.maxY(),box.maxZ()};
        }
        catch (Exception e)
        {
            //If the bounds can't be read, estimate an area around the start chunk
            this.bounds = new int[]
                    {
                            (ChunkPos.getX(pos)<<4)-32,0,(ChunkPos.getZ(pos)<<4)-32,
                            (ChunkPos.getX(pos)<<4)+32,256,(ChunkPos.getZ(pos)<<4)+32
                    };
        }
        // Runs after either bounds path; the fallback box always yields size 90.
        this.size = calculateChunkSize();
    }

    public StructureRef(ResourceLocation name, int[] data) {
        this.id = name;
        // Array layout, matching write(): 0 chunk x, 1 chunk z, 2 pieces, 3 size, 4 to 9 bounds.
        // The size is taken as stored, not recomputed, and the array needs at least ten entries.
        this.pos = ChunkPos.asLong(data[0],data[1]);
        this.components = data[2];
        this.size = data[3];
        this.bounds = new int[6];
        for(int i = 0; i < 6; i++)
        {
            this.bounds[i] = data[4+i];
        }
    }

    public StructureRef(ResourceLocation id, long chunkPos, FriendlyByteBuf buf) {
        this.id = id;
        this.pos = chunkPos;
        this.components = buf.readVarInt();
        int x = buf.readInt();
        int y = buf.readInt();
        int z = buf.readInt();
        // Array initialisers evaluate left to right, so the three extents are read in x, y, z
        // order after the min corner, matching writeCompressed.
        bounds = new int[]{x,y,z,x+buf.readVarInt(),y+buf.readVarInt(),z+buf.readVarInt()};
        this.size = calculateChunkSize();
    }

    /**
     * Reads the writeToBuffer format: the id, the packed start chunk, then the writeCompressed
     * data.
     */
    public StructureRef(FriendlyByteBuf buf) {
        // Arguments evaluate in order, so the id and the packed chunk are read before the
        // delegated constructor reads the compressed part.
        this(buf.readResourceLocation(), buf.readLong(), buf);
    }

    public boolean isValid()
    {
        // A start with no pieces is treated as invalid and never tracked.
        return this.components > 0;
    }

    @Override
    public int hashCode()
    {
        // Hashing by chunk alone lets a tracker's set keep only the first start seen at a chunk;
        // later adds at that chunk are ignored.
        return Objects.hashCode(pos);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof StructureRef)
        {
            return ((StructureRef) obj).pos == this.pos;
        }
        return false;
    }

    public int[] write()
    {
        int[] index = new int[10];
        index[0] = ChunkPos.getX(pos);
        index[1] = ChunkPos.getZ(pos);
        index[2] = this.components;
        index[3] = this.size;
        for(int i = 0; i < 6; i++)
        {
            index[4+i] = this.bounds[i];
        }
        return index;
    }

    public void writeCompressed(FriendlyByteBuf buf)
    {
        buf.writeVarInt(components);
        buf.writeInt(bounds[0]);
        buf.writeInt(bounds[1]);
        buf.writeInt(bounds[2]);
        // Stores extents instead of max corners; a min x of 100 and max x of 148 writes 48.
        buf.writeVarInt(bounds[3]-bounds[0]);
        buf.writeVarInt(bounds[4]-bounds[1]);
        buf.writeVarInt(bounds[5]-bounds[2]);
    }

    public void writeToBuffer(FriendlyByteBuf buf)
    {
        buf.writeResourceLocation(id);
        buf.writeLong(pos);
        writeCompressed(buf);
    }

    public ResourceLocation getId() {
        return id;
    }

    public Component getDisplayName() {
        Component mod = TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.structure_mod",TextUtil.getModName(this.id.getNamespace())).withStyle(ChatFormatting.GOLD);
        return TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.structure_name",TextUtil.literalPascal(this.id.getPath()),mod).withStyle(ChatFormatting.BLUE);
    }

    public int[] getBounds() {
        return bounds;
    }

    public int getSize() {
        return size;
    }

    public int getComponents() {
        return components;
    }

    /**
     * Block coordinates of the start chunk's corner, e.g. chunk (3,-2) gives x 48, z -32.
     */
    public int getX()
    {
        return ChunkPos.getX(pos) << 4;
    }

    public int getZ()
    {
        return ChunkPos.getZ(pos) << 4;
    }

    public int centerX()
    {
        // Integer division truncates toward zero: bounds 0..63 give 31, and -48..16 give -16.
        return bounds[0]+(bounds[3]-bounds[0])/2;
    }

    public int centerZ()
    {
        return bounds[2]+(bounds[5]-bounds[2])/2;
    }

    private int calculateChunkSize()
    {
        int width = bounds[3]-bounds[0];
        int depth = bounds[5]-bounds[2];
        // Height is ignored. A box 48 wide and 32 deep gives sqrt(3328), about 57.7, truncated to
        // 57.
        return (int) Math.sqrt(width*width+depth*depth);
    }
}
