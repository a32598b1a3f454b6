// Stand-in for Minecraft's Position: a point with double coordinates.
package net.minecraft.core;

public interface Position {
	double x();

	double y();

	double z();
}
