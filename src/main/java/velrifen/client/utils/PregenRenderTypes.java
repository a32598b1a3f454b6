/*
 * Defines one shared render type for drawing coloured line geometry that stays visible through
 * terrain.
 */
package velrifen.client.utils;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.OptionalDouble;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

public class PregenRenderTypes extends RenderType{

    /**
     * Extending RenderType is what lets the static field below reach the protected state shards;
     * the constructor only passes its arguments through.
     */
    public PregenRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * Lines are 10 pixels wide, blended translucently and drawn without depth test or culling into
     * the item entity target while writing colour and depth, with a 256 byte buffer.
     */
    public static final RenderType LINES = RenderType.create("pregen_lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 256, false, false, CompositeState.builder()
            .setShaderState(PregenRenderTypes.RENDERTYPE_LINES_SHADER)
            .setLineState(new RenderStateShard.LineStateShard(OptionalDouble.of(10)))
            .setTransparencyState(PregenRenderTypes.TRANSLUCENT_TRANSPARENCY)
            .setDepthTestState(PregenRenderTypes.NO_DEPTH_TEST)
            .setOutputState(PregenRenderTypes.ITEM_ENTITY_TARGET)
            .setWriteMaskState(PregenRenderTypes.COLOR_DEPTH_WRITE)
            .setCullState(PregenRenderTypes.NO_CULL)
            .createCompositeState(false)
    );

}
