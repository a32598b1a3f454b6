// Stand-in for Minecraft's ChunkPyramid: how far around a chunk its neighbours must have got for each step.
// In the stand-in only FEATURES and LIGHT look at direct neighbours (radius 1).
package net.minecraft.world.level.chunk.status;

import java.util.List;

public record ChunkPyramid(List<ChunkStep> steps) {
	public static final ChunkPyramid GENERATION_PYRAMID = create();
	public static final ChunkPyramid LOADING_PYRAMID = GENERATION_PYRAMID;

	private static ChunkPyramid create() {
		List<ChunkStatus> statuses = ChunkStatus.getStatusList();
		ChunkStep[] steps = new ChunkStep[statuses.size()];
		for (ChunkStatus target : statuses) {
			int[] radius = new int[target.getIndex() + 1];
			int accumulated = 0;
			for (int i = target.getIndex(); i >= 0; i--) {
				radius[i] = accumulated;
				ChunkStatus status = statuses.get(i);
				if (status == ChunkStatus.FEATURES || status == ChunkStatus.LIGHT) accumulated++;
			}
			steps[target.getIndex()] = new ChunkStep(target, radius);
		}
		return new ChunkPyramid(List.of(steps));
	}

	public ChunkStep getStepTo(ChunkStatus status) {
		return this.steps.get(status.getIndex());
	}

	/** One step: the target status and, for each earlier status, the radius that must have reached it. */
	public record ChunkStep(ChunkStatus targetStatus, int[] accumulatedRadius) {
		public int getAccumulatedRadiusOf(ChunkStatus status) {
			if (status == this.targetStatus) return 0;
			if (status.getIndex() >= this.accumulatedRadius.length) throw new IllegalArgumentException("Requesting a ChunkStatus(" + status + ") outside of dependency range");
			return this.accumulatedRadius[status.getIndex()];
		}
	}
}
