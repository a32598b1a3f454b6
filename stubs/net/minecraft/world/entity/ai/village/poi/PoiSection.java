// Stand-in for Minecraft's PoiSection: the points of interest (beds, job sites...) in one section, by block position.
package net.minecraft.world.entity.ai.village.poi;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class PoiSection {
	private final Map<BlockPos, String> records = new LinkedHashMap<>();
	private boolean isValid = true;

	public static PoiSection read(CompoundTag tag) {
		PoiSection section = new PoiSection();
		section.isValid = tag.getBoolean("Valid");
		ListTag records = tag.getList("Records", Tag.TAG_COMPOUND);
		for (int i = 0; i < records.size(); i++) {
			CompoundTag record = records.getCompound(i);
			int[] pos = record.getIntArray("pos");
			if (pos.length == 3) section.records.put(new BlockPos(pos[0], pos[1], pos[2]), record.getString("type"));
		}
		return section;
	}

	public CompoundTag write() {
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("Valid", this.isValid);
		ListTag records = new ListTag();
		this.records.forEach((pos, type) -> {
			CompoundTag record = new CompoundTag();
			record.putIntArray("pos", new int[] {pos.getX(), pos.getY(), pos.getZ()});
			record.putString("type", type);
			// Always zero here, while Minecraft writes each point's remaining free tickets.
			record.putInt("free_tickets", 0);
			records.add(record);
		});
		tag.put("Records", records);
		return tag;
	}

	public boolean isValid() {
		return this.isValid;
	}
}
