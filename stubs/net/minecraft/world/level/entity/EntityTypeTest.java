// Stand-in for Minecraft's EntityTypeTest: selects entities of a type or class and casts them.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
	static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
		return new EntityTypeTest<>() {
			@Override
			public T tryCast(B value) {
				return type.isInstance(value) ? type.cast(value) : null;
			}

			@Override
			public Class<? extends B> getBaseClass() {
				return type;
			}
		};
	}

	T tryCast(B value);

	Class<? extends B> getBaseClass();
}
