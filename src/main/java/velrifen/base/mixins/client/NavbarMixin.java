/*
 * Accessor returning the immutable list of tabs held by a TabNavigationBar, in the order the bar
 * stores them.
 */
package velrifen.base.mixins.client;

import com.google.common.collect.ImmutableList;

import net.minecraft.client.gui.components.tabs.Tab;
import net.minecraft.client.gui.components.tabs.TabNavigationBar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = TabNavigationBar.class,remap = false)
public interface NavbarMixin {

    @Accessor("tabs")
    ImmutableList<Tab> getNavTabs();
}
