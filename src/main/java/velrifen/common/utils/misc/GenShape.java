/*
 * Groups the per-shape math and task construction for square and circular regions. Each constant
 * supplies chunk-count estimates for a radius, for a ring between two radii or for a span between
 * two positions, plus a membership test for offsets from a center, a translated label, and
 * factories for generation and deletion tasks. Callers pick a constant and call its methods. The
 * generation factories pass the generation type's index, while the deletion factories take no
 * type. The shared base methods throw UnsupportedOperationException, and both constants override
 * every one of them.
 */
package velrifen.common.utils.misc;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import velrifen.base.api.TextUtil;
import velrifen.common.deleter.tasks.DeletionCircle;
import velrifen.common.deleter.tasks.DeletionCircleArea;
import velrifen.common.deleter.tasks.DeletionCircleExpansion;
import velrifen.common.deleter.tasks.DeletionSquare;
import velrifen.common.deleter.tasks.DeletionSquareArea;
import velrifen.common.deleter.tasks.DeletionSquareExpansion;
import velrifen.common.deleter.tasks.IDeletionTask;
import velrifen.common.generator.GenerationType;
import velrifen.common.generator.tasks.CircleAreaTask;
import velrifen.common.generator.tasks.CircleExpansionTask;
import velrifen.common.generator.tasks.CircleTask;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.generator.tasks.SquareAreaTask;
import velrifen.common.generator.tasks.SquareExpansionTask;
import velrifen.common.generator.tasks.SquareTask;

public enum GenShape {
	SQUARE {
		@Override
		public long calculateRadius(long radius) {
			// The side length is 2r, so the count is (2r)^2; radius 10 gives 400.
			return radius * radius * 4;
		}

		@Override
		public long calculateRadius(long minRadius, long maxRadius) {
			// The ring count is the outer square minus the inner square: radii 5 and 10 give 400 -
			// 100 = 300.
			return maxRadius * maxRadius * 4 - minRadius * minRadius * 4;
		}

		@Override
		public long calculateRadius(ChunkPos from, ChunkPos to) {
			// Width times depth, so the spans between the positions are the sides of the
			// rectangle, as the circle treats them as diameters.
			return (long) (to.x - from.x) * (to.z - from.z);
		}

		@Override
		public boolean isInsideArea(int radius, int x, int z) {
			// The half-open range [-r, r) yields exactly 2r values per axis, matching the 4r^2
			// count; radius 2 admits -2 through 1.
			return x >= -radius && x < radius && z >= -radius && z < radius;
		}

		@Override
		public Component getName() {
			return TextUtil.translate("task.chunk_pregen.shape_type.square");
		}

		@Override
		public ITask createRadiusGenTask(String name, int x, int z, int radius, GenerationType type, ResourceKey<Level> dimensionId) {
			// The x and z arguments become the center chunk of the task.
			return new SquareTask(name, dimensionId, type.getIndex(), new ChunkPos(x, z), radius);
		}

		@Override
		public ITask createExpansionGenTask(String name, int x, int z, int minRadius, int maxRadius, GenerationType type, ResourceKey<Level> dimensionId) {
			return new SquareExpansionTask(name, dimensionId, type.getIndex(), new ChunkPos(x, z), minRadius, maxRadius);
		}

		@Override
		public ITask createAreaGenTask(String name, ChunkPos min, ChunkPos max, GenerationType type, ResourceKey<Level> dimensionId) {
			return new SquareAreaTask(name, dimensionId, type.getIndex(), min, max);
		}

		@Override
		public IDeletionTask createRadiusDeleteTask(String name, int x, int z, int radius, ResourceKey<Level> dimensionId) {
			// The deletion factories mirror the generation ones but take no generation type.
			return new DeletionSquare(name, dimensionId, new ChunkPos(x, z), radius);
		}

		@Override
		public IDeletionTask createExpansionDeleteTask(String name, int x, int z, int minRadius, int maxRadius, ResourceKey<Level> dimensionId) {
			return new DeletionSquareExpansion(name, dimensionId, new ChunkPos(x, z), minRadius, maxRadius);
		}

		@Override
		public IDeletionTask createAreaDeleteTask(String name, ChunkPos min, ChunkPos max, ResourceKey<Level> dimensionId) {
			return new DeletionSquareArea(name, dimensionId, min, max);
		}
	},
	CIRCLE {
		@Override
		public long calculateRadius(long radius) {
			// Area pi*r^2, truncated toward zero by the cast: radius 10 gives 314.
			return (long) (radius * radius * Math.PI);
		}

		@Override
		public long calculateRadius(long minRadius, long maxRadius) {
			// Outer disc minus inner disc: radii 5 and 10 give 314.16 - 78.54, which truncates to
			// 235.
			return (long) (maxRadius * maxRadius * Math.PI - minRadius * minRadius * Math.PI);
		}

		@Override
		public long calculateRadius(ChunkPos from, ChunkPos to) {
			// The two spans act as the diameters of an ellipse, hence the quarter: a 20 by 20 span
			// gives 400*pi/4, which truncates to 314.
			return (long) (((to.x - from.x) * (to.z - from.z) * Math.PI) * 0.25d);
		}

		@Override
		public boolean isInsideArea(int radius, int x, int z) {
			// Strict less-than excludes points exactly on the rim: radius 5 admits (3,3) because
			// 18 < 25, but not (3,4) because 25 is not below 25.
			return x * x + z * z < radius * radius;
		}

		@Override
		public Component getName() {
			return TextUtil.translate("task.chunk_pregen.shape_type.circle");
		}

		@Override
		public ITask createRadiusGenTask(String name, int x, int z, int radius, GenerationType type, ResourceKey<Level> dimensionId) {
			// The center is handled the same way as in SQUARE; only the task class differs.
			return new CircleTask(name, dimensionId, type.getIndex(), new ChunkPos(x, z), radius);
		}

		@Override
		public ITask createExpansionGenTask(String name, int x, int z, int minRadius, int maxRadius, GenerationType type, ResourceKey<Level> dimensionId) {
			return new CircleExpansionTask(name, dimensionId, type.getIndex(), new ChunkPos(x, z), minRadius, maxRadius);
		}

		@Override
		public ITask createAreaGenTask(String name, ChunkPos min, ChunkPos max, GenerationType type, ResourceKey<Level> dimensionId) {
			return new CircleAreaTask(name, dimensionId, type.getIndex(), min, max);
		}

		@Override
		public IDeletionTask createRadiusDeleteTask(String name, int x, int z, int radius, ResourceKey<Level> dimensionId) {
			return new DeletionCircle(name, dimensionId, new ChunkPos(x, z), radius);
		}

		@Override
		public IDeletionTask createExpansionDeleteTask(String name, int x, int z, int minRadius, int maxRadius, ResourceKey<Level> dimensionId) {
			// Expansion tasks receive both radii, the same pair from which the two-radius
			// calculateRadius computes its ring count.
			return new DeletionCircleExpansion(name, dimensionId, new ChunkPos(x, z), minRadius, maxRadius);
		}

		@Override
		public IDeletionTask createAreaDeleteTask(String name, ChunkPos min, ChunkPos max, ResourceKey<Level> dimensionId) {
			return new DeletionCircleArea(name, dimensionId, min, max);
		}
	};

