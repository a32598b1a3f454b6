/*
 * Builds a tree of DiskEntry nodes giving file counts and byte sizes for a world folder, grouped
 * as dimensions, player data and miscellaneous folders. countFolder walks a folder into a Summary
 * leaf, and addChild adds the child's totals into its parent at the moment it is attached. So a
 * child must be complete before it is added, or later additions are not counted upward. The
 * finished tree is written to a PacketBuffer depth-first and rebuilt with DiskEntry.read.
 */
package velrifen.impl.tracking;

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

import net.minecraft.network.PacketBuffer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.fml.common.FMLCommonHandler;

import velrifen.base.api.TextUtil;

public class DiskTracker {

	public static DiskEntry generateStatistics() throws IOException
	{
		MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
		// The parent of the path given for "." is taken as the world root, and every later lookup
		// resolves against it.
		Path mainFolder = server.func_71254_M().func_186352_b(server.func_71270_I(), ".").toPath().getParent();
		Set<Path> mainFiles = new ObjectLinkedOpenHashSet<>(getFolderPaths(mainFolder));
		// Dimension folders and the player/config folders are counted under their own branches, so
		// they are dropped here. Whatever remains is listed under misc, one entry per file or
		// folder.
		mainFiles.removeIf(DiskTracker::isDimensionFolder);
		mainFiles.removeIf(DiskTracker::isVanillaFolder);
		DiskEntry root = new DiskEntry(TextUtil.translate("gui.chunk_pregen.disk_screen.folder.root"));
		root.addChild(createDimensionStats(mainFolder));
		root.addChild(createPlayerStats(mainFolder));
		DiskEntry misc = new DiskEntry(TextUtil.translate("gui.chunk_pregen.disk_screen.folder.misc"));
		// serverconfig and datapacks are in the removed set, so they are listed only here by name;
		// missing folders give null and are skipped by addChild.
		misc.addChild(new DiskEntry(TextUtil.translate("gui.chunk_pregen.disk_screen.folder.configs"), countFolder(mainFolder.resolve("serverconfig"))));
		misc.addChild(new DiskEntry(TextUtil.translate("gui.chunk_pregen.disk_screen.folder.datapacks"), countFolder(mainFolder.resolve("datapacks"))));
		for (Path path : mainFiles)
		{
			// Each leftover gets a Pascal-cased literal name, and a plain file is counted as one
			// file.
			misc.addChild(new DiskEntry(TextUtil.literalPascal(path.getFileName().toString()), countFolder(path)));
		}
		root.addChild(misc);
		return root;
	}

