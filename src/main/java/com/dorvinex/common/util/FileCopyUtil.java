/*
 * Copies one file's bytes into another through an 8 KB buffer.
 */
package com.dorvinex.common.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopyUtil {

    /** Copies source to dest, replacing dest; a failure is logged. */
    public static void copyFile(Context context, File dest, File source) {
        // FileOutputStream truncates dest on opening; both streams close when the try ends, even
        // after an error.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the file, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e("FileCopyUtil", "Could not copy " + source + ": " + e.getMessage());
        }
    }
}
