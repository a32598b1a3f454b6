// Stand-in for Minecraft's ModelManager: no models are baked (there are no model files), so every lookup gives the missing model, which has no quads.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelManager {
	private final Map<ModelResourceLocation, BakedModel> bakedRegistry = new ConcurrentHashMap<>();
	private final BakedModel missingModel = new BakedModel() {
		@Override
		public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
			// An empty list for every side and render type, where the game's missing model gives
			// the faces of its checkered cube.
			return List.of();
		}

		@Override
		public boolean usesBlockLight() {
			return true;
		}
	};
	private final BlockModelShaper blockModelShaper = new BlockModelShaper(this);

	public BakedModel getModel(ModelResourceLocation location) {
		return this.bakedRegistry.getOrDefault(location, this.missingModel);
	}

	public BakedModel getMissingModel() {
		return this.missingModel;
	}

	public BlockModelShaper getBlockModelShaper() {
		return this.blockModelShaper;
	}
}
