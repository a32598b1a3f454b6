// Stand-in for Minecraft's StructureTemplateManager: where structure templates are read from (a world's generated
// folder and its data packs); the stand-in world builds no jigsaw structures, so it reads none.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.mojang.datafixers.DataFixer;

import java.nio.file.Path;

import net.minecraft.core.HolderGetter;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

public class StructureTemplateManager {
	private final ResourceManager resourceManager;
	private final Path generatedDir;
	private final DataFixer fixerUpper;
	private final HolderGetter<Block> blockLookup;

	public StructureTemplateManager(ResourceManager resourceManager, LevelStorageSource.LevelStorageAccess storage, DataFixer fixerUpper, HolderGetter<Block> blockLookup) {
		this.resourceManager = resourceManager;
		this.generatedDir = storage.getLevelPath(LevelResource.ROOT).resolve("generated");
		this.fixerUpper = fixerUpper;
		this.blockLookup = blockLookup;
	}
}
