// Stand-in for Minecraft's Npc marker.
package net.minecraft.world.entity.npc;

public interface Npc {
}
