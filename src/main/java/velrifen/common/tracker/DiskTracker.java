/*
 * Builds a tree of disk usage for the running server's world folder; each node has a display name,
 * a file count and a byte total. generateStatistics collects nodes for dimensions, player data and
 * configs, and places every other top-level entry under a misc node. countFolder sizes each leaf
 * by walking every file beneath it. addChild folds a child's totals into its parent at the moment
 * it is attached, so each subtree is completed before it is attached. DiskEntry and Summary then
 * write the finished tree to a network buffer and read it back, keeping the totals as sent.
 */
package velrifen.common.tracker;

import com.google.common.base.Predicates;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.base.api.TextUtil;

public class DiskTracker
{
    public static DiskEntry generateStatistics() throws IOException
    {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The parent of the ROOT resource path is used as the folder that every later path is
        // resolved against.
        Path mainFolder = server.getWorldPath(LevelResource.ROOT).getParent();
        
        Set<Path> mainFiles = new ObjectLinkedOpenHashSet<>(getFolderPaths(mainFolder));
        // Names already counted under the dimension and player nodes are removed here so that no
        // entry is sized twice. Each entry left over, plain files included, becomes its own misc
        // child.
        mainFiles.removeIf(DiskTracker::isDimensionFolder);
        mainFiles.removeIf(DiskTracker::isVanillaFolder);
        
        DiskEntry root = new DiskEntry(TextUtil.translate("gui.chunk_pregen.disk_screen.folder.root"));
        // The dimension and player nodes are already complete when attached, so their totals reach
        // root immediately.
        root.addChild(createDimensionStats(mainFolder));
        root.addChild(createPlayerStats(mainFolder));
        
        DiskEntry misc = new DiskEntry(TextUtil.translate("gui.chunk_pregen.disk_screen.folder.misc"));
        misc.addChild(new DiskEntry(TextUtil.translate("gui.chunk_pregen.disk_screen.folder.configs"), countFolder(mainFolder.resolve("serverconfig"))));
        misc.addChild(new DiskEntry(TextUtil.translate("gui.chunk_pregen.disk_screen.folder.datapacks"), countFolder(mainFolder.resolve("datapacks"))));
        
        for (Path path : mainFiles)
        {
            // Run on a plain file, countFolder walks just that file and yields one file with its
            // size.
            misc.addChild(new DiskEntry(TextUtil.literalPascal(path.getFileName().toString()), countFolder(path)));
        }
        // misc is attached only after all of its children. addChild copies totals once, so
        // anything added to misc later would not reach root.
        root.addChild(misc);
        
        return root;
    }

    private static DiskEntry createDimensionStats(Path mainPath) throws IOException
    {
        DiskEntry result = new DiskEntry(TextUtil.translate("gui.chunk_pregen.disk_screen.folder.dimensions"));
        // The overworld's subfolders sit directly in the world folder and come from a fixed list.
        // The nether and end use DIM-1 and DIM1, and other dimensions live under
        // dimensions/<namespace>/<path>.
        result.addChild(createDimensionStats(mainPath, TextUtil.dimension(Level.OVERWORLD), true));
        result.addChild(createDimensionStats(mainPath.resolve("DIM-1"), TextUtil.dimension(Level.NETHER), false));
        result.addChild(createDimensionStats(mainPath.resolve("DIM1"), TextUtil.dimension(Level.END), false));
        
        if (Files.exists(mainPath.resolve("dimensions")))
        {
            for (NamedEntry entry : getDimensions(mainPath.resolve("dimensions")))
            {
                result.addChild(createDimensionStats(entry.getPath(), entry.getName(), false));
            }
        }
        return result;
    }
    
    private static DiskEntry createDimensionStats(Path dimFolder, Component name, boolean overworld) throws IOException
    {
        DiskEntry result = new DiskEntry(name);
        
        // countFolder returns null for a child folder that does not exist, and addChild drops that
        // child. A dimension whose own folder is missing still yields an empty node with zero
        // bytes.
        for (NamedEntry entry : overworld ? getOverworldFolders(dimFolder) : getDimensionFolders(dimFolder))
        {
            result.addChild(new DiskEntry(entry.getName(), countFolder(entry.getPath())));
        }
        return result;
    }
    
