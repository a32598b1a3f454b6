/*
 * Turns area descriptions into sets of chunk positions grouped by region. Each builder walks
 * candidate chunk coordinates, keeps those inside the shape and records them through create as
 * bits in a 1024-bit set keyed by region. The linked map keeps regions in the order they are first
 * touched. Progress grows once per candidate visited, kept or not. getCircleSize and
 * getEllipseSize count the chunks kept for the circle and the ellipse.
 */
package velrifen.common.generator;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.BitSet;

import net.minecraft.world.level.ChunkPos;

import velrifen.common.manager.IProcess;
import velrifen.common.utils.misc.PosMath;

public class ChunkShapeBuilder {
    public static Long2ObjectMap<BitSet> getSquareShape(int xPos,int zPos,int radius,IProcess.PrepareProgress progress){
        Long2ObjectMap<BitSet> result = new Long2ObjectLinkedOpenHashMap<>();
        // Half-open ranges, so radius r gives a 2r by 2r square around the centre; e.g. r=2 covers
        // -2..1 on both axes, 16 chunks.
        for(int x = -radius;x<radius;x++) {
            for(int z = -radius;z<radius;z++) {
            	create(x+xPos,z+zPos,result);
            	progress.growValue(1);
            }
        }

        return result;
    }
    public static Long2ObjectMap<BitSet> getSquareExspansionShape(int xPos,int zPos,int minRadius,int maxRadius,IProcess.PrepareProgress progress){
        Long2ObjectMap<BitSet> result = new Long2ObjectLinkedOpenHashMap<>();
        for(int x = -maxRadius;x<maxRadius;x++) {
            for(int z = -maxRadius;z<maxRadius;z++) {
            	progress.growValue(1);
                // The excluded inner square covers x and z in -minRadius..minRadius-1, the square of getSquareShape.
                if(x>=-minRadius&&x<minRadius&&z>=-minRadius&&z<minRadius){
                    continue;
                }
                create(x+xPos,z+zPos,result);
            }
        }
        return result;
    }
    public static Long2ObjectMap<BitSet> getCircleShape(int xPos,int zPos,int radius,IProcess.PrepareProgress progress){
        Long2ObjectMap<BitSet> result = new Long2ObjectLinkedOpenHashMap<>();
        for(int x = -radius;x<radius;x++) {
            for(int z = -radius;z<radius;z++) {
            	progress.growValue(1);
                // Kept when x²+z² < radius², measured from the centre.
                if(isNotInReach(x, z, radius)){
                    continue;
                }
                create(x+xPos,z+zPos,result);
            }
        }
        return result;
    }
    public static Long2ObjectMap<BitSet> getCircleExpansionShape(int xPos,int zPos,int minRadius,int maxRadius,IProcess.PrepareProgress progress){
        Long2ObjectMap<BitSet> result = new Long2ObjectLinkedOpenHashMap<>();
        for(int x = -maxRadius;x<maxRadius;x++) {
            for(int z = -maxRadius;z<maxRadius;z++) {
            	progress.growValue(1);
                // Kept when minRadius² <= x²+z² < maxRadius², a ring around the centre.
                if(isNotInRange(x, z, minRadius, maxRadius)){
                    continue;
                }
                create(x+xPos,z+zPos,result);
            }
        }
        return result;
    }
    public static Long2ObjectMap<BitSet> genSquareArea(int minX,int minZ,int maxX,int maxZ,IProcess.PrepareProgress progress){
        Long2ObjectMap<BitSet> result = new Long2ObjectLinkedOpenHashMap<>();
        // maxX and maxZ are exclusive.
        for(int x = minX;x<maxX;x++) {
            for(int z = minZ;z<maxZ;z++) {
            	create(x,z,result);
            	progress.growValue(1);
            }
        }

        return result;
    }
    public static Long2ObjectMap<BitSet> genCircleArea(int minX,int minZ,int maxX,int maxZ,IProcess.PrepareProgress progress){
        Long2ObjectMap<BitSet> result = new Long2ObjectLinkedOpenHashMap<>();
        // These are the box width and height; the loop visits offsets from the corner minX,minZ.
        int xRadius = maxX-minX;
        int zRadius = maxZ-minZ;
        for(int x = 0;x<xRadius;x++) {
            for(int z = 0;z<zRadius;z++) {
            	progress.growValue(1);
            	if(isNotInReachEllipse(x, z, xRadius, zRadius)){
                    continue;
                }
                create(x+minX,z+minZ,result);
            }
        }
        return result;
    }
    public static Long2ObjectMap<BitSet> genSpecific(LongCollection list, IProcess.PrepareProgress progress) {
		Long2ObjectMap<BitSet> result = new Long2ObjectLinkedOpenHashMap<>();
		LongIterator it = list.iterator();
		// Each long is a packed chunk position decoded with ChunkPos; a duplicate sets the same
		// bit again but still advances progress.
		long l = 0;
		while(it.hasNext()) {
			progress.growValue(1);
			l = it.nextLong();
			create(ChunkPos.getX(l),ChunkPos.getZ(l),result);
		}
		return result;
	}
    /**
     * The number of chunks getCircleShape yields for the radius, counted per column.
     */
    public static long getCircleSize(int radius) {
        long total = 0;
        for(int x = -radius;x<radius;x++) {
            // For radius 2: x=-2 gives rest 0 and is skipped; x=-1, 0 and 1 give rest 3, 4 and 3,
            // each with m=1, so 3+3+3 = 9, matching getCircleShape.
            long rest = (long)radius*radius - (long)x*x;
            if(rest <= 0) continue;
            // The largest |z| with z² < rest; such z are -m..m, which always fit in -radius..radius-1.
            long m = (long)Math.ceil(Math.sqrt(rest)) - 1;
            while(m*m >= rest) m--;
            while((m+1)*(m+1) < rest) m++;
            total += 2*m+1;
        }
        return total;
    }
    /**
     * The number of chunks genCircleArea yields for an area of the given width and height.
     */
    public static long getEllipseSize(int width, int height) {
        long total = 0;
        for(int x = 0;x<width;x++) {
            for(int z = 0;z<height;z++) {
                // Same test as genCircleArea, cell by cell.
                if(!isNotInReachEllipse(x, z, width, height)) total++;
            }
        }
        return total;
    }
    static void create(int x, int z, Long2ObjectMap<BitSet> map) {
    	// One bit set per region, created on first use; setting a bit that is already set changes
    	// nothing.
    	map.computeIfAbsent(PosMath.chunkToRegion(x,z),T->new BitSet(1024)).set(PosMath.chunkInRegion(x,z));
    }
    static boolean isNotInRange(int x,int y,int min,int max){
        long dist = (x*x+y*y);
        return dist>=(max*max)||dist<(min*min);
    }
    /**
     * Normalises both axes to the box around 0.5 and keeps points strictly inside the inscribed
     * ellipse; e.g. for a 4 by 4 box, cell 0,0 gives 0.25+0.25=0.5 and is outside, while cell 1,1
     * gives 0.0625+0.0625=0.125 and is inside.
     */
    static boolean isNotInReachEllipse(int x,int y,int w,int h){
        double rad1 = (((double) x )/w)-0.5d;
        double rad2 = ((((double)y)/h)-0.5d);
        return rad1*rad1+rad2*rad2>=0.25d;
    }
    static boolean isNotInReach(int x,int y,int rad){
        return x*x+y*y>=rad*rad;
    }

}
