// Stand-in for Minecraft's ItemStack: an amount of one item kind; a block stands for the item that places it.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
	private final Item item;
	private int count;

	public ItemStack(Item item) {
		this(item, 1);
	}

	public ItemStack(Item item, int count) {
		this.item = item;
		this.count = count;
	}

	public ItemStack(Block block) {
		this(new Item(BuiltInRegistries.BLOCK.getKey(block)));
	}

	public Item getItem() {
		return this.count <= 0 ? Items.AIR : this.item;
	}

	public int getCount() {
		return this.count;
	}

	public boolean isEmpty() {
		return this.count <= 0 || this.item == Items.AIR;
	}
}
