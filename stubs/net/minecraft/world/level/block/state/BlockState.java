// Stand-in for Minecraft's BlockState: one state of a block (the stand-in blocks have no properties, so one state each).
package net.minecraft.world.level.block.state;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Decoding only accepts a CompoundTag and always gives the block's default state without reading
 * any Properties tag, unlike Minecraft's codec, which works with any ops and applies the saved
 * properties.
 */
public class BlockState extends BlockBehaviour.BlockStateBase {
	/** NBT form {Name:"namespace:path"}, as in saved chunk palettes. */
	public static final Codec<BlockState> CODEC = new Codec<>() {
		@Override
		public <T> DataResult<Pair<BlockState, T>> decode(DynamicOps<T> ops, T input) {
			if (!(input instanceof CompoundTag tag) || !tag.contains("Name", 8)) return DataResult.error(() -> "Not a block state: " + input);
			ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
			Block block = id == null ? null : BuiltInRegistries.BLOCK.get(id);
			if (block == null) return DataResult.error(() -> "Unknown block: " + tag.getString("Name"));
			return DataResult.success(Pair.of(block.defaultBlockState(), ops.empty()));
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> DataResult<T> encode(BlockState input, DynamicOps<T> ops, T prefix) {
			CompoundTag tag = new CompoundTag();
			tag.putString("Name", BuiltInRegistries.BLOCK.getKey(input.getBlock()).toString());
			return DataResult.success((T) tag);
		}
	};

	public BlockState(Block owner) {
		super(owner);
	}

	@Override
	protected BlockState asState() {
		return this;
	}

	public Map<Object, Comparable<?>> getValues() {
		return Map.of();
	}

	@Override
	public String toString() {
		return "Block{" + BuiltInRegistries.BLOCK.getKey(this.getBlock()) + "}";
	}
}
