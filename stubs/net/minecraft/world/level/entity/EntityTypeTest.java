// Stand-in for Minecraft's EntityTypeTest: selects entities of a type or class and casts them.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
	T tryCast(B value);

	Class<? extends B> getBaseClass();
}
