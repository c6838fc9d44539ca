/*
 * Picks the folder for cached image files and creates it: a "branding" subfolder of the external
 * cache when storage is mounted, otherwise the internal cache. getFile maps each URL to a file in
 * that folder.
 */
package com.dorvinex.analysis.ui.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class BrandingFileStore {

    private File cacheDir;

    public BrandingFileStore(Context context) {
        // Find the dir to save cached images
        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            File sdDir = context.getExternalCacheDir();
            cacheDir = new File(sdDir, "branding");
        } else {
            cacheDir = context.getCacheDir();
        }

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public File getFile(String url) {
        // The file name is the URL's hashCode, for example "-1204" for a negative hash, so two
        // URLs with equal hashes share one file.
        String filename = String.valueOf(url.hashCode());
        return new File(cacheDir, filename);
    }
}
