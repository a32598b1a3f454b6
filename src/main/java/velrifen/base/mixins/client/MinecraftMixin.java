/*
 * Client-only accessor to replace the integrated server reference and read the frame rate.
 */
package velrifen.base.mixins.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@OnlyIn(Dist.CLIENT)
@Mixin(value = Minecraft.class,remap = false)
public interface MinecraftMixin {


    @Accessor("singleplayerServer")
    void setIntegratedServer(IntegratedServer server);

    /**
     * Mixin replaces this static body with the generated accessor, so the throw only runs if the
     * mixin was not applied.
     */
    @Accessor("fps")
    static int getFramesPerSecond() {
        throw new UnsupportedOperationException();
    }
}