	/**
	 * SQUARE and CIRCLE override every method from here down, so these throwing bodies serve as
	 * the shared declarations that callers go through.
	 */
	public long calculateRadius(long radius) {
		throw new UnsupportedOperationException();
	}

	public long calculateRadius(long minRadius, long maxRadius) {
		throw new UnsupportedOperationException();
	}

	public long calculateRadius(ChunkPos from, ChunkPos to) {
		throw new UnsupportedOperationException();
	}

	public boolean isInsideArea(int radius, int x, int z) {
		throw new UnsupportedOperationException();
	}

	public Component getName() {
		throw new UnsupportedOperationException();
	}

	public ITask createRadiusGenTask(String name, int x, int z, int radius, GenerationType type, ResourceKey<Level> dimensionId) {
		throw new UnsupportedOperationException();
	}

	public ITask createExpansionGenTask(String name, int x, int z, int minRadius, int maxRadius, GenerationType type, ResourceKey<Level> dimensionId) {
		throw new UnsupportedOperationException();
	}

	public ITask createAreaGenTask(String name, ChunkPos min, ChunkPos max, GenerationType type, ResourceKey<Level> dimensionId) {
		// Area factories receive the two corner chunks directly instead of a center and radius.
		throw new UnsupportedOperationException();
	}

	public IDeletionTask createRadiusDeleteTask(String name, int x, int z, int radius, ResourceKey<Level> dimensionId) {
		throw new UnsupportedOperationException();
	}

	public IDeletionTask createExpansionDeleteTask(String name, int x, int z, int minRadius, int maxRadius, ResourceKey<Level> dimensionId) {
		throw new UnsupportedOperationException();
	}

	public IDeletionTask createAreaDeleteTask(String name, ChunkPos min, ChunkPos max, ResourceKey<Level> dimensionId) {
		throw new UnsupportedOperationException();
	}
}
