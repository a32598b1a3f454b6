/*
 * Drives an interactive preview of world generation for a seed taken from a GuiCreateWorld. It
 * starts a private CustomServer, launches radius generation tasks for the selected dimension
 * through TaskActions, and paints the resulting chunks into one shared MoveableTexture that can be
 * dragged, panned with WASD and zoomed. Chunks reach the per-dimension WorldData objects in
 * genData through two Forge event handlers. Each tick the screen updates every WorldData on the
 * single-thread processor, renders the focused one into the texture and recomputes which controls
 * are enabled. The screen ends through back, which discards the preview, or keepWorld, which moves
 * the preview folder into saves; both tear down the executors, server, map data and texture and
 * restore field_74335_Z to the value captured in the constructor.
 */
package velrifen.impl.client.preview;

import it.unimi.dsi.fastutil.objects.ObjectLists;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.awt.Color;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiCreateWorld;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.WorldServer;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.structure.StructureBoundingBox;
import net.minecraft.world.gen.structure.StructureStart;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.ChunkDataEvent;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

import velrifen.PregenConfig;
import velrifen.base.api.Align;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.gui.BasePregenScreen;
import velrifen.base.impl.gui.comp.CycleButton;
import velrifen.base.impl.gui.comp.PregenButton;
import velrifen.base.impl.gui.comp.PregenSlider;
import velrifen.base.impl.gui.comp.PregenText;
import velrifen.base.impl.misc.PregenEvent;
import velrifen.impl.client.preview.data.IFileProvider;
import velrifen.impl.client.preview.data.MapManager;
import velrifen.impl.client.preview.data.tasks.CreateScreenshotTask;
import velrifen.impl.client.preview.texture.MoveableTexture;
import velrifen.impl.client.preview.world.ChunkCache;
import velrifen.impl.client.preview.world.CustomServer;
import velrifen.impl.client.preview.world.WorldData;
import velrifen.impl.client.preview.world.WorldSeed;
import velrifen.impl.client.preview.world.data.IChunkData;
import velrifen.impl.client.utils.BiomeColors;
import velrifen.impl.client.utils.StructureIcons;
import velrifen.impl.commands.BaseCommands;
import velrifen.impl.misc.FilePos;
import velrifen.impl.misc.GenShape;
import velrifen.impl.processor.IBaseTask;
import velrifen.impl.processor.ServerManager;
import velrifen.impl.processor.TaskActions;
import velrifen.impl.processor.generator.GenerationType;
import velrifen.impl.processor.generator.tasks.ITask;

public class PreviewScreen extends BasePregenScreen {
    /**
     * Colour of the slime chunk quads that drawExtras draws.
     */
    public static final int SLIME_COLOR = 0x8000FFFF;
    public static final int PROGRESS_COLOR = 0x80000000;
    /**
     * Sized to the processor count, and the constructor lets its core threads time out after 1 ms.
     * getActiveCount therefore reaches zero when no screenshot runs, and tick relies on that to
     * enable back, keep and screenshot.
     */
    ThreadPoolExecutor screenShotService = (ThreadPoolExecutor) Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    /**
     * Single worker handed to every WorldData.update in tick; it is shut down with shutdownNow
     * when the screen closes or the world is kept.
     */
    ExecutorService processor = Executors.newFixedThreadPool(1);
    /**
     * Created lazily in tick while null and not closing; removeServer sets it back to null so that
     * a new seed gets a fresh server on the next tick.
     */
    CustomServer server = null;
    WorldSeed seed;
    //rendering stuff
    Map<Integer, WorldData> genData = new ConcurrentHashMap<>();

    //seed variables
    PregenText.TextState seedText = new PregenText.TextState("");
    /**
     * Choices come from DimensionManager.getStaticDimensionIDs; the value keys genData and forms
     * part of the preview task name.
     */
    CycleButton.CycleState<Integer> dimension = new CycleButton.CycleState<>(0, this::getDimensionName, DimensionManager.getStaticDimensionIDs());
    PregenButton randomizeSeed;
    PregenButton applySeed;

    //generation variables
    PregenSlider.SliderState radius = new PregenSlider.SliderState(100, 1, 1000, TextUtil.translate("gui.chunk_pregen.preview.radius.prefix"), TextUtil.translate("gui.chunk_pregen.preview.radius.suffix"));
    PregenButton decreaseOnceRadius;
    PregenButton increaseOnceRadius;
    PregenButton applySize;
    CycleButton.CycleState<GenShape> shape = new CycleButton.CycleState<>(GenShape.SQUARE, this::getShapeName, GenShape.values());
    /**
     * true means full generation and false terrain only; start turns this into a GenerationType.
     */
    CycleButton.CycleState<Boolean> genMode = new CycleButton.CycleState<>(true, this::getGenMode, false, true);
    /**
     * The listener writes every slider change straight into PregenConfig timePerTick, so the value
     * is stored in the config and not only in this screen.
     */
    PregenSlider.SliderState speed = new PregenSlider.SliderState(PregenConfig.INSTANCE.timePerTick.get(), 1, 1000, TextUtil.translate("gui.chunk_pregen.preview.speed.prefix"), TextUtil.translate("gui.chunk_pregen.preview.speed.suffix"))
            .setListener(slider -> PregenConfig.INSTANCE.timePerTick.set(slider.getState().get()));
    PregenButton decreaseOnceSpeed;
    PregenButton increaseOnceSpeed;
    /**
     * Starts true when the configured priority is VELRIFEN; toggling it writes VELRIFEN or GAME
     * back into the config.
     */
    CycleButton.CycleState<Boolean> priority = new CycleButton.CycleState<>(PregenConfig.INSTANCE.priority.get() == BaseCommands.Priority.VELRIFEN, TextUtil.translate("gui.chunk_pregen.preview.priority"), false, true);
    PregenButton start;
    PregenButton stop;

    //overlay variables
    CycleButton.CycleState<Integer> views = new CycleButton.CycleState<>(0, this::getViewName, 0, 1, 2);
    /**
     * Cycles between 0 and Integer.MIN_VALUE. Any nonzero value overrides views in getActiveView,
     * so the progress rendering wins while it is on.
     */
    CycleButton.CycleState<Integer> progressView = new CycleButton.CycleState<>(0, TextUtil.translate("gui.chunk_pregen.preview.progress"), 0, Integer.MIN_VALUE);
    CycleButton.CycleState<Boolean> slimeChunks = new CycleButton.CycleState<>(false, TextUtil.translate("gui.chunk_pregen.preview.slime_chunks"), false, true);
    CycleButton.CycleState<Boolean> structures = new CycleButton.CycleState<>(false, TextUtil.translate("gui.chunk_pregen.preview.structures"), false, true);
    PregenButton screenshot;

