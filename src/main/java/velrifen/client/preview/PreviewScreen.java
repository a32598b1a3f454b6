/*
 * Runs a world-generation preview. A preview server is built from a seed on a background worker, a
 * pregeneration task is started and stopped through ServerManager, and each dimension's WorldData
 * is drawn into one pannable, zoomable MoveableTexture with optional slime-chunk and structure
 * overlays. tick() collects the pending server future, enables controls from the running state of
 * ServerManager, and pushes the active view into every WorldData. genData is shared with
 * EventManager, and the single-thread processor puts server creation and teardown in order.
 * Leaving always goes through removeServer, then onClose to discard the preview or finishFolder to
 * move it into saves.
 */
package velrifen.client.preview;

import carbonconfiglib.gui.base.helpers.Align;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.awt.Color;
import java.io.File;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.lwjgl.glfw.GLFW;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.CycleButton;
import velrifen.base.impl.comp.PregenButton;
import velrifen.base.impl.comp.PregenSlider;
import velrifen.base.impl.comp.PregenText;
import velrifen.client.preview.data.ChunkData;
import velrifen.client.preview.data.EventManager;
import velrifen.client.preview.data.MapDataManager;
import velrifen.client.preview.data.tasks.CreateScreenshotTask;
import velrifen.client.preview.texture.MoveableTexture;
import velrifen.client.preview.world.ChunkCache;
import velrifen.client.preview.world.CustomServer;
import velrifen.client.preview.world.IFileProvider;
import velrifen.client.preview.world.WorldData;
import velrifen.client.preview.world.WorldSeed;
import velrifen.client.utils.BiomeColors;
import velrifen.client.utils.StructureIcons;
import velrifen.common.base.ProcessListener;
import velrifen.common.generator.GenerationType;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.manager.ServerManager;
import velrifen.common.structures.StructureRef;
import velrifen.common.utils.misc.GenShape;

public class PreviewScreen extends BasePregenScreen
{
    /**
     * ARGB colour with alpha 0x80, so slime-chunk quads are drawn half transparent over the map.
     */
    public static final int SLIME_COLOR = 0x8000FFFF;
    public static final DecimalFormat FORMAT = new DecimalFormat("###,###");
    public static final int PROGRESS_COLOR = 0x80000000;
    /**
     * Set in tick() once the preview server arrives and reset to null by both teardown paths;
     * collectTooltips resolves biome keys through it.
     */
    public static Registry<Biome> REGISTRY = null;

    /**
     * Holds the seed text, the screen to return to, and the factory that builds and destroys the
     * preview server.
     */
    WorldSeed seed;
    /**
     * Null until tick() collects awaitedServer, and null again after removeServer destroys it.
     */
    CustomServer server;
    /**
     * Non-null only while server creation is pending; tick() and removeServer both clear or
     * consume it.
     */
    Future<CustomServer> awaitedServer;
    MapDataManager manager = new MapDataManager();
    /**
     * Threads run the screenshot tasks. The constructors set a 1 ms keep-alive and core-thread
     * timeout, so idle workers exit. getActiveCount() gates the screenshot, back and keep buttons.
     */
    ThreadPoolExecutor screenShotService = (ThreadPoolExecutor) Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    /**
     * A single thread, so server creation, removeServer teardown and WorldData updates run one
     * after another in submission order.
     */
    ExecutorService processor = Executors.newFixedThreadPool(1);
    /**
     * One WorldData per dimension, created lazily by createData. The same map instance is handed
     * to EventManager.
     */
    Map<ResourceKey<Level>, WorldData> genData = new ConcurrentHashMap<>();
    EventManager events = new EventManager(genData);

    // texts
    PregenText.TextState seedText = new PregenText.TextState("", "Seed");
    /**
     * Starts with only the overworld, so the button has a value before the server's level keys
     * replace this list in tick().
     */
    CycleButton.CycleState<ResourceKey<Level>> dimension = new CycleButton.CycleState<>(Level.OVERWORLD, this::getDimensionName, ObjectLists.singleton(Level.OVERWORLD));

    // buttons
    PregenButton randomizeSeed;
    PregenButton applySeed;

    // sliders
    PregenSlider.SliderState radius = new PregenSlider.SliderState(100, 1, 1000, TextUtil.translate("gui.chunk_pregen.preview.radius.prefix"), TextUtil.translate("gui.chunk_pregen.preview.radius.suffix"));
    PregenButton decreaseOnce;
    PregenButton increaseOnce;
    PregenButton applySize;
    CycleButton.CycleState<GenShape> shape = new CycleButton.CycleState<>(GenShape.SQUARE, this::getShapeName, GenShape.values());

    // settings
    CycleButton.CycleState<Integer> views = new CycleButton.CycleState<>(0, this::getViewName, 0, 1, 2);
    /**
     * The two values are 0 (off) and Integer.MIN_VALUE (on). getActiveView passes MIN_VALUE to
     * WorldData in place of the normal view while it is on.
     */
    CycleButton.CycleState<Integer> progressView = new CycleButton.CycleState<>(0, TextUtil.translate("gui.chunk_pregen.preview.progress"), 0, Integer.MIN_VALUE);
    CycleButton.CycleState<Boolean> slimeChunks = new CycleButton.CycleState<>(false, TextUtil.translate("gui.chunk_pregen.preview.slime_chunks"), false, true);
    CycleButton.CycleState<Boolean> structures = new CycleButton.CycleState<>(false, TextUtil.translate("gui.chunk_pregen.preview.structures"), false, true);

    // action buttons
    PregenButton start;
    PregenButton stop;
    PregenButton screenshot;
    PregenButton adv;


    // cancel
    PregenButton back;
    PregenButton keep;
    /**
     * Set when back or keep-world starts tearing down. It disables both of those buttons and makes
     * serverRunning false in tick().
     */
    boolean closing = false;

    // total screen
    float scale = 0.2f;
    /**
     * Last mouse position during a drag, kept as an x/z pair. It is null when no drag is active.
     */
    ChunkPos pos = null;
    /**
     * Initial width 3200 matches the default radius of 100 chunks times 32.
     */
    MoveableTexture renderTexture = new MoveableTexture(3200);
    /**
     * Dimensions whose stop button stays disabled. tick() drops an entry once that dimension stops
     * running, and drops all entries when nothing runs.
     */
    Set<ResourceKey<Level>> closeRequested = new HashSet<>();
    /**
     * Structure ids hidden unless shift is held. Filled by drawExtras and passed to screenshot
     * tasks so they hide the same ids.
     */
    Set<ResourceLocation> spammyStructure = new ObjectOpenHashSet<>();

