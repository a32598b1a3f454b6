/*
 * Draws the enabled waypoints of the current dimension into the world: a beacon beam, a
 * camera-facing icon disc and, while the player's head points at one, a name and distance label.
 * onRenderEvent builds a camera-relative pose with setupPlayer, places each waypoint and pulls far
 * ones in to a distance cap. isLookingAt, angularDifference and ensureValidRange compare the head
 * yaw with the waypoint's direction, and needsDarkColor picks the label background.
 */
package velrifen.client.map;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.client.map.storage.ClientMapManger;
import velrifen.client.map.storage.WaypointStorage;
import velrifen.client.map.texture.IconAtlas;

public class WaypointRenderer {
    public static final WaypointRenderer INSTANCE = new WaypointRenderer();

    @SubscribeEvent
    public void onRenderEvent(RenderLevelStageEvent event) {
        // Runs once per frame, only at the after-weather stage, so the beams and labels are drawn
        // over the weather.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        WaypointStorage storage = ClientMapManger.INSTANCE.getWaypoints();
        if (storage == null) return;
        Minecraft mc = Minecraft.getInstance();
        ResourceKey<Level> dimension = mc.level.dimension();
        Vec3 playerPos = event.getCamera().getPosition();
        float rotation =  mc.player.getYHeadRot();
        List<WaypointStorage.Waypoint> waypoints = storage.getWaypointsForDimension(dimension).filter(WaypointStorage.Waypoint::enabled).toList();
        if(waypoints.isEmpty()) return;
        // setupPlayer pushes a pose that the popPose after the loop removes, so the two calls must
        // stay paired.
        PoseStack stack = new PoseStack();
        setupPlayer(stack);
        // Clamps render distance to 8..16 chunks and turns it into blocks, giving a cap of 128 to
        // 256.
        double maxRenderDistance = Mth.clamp(mc.options.renderDistance().get().doubleValue(), 8.0, 16.0) * 16.0;
        MultiBufferSource.BufferSource buffer = Minecraft.getInstance().renderBuffers().bufferSource();
        for (WaypointStorage.Waypoint point : waypoints) {
            stack.pushPose();
            Vec3 pos = Vec3.atCenterOf(BlockPos.of(point.scaledPosition(GlobalMap.INSTANCE.calculatePositionScale(point.origin(), dimension))));
            double distance = playerPos.distanceTo(pos);
            // Waypoints within 5 blocks of the camera are not drawn at all.
            if (distance < 5) continue;
            // Grows with distance and has a floor: at 10 blocks 0.004*14/1.5 ≈ 0.037, and at 5
            // blocks 0.024 is lifted to 0.025.
            double scale = Math.max(0.025, 0.004 * (distance + 4) / 1.5);
            if (distance > maxRenderDistance) {
                // playerPos minus pos points from the waypoint to the camera, so the negated,
                // scaled unit vector puts the drawn point on the same line at exactly the cap. The
                // scale is frozen at the cap value, about 0.693 for 256.
                pos = playerPos.add(playerPos.subtract(pos).normalize().multiply(-maxRenderDistance, -maxRenderDistance, -maxRenderDistance));
                scale = Math.max(0.025, 0.004 * (maxRenderDistance + 4) / 1.5);
            }
            // The beam is drawn from the block corner, so the half-block offset centres it on the
            // waypoint. It spans 2048 blocks upward from 1024 below.
            stack.translate(pos.x() - 0.5, pos.y() - 0.5, pos.z() - 0.5);
            BeaconRenderer.renderBeaconBeam(stack, buffer, BeaconRenderer.BEAM_LOCATION, event.getPartialTick().getGameTimeDeltaPartialTick(false), 1, event.getRenderTick(), -1024, 2048, point.color() | 0xFF000000, 0.2f, 0.25f);
            stack.translate(0.5f, 0.5f, 0.5f);
            // Rotating by the camera makes the icon face the viewer. The negative x and y scale
            // flips GUI-style coordinates, whose y axis grows downward, into world space.
            stack.mulPose(event.getCamera().rotation());
            stack.scale((float) -scale, (float) -scale, 1F);
            // Flushes the beam before the disc and icon are drawn over it.
            buffer.endBatch();
            boolean large = false;
            int off = large ? -8 : -4;
            int size = large ? 16 : 8;
            BasePregenScreen.drawCircle(stack, 0f, 0f, large ? 12f : 6, 0x93888888, 0xFF000000, 128, 0.5f);
            BasePregenScreen.drawColorTexture(stack, off, off, size, size, point.color() | 0xFF000000, IconAtlas.INSTANCE.getIcon(point.icon()));
            // Uses only the horizontal yaw, with a 5 degree tolerance.
            if (isLookingAt(playerPos.subtract(pos), rotation, 5)) {
                int backgroundColor = needsDarkColor(point.color()) ? 0xFF000000 : 0xFF999999;
                List<FormattedCharSequence> result = mc.font.split(TextUtil.literal(point.name() + "\n(" + (int) distance + "m)"), 85);
                // Moves up past the icon and every label line, for example 8 + 2*(9+2) = 30 units
                // for two lines of height 9.
                stack.translate(0, -(size + result.size() * (mc.font.lineHeight + 2)), 0);
                for (FormattedCharSequence text : result) {
                    stack.pushPose();
                    // Centres each line horizontally on the icon.
                    stack.translate(mc.font.width(text) * -0.5f, 0, 0);
                    BasePregenScreen.drawColorRegion(stack, -2f, -2f, mc.font.width(text) + 1, mc.font.lineHeight + 1, backgroundColor);
                    // The small z step keeps the text in front of its background rectangle.
                    stack.translate(0, 0, 0.01f);
                    mc.font.drawInBatch(text, 0, 0, point.color(), false, stack.last().pose(), buffer, Font.DisplayMode.NORMAL, 0, 0xF000F0);
                    stack.popPose();
                    // Steps down to the next line. The flush draws each line before the next one's
                    // background.
                    stack.translate(0, mc.font.lineHeight + 2, 0);
                    buffer.endBatch();
                }
            }
            stack.popPose();
        }
        stack.popPose();
    }