    //bottom variables
    PregenButton back;
    PregenButton keep;

    /**
     * Set before teardown so that tick stops recreating the server and keeps back and keep
     * disabled.
     */
    boolean closing = false;
    /**
     * Value of field_74335_Z from before ensureScale may have changed it; both exit paths write it
     * back.
     */
    int oldScale;

    /**
     * Zoom applied to the map. mouseScroll keeps it within 0.01..60, and every pan step is divided
     * by it so that movement follows the cursor at any zoom.
     */
    float scale = 1 / 5F;
    /**
     * Last mouse position during a left-button drag inside the frame, kept in a ChunkPos only as
     * an x/y pair; null when not dragging.
     */
    ChunkPos pos = null;

    /**
     * The initial size of 3200 matches the default radius of 100 chunks, because radius * 32 is
     * the diameter in blocks (radius * 16 * 2).
     */
    MoveableTexture renderTexture = new MoveableTexture(100 * 32);
    MapManager mapData = new MapManager();
    /**
     * Lower-cased structure names that drawExtras judged too frequent. They are hidden from the
     * map unless func_146272_n() is true, and the set is handed to every screenshot task.
     */
    Set<String> spammyStructure = new ObjectOpenHashSet<>();

    /**
     * Calls WorldSeed.removeFile on the preview folder before the first server is made, and
     * records field_74335_Z so that onClose and finishFolder can restore it.
     */
    public PreviewScreen(GuiCreateWorld original) {
        seed = new WorldSeed(original);
        screenShotService.setKeepAliveTime(1, TimeUnit.MILLISECONDS);
        screenShotService.allowCoreThreadTimeOut(true);
        WorldSeed.removeFile(WorldSeed.getPreviewFolder().toFile(), true);
        seedText.setValue(seed.getTextSeed());
        oldScale = getSettings().field_74335_Z;
    }

    /**
     * Registers this screen on the Forge event bus so the chunk handlers below receive chunks,
     * then lays out the seed, generation, overlay, advanced and bottom controls. The advanced row
     * starting at y 192 is shown or hidden by renderBackground.
     */
    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        MinecraftForge.EVENT_BUS.register(this);

        text(30, 30, 160, 10, seedText);
        randomizeSeed = button(29, 42, 80, 14, TextUtil.translate("gui.chunk_pregen.preview.randomize"), (button) -> seedText.setValue(Long.toString(new Random().nextLong())));
        applySeed = button(111, 42, 80, 14, TextUtil.translate("gui.chunk_pregen.preview.apply_seed"), this::setSeed);

        slider(44, 70, 132, 14, radius).setTooltip(this::getSliderTooltip);
        decreaseOnceRadius = button(29, 70, 14, 14, TextUtil.literal("<"), button -> radius.decreaseOnce());
        increaseOnceRadius = button(177, 70, 14, 14, TextUtil.literal(">"), button -> radius.increaseOnce());
        applySize = button(29, 86, 70, 14, TextUtil.translate("gui.chunk_pregen.preview.apply_size"), this::resizeTexture);
        cycleButton(101, 86, 90, 14, shape, this::setShape);
        cycleButton(29, 101, 162, 14, dimension, this::setDimension).withSelectScreen();
        start = button(29, 116, 80, 14, TextUtil.translate("gui.chunk_pregen.preview.start"), this::start);
        stop = button(111, 116, 80, 14, TextUtil.translate("gui.chunk_pregen.preview.stop"), this::stop);

