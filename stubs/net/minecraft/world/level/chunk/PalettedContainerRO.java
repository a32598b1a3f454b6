// Stand-in for Minecraft's PalettedContainerRO: read access to a paletted container.
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;
import java.util.function.Predicate;

public interface PalettedContainerRO<T> {
	T get(int x, int y, int z);

	void getAll(Consumer<T> consumer);

	boolean maybeHas(Predicate<T> predicate);

	void count(PalettedContainer.CountConsumer<T> counter);

	PalettedContainer<T> recreate();
}
