// Stand-in for Minecraft's Camera: the view position and rotation; it stays where it is placed.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
	private Vec3 position = Vec3.ZERO;
	private final Quaternionf rotation = new Quaternionf();
	private float xRot;
	private float yRot;

	public Vec3 getPosition() {
		return this.position;
	}

	public Quaternionf rotation() {
		return this.rotation;
	}

	public float getXRot() {
		return this.xRot;
	}

	public float getYRot() {
		return this.yRot;
	}

	/** Places the camera, as the game does from the viewing entity each frame. */
	public void setup(Vec3 position, float yRot, float xRot) {
		this.position = position;
		this.yRot = yRot;
		this.xRot = xRot;
		this.rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
	}
}
