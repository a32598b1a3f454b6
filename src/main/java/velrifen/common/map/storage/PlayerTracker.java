/*
 * Records each online player's movement as a trail of compact segments, writes changed trails to
 * one binary file per player, and streams them to clients on request. onPlayerTick appends a
 * packed delta to the player's newest PlayerEntry. It starts a new entry when the dimension
 * changes or a delta no longer fits. dirtyUUIDs marks trails changed since the last save, and save
 * writes only those. Enabling reads every file in the folder; disabling saves and frees memory,
 * and while disabled ticks and saves do nothing.
 */
package velrifen.common.map.storage;

import com.google.common.base.Objects;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterators;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import velrifen.MapConfigs;
import velrifen.common.networking.NetworkManager;
import velrifen.common.networking.packets.ServerMapPacket;

public class PlayerTracker{

    /**
     * Per UUID, the trail segments oldest first. Ticks append only to the last one, and trimming
     * removes index 0.
     */
    Map<UUID, List<PlayerEntry>> players = new Object2ObjectLinkedOpenHashMap<>();
    /**
     * Players whose trail changed since the last save; cleared by save.
     */
    Set<UUID> dirtyUUIDs = new ObjectOpenHashSet<>();
    Path folder;
    /**
     * Starts false so the constructor's setEnabled(true) actually loads.
     */
    boolean enabled = false;

    public PlayerTracker(Path folder){
        this.folder = folder;
        this.setEnabled(MapConfigs.Common.TRACK_PLAYER_MOVEMENT.get());
    }

    public void setEnabled(boolean value){
        if (value == this.enabled)
            return;
        if (!value){
            // save runs while enabled is still true, because save returns at once when tracking is
            // disabled.
            if (this.players.size() > 0){
                this.save();
                this.players.clear();
            }
            this.enabled = false;
            return;
        }
        this.load();
        this.enabled = true;
    }

    public void onPlayerTick(Player player){
        if (!this.enabled)
            return;
        List<PlayerEntry> entries = this.players.computeIfAbsent(player.getUUID(), key -> new ObjectArrayList<>());
        BlockPos pos = player.blockPosition();
        long time = player.level().getGameTime();
        if (entries.isEmpty()){
            entries.add(new PlayerEntry(player.level().dimension(), pos.asLong(), time));
            this.dirtyUUIDs.add(player.getUUID());
            return;
        }
        PlayerEntry entry = entries.get(entries.size()-1);
        boolean sameDimension = entry.dimension().equals(player.level().dimension());
        // A point is recorded only on a new block, after more than 200 ticks without one, or on a
        // dimension change. Entry save refuses deltas too large to pack, and a fresh entry then
        // starts at the current position.
        if (!sameDimension || entry.shouldSave(pos, time)){
            boolean cleanup = false;
            if (!sameDimension || !entry.save(pos, time)){
                entries.add(new PlayerEntry(player.level().dimension(), pos.asLong(), time));
                cleanup = true;
            }
            this.dirtyUUIDs.add(player.getUUID());
            // The size limit is checked only after a new entry was added, uses the byteSize
            // estimate, and drops at most one entry per tick.
            if (cleanup){
                int totalBytes = 0;
                int count = entries.size();
                for (int i = 0; i < count; i++)
                    totalBytes += entries.get(i).byteSize();
                //Drop the oldest entry once the trail reaches 2 MiB
                if (totalBytes >> 20 > 1)
                    entries.remove(0);
            }
        }
    }

