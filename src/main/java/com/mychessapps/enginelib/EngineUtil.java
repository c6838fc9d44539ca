package com.mychessapps.enginelib;

import android.content.Context;

import java.io.File;

/**
 * Where the engines live: the bundled engine is the native library libstockfish.so of the app.
 */
public class EngineUtil {
    private static final String STOCKFISH = "libstockfish.so";

    public static String getStockfishFileName() {
        return STOCKFISH;
    }

    public static File getBundledEngineFile(Context context) {
        return new File(context.getApplicationInfo().nativeLibraryDir, STOCKFISH);
    }

    /** The NNUE network file the engine is pointed at when NNUE is on. */
    public static File getEvalFile(Context context) {
        return new File(context.getFilesDir(), "nn.nnue");
    }

    /** Makes sure the bundled engine can be run. */
    public static void prepareEngine(Context context) {
        getBundledEngineFile(context).setExecutable(true);
    }

    /** The word after key in an engine line, e.g. " depth " in "info depth 20 nodes 5" gives "20"; null if absent. */
    public static String getToken(String line, String key) {
        int index = line.indexOf(key);
        if (index < 0) {
            return null;
        }
        String rest = line.substring(index + key.length()).trim();
        int end = rest.indexOf(' ');
        return end < 0 ? rest : rest.substring(0, end);
    }
}
