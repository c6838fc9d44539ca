// Stand-in for the engine-exchange library's scanner: lists activities that answer ACTION and name their engine file in meta-data ENGINE_FILE.
package com.kalab.chess.enginesupport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ChessEngineResolver {

    /** Intent action an engine-providing app's activity declares in its intent filter. */
    public static final String ACTION = "com.kalab.chess.enginesupport.ENGINE_PROVIDER";
    /** Meta-data of that activity: the engine's file name in the app's native library folder. */
    public static final String ENGINE_FILE = "com.kalab.chess.enginesupport.ENGINE_FILE";

    private final PackageManager packageManager;

    public ChessEngineResolver(Context context) {
        packageManager = context.getPackageManager();
    }

    public List<ChessEngine> resolveEngines() {
        List<ChessEngine> items = new ArrayList<>();
        List<ResolveInfo> infos = packageManager.queryIntentActivities(new Intent(ACTION),
                PackageManager.GET_META_DATA);
        for (ResolveInfo info : infos) {
            ActivityInfo activity = info.activityInfo;
            Bundle metaData = activity != null ? activity.metaData : null;
            String fileName = metaData != null ? metaData.getString(ENGINE_FILE) : null;
            if (fileName != null) {
                items.add(new ChessEngine(packageManager, activity.packageName, fileName));
            }
        }
        return items;
    }
}
