/*
 * Static helpers over the default SharedPreferences: they read and write the syzygy path under
 * "key_syzygy_path" (null when unset) and read the NNUE flag under "key_use_nnue" (false when
 * unset). makeExecutable only delegates to AppUtils.
 */
package com.dorvinex.analysis.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvinex.analysis.util.AppUtils;
import com.dorvinex.common.util.PrefsUtil;

import java.io.File;
import java.io.IOException;

@Deprecated
public class EngineSettings {

	public static void makeExecutable(File engineFile) throws IOException {
		AppUtils.makeFileExecutable(engineFile);
	}

	public static String getSyzygyPath(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("key_syzygy_path", null);
	}

	public static boolean isNnueEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("key_use_nnue", false);
	}

	/**
	 * The write is handed to PrefsUtil.apply.
	 */
	public static void setSyzygyPath(Context context, String path) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("key_syzygy_path", path);
		PrefsUtil.apply(editor);
	}
}