    private static DiskEntry createPlayerStats(Path mainFolder) throws IOException
    {
        DiskEntry playerStats = new DiskEntry(TextUtil.translate("gui.chunk_pregen.disk_screen.folder.player_data"));
        playerStats.addChild(new DiskEntry(TextUtil.translate("gui.chunk_pregen.disk_screen.folder.advancements"), countFolder(mainFolder.resolve("advancements"))));
        playerStats.addChild(new DiskEntry(TextUtil.translate("gui.chunk_pregen.disk_screen.folder.data"), countFolder(mainFolder.resolve("playerdata"))));
        playerStats.addChild(new DiskEntry(TextUtil.translate("gui.chunk_pregen.disk_screen.folder.stats"), countFolder(mainFolder.resolve("stats"))));
        return playerStats;
    }
    
    private static boolean isVanillaFolder(Path path)
    {
        String name = path.getFileName().toString();
        return name.equals("stats") || name.equals("advancements") || name.equals("playerdata") || name.equals("datapacks") || name.equals("serverconfig");
    }
    
    private static boolean isDimensionFolder(Path path)
    {
        String name = path.getFileName().toString();
        // Names starting with DIM cover the DIM-1 and DIM1 folders. The other names are the
        // overworld subfolders listed by getOverworldFolders, plus the dimensions root.
        return name.startsWith("DIM") || name.equals("dimensions") || name.equals("data") || name.equals("entities") || name.equals("poi") || name.equals("region");
    }
    
