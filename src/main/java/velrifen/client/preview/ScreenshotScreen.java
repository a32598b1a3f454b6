/*
 * Lets the user choose which screenshots to create. The constructor fills a list with three
 * entries per dimension, one for each type value 0, 1 and 2, and pre-checks the entry whose
 * dimension and type match the caller's active dimension and mode. Each entry has four checkboxes.
 * `tick` keeps the create button enabled only while at least one entry is checked. `apply` turns
 * every checked entry into a `ScreenshotEntry`, hands the whole list to the caller's consumer and
 * then returns to the parent screen. The frame checkbox forwards its state straight to the list
 * state.
 */
package velrifen.client.preview;

import carbonconfiglib.gui.base.helpers.Align;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.PregenButton;
import velrifen.base.impl.comp.PregenCheckBox;
import velrifen.base.impl.comp.PregenList;

public class ScreenshotScreen extends BasePregenScreen
{
    /**
     * Each item is 83 pixels tall, which fits the entry layout: the lowest checkbox starts 64
     * below the item top and is 14 tall, ending at 78.
     */
    PregenList.ListState<Entry> elements = new PregenList.ListState<Entry>().setRowWidth( 360 ).setItemWidth( 90 ).setItemHeight( 83 ).setTopPadding( 30 ).setFrame( true );

    /**
     * The listener pushes every toggle into `elements` through `setFrame`, so the list frame
     * follows the checkbox with no extra wiring.
     */
    PregenCheckBox.CheckboxState showFrame = new PregenCheckBox.CheckboxState( true, true, TextUtil.translate( "gui.chunk_pregen.retrogen_selector.show_frame" ) ).withStateListener( elements::setFrame );

    Screen parent;

    PregenButton apply;

    /**
     * Receives the selected entries once, only when the create button is pressed; going back never
     * calls it.
     */
    Consumer<List<ScreenshotEntry>> result;


    public ScreenshotScreen( Screen parent, Collection<ResourceKey<Level>> dims, ResourceKey<Level> currentlyActive, int mode, Consumer<List<ScreenshotEntry>> result )
    {
        super( TextUtil.creationFailed() );
        this.parent = parent;
        this.result = result;

        for( ResourceKey<Level> dim : dims )
        {
            // For a mode of 0, 1 or 2, only the matching entry of the active dimension starts
            // checked. For any other mode nothing starts checked, so the create button stays
            // disabled until the user checks a box.
            elements.add( new Entry( dim, 0, dim.equals( currentlyActive ) && mode == 0 ) );
            elements.add( new Entry( dim, 1, dim.equals( currentlyActive ) && mode == 1 ) );
            elements.add( new Entry( dim, 2, dim.equals( currentlyActive ) && mode == 2 ) );
        }
    }

    @Override
    protected void init()
    {
        super.init();
        list( elements );

        button( 22, -28, 80, 20, Align.CENTER, Align.END, TextUtil.translate( "gui.chunk_pregen.retrogen_selector.back" ), button -> onClose() );
        apply = button( -102, -28, 120, 20, Align.CENTER, Align.END, TextUtil.translate( "gui.chunk_pregen.preview.screenshot.create" ), this::apply );

        checkbox( 105, -25, 14, 14, Align.CENTER, Align.END, showFrame );
    }

    @Override
    public void tick()
    {
        super.tick();

        // Re-evaluated every tick instead of on each checkbox change, so the button state can
        // trail a click by at most one tick.
        apply.active = hasAny();
    }

    /**
     * Stops at the first checked entry; an empty list returns false.
     */
    protected boolean hasAny()
    {
        for( Entry entry : elements.getNodes() )
        {
            if( entry.isApplied() )
            {
                return true;
            }
        }
        return false;
    }

    protected void apply( Button button )
    {
        // Entries keep list order, so for each dimension the results appear as type 0, then 1,
        // then 2.
        List<ScreenshotEntry> entries = new ObjectArrayList<>();

        for( Entry entry : elements.getNodes() )
        {
            ScreenshotEntry result = entry.createResult();
            // `createResult` gives null for unchecked entries, and those are left out here.
            if( result != null )
            {
                entries.add( result );
            }
        }

        // The consumer runs before the screen switches back, so it sees the selection while this
        // screen is still current.
        result.accept( entries );
        onClose();
    }

    @Override
    public void onClose()
    {
        setScreen( parent );
    }

    @Override
    public void renderFront( GuiGraphics matrix, int mouseX, int mouseY, float partialTicks )
    {
        drawUnalignedText( matrix, TextUtil.translate( "gui.chunk_pregen.preview.screenshot.header" ), centerX, 15, Align.CENTER, 0xFFFFFFFF );
    }


    /**
     * Immutable description of one requested screenshot: the dimension, the type value and the
     * three overlay flags taken from the entry's checkboxes.
     */
    public static class ScreenshotEntry
    {
        ResourceKey<Level> dim;
        int type;
        boolean slimeChunks;
        boolean structures;
        boolean showSpam;

