/*
 * Measures the generated area of a dimension by reading its region files, with the work spread
 * over repeated update calls that each stop after about 50 ms. Step 0 collects the region file
 * paths. Step 1 reads each file's 1024 chunk slots into two lookup sets and widens a total
 * bounding box. Step 2 grows an inner box outward from that box's centre until every side touches
 * a chunk that is missing a neighbour. The last call prints both boxes and a suggested value. The
 * fields step, processed and lastFive carry progress between calls, so update must keep being
 * called while it returns true.
 */
package velrifen.impl.processor.minitasks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.file.Path;
import java.util.BitSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.chunk.storage.RegionFile;

import velrifen.base.api.TextUtil;
import velrifen.impl.misc.FilePos;
import velrifen.impl.misc.TrackedRegionFile;

public class ScanSize extends BaseScanTask {
    /**
     * Has all 1024 bits set, so comparing a region's bit set with it tells whether every slot in
     * that region was reported present.
     */
    private static final BitSet FULL_SET = create();
    List<Path> filesToProcess = new ObjectArrayList<>();
    int step = 0;
    int processed = 0;
    int lastFive = 0;
    /**
     * Keys of regions whose slots are all present; their chunks are not added one by one to
     * generatedChunks, so hasChunk must check both sets.
     */
    LongSet fullRegionFiles = new LongOpenHashSet();
    LongSet generatedChunks = new LongOpenHashSet();
    /**
     * Layout is {minX, minZ, maxX, maxZ} in chunk coordinates; actualSize uses the same layout.
     */
    int[] totalSize = new int[4];
    int[] actualSize = new int[4];
    private boolean hasBounds = false;

    public ScanSize(int dimension, UUID source) {
        super(dimension, source);
    }

    @Override
    public void interrupt() {
    }

    @Override
    public boolean update(long startTime) {
        // Only gathers the paths and returns, so scanning begins on the next call.
        if(step == 0){
            filesToProcess.addAll(getRegionFiles());
            step = 1;
            return true;
        }
        if(step == 1){
            while (System.currentTimeMillis() - startTime < 50) {
                if (processed >= filesToProcess.size()) {
                    break;
                }
                processChunk(filesToProcess.get(processed++));

                // With 40 files, after 3 files this is (int)(0.075 * 100) = 7, which is 5 or more
                // above lastFive's 0, so a message is sent and lastFive becomes 7; the next
                // message comes at 12% or higher.
                int newProgress = (int) ((processed / (float) filesToProcess.size()) * 100);
                if (newProgress - lastFive >= 5) {
                    lastFive = newProgress;
                    sendMessage(TextUtil.applyTextStyle(TextUtil.translate(
                            "mini_task.chunk_pregen.age_scan.progress",
                            TextUtil.NUMBERS.format(newProgress)
                    ), TextFormatting.AQUA));
                }
            }
            if(processed == filesToProcess.size()){
                step = 2;
                // Seeds the inner box as a 3x3 square around the centre. For totalSize {-10, 4,
                // 20, 30}, centerX = -10 + 15 = 5 and centerZ = 4 + 13 = 17, giving actualSize {4,
                // 16, 6, 18}.
                int centerX = totalSize[0] + ((totalSize[2] - totalSize[0]) / 2);
                int centerZ = totalSize[1] + ((totalSize[3] - totalSize[1]) / 2);
                actualSize[0] = centerX - 1;
                actualSize[1] = centerZ - 1;
                actualSize[2] = centerX + 1;
                actualSize[3] = centerZ + 1;
            }
            return true;
        }
        if(step == 2){
            while (System.currentTimeMillis() - startTime < 50) {
                // A side is counted when any cell just outside it fails isUnfinished; every other
                // side moves out one step. The loop ends only after a single pass in which all
                // four sides fail. If the time budget runs out first, growth resumes on the next
                // call.
                int invalidCount = 0;
                for(int i = 0; i < 4; i++){
                    int width = getWidth(i);
                    boolean invalid = false;
                    for(int ii = 0; ii < width; ii++) {
                        if(isInvalid(i, ii)){
                            invalid = true;
                            break;
                        }
                    }
                    if(invalid){
                        invalidCount++;
                    }else{
                        grow(i);
                    }
                }
                if(invalidCount == 4){
                    step = 3;
                    break;
                }
            }
            return true;
        }
        sendForceMessage(TextUtil.translate("mini_task.chunk_pregen.size_scan.total_area"));
        sendForceMessage(TextUtil.applyTextStyle(from(totalSize),TextFormatting.GOLD));
        sendForceMessage(TextUtil.applyTextStyle(to(totalSize),TextFormatting.GOLD));
        sendForceMessage(TextUtil.translate("mini_task.chunk_pregen.size_scan.actual_area"));
        sendForceMessage(TextUtil.applyTextStyle(from(actualSize),TextFormatting.GOLD));
        sendForceMessage(TextUtil.applyTextStyle(to(actualSize),TextFormatting.GOLD));
        // Half of each inner side, minus 2. For an inner box {0, 0, 40, 30} this gives 18 and 13,
        // and the smaller value, 13, is reported.
        int minX = ((actualSize[2] - actualSize[0]) / 2) - 2;
        int minZ = ((actualSize[3] - actualSize[1]) / 2) - 2;
        sendForceMessage(TextUtil.translate(
                "mini_task.chunk_pregen.size_scan.suggestion",
                TextUtil.NUMBERS.format(Math.min(minX, minZ))
        ));
        // Returning false marks the task as finished after the report.
        return false;
    }