    // Helpers for path handling
    private static List<NamedEntry> getDimensions(Path basePath) throws IOException
    {
        List<NamedEntry> entry = new ObjectArrayList<>();
        try (DirectoryStream<Path> modFolders = Files.newDirectoryStream(basePath))
        {
            for (Path modFolder : modFolders)
            {
                String modId = modFolder.getFileName().toString();
            
                try (DirectoryStream<Path> dimIdFolders = Files.newDirectoryStream(modFolder))
                {
                    for (Path dimIdFolder : dimIdFolders)
                    {
                        // The outer folder name becomes the namespace and the inner folder name
                        // the path of the dimension key, so dimensions/abc/xyz becomes abc:xyz.
                        entry.add(new NamedEntry(dimIdFolder, TextUtil.dimension(ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(modId, dimIdFolder.getFileName().toString())))));
                    }
                }
            }
        }
        return entry;
    }
    
    private static List<NamedEntry> getOverworldFolders(Path path)
    {
        List<NamedEntry> paths = new ObjectArrayList<>();
        
        for (String s : new String[] { "data", "entities", "poi", "region" })
        {
            paths.add(new NamedEntry(path.resolve(s), TextUtil.translate("gui.chunk_pregen.disk_screen.folder.world." + s)));
        }
        return paths;
    }
    
    private static List<NamedEntry> getDimensionFolders(Path path) throws IOException
    {
        List<NamedEntry> paths = new ObjectArrayList<>();
        // A dimension that was never visited has no folder yet and lists nothing.
        if (Files.notExists(path))
            return paths;
        
        try (DirectoryStream<Path> files = Files.newDirectoryStream(path))
        {
            for (Path file : files)
            {
                String name = file.getFileName().toString();
                // Known subfolder names get a translated label, and any other entry is shown by
                // its own name through literalPascal.
                paths.add(new NamedEntry(file, isDimensionFolder(file) ? TextUtil.translate("gui.chunk_pregen.disk_screen.folder.world." + name) : TextUtil.literalPascal(name)));
            }
        }
        return paths;
    }
    
    private static List<Path> getFolderPaths(Path path) throws IOException
    {
        List<Path> paths = new ObjectArrayList<>();
        
        // Lists only the immediate entries of the folder, files and folders alike, without
        // descending.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(path))
        {
            for (Path file : files)
            {
                paths.add(file);
            }
        }
        return paths;
    }
    // Helpers END
    
    public static Summary countFolder(Path path) throws IOException
    {
        Summary statistics = new Summary();
        
        // A missing path returns null rather than an empty Summary, and addChild uses that null to
        // leave the entry out of the tree.
        if (Files.notExists(path)) return null;
        
        try (Stream<Path> files = Files.walk(path))
        {
            // Files.walk includes the start path and every subfolder. Directories are filtered out
            // so that only files are counted, and toList collects them all before any size is
            // read.
            for (Path file : files.filter(Predicates.not(Files::isDirectory)).toList())
            {
                statistics.add(Files.size(file));
            }
        }
        return statistics;
    }
    
    // Util
    private static class NamedEntry
    {
        Path path;
        Component name;
        
        public NamedEntry(Path path, Component name)
        {
            this.path = path;
            this.name = name;
        }
        
        public Component getName()
        {
            return name;
        }
        
        public Path getPath()
        {
            return path;
        }
    }
    
    /**
     * Keeps a running file count and byte total. add(long) counts one file, while the other add
     * overloads merge totals that were already summed.
     */
    public static class Summary
    {
        int fileCount;
        long bytes;
        
        public Summary()
        {}
        
        public Summary(int fileCount, long bytes)
        {
            this.fileCount = fileCount;
            this.bytes = bytes;
        }
        
        public void add(long bytes)
        {
            this.fileCount++;
            this.bytes += bytes;
        }
        
        public void add(int count, long bytes)
        {
            this.fileCount += count;
            this.bytes += bytes;
        }
        
        public void add(Summary sum)
        {
            this.add(sum.getFileCount(), sum.getBytes());
        }
        
        public int getFileCount()
        {
            return fileCount;
        }
        
        public long getBytes()
        {
            return bytes;
        }
        
        /**
         * Reads the varint count and then the varlong bytes, in the same order that write emits
         * them.
         */
        public void read(FriendlyByteBuf buffer)
        {
            fileCount = buffer.readVarInt();
            bytes = buffer.readVarLong();
        }
        
        public void write(FriendlyByteBuf buffer)
        {
            buffer.writeVarInt(fileCount);
            buffer.writeVarLong(bytes);
        }
    }
    
    public static class DiskEntry
    {
        Component name;
        DiskEntry parent;
        Summary result;
        List<DiskEntry> children = new ObjectArrayList<>();
        
        // To be used WITH network
        private DiskEntry()
        {
            result = new Summary();
        }
        
        public DiskEntry(Component name)
        {
            this(name, new Summary());
        }
        
        public DiskEntry(Component name, Summary result)
        {
            this.name = name;
            this.result = result;
        }
        
        public void addChild(DiskEntry stats)
        {
            // A null result marks a missing folder, and the whole child is skipped. Otherwise the
            // child's current totals are added to this node once, so children the child gains
            // after this call do not reach this node.
            if (stats.result == null) return;
            result.add(stats.result);
            children.add(stats);
            stats.parent = this;
        }
        
        public List<DiskEntry> getChildren()
        {
            return children;
        }
        
        public void sort(Comparator<DiskEntry> sorter)
        {
            // Sorts this level first, then recurses so that every level of the tree uses the same
            // order.
            children.sort(sorter);
            
            for (DiskEntry entry : children)
            {
                entry.sort(sorter);
            }
        }
        
        public Component getName()
        {
            return name;
        }
        
        /**
         * Gives this node's share of the whole tree by following parent links up to the root and
         * dividing byte totals; 250 of 1000 root bytes gives 0.25. If the root has zero bytes, the
         * double division gives NaN or infinity.
         */
        public double getTotalPercentage()
        {
            DiskEntry root = this;
            
            while (root.parent != null) root = root.parent;
            
            return (double)result.getBytes() / root.result.getBytes();
        }
        
        public double getPercentage()
        {
            // Gives this node's share of its direct parent; the root reports 1.
            return parent == null ? 1 : (double)result.getBytes() / parent.result.getBytes();
        }
        
        public long getBytes()
        {
            return result.getBytes();
        }
        
        public int getFiles()
        {
            return result.getFileCount();
        }
        
        public Summary getResult()
        {
            return result;
        }
        
        /**
         * Rebuilds the tree recursively in write's order: name, summary, child count, then
         * children. Parent links are restored here, but totals are not added up again, because
         * each Summary already holds the sum that was written.
         */
        public DiskEntry read(RegistryFriendlyByteBuf buf)
        {
            name = ComponentSerialization.STREAM_CODEC.decode(buf);
            result.read(buf);
            int size = buf.readVarInt();
            
            for (int i = 0; i < size; i++)
            {
                DiskEntry child = new DiskEntry().read(buf);
                children.add(child);
                child.parent = this;
            }
            return this;
        }
        
        public void write(RegistryFriendlyByteBuf buf)
        {
            ComponentSerialization.STREAM_CODEC.encode(buf, name);
            result.write(buf);
            buf.writeVarInt(children.size());
            
            for (DiskEntry child : children) child.write(buf);
        }
    }
}