        cycleButton(29, 143, 162, 14, views, this::setView);
        cycleButton(29, 158, 80, 14, slimeChunks, null).setTooltip(createTooltip(TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.slime_chunks")));
        cycleButton(111, 158, 80, 14, structures, null).setTooltip(createTooltip(TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.structures")));
        cycleButton(29, 173, 80, 14, progressView, this::toggleProgress).setTooltip(createViewTooltip(TextUtil.translate("gui.chunk_pregen.preview.tooltip.progress")));
        screenshot = button(111, 173, 80, 14, TextUtil.translate("gui.chunk_pregen.preview.screenshot"), this::createScreenshot).setTooltip(TextUtil.translate("gui.chunk_pregen.preview.tooltip.screenshot"));

        slider(44, 201, 132, 14, speed).setTooltip(this::getSpeedTooltip);
        decreaseOnceSpeed = button(29, 201, 14, 14, TextUtil.literal("<"), button -> speed.decreaseOnce());
        increaseOnceSpeed = button(177, 201, 14, 14, TextUtil.literal(">"), button -> speed.increaseOnce());
        cycleButton(29, 216, 80, 14, priority, cycle -> PregenConfig.INSTANCE.priority.set(cycle.getValue() ? BaseCommands.Priority.VELRIFEN : BaseCommands.Priority.GAME))
                .setTooltip(createTooltip(TextUtil.translate("gui.chunk_pregen.preview.tooltip.priority")));
        cycleButton(111, 216, 80, 14, genMode, emptyAction());

        back = button(29, -29, 80, 14, Align.START, Align.END, TextUtil.translate("gui.chunk_pregen.preview.back"), this::back);
        keep = button(111, -29, 80, 14, Align.START, Align.END, TextUtil.translate("gui.chunk_pregen.preview.keep_world"), this::keepWorld);
        button(-228, 16, 20, 13, Align.END, Align.START, TextUtil.translate("gui.chunk_pregen.preview.gc"), (button) -> System.gc());

        // Unless the config disables it, picks a larger field_74335_Z when the screen is big
        // enough.
        if (!PregenConfig.INSTANCE.ignoreScale.get()) ensureScale();
    }

    /**
     * Counts how many successive divisors keep field_71443_c at least 320 and field_71440_d at
     * least 270, capped at 20. For 1920 by 1080 the checks pass for divisors 1 to 4 (1920/4 = 480,
     * 1080/4 = 270) and fail at 5 (1080/5 = 216), so number is 4. When the result differs from the
     * current field_74335_Z it is stored, and displayGuiScreen shows the screen again so the
     * layout is rebuilt.
     */
    private void ensureScale() {
        int number;
        for (number = 0; number < 20 && field_146297_k.field_71443_c / (number + 1) >= 320 && field_146297_k.field_71440_d / (number + 1) >= 270; number++) {/*NO-OP*/}
        GameSettings setting = getSettings();
        // A result of 0 is still applied, because the division check is skipped for it.
        if ((number == 0 || field_146297_k.field_71440_d / number >= 270) && number != setting.field_74335_Z) {
            setting.field_74335_Z = number;
            displayGuiScreen(this);
        }
    }

    /**
     * Recomputes every control's field_146124_l from three conditions: a task running anywhere, a
     * task running for the shown dimension, and the preview server being up and not closing. Seed
     * controls lock while any task runs; size and shape lock only while this dimension generates.
     */
    @Override
    public void tick() {
        super.tick();
        ServerManager manager = ServerManager.INSTANCE;
        boolean globalRunning = manager.isRunning();
        IBaseTask task = manager.getActiveTask();
        boolean dimensionRunning = task != null && task.getDimension() == getDimension();
        boolean serverRunning = server != null && server.func_71200_ad() && !closing;

        randomizeSeed.field_146124_l = !globalRunning;
        // Apply is offered only when the typed text yields a different seed than the current one.
        applySeed.field_146124_l = !globalRunning && WorldSeed.makeSeed(seedText.getValue()) != seed.getSeed();
        seedText.getOwner().func_146184_c(!globalRunning);
        radius.getOwner().field_146124_l = !dimensionRunning;
        decreaseOnceRadius.field_146124_l = !dimensionRunning && radius.get() > 1;
        increaseOnceRadius.field_146124_l = !dimensionRunning && radius.get() < 1000;
        // Apply size is offered only when the texture width no longer equals radius * 32. Moving
        // the slider from 100 to 150 gives 4800 against a width of 3200, for example.
        applySize.field_146124_l = !dimensionRunning && renderTexture.getWidth() != radius.get() * 32;
        shape.getOwner().field_146124_l = !dimensionRunning;
        dimension.getOwner().field_146124_l = serverRunning;
        start.field_146124_l = !globalRunning && serverRunning;
        stop.field_146124_l = dimensionRunning && serverRunning;
        genMode.getOwner().field_146124_l = !globalRunning;
        // Keep and back wait until no screenshot job is running, so that teardown does not clear
        // genData and the executors while a job is still active.
        keep.field_146124_l = !globalRunning && screenShotService.getActiveCount() <= 0 && !closing;
        back.field_146124_l = screenShotService.getActiveCount() <= 0 && !closing;
        screenshot.field_146124_l = screenShotService.getActiveCount() <= 0 && genData.size() > 0;
        super.tick();
        // Each WorldData is updated with the active view on the processor thread, and only the
        // focused one draws into the shared texture.
        for (WorldData data : genData.values()) {
            data.update(getActiveView(false), processor);
            if (data.isFocused()) data.render(renderTexture);
        }
        // The server is created lazily here, so after removeServer the next tick builds one for
        // the current seed; closing prevents this during teardown.
        if (server == null && !closing) {
            server = seed.createServer();
            if (server != null) {
                server.func_71256_s();
            }
        }
    }

    /**
     * Escape never closes the screen, so teardown runs only through back or keepWorld.
     */
    @Override
    protected boolean shouldCloseOnEsc() {
        return false;
    }

    /**
     * Stops both executors without waiting, destroys the server, shuts down map data, drops all
     * WorldData and the texture, and unregisters the event handlers. It then removes the preview,
     * restores field_74335_Z and returns to the screen the seed came from.
     */
    @Override
    public void onClose() {
        processor.shutdownNow();
        screenShotService.shutdownNow();
        removeServer();
        mapData.shutdown();
        genData.clear();
        renderTexture.removeTexture();
        MinecraftForge.EVENT_BUS.unregister(this);
        seed.removePreview(true);
        getSettings().field_74335_Z = oldScale;
        displayGuiScreen(seed.getPrevGui());
    }

    /**
     * A left click inside the map frame starts a drag by recording the cursor; clicks elsewhere go
     * to the base class.
     */
    @Override
    public boolean mouseClick(double mouseX, double mouseY, int button) {
        if (button == 0 && isInFrame(mouseX, mouseY)) {
            pos = new ChunkPos((int) mouseX, (int) mouseY);
            return true;
        }
        return super.mouseClick(mouseX, mouseY, button);
    }

    /**
     * Any button release ends an active drag and is consumed; without a drag it falls through to
     * the base class.
     */
    @Override
    public boolean mouseRelease(double mouseX, double mouseY, int button) {
        if (pos != null) {
            pos = null;
            return true;
        }
        return super.mouseRelease(mouseX, mouseY, button);
    }

    /**
     * Only scrolling inside the map frame zooms; elsewhere the base class gets the event.
     */
    @Override
    public boolean mouseScroll(double mouseX, double mouseY, double scroll) {
        if (scroll != 0 && isInFrame(mouseX, mouseY)) {
            // The zoom factor is 1 + 0.1 * |scroll|, or 1 + 2 * |scroll| when the key checked by
            // func_146271_m is held. A positive scroll multiplies the zoom by it and a negative
            // scroll divides by it. The result is clamped to 0.01..60.
            float data = 1 + (func_146271_m() ? 2 : .1F) * (float) Math.abs(scroll);
            scale = Math.max(.01F, Math.min(60F, scroll > 0 ? scale * data : scale / data));
            return true;
        }
        return super.mouseScroll(mouseX, mouseY, scroll);
    }

    /**
     * The advanced controls are visible only when field_146295_m is at least 265, the same
     * threshold drawPostFrame uses for the Adv Settings label.
     */
    @Override
    public void renderBackground(int mouseX, int mouseY, float partialTicks) {
        priority.getOwner().field_146125_m = field_146295_m >= 265;
        speed.getOwner().field_146125_m = field_146295_m >= 265;
        genMode.getOwner().field_146125_m = field_146295_m >= 265;
        decreaseOnceSpeed.field_146125_m = field_146295_m >= 265;
        increaseOnceSpeed.field_146125_m = field_146295_m >= 265;

        // While dragging, the texture moves by the cursor delta divided by scale, so a 10 pixel
        // drag at scale 0.2 moves it 50 units. Storing the new position each frame means each
        // frame moves the texture only by that frame's delta.
        if (pos != null) {
            renderTexture.moveTexture(-(pos.field_77276_a - mouseX) / scale, -(pos.field_77275_b - mouseY) / scale);
            pos = new ChunkPos(mouseX, mouseY);
        } else if (seedText.getOwner() != null && !seedText.getOwner().func_146206_l()) {
            float xMove = (Keyboard.isKeyDown(Keyboard.KEY_A) ? 1F : 0F) + (Keyboard.isKeyDown(Keyboard.KEY_D) ? -1F : 0F), yMove = (Keyboard.isKeyDown(Keyboard.KEY_W) ? 1F : 0F) + (Keyboard.isKeyDown(Keyboard.KEY_S) ? -1F : 0F);
            if (xMove != 0 || yMove != 0) renderTexture.moveTexture(xMove / scale, yMove / scale);
        }
        func_146276_q_();
        drawFrame(getRamInfo(), ServerManager.INSTANCE.getData(getDimension()));
        // Map drawing is clipped to the frame area. The following translate/scale pair puts
        // renderTexture and drawExtras in the same zoomed coordinate space.
        pushScissors(200, 34.8F, field_146294_l - 240, field_146295_m - 66.8F);

        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(centerX + 70, centerY, 0);
        GlStateManager.func_179139_a(scale, scale, 1);
        renderTexture.render(false, this::renderTextureWithOffset);
        drawExtras();
        GlStateManager.func_179121_F();
        popScissors();
    }

    @Override
    public void renderForeground(int mouseX, int mouseY, float partialTicks) {
        drawPostFrame(getRamInfo(), ServerManager.INSTANCE.getData(getDimension()));
    }

    /**
     * Builds hover text for the block under the cursor: position with height, chunk coordinates,
     * biome, slime flag and nearby structure names. It stops early when there is no data, no
     * position or no chunk.
     */
    @Override
    public void collectTooltips(int mouseX, int mouseY, float partialTicks, Consumer<ITextComponent> tooltips) {
        if (!isInFrame(mouseX, mouseY)) return;
        WorldData data = getCurrentData();
        if (data == null) return;
        ChunkPos pos = getMousePosition(data.getRadius() * 16, mouseX, mouseY);
        if (pos == null) return;
        // Block coordinates split into a chunk (>> 4) and an in-chunk offset (& 15). For x = -17
        // this gives chunk -2 and offset 15, since the arithmetic shift and the mask both handle
        // negative values.
        IChunkData chunk = data.getChunk(pos.field_77276_a >> 4, pos.field_77275_b >> 4);
        if (chunk == null) return;
        int x = pos.field_77276_a & 15;
        int z = pos.field_77275_b & 15;
        tooltips.accept(TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.preview.position", NUMBERS.format(pos.field_77276_a), NUMBERS.format(chunk.getHeight(x, z)), NUMBERS.format(pos.field_77275_b)), TextFormatting.GRAY));
        tooltips.accept(TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.preview.chunk", NUMBERS.format(pos.field_77276_a >> 4), NUMBERS.format(pos.field_77275_b >> 4)), TextFormatting.GRAY));
        // The biome id from the chunk data is resolved through the Forge biome registry; a null
        // result skips both biome lines.
        Biome biome = ((ForgeRegistry<Biome>) ForgeRegistries.BIOMES).getValue(chunk.getBiome(x, z));
        if (biome != null) {
            tooltips.accept(TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.biome", TextUtil.applyTextStyle(TextUtil.biome(biome.getRegistryName()).func_150259_f(), TextFormatting.GOLD)), TextFormatting.GREEN));
            if (BiomeColors.INSTANCE.isColorGuessed(biome.getRegistryName())) {
                tooltips.accept(TextUtil.translateStyled("gui.chunk_pregen.biome_preview.tooltip.guessed", TextFormatting.GRAY));
            }
        }
        if (chunk.isSlimeChunk()) {
            tooltips.accept(TextUtil.translateStyled("gui.chunk_pregen.preview.slime_chunk", TextFormatting.AQUA));
        }
        // A structure name is added once for every start whose centre point lies within 16 blocks
        // of the cursor on both axes. The centre is field_78897_a plus half of func_78883_b(), and
        // likewise on z. Two nearby starts of one type therefore list the name twice.
        Map<String, Set<StructureStart>> references = data.getStructures();
        references.forEach((name, starts) -> {
            ITextComponent text = TextUtil.literalPascal(name);
            for (StructureStart start : starts) {
                StructureBoundingBox bounds = start.func_75071_a();
                if (bounds == null) continue;
                int minX = bounds.field_78897_a + bounds.func_78883_b() / 2;
                int minZ = bounds.field_78896_c + bounds.func_78880_d() / 2;
                if (pos.field_77276_a >= minX - 16 && pos.field_77276_a <= minX + 16 && pos.field_77275_b >= minZ - 16 && pos.field_77275_b <= minZ + 16) {
                    tooltips.accept(text);
                }
            }
        });
    }

    /**
     * Draws the outer panel, the map frame, and the RAM and progress bars. The RAM bar fills by
     * used / max memory; at half usage its right edge sits int(165 - 82.5) = 82 pixels short of
     * field_146294_l - 40.
     */
    public void drawFrame(long[] ram, long[] progressBars) {
        drawSimpleRect(20, 15, field_146294_l - 20, field_146295_m - 13, 0xFFC6C6C6, false);
        drawSimpleRect(200, 35, field_146294_l - 40, field_146295_m - 32, 0xFF8B8B8B, true);
        drawSimpleRect(field_146294_l - 205, 17, field_146294_l - 40, 28, 0xFF8B8B8B, true);
        drawSimpleRect(200, field_146295_m - 28, field_146294_l - 40, field_146295_m - 15, 0xFF8B8B8B, true);
        double value = (double) ram[0] / (double) ram[2];
        Gui.func_73734_a(field_146294_l - 205, 17, field_146294_l - 40 - (int) (165 - 165 * value), 28, Color.GREEN.getRGB());
        // The progress bar is skipped while the total is 0, which also avoids dividing by it.
        // Otherwise it fills by progressBars[1] / progressBars[0] across field_146294_l - 240
        // pixels.
        if (progressBars[0] > 0) {
            int pixels = field_146294_l - 200 - 40;
            value = (double) progressBars[1] / (double) progressBars[0];
            Gui.func_73734_a(200, field_146295_m - 28, field_146294_l - 40 - (int) (pixels - pixels * value), field_146295_m - 15, Color.RED.darker().getRGB());
        }


        GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
    }

    /**
     * Draws the section labels and the RAM and progress numbers after the rest of the screen, so
     * they sit on top of the bars.
     */
    public void drawPostFrame(long[] ram, long[] progressBars) {
        drawUnalignedText(TextUtil.translate("gui.chunk_pregen.preview.seed"), 30, 20, Align.START, 0x404040);
        drawUnalignedText(TextUtil.translate("gui.chunk_pregen.preview.generation"), 30, 61, Align.START, 0x404040);
        drawUnalignedText(TextUtil.translate("gui.chunk_pregen.preview.overlays"), 30, 134, Align.START, 0x404040);
        if (field_146295_m >= 265)
            drawUnalignedText(TextUtil.translate("Adv Settings"), 30, 192, Align.START, 0x404040);

        drawUnalignedText(TextUtil.ram(ram[0], ram[2]), field_146294_l - 204, 19, Align.START, 0x404040);
        drawUnalignedText(TextUtil.translate("gui.chunk_pregen.preview.progress.gen", progressBars[1], progressBars[0]), 201, field_146295_m - 25, Align.START, 0x404040);
    }

    /**
     * Runs inside the zoomed transform from renderBackground and shifts by half the texture size,
     * so overlay positions are block coordinates plus the texture offset.
     */
    public void drawExtras() {
        WorldData data = getCurrentData();
        if (data == null) return;
        GlStateManager.func_179137_b(centerX, centerY, 0);
        GlStateManager.func_179109_b(renderTexture.getWidth() / 2F, renderTexture.getHeight() / 2F, 0F);
        float x = renderTexture.getX();
        float y = renderTexture.getY();
        if (slimeChunks.getValue()) {
            Tessellator tes = Tessellator.func_178181_a();
            BufferBuilder builder = tes.func_178180_c();
            builder.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            // Each slime chunk becomes a 16 by 16 quad at chunk coordinate * 16 plus the offset,
            // and all of them are drawn in one batch with blending enabled around it.
            for (long pos : data.getSlimeChunks()) {
                float minX = FilePos.getX(pos) * 16 + x;
                float minY = FilePos.getZ(pos) * 16 + y;
                drawQuadArea(minX, minY, minX + 16, minY + 16, builder, SLIME_COLOR);
            }
            GlStateManager.func_179147_l();
            GlStateManager.func_179090_x();
            GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            tes.func_78381_a();
            GlStateManager.func_179098_w();
            GlStateManager.func_179084_k();
        }
        if (structures.getValue()) {
            // Icon size grows as zoom shrinks so that icons stay readable. At scale 0.2 and
            // field_146294_l 480 it is 60 / 0.2 / 4 = 75 blocks; at scale 0.1 it would be 150 but
            // is capped at 100.
            float size = Math.min(60 / scale / 4 * field_146294_l / 480, 100);
            float sizeOffset = size / 2;
            Tessellator tes = Tessellator.func_178181_a();
            BufferBuilder builder = tes.func_178180_c();
            builder.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
            int radius = data.getRadius() * 16;
            Map<String, Set<StructureStart>> references = data.getStructures();
            // shift is true when func_146272_n() is false, and only then are spammy structures
            // hidden and new ones detected.
            boolean shift = !func_146272_n();
            references.forEach((name, starts) -> {
                String id = name.toLowerCase(Locale.ROOT);
                if ((spammyStructure.contains(id) && shift) || StructureIcons.INSTANCE.isHidden(id)) {
                    return;
                }
                for (StructureStart start : starts) {
                    StructureBoundingBox bounds = start.func_75071_a();
                    int minX = bounds.field_78897_a + bounds.func_78883_b() / 2;
                    int minZ = bounds.field_78896_c + bounds.func_78880_d() / 2;
                    // Icons whose square would reach the generation radius on either axis are
                    // skipped, so nothing is drawn past the edge of the previewed area.
                    if (minX - sizeOffset <= -radius || minX + sizeOffset >= radius) continue;
                    if (minZ - sizeOffset <= -radius || minZ + sizeOffset >= radius) continue;
                    drawQuadArea(minX + x - sizeOffset, minZ + y - sizeOffset, minX + x + sizeOffset, minZ + y + sizeOffset, builder, 0x805A5A5A);
                }
            });
            GlStateManager.func_179147_l();
            GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            tes.func_78381_a();
            // A second pass with the same filters draws the sprites over the grey backing quads,
            // and it records how many starts each shown structure has.
            Map<String, Integer> spamDetectionMap = new LinkedHashMap<>();
            builder.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181707_g);
            references.forEach((name, starts) -> {
                String id = name.toLowerCase(Locale.ROOT);
                if ((spammyStructure.contains(id) && shift) || StructureIcons.INSTANCE.isHidden(id)) {
                    return;
                }
                spamDetectionMap.put(name, starts.size());
                TextureAtlasSprite sprite = StructureIcons.INSTANCE.getSprite(id);
                for (StructureStart start : starts) {
                    StructureBoundingBox bounds = start.func_75071_a();
                    int minX = bounds.field_78897_a + bounds.func_78883_b() / 2;
                    int minZ = bounds.field_78896_c + bounds.func_78880_d() / 2;
                    if (minX - sizeOffset <= -radius || minX + sizeOffset >= radius) continue;
                    if (minZ - sizeOffset <= -radius || minZ + sizeOffset >= radius) continue;
                    renderTexture(minX + x - sizeOffset, minZ + y - sizeOffset, size, size, sprite, builder);
                }
            });
            field_146297_k.func_110434_K().func_110577_a(StructureIcons.INSTANCE.getTexture());
            tes.func_78381_a();
            GlStateManager.func_179084_k();
            // Once more than 3 regions exist, any structure with more than three starts per
            // generated region is marked spammy. With 4 regions the limit is 12, so 13 starts adds
            // the structure and hides it from the next frame on.
            int count = data.getGeneratedRegions();
            if (count > 3 && shift) {
                for (Map.Entry<String, Integer> entry : spamDetectionMap.entrySet()) {
                    if (entry.getValue() > count * 3) {
                        spammyStructure.add(entry.getKey().toLowerCase(Locale.ROOT));
                    }
                }
            }
        }
    }

    /**
     * Returns {used, total, max} heap bytes, where used is total minus free; drawFrame reads index
     * 0 against index 2.
     */
    private long[] getRamInfo() {
        long first = Runtime.getRuntime().totalMemory();
        long second = Runtime.getRuntime().freeMemory();
        long last = Runtime.getRuntime().maxMemory();
        return new long[]{first - second, first, last};
    }

    /**
     * Feeds each chunk from a PregenEvent to the WorldData of its dimension; chunks of dimensions
     * without WorldData are ignored.
     */
    @SubscribeEvent
    public void onChunkPreviewed(PregenEvent event) {
        Chunk chunk = event.getChunk();
        WorldData instance = genData.get(chunk.func_177412_p().field_73011_w.getDimension());
        if (instance != null) instance.addChunk(chunk);
    }

    /**
     * Saved chunks are fed in as well, but only those whose func_177419_t() is true.
     */
    @SubscribeEvent
    public void onChunkSaved(ChunkDataEvent.Save event) {
        Chunk chunk = event.getChunk();
        if (!chunk.func_177419_t()) return;
        WorldData instance = genData.get(chunk.func_177412_p().field_73011_w.getDimension());
        if (instance != null) instance.addChunk(chunk);
    }

    public int getDimension() {
        return dimension.getValue();
    }

    /**
     * Null until start has created data for the selected dimension, and again after a seed change.
     */
    public WorldData getCurrentData() {
        return genData.get(dimension.getValue());
    }

    /**
     * Returns the existing WorldData for the selected dimension, or builds one with the current
     * shape and radius. Only on first creation is the texture resized to radius * 32 and centred,
     * so restarting generation keeps the current view.
     */
    public WorldData createData() {
        return genData.computeIfAbsent(dimension.getValue(), (dim) -> {
            WorldData data = new WorldData(dim, shape.getValue(), mapData.createDimension(dim), DimensionManager.createProviderFor(dim).func_191066_m());
            data.setRadius(radius.get());
            renderTexture.resizeTexture(radius.get() * 32);
            renderTexture.centerTexture();
            return data;
        });
    }

    /**
     * Writes into screenshots/preview/<seed> under field_71412_D. Each entry whose dimension has
     * WorldData becomes one task on the screenshot pool, and other entries are skipped; an empty
     * list does nothing.
     */
    private void createScreenShot(List<ScreenshotScreen.ScreenshotEntry> output) {
        if (output.isEmpty()) return;
        File file = new File(field_146297_k.field_71412_D, "screenshots/preview/" + Long.toString(seed.getSeed()));
        if (!file.exists()) {
            try {
                file.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (ScreenshotScreen.ScreenshotEntry entry : output) {
            WorldData data = genData.get(entry.getDim());
            if (data == null) continue;
            screenShotService.execute(new CreateScreenshotTask(data, file, entry, spammyStructure));
        }
    }

    /**
     * The progress view wins whenever it is on, unless excludeProgress is true. With views at 1,
     * progress on gives Integer.MIN_VALUE and progress off gives 1.
     */
    protected int getActiveView(boolean excludeProgress) {
        int view = progressView.getValue();
        return view != 0 && !excludeProgress ? view : views.getValue();
    }

    /**
     * Rebuilds the current dimension's pixels for the active view; it does nothing without data.
     */
    public void reloadTextureData() {
        WorldData data = getCurrentData();
        if (data != null) data.reload(getActiveView(false));
    }

    /**
     * Performs the same teardown as onClose, but deletes the map folder and renames the preview
     * folder to saves/<folder name> so it becomes a regular save.
     */
    private void finishFolder() {
        processor.shutdownNow();
        screenShotService.shutdownNow();
        removeServer();
        mapData.shutdown();
        genData.clear();
        renderTexture.removeTexture();
        MinecraftForge.EVENT_BUS.unregister(this);
        WorldSeed.removeFile(WorldSeed.getMapFolder().toFile(), true);
        getSettings().field_74335_Z = oldScale;

        // If the rename fails, the user can confirm, which passes the preview folder's parent to
        // OpenGlHelper.func_188786_a and exits through exitJava. Declining goes to the main menu
        // without moving the folder.
        if (!WorldSeed.getPreviewFolder().toFile().renameTo(new File("saves/" + seed.getFolderName()))) {
            displayGuiScreen(createChoice(TextUtil.translate("gui.chunk_pregen.preview.warning"), TextUtil.translate("gui.chunk_pregen.preview.warning.body"), TextUtil.translate("gui.chunk_pregen.preview.warning.ok"), TextUtil.translate("gui.chunk_pregen.preview.warning.not_ok"), (confirmed, unused) -> {
                if (confirmed) {
                    OpenGlHelper.func_188786_a(WorldSeed.getPreviewFolder().getParent().toFile());
                    FMLCommonHandler.instance().exitJava(0, true);
                } else {
                    displayGuiScreen(new GuiMainMenu());
                }
            }));
            return;
        }
        displayGuiScreen(new GuiMainMenu());
    }

    /**
     * Lists every dimension with unfinished chunks. With none it finishes at once; otherwise it
     * asks for confirmation, showing each dimension and its count of chunks still to finish.
     */
    private void keepWorld(GuiButton button) {
        Map<Integer, Integer> toLight = getUngeneratedChunks();
        button.field_146124_l = false;
        button.field_146126_j = I18n.func_135052_a("gui.chunk_pregen.preview.processing");

        if (toLight.isEmpty()) {
            closing = true;
            finishFolder();
            return;
        }

        ITextComponent body = TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.preview.confirm.body").func_150259_f().func_150258_a("\n\n"), TextFormatting.GRAY);
        for (Map.Entry<Integer, Integer> entry : toLight.entrySet()) {
            body.func_150257_a(TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.preview.confirm.entry", TextUtil.applyTextStyle(TextUtil.dimension(entry.getKey()), TextFormatting.GOLD), TextUtil.literal(NUMBERS.format(entry.getValue())), TextFormatting.AQUA)));
        }
        // The choice screen returns here first. Cancelling only restores the button label, and
        // tick re-enables the button on its next run.
        displayGuiScreen(createChoice(TextUtil.translate("gui.chunk_pregen.preview.confirm.header"), body, (confirmed, unused) -> {
            displayGuiScreen(this);
            if (confirmed) {
                closing = true;
                finishFolder();
                return;
            }
            button.field_146126_j = I18n.func_135052_a("gui.chunk_pregen.preview.keep_world");
        }));
    }

    /**
     * Maps each dimension to its cache's count of chunks still to finish, in genData iteration
     * order, and skips fully finished caches. An empty map means everything is done.
     */
    private Map<Integer, Integer> getUngeneratedChunks() {
        Map<Integer, Integer> toLight = new LinkedHashMap<>();
        for (WorldData data : genData.values()) {
            ChunkCache cache = data.getCache();
            if (!cache.isFullyFinished()) {
                toLight.put(data.getDimension(), cache.getChunksToFinish());
            }
        }
        return toLight;
    }

    /**
     * closing is set before onClose so that tick neither recreates the server nor re-enables back
     * and keep.
     */
    private void back(GuiButton button) {
        button.field_146126_j = I18n.func_135052_a("gui.chunk_pregen.preview.stopping");
        button.field_146124_l = false;
        closing = true;
        onClose();
    }

    /**
     * Creates or reuses the dimension's WorldData and starts a task named Preview_<dim>, centred
     * on 0,0 with that radius. Full generation uses FAST_CHECK_GEN when no dimension has
     * unfinished chunks and NORMAL_GEN otherwise; terrain-only mode uses TERRAIN_ONLY.
     */
    private void start(GuiButton button) {
        WorldData data = createData();
        data.setState(genMode.getValue());
        ITask task = shape.getValue().createRadiusGenTask("Preview_" + getDimension(), 0, 0, data.getRadius(), genMode.getValue() ? (getUngeneratedChunks().isEmpty() ? GenerationType.FAST_CHECK_GEN : GenerationType.NORMAL_GEN) : GenerationType.TERRAIN_ONLY, data.getDimension());
        TaskActions.startTask(task, null, result -> {
        });
    }

    /**
     * Removal is scheduled through the server's func_152344_a and uses the same Preview_<dim> name
     * that start gave the task, so the two names must stay in step.
     */
    private void stop(GuiButton button) {
        server.func_152344_a(() -> TaskActions.removeTask("Preview_" + getDimension(), result -> {
        }));
    }

    /**
     * Ignores text that yields the current seed. Otherwise it drops the server so tick builds a
     * new one, clears the map data, WorldData and preview folder files, then recentres, clears and
     * reloads the texture.
     */
    private void setSeed(GuiButton button) {
        long newSeed = WorldSeed.makeSeed(seedText.getValue());
        if (newSeed != seed.getSeed()) {
            seed.setSeed(seedText.getValue());
            removeServer();
            mapData.clearData();
            genData.clear();
            WorldSeed.removeFile(WorldSeed.getPreviewFolder().toFile(), false);
            renderTexture.centerTexture();
            renderTexture.clearTexture();
            reloadTextureData();
        }
    }

    /**
     * Resets six WorldInfo values on every level of the server before handing it to destroyServer;
     * with no server it does nothing.
     */
    private void removeServer() {
        if (server == null) return;
        for (WorldServer level : server.field_71305_c) {
            WorldInfo data = level.func_72912_H();
            data.func_76068_b(0L);
            data.func_176142_i(0);
            data.func_76084_b(false);
            data.func_76080_g(0);
            data.func_76069_a(false);
            data.func_76090_f(0);
        }
        seed.destroyServer(server);
        server = null;
    }

    /**
     * Sizes the texture to the slider radius * 32 and recentres it, then copies the radius to the
     * current WorldData, if any, and reloads its pixels.
     */
    private void resizeTexture(GuiButton button) {
        int radius = this.radius.get();
        renderTexture.resizeTexture(radius * 32);
        renderTexture.centerTexture();
        WorldData data = getCurrentData();
        if (data != null) data.setRadius(radius);
        reloadTextureData();
    }

    /**
     * With func_146272_n() true, opens ScreenshotScreen to pick dimensions. Otherwise it takes one
     * shot of the current dimension with the current views value and overlay toggles, never the
     * progress view.
     */
    public void createScreenshot(GuiButton button) {
        if (GuiScreen.func_146272_n()) {
            displayGuiScreen(new ScreenshotScreen(this, genData.keySet(), getDimension(), views.getValue(), this::createScreenShot));
            return;
        }
        createScreenShot(ObjectLists.singleton(new ScreenshotScreen.ScreenshotEntry(getDimension(), views.getValue(), slimeChunks.getValue(), structures.getValue(), false)));
    }

    /**
     * Tells every WorldData which dimension is focused, then copies the new dimension's stored
     * radius into the slider when it has data. The texture is resized to the slider value in
     * either case and then reloaded.
     */
    public void setDimension(CycleButton<Integer> cycle) {
        int dim = cycle.getValue();

        for (WorldData data : genData.values()) data.setFocus(dim, getActiveView(false));
        WorldData data = getCurrentData();
        if (data != null) radius.set(data.getRadius());


        renderTexture.resizeTexture(radius.get() * 32);
        renderTexture.centerTexture();
        reloadTextureData();
    }

    /**
     * Only existing data is updated; a dimension without data picks up the shape when createData
     * runs.
     */
    private void setShape(CycleButton<GenShape> shape) {
        WorldData data = getCurrentData();
        if (data == null) return;
        data.setShape(shape.getValue());
    }

    /**
     * Skipped while the progress view is on, since getActiveView would still return the progress
     * view.
     */
    private void setView(CycleButton<Integer> view) {
        if (progressView.getValue() != 0) return;
        WorldData data = getCurrentData();
        if (data != null) data.reload(getActiveView(false));
    }

    /**
     * Reloads with whichever view getActiveView now reports, after progress is switched on or off.
     */
    private void toggleProgress(CycleButton<Integer> view) {
        WorldData data = getCurrentData();
        if (data != null) data.reload(getActiveView(false));
    }

    /**
     * Appends an active line to the description, using a key that ends in true or false from the
     * cycle value; it is green when on and red when off.
     */
    private Function<CycleButton<Boolean>, ITextComponent> createTooltip(ITextComponent desc) {
        return (cycle) -> TextUtil.empty().func_150257_a(desc).func_150258_a("\n").func_150257_a(TextUtil.translateStyled("gui.chunk_pregen.biome_preview.tooltip.active", TextFormatting.BLUE).func_150257_a(TextUtil.translateStyled("gui.chunk_pregen.biome_preview.tooltip.active." + cycle.getValue(), cycle.getValue() ? TextFormatting.GREEN : TextFormatting.RED)));
    }

    /**
     * Uses the same layout for integer cycles, treating 0 as off and any other value as on.
     */
    private Function<CycleButton<Integer>, ITextComponent> createViewTooltip(ITextComponent desc) {
        return (cycle) -> TextUtil.empty().func_150257_a(desc).func_150258_a("\n").func_150257_a(TextUtil.translateStyled("gui.chunk_pregen.biome_preview.tooltip.active", TextFormatting.BLUE).func_150257_a(TextUtil.translateStyled("gui.chunk_pregen.biome_preview.tooltip.active." + (cycle.getValue() == 0 ? "false" : "true"), cycle.getValue() != 0 ? TextFormatting.GREEN : TextFormatting.RED)));
    }

    private ITextComponent getDimensionName(int dimension) {
        return TextUtil.dimension(dimension);
    }

    private ITextComponent getShapeName(GenShape shape) {
        return TextUtil.translate("gui.chunk_pregen.preview.shape", shape.getName());
    }

    /**
     * Index 0 shows blocks, 1 shows biomes and any other index shows heights.
     */
    private ITextComponent getViewName(int index) {
        return TextUtil.translate(index == 0 ? "gui.chunk_pregen.preview.view.blocks" : (index == 1 ? "gui.chunk_pregen.preview.view.biomes" : "gui.chunk_pregen.preview.view.heights"));
    }

    private ITextComponent getGenMode(boolean value) {
        return TextUtil.literal(value ? "Full Gen" : "Terrain Only");
    }

    /**
     * Adds a red warning line when the slider is above 250.
     */
    protected ITextComponent getSpeedTooltip(PregenSlider slider) {
        ITextComponent comp = TextUtil.empty();
        comp.func_150257_a(TextUtil.translate("gui.chunk_pregen.preview.tooltip.speed.base")).func_150258_a("\n");
        comp.func_150257_a(TextUtil.translate("gui.chunk_pregen.preview.tooltip.speed.expansion"));
        if (slider.getState().get() > 250) {
            comp.func_150258_a("\n").func_150257_a(TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.preview.tooltip.speed.fast"), TextFormatting.RED));
        }
        return comp;
    }

    /**
     * Treats the slider as a radius in chunks. For 100 the diameter is 200 chunks, the world is
     * 3,200 blocks across and holds 40,000 chunks. The ETA is chunks / chunks per tick * 50 ms, so
     * 20 chunks per tick gives 100,000 ms. A speed of 0 makes the float division infinite, and the
     * long cast turns that into Long.MAX_VALUE. GPU use is estimated at 1024 bytes per chunk, and
     * preview data at the sum of the CHUNK_DATA and HEIGHT_DATA offsets per chunk.
     */
    protected ITextComponent getSliderTooltip(PregenSlider slider) {
        long radius = slider.get() * 2;
        long worldSize = radius * 16;
        long chunkSize = radius * radius;
        long byteSize = TextUtil.getWorldSize(chunkSize, getDimension());
        float speed = ServerManager.INSTANCE.getChunksPerTick(getDimension());
        long time = (long) ((chunkSize / speed) * 50);
        ITextComponent comp = TextUtil.empty();
        comp.func_150257_a(TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.preview.tooltip.world_size", NUMBERS.format(worldSize)), TextFormatting.GOLD)).func_150258_a("\n");
        comp.func_150257_a(TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.task_screen.nodes.eta", TextUtil.getTime(time), FLOATING_NUMBERS.format(speed)), TextFormatting.AQUA)).func_150258_a("\n");
        comp.func_150258_a("\n");
        comp.func_150257_a(TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.preview.tooltip.expected_usage"), TextFormatting.GOLD)).func_150258_a("\n");
        comp.func_150257_a(TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.preview.tooltip.gpu_usage", TextUtil.findBestMemory(chunkSize * 1024)), TextFormatting.AQUA)).func_150258_a("\n");
        comp.func_150258_a("\n");
        comp.func_150257_a(TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.preview.tooltip.disk_usage"), TextFormatting.GOLD)).func_150258_a("\n");
        comp.func_150257_a(TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.preview.tooltip.world_data", TextUtil.findBestMemory(byteSize)), TextFormatting.AQUA)).func_150258_a("\n");
        comp.func_150257_a(TextUtil.applyTextStyle(TextUtil.translate("gui.chunk_pregen.preview.tooltip.preview_data", TextUtil.findBestMemory(chunkSize * (IFileProvider.FileType.CHUNK_DATA.getOffset() + IFileProvider.FileType.HEIGHT_DATA.getOffset()))), TextFormatting.GREEN));
        return comp;
    }

    /**
     * Maps the cursor back into texture space by undoing the centre offset and the scale, then
     * subtracts the result from the texture position. Only values in (-2 * radius, 0] lie on the
     * map, and the block coordinate is |value| - radius. With radius 1600, a value of -1600 gives
     * 0 and -100 gives -1500. (field_146294_l + 140) / 2 is integer division.
     */
    public ChunkPos getMousePosition(int radius, int mouseX, int mouseY) {
        int posX = (int) (renderTexture.getX() - ((mouseX - (field_146294_l + 140) / 2) / scale - centerX));
        int posZ = (int) (renderTexture.getY() - ((mouseY - field_146295_m / 2) / scale - centerY));
        return posX <= 0 && posZ <= 0 && posX > radius * -2 && posZ > radius * -2 ? new ChunkPos(Math.abs(posX) - radius, Math.abs(posZ) - radius) : null;
    }

    /**
     * Gates dragging, zooming and tooltips; all four bounds are inclusive.
     */
    public boolean isInFrame(double mouseX, double mouseY) {
        return mouseX >= 200 && mouseX <= field_146294_l - 35 && mouseY >= 40 && mouseY <= field_146295_m - 32;
    }
}
