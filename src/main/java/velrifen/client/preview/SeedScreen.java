/*
 * Lets the user edit a seed string for each dimension in a list and push the results back through
 * a callback. The constructor makes one `SeedEntry` per dimension. It shows the seed from the map,
 * or the default seed when the map has none, and remembers the default as the value the reset
 * button restores. Pressing apply sends every entry's current text to the output consumer, edited
 * or not, then returns to the parent screen. Going back skips the output entirely, so edits are
 * discarded.
 */
package velrifen.client.preview;

import carbonconfiglib.gui.base.helpers.Align;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BiConsumer;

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
import velrifen.base.impl.comp.PregenText;

public class SeedScreen extends BasePregenScreen
{
    Screen parent;

    PregenList.ListState<SeedEntry> state = new PregenList.ListState<SeedEntry>()
        .setRowWidth( 350 )
        .setTopPadding( 35 );

    PregenCheckBox.CheckboxState showFrame = new PregenCheckBox.CheckboxState( true, false, TextUtil.translate( "gui.chunk_pregen.retrogen_selector.show_frame" ) ).withStateListener( state::setFrame );

    public SeedScreen( List<ResourceKey<Level>> dimensions, Map<ResourceKey<Level>, String> seeds, String defaultSeed, BiConsumer<ResourceKey<Level>, String> output, Screen parent )
    {
        super( TextUtil.guiConstructor() );

        List<SeedEntry> entries = new ObjectArrayList<>();
        for( ResourceKey<Level> entry : dimensions )
        {
            // `getOrDefault` means dimensions missing from the map start with `defaultSeed`, yet
            // every entry's reset target is `defaultSeed` regardless of what the map held.
            entries.add( new SeedEntry( entry, seeds.getOrDefault( entry, defaultSeed ), defaultSeed, output ) );
        }
        state.add( entries );

        this.parent = parent;
    }

    @Override
    protected void init()
    {
        super.init();

        list( state );
        button( 2, -28, 80, 20, Align.CENTER, Align.END, TextUtil.translate( "gui.chunk_pregen.retrogen_selector.back" ), button -> onClose() );
        button( -82, -28, 80, 20, Align.CENTER, Align.END, TextUtil.translate( "gui.chunk_pregen.preview.apply" ), this::apply );

        checkbox( 85, -25, 14, 14, Align.CENTER, Align.END, showFrame );
    }

    protected void apply( Button button )
    {
        // Each entry calls `output` once in list order, including unchanged ones, so the consumer
        // receives a value for every listed dimension.
        state.getNodes().forEach( SeedEntry::apply );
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
        drawUnalignedText( matrix, TextUtil.translate( "gui.chunk_pregen.preview.seed_header" ), centerX, 15, Align.CENTER, 0xFFFFFFFF );
    }

    /**
     * One row holding a dimension label, an editable seed field and two small buttons: reset and
     * randomize.
     */
    public static class SeedEntry extends PregenList.ListEntry<SeedEntry>
    {
        ResourceKey<Level> dimension;
        String seed;
        BiConsumer<ResourceKey<Level>, String> output;

        PregenText text = addChild( new PregenText( font, 0, 0, 130, 14 ) );
        PregenButton reset = addChild( new PregenButton( 0, 0, 14, 14, TextUtil.literal( "X" ), this::reset ).setTooltip( TextUtil.translate( "gui.chunk_pregen.preview.tooltip.reset" ) ) );
        PregenButton randomize = addChild( new PregenButton( 0, 0, 14, 14, TextUtil.literal( "R" ), this::randomize ).setTooltip( TextUtil.translate( "gui.chunk_pregen.preview.tooltip.randomize" ) ) );

        Component name;

        public SeedEntry( ResourceKey<Level> dimension, String seed, String defaultSeed, BiConsumer<ResourceKey<Level>, String> output )
        {
            this.dimension = dimension;
            // the stored seed is what the reset button restores
            this.seed = defaultSeed;
            this.output = output;
            text.setValue( seed );

            name = TextUtil.dimension( dimension ).plainCopy().withStyle( ChatFormatting.GOLD ).append( TextUtil.empty().append( " (" ).append( TextUtil.getModName( dimension.location().getNamespace() ) ).append( ")" ).withStyle( ChatFormatting.BLUE ) );
        }

        private void reset( Button button )
        {
            text.setValue( seed );
        }

        private void randomize( Button button )
        {
            // Produces a decimal string of a random 64-bit value, which can be negative, for
            // example "-4711".
            text.setValue( Long.toString( new Random().nextLong() ) );
        }

        public void apply()
        {
            // Sends the field's raw text; no parsing or validation happens here.
            output.accept( dimension, text.getValue() );
        }

        @Override
        protected boolean containsSearch( String searchString )
        {
            return false;
        }

        @Override
        public void render( GuiGraphics poseStack, int x, int top, int left, int width, int height, int mouseX, int mouseY, boolean selected, float partialTicks )
        {
            // The row is laid out from the right edge leftwards. With left 0 and width 350, reset
            // sits at x 333, randomize at 350-14-14-4 = 318, and the 130-wide text field at
            // 350-14-14-130-6 = 186. This leaves 1- and 2-pixel gaps between them.
            reset.setX( left + width - reset.getWidth() - 3 );
            // Centers each 14-pixel control vertically in the row with integer division; the text
            // field uses the randomize height, which is also 14.
            reset.setY( top + height / 2 - reset.getHeight() / 2 );
            reset.render( poseStack, mouseX, mouseY, partialTicks );

            randomize.setX( left + width - reset.getWidth() - randomize.getWidth() - 4 );
            randomize.setY( top + height / 2 - randomize.getHeight() / 2 );
            randomize.render( poseStack, mouseX, mouseY, partialTicks );

            text.setX( left + width - reset.getWidth() - randomize.getWidth() - text.getWidth() - 6 );
            text.setY( top + height / 2 - randomize.getHeight() / 2 );
            text.render( poseStack, mouseX, mouseY, partialTicks );

            // The label is limited to 175 pixels from left+5, ending at 180, so at a row width of
            // 350 it stays clear of the text field that starts at 186.
            drawScrollingString( poseStack, font, name, left + 5, top, 175, height, Align.START, 0xFFFFFFFF, dimension.hashCode() );
        }
    }
}