    /**
     * data maps a UUID to the time the client already holds. Entries starting before it are
     * skipped, and an entry starting exactly at it is sent again. Without VIEW_OTHER_PLAYER_TRAILS
     * the requester gets only its own trail.
     */
    public void handleSync(Player player, Object2LongMap<UUID> data){
        boolean otherTrails = MapConfigs.Common.hasPermission(player, MapPermission.MapAction.VIEW_OTHER_PLAYER_TRAILS);
        for (Map.Entry<UUID, List<PlayerEntry>> entry : this.players.entrySet()){
            UUID id = entry.getKey();
            if (otherTrails || Objects.equal(player.getUUID(), id)){
                List<PlayerEntry> entryList = entry.getValue();
                // Start time of the oldest stored entry, sent with every packet for this player.
                long oldest = entryList.get(0).startTime();
                long time = data.getOrDefault(id, 0L);
                int totalBytes = 0;
                List<PlayerEntry> toSend = new ObjectArrayList<>();
                for (PlayerEntry playerEntry : entry.getValue()) {
                    if (time > playerEntry.startTime())
                        continue;
                    toSend.add(playerEntry);
                    totalBytes += playerEntry.byteSize();
                    // Once the estimate reaches 1,000,000 bytes the batch is sent, including the
                    // entry that crossed the limit.
                    if (totalBytes >= 1000000){
                        totalBytes = 0;
                        NetworkManager.INSTANCE.sendToPlayer(new ServerMapPacket.PlayerMovementAnswer(id, oldest, toSend), player);
                        toSend = new ObjectArrayList<>();
                    }
                }
                // Sends the remainder; nothing is sent when every entry was skipped.
                if (toSend.size() > 0)
                    NetworkManager.INSTANCE.sendToPlayer(new ServerMapPacket.PlayerMovementAnswer(id, oldest, toSend), player);
            }
        }
    }

