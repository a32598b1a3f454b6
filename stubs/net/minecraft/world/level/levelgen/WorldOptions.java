// Stand-in for Minecraft's WorldOptions: the world seed and generation switches.
package net.minecraft.world.level.levelgen;

public class WorldOptions {
	private final long seed;
	private final boolean generateStructures;
	private final boolean generateBonusChest;

	public WorldOptions(long seed) {
		this(seed, true, false);
	}

	public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
		this.seed = seed;
		this.generateStructures = generateStructures;
		this.generateBonusChest = generateBonusChest;
	}

	/** The same options with the seed, or a random one when none is given. */
	public WorldOptions withSeed(java.util.OptionalLong seed) {
		return new WorldOptions(seed.orElseGet(() -> new java.util.Random().nextLong()), this.generateStructures, this.generateBonusChest);
	}

	public long seed() {
		return this.seed;
	}

	public boolean generateStructures() {
		return this.generateStructures;
	}

	public boolean generateBonusChest() {
		return this.generateBonusChest;
	}
}
