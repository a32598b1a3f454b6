// Stand-in for NeoForge's CreateFluidSourceEvent: a flowing fluid may become a source block.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;

public class CreateFluidSourceEvent extends BlockEvent {
	private boolean canConvert;

	public CreateFluidSourceEvent(Level level, BlockPos pos, BlockState state, boolean vanillaResult) {
		super(level, pos, state);
		this.canConvert = vanillaResult;
	}

	public boolean canConvert() {
		return this.canConvert;
	}
}
