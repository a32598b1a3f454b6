/*
 * Keeps the last known dimension, position and yaw of offline players, stores them in a JSON file,
 * and merges them with live online players when a map view asks who is where. The constructor
 * loads the file at once. When the file is missing, it seeds the cache from the world's player
 * .dat files and writes the file. Login and logout hooks change the map and rewrite the whole file
 * each time, so file and map stay in step. fetchInfo and fetchMissingProfiles read the same map
 * and add online players from the running server.
 */
package velrifen.common.map.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.yggdrasil.ProfileResult;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterators;

import java.io.BufferedReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import velrifen.MapConfigs;

public class PlayerCache{
    /**
     * Keyed by profile. The linked map keeps insertion order, so the JSON lists players in the
     * order they were added. A player stays in it only while offline.
     */
    Map<GameProfile, PlayerInfo> offlinePlayers = new Object2ObjectLinkedOpenHashMap<>();
    Path file;

    public PlayerCache(Path file){
        this.file = file;
        load();
    }

    private void load() {
        // On first run there is no file, so entries are built from the world's saved player data
        // and written out at once, and later starts read the JSON instead.
        if (Files.notExists(this.file)) {
            loadFromServerCache();
            save();
            return;
        }
        try (BufferedReader reader = Files.newBufferedReader(this.file)) {
            // Expects {"players":[{"name","id","dim","pos":[x,y,z],"rotation"}]} as written by
            // save. An exception on any entry stops the loop but keeps the entries already added.
            JsonArray array = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("players");
            int count = array.size();
            for (int i = 0; i < count; i++) {
                JsonObject obj = array.get(i).getAsJsonObject();
                String name = obj.get("name").getAsString();
                UUID id = UUID.fromString(obj.get("id").getAsString());
                ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, ResourceLocation.tryParse(obj.get("dim").getAsString()));
                JsonArray pos = obj.get("pos").getAsJsonArray();
                int rotation = obj.get("rotation").getAsInt();
                this.offlinePlayers.put(new GameProfile(id, name), new PlayerInfo(dimension, new Vec3(pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble()), rotation));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void loadFromServerCache() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server or session service there is nothing to read, so the cache stays
        // empty and save writes an empty list.
        if (server == null) return;
        MinecraftSessionService service = server.getSessionService();
        if (service == null) return;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(server.getWorldPath(LevelResource.PLAYER_DATA_DIR), "*.dat")) {
            List<Path> files = ObjectIterators.pour(stream.iterator());
            int count = files.size();
            for (int i = 0; i < count; i++) {
                try {
                    // Each file is read in its own try, so one unreadable file is logged and
                    // skipped without stopping the rest.
                    CompoundTag tag = NbtIo.readCompressed(files.get(i), NbtAccounter.unlimitedHeap());
                    if (tag.hasUUID("UUID")) {
                        // The profile is fetched by UUID to get a name, and a failed lookup or a
                        // missing name skips the player.
                        ProfileResult profile = service.fetchProfile(tag.getUUID("UUID"), false);
                        if (profile != null && profile.profile().getName() != null) {
                            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("Dimension")));
                            ListTag position = tag.getList("Pos", Tag.TAG_DOUBLE);
                            ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
                            Vec3 pos = new Vec3(position.getDouble(0), position.getDouble(1), position.getDouble(2));
                            // Only the first Rotation float, the yaw, is kept.
                            this.offlinePlayers.put(profile.profile(), new PlayerInfo(dimension, pos, rotation.getFloat(0)));
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void save(){
        JsonArray array = new JsonArray();
        for (Map.Entry<GameProfile, PlayerInfo> entry : this.offlinePlayers.entrySet()){
            JsonObject obj = new JsonObject();
            GameProfile profile = entry.getKey();
            PlayerInfo info = entry.getValue();
            obj.addProperty("name", profile.getName());
            obj.addProperty("id", profile.getId().toString());
            obj.addProperty("dim", info.dimension().location().toString());
            obj.add("pos", info.savePos());
            obj.addProperty("rotation", info.rotation());
            array.add(obj);
        }
        // Creates the parent folder on demand. A failure is logged and the write below is still
        // attempted.
        Path parent = this.file.getParent();
        if (Files.notExists(parent)){
            try{
                Files.createDirectories(parent);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        JsonObject obj = new JsonObject();
        obj.add("players",array);
        // Rewrites the whole file with tab-indented JSON on every call.
        try(JsonWriter writer = new JsonWriter(Files.newBufferedWriter(this.file))){
            writer.setIndent("\t");
            Streams.write(obj,writer);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onPlayerLoggedIn(Player player){
        // Online players are reported live by fetchInfo, so their stored offline entry is dropped.
        this.offlinePlayers.remove(player.getGameProfile());
        save();
    }

    public void onPlayerLoggedOut(Player player){
        // Records where the player stood at logout. A later logout replaces the earlier entry for
        // the same profile.
        this.offlinePlayers.put(player.getGameProfile(),new PlayerInfo(player));
        save();
    }

    /**
     * Returns profiles whose UUID is not in knownIds, offline ones first and then players online
     * now. Example: knownIds {A}, offline A and B, online C gives [B, C].
     */
    public List<GameProfile> fetchMissingProfiles(Set<UUID> knownIds){
        List<GameProfile> profiles = new ObjectArrayList<>();
        for (GameProfile profile : this.offlinePlayers.keySet()){
            if (!knownIds.contains(profile.getId()))
                profiles.add(profile);
        }
        for (Player player : ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers()){
            if (!knownIds.contains(player.getUUID()))
                profiles.add(player.getGameProfile());
        }
        return profiles;
    }

    /**
     * Offline entries are added first, and only with VIEW_OFFLINE_PLAYERS. Online players come
     * after and replace an offline entry with an equal profile key.
     */
    public Map<GameProfile, PlayerInfo> fetchInfo(Player requester, ResourceKey<Level> dimension){
        Map<GameProfile, PlayerInfo> info = new Object2ObjectLinkedOpenHashMap<>();
        if (MapConfigs.Common.hasPermission(requester, MapPermission.MapAction.VIEW_OFFLINE_PLAYERS)){
            for (Map.Entry<GameProfile, PlayerInfo> entry : this.offlinePlayers.entrySet()){
                if (entry.getValue().dimension().equals(dimension)){
                    info.put(entry.getKey(), entry.getValue());
                }
            }
        }
        boolean hidden = MapConfigs.Common.hasPermission(requester, MapPermission.MapAction.VIEW_HIDDEN_PLAYERS);
        for (Player player : ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers()){
            if (player.level().dimension().equals(dimension)) {
               // The requester always sees itself, and VIEW_HIDDEN_PLAYERS sees everyone in the
               // dimension. Otherwise a player is shown only when their HIDE_FROM_NON_ADMINS
               // setting is off, they are not crouching and they are not invisible to the
               // requester.
               if (Objects.equals(player.getUUID(), requester.getUUID()) || hidden || (!MapConfigs.Common.HIDE_FROM_NON_ADMINS.get(player.getUUID()).get() && !player.isCrouching() && !player.isInvisibleTo(requester)))
                    info.put(player.getGameProfile(), new PlayerInfo(player));
            }
        }
        return info;
    }

    /**
     * The buffer constructor reads fields in the same order write emits them: dimension key, x, y,
     * z, yaw.
     */
    public record PlayerInfo(ResourceKey<Level> dimension, Vec3 pos, float rotation){

        public PlayerInfo(Player player){
            this(player.level().dimension(), player.position(), player.getYRot());
        }

        public PlayerInfo(FriendlyByteBuf buffer){
            this(buffer.readResourceKey(Registries.DIMENSION), new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), buffer.readFloat());
        }

        public double x(){return pos.x();}
        public double y(){return pos.y();}
        public double z(){return pos.z();}

        /**
         * Inclusive square test on x and z; y is ignored. Example: center (10, 10) with radius 5
         * matches x and z in 5..15.
         */
        public boolean isMatchingPos(int x, int z, int radius){
            return this.x() >= x-radius && this.x() <= x+radius && this.z() >= z-radius && this.z() <= z+radius;
        }

        public void write(FriendlyByteBuf buffer){
            buffer.writeResourceKey(this.dimension);
            buffer.writeDouble(this.pos.x());
            buffer.writeDouble(this.pos.y());
            buffer.writeDouble(this.pos.z());
            buffer.writeFloat(this.rotation);
        }

        public JsonArray savePos(){
            JsonArray array = new JsonArray();
            array.add(this.pos.x());
            array.add(this.pos.y());
            array.add(this.pos.z());
            return array;
        }
    }

    /**
     * Block position packed into a long by BlockPos.asLong, plus yaw as one of 32 steps from
     * toRotation, written as a long then an int.
     */
    public record EntityInfo(long position, int rotation){
        public EntityInfo(Player player){
            this(player.blockPosition().asLong(), toRotation(player));
        }

        public EntityInfo(FriendlyByteBuf buffer){
            this(buffer.readLong(), buffer.readInt());
        }

        public void write(FriendlyByteBuf buffer){
            buffer.writeLong(position);
            buffer.writeInt(rotation);
        }

        public int x(){
            return BlockPos.getX(position);
        }

        public int z(){
            return BlockPos.getZ(position);
        }

        public int fullRotation(){
            // Turns a step back into degrees, e.g. step 24 gives 270.
            return (int) (rotation * 11.25f);
        }
        //Maps a yaw in degrees to one of 32 steps of 11.25 degrees
        public static int toRotation(float value){
            // The cast happens before %, so the fraction is dropped first. Example: yaw -90 stays
            // -90, becomes 270, and 270 / 11.25 gives step 24; yaw 359.9 becomes 359 and step 31.
            int rotation = (int) value % 360;
            rotation = rotation < 0 ? 360 + rotation : rotation;
            return (int) (rotation/11.25f);
        }
        private static int toRotation(Entity entity){
            return toRotation(entity.getYRot());
        }
    }
}
