/*
 * Keeps up to MAX_LAYERS Layer slots addressed by index, and picks the first uploaded layer at or
 * above a starting slot, wrapping back to slot zero when none is found.
 */
package velrifen.client.map.texture;

import java.util.Arrays;

public class LayeredTexture {

    public static final int MAX_LAYERS = 5;

    Layer[] layers = new Layer[MAX_LAYERS];

    public LayeredTexture(){
    }

    /**
     * The index must be 0 to MAX_LAYERS-1 or the array access throws; any layer already in the
     * slot is replaced.
     */
    public void pushLayer(int index, Layer layer){
        this.layers[index] = layer;
    }

    public Layer removeLayer(int index){
        Layer result = this.layers[index];
        layers[index] = null;
        int count = 0;
        while(count < MAX_LAYERS && layers[count]==null){
            count++;
        }
        return result;
    }

    public void releaseLayers(){
        Arrays.fill(this.layers, null);
    }

    public void onUpload(int index){
        if(this.layers[index]!=null) this.layers[index].onUpload();
    }

    public boolean has(int index) {
        return this.layers[index]!=null;
    }

    public Layer layer(int index){
        return this.layers[index];
    }

    public int layersLeft(){
        int total = 0;
        for (int i = 0; i < this.layers.length; i++) {
            if(this.layers[i]!=null) total++;
        }
        return total;
    }

    /**
     * With an uploaded layer only in slot 1, bindLayer(3) scans slots 3 and 4, finds nothing,
     * retries from 0 and returns slot 1; a miss from 0 returns null.
     */
    public Layer bindLayer(int minLayer) {
        for (int i = minLayer, length = this.layers.length; i < length; i++) {
            if (this.layers[i] != null) {
                if (this.layers[i].isUploaded()) return this.layers[i];
            }
        }
        return minLayer > 0 ? bindLayer(0) : null;
    }

    /**
     * Runs the same search as bindLayer but only reports whether a match exists.
     */
    public boolean bindFirst(int minLayer) {
        for (int i = minLayer, length = this.layers.length; i < length; i++) {
            if (this.layers[i] != null) {
                if (this.layers[i].isUploaded()) return true;
            }
        }
        return minLayer > 0 ? bindFirst(0) : false;
    }
}
