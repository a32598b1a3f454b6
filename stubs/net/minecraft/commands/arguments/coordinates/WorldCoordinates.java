// Stand-in for Minecraft's WorldCoordinates: three WorldCoordinate axes resolved against the source's position.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class WorldCoordinates implements Coordinates {
	private final WorldCoordinate x;
	private final WorldCoordinate y;
	private final WorldCoordinate z;

	public WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public Vec3 getPosition(CommandSourceStack source) {
		Vec3 origin = source.getPosition();
		return new Vec3(this.x.get(origin.x), this.y.get(origin.y), this.z.get(origin.z));
	}
}
