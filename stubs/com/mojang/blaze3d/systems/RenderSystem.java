// Stand-in for Minecraft's RenderSystem: render state calls as no-ops; the model-view matrix stack is real.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4fStack;

/**
 * State calls here do nothing, unlike the game's, which set GL state on the render thread.
 */
public class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    /**
     * No shader receives the model-view stack here, unlike in the game.
     */
    public static void applyModelViewMatrix() {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void setShaderTexture(int slot, ResourceLocation texture) {
    }

    public static void setShaderTexture(int slot, int textureId) {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }

    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest, GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {
    }

    public static void enableScissor(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean flag) {
    }

    public static void depthFunc(int func) {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void clear(int mask, boolean checkError) {
    }
}
