// Stand-in for Minecraft's GlStateManager: the GL state calls this mod makes, as no-ops (nothing is drawn).
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _enableBlend() {
    }

    public static void _disableBlend() {
    }

    public static void _enableDepthTest() {
    }

    public static void _disableDepthTest() {
    }

    public static void _bindTexture(int texture) {
    }

    public enum SourceFactor {
        ONE, ONE_MINUS_SRC_ALPHA, SRC_ALPHA, ZERO
    }

    public enum DestFactor {
        ONE, ONE_MINUS_SRC_ALPHA, SRC_ALPHA, ZERO
    }
}
