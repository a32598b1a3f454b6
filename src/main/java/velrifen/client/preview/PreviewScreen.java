package velrifen.client.preview;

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
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.Registry;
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
import net.minecraftforge.registries.ForgeRegistries;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.base.api.Align;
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
import velrifen.common.generator.tasks.BaseTask;
import velrifen.common.generator.tasks.ITask;
import velrifen.common.manager.ServerManager;
import velrifen.common.structures.StructureRef;
import velrifen.common.utils.misc.GenShape;

public class PreviewScreen extends BasePregenScreen
{
    public static final int SLIME_COLOR = 0x8000FFFF;
    public static final DecimalFormat FORMAT = new DecimalFormat("###,###");
    public static final int PROGRESS_COLOR = 0x80000000;
    public static Registry<Biome> REGISTRY = null;

    WorldSeed seed;
    CustomServer server;
    Future<CustomServer> awaitedServer;
    MapDataManager manager = new MapDataManager();
    /**
     * getActiveCount() on this pool gates the screenshot, back and keep buttons, so only one batch
     * runs at a time.
     */
    ThreadPoolExecutor screenShotService = (ThreadPoolExecutor) Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    /**
     * A single thread keeps server creation, teardown and data updates in submission order.
     */
    ExecutorService processor = Executors.newFixedThreadPool(1);
    Map<ResourceKey<Level>, WorldData> genData = new ConcurrentHashMap<>();
    EventManager events = new EventManager(genData);

    // texts
    PregenText.TextState seedText = new PregenText.TextState("", "Seed");
    CycleButton.CycleState<ResourceKey<Level>> dimension = new CycleButton.CycleState<>(Level.f_46428_, this::getDimensionName, ObjectLists.singleton(Level.f_46428_));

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
     * Only two values exist: 0 means off, and Integer.MIN_VALUE marks the progress view.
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
    boolean closing = false;

    // total screen
    float scale = 0.2f;
    ChunkPos pos = null;
    MoveableTexture renderTexture = new MoveableTexture(3200);
    Set<ResourceKey<Level>> closeRequested = new HashSet<>();
    Set<ResourceLocation> spammyStructure = new ObjectOpenHashSet<>();

    public PreviewScreen(CreateWorldScreen original)
    {
        super(TextUtil.guiConstructor());
        this.seed = new WorldSeed(original);
        // The keep-alive and core timeout let idle threads exit soon after a screenshot finishes,
        // so an idle pool holds no threads.
        this.screenShotService.setKeepAliveTime(1, TimeUnit.MILLISECONDS);
        this.screenShotService.allowCoreThreadTimeOut(true);
        // A fresh preview starts by deleting any earlier preview folder. The seed-based
        // constructor keeps it.
        WorldSeed.remove(WorldSeed.getPreviewFolder(), true);
        this.seedText.setValue(this.seed.getSeedString());
    }

    public PreviewScreen(WorldSeed seed)
    {
        super(TextUtil.guiConstructor());
        this.seed = seed;
        this.screenShotService.setKeepAliveTime(1, TimeUnit.MILLISECONDS);
        this.screenShotService.allowCoreThreadTimeOut(true);
        this.seedText.setValue(seed.getSeedString());
    }