    /**
     * Gives the shortest way around the circle, for example 350 and 10 give d = 340, so the result
     * is 20.
     */
    private double angularDifference(float A, float B) {
        double d = Math.abs(A - B);
        return Math.min(360.0 - d, d);
    }

    public boolean isLookingAt(Vec3 pos, float dir, float buffer) {
        // atan2 of the waypoint-to-camera vector plus 90 degrees equals the game's yaw for facing
        // the waypoint, because a look direction of (-sin θ, cos θ) makes this vector (sin θ, -cos
        // θ).
        float yaw = ensureValidRange((float) Math.toDegrees(Math.atan2(pos.z(), pos.x())) + 90f);
        return angularDifference(yaw, ensureValidRange(dir)) < buffer;
    }

    /**
     * Wraps into 0..360 inclusive: -30 becomes 330 and 725 becomes 5.
     */
    private float ensureValidRange(float input) {
        while (input > 360) {
            input -= 360;
        }
        while (input < 0) {
            input += 360;
        }
        return input;
    }

    /**
     * Leaves the caller's stack with one extra pushed pose that maps world coordinates to
     * camera-relative ones.
     */
    public void setupPlayer(PoseStack matrix) {
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        matrix.pushPose();
        matrix.setIdentity();
        Vec3 playerPos = cam.getPosition();
        matrix.translate(-playerPos.x(), -playerPos.y(), -playerPos.z());
    }

    /**
     * Ignores alpha and weights green most. Pure green gives about 212, so the result is true;
     * pure blue gives about 66, so it is false and the label gets the lighter background.
     */
    public static boolean needsDarkColor(int rgba) {
        int r = (rgba >> 16) & 0xFF;
        int g = (rgba >> 8) & 0xFF;
        int b = rgba & 0xFF;
        int l = (int) Math.sqrt((r * r * 0.241F + g * g * 0.691F + b * b * 0.068F));
        return l > 80;
    }
}
