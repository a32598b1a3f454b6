// Stand-in for Minecraft's MobCategory: the spawn categories.
package net.minecraft.world.entity;

public enum MobCategory {
	MONSTER("monster", 70, false), CREATURE("creature", 10, true), AMBIENT("ambient", 15, true), AXOLOTLS("axolotls", 5, true), UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true), WATER_CREATURE("water_creature", 5, true), WATER_AMBIENT("water_ambient", 20, true), MISC("misc", -1, true);

	private final String name;
	private final boolean isFriendly;

	/**
	 * The max count is dropped here, while Minecraft keeps it as the category's per-chunk spawn
	 * cap.
	 */
	MobCategory(String name, int max, boolean isFriendly) {
		this.name = name;
		this.isFriendly = isFriendly;
	}

	public String getName() {
		return this.name;
	}

	public String getSerializedName() {
		return this.name;
	}

	public boolean isFriendly() {
		return this.isFriendly;
	}
}
