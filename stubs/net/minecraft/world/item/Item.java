// Stand-in for Minecraft's Item: a kind of item, known by its id.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public class Item {
	private final ResourceLocation id;

	public Item(ResourceLocation id) {
		this.id = id;
	}

	public ResourceLocation getId() {
		return this.id;
	}

	@Override
	public String toString() {
		return this.id.toString();
	}
}
