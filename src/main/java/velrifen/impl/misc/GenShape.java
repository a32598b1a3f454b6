package velrifen.impl.misc;

import net.minecraft.util.text.ITextComponent;

import velrifen.base.api.TextUtil;
import velrifen.impl.processor.deleter.tasks.DeletionCircle;
import velrifen.impl.processor.deleter.tasks.DeletionCircleArea;
import velrifen.impl.processor.deleter.tasks.DeletionCircleExpansion;
import velrifen.impl.processor.deleter.tasks.DeletionSquare;
import velrifen.impl.processor.deleter.tasks.DeletionSquareArea;
import velrifen.impl.processor.deleter.tasks.DeletionSquareExpansion;
import velrifen.impl.processor.deleter.tasks.IDeletionTask;
import velrifen.impl.processor.generator.GenerationType;
import velrifen.impl.processor.generator.tasks.CircleAreaTask;
import velrifen.impl.processor.generator.tasks.CircleExpansionTask;
import velrifen.impl.processor.generator.tasks.CircleTask;
import velrifen.impl.processor.generator.tasks.ITask;
import velrifen.impl.processor.generator.tasks.SquareAreaTask;
import velrifen.impl.processor.generator.tasks.SquareExpansionTask;
import velrifen.impl.processor.generator.tasks.SquareTask;

public enum GenShape {
	SQUARE {
		@Override
		public long calculateRadius(long radius) {
			// Chunk count of a square whose half-width is radius: side is 2 * radius, so radius 10
			// gives 400.
			return radius * radius * 4;
		}

		@Override
		public long calculateRadius(long minRadius, long maxRadius) {
			// Ring between two squares; assumes minRadius is not larger than maxRadius, otherwise
			// the result is negative.
			return maxRadius * maxRadius * 4 - minRadius * minRadius * 4;
		}

		@Override
		public long calculateRadius(FilePos from, FilePos to) {
			// Width times depth times 4, so the span between the positions is treated like a
			// radius, as in the single-radius square.
			return ((to.x - from.x) * (to.z - from.z)) * 4L;
		}

		@Override
		public boolean isInsideArea(int radius, int x, int z) {
			// Lower bounds are inclusive and upper bounds exclusive, so exactly 2 * radius values
			// fit on each axis.
			return x >= -radius && x < radius && z >= -radius && z < radius;
		}

		@Override
		public ITextComponent getName() {
			return TextUtil.translate("task.chunk_pregen.shape_type.square");
		}

		@Override
		public ITask createRadiusGenTask(String name, int x, int z, int radius, GenerationType type, int dimensionId) {
			return new SquareTask(name, dimensionId, type, new FilePos(x, z), radius);
		}

		@Override
		public ITask createExpansionGenTask(String name, int x, int z, int minRadius, int maxRadius, GenerationType type, int dimensionId) {
			return new SquareExpansionTask(name, dimensionId, type, new FilePos(x, z), minRadius, maxRadius);
		}

		@Override
		public ITask createAreaGenTask(String name, FilePos min, FilePos max, GenerationType type, int dimensionId) {
			return new SquareAreaTask(name, dimensionId, type, min, max);
		}

		@Override
		public IDeletionTask createRadiusDeleteTask(String name, int x, int z, int radius, int dimensionId) {
			return new DeletionSquare(name, dimensionId, new FilePos(x, z), radius);
		}

		@Override
		public IDeletionTask createExpansionDeleteTask(String name, int x, int z, int minRadius, int maxRadius, int dimensionId) {
			return new DeletionSquareExpansion(name, dimensionId, new FilePos(x, z), minRadius, maxRadius);
		}

		@Override
		public IDeletionTask createAreaDeleteTask(String name, FilePos min, FilePos max, int dimensionId) {
			return new DeletionSquareArea(name, dimensionId, min, max);
		}
	},
	CIRCLE {
		@Override
		public long calculateRadius(long radius) {
			// Circle area rounded down by the cast; radius 10 gives 314.
			return (long) (radius * radius * Math.PI);
		}

		@Override
		public long calculateRadius(long minRadius, long maxRadius) {
			return (long) (maxRadius * maxRadius * Math.PI - minRadius * minRadius * Math.PI);
		}

		@Override
		public long calculateRadius(FilePos from, FilePos to) {
			// The quarter turns width times depth times pi into the area of an ellipse whose
			// diameters are those spans; 20 by 20 gives 314.
			return (long) (((to.x - from.x) * (to.z - from.z) * Math.PI) * 0.25d);
		}

		@Override
		public boolean isInsideArea(int radius, int x, int z) {
			// Strict comparison leaves points exactly on the rim outside. Squares are taken in int
			// and can overflow for very large values.
			return x * x + z * z < radius * radius;
		}

		@Override
		public ITextComponent getName() {
			return TextUtil.translate("task.chunk_pregen.shape_type.circle");
		}

		@Override
		public ITask createRadiusGenTask(String name, int x, int z, int radius, GenerationType type, int dimensionId) {
			return new CircleTask(name, dimensionId, type, new FilePos(x, z), radius);
		}

		@Override
		public ITask createExpansionGenTask(String name, int x, int z, int minRadius, int maxRadius, GenerationType type, int dimensionId) {
			return new CircleExpansionTask(name, dimensionId, type, new FilePos(x, z), minRadius, maxRadius);
		}

		@Override
		public ITask createAreaGenTask(String name, FilePos min, FilePos max, GenerationType type, int dimensionId) {
			return new CircleAreaTask(name, dimensionId, type, min, max);
		}

		@Override
		public IDeletionTask createRadiusDeleteTask(String name, int x, int z, int radius, int dimensionId) {
			return new DeletionCircle(name, dimensionId, new FilePos(x, z), radius);
		}

		@Override
		public IDeletionTask createExpansionDeleteTask(String name, int x, int z, int minRadius, int maxRadius, int dimensionId) {
			return new DeletionCircleExpansion(name, dimensionId, new FilePos(x, z), minRadius, maxRadius);
		}

		@Override
		public IDeletionTask createAreaDeleteTask(String name, FilePos min, FilePos max, int dimensionId) {
			return new DeletionCircleArea(name, dimensionId, min, max);
		}
	};

