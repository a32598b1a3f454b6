/*
 * Client-only accessor returning the native memory address of a NativeImage's pixel data, for
 * direct access outside its own methods.
 */
package velrifen.base.mixins.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@OnlyIn(Dist.CLIENT)
@Mixin(value = NativeImage.class,remap = false)
public interface NativeImageMixin {


    @Accessor("pixels")
    long getImagePixels();
}
