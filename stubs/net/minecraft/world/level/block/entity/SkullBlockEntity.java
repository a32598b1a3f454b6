// Stand-in for Minecraft's SkullBlockEntity: only the static setup of the profile lookups player heads use.
package net.minecraft.world.level.block.entity;

import java.util.concurrent.Executor;

import net.minecraft.server.Services;

public class SkullBlockEntity {
	private static Services services;
	private static Executor mainThreadExecutor;

	/** Player heads look their profiles up through these services, finishing on the executor. */
	public static void setup(Services services, Executor mainThreadExecutor) {
		SkullBlockEntity.services = services;
		SkullBlockEntity.mainThreadExecutor = mainThreadExecutor;
	}
}
