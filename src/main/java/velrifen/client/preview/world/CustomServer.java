package velrifen.client.preview.world;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.Services;
import net.minecraft.server.WorldStem;
import net.minecraft.server.level.progress.ChunkProgressListenerFactory;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * The server a world preview generates in: an integrated server for the preview folder, started on
 * its own thread, that no player joins.
 */
public class CustomServer extends IntegratedServer {

    public CustomServer(Thread thread, Minecraft minecraft, LevelStorageSource.LevelStorageAccess storage, PackRepository packRepository, WorldStem worldStem, Services services, ChunkProgressListenerFactory progressListenerFactory) {
        super(thread, minecraft, storage, packRepository, worldStem, services, progressListenerFactory);
    }
}
