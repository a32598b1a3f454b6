/*
 * Keeps one random UUID per world as saved data on the overworld. The UUID is created on first
 * access and reloaded from the "mapId" tag after that.
 */
package velrifen.common.map.storage;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class ServerMapData extends SavedData {
   UUID id;

   public ServerMapData() {
      this.id = UUID.randomUUID();
      // Marking a new instance dirty makes the world save write its fresh ID, so later loads get
      // the same one.
      this.setDirty();
   }

   public ServerMapData(CompoundTag tag, HolderLookup.Provider provider) {
      this.id = tag.getUUID("mapId");
   }

   public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
      tag.putUUID("mapId", this.id);
      return tag;
   }

   public UUID getMapId() {
      return this.id;
   }

   /**
    * Fetches the shared instance from the overworld's data storage. The tag constructor is used
    * for stored data and the no-arg one when none exists; this needs a running server.
    */
   public static ServerMapData get() {
      return ServerLifecycleHooks.getCurrentServer()
            .overworld()
            .getDataStorage()
            .computeIfAbsent(
               new Factory<>(ServerMapData::new, ServerMapData::new, DataFixTypes.SAVED_DATA_COMMAND_STORAGE), "pregen_server_map_data"
            );
   }
}
