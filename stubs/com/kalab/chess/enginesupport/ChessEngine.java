// Stand-in for an engine offered by another app (engine-exchange library): its package and engine file name.
package com.kalab.chess.enginesupport;

import android.content.pm.PackageManager;

import java.io.File;

public class ChessEngine {

    private final PackageManager packageManager;
    private final String packageName;
    private final String fileName;

    ChessEngine(PackageManager packageManager, String packageName, String fileName) {
        this.packageManager = packageManager;
        this.packageName = packageName;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /** Makes the engine file in the providing app's native library folder executable. */
    public boolean makeExecutable() throws PackageManager.NameNotFoundException {
        String dir = packageManager.getApplicationInfo(packageName, 0).nativeLibraryDir;
        File file = new File(dir, fileName);
        return file.canExecute() || file.setExecutable(true, false);
    }

    public String getPackageName() {
        return packageName;
    }
}