    public void save(){
        if (!this.enabled)
            return;
        if (Files.notExists(this.folder)){
            try{
                Files.createDirectories(this.folder);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        for (UUID id : this.dirtyUUIDs){
            List<PlayerEntry> entries = this.players.get(id);
            if (entries == null)
                continue;
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            //File header, checked again on load
            buf.writeInt(32);
            buf.writeInt(59);
            buf.writeUUID(id);
            // After the UUID comes a var-int count, then each entry in PlayerEntry.save format,
            // the order load reads back.
            buf.writeVarInt(entries.size());
            for (PlayerEntry entry: entries)
                entry.save(buf);
            byte[] data = new byte[buf.writerIndex()];
            buf.readBytes(data);
            try{
                // The name swaps dashes for underscores; load takes the UUID from the content, not
                // from the name.
                Files.write(this.folder.resolve(id.toString().replace("-", "_")+".dat"), data);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        this.dirtyUUIDs.clear();
    }

    private void load(){
        if (Files.notExists(this.folder))
            return;
        try(DirectoryStream<Path> stream = Files.newDirectoryStream(this.folder, "*.dat")){
            for (Path path : ObjectIterators.pour(stream.iterator())){
                try{
                    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(Files.readAllBytes(path)));
                    // Files with another header are ignored and left on disk.
                    if (buf.readInt() != 32 || buf.readInt() != 59)
                        continue;
                    UUID id = buf.readUUID();
                    List<PlayerEntry> entries = new ObjectArrayList<>();
                    int size = buf.readVarInt();
                    for (int i = 0; i < size; i++)
                        entries.add(new PlayerEntry(buf));
                    this.players.put(id, entries);
                }catch (Exception e){
                    e.printStackTrace();
                    // A file that cannot be parsed is deleted so later loads skip it.
                    Files.delete(path);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * One stretch of trail in a single dimension: a start block and tick, plus up to MAX_ENTRIES
     * packed steps, each a block and tick delta from the previous point. lastPosition and lastTime
     * hold the end point, so appending needs no replay.
     */
    public static class PlayerEntry{
        public static final int MAX_ENTRIES = 1200;
        ResourceKey<Level> dimension;
        long startPos, startTime;
        long lastPosition, lastTime;
        IntList changes = new IntArrayList();

        public PlayerEntry(ResourceKey<Level> dimension, long startPos, long startTime){
            this.dimension = dimension;
            this.startPos = startPos;
            this.startTime = startTime;
            this.lastPosition = startPos;
            this.lastTime = startTime;
        }

        public PlayerEntry(FriendlyByteBuf buf){
            this.dimension = buf.readResourceKey(Registries.DIMENSION);
            this.startPos = buf.readLong();
            this.startTime = buf.readLong();
            this.lastPosition = buf.readLong();
            this.lastTime = buf.readLong();
            int size = buf.readVarInt();
            for (int i = 0; i < size; i++)
                this.changes.add(buf.readInt());
        }

        public ResourceKey<Level> dimension(){return this.dimension;}
        public long startTime(){
            return this.startTime;
        }

        public long startPosition(){return this.startPos;}

        /**
         * Returns the step where the summed tick deltas reach timeLeft, or -1 if the entry spans
         * fewer ticks. Example: deltas 20, 20, 20 with timeLeft 30 leave 10, then -10, so it
         * returns 1.
         */
        public int findTime(long timeLeft){
            long width = this.lastTime - this.startTime;
            if (width >= timeLeft){
                int count = this.changes.size();
                for (int i = 0; i < count; i++)
                {
                    timeLeft -= decodeTime(this.changes.getInt(i));
                    if (timeLeft <= 0)
                        return i;
                }
            }
            return -1;
        }

        /**
         * Returns 0 at the start, i + 1 when (x, z) lies in the x/z bounding box of step i, else
         * -1, matching the indexes of getPosition(int) and getTime(int).
         */
        public int findPosition(int x, int z){
            int xPos = BlockPos.getX(this.startPos), zPos = BlockPos.getZ(this.startPos), lastX, lastZ, data;
            if (xPos == x && zPos == z)
                return 0;
            int count = this.changes.size();
            for (int i = 0; i < count; i++)
            {
                data = this.changes.getInt(i);
                lastX = xPos;
                lastZ = zPos;
                xPos += decodeX(data);
                zPos += decodeZ(data);
                if (x >= Math.min(lastX, xPos) && x <= Math.max(lastX, xPos))
                    if (z >= Math.min(lastZ, zPos) && z <= Math.max(lastZ, zPos))
                        return i + 1;
            }
            return -1;
        }

        /**
         * Applies one step per call from startPos and yields changes.size() + 1 points, start to
         * end.
         */
        public LongIterator drawIterator(){
            return new LongIterator() {
                long pos = PlayerEntry.this.startPos;
                int index;
                @Override
                public boolean hasNext() {
                    return this.index <= PlayerEntry.this.changes.size();
                }

                @Override
                public long nextLong() {
                    long nowPos = this.pos;
                    if (this.index < PlayerEntry.this.changes.size())
                        this.pos = PlayerEntry.this.getPosition(this.index, this.pos);
                    this.index++;
                    return nowPos;
                }
            };
        }

        /**
         * Undoes steps with getReversePosition, walking from lastPosition back to startPos.
         */
        public LongIterator iterator(){
            return new LongIterator() {
                long current = PlayerEntry.this.lastPosition;
                int index = PlayerEntry.this.changes.size()+1;

                @Override
                public boolean hasNext() {
                    return this.index >= 0;
                }

                @Override
                public long nextLong() {
                    long pos = this.current;
                    this.index--;
                    if (this.index >= 0 && this.index < PlayerEntry.this.changes.size())
                        this.current = PlayerEntry.this.getReversePosition(this.index, this.current);
                    return pos;
                }
            };
        }

        /**
         * Sums the first index tick deltas onto startTime; index 0 gives startTime.
         */
        public long getTime(int index){
            long time = this.startTime;
            for (int i = 0; i < index; i++)
                time += decodeTime(this.changes.getInt(i));
            return time;
        }

        /**
         * Replays the first index deltas from the start. Cost grows with index, unlike the
         * two-argument form, which applies one step to a given position.
         */
        public long getPosition(int index){
            int x = BlockPos.getX(this.startPos), y = BlockPos.getY(this.startPos), z = BlockPos.getZ(this.startPos), data;
            for (int i = 0; i < index; i++){
                data = this.changes.getInt(i);
                x += decodeX(data);
                y += decodeY(data);
                z += decodeZ(data);
            }
            return BlockPos.asLong(x, y, z);
        }

        public long getReverseTime(int index, long time){
            return time - decodeTime(this.changes.getInt(index));
        }

        public long getTime(int index, long time){
            return time + decodeTime(this.changes.getInt(index));
        }

        public long getReversePosition(int index, long data){
            int pos = this.changes.getInt(index);
            return BlockPos.offset(data, -decodeX(pos), -decodeY(pos), -decodeZ(pos));
        }

        public long getPosition(int index, long data){
            int pos = this.changes.getInt(index);
            return BlockPos.offset(data, decodeX(pos), decodeY(pos), decodeZ(pos));
        }

        public long lastTime(){
            return this.lastTime;
        }

        public long lastPosition(){return this.lastPosition;}

        public boolean shouldSave(BlockPos pos, long time){
            // Also true without movement after more than 200 ticks, so a player standing still
            // keeps getting points while the tick delta stays under the 250 limit of
            // needsNewEntry.
            return lastPosition != pos.asLong() || time - this.lastTime > 200;
        }

        public boolean save(BlockPos pos, long time){
            // false tells onPlayerTick to start a new entry.
            if (this.needsNewEntry(pos, time))
                return false;
            this.changes.add(this.encode(pos, time));
            this.lastPosition = pos.asLong();
            this.lastTime = time;
            return true;
        }

        public int size(){
            return this.changes.size();
        }
        public int byteSize(){
            // An estimate: 2 per dimension name character, 4 + 32 for a count and four longs, 4
            // per step. Example: minecraft:overworld (19 characters) with 100 steps gives 38 + 36
            // + 400 = 474.
            return this.dimension.location().toString().length() * 2 + 4 + 32 + this.changes.size() * 4;
        }

        /**
         * Field order must match the buffer constructor.
         */
        public void save(FriendlyByteBuf buffer){
            buffer.writeResourceKey(this.dimension);
            buffer.writeLong(this.startPos);
            buffer.writeLong(this.startTime);
            buffer.writeLong(this.lastPosition);
            buffer.writeLong(this.lastTime);
            buffer.writeVarInt(this.changes.size());
            int count = this.changes.size();
            for (int i = 0; i < count; i++)
                buffer.writeInt(this.changes.getInt(i));
        }

        private boolean needsNewEntry(BlockPos pos, long time){
            // These limits keep encode lossless: a full entry, any axis delta over 120, or a tick
            // delta over 250. Within them, delta + 127 stays in 7..247 and the tick delta fits the
            // low byte.
            return this.changes.size() >= MAX_ENTRIES || Math.abs(pos.getX() - BlockPos.getX(this.lastPosition)) > 120 || Math.abs(pos.getY() - BlockPos.getY(this.lastPosition)) > 120 || Math.abs(pos.getZ() - BlockPos.getZ(this.lastPosition)) > 120 || time - this.lastTime > 250;
        }

        public int encode(BlockPos pos, long time){
           return encode(pos.getX() - BlockPos.getX(this.lastPosition), pos.getY() - BlockPos.getY(this.lastPosition), pos.getZ() - BlockPos.getZ(this.lastPosition),  (time - this.lastTime));
        }

        //Packs the x/y/z deltas (offset by 127) into the upper three bytes and the tick delta into the lowest byte
        public static int encode(int x, int y, int z, long time){
            // Example: x 1, y 0, z -2 over 20 ticks packs to bytes 128, 127, 125, 20, and
            // decodeX/Y/Z subtract 127 again.
            return ((x+127&0xFF) << 24) | ((y+127&0xFF) << 16) | ((z+127&0xFF) << 8) | (int) (time&0xFF);
        }

        public static int decodeTime(int data){
            return data&255;
        }

        public static int decodeX(int data){
            return ((data>>24&255)-127);
        }

        public static int decodeY(int data){
            return ((data>>16&255)-127);
        }

        public static int decodeZ(int data){
            return ((data>>8&255)-127);
        }
    }
}
