// Stand-in for Minecraft's FluidState: the fluid in a block space.
package net.minecraft.world.level.material;

public class FluidState {
	private final Fluid type;

	public FluidState(Fluid type) {
		this.type = type;
	}

	public Fluid getType() {
		return this.type;
	}

	public boolean isEmpty() {
		return this.type == Fluids.EMPTY;
	}

	public boolean is(Fluid fluid) {
		return this.type == fluid;
	}
}