	/**
	 * Every constant overrides these; the base bodies only throw, so a new constant must override
	 * each method.
	 */
	public long calculateRadius(long radius) {
		throw new UnsupportedOperationException();
	}

	public long calculateRadius(long minRadius, long maxRadius) {
		throw new UnsupportedOperationException();
	}

	public long calculateRadius(FilePos from, FilePos to) {
		throw new UnsupportedOperationException();
	}

	public boolean isInsideArea(int radius, int x, int z) {
		throw new UnsupportedOperationException();
	}

	public ITextComponent getName() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Each shape maps to its own task class, so generation and deletion of one shape agree on the
	 * covered chunks.
	 */
	public ITask createRadiusGenTask(String name, int x, int z, int radius, GenerationType type, int dimensionId) {
		throw new UnsupportedOperationException();
	}

	public ITask createExpansionGenTask(String name, int x, int z, int minRadius, int maxRadius, GenerationType type, int dimensionId) {
		throw new UnsupportedOperationException();
	}

	public ITask createAreaGenTask(String name, FilePos min, FilePos max, GenerationType type, int dimensionId) {
		throw new UnsupportedOperationException();
	}

	public IDeletionTask createRadiusDeleteTask(String name, int x, int z, int radius, int dimensionId) {
		throw new UnsupportedOperationException();
	}

	public IDeletionTask createExpansionDeleteTask(String name, int x, int z, int minRadius, int maxRadius, int dimensionId) {
		throw new UnsupportedOperationException();
	}

	public IDeletionTask createAreaDeleteTask(String name, FilePos min, FilePos max, int dimensionId) {
		throw new UnsupportedOperationException();
	}
}