	private static DiskEntry createDimensionStats(Path mainPath) throws IOException
	{
		DiskEntry result = new DiskEntry(TextUtil.translate("gui.chunk_pregen.disk_screen.folder.dimensions"));
		// The overworld uses the root folder itself. Each DIM* folder is numbered from the text
		// after "DIM", so "DIM-1" gives -1, and a non-integer suffix throws NumberFormatException
		// out of generateStatistics.
		result.addChild(createDimensionStats(mainPath, TextUtil.dimension(0), true));
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(mainPath, "DIM*"))
		{
			for (Path folder : stream)
			{
				result.addChild(createDimensionStats(folder, TextUtil.dimension(Integer.parseInt(folder.getFileName().toString().substring(3))), false));
			}
		}
		return result;
	}

	private static DiskEntry createDimensionStats(Path dimFolder, ITextComponent name, boolean overworld) throws IOException
	{
		DiskEntry result = new DiskEntry(name);
		// The overworld lists only its fixed data and region folders, while other dimensions list
		// every entry in their folder.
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
		return name.startsWith("DIM") || name.equals("data") || name.equals("region");
	}

	private static List<NamedEntry> getOverworldFolders(Path path)
	{
		List<NamedEntry> paths = new ObjectArrayList<>();
		for (String s : new String[]
		{ "data", "region" })
		{
			paths.add(new NamedEntry(path.resolve(s), TextUtil.translate("gui.chunk_pregen.disk_screen.folder.world." + s)));
		}
		return paths;
	}

	private static List<NamedEntry> getDimensionFolders(Path path) throws IOException
	{
		List<NamedEntry> paths = new ObjectArrayList<>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(path))
		{
			for (Path file : stream)
			{
				String name = file.getFileName().toString();
				// Names matching isDimensionFolder get a translated world key, and all others are
				// shown as Pascal-cased literals.
				paths.add(new NamedEntry(file, isDimensionFolder(file) ? TextUtil.translate("gui.chunk_pregen.disk_screen.folder.world." + name) : TextUtil.literalPascal(name)));
			}
		}
		return paths;
	}

	private static List<Path> getFolderPaths(Path path) throws IOException
	{
		List<Path> paths = new ObjectArrayList<>();
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(path))
		{
			for (Path file : stream)
			{
				paths.add(file);
			}
		}
		return paths;
	}

	private static class NamedEntry {
		Path path;
		ITextComponent name;

		public NamedEntry(Path path, ITextComponent name)
		{
			this.path = path;
			this.name = name;
		}

		public ITextComponent getName()
		{
			return name;
		}

		public Path getPath()
		{
			return path;
		}
	}

	/**
	 * A missing path returns null, which addChild then skips. Otherwise every non-directory found
	 * recursively adds one file and its size.
	 */
	private static Summary countFolder(Path path) throws IOException
	{
		Summary statistics = new Summary();
		if (Files.notExists(path))
			return null;
		try (Stream<Path> files = Files.walk(path))
		{
			// Files are collected to an array first, then sized one by one, and any IOException
			// from Files.size escapes.
			for (Path file : (Path[]) files.filter(Predicates.not(p -> Files.isDirectory(p))).toArray(Path[]::new))
			{
				statistics.add(Files.size(file));
			}
		}
		return statistics;
	}

	/**
	 * Accumulates a file count and a total byte size, and its write/read pair serializes the count
	 * before the bytes.
	 */
	public static class Summary {
		int fileCount;
		long bytes;

		public Summary()
		{
		}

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
			add(sum.getFileCount(), sum.getBytes());
		}

		public int getFileCount()
		{
			return fileCount;
		}

		public long getBytes()
		{
			return bytes;
		}

		public void read(PacketBuffer buffer)
		{
			fileCount = buffer.func_150792_a();
			bytes = buffer.func_179260_f();
		}

		public void write(PacketBuffer buffer)
		{
			buffer.func_150787_b(fileCount);
			buffer.func_179254_b(bytes);
		}

	}

	/**
	 * A tree node whose Summary is the sum of its own starting totals and every child added to it.
	 */
	public static class DiskEntry {
		ITextComponent name;
		DiskEntry parent;

		Summary result;

		List<DiskEntry> children = new ObjectArrayList<>();

		/**
		 * Used by read, and leaves name null until read fills it from the buffer.
		 */
		private DiskEntry()
		{
			this.result = new Summary();
		}

		public DiskEntry(ITextComponent name)
		{
			this(name, new Summary());
		}

		public DiskEntry(ITextComponent name, Summary result)
		{
			this.name = name;
			this.result = result;
		}

		public void addChild(DiskEntry stats)
		{
			// A null Summary means the folder did not exist, so the whole child is left out of the
			// tree.
			if (stats.result == null)
				return;
			// Copies the child's totals now, so the child must already hold all of its own
			// children.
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
			children.sort(sorter);
			for (DiskEntry entry : children)
			{
				entry.sort(sorter);
			}
		}

		public ITextComponent getName()
		{
			return name;
		}

		/**
		 * Divides by the root's bytes, so 200 of 1000 gives 0.2. A zero-byte root yields NaN or
		 * infinity.
		 */
		public double getTotalPercentage()
		{
			DiskEntry root = this;
			while (root.parent != null)
			{
				root = root.parent;
			}
			return result.getBytes() / (double) root.result.getBytes();
		}

		public double getPercentage()
		{
			// The root reports 1, and others report their share of the parent, e.g. 50 of 200
			// gives 0.25.
			return parent == null ? 1 : result.getBytes() / (double) parent.result.getBytes();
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
		 * Reads the name, the Summary and the child count, then each child recursively, matching
		 * write. Totals come from the buffer, so children are linked without adding their sizes
		 * again.
		 */
		public DiskEntry read(PacketBuffer buf) throws IOException
		{
			name = buf.func_179258_d();
			result.read(buf);
			int size = buf.func_150792_a();
			for (int i = 0; i < size; i++)
			{
				DiskEntry child = new DiskEntry().read(buf);
				children.add(child);
				child.parent = this;
			}
			return this;
		}

		/**
		 * Pre-order: each node precedes its children, with the count first so read knows how many
		 * follow.
		 */
		public void write(PacketBuffer buf)
		{
			buf.func_179256_a(name);
			result.write(buf);
			buf.func_150787_b(children.size());
			for (DiskEntry child : children)
			{
				child.write(buf);
			}
		}

	}

}