    @Override
    protected void m_7856_()
    {
        super.m_7856_();

        NeoForge.EVENT_BUS.register(this.events);

        this.text(30, 35, 160, 10, this.seedText);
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

        this.cycleButton(29, 161, 80, 14, this.slimeChunks, null).setTooltip(this.createTooltip(TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.slime_chunks")));
        this.cycleButton(111, 161, 80, 14, this.structures, null).setTooltip(this.createTooltip(TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.structures")));
        this.screenshot = this.button(111, 176, 80, 14, TextUtil.translate("gui.chunk_pregen.preview.screenshot"), this::createScreenshot).setTooltip(TextUtil.translate("gui.chunk_pregen.preview.tooltip.screenshot"));

        this.back = this.button(29, -29, 80, 14, Align.START, Align.END, TextUtil.translate("gui.chunk_pregen.preview.back"), this::back);
        this.keep = this.button(111, -29, 80, 14, Align.START, Align.END, TextUtil.translate("gui.chunk_pregen.preview.keep_world"), this::keepWorld);

        this.button(-228, 16, 20, 13, Align.END, Align.START, TextUtil.translate("gui.chunk_pregen.preview.gc"), button -> System.gc());

        this.adv = this.button(161, 21, 30, 12, TextUtil.translate("gui.chunk_pregen.preview.adv"), this::createSeedView);

        // The guard keeps a repeat call from starting a second server while one exists or is still
        // pending.
        if(this.server == null && this.awaitedServer == null)
            this.awaitedServer = this.processor.submit(this.seed::createServer);
    }

    @Override
    public void m_7379_()
    {
        // Clearing REGISTRY means a later screen does not see this preview's biome registry.
        REGISTRY = null;
        this.processor.shutdownNow();
        this.screenShotService.shutdownNow();
        this.renderTexture.removeTexture();
        this.manager.kill();
        NeoForge.EVENT_BUS.unregister(this.events);
        WorldSeed.remove(WorldSeed.getPreviewFolder(), true);
        setScreen(this.seed.getPrevScreen());
    }

    @Override
    public void m_96624_()
    {
        ServerManager manager = ServerManager.INSTANCE;
        boolean globalRunning = manager.isRunning();
        boolean dimensionRunning = manager.isRunning(this.getDimension());

        if(!globalRunning)
            this.closeRequested.clear();
        else if(!dimensionRunning)
            this.closeRequested.remove(this.getDimension());

        // This is computed before the pending server is collected below, so controls that depend
        // on it are enabled one tick after the server arrives.
        boolean serverRunning = this.awaitedServer == null && this.server != null && this.server.m_129920_() && !this.closing;
        this.randomizeSeed.f_93623_ = !globalRunning;
        this.applySeed.f_93623_ = !globalRunning && (WorldSeed.makeSeed(this.seedText.getValue()) != this.seed.getSeed() || this.seed.isSubSeedChanged());
        this.seedText.getOwner().m_94186_(!globalRunning);

        this.radius.getOwner().f_93623_ = !dimensionRunning;
        this.decreaseOnce.f_93623_ = !dimensionRunning && this.radius.get() > 1;
        this.increaseOnce.f_93623_ = !dimensionRunning && this.radius.get() < 1000;
        // The texture is one pixel per block across the diameter, so radius × 32. Radius 100 gives
        // 3200, which matches the initial texture size.
        this.applySize.f_93623_ = !dimensionRunning && (int) this.renderTexture.getWidth() != this.radius.get() * 32;
        this.shape.getOwner().f_93623_ = !dimensionRunning;

        this.dimension.getOwner().f_93623_ = serverRunning;
        this.start.f_93623_ = !dimensionRunning && serverRunning && manager.hasProcessorsLeft();
        this.stop.f_93623_ = dimensionRunning && serverRunning && !this.closeRequested.contains(this.getDimension());

        this.keep.f_93623_ = !globalRunning && this.screenShotService.getActiveCount() <= 0 && !this.closing;
        this.back.f_93623_ = this.screenShotService.getActiveCount() <= 0 && !this.closing;
        this.adv.f_93623_ = serverRunning;

        this.screenshot.f_93623_ = this.screenShotService.getActiveCount() <= 0 && this.genData.size() > 0;

        // isDone() is checked first, so get() here never blocks the client thread. A failed
        // creation leaves server null, and REGISTRY null with it.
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

            REGISTRY = this.server != null ? (Registry<Biome>) this.server.m_206579_().m_6632_(ForgeRegistries.BIOMES.getRegistryKey()).orElse(null) : null;
            this.awaitedServer = null;

            if(this.server != null)
            {
                // Dimension choices are replaced with the server's levels before loadData receives
                // the same set.
                this.dimension.setValues(new ObjectArrayList<>(this.server.m_129784_()));
                this.seed.loadData(this.server.m_129784_());
            }
        }

        super.m_96624_();

        // Every dimension keeps updating, but only the focused one draws into the shared render
        // texture.
        for(WorldData data : this.genData.values())
        {
            data.update(this.getActiveView(false), this.processor);

            if(data.isFocused())
                data.render(this.renderTexture);
        }
    }

    @Override
    public boolean m_6913_()
    {
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button)
    {
        if(button == 0 && this.isInFrame(mouseX, mouseY))
        {
            // pos is reused here to store screen pixels, for dragging.
            this.pos = new ChunkPos((int) mouseX, (int) mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button)
    {
        if(this.pos != null)
        {
            this.pos = null;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scroll)
    {
        if(scroll != 0 && this.isInFrame(mouseX, mouseY))
        {
            // With no modifier, one scroll step changes the scale by 10%: 0.2 becomes 0.22. With
            // m_96637_() held, each step multiplies by 3. The clamp keeps the scale within [0.01,
            // 60].
            float factor = 1 + (this.m_96637_() ? 2 : 0.1f) * (float) scroll;
            this.scale = Mth.m_14036_(this.scale * factor, 0.01f, 60.0f);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scroll);
    }

    @Override
    public void renderBackground(PoseStack matrix, int mouseX, int mouseY, float partialTicks)
    {
        long window = this.getMinecraft().m_91268_().m_85439_();

        if(this.pos != null)
        {
            // pos holds raw screen pixels of the last drag point, not chunk coordinates. The pixel
            // delta divided by scale becomes a texture move: 10 pixels at scale 0.2 moves 50
            // blocks.
            this.renderTexture.moveTexture(-((this.pos.f_45578_ - mouseX) / this.scale), -((this.pos.f_45579_ - mouseY) / this.scale));
            this.pos = new ChunkPos(mouseX, mouseY);
        }
        else if(this.seedText.getOwner() != null && !this.seedText.getOwner().m_93696_())
        {
            // A held key pans by 1 / scale each frame. Panning is skipped when the seed field's
            // m_93696_() is true, so typing W/A/S/D does not move the map.
            float xMove = (InputConstants.m_84830_(window, GLFW.GLFW_KEY_A) ? 1 : 0) + (InputConstants.m_84830_(window, GLFW.GLFW_KEY_D) ? -1 : 0);
            float yMove = (InputConstants.m_84830_(window, GLFW.GLFW_KEY_W) ? 1 : 0) + (InputConstants.m_84830_(window, GLFW.GLFW_KEY_S) ? - 1 : 0);

            if(xMove != 0 || yMove != 0)
                this.renderTexture.moveTexture(xMove / this.scale, yMove / this.scale);
        }

        this.m_7333_(matrix);

        this.drawFrame(matrix, this.getRamInfo(), ServerManager.INSTANCE.getData(this.getDimension()));
        // The clip matches the generation area rectangle drawn in drawFrame, so zoomed content
        // stays inside it.
        this.pushScissors(200, 34.8f, this.f_96543_ - ((200 + 40)), this.f_96544_ - 84.8f);
        {
            matrix.m_85836_();

            matrix.m_85837_(this.centerX + 70, this.centerY, 0);
            matrix.m_85841_(this.scale, this.scale, 1);

            this.renderTexture.render(this::renderTextureWithOffset, matrix);

            this.drawExtras(matrix);

            matrix.m_85849_();
        }
        this.popScissors();
    }

    @Override
    public void renderForeground(PoseStack matrix, int mouseX, int mouseY, float partialTicks)
    {
        this.drawPostFrame(matrix, this.getRamInfo(), ServerManager.INSTANCE.getData(this.getDimension()));

    }

    @Override
    public void collectTooltips(PoseStack matrix, int mouseX, int mouseY, float partialTicks, Consumer<Component> tooltips)
    {
        if(!this.isInFrame(mouseX, mouseY))
            return;

        WorldData data = this.getCurrentData();

        if(data == null)
            return;

        ChunkPos pos = this.getMousePosition(data.getRadius() * 16, mouseX, mouseY);

        if(pos == null)
            return;

        // The arithmetic shift floors, so negative blocks land in the right chunk. Block -1 gives
        // chunk -1 and local 15, and block 17 gives chunk 1 and local 1.
        ChunkData chunk = data.getData(pos.f_45578_ >> 4, pos.f_45579_ >> 4);

        if(chunk == null)
            return;

        int x = pos.f_45578_ & 15;
        int z = pos.f_45579_ & 15;
        int index = z * 16 + x;
        tooltips.accept(TextUtil.translate("gui.chunk_pregen.preview.position", NUMBERS.format(pos.f_45578_), NUMBERS.format(chunk.getHeights()[index]), NUMBERS.format(pos.f_45579_)).m_130940_(ChatFormatting.GRAY));
        tooltips.accept(TextUtil.translate("gui.chunk_pregen.preview.chunk", NUMBERS.format(pos.f_45578_ >> 4), NUMBERS.format(pos.f_45579_ >> 4)).m_130940_(ChatFormatting.GRAY));
        // Biomes are kept on a 4×4 grid of 4-block cells, so the index is row (z / 4) times 4 plus
        // column (x / 4). For example, x = 9 and z = 6 give (1 << 2) + 2 = 6.
        ResourceLocation biome = REGISTRY.m_7981_(chunk.getBiome((z >> 2 << 2) + (x >> 2)));

        if(biome != null)
        {
            tooltips.accept(TextUtil.translate("gui.chunk_pregen.biome_preview.tooltip.biome", TextUtil.biome(biome).m_6879_().m_130940_(ChatFormatting.GOLD)).m_130940_(ChatFormatting.GREEN));

            if(BiomeColors.INSTANCE.isColorGuessed(biome))
                tooltips.accept(TextUtil.translateStyled("gui.chunk_pregen.biome_preview.tooltip.guessed", ChatFormatting.GRAY));
        }

        if(chunk.isSlimeChunk())
            tooltips.accept(TextUtil.translateStyled("gui.chunk_pregen.preview.slime_chunk", ChatFormatting.AQUA));

        List<StructureRef> references = data.getStructures();

        for(int i = 0, m = references.size(); i < m; i++)
        {
            StructureRef ref = references.get(i);
            int[] bounds = ref.getBounds();
            // This is the centre of the bounds: X from index 0 and 3, Z from index 2 and 5. Bounds
            // 10..30 give 20. The tooltip lists a structure when the cursor is within 16 blocks of
            // that centre on both axes.
            int minX = bounds[0] + (bounds[3] - bounds[0]) / 2;
            int minZ = bounds[2] + (bounds[5] - bounds[2]) / 2;

            if(pos.f_45578_ >= minX - 16 && pos.f_45578_ <= minX + 16 && pos.f_45579_ >= minZ - 16 && pos.f_45579_ <= minZ + 16)
                tooltips.accept(ref.getDisplayName());
        }

        if(!chunk.isDone())
            tooltips.accept(TextUtil.translate("gui.chunk_pregen.preview.lighting"));
    }

    protected Component getSliderTooltip(PregenSlider slider)
    {
        // The slider holds a radius in chunks. This value is the diameter: slider 100 gives 200
        // chunks, 3,200 blocks across, and 40,000 chunks in the square.
        long radius = slider.get() * 2;
        long worldSize = radius * 16;
        long chunkSize = radius * radius;
        long byteSize = TextUtil.getWorldSize(chunkSize, this.getDimension());
        float speed = ServerManager.INSTANCE.getChunksPerTick(this.getDimension());
        // One tick is 50 ms. Slider 100 means a 200-chunk diameter, so 40,000 chunks. At 2 chunks
        // per tick that is 20,000 ticks, or 1,000,000 ms. A speed of 0 gives Infinity, and the
        // cast turns that into Long.MAX_VALUE.
        long time = (long) (chunkSize / speed * 50);
        MutableComponent comp = TextUtil.empty();
        comp.m_7220_(TextUtil.translate("gui.chunk_pregen.preview.tooltip.world_size", NUMBERS.format(worldSize)).m_130940_(ChatFormatting.GOLD)).m_130946_("\n");
        comp.m_7220_(TextUtil.translate("gui.chunk_pregen.task_screen.nodes.eta", TextUtil.getTime(time), FLOATING_NUMBERS.format(speed)).m_130940_(ChatFormatting.AQUA)).m_130946_("\n");

        comp.m_130946_("\n");
        comp.m_7220_(TextUtil.translate("gui.chunk_pregen.preview.tooltip.expected_usage").m_130940_(ChatFormatting.GOLD)).m_130946_("\n");
        // This allows 1,024 bytes of texture per chunk, which is 16×16 pixels at 4 bytes each.
        comp.m_7220_(TextUtil.translate("gui.chunk_pregen.preview.tooltip.gpu_usage", TextUtil.findBestMemory(chunkSize * 1024)).m_130940_(ChatFormatting.AQUA)).m_130946_("\n");

        comp.m_130946_("\n");
        comp.m_7220_(TextUtil.translate("gui.chunk_pregen.preview.tooltip.disk_usage").m_130940_(ChatFormatting.GOLD)).m_130946_("\n");
        comp.m_7220_(TextUtil.translate("gui.chunk_pregen.preview.tooltip.world_data", TextUtil.findBestMemory(byteSize)).m_130940_(ChatFormatting.AQUA)).m_130946_("\n");
        comp.m_7220_(TextUtil.translate("gui.chunk_pregen.preview.tooltip.preview_data", TextUtil.findBestMemory(chunkSize * (IFileProvider.FileType.CHUNK_DATA.getOffset() + IFileProvider.FileType.HEIGHT_DATA.getOffset()))).m_130940_(ChatFormatting.GREEN));

        return comp;
    }

    public ChunkPos getMousePosition(int radius, int mouseX, int mouseY)
    {
        // This converts the mouse pixel into texture space. (width + 140) / 2 is the same
        // horizontal centre as the centerX + 70 translation used when drawing. The division by
        // scale undoes the zoom, so one screen pixel at scale 0.2 covers 5 blocks.
        int posX = (int) (this.renderTexture.getX() - ((mouseX - (this.f_96543_ + 140) / 2) / this.scale - this.centerX));
        int posZ = (int) (this.renderTexture.getY() - ((mouseY - this.f_96544_ / 2) / this.scale - this.centerY));

        // Only texture offsets in (-2r, 0] on both axes lie on the map. abs(pos) - r maps them to
        // block coordinates in [-r, r). With r = 1600, an offset of 0 gives -1600, -1600 gives 0,
        // and -3199 gives 1599. Anything outside that range yields null, and callers treat null as
        // "not over the map".
        return posX <= 0 && posZ <= 0 && posX > radius * -2 && posZ > radius * -2 ? new ChunkPos(Math.abs(posX) - radius, Math.abs(posZ) - radius) : null;
    }

    public void drawExtras(PoseStack matrix)
    {
        WorldData data = this.getCurrentData();

        if(data == null)
            return;

        matrix.m_85837_(this.centerX, this.centerY, 0);
        matrix.m_85837_(this.renderTexture.getWidth() / 2, this.renderTexture.getHeight() / 2, 0);
        float x = this.renderTexture.getX();
        float y = this.renderTexture.getY();

        if(this.slimeChunks.getValue())
        {
            Tesselator tes = Tesselator.m_85913_();
            BufferBuilder builder = tes.m_85915_();
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

            for(LongIterator iterator = data.getSlimeChunks().iterator(); iterator.hasNext();)
            {
                long pos = iterator.next();
                // Packed chunk positions are split back into chunk x and z. Multiplying by 16
                // gives the block corner, and adding the texture offset places the quad on the
                // map.
                float minX = ChunkPos.m_45592_(pos) * 16 + x;
                float minY = ChunkPos.m_45602_(pos) * 16 + y;
                this.drawQuadArea(matrix, minX, minY, minX + 16, minY + 16, builder, SLIME_COLOR);
            }

            GlStateManager.m_84525_();
            GlStateManager.m_84110_();
            // Colour is alpha-blended over the map, while the source alpha channel itself is
            // written as-is.
            RenderSystem.m_69416_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            RenderSystem.m_157427_(GameRenderer::m_172811_);
            tes.m_85914_();
            GlStateManager.m_84109_();
            GlStateManager.m_84519_();
        }

        if(this.structures.getValue())
        {
            // Icon size is given in world units and then scaled by the zoom. At scale 0.2 and
            // width 480 it is 300 / 4 = 75, which shows as 15 pixels. At smaller scales the size
            // is capped at 100.
            float size = Math.min((60 / this.scale) / 4 * this.f_96543_ / 480, 100);
            float sizeOffset = size / 2;
            Tesselator tes = Tesselator.m_85913_();
            BufferBuilder builder = tes.m_85915_();
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            int radius = data.getRadius() * 16;
            List<StructureRef> references = data.getStructures();
            boolean shift = !Screen.m_96638_();

            for(int i = 0, m = references.size(); i < m; i++)
            {
                StructureRef ref = references.get(i);

                // shift is true when m_96638_() is false. In that case, ids flagged as spammy are
                // left out of both the background pass and the icon pass.
                if(this.spammyStructure.contains(ref.getId()) && shift)
                    continue;

                if(StructureIcons.INSTANCE.isHidden(ref.getId()))
                    continue;

                int[] bounds = ref.getBounds();
                int minX = bounds[0] + (bounds[3] - bounds[0]) / 2;
                int minZ = bounds[2] + (bounds[5] - bounds[2]) / 2;

                // A square that would touch or cross ±radius is skipped, so icons never hang over
                // the edge of the generated map.
                if(minX - sizeOffset <= -radius || minX + sizeOffset >= radius || minZ - sizeOffset <= -radius || minZ + sizeOffset >= radius)
                    continue;

                this.drawQuadArea(matrix, minX + x - sizeOffset, minZ + y - sizeOffset, minX + x + sizeOffset, minZ + y + sizeOffset, builder, 0x805A5A5A);
            }

            GlStateManager.m_84525_();
            RenderSystem.m_69416_(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            RenderSystem.m_157427_(GameRenderer::m_172811_);
            tes.m_85914_();
            GlStateManager.m_84519_();

            // A linked map keeps first-seen order. Counting happens before the edge test, so
            // structures too close to the border for an icon still count toward spam detection.
            Object2IntLinkedOpenHashMap<ResourceLocation> spamDetectionMap = new Object2IntLinkedOpenHashMap<>();
            // Icons use a second vertex format and shader, so they need their own batch. Drawing
            // it after the grey backgrounds puts each icon on top of its square.
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);

            for(int i = 0, m = references.size(); i < m; i++)
            {
                StructureRef ref = references.get(i);

                if(this.spammyStructure.contains(ref.getId()) && shift)
                    continue;

                if(StructureIcons.INSTANCE.isHidden(ref.getId()))
                    continue;

                spamDetectionMap.addTo(ref.getId(), 1);
                int[] bounds = ref.getBounds();
                int minX = bounds[0] + (bounds[3] - bounds[0]) / 2;
                int minZ = bounds[2] + (bounds[5] - bounds[2]) / 2;

                if(minX - sizeOffset <= -radius || minX + sizeOffset >= radius || minZ - sizeOffset <= -radius || minZ + sizeOffset >= radius)
                    continue;

                this.renderTexture(matrix, minX + x - sizeOffset, minZ + y - sizeOffset, size, size, StructureIcons.INSTANCE.getSprite(ref.getId()), builder);
            }

            RenderSystem.m_157427_(GameRenderer::m_172817_);
            RenderSystem.m_157456_(0, StructureIcons.INSTANCE.getTexture());
            tes.m_85914_();

            int count = data.getGeneratedRegions();

            // Structures appearing more than three times per generated region get hidden unless shift is held
            if(count > 3 && shift)
            {
                // The set only grows. Once an id is added here it stays skipped, while m_96638_()
                // is false, until the screen closes. Ids already in the set are skipped before
                // counting, so they are never re-counted.
                for(Iterator<Object2IntMap.Entry<ResourceLocation>> iterator = spamDetectionMap.object2IntEntrySet().iterator(); iterator.hasNext();)
                {
                    Object2IntMap.Entry<ResourceLocation> entry = iterator.next();

                    // An id is spammy when it occurs more than three times per generated region.
                    // With 5 regions, a 16th occurrence marks it.
                    if(entry.getIntValue() > count * 3)
                        this.spammyStructure.add(entry.getKey());
                }
            }
        }
    }

    public void drawFrame(PoseStack stack, long[] ram, long[] progressBars)
    {
        this.drawSimpleRect(stack, 20, 15, this.f_96543_ - 20, this.f_96544_ - 13, 0xFFC6C6C6, false);

        // Generation area
        this.drawSimpleRect(stack, 200, 35, this.f_96543_ - 40, this.f_96544_ - 50, 0xFF8B8B8B, true);

        // Ram usage
        this.drawSimpleRect(stack, this.f_96543_ - 205, 17, this.f_96543_ - 40, 28, 0xFF8B8B8B, true);

        // Global progress bar
        this.drawSimpleRect(stack, 200, this.f_96544_ - 28, this.f_96543_ - 40, this.f_96544_ - 15, 0xFF8B8B8B, true);

        // Dimension progress bar
        this.drawSimpleRect(stack, 200, this.f_96544_ - 45, this.f_96543_ - 40, this.f_96544_ - 32, 0xFF8B8B8B, true);

        // The RAM bar is 165 pixels wide. At half of maxMemory used, its right edge stops 82
        // pixels short of the end.
        double value = (double) ram[0] / ram[2];

        this.m_93172_(stack, this.f_96543_ - 205, 17, this.f_96543_ - 40 - (int) (165 - 165 * value), 28, Color.GREEN.getRGB());

        // Bars are drawn only when there is a total, which avoids dividing by zero. The array
        // holds total, generated and lit counts, first globally and then for this dimension.
        if(progressBars[0] > 0)
        {
            // global bar
            int pixels = this.f_96543_ - 200 - 40;
            {
                value = (double) progressBars[1] / progressBars[0];
                // Red for generated is drawn first, then green for lit on top. Lit can only cover
                // part of the red length, so the red shows the remainder.
                this.m_93172_(stack, 200, this.f_96544_ - 28, this.f_96543_ - 40 - (int) (pixels - pixels * value), this.f_96544_ - 15, Color.RED.darker().getRGB());
                value = (double) progressBars[2] / progressBars[0];
                this.m_93172_(stack, 200, this.f_96544_ - 28, this.f_96543_ - 40 - (int) (pixels - pixels * value), this.f_96544_ - 15, Color.GREEN.getRGB());
            }
        }

        // dimension bar
        if(progressBars[3] > 0)
        {
            int pixels = this.f_96543_ - 200 - 40;
            value = (double) progressBars[4] / progressBars[3];
            this.m_93172_(stack, 200, this.f_96544_ - 45, this.f_96543_ - 40 - (int) (pixels - pixels * value), this.f_96544_ - 32, Color.RED.darker().getRGB());
            value = (double) progressBars[5] / progressBars[3];
            this.m_93172_(stack, 200, this.f_96544_ - 45, this.f_96543_ - 40 - (int) (pixels - pixels * value), this.f_96544_ - 32, Color.GREEN.getRGB());
        }
    }

    public void drawPostFrame(PoseStack matrix, long[] ram, long[] progressBars)
    {
        this.drawUnalignedText(matrix, TextUtil.translate("gui.chunk_pregen.preview.seed"), 30, 25, Align.START, 0x404040);
        this.drawUnalignedText(matrix, TextUtil.translate("gui.chunk_pregen.preview.generation"), 30, 66, Align.START, 0x404040);
        this.drawUnalignedText(matrix, TextUtil.translate("gui.chunk_pregen.preview.overlays"), 30, 137, Align.START, 0x404040);
        this.drawUnalignedText(matrix, TextUtil.ram(ram[0], ram[2]), this.f_96543_ - 204, 19, Align.START, 0x404040);
        long totalGen = progressBars[0];
        long dimGen = progressBars[3];

        // The lit count is shown instead when m_96638_() is true or when generation has reached
        // the total.
        if(!Screen.m_96638_() && progressBars[1] != totalGen)
            this.drawUnalignedText(matrix, TextUtil.translate("gui.chunk_pregen.preview.progress.gen", progressBars[1], totalGen), 201, this.f_96544_ - 25, Align.START, 0x404040);
        else
            this.drawUnalignedText(matrix, TextUtil.translate("gui.chunk_pregen.preview.progress.light", progressBars[2], totalGen), 201, this.f_96544_ - 25, Align.START, 0x404040);

        if(!Screen.m_96638_() && progressBars[4] != dimGen)
            this.drawUnalignedText(matrix, TextUtil.translate("gui.chunk_pregen.preview.dim_progress.gen", progressBars[4], dimGen), 201, this.f_96544_ - 42, Align.START, 0x404040);
        else
            this.drawUnalignedText(matrix, TextUtil.translate("gui.chunk_pregen.preview.dim_progress.light", progressBars[5], dimGen), 201, this.f_96544_ - 42, Align.START, 0x404040);
    }

    private long[] getRamInfo()
    {
        long first = Runtime.getRuntime().totalMemory();
        long second = Runtime.getRuntime().freeMemory();
        long last = Runtime.getRuntime().maxMemory();
        // The array is used, total and max heap.
        return new long[] {first - second, first, last};
    }

    private Function<CycleButton<Boolean>, Component> createTooltip(Component desc)
    {
        return cycle -> TextUtil.empty().m_7220_(desc).m_130946_("\n")
                .m_7220_(TextUtil.translateStyled("gui.chunk_pregen.biome_preview.tooltip.active", ChatFormatting.BLUE).m_7220_(TextUtil.translateStyled("gui.chunk_pregen.biome_preview.tooltip.active." + cycle.getValue(), cycle.getValue() ? ChatFormatting.GREEN : ChatFormatting.RED)));
    }

    private Function<CycleButton<Integer>, Component> createViewTooltip(Component desc)
    {
        // The progress value is not boolean, so 0 maps to the "false" key and any other value to
        // "true".
        return cycle -> TextUtil.empty().m_7220_(desc).m_130946_("\n")
                .m_7220_(TextUtil.translateStyled("gui.chunk_pregen.biome_preview.tooltip.active", ChatFormatting.BLUE).m_7220_(TextUtil.translateStyled("gui.chunk_pregen.biome_preview.tooltip.active." + (cycle.getValue() == 0 ? "false" : "true"), cycle.getValue() != 0 ? ChatFormatting.GREEN : ChatFormatting.RED)));
    }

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
        return TextUtil.translate(index == 0 ? "gui.chunk_pregen.preview.view.blocks" : index == 1 ? "gui.chunk_pregen.preview.view.biomes": "gui.chunk_pregen.preview.view.heights");
    }

    public ResourceKey<Level> getDimension()
    {
        return this.dimension.getValue();
    }

    public WorldData getCurrentData()
    {
        return this.genData.get(this.dimension.getValue());
    }

    public WorldData createData()
    {
        // This is created at most once per dimension. The texture is resized and centred only when
        // the data is new, not on later calls.
        return this.genData.computeIfAbsent(this.dimension.getValue(), key -> {
            DimensionType type = ServerLifecycleHooks.getCurrentServer().m_129880_(this.getDimension()).m_6042_();
            WorldData data = new WorldData(key, this.manager.generateForDimension(key), this.seed.getSeed(), type.m_63946_(), type.m_63935_(), this.shape.getValue());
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

    public void createScreenshot(Button button)
    {
        // With m_96638_() the user picks dimensions and views; otherwise the current dimension is
        // captured with the active overlays.
        if(Screen.m_96638_())
        {
            this.setScreen(new ScreenshotScreen(this, this.genData.keySet(), this.getDimension(), this.views.getValue(), this::createScreenShot));
            return;
        }

        this.createScreenShot(ObjectLists.singleton(new ScreenshotScreen.ScreenshotEntry(this.getDimension(), this.views.getValue(), this.slimeChunks.getValue(), this.structures.getValue(), false)));
    }

    public void createSeedView(Button button)
    {
        this.setScreen(new SeedScreen(this.seed.getSeeds(), this.seed.getSeedMap(), Long.toString(this.seed.getSeed()), this.seed::setLevelSeed, this));
    }

    private void createScreenShot(List<ScreenshotScreen.ScreenshotEntry> output)
    {
        // Returning here means an empty selection does not create a folder. Dimensions without
        // data are skipped below.
        if(output.isEmpty())
            return;

        File file = new File(this.f_96541_.f_91069_, "screenshots/preview/" + Long.toString(this.seed.getSeed()));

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

    protected int getActiveView(boolean excludeProgress)
    {
        int view = this.progressView.getValue();
        // When the progress overlay is on, its value Integer.MIN_VALUE is returned as the view id
        // instead of the chosen view.
        return view == 0 || excludeProgress ? this.views.getValue() : view;
    }

    public void setDimension(CycleButton<ResourceKey<Level>> cycle)
    {
        ResourceKey<Level> dim = cycle.getValue();

        for(WorldData data : this.genData.values())
            data.setFocus(dim, this.getActiveView(false));

        WorldData data = this.getCurrentData();

        // The slider takes the stored radius of the newly focused dimension so the texture is
        // sized to match its data.
        if(data != null)
            this.radius.set(data.getRadius());
        this.renderTexture.resizeTexture(this.radius.get() * 32);
        this.renderTexture.centerTexture();
        this.reloadTextureData();
    }

    private void start(Button button)
    {
        // createData must run first, because getCurrentData returns null for a dimension without
        // data.
        this.createData();
        WorldData data = this.getCurrentData();
        // The task name has to match the one built in stop exactly, or removeTask will not find
        // it.
        ITask task = this.shape.getValue().createRadiusGenTask("Preview_" + this.getDimension().m_135782_().toString(), 0, 0, data.getRadius(), GenerationType.FAST_CHECK_GEN, data.getDimension());
        task.setOwner(this.getMinecraft().m_91094_().m_92548_().getId());
        ((BaseTask) task).setThrowEvents();
        ServerManager.INSTANCE.startTask(task, ProcessListener.PREVIEW.getOwner(), (result) -> {});
    }

    private void stop(Button button)
    {
        // Removal is queued on the preview server instead of called directly from the client
        // thread.
        this.server.execute(() -> ServerManager.INSTANCE.removeTask("Preview_" + this.getDimension().m_135782_().toString(), (result) -> {}));
    }

    private void setSeed(Button button)
    {
        long newSeed = WorldSeed.makeSeed(this.seedText.getValue());

        if(newSeed != this.seed.getSeed() || this.seed.isSubSeedChanged())
        {
            // The seed must be stored before removeServer, because the createServer queued
            // afterwards reads it.
            this.seed.setSeed(this.seedText.getValue());
            this.removeServer(() -> {
                this.manager.clearDimensions();
                WorldSeed.removePreview();
                this.renderTexture.centerTexture();
                this.renderTexture.clearTexture();
                this.reloadTextureData();
                // awaitedServer is set again only after the old server is gone. Until then the
                // tick sees no pending server and keeps the controls that depend on it disabled.
                this.awaitedServer = this.processor.submit(this.seed::createServer);
            });
        }
    }

    private void setShape(CycleButton<GenShape> shape)
    {
        WorldData data = this.getCurrentData();

        if(data == null)
            return;
        data.setShape(shape.getValue());
    }

    private void setView(CycleButton<Integer> view)
    {
        // While the progress overlay is active, the active view does not depend on this cycle, so
        // there is nothing to reload.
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

    private void back(Button button)
    {
        button.m_93666_(TextUtil.translate("gui.chunk_pregen.preview.stopping"));
        button.f_93623_ = false;
        this.closing = true;
        this.removeServer(this::m_7379_);
    }

    private void keepWorld(Button button)
    {
        WorldSeed.removeTempDataPackDir(this.seed.getTempPack());
        Object2IntLinkedOpenHashMap<ResourceKey<Level>> map = new Object2IntLinkedOpenHashMap<>();

        for(WorldData data : this.genData.values())
        {
            ChunkCache cache = data.getCache();

            if(!cache.isFullyFinished())
                map.put(data.getDimension(), cache.getChunksToLight());
        }

        button.f_93623_ = false;
        button.m_93666_(TextUtil.translate("gui.chunk_pregen.preview.processing"));

        // When every dimension is fully finished, the world is kept without asking. Otherwise the
        // user confirms with a chunks-to-light count per dimension.
        if(map.isEmpty())
        {
            this.closing = true;
            this.removeServer(this::finishFolder);
            return;
        }

        MutableComponent body = TextUtil.translate("gui.chunk_pregen.preview.confirm.body").m_6879_().m_130946_("\n\n").m_130940_(ChatFormatting.GRAY);

        for(Iterator<Object2IntMap.Entry<ResourceKey<Level>>> iterator = map.object2IntEntrySet().iterator(); iterator.hasNext();)
        {
            Object2IntMap.Entry<ResourceKey<Level>> entry = iterator.next();
            body.m_7220_(TextUtil.translate("gui.chunk_pregen.preview.confirm.entry", TextUtil.dimension(entry.getKey()).m_130940_(ChatFormatting.GOLD), TextUtil.literal(NUMBERS.format(entry.getIntValue())).m_130940_(ChatFormatting.AQUA)));
        }

        // On cancel only the label is restored; the button stays disabled.
        this.setScreen(new ConfirmScreen(confirmed -> {
            this.setScreen(this);

            if(confirmed)
            {
                this.closing = true;
                this.removeServer(this::finishFolder);
                return;
            }

            button.m_93666_(TextUtil.translate("gui.chunk_pregen.preview.keep_world"));
        }, TextUtil.translate("gui.chunk_pregen.preview.confirm.header"), body));
    }

    private void finishFolder()
    {
        REGISTRY = null;
        this.processor.shutdownNow();
        this.screenShotService.shutdownNow();
        this.renderTexture.removeTexture();
        this.manager.kill();
        NeoForge.EVENT_BUS.unregister(this.events);
        WorldSeed.remove(WorldSeed.getMapFolder(), true);
        // This runs only after removeServer has destroyed the server, and after both executors are
        // stopped.
        WorldSeed.getPreviewFolder().renameTo(new File("saves/" + this.seed.getMapName()));
        this.setScreen(new TitleScreen());
    }

    public boolean isInFrame(double mouseX, double mouseY)
    {
        return mouseX >= 200 && mouseX <= this.f_96543_ - 35 && mouseY >= 40 && mouseY <= this.f_96544_ - 50;
    }

    private void removeServer(Runnable runnable)
    {
        // The processor has a single thread, so this runs after any queued createServer. The
        // blocking get() waits for a server still being built, so it is destroyed as well rather
        // than left running.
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
                this.resetTime();
                this.seed.destroyServer(this.server);
                this.server = null;
            }
            // The callback runs through m_18709_ on the Minecraft instance, not on this worker
            // thread, because callbacks here change screens and textures.
            if(runnable != null)
                this.getMinecraft().m_18709_(runnable);
        });
    }

    private void resetTime()
    {
        if(this.server == null)
            return;

        // This applies only to levels whose data is ServerLevelData, and it runs just before the
        // server is destroyed.
        for(ServerLevel level : this.server.m_129785_())
        {
            if(level.m_6106_() instanceof ServerLevelData)
            {
                ServerLevelData data = (ServerLevelData) level.m_6106_();
                data.m_6247_(0);
                data.m_6393_(0);
                data.m_5565_(false);
                data.m_6399_(0);
                data.m_5557_(false);
                data.m_6398_(0);
                data.m_8115_(null);
                data.m_6387_(0);
                data.m_6391_(0);
            }
        }
    }
}
