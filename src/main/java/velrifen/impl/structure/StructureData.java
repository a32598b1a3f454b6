/*
 * Describes one structure start: its type id, origin x/z, part count, a flag and an Area. An
 * instance is built from a StructureStart or read from a PacketBuffer, written back with
 * writeToBuffer, and turned into a clickable chat line. The packet constructor and writeToBuffer
 * share one field order (x, z, parts, suitable, area, type), so a change to one must be made in
 * the other.
 */
package velrifen.impl.structure;

import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;
import net.minecraft.world.gen.structure.StructureStart;

import velrifen.base.api.TextUtil;
import velrifen.impl.misc.Area;
import velrifen.impl.misc.FilePos;

public class StructureData {

	String type;
	short parts;
	boolean suitable;
	Area area;
	int x;
	int z;

	public StructureData()
	{

	}

	public StructureData(String id, StructureStart start)
	{
		this.type = id;
		// x and z hold the start's values times 16, so x >> 4 recovers them later, e.g. 5 * 16 =
		// 80 and 80 >> 4 = 5.
		this.x = start.func_143019_e() * 16;
		this.z = start.func_143018_f() * 16;
		this.suitable = start.func_75069_d();
		this.parts = (short) start.func_186161_c().size();
		// When func_75071_a gives null, the Area is built instead around the chunk at (x >> 4, z
		// >> 4) with the argument 4.
		this.area = start.func_75071_a() == null ? new Area(new ChunkPos(x >> 4, z >> 4), 4) : new Area(start.func_75071_a());
	}

	/**
	 * Reads in exactly the order writeToBuffer writes, with type last and its length capped at
	 * Short.MAX_VALUE.
	 */
	public StructureData(PacketBuffer buffer)
	{
		this.x = buffer.readInt();
		this.z = buffer.readInt();
		this.parts = buffer.readShort();
		this.suitable = buffer.readBoolean();
		this.area = new Area(buffer);
		this.type = buffer.func_150789_c(Short.MAX_VALUE);
	}

	public int getBytes()
	{
		// Fixed sizes 4 + 4 + 2 + 1 + 2 = 13, plus two per character of type, so a 7-character
		// type gives 13 + 14 = 27.
		return 4 + 4 + 2 + 1 + 2 + type.length() * 2;
	}

	public void writeToBuffer(PacketBuffer buffer)
	{
		buffer.writeInt(x);
		buffer.writeInt(z);
		buffer.writeShort(parts);
		buffer.writeBoolean(suitable);
		area.write(buffer);
		buffer.func_180714_a(type);
	}

	public String getType()
	{
		return type;
	}

	public short getParts()
	{
		return parts;
	}

	public boolean isSuitable()
	{
		return suitable;
	}

	public int getX()
	{
		return x;
	}

	public int getZ()
	{
		return z;
	}

	public FilePos getPos()
	{
		return new FilePos(x, z);
	}

	public FilePos getChunkPos()
	{
		// The arithmetic shift rounds toward negative infinity, so x = -1 maps to chunk -1, not 0.
		return new FilePos(x >> 4, z >> 4);
	}

	public Area getArea()
	{
		return area;
	}

	public ITextComponent createStructureMessage(int dim)
	{
		// suitable picks both the yes/no key and the green/red colour.
		ITextComponent generates = TextUtil.applyTextStyle(TextUtil.translate(suitable ? "commands.chunk_pregen.structure.yes" : "commands.chunk_pregen.structure.no"), suitable ? TextFormatting.GREEN : TextFormatting.RED);
		ITextComponent teleport = TextUtil.translate("commands.chunk_pregen.structure.teleport").func_150255_a(createStyle("commands.chunk_pregen.structure.teleport.desc", "/tp " + x + " ~ " + z, TextFormatting.AQUA));
		// With x = 80, z = -32, dim 0 and type "Village", this builds "/pregen structure delete 0
		// Village 5 -2 true".
		ITextComponent remove = TextUtil.translate("commands.chunk_pregen.structure.delete").func_150255_a(createStyle("commands.chunk_pregen.structure.delete.desc", "/pregen structure delete " + dim + " " + type + " " + (x >> 4) + " " + (z >> 4) + " true", TextFormatting.RED));
		// The location key receives six arguments in this order: type, formatted x, formatted z,
		// then the three styled parts.
		return TextUtil.translate("commands.chunk_pregen.structure.location", type, TextUtil.NUMBERS.format(x), TextUtil.NUMBERS.format(z), generates, teleport, remove);
	}

	/**
	 * The style takes the given colour, runs the command on click and shows the translated desc on
	 * hover, after func_150228_d(true).
	 */
	private Style createStyle(String desc, String command, TextFormatting color)
	{
		return new Style().func_150228_d(true).func_150238_a(color).func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)).func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextUtil.translate(desc)));
	}

}
