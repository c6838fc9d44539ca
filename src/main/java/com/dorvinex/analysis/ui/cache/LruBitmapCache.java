/*
 * Holds bitmaps by key in memory, keeping the total of their pixel bytes under a limit by evicting
 * the least recently used entries first. currentSize holds the sum of sizeOf over all entries, and
 * put, trimToSize and clear keep it in step with the map.
 */
package com.dorvinex.analysis.ui.cache;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruBitmapCache {

    /**
     * Access order set to true makes iteration run from the least recently accessed entry to the
     * most recent, which trimToSize relies on.
     */
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    private long currentSize = 0;
    private long sizeLimit = 1000000;

    public LruBitmapCache() {
        // Replaces the default limit with a quarter of the max heap, for example 64 MB on a 256 MB
        // heap.
        setSizeLimit(Runtime.getRuntime().maxMemory() / 4);
    }

    private void trimToSize() {
        // Removes entries from the head (oldest access) and stops as soon as the total fits the
        // limit.
        if (currentSize <= sizeLimit)
            return;
        Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, Bitmap> entry = iter.next();
            currentSize -= sizeOf(entry.getValue());
            iter.remove();
            if (currentSize <= sizeLimit)
                break;
        }
    }

    public synchronized void clear() {
        try {
            cache.clear();
            currentSize = 0;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * In an access-ordered map, get counts as use and moves the entry to the tail, protecting it
     * from the next trim.
     */
    public synchronized Bitmap get(String id) {
        try {
            if (!cache.containsKey(id))
                return null;
            return cache.get(id);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    long sizeOf(Bitmap b) {
        if (b == null)
            return 0;
        // Bytes per row times rows; a null bitmap counts as 0.
        return b.getRowBytes() * b.getHeight();
    }

    public synchronized void put(String id, Bitmap bitmap) {
        try {
            // Replacing a key first subtracts the old bitmap's size, so currentSize stays equal to
            // the sum.
            if (cache.containsKey(id))
                currentSize -= sizeOf(cache.get(id));
            cache.put(id, bitmap);
            currentSize += sizeOf(bitmap);
            trimToSize();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public void setSizeLimit(long sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

}
