// Stand-in for Minecraft's ClientLevel: the client's view of a dimension. The client shares its process with the
// integrated server, so it reads the chunks, ticks, light and time of the server's level of the same dimension
// (where the game would fill them from chunk packets); its entities are the players on this client.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.ticks.LevelTickAccess;

public class ClientLevel extends Level {
	private final Level source;
	private final List<Player> players = new ArrayList<>();

	public ClientLevel(Level source) {
		super(source.dimension(), source.registryAccess(), source.dimensionTypeRegistration(), true);
		this.source = source;
	}

	public void addPlayer(Player player) {
		this.players.add(player);
	}

	@Override
	public List<? extends Player> players() {
		return this.players;
	}

	@Override
	protected Iterable<Entity> getAllEntitiesInternal() {
		return new ArrayList<>(this.players);
	}

	/** The entities the client draws. */
	public Iterable<Entity> entitiesForRendering() {
		return this.getAllEntitiesInternal();
	}

	@Override
	public ChunkSource getChunkSource() {
		return this.source.getChunkSource();
	}

	@Override
	public LevelTickAccess<Block> getBlockTicks() {
		return this.source.getBlockTicks();
	}

	@Override
	public LevelTickAccess<Fluid> getFluidTicks() {
		return this.source.getFluidTicks();
	}

	@Override
	public LevelLightEngine getLightEngine() {
		return this.source.getLightEngine();
	}

	@Override
	public long getGameTime() {
		return this.source.getGameTime();
	}

	@Override
	public long getDayTime() {
		return this.source.getDayTime();
	}

	@Override
	public BlockPos getSharedSpawnPos() {
		return this.source.getSharedSpawnPos();
	}

	@Override
	public void close() {
	}
}
