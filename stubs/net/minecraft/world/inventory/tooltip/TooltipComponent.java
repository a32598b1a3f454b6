// Stand-in for Minecraft's TooltipComponent: marks data that a tooltip shows as an image (drawn by its registered client component).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