    /**
     * Entry from world creation. It deletes any leftover preview folder before the preview server
     * is built in it.
     */
    public PreviewScreen(CreateWorldScreen original)
    {
        super(TextUtil.guiConstructor());
        this.seed = new WorldSeed(original);
        this.screenShotService.setKeepAliveTime(1, TimeUnit.MILLISECONDS);
        this.screenShotService.allowCoreThreadTimeOut(true);
        // Removes the preview folder left on disk so the new preview starts empty.
        WorldSeed.remove(WorldSeed.getPreviewFolder(), true);
        this.seedText.setValue(this.seed.getSeedString());
    }

    /**
     * Reuses an existing WorldSeed and does not delete the preview folder.
     */
    public PreviewScreen(WorldSeed seed)
    {
        super(TextUtil.guiConstructor());
        this.seed = seed;
        this.screenShotService.setKeepAliveTime(1, TimeUnit.MILLISECONDS);
        this.screenShotService.allowCoreThreadTimeOut(true);
        this.seedText.setValue(seed.getSeedString());
    }

    /**
     * Minecraft calls init again whenever this screen is shown or resized, including after
     * returning from sub-screens, so widgets are rebuilt each time while fields keep their state.
     */
    @Override
    protected void init()
    {
        super.init();

        NeoForge.EVENT_BUS.register(this.events);

        this.text(30, 35, 160, 10, this.seedText);
        // Only fills the text field; the seed changes when applySeed is pressed.
        this.randomizeSeed = this.button(29, 47, 80, 14, TextUtil.translate("gui.chunk_pregen.preview.randomize"), button -> this.seedText.setValue(Long.toString(new Random().nextLong())));
        this.applySeed = this.button(111, 47, 80, 14, TextUtil.translate("gui.chunk_pregen.preview.apply_seed"), this::setSeed);

        this.slider(44, 75, 132, 14, this.radius).setTooltip(this::getSliderTooltip);
        this.decreaseOnce = this.button(29, 75, 14, 14, TextUtil.literal("<"), button -> this.radius.decreaseOnce());
        this.increaseOnce = this.button(177, 75, 14, 14, TextUtil.literal(">"), button -> this.radius.increaseOnce());
        this.applySize = this.button(29, 91, 70, 14, TextUtil.translate("gui.chunk_pregen.preview.apply_size"), this::resizeTexture);
        this.cycleButton(101, 91, 90, 14, this.shape, this::setShape);

        this.cycleButton(29, 106, 162, 14, this.dimension, this::setDimension);
        this.start = this.button(29, 121, 80, 14, TextUtil.translate("gui.chunk_pregen.preview.start"), this::start);
        this.stop = this.button(111, 121, 80, 14, TextUtil.translate("gui.chunk_pregen.preview.stop"), this::stop);

        this.cycleButton(29, 146, 162, 14, this.views, this::setView);
        this.cycleButton(29, 176, 80, 14, this.progressView, this::toggleProgress).setTooltip(this.createViewTooltip(TextUtil.translate("gui.chunk_pregen.preview.tooltip.progress")));

        // Null callback: the toggles only change a value that drawExtras and screenshot reads each
        // time.
        this.cycleButton(29, 161, 80, 14, this.slimeChunks, null).setTooltip(this.createTooltip(TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.slime_chunks")));
        this.cycleButton(111, 161, 80, 14, this.structures, null).setTooltip(this.createTooltip(TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.structures")));
        this.screenshot = this.button(111, 176, 80, 14, TextUtil.translate("gui.chunk_pregen.preview.screenshot"), this::createScreenshot).setTooltip(TextUtil.translate("gui.chunk_pregen.preview.tooltip.screenshot"));

        this.back = this.button(29, -29, 80, 14, Align.START, Align.END, TextUtil.translate("gui.chunk_pregen.preview.back"), this::back);
        this.keep = this.button(111, -29, 80, 14, Align.START, Align.END, TextUtil.translate("gui.chunk_pregen.preview.keep_world"), this::keepWorld);

        // Requests a JVM garbage collection so RAM use drops visibly on the bar.
        this.button(-228, 16, 20, 13, Align.END, Align.START, TextUtil.translate("gui.chunk_pregen.preview.gc"), button -> System.gc());

        this.adv = this.button(161, 21, 30, 12, TextUtil.translate("gui.chunk_pregen.preview.adv"), this::createSeedView);

        // The guard stops a repeated init from submitting a second server build while one exists
        // or is pending.
        if(this.server == null && this.awaitedServer == null)
            this.awaitedServer = this.processor.submit(this.seed::createServer);
    }

    /**
     * Discard path: stops the workers, frees the texture and map data, unregisters events, deletes
     * the preview folder, and returns to the screen WorldSeed stored as previous.
     */
    @Override
    public void onClose()
    {
        REGISTRY = null;
        this.processor.shutdownNow();
        this.screenShotService.shutdownNow();
        this.renderTexture.removeTexture();
        this.manager.kill();
        NeoForge.EVENT_BUS.unregister(this.events);
        WorldSeed.remove(WorldSeed.getPreviewFolder(), true);
        setScreen(this.seed.getPrevScreen());
    }

    /**
     * Runs once per client tick. It updates button states from ServerManager, picks up the
     * finished server future, and then lets every WorldData update and draw.
     */
    @Override
    public void tick()
    {
        ServerManager manager = ServerManager.INSTANCE;
        boolean globalRunning = manager.isRunning();
        boolean dimensionRunning = manager.isRunning(this.getDimension());

        // With no task running anywhere all stop requests are over; otherwise only the current
        // dimension's request is dropped once that dimension is idle.
        if(!globalRunning)
            this.closeRequested.clear();
        else if(!dimensionRunning)
            this.closeRequested.remove(this.getDimension());

        // The server counts as usable only when the future is consumed, the server reports ready,
        // and no close is in progress.
        boolean serverRunning = this.awaitedServer == null && this.server != null && this.server.isReady() && !this.closing;
        this.randomizeSeed.active = !globalRunning;
        // Same test setSeed uses, so the button is enabled exactly when pressing it would rebuild
        // the server.
        this.applySeed.active = !globalRunning && (WorldSeed.makeSeed(this.seedText.getValue()) != this.seed.getSeed() || this.seed.isSubSeedChanged());
        this.seedText.getOwner().setEditable(!globalRunning);

        this.radius.getOwner().active = !dimensionRunning;
        this.decreaseOnce.active = !dimensionRunning && this.radius.get() > 1;
        this.increaseOnce.active = !dimensionRunning && this.radius.get() < 1000;
        // Enabled only when the slider no longer matches the texture. Radius 100 with a 3200-wide
        // texture leaves it disabled.
        this.applySize.active = !dimensionRunning && (int) this.renderTexture.getWidth() != this.radius.get() * 32;
        this.shape.getOwner().active = !dimensionRunning;

        this.dimension.getOwner().active = serverRunning;
        // Start also needs the server and a free processor slot in ServerManager.
        this.start.active = !dimensionRunning && serverRunning && manager.hasProcessorsLeft();
        this.stop.active = dimensionRunning && serverRunning && !this.closeRequested.contains(this.getDimension());

        this.keep.active = !globalRunning && this.screenShotService.getActiveCount() <= 0 && !this.closing;
        this.back.active = this.screenShotService.getActiveCount() <= 0 && !this.closing;
        this.adv.active = serverRunning;

        // A screenshot needs at least one dimension with data and no screenshot task still
        // running.
        this.screenshot.active = this.screenShotService.getActiveCount() <= 0 && this.genData.size() > 0;

        // The future is read here on the client thread. If get() throws, server stays null,
        // REGISTRY is null and the dimension list keeps only the overworld.
        if(this.awaitedServer != null && this.awaitedServer.isDone())
        {
            try
            {
                this.server = this.awaitedServer.get();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            REGISTRY = this.server != null ? this.server.registryAccess().registry(Registries.BIOME).orElse(null) : null;
            this.awaitedServer = null;

            if(this.server != null)
            {
                // Replaces the overworld-only placeholder with every level the preview server has.
                this.dimension.setValues(new ObjectArrayList<>(this.server.levelKeys()));
                this.seed.loadData(this.server.levelKeys());
            }
        }

        super.tick();

        // Every WorldData gets the active view and the processor; only the focused one draws into
        // the shared texture.
        for(WorldData data : this.genData.values())
        {
            data.update(this.getActiveView(false), this.processor);

            if(data.isFocused())
                data.render(this.renderTexture);
        }
    }

    /**
     * Escape does nothing, so leaving always goes through back or keep, which tear the server down
     * first.
     */
    @Override
    public boolean shouldCloseOnEsc()
    {
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button)
    {
        // A left click inside the map starts a drag; renderBack reads the stored position each
        // frame.
        if(button == 0 && this.isInFrame(mouseX, mouseY))
        {
            this.pos = new ChunkPos((int) mouseX, (int) mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button)
    {
        // Any release ends an active drag and consumes the event.
        if(this.pos != null)
        {
            this.pos = null;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scroll)
    {
        if(scroll != 0 && this.isInFrame(mouseX, mouseY))
        {
            // With no modifier, one scroll step changes the scale by 10%: 0.2 becomes 0.22. With
            // hasControlDown() held, each step multiplies by 3. The clamp keeps the scale within [0.01,
            // 60].
            float factor = this.hasControlDown() ? (float) Math.pow(3, scroll) : 1 + 0.1f * (float) scroll;
            this.scale = Mth.clamp(this.scale * factor, 0.01f, 60.0f);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scroll);
    }

    /**
     * Panning runs before drawing so the map moves in the frame that sees the input. Then the
     * frame, progress bars and clipped map are drawn.
     */
    @Override
    public void renderBack(GuiGraphics matrix, int mouseX, int mouseY, float partialTicks)
    {
        long window = this.getMinecraft().getWindow().getWindow();

        if(this.pos != null)
        {
            // Screen delta divided by scale becomes texture units. At scale 0.2, dragging the
            // mouse 10 pixels right moves the texture by +50.
            this.renderTexture.moveTexture(-((this.pos.x - mouseX) / this.scale), -((this.pos.z - mouseY) / this.scale));
            // Moves the anchor to the current mouse so the next frame applies only the new
            // movement.
            this.pos = new ChunkPos(mouseX, mouseY);
        }
        else if(this.seedText.getOwner() != null && !this.seedText.getOwner().isFocused())
        {
            // A held key pans by 1 / scale each frame. Panning is skipped when the seed field's
            // isFocused() is true, so typing W/A/S/D does not move the map.
            float xMove = (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_A) ? 1 : 0) + (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_D) ? -1 : 0);
            float yMove = (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_W) ? 1 : 0) + (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_S) ? - 1 : 0);

            if(xMove != 0 || yMove != 0)
                this.renderTexture.moveTexture(xMove / this.scale, yMove / this.scale);
        }

        this.renderBackground(matrix, mouseX, mouseY, partialTicks);

        this.drawFrame(matrix, this.getRamInfo(), ServerManager.INSTANCE.getData(this.getDimension()));
        // Clip box 200 to width - 40 and 34.8 to height - 50 matches the generation-area rectangle
        // drawn in drawFrame, so the zoomed map cannot spill over controls.
        this.pushScissors(200, 34.8f, this.width - ((200 + 40)), this.height - 84.8f);
        {
            matrix.pose().pushPose();

            // Same horizontal +70 offset getMousePosition uses through (width + 140) / 2, so hover
            // lookups land on the drawn pixels.
            matrix.pose().translate(this.centerX + 70, this.centerY, 0);
            matrix.pose().scale(this.scale, this.scale, 1);

            // The texture calls back into renderTextureWithOffset for each part it draws.
            this.renderTexture.render(this::renderTextureWithOffset, matrix.pose());

            // Drawn inside the same pushed pose, so overlays share the map's translation and
            // scale.
            this.drawExtras(matrix.pose());

            matrix.pose().popPose();
        }
        this.popScissors();
    }

    @Override
    public void renderFront(GuiGraphics matrix, int mouseX, int mouseY, float partialTicks)
    {
        this.drawPostFrame(matrix, this.getRamInfo(), ServerManager.INSTANCE.getData(this.getDimension()));

    }

    /**
     * Shows position, height, chunk, biome, slime and nearby structures for the block under the
     * mouse when the current dimension has data there.
     */
    @Override
    public void collectTooltips(GuiGraphics matrix, int mouseX, int mouseY, float partialTicks, Consumer<Component> tooltips)
    {
        if(!this.isInFrame(mouseX, mouseY))
            return;

        WorldData data = this.getCurrentData();

        if(data == null)
            return;

        // Radius in blocks, so the result is a block coordinate from -radius to radius - 1 around
        // the origin.
        ChunkPos pos = this.getMousePosition(data.getRadius() * 16, mouseX, mouseY);

        if(pos == null)
            return;

        // Arithmetic shift floors negative coordinates: block -1 falls in chunk -1, not 0.
        ChunkData chunk = data.getData(pos.x >> 4, pos.z >> 4);

        if(chunk == null)
            return;

        // Local position in the chunk; & 15 also works for negatives, with -1 becoming 15.
        int x = pos.x & 15;
        int z = pos.z & 15;
        // Row-major index into the chunk's 16 x 16 height array.
        int index = z * 16 + x;
        tooltips.accept(TextUtil.translate("gui.chunk_pregen.preview.position", NUMBERS.format(pos.x), NUMBERS.format(chunk.getHeights()[index]), NUMBERS.format(pos.z)).withStyle(ChatFormatting.GRAY));
        tooltips.accept(TextUtil.translate("gui.chunk_pregen.preview.chunk", NUMBERS.format(pos.x >> 4), NUMBERS.format(pos.z >> 4)).withStyle(ChatFormatting.GRAY));
        // Biomes form a 4 x 4 grid of 4-block cells. For local x = 13, z = 6: (6 >> 2 << 2) + (13
        // >> 2) = 4 + 3 = 7.
        ResourceLocation biome = REGISTRY.getKey(chunk.getBiome((z >> 2 << 2) + (x >> 2)));

        if(biome != null)
        {
            tooltips.accept(TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.biome", TextUtil.biome(biome).plainCopy().withStyle(ChatFormatting.GOLD)).withStyle(ChatFormatting.GREEN));

            if(BiomeColors.INSTANCE.isColorGuessed(biome))
                tooltips.accept(TextUtil.translateStyled("gui.chunk_pregen.biome_preview.tooltip.guessed", ChatFormatting.GRAY));
        }

        if(chunk.isSlimeChunk())
            tooltips.accept(TextUtil.translateStyled("gui.chunk_pregen.preview.slime_chunk", ChatFormatting.AQUA));

        List<StructureRef> references = data.getStructures();

        // Hit test against each structure's centre, taken from bounds[0]/[3] on x and
        // bounds[2]/[5] on z. Bounds x 100 to 140 give centre 120, so hovering x 104 to 136 lists
        // it.
        for(int i = 0, m = references.size(); i < m; i++)
        {
            StructureRef ref = references.get(i);
            int[] bounds = ref.getBounds();
            int minX = bounds[0] + (bounds[3] - bounds[0]) / 2;
            int minZ = bounds[2] + (bounds[5] - bounds[2]) / 2;

            if(pos.x >= minX - 16 && pos.x <= minX + 16 && pos.z >= minZ - 16 && pos.z <= minZ + 16)
                tooltips.accept(ref.getDisplayName());
        }

        // The chunk is shown before isDone() is true, so the tooltip marks it as still being lit.
        if(!chunk.isDone())
            tooltips.accept(TextUtil.translate("gui.chunk_pregen.preview.lighting"));
    }

    /**
     * Slider value is a radius in chunks. Radius 100 gives 200 chunks across, 3200 blocks and
     * 40,000 chunks. At 10 chunks per tick that is 4,000 ticks times 50 ms, or 200,000 ms. A speed
     * of 0 makes the float division infinite, and the long cast gives Long.MAX_VALUE.
     */
    protected Component getSliderTooltip(PregenSlider slider)
    {
        long radius = slider.get() * 2;
        long worldSize = radius * 16;
        long chunkSize = radius * radius;
        long byteSize = TextUtil.getWorldSize(chunkSize, this.getDimension());
        float speed = ServerManager.INSTANCE.getChunksPerTick(this.getDimension());
        long time = (long) (chunkSize / speed * 50);
        MutableComponent comp = TextUtil.empty();
        comp.append(TextUtil.translate("gui.chunk_pregen.preview.tooltip.world_size", NUMBERS.format(worldSize)).withStyle(ChatFormatting.GOLD)).append("\n");
        comp.append(TextUtil.translate("gui.chunk_pregen.task_screen.nodes.eta", TextUtil.getTime(time), FLOATING_NUMBERS.format(speed)).withStyle(ChatFormatting.AQUA)).append("\n");

        comp.append("\n");
        comp.append(TextUtil.translate("gui.chunk_pregen.preview.tooltip.expected_usage").withStyle(ChatFormatting.GOLD)).append("\n");
        // 1024 bytes per chunk: 4 bytes for each of the 256 texture pixels a chunk covers at one
        // pixel per block.
        comp.append(TextUtil.translate("gui.chunk_pregen.preview.tooltip.gpu_usage", TextUtil.findBestMemory(chunkSize * 1024)).withStyle(ChatFormatting.AQUA)).append("\n");

        comp.append("\n");
        comp.append(TextUtil.translate("gui.chunk_pregen.preview.tooltip.disk_usage").withStyle(ChatFormatting.GOLD)).append("\n");
        comp.append(TextUtil.translate("gui.chunk_pregen.preview.tooltip.world_data", TextUtil.findBestMemory(byteSize)).withStyle(ChatFormatting.AQUA)).append("\n");
        // Preview storage per chunk is the sum of the chunk-data and height-data file offsets.
        comp.append(TextUtil.translate("gui.chunk_pregen.preview.tooltip.preview_data", TextUtil.findBestMemory(chunkSize * (IFileProvider.FileType.CHUNK_DATA.getOffset() + IFileProvider.FileType.HEIGHT_DATA.getOffset()))).withStyle(ChatFormatting.GREEN));

        return comp;
    }

    /**
     * Inverts the renderBack pose: the screen offset from the map centre is divided by scale and
     * combined with the texture offset. Non-null only inside the square from -2r to 0. For example
     * posX = -radius maps to block 0, and posX = 0 maps to block radius.
     */
    public ChunkPos getMousePosition(int radius, int mouseX, int mouseY)
    {
        int posX = (int) (this.renderTexture.getX() - ((mouseX - (this.width + 140) / 2) / this.scale - this.centerX));
        int posZ = (int) (this.renderTexture.getY() - ((mouseY - this.height / 2) / this.scale - this.centerY));

        return posX <= 0 && posZ <= 0 && posX > radius * -2 && posZ > radius * -2 ? new ChunkPos(Math.abs(posX) - radius, Math.abs(posZ) - radius) : null;
    }

    /**
     * The map texture, placed from the screen centre like the overlays drawn over it.
     */
    public void renderTextureWithOffset(PoseStack stack, float x, float y, float width, float height)
    {
        this.renderTexture(stack, this.centerX + x, this.centerY + y, width, height);
    }

    /**
     * Coordinates start at the texture's top-left corner after the two translates, plus the pan
     * offset. One unit is one block, so a chunk is a 16-unit square.
     */
    public void drawExtras(PoseStack matrix)
    {
        WorldData data = this.getCurrentData();

        if(data == null)
            return;

        matrix.translate(this.centerX, this.centerY, 0);
        matrix.translate(this.renderTexture.getWidth() / 2, this.renderTexture.getHeight() / 2, 0);
        float x = this.renderTexture.getX();
        float y = this.renderTexture.getY();

        if(this.slimeChunks.getValue())
        {
            Tesselator tes = Tesselator.getInstance();
            // All slime quads go into one buffer and are drawn in a single call with alpha
            // blending.
            BufferBuilder builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

            for(LongIterator iterator = data.getSlimeChunks().iterator(); iterator.hasNext();)
            {
                long pos = iterator.next();
                float minX = ChunkPos.getX(pos) * 16 + x;
                float minY = ChunkPos.getZ(pos) * 16 + y;
                this.drawQuadArea(matrix, minX, minY, minX + 16, minY + 16, builder, SLIME_COLOR);
            }

            GlStateManager._enableBlend();
            GlStateManager._disableDepthTest();
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            drawWithShader(builder);
            GlStateManager._enableDepthTest();
            GlStateManager._disableBlend();
        }

        if(this.structures.getValue())
        {
            // Icon size in map units. At scale 0.2 and width 480: 60 / 0.2 / 4 * 1 = 75. The
            // on-screen size stays about 15 * width / 480 pixels until the 100 cap applies when
            // zoomed far out.
            float size = Math.min((60 / this.scale) / 4 * this.width / 480, 100);
            float sizeOffset = size / 2;
            Tesselator tes = Tesselator.getInstance();
            BufferBuilder builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            // Half the map width in blocks, since the map spans -radius to radius.
            int radius = data.getRadius() * 16;
            List<StructureRef> references = data.getStructures();
            boolean shift = !Screen.hasShiftDown();

            for(int i = 0, m = references.size(); i < m; i++)
            {
                StructureRef ref = references.get(i);

                // shift is true when hasShiftDown() is false. In that case, ids flagged as spammy are
                // left out of both the background pass and the icon pass.
                if(this.spammyStructure.contains(ref.getId()) && shift)
                    continue;

                if(StructureIcons.INSTANCE.isHidden(ref.getId()))
                    continue;

                int[] bounds = ref.getBounds();
                int minX = bounds[0] + (bounds[3] - bounds[0]) / 2;
                int minZ = bounds[2] + (bounds[5] - bounds[2]) / 2;

                // Skips icons whose square would touch or cross the map edge, so they are not
                // drawn past the generated area.
                if(minX - sizeOffset <= -radius || minX + sizeOffset >= radius || minZ - sizeOffset <= -radius || minZ + sizeOffset >= radius)
                    continue;

                // Grey, half-transparent backdrop behind each icon. It is drawn first so the icon
                // pass lands on top.
                this.drawQuadArea(matrix, minX + x - sizeOffset, minZ + y - sizeOffset, minX + x + sizeOffset, minZ + y + sizeOffset, builder, 0x805A5A5A);
            }

            GlStateManager._enableBlend();
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            drawWithShader(builder);
            GlStateManager._disableBlend();

            // Counts how many visible references each id has in this frame. Linked, so ids are
            // checked in first-seen order.
            Object2IntLinkedOpenHashMap<ResourceLocation> spamDetectionMap = new Object2IntLinkedOpenHashMap<>();
            builder = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);

            for(int i = 0, m = references.size(); i < m; i++)
            {
                StructureRef ref = references.get(i);

                if(this.spammyStructure.contains(ref.getId()) && shift)
                    continue;

                if(StructureIcons.INSTANCE.isHidden(ref.getId()))
                    continue;

                // Counted before the edge check, so icons skipped at the border still count
                // towards spam detection.
                spamDetectionMap.addTo(ref.getId(), 1);
                int[] bounds = ref.getBounds();
                int minX = bounds[0] + (bounds[3] - bounds[0]) / 2;
                int minZ = bounds[2] + (bounds[5] - bounds[2]) / 2;

                if(minX - sizeOffset <= -radius || minX + sizeOffset >= radius || minZ - sizeOffset <= -radius || minZ + sizeOffset >= radius)
                    continue;

                // Adds a textured quad from the structure icon atlas. Every icon is flushed with
                // one draw call below.
                this.renderTexture(matrix, minX + x - sizeOffset, minZ + y - sizeOffset, size, size, StructureIcons.INSTANCE.getSprite(ref.getId()), builder);
            }

            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, StructureIcons.INSTANCE.getTexture());
            drawWithShader(builder);

            int count = data.getGeneratedRegions();

            // Structures appearing more than three times per generated region get hidden unless shift is held
            if(count > 3 && shift)
            {
                // The set only grows. Once an id is added here it stays skipped, while hasShiftDown()
                // is false, until the screen closes. Ids already in the set are skipped before
                // counting, so they are never re-counted.
                for(Iterator<Object2IntMap.Entry<ResourceLocation>> iterator = spamDetectionMap.object2IntEntrySet().iterator(); iterator.hasNext();)
                {
                    Object2IntMap.Entry<ResourceLocation> entry = iterator.next();

                    // With 4 generated regions, an id with 13 or more references in this frame is
                    // marked spammy.
                    if(entry.getIntValue() > count * 3)
                        this.spammyStructure.add(entry.getKey());
                }
            }
        }
    }

    /**
     * Draws the panel, map area, RAM bar and two progress bars. progressBars holds total,
     * generated and lit for all tasks in [0..2], and the same for this dimension in [3..5].
     */
    public void drawFrame(GuiGraphics stack, long[] ram, long[] progressBars)
    {
        this.drawSimpleRect(stack, 20, 15, this.width - 20, this.height - 13, 0xFFC6C6C6, false);

        // Generation area
        this.drawSimpleRect(stack, 200, 35, this.width - 40, this.height - 50, 0xFF8B8B8B, true);

        // Ram usage
        this.drawSimpleRect(stack, this.width - 205, 17, this.width - 40, 28, 0xFF8B8B8B, true);

        // Global progress bar
        this.drawSimpleRect(stack, 200, this.height - 28, this.width - 40, this.height - 15, 0xFF8B8B8B, true);

        // Dimension progress bar
        this.drawSimpleRect(stack, 200, this.height - 45, this.width - 40, this.height - 32, 0xFF8B8B8B, true);

        // Used memory over max memory. ram[1] (total) is only used by getRamInfo's subtraction.
        double value = (double) ram[0] / ram[2];

        // The bar is 165 pixels wide; at 50% use the right edge moves in by 82 pixels from width -
        // 40.
        stack.fill(this.width - 205, 17, this.width - 40 - (int) (165 - 165 * value), 28, Color.GREEN.getRGB());

        // A zero total skips the bar, which also avoids dividing by zero.
        if(progressBars[0] > 0)
        {
            // global bar
            int pixels = this.width - 200 - 40;
            {
                value = (double) progressBars[1] / progressBars[0];
                // Red shows generated chunks; green for lit chunks is drawn over it, so the red
                // part that shows is generated but not yet lit.
                stack.fill(200, this.height - 28, this.width - 40 - (int) (pixels - pixels * value), this.height - 15, Color.RED.darker().getRGB());
                value = (double) progressBars[2] / progressBars[0];
                stack.fill(200, this.height - 28, this.width - 40 - (int) (pixels - pixels * value), this.height - 15, Color.GREEN.getRGB());
            }
        }

        // dimension bar
        if(progressBars[3] > 0)
        {
            int pixels = this.width - 200 - 40;
            value = (double) progressBars[4] / progressBars[3];
            stack.fill(200, this.height - 45, this.width - 40 - (int) (pixels - pixels * value), this.height - 32, Color.RED.darker().getRGB());
            value = (double) progressBars[5] / progressBars[3];
            stack.fill(200, this.height - 45, this.width - 40 - (int) (pixels - pixels * value), this.height - 32, Color.GREEN.getRGB());
        }
    }

    /**
     * Drawn after the widgets, so labels sit over the frame and bars.
     */
    public void drawPostFrame(GuiGraphics matrix, long[] ram, long[] progressBars)
    {
        this.drawUnalignedText(matrix, TextUtil.translate("gui.chunk_pregen.preview.seed"), 30, 25, Align.START, 0x404040);
        this.drawUnalignedText(matrix, TextUtil.translate("gui.chunk_pregen.preview.generation"), 30, 66, Align.START, 0x404040);
        this.drawUnalignedText(matrix, TextUtil.translate("gui.chunk_pregen.preview.overlays"), 30, 137, Align.START, 0x404040);
        // Shows used memory against max memory, the same pair the bar uses.
        this.drawUnalignedText(matrix, TextUtil.ram(ram[0], ram[2]), this.width - 204, 19, Align.START, 0x404040);
        long totalGen = progressBars[0];
        long dimGen = progressBars[3];

        // The lit count is shown instead when hasShiftDown() is true or when generation has reached
        // the total.
        if(!Screen.hasShiftDown() && progressBars[1] != totalGen)
            this.drawUnalignedText(matrix, TextUtil.translate("gui.chunk_pregen.preview.progress.gen", progressBars[1], totalGen), 201, this.height - 25, Align.START, 0x404040);
        else
            this.drawUnalignedText(matrix, TextUtil.translate("gui.chunk_pregen.preview.progress.light", progressBars[2], totalGen), 201, this.height - 25, Align.START, 0x404040);

        if(!Screen.hasShiftDown() && progressBars[4] != dimGen)
            this.drawUnalignedText(matrix, TextUtil.translate("gui.chunk_pregen.preview.dim_progress.gen", progressBars[4], dimGen), 201, this.height - 42, Align.START, 0x404040);
        else
            this.drawUnalignedText(matrix, TextUtil.translate("gui.chunk_pregen.preview.dim_progress.light", progressBars[5], dimGen), 201, this.height - 42, Align.START, 0x404040);
    }

    /**
     * Returns {used, total, max}, where used is total minus free heap.
     */
    private long[] getRamInfo()
    {
        long first = Runtime.getRuntime().totalMemory();
        long second = Runtime.getRuntime().freeMemory();
        long last = Runtime.getRuntime().maxMemory();
        return new long[] {first - second, first, last};
    }

    /**
     * The key suffix is the Boolean's string, so it reads tooltip.active.true or
     * tooltip.active.false.
     */
    private Function<CycleButton<Boolean>, Component> createTooltip(Component desc)
    {
        return cycle -> TextUtil.empty().append(desc).append("\n")
                .append(TextUtil.translateStyled("gui.chunk_pregen.biome_preview.tooltip.active", ChatFormatting.BLUE).append(TextUtil.translateStyled("gui.chunk_pregen.biome_preview.tooltip.active." + cycle.getValue(), cycle.getValue() ? ChatFormatting.GREEN : ChatFormatting.RED)));
    }

    /**
     * Any non-zero value, including Integer.MIN_VALUE, counts as active.
     */
    private Function<CycleButton<Integer>, Component> createViewTooltip(Component desc)
    {
        return cycle -> TextUtil.empty().append(desc).append("\n")
                .append(TextUtil.translateStyled("gui.chunk_pregen.biome_preview.tooltip.active", ChatFormatting.BLUE).append(TextUtil.translateStyled("gui.chunk_pregen.biome_preview.tooltip.active." + (cycle.getValue() == 0 ? "false" : "true"), cycle.getValue() != 0 ? ChatFormatting.GREEN : ChatFormatting.RED)));
    }

    /**
     * Until the server exists, the single placeholder dimension shows a loading label.
     */
    private Component getDimensionName(ResourceKey<Level> dimension)
    {
        return this.server == null ? TextUtil.translate("gui.chunk_pregen.preview.loading_dims") : TextUtil.dimension(dimension);
    }

    public Component getShapeName(GenShape shape)
    {
        return TextUtil.translate("gui.chunk_pregen.preview.shape", shape.getName());
    }

    public Component getViewName(int index)
    {
        // Any index other than 0 or 1 is shown as heights.
        return TextUtil.translate(index == 0 ? "gui.chunk_pregen.preview.view.blocks" : index == 1 ? "gui.chunk_pregen.preview.view.biomes": "gui.chunk_pregen.preview.view.heights");
    }

    public ResourceKey<Level> getDimension()
    {
        return this.dimension.getValue();
    }

    /**
     * Null until start has created data for the selected dimension.
     */
    public WorldData getCurrentData()
    {
        return this.genData.get(this.dimension.getValue());
    }

    /**
     * Data is created once per dimension. The dimension type comes from the running server's
     * level, which decides ceiling and skylight handling. Creating it also sizes and centres the
     * shared texture to the current radius. Later calls return the existing entry unchanged.
     */
    public WorldData createData()
    {
        return this.genData.computeIfAbsent(this.dimension.getValue(), key -> {
            DimensionType type = ServerLifecycleHooks.getCurrentServer().getLevel(this.getDimension()).dimensionType();
            WorldData data = new WorldData(key, this.manager.generateForDimension(key), this.seed.getSeed(), type.hasCeiling(), type.hasSkyLight(), this.shape.getValue());
            data.setRadius(this.radius.get());
            this.renderTexture.resizeTexture(this.radius.get() * 32);
            this.renderTexture.centerTexture();
            return data;
        });
    }

    public void reloadTextureData()
    {
        WorldData data = this.getCurrentData();

        if(data != null)
            data.reload(this.getActiveView(false));
    }

    /**
     * Either opens ScreenshotScreen with every dimension that has data, or queues a single entry
     * at once.
     */
    public void createScreenshot(Button button)
    {
        // With hasShiftDown() the user picks dimensions and views; otherwise the current dimension is
        // captured with the active overlays.
        if(Screen.hasShiftDown())
        {
            this.setScreen(new ScreenshotScreen(this, this.genData.keySet(), this.getDimension(), this.views.getValue(), this::createScreenShot));
            return;
        }

        this.createScreenShot(ObjectLists.singleton(new ScreenshotScreen.ScreenshotEntry(this.getDimension(), this.views.getValue(), this.slimeChunks.getValue(), this.structures.getValue(), false)));
    }

    /**
     * SeedScreen gets setLevelSeed as its callback for per-level seed edits.
     */
    public void createSeedView(Button button)
    {
        this.setScreen(new SeedScreen(this.seed.getSeeds(), this.seed.getSeedMap(), Long.toString(this.seed.getSeed()), this.seed::setLevelSeed, this));
    }

    /**
     * Files go into screenshots/preview/<seed> under the game directory. One task is queued per
     * entry whose dimension has data, and the spammy set is passed so output matches what the map
     * hides.
     */
    private void createScreenShot(List<ScreenshotScreen.ScreenshotEntry> output)
    {
        if(output.isEmpty())
            return;

        File file = new File(this.minecraft.gameDirectory, "screenshots/preview/" + Long.toString(this.seed.getSeed()));

        if(!file.exists())
        {
            try
            {
                file.mkdirs();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        for(ScreenshotScreen.ScreenshotEntry entry : output)
        {
            WorldData data = this.genData.get(entry.getDim());

            if(data == null)
                continue;

            this.screenShotService.execute(new CreateScreenshotTask(data, file, entry, this.spammyStructure));
        }
    }

    /**
     * With progress on this returns Integer.MIN_VALUE; with it off, or with excludeProgress true,
     * it returns the chosen view, such as 1 for biomes.
     */
    protected int getActiveView(boolean excludeProgress)
    {
        int view = this.progressView.getValue();
        return view == 0 || excludeProgress ? this.views.getValue() : view;
    }

    /**
     * Moves the shared texture's focus to the chosen dimension. The slider takes that dimension's
     * saved radius, so the texture is resized to match before it reloads.
     */
    public void setDimension(CycleButton<ResourceKey<Level>> cycle)
    {
        ResourceKey<Level> dim = cycle.getValue();

        for(WorldData data : this.genData.values())
            data.setFocus(dim, this.getActiveView(false));

        WorldData data = this.getCurrentData();

        if(data != null)
            this.radius.set(data.getRadius());
        this.renderTexture.resizeTexture(this.radius.get() * 32);
        this.renderTexture.centerTexture();
        this.reloadTextureData();
    }

    private void start(Button button)
    {
        // Makes sure data exists; an existing entry keeps its own radius, which only applySize
        // changes.
        this.createData();
        WorldData data = this.getCurrentData();
        // Square centred at 0,0 using the data's radius. The name, such as
        // Preview_minecraft:overworld, is what stop uses to find the task again.
        ITask task = this.shape.getValue().createRadiusGenTask("Preview_" + this.getDimension().location().toString(), 0, 0, data.getRadius(), GenerationType.FAST_CHECK_GEN, data.getDimension());
        task.setOwner(this.getMinecraft().getUser().getProfileId());
        ServerManager.INSTANCE.startTask(task, ProcessListener.PREVIEW.getOwner(), (result) -> {});
    }

    private void stop(Button button)
    {
        // Removal is queued on the server's own thread through execute.
        this.server.execute(() -> ServerManager.INSTANCE.removeTask("Preview_" + this.getDimension().location().toString(), (result) -> {}));
    }

    /**
     * Only a real change rebuilds. The old server is torn down first, then the map data, preview
     * files and texture are cleared before a new server is submitted.
     */
    private void setSeed(Button button)
    {
        long newSeed = WorldSeed.makeSeed(this.seedText.getValue());

        if(newSeed != this.seed.getSeed() || this.seed.isSubSeedChanged())
        {
            this.seed.setSeed(this.seedText.getValue());
            this.removeServer(() -> {
                this.manager.clearDimensions();
                this.genData.clear();
                WorldSeed.removePreview();
                this.renderTexture.centerTexture();
                this.renderTexture.clearTexture();
                this.reloadTextureData();
                // Submitted from the runnable that removeServer runs on the client thread, after
                // the old server is gone.
                this.awaitedServer = this.processor.submit(this.seed::createServer);
            });
        }
    }

    /**
     * No data yet means no change: the shape is read again from the button when createData runs.
     */
    private void setShape(CycleButton<GenShape> shape)
    {
        WorldData data = this.getCurrentData();

        if(data == null)
            return;
        data.setShape(shape.getValue());
    }

    private void setView(CycleButton<Integer> view)
    {
        // While the progress overlay is on it decides the view, so changing the base view needs no
        // reload yet.
        if(this.progressView.getValue() != 0)
            return;
        WorldData data = this.getCurrentData();

        if(data != null)
            data.reload(this.getActiveView(false));
    }

    private void toggleProgress(CycleButton<Integer> view)
    {
        WorldData data = this.getCurrentData();

        if(data != null)
            data.reload(this.getActiveView(false));
    }

    /**
     * Applies the slider: the texture becomes radius * 32 pixels and recentred, and the current
     * data takes the new radius.
     */
    private void resizeTexture(Button button)
    {
        int radius = this.radius.get();
        this.renderTexture.resizeTexture(radius * 32);
        this.renderTexture.centerTexture();
        WorldData data = this.getCurrentData();

        if(data != null)
            data.setRadius(radius);
        this.reloadTextureData();
    }

    /**
     * The label change and closing flag make the pending shutdown visible. onClose runs only after
     * the server is destroyed.
     */
    private void back(Button button)
    {
        button.setMessage(TextUtil.translate("gui.chunk_pregen.preview.stopping"));
        button.active = false;
        this.closing = true;
        this.removeServer(this::onClose);
    }

    /**
     * Lists each dimension whose cache has chunks still waiting for light. If there are none, the
     * world is kept at once; otherwise a confirm screen lists the counts first.
     */
    private void keepWorld(Button button)
    {
        Object2IntLinkedOpenHashMap<ResourceKey<Level>> map = new Object2IntLinkedOpenHashMap<>();

        for(WorldData data : this.genData.values())
        {
            ChunkCache cache = data.getCache();

            if(!cache.isFullyFinished())
                map.put(data.getDimension(), cache.getChunksToLight());
        }

        button.active = false;
        button.setMessage(TextUtil.translate("gui.chunk_pregen.preview.processing"));

        if(map.isEmpty())
        {
            this.closing = true;
            this.removeServer(this::finishFolder);
            return;
        }

        MutableComponent body = TextUtil.translate("gui.chunk_pregen.preview.confirm.body").plainCopy().append("\n\n").withStyle(ChatFormatting.GRAY);

        for(Iterator<Object2IntMap.Entry<ResourceKey<Level>>> iterator = map.object2IntEntrySet().iterator(); iterator.hasNext();)
        {
            Object2IntMap.Entry<ResourceKey<Level>> entry = iterator.next();
            body.append(TextUtil.translate("gui.chunk_pregen.preview.confirm.entry", TextUtil.dimension(entry.getKey()).withStyle(ChatFormatting.GOLD), TextUtil.literal(NUMBERS.format(entry.getIntValue())).withStyle(ChatFormatting.AQUA)));
        }

        this.setScreen(new ConfirmScreen(confirmed -> {
            // Returns to this screen either way. init then rebuilds widgets but does not start a
            // new server.
            this.setScreen(this);

            if(confirmed)
            {
                this.closing = true;
                this.removeServer(this::finishFolder);
                return;
            }

            // On cancel only the label is restored; tick() sets the button active again on its
            // own.
            button.setMessage(TextUtil.translate("gui.chunk_pregen.preview.keep_world"));
        }, TextUtil.translate("gui.chunk_pregen.preview.confirm.header"), body));
    }

    /**
     * Keep path: same teardown as onClose. It then deletes the folder at getMapFolder(), renames
     * the preview folder to saves/<map name>, and opens the title screen instead of the previous
     * screen.
     */
    private void finishFolder()
    {
        // The creation screen's data packs are dropped only once the world is kept, so a cancelled
        // keep can still restart the preview server with them.
        WorldSeed.removeTempDataPackDir(this.seed.getTempPack());
        REGISTRY = null;
        this.processor.shutdownNow();
        this.screenShotService.shutdownNow();
        this.renderTexture.removeTexture();
        this.manager.kill();
        NeoForge.EVENT_BUS.unregister(this.events);
        WorldSeed.remove(WorldSeed.getMapFolder(), true);
        WorldSeed.getPreviewFolder().renameTo(new File(this.minecraft.gameDirectory, "saves/" + this.seed.getMapName()));
        this.setScreen(new TitleScreen());
    }

    /**
     * Hit area for dragging, scrolling and tooltips.
     */
    public boolean isInFrame(double mouseX, double mouseY)
    {
        return mouseX >= 200 && mouseX <= this.width - 35 && mouseY >= 40 && mouseY <= this.height - 50;
    }

    /**
     * Runs on the single processor thread, so any earlier server-creation task has already
     * finished and get() returns at once. A server still being built is therefore destroyed as
     * well.
     */
    private void removeServer(Runnable runnable)
    {
        this.processor.execute(() -> {
            if(this.awaitedServer != null)
            {
                try
                {
                    this.server = this.awaitedServer.get();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            if(this.server != null)
            {
                // Game state is reset before the server is destroyed.
                this.resetTime();
                this.seed.destroyServer(this.server);
                this.server = null;
            }
            // The callback runs through executeBlocking on the Minecraft instance, not on this worker
            // thread, because callbacks here change screens and textures.
            if(runnable != null)
                this.getMinecraft().executeBlocking(runnable);
        });
    }

    /**
     * For every level with ServerLevelData, sets game and day time, weather timers and
     * wandering-trader state to zero or off.
     */
    private void resetTime()
    {
        if(this.server == null)
            return;

        for(ServerLevel level : this.server.getAllLevels())
        {
            if(level.getLevelData() instanceof ServerLevelData)
            {
                ServerLevelData data = (ServerLevelData) level.getLevelData();
                data.setGameTime(0);
                data.setDayTime(0);
                data.setThundering(false);
                data.setThunderTime(0);
                data.setRaining(false);
                data.setRainTime(0);
                data.setWanderingTraderId(null);
                data.setWanderingTraderSpawnDelay(0);
                data.setWanderingTraderSpawnChance(0);
            }
        }
    }
}
