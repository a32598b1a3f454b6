/*
 * Defines the base for map overlays and their contract with the map screen. The screen passes
 * itself to each overlay through set, which fills both the map and provider fields, and passes a
 * shared BufferBuilder through setBuffer. The lifecycle and render hooks do nothing by default, so
 * subclasses override only what they need. Render hooks receive one OverlayLayer per pass, and
 * fetchTooltips hands TooltipCollection objects to a listener that can order them by priority.
 * IMapProvider gives overlays screen-to-world conversion, map scales, the tick count and grid
 * state.
 */
package velrifen.client.map.overlays;

import com.mojang.blaze3d.vertex.BufferBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

import org.joml.Matrix4fStack;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.comp.PregenIconCheckBox;
import velrifen.base.impl.tooltips.components.PaddingComponent;
import velrifen.base.impl.tooltips.renderers.PaddingRenderer;
import velrifen.client.map.FullMapScreen;
import velrifen.client.map.GlobalMap;
import velrifen.common.map.data.MapChunk;

public abstract class MapOverlay{
    /**
     * Successive entries multiply by 20, 60, 60 and 24, so at 20 ticks per second they are the
     * tick counts of a tick, second, minute, hour and day.
     */
    public static final long[] TIME_MULTIPLIER = new long[]{1,20,1200,72000,1728000};

    protected FullMapScreen map;
    /**
     * Stays null until setBuffer is called; overlays write their render quads into it.
     */
    protected BufferBuilder bulkBuilder;
    protected IMapProvider provider;

    /**
     * Appends the index to a fixed translation key, so index 2 reads the key ending in prefix.2;
     * names works the same way.
     */
    public static Component prefix(int index){
        return TextUtil.translate("gui.chunk_pregen.servermap.overlays.time.prefix."+index);
    }

    public static Component names(int index){
        return TextUtil.translate("gui.chunk_pregen.servermap.overlays.time.names."+index);
    }

    public final void setBuffer(BufferBuilder builder){
        this.bulkBuilder = builder;
    }

    /**
     * Must run before init, because subclasses create their widgets through the map field there.
     */
    public final void set(FullMapScreen screen){
        this.map = screen;
        this.provider = screen;
    }

    public abstract String getName();

    public void init(){}

    public void tick(){}

    public void close(){}

    public void cleanCaches(){}

    public void gridChanged(GlobalMap.ViewedArea area){}

    public void dataChanged(){}

    public void renderMapContents(GuiGraphics graphics, Matrix4fStack matrixStack, GlobalMap.ViewedArea area, OverlayLayer layer, int mouseX, int mouseY, float partialTicks){}

    public void renderGuiBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks){}

    public void renderGuiForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks){}

    public void fetchTooltips(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks, Consumer<TooltipCollection> listener){}

    /**
     * Render hooks run once per layer; the descriptive strings document the intended use and are
     * not stored.
     */
    public enum OverlayLayer{
        BACKGROUND("Anything that should be part of the map like weather for example"),
        PRE_ELEMENTS("Anything color overlays. Tesselator is blocked with a Color Quad Mode and released after this mode, this can be also drop shadow backgrounds for structures"),
        POST_ELEMENTS("Anything that should be viewed as a overlay"),
        LAST_ELEMENTS("Anything text related");

        OverlayLayer(String info){}
    }

    public static class TooltipCollection implements Comparable<TooltipCollection> {

        /**
         * Used only by compareTo, which sorts higher values later.
         */
        int priority = 0;
        Component header;
        List<ClientTooltipComponent> components = new ObjectArrayList<>();
        /**
         * Running sum of component heights; the header is added separately by height().
         */
        int height = 0;

        public TooltipCollection(){
        }

        public TooltipCollection(Component header){
            this.header = header;
        }

        public TooltipCollection withHeader(Component header){
            this.header = header;
            return this;
        }

        /**
         * Adds Text to the tooltip
         *
         * @param text - Component of the text
         * @return - Instance
         */
        public TooltipCollection add(Component text){
            // The text is turned into visual-order text before it is wrapped as a tooltip
            // component.
            return add(ClientTooltipComponent.create(text.getVisualOrderText()));
        }

        public TooltipCollection add(TooltipComponent component){
            return add(ClientTooltipComponent.create(component));
        }

        private TooltipCollection add(ClientTooltipComponent element){
            this.components.add(element);
            this.height += element.getHeight();
            return this;
        }

        /**
         * Set the priority its inserted into the queue
         */
        public TooltipCollection withPriority(int prio){
            this.priority = prio;
            return this;
        }

        /**
         * A header, if present, comes first with a 5-pixel padding element after it, then the
         * components in the order they were added.
         */
        public void fetchTooltips(Consumer<ClientTooltipComponent> result){
            if(this.header != null) {
                result.accept(ClientTooltipComponent.create(this.header.getVisualOrderText()));
                result.accept(new PaddingRenderer(new PaddingComponent(5)));
            }
            this.components.forEach(result);
        }

        /**
         * Ignores the header, so a collection with only a header counts as empty.
         */
        public boolean isEmpty(){
            return components.isEmpty();
        }

        public int height(){
            // Adds 15 for a header and its padding; for example, two 10-high components plus a
            // header give 35.
            return this.height+(this.header != null ? 15:0);
        }

        @Override
        public int compareTo(TooltipCollection o){
            return Integer.compare(this.priority, o.priority);
        }
    }

    public interface IMapProvider{

        <T extends MapOverlay> T getOverlay(String id);

        boolean hasSky();

        MapChunk.SectionAccessor selectedSection(MapChunk chunk);

        boolean isInsideMap(int mouseX, int mouseY);

        /**
         * Converts a screen coordinate into a world block coordinate, as fetchTooltips does with
         * the mouse position.
         */
        int worldX(int pos);

        int worldZ(int pos);

        int mouseX(int pos);

        int mouseY(int pos);

        int getTick();

        /**
         * GridOverlay draws nothing for 0 and tests bit 0b10 of the result.
         */
        int gridMode();

        float mapScale();

        float gridScale();

        float regionScale();

        GlobalMap.ViewedArea getArea();

        int getDrawnRegions();

        void redrawGrid();

        <T, E> boolean isSelected(T mouseX, T mouseY, Function<T, E> func);

        boolean shouldUpdateInfo(PregenIconCheckBox.IconCheckboxState state);

    }
}