        public ScreenshotEntry( ResourceKey<Level> dim, int type, boolean slimeChunks, boolean structures, boolean showSpam )
        {
            this.dim = dim;
            this.type = type;
            this.slimeChunks = slimeChunks;
            this.structures = structures;
            this.showSpam = showSpam;
        }

        public ResourceKey<Level> getDim()
        {
            return dim;
        }

        public int getType()
        {
            return type;
        }

        public boolean showSlimeChunks()
        {
            return slimeChunks;
        }

        public boolean showStructures()
        {
            return structures;
        }

        public boolean showSpam()
        {
            return showSpam;
        }

        /**
         * Counts only slime chunks and structures; the spam flag does not make this true.
         */
        public boolean hasOverlays()
        {
            return slimeChunks || structures;
        }
    }

    /**
     * One list cell covering a single dimension and type pair. The top checkbox decides whether a
     * screenshot is made at all. The other three only set flags on the result and are recorded
     * even when they are the sole checked boxes.
     */
    public static class Entry extends PregenList.ListEntry<Entry>
    {
        ResourceKey<Level> dim;
        int type;

        PregenCheckBox enabled = addChild( new PregenCheckBox( 0, 0, 14, 14, new PregenCheckBox.CheckboxState( true, false, TextUtil.translate( "gui.chunk_pregen.preview.screenshot.entry.create" ) ) ) );
        PregenCheckBox slimeChunks = addChild( new PregenCheckBox( 0, 0, 14, 14, new PregenCheckBox.CheckboxState( true, false, TextUtil.translate( "gui.chunk_pregen.preview.screenshot.entry.slime" ) ) ) );
        PregenCheckBox structures = addChild( new PregenCheckBox( 0, 0, 14, 14, new PregenCheckBox.CheckboxState( true, false, TextUtil.translate( "gui.chunk_pregen.preview.screenshot.entry.structures" ) ) ) );
        PregenCheckBox spam = addChild( new PregenCheckBox( 0, 0, 14, 14, new PregenCheckBox.CheckboxState( true, false, TextUtil.translate( "gui.chunk_pregen.preview.screenshot.entry.spam" ) ) ) );

        Component dimName;
        Component typeName;

        /**
         * `enabled` here is the initial checked state of the top checkbox and shadows the field,
         * which is why the field is reached through `this`.
         */
        public Entry( ResourceKey<Level> dim, int type, boolean enabled )
        {
            this.dim = dim;
            this.type = type;
            this.enabled.setChecked( enabled );
            this.enabled.setTooltip( TextUtil.translate( "gui.chunk_pregen.preview.tooltip.screenshot.entry.create" ) );
            this.slimeChunks.setTooltip( TextUtil.translate( "gui.chunk_pregen.preview.tooltip.screenshot.entry.slime" ) );
            this.structures.setTooltip( TextUtil.translate( "gui.chunk_pregen.preview.tooltip.screenshot.entry.structures" ) );
            this.spam.setTooltip( TextUtil.translate( "gui.chunk_pregen.preview.tooltip.screenshot.entry.spam" ) );

            dimName = TextUtil.dimension( dim ).plainCopy().withStyle( ChatFormatting.GOLD );
            // type: 0 = blocks, 1 = biomes, anything else = heights
            typeName = (TextUtil.translate( type == 0 ? "gui.chunk_pregen.preview.screenshot.blocks" : type == 1 ? "gui.chunk_pregen.preview.screenshot.biomes" : "gui.chunk_pregen.preview.screenshot.heights" )).plainCopy().withStyle( ChatFormatting.DARK_GREEN );
        }

        @Override
        protected boolean containsSearch( String searchString )
        {
            return false;
        }

        public boolean isApplied()
        {
            return enabled.isChecked();
        }

        /**
         * Yields null when the top checkbox is clear, whatever the other three boxes show.
         */
        public ScreenshotEntry createResult()
        {
            return enabled.isChecked() ? new ScreenshotEntry( dim, type, slimeChunks.isChecked(), structures.isChecked(), spam.isChecked() ) : null;
        }

        @Override
        public void render( GuiGraphics poseStack, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks )
        {
            // Children are repositioned on every render because the list supplies a new cell
            // origin each frame. The four checkboxes sit at 14-pixel steps from top+22, below the
            // two text lines at top and top+10.
            enabled.setX( left + 2 );
            enabled.setY( top + 22 );
            enabled.render( poseStack, mouseX, mouseY, partialTicks );

            slimeChunks.setX( left + 2 );
            slimeChunks.setY( top + 36 );
            slimeChunks.render( poseStack, mouseX, mouseY, partialTicks );

            structures.setX( left + 2 );
            structures.setY( top + 50 );
            structures.render( poseStack, mouseX, mouseY, partialTicks );

            spam.setX( left + 2 );
            spam.setY( top + 64 );
            spam.render( poseStack, mouseX, mouseY, partialTicks );

            drawScrollingString( poseStack, font, dimName, left + 2, top, width - 4, 10, Align.CENTER, 0xFFFFFFFF, dim.hashCode() );
            drawScrollingString( poseStack, font, typeName, left + 2, top + 10, width - 4, 10, Align.CENTER, 0xFFFFFFFF, type );
        }
    }
}
