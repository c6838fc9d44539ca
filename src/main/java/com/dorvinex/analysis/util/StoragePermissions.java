/*
 * Reports whether the app currently holds the write external storage permission by comparing
 * ContextCompat's check against PERMISSION_GRANTED.
 */
package com.dorvinex.analysis.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class StoragePermissions {

    public static boolean hasStoragePermission(Context context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }
}
