/*
 * Shows remote images in ImageViews, checking a memory cache first, then a file cache, then the
 * network. displayImage records which URL each view wants and either sets a cached bitmap or
 * queues a PhotoLoadTask on a five-thread pool. The task loads and scales the bitmap, stores it in
 * memory and posts a PhotoDisplayTask that sets it on the handler's thread. viewUrls is shared by
 * all three steps: each step checks it, so a view rebound to another URL is never given an older
 * image.
 */
package com.dorvinex.analysis.ui.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    LruBitmapCache memoryCache = new LruBitmapCache();
    BrandingFileStore fileCache;
    /**
     * Holds the latest URL each view asked for. Weak keys let discarded views be collected, and
     * the map is synchronized because worker threads read it while displayImage writes it.
     */
    private final Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ExecutorService executor;
    /**
     * A Handler built with no Looper binds to the constructing thread's Looper, so the loader must
     * be created on the UI thread for PhotoDisplayTask to touch views there.
     */
    Handler handler = new Handler();

    public ImageLoader(Context context) {
        fileCache = new BrandingFileStore(context);
        // At most five images load at once; further tasks wait in the pool's queue.
        executor = Executors.newFixedThreadPool(5);
    }

    private class PhotoToLoad {
        public String url;
        public ImageView imageView;

        public PhotoToLoad(String u, ImageView i) {
            url = u;
            imageView = i;
        }
    }

    /**
     * Copies until end of stream. A read or write failure reaches the caller, whose output is then
     * partial.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 1024;
        byte[] bytes = new byte[buffer_size];
        for (; ; ) {
            // Read bytes from input stream
            int count = is.read(bytes, 0, buffer_size);
            if (count == -1)
                break;
            // Write bytes to output stream
            os.write(bytes, 0, count);
        }
    }

    /**
     * Decodes in two passes, reading only the bounds first, then sampling. A missing file returns
     * null silently, and an unreadable image returns null from decodeStream.
     */
    private Bitmap decodeFile(File f) {
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            // With inJustDecodeBounds set, b is null here; only o.outWidth and o.outHeight are
            // filled.
            Bitmap b = BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            // Find the correct scaledisplay size (about 70 pixel or similar)
            final int requiredSize = 70;
            int width_temp = o.outWidth, height_temp = o.outHeight;
            int scaledisplay = 1;
            // Halves while both halves stay at least 70. For 1000x800: 500x400, then 250x200, then
            // 125x100 give scale 8, and 62 < 70 stops the loop.
            while (true) {
                if (width_temp / 2 < requiredSize || height_temp / 2 < requiredSize)
                    // Breaks out of the loop when the size is the first below required
                    break;
                width_temp /= 2;
                height_temp /= 2;
                scaledisplay *= 2;
            }

            // Decode with inSampleSize
            if (scaledisplay >= 2) // Hence not scalig when 1 or 0, 2 displays hald size, 4 display quarter
                scaledisplay /= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scaledisplay;
            FileInputStream stream2 = new FileInputStream(f);
            b = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return b;
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A readable cached file is returned without any network call; otherwise the image is
     * downloaded into that same file and decoded from it.
     */
    private Bitmap downloadBitmap(String url) {
        final int CONNECTION_TIMEOUT = 30000;
        final int READ_TIMEOUT = 30000;
        File f = fileCache.getFile(url);
        // Find on the sd-card
        Bitmap b = decodeFile(f);
        if (b != null)
            return b;
        // Load from web
        try {
            URL imageUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setInstanceFollowRedirects(true);
            // Both streams close before the file is decoded. This catch also covers failures while
            // opening the connection's input stream.
            try (InputStream stream = connection.getInputStream(); OutputStream output = new FileOutputStream(f)) {
                copyStream(stream, output);
            } catch (IOException e) {
                // a body cut off on the way is not kept as the cached image
                f.delete();
                throw e;
            } finally {
                connection.disconnect();
            }
            // resized the image
            return decodeFile(f);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            if (throwable instanceof OutOfMemoryError)
                memoryCache.clear();
            return null;
        }
    }

    private void queuePhoto(String url, ImageView imageView) {
        PhotoToLoad p = new PhotoToLoad(url, imageView);
        executor.submit(new PhotoLoadTask(p));
    }

    /**
     * Call this on the UI thread. The URL is recorded before the lookup, so any older task for
     * this view sees a mismatch and skips it. The view is cleared while the load runs.
     */
    public void displayImage(String url, ImageView imageView) {
        viewUrls.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else {
            queuePhoto(url, imageView);
            imageView.setImageDrawable(null);
        }
    }

    /**
     * True means the view now wants another URL or is no longer in the map, so the task must leave
     * it alone.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad) {
        String s = viewUrls.get(photoToLoad.imageView);
        if (s == null || !s.equals(photoToLoad.url))
            return true;
        return false;
    }

    class PhotoLoadTask implements Runnable {
        PhotoToLoad photoToLoad;

        PhotoLoadTask(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            try {
                // Skips the download when the view was rebound before the task started.
                if (imageViewReused(photoToLoad))
                    return;
                Bitmap bmp = downloadBitmap(photoToLoad.url);
                // The bitmap is cached even if the view moved on, so a later display of this URL
                // finds it in memory.
                memoryCache.put(photoToLoad.url, bmp);
                // Checked again because the download may take up to the 30-second timeouts.
                if (imageViewReused(photoToLoad))
                    return;
                // Views may only change on the handler's thread, so the result is posted there
                // instead of set here.
                handler.post(new PhotoDisplayTask(bmp, photoToLoad));
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    // Used to display bitmap in the UI thread
    class PhotoDisplayTask implements Runnable {
        Bitmap bitmap;
        PhotoToLoad photoToLoad;

        public PhotoDisplayTask(Bitmap b, PhotoToLoad p) {
            bitmap = b;
            photoToLoad = p;
        }

        @Override
        public void run() {
            // The view can be rebound between the post and this run, so it is checked a third time
            // on the UI thread.
            if (imageViewReused(photoToLoad))
                return;
            if (bitmap != null)
                photoToLoad.imageView.setImageBitmap(bitmap);
            else
                photoToLoad.imageView.setImageDrawable(null);
        }
    }
}