    /**
     * Multiplies chunk coordinates by 16 to get block coordinates; to() also adds 16, so the
     * printed end is the far edge of the last chunk.
     */
    private ITextComponent from(int[] array){
        return TextUtil.translate("mini_task.chunk_pregen.size_scan.from",TextUtil.NUMBERS.format(array[0] * 16), TextUtil.NUMBERS.format(array[1] * 16));
    }
    private ITextComponent to(int[] array){
        return TextUtil.translate("mini_task.chunk_pregen.size_scan.to",TextUtil.NUMBERS.format(array[2] * 16 + 16), TextUtil.NUMBERS.format(array[3] * 16 + 16));
    }

    @Override
    public boolean hasClientOverlay() {
        return false;
    }

    @Override
    public byte getClientDataId() {
        return 0;
    }

    @Override
    public void writeData(PacketBuffer buf) {

    }

    private void processChunk(Path regionFile) {
        ChunkPos pos = getRegionPosition(regionFile);
        // Files without a position are skipped and do not count toward either bounding box.
        if (pos == null) return;

        try {
            RegionFile file = new TrackedRegionFile(regionFile.toFile());
            BitSet set = new BitSet(1024);

            for (int i = 0; i < 1024; i++) {
                // Slot i maps to x = i % 32 and z = i / 32, so bit 33 is x 1, z 1.
                if (file.func_76709_c(i % 32, i / 32)) {
                    set.set(i);
                }
            }
            file.func_76708_c();
            if(FULL_SET.equals(set)){
                fullRegionFiles.add(FilePos.asLong(pos.field_77276_a, pos.field_77275_b));
                // Shifting left by 5 multiplies by 32, so a full region adds its whole 32x32 span
                // of chunks.
                addRegion(
                        pos.field_77276_a << 5,
                        pos.field_77275_b << 5,
                        (pos.field_77276_a << 5) + 31,
                        (pos.field_77275_b << 5) + 31
                );
            }else if(!set.isEmpty()){
                // Minimums start at 31 and maximums at 0, so the first set bit replaces them. The
                // set is known to be non-empty here.
                int minX = 31;
                int minZ = 31;
                int maxX = 0;
                int maxZ = 0;

                for (int i = 0; i < 1024; i++) {
                    if (set.get(i)) {
                        int x = i % 32;
                        int z = i / 32;
                        generatedChunks.add(ChunkPos.func_77272_a(
                                (pos.field_77276_a << 5) + x,
                                (pos.field_77275_b << 5) + z
                        ));
                        minX = Math.min(minX, x);
                        minZ = Math.min(minZ, z);
                        maxX = Math.max(maxX, x);
                        maxZ = Math.max(maxZ, z);
                    }
                }
                addRegion(
                        (pos.field_77276_a << 5) + minX,
                        (pos.field_77275_b << 5) + minZ,
                        (pos.field_77276_a << 5) + maxX,
                        (pos.field_77275_b << 5) + maxZ
                );
            }

        } catch (Exception e) {
            // A file that fails to read is logged and left out, so it adds no chunks and no
            // bounds.
            e.printStackTrace();
        }
    }

    private void addRegion(int minX, int minZ, int maxX, int maxZ){
        // The first region seeds the box directly. Taking min and max against the initial zeros
        // would wrongly pull the bounds toward the origin.
        if(!hasBounds){
            hasBounds = true;
            totalSize[0] = minX;
            totalSize[1] = minZ;
            totalSize[2] = maxX;
            totalSize[3] = maxZ;
            return;
        }
        totalSize[0] = Math.min(totalSize[0], minX);
        totalSize[1] = Math.min(totalSize[1], minZ);
        totalSize[2] = Math.max(totalSize[2], maxX);
        totalSize[3] = Math.max(totalSize[3], maxZ);
    }

    /**
     * Indices 0 and 2 give the x span (maxX - minX), and 1 and 3 give the z span.
     */
    private int getWidth(int index){
        int offset = index % 2;
        return actualSize[2 + offset] - actualSize[offset];
    }

    /**
     * Index 0 tests the row just above minZ, 1 the column just past maxX, 2 the row just past
     * maxZ, and 3 the column just before minX. Each walks pos from the box's min x or min z.
     */
    private boolean isInvalid(int index, int pos){
        switch (index){
            case 0:
                return isUnfinished(actualSize[0] + pos, actualSize[1] - 1);
            case 1:
                return isUnfinished(actualSize[2] + 1, actualSize[1] + pos);
            case 2:
                return isUnfinished(actualSize[0] + pos, actualSize[3] + 1);
            case 3:
                return isUnfinished(actualSize[0] - 1, actualSize[1] + pos);
        }
        return false;
    }

    // Moves the side that isInvalid checked for the same index
    private void grow(int index){
        switch (index){
            case 0:
                actualSize[1]--;
                return;
            case 1:
                actualSize[2]++;
                return;
            case 2:
                actualSize[3]++;
                return;
            case 3:
                actualSize[0]--;
        }
    }

    private boolean isUnfinished(int x, int z){
        // The loop runs only for ii = 1, so it checks just the four direct neighbours. A cell
        // counts as unfinished if any of them is missing.
        for(int ii = 1; ii < 2; ii++){
            if(!hasChunk(x + ii, z) ||
                    !hasChunk(x - ii, z) ||
                    !hasChunk(x, z + ii) ||
                    !hasChunk(x, z - ii)
            ) {
                return true;
            }
        }
        return false;
    }

    private boolean hasChunk(int x, int z){
        // x >> 5 and z >> 5 give the region that holds the chunk, so chunks in full regions are
        // found without per-chunk entries.
        if(fullRegionFiles.contains(ChunkPos.func_77272_a(x >> 5,z >> 5))){
            return true;
        }
        if(generatedChunks.contains(ChunkPos.func_77272_a(x,z))){
            return true;
        }
        return false;
    }

    static BitSet create() {
        BitSet set = new BitSet(1024);
        set.set(0, 1024);
        return set;
    }
}
