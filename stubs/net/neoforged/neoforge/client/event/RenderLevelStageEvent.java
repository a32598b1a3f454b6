// Stand-in for NeoForge's RenderLevelStageEvent: posted for each stage of drawing the world.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
	private final Stage stage;
	private final DeltaTracker partialTick;
	private final int renderTick;
	private final Camera camera;

	/**
	 * The pose stack is ignored; unlike NeoForge's event, this stub has no getPoseStack.
	 */
	public RenderLevelStageEvent(Stage stage, PoseStack poseStack, DeltaTracker partialTick, int renderTick, Camera camera) {
		this.stage = stage;
		this.partialTick = partialTick;
		this.renderTick = renderTick;
		this.camera = camera;
	}

	public Stage getStage() {
		return this.stage;
	}

	public DeltaTracker getPartialTick() {
		return this.partialTick;
	}

	public int getRenderTick() {
		return this.renderTick;
	}

	public Camera getCamera() {
		return this.camera;
	}

	public enum Stage {
		AFTER_SKY, AFTER_SOLID_BLOCKS, AFTER_ENTITIES, AFTER_TRANSLUCENT_BLOCKS, AFTER_PARTICLES, AFTER_WEATHER, AFTER_LEVEL
	}
}
