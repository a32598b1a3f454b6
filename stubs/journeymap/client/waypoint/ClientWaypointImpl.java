// Stand-in for JourneyMap's client waypoint and its chat text: [name:"Home", x:1, y:64, z:-2, dim:minecraft:overworld] (the name left out while it is the default).
package journeymap.client.waypoint;

import java.util.StringJoiner;

import journeymap.api.v2.common.waypoint.Waypoint;

import net.minecraft.core.BlockPos;

public class ClientWaypointImpl implements Waypoint {
	private final String modId;
	private final String name;
	private final BlockPos pos;
	private final String primaryDimension;
	private int color;
	private final boolean persistent;

	public ClientWaypointImpl(String modId, String name, BlockPos pos, String primaryDimension, int color, boolean persistent) {
		this.modId = modId;
		this.name = name;
		this.pos = pos;
		this.primaryDimension = primaryDimension;
		this.color = color;
		this.persistent = persistent;
	}

	/** The name a waypoint gets when none is given: "x, z". */
	public static String defaultName(BlockPos pos) {
		return String.format("%s, %s", pos.getX(), pos.getZ());
	}

	public static String toChatString(Waypoint waypoint) {
		BlockPos pos = waypoint.getBlockPos();
		StringJoiner joiner = new StringJoiner(", ", "[", "]");
		if (!waypoint.getName().equals(defaultName(pos))) joiner.add("name:\"" + waypoint.getName().replace("\"", "") + "\"");
		joiner.add("x:" + pos.getX());
		joiner.add("y:" + pos.getY());
		joiner.add("z:" + pos.getZ());
		joiner.add("dim:" + waypoint.getPrimaryDimension());
		return joiner.toString();
	}

	@Override
	public String getPrimaryDimension() {
		return this.primaryDimension;
	}

	@Override
	public BlockPos getBlockPos() {
		return this.pos;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public int getColor() {
		return this.color;
	}

	@Override
	public void setColor(int color) {
		this.color = color;
	}
}
