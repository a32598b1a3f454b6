/*
 * Builds chat components and formatted strings for the mod's command, GUI, queue and process
 * messages, and estimates disk usage. Translatable texts go through translate, which caches
 * argument-free components in a shared map and, when the forceServerTranslation config flag is on,
 * flattens them into literals via serverTranslate. Size estimates multiply chunk counts by
 * per-dimension bytes-per-chunk values, which registerDimensionSize can override, and
 * findBestMemory turns byte counts into readable units. The disk usage methods walk the running
 * server's world folder.
 */
package velrifen.base.api;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.commons.lang3.time.DurationFormatUtils;

import velrifen.PregenConfig;

public class TextUtil {
    /**
     * All three public formats use English symbols, so grouping is a comma and the decimal mark a
     * point whatever the default locale. They differ only in maximum fraction digits: zero, two
     * and three.
     */
    public static final DecimalFormat NUMBERS = new DecimalFormat("###,###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    public static final DecimalFormat FLOATING_NUMBERS = new DecimalFormat("###,###.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    public static final DecimalFormat FLOATING_NUMBERS_EXTENDED = new DecimalFormat("###,###.###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    /**
     * Uses the default locale's symbols, and findBestMemory resets its fraction digits on every
     * call before formatting.
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("###,###.###");
    private static final String[] DATA_TYPES = {"B", "KB", "MB", "GB", "TB", "PB"};
    /**
     * Keyed by translation key. translate hands out the cached instance itself, so callers must
     * copy it before changing its style or siblings.
     */
    private static final Map<String, MutableComponent> CACHE = Object2ObjectMaps.synchronize(new Object2ObjectOpenHashMap<>());
    private static final Object2LongMap<ResourceKey<Level>> DIMENSION_SIZES = createData();

    /**
     * Built-in per-chunk byte values for the three vanilla dimensions. defaultReturnValue makes
     * getLong return 12,288 for any other dimension that was never registered.
     */
    private static Object2LongMap<ResourceKey<Level>> createData() {
        Object2LongMap<ResourceKey<Level>> result = new Object2LongOpenHashMap<>();
        result.put(Level.OVERWORLD, 10_280);
        result.put(Level.NETHER, 5_476);
        result.put(Level.END, 925);
        result.defaultReturnValue(12_288L);
        return result;
    }

    /**
     * Registers the average bytes per chunk of a dimension, replacing any existing value.
     * @param dimension the dimension id to register
     * @param bytes the average bytes per chunk
     */
    public static synchronized void registerDimensionSize(ResourceKey<Level> dimension, long bytes){
        DIMENSION_SIZES.put(dimension, bytes);
    }

    private static boolean forceServerTranslate(){
        // Read on each call, so a config change applies to the next translated message.
        return PregenConfig.INSTANCE.forceServerTranslation.get();
    }

    public static MutableComponent empty(){
        return Component.empty();
    }

    public static MutableComponent literal(String text){
        return Component.literal(text);
    }

    public static MutableComponent literalPascal(String text){
        return Component.literal(toPascalCase(text));
    }

    public static MutableComponent translate(String text){
        // Only argument-free keys are cached. The server-translated result is rebuilt on every
        // call, so it follows the current language and flag.
        MutableComponent component = CACHE.computeIfAbsent(text, Component::translatable);
        return forceServerTranslate() ? serverTranslate(component) : component;
    }

    public static MutableComponent translate(String text, Object... args){
        // Not cached, since the arguments differ from call to call.
        return forceServerTranslate() ? serverTranslate(Component.translatable(text, args)) : Component.translatable(text, args);
    }

    public static MutableComponent translateStyled(String text, ChatFormatting formatting){
        // plainCopy keeps the cached component from being restyled. The copy drops any existing
        // style and siblings.
        return translate(text).plainCopy().withStyle(formatting);
    }

    public static MutableComponent translateStyled(String text, ChatFormatting... formatting){
        return translate(text).plainCopy().withStyle(formatting);
    }

    public static MutableComponent serverTranslate(Component input){
        MutableComponent output = empty();
        // visit walks each styled text piece, resolving translatable parts through the current
        // Language, and each piece is rebuilt as a styled literal, so the output no longer depends
        // on the receiver's language files. Returning Optional.empty keeps the walk going, and
        // empty pieces are skipped.
        input.visit((style, text) -> {
            if(!text.isEmpty()){
                output.append(literal(text).withStyle(validateStyle(style)));
            }
            return Optional.empty();
        }, Style.EMPTY);
        return output;
    }

    private static Style validateStyle(Style style){
        // Only SHOW_TEXT hover text is flattened as well, recursively through serverTranslate.
        // Other hover actions and click events are kept unchanged.
        HoverEvent event = style.getHoverEvent();
        if(event != null) {
            Component value = event.getValue(HoverEvent.Action.SHOW_TEXT);
            if(value != null){
                return style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, serverTranslate(value)));
            }
        }
        return style;
    }

    public static MutableComponent guiConstructor(){
        return translate("gui.chunk_pregen.unused_constructor");
    }

    public static MutableComponent dimension(ResourceKey<Level> dimension){
        // Example: minecraft:the_nether gives the key dimension.minecraft.the_nether. Without a
        // translation, the path becomes The Nether.
        String key = Util.makeDescriptionId("dimension", dimension.location());
        return Language.getInstance().has(key) ? translate(key) : literal(toPascalCase(dimension.location().getPath()));
    }

    public static MutableComponent biome(ResourceLocation biome){
        String key = Util.makeDescriptionId("biome", biome);
        return Language.getInstance().has(key) ? translate(key) : literal(toPascalCase(biome.getPath()));
    }

    public static MutableComponent structure(ResourceLocation id){
        // Yields the Pascal-cased path plus the mod's display name, which is Unknown when the
        // namespace matches no loaded mod.
        MutableComponent mod = translate("gui.chunk_pregen.biome_preview.tooltip.structure_mod", getModName(id.getNamespace()));
        return translate("gui.chunk_pregen.biome_preview.tooltip.structure_name", literalPascal(id.getPath()), mod);
    }

    public static MutableComponent tags(TagKey<Block> tag){
        String key = Tags.getTagTranslationKey(tag);
        // Untranslated tags fall back to the structure layout, showing the Pascal-cased tag path
        // and its mod.
        return Language.getInstance().has(key) ? translate(key) : structure(tag.location());
    }

    public static MutableComponent dimensionMissing(){
        return translate("command.chunk_pregen.error.missing_dimension");
    }

    public static MutableComponent creationFailed(){
        return translate("command.chunk_pregen.error.creation_failed");
    }

    public static MutableComponent impossibleScenario(){
        return translateStyled("queue.chunk_pregen.errors.impossible", ChatFormatting.RED);
    }

    public static MutableComponent minBiggerThenMax(){
        return translate("command.chunk_pregen.error.min_bigger_max");
    }

    public static MutableComponent radiusToBig(){
        return translate("command.chunk_pregen.error.radius_to_big");
    }

    public static MutableComponent taskOverflow(long taskSize){
        // The ~ marks the size as an estimate, and findBestMemory picks the unit.
        return translate("command.chunk_pregen.error.task_overflow", "~"+findBestMemory(taskSize));
    }

    public static MutableComponent taskWarning(long taskSize, String taskId){
        // Clicking the start part runs /pregen continue with the task id, and clicking the delete
        // part runs /pregen clear. plainCopy keeps these click styles off the cached components.
        Style start = Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/pregen continue "+taskId));
        Style delete = Style.EMPTY.withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/pregen clear "+taskId));
        return translate("command.chunk_pregen.error.task_warning", "~"+findBestMemory(taskSize),
                translate("command.chunk_pregen.error.task_warning.start").plainCopy().withStyle(start),
                translate("command.chunk_pregen.error.task_warning.delete").plainCopy().withStyle(delete));
    }

    public static MutableComponent taskInfo(long taskSize){
        return translate("command.chunk_pregen.error.task_info", "~"+findBestMemory(taskSize));
    }

    public static MutableComponent ram(){
        // Used heap is total minus free. Both figures are shown in whole megabytes, so
        // 3,221,225,472 bytes shift down to 3072.
        return translate("process.chunk_pregen.ram", toMB(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()), toMB(Runtime.getRuntime().maxMemory()));
    }

    public static MutableComponent ram(long used, long total){
        return translate("process.chunk_pregen.ram", toMB(used), toMB(total));
    }

    public static MutableComponent getModName(String id){
        return literal(ModList.get().getModContainerById(id).map(ModContainer::getModInfo).map(IModInfo::getDisplayName).orElse("Unknown"));
    }

    /**
     * Splits on whitespace and underscores, uppercases each part's first character and joins the
     * parts with single spaces, cutting the trailing one. The rest of each part keeps its case.
     * Example: the_nether becomes The Nether, and an empty string stays empty.
     */
    public static String toPascalCase(String input) {
        StringBuilder builder = new StringBuilder();
        for(String s : input.split("[\\s-_]"))
            builder.append(firstLetterUppercase(s)).append(" ");
        return builder.substring(0, builder.length() - 1);
    }

    public static String findBestMemory(long input) {
        return findBestMemory(input, 1000);
    }

    /**
     * Divides by 1024 per step while the value is at least threshold, so 999 stays in bytes.
     * Fraction digits shrink as the scaled number grows: two below 10, one below 100, none from
     * 100. Example: 1,500,000 shifts to 1464 and then 1, giving two digits and 1.43MB with English
     * symbols. The unit is chosen from the absolute value, but the sign of input is kept in the
     * output.
     */
    public static String findBestMemory(long input, int threshold) {
        long actual = Math.abs(input);
        int layersFound = 0;
        while(layersFound < DATA_TYPES.length && actual >= threshold) {
            actual >>= 10;
            layersFound++;
        }
        FORMAT.setMaximumFractionDigits(Math.max(0, actual >= 100 ? 0 : (actual >= 10 ? 1 : 2)));
        return FORMAT.format(input * (1D / (1L << (10 * layersFound)))) + DATA_TYPES[Math.min(DATA_TYPES.length-1, layersFound)];
    }

    public static String getTime(long time) {
        // The day field appears only from 24 hours on. Example: 90,061,000 ms formats as
        // 1:01:01:01, while 3,661,000 ms formats as 01:01:01.
        return DurationFormatUtils.formatDuration(Math.abs(time), TimeUnit.MILLISECONDS.toDays(time) > 0 ? "d:HH:mm:ss" : "HH:mm:ss");
    }

    private static long toMB(long base){
        return (base) >> 20;
    }

    public static String firstLetterUppercase(String string) {
        if(string == null || string.isEmpty())
            return string;
        String str = Character.toString(string.charAt(0));
        return string.replaceFirst(str, str.toUpperCase());
    }

    public static long getWorldSize(long chunks, ResourceKey<Level> dimension){
        // Example: the overworld's 10,280 rounds up to 12,288, the nether's 5,476 to 8,192 and the
        // end's 925 to 4,096. So 1,000 overworld chunks estimate 12,288,000 bytes.
        long base = DIMENSION_SIZES.getLong(dimension);
        // round up to whole 4096 byte blocks
        base = ((base + 4095)>> 12) << 12;
        return chunks * base;
    }

    public static long getUsedMemory(ResourceKey<Level> dimension){
        // Looks in the dimension's region folder under the current server's world root, so it
        // needs a running server. A missing folder or a failed walk gives 0.
        Path path = DimensionType.getStorageFolder(dimension, ServerLifecycleHooks.getCurrentServer().getWorldPath(LevelResource.ROOT)).resolve("region");
        if(Files.notExists(path)) return 0;
        try (Stream<Path> walk = Files.walk(path)) {
            return walk
                    .filter(Files::isRegularFile)
                    .filter(Predicate.not(Files::isSymbolicLink))
                    .mapToLong(TextUtil::fileSize)
                    .sum();
        }catch(Exception e){
            return 0;
        }
    }

    public static long getUsedMemory(){
        // Same walk over the whole world folder. Any exception, including one while resolving the
        // path, yields 0.
        try (Stream<Path> walk = Files.walk(ServerLifecycleHooks.getCurrentServer().getWorldPath(LevelResource.ROOT))) {
            return walk
                    .filter(Files::isRegularFile)
                    .filter(Predicate.not(Files::isSymbolicLink))
                    .mapToLong(TextUtil::fileSize)
                    .sum();
        }catch(Exception e){
            return 0;
        }
    }

    /**
     * A file whose size can't be read counts as 0, so one unreadable file doesn't fail the whole
     * sum.
     */
    private static long fileSize(Path path){
        try {
            return Files.size(path);
        }catch(IOException e){
            return 0;
        }
    }

    public static long getFreeMemory(){
        try{
            // Measures usable space on the file store that holds the game directory. If that
            // lookup fails, it reports Long.MAX_VALUE, effectively unlimited space.
            return Files.getFileStore(FMLPaths.GAMEDIR.get()).getUsableSpace();
        }catch(IOException e){
            return Long.MAX_VALUE;
        }
    }
}
