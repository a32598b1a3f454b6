// Stand-in for Minecraft's RenderStateShard: named render state pieces with setup/clear actions (no GL behind them).
package net.minecraft.client.renderer;

import java.util.OptionalDouble;

/**
 * Named render-state pieces whose setup and clear only run the given actions.
 */
public abstract class RenderStateShard {
    protected static final RenderStateShard RENDERTYPE_LINES_SHADER = new Simple("rendertype_lines_shader");
    protected static final RenderStateShard TRANSLUCENT_TRANSPARENCY = new Simple("translucent_transparency");
    protected static final RenderStateShard NO_DEPTH_TEST = new Simple("no_depth_test");
    protected static final RenderStateShard ITEM_ENTITY_TARGET = new Simple("item_entity_target");
    protected static final RenderStateShard COLOR_DEPTH_WRITE = new Simple("color_depth_write");
    protected static final RenderStateShard NO_CULL = new Simple("no_cull");

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        setupState.run();
    }

    public void clearRenderState() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    private static class Simple extends RenderStateShard {
        Simple(String name) {
            // Setup and clear do nothing here, where the game's shards change GL state.
            super(name, () -> {}, () -> {});
        }
    }

    public static class LineStateShard extends RenderStateShard {
        /**
         * The width is ignored, where the game's line shard sets the line width while set up.
         */
        public LineStateShard(OptionalDouble width) {
            super("line_width", () -> {}, () -> {});
        }
    }
}
