// Stand-in for Minecraft's Lighting: item lighting setup, a no-op here.
package com.mojang.blaze3d.platform;

public class Lighting {
    public static void setupForFlatItems() {
    }

    public static void setupFor3DItems() {
    }
}
