// Stand-in for Minecraft's Items: the item kinds this mod names.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public class Items {
	public static final Item AIR = new Item(ResourceLocation.withDefaultNamespace("air"));
	public static final Item DIAMOND = new Item(ResourceLocation.withDefaultNamespace("diamond"));
	public static final Item SLIME_BALL = new Item(ResourceLocation.withDefaultNamespace("slime_ball"));
}
