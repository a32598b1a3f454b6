// Stand-in for Minecraft's BlendingData: terrain blending with old chunks (unused by the stand-in terrain).
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
