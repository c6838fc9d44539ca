/*
 * Downloads, unpacks and registers a native analysis engine in the background, and checks a remote
 * JSON config to decide whether a new engine must be installed. onHandleIntent dispatches by
 * intent action either to installEngine or to checkServerConfig. Installing downloads a zip into
 * the files directory, extracts it and marks the result executable. It then records the engine in
 * the static lists held by AnalysisController and in the database, broadcasting status codes
 * locally along the way. The config check compares the server's Last-Modified time with one kept
 * in default shared preferences, downloads the config and compares its "v" numbers, and
 * parseEngineConfig installs the first listed engine.
 */
package com.dorvinex.analysis.engine;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorvinex.analysis.AnalysisController;
import com.dorvinex.analysis.EngineInfo;
import com.dorvinex.analysis.database.EngineDatabaseHelper;
import com.dorvinex.analysis.util.AppUtils;
import com.dorvinex.common.util.PrefsUtil;

import lib.net.http.HttpUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs each intent on one worker thread, so the network and file work here stays off
 * the main thread and queued requests run one after another.
 */
public class EngineInstallService extends IntentService {

    /**
     * Turned into a String with new String(...) wherever it is used; the same value is both the
     * action that requests an install and the action of every status broadcast from
     * broadcastStatus.
     */
    public final static char[] installAction = {
            'c', 'o', 'm', '.', 'p', 'e', 'r', 'e', 'i', 'r', 'a', '.', 'a', 'n', 'a', 'l', 'y', 's',
            'i', 's', '.', 'e', 'n', 'g', 'i', 'n', 'e', 'i', 'n', 's', 't', 'a', 'l', 'l'
    };
    /**
     * Intents with this action make onHandleIntent run checkServerConfig.
     */
    public final static char[] checkAction = {
    		'c', 'o', 'm', '.', 'p', 'e', 'r', 'e', 'i', 'r', 'a', '.', 'a', 'n', 'a', 'l', 'y', 's',
            'i', 's', '.', 'e', 'n', 'g', 'i', 'n', 'e', 'v', 'e', 'r', 'c', 'h', 'e', 'c', 'k'
    };
	/**
	 * Appended to AppUtils.baseUrl for both the config file URL and the engine archive URLs; the
	 * trailing slash lets the next segment follow directly.
	 */
	public final static char[] enginesPath = {'e', 'n', 'g', 'i', 'n', 'e', 's', '/'};
	public final static char[] configFileName = {'c', 'o', 'n', 'f', 'i', 'g', '.', 'j', 's', 'o', 'n'};
	/**
	 * Appended to the engine file name to form the archive name requested from the server.
	 */
	private final static char[] zipSuffix = { '.', 'z', 'i', 'p' };

    /**
     * IntentService needs a name for its worker thread, and the class's simple name is used.
     */
    public EngineInstallService() {
        super(EngineInstallService.class.getSimpleName());
    }

    /**
     * Reads the extras "ecft" (only logged), "ecf" (the installed config JSON) and "eef" (whether
     * an engine is already present). The config is downloaded only when the server's Last-Modified
     * is newer than the value stored under "i_e_cf_fmt".
     */
    private void checkServerConfig(final Intent intent) {
    	final long lastCheck = intent.getLongExtra("ecft", -1);
		final String currentConfig = intent.getStringExtra("ecf");
		AppUtils.logError("check engine server config, last time "+lastCheck+" existing "+currentConfig);
		final String configPath = new String(AppUtils.baseUrl) + new String(enginesPath) +
				new String(configFileName);
		boolean checkFile;
		// Starts true so the branch where no update is needed still lets the server time be saved;
		// only a failed parseEngineConfig makes it false.
		boolean applied = true;
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			final long lastModServer = HttpUtils.getLastModified(configPath);
			AppUtils.logError("lastmod server " + lastModServer);
			final long lastStoredFileTime = pref.getLong("i_e_cf_fmt", -1);
			// With nothing stored, the default -1 makes any server time of 0 or more count as
			// newer. For example, stored 1000 and server 2000 gives a download, while server 1000
			// does not.
			checkFile = lastModServer > lastStoredFileTime;
			AppUtils.logError("checkEngineVersion lastStoredFileTime "+lastStoredFileTime+" lastModServer "+lastModServer);
			if (checkFile) {
				try {
					final String downloadedConf = downloadConfig(configPath);
					// Returns true whenever either string is null, so a missing installed config
					// forces the update path if the download succeeded.
					boolean updateRequired = needsUpdate(currentConfig, downloadedConf);
					final long newConfigTime = System.currentTimeMillis();
					if (downloadedConf != null && updateRequired) {
						AppUtils.logError("parseEngineConfig "+downloadedConf);
						applied = parseEngineConfig(pref, downloadedConf, newConfigTime);
					} else {
						final boolean exists = intent.getBooleanExtra("eef", false);
						AppUtils.logError("checkEngineVersion exists "+exists);
                        // If nothing was installed and no engine exists, status 4 with an empty
                        // name tells listeners there is no engine.
                        if (!exists) {
                            broadcastStatus(4, "");
                        }
                        // A server time of 0 is not treated as a real check, so the check time is
                        // only recorded when a positive time came back.
                        if (lastModServer > 0) {
                            saveConfigTime(newConfigTime);
                        }
					}
					// The server time is stored only after success, so a failed install is retried
					// on the next check because the server time stays newer than the stored one.
					if (lastModServer > 0 && applied) {
						saveLastModified(lastModServer);
					}
				} catch (IOException e) {
                    AppUtils.logError("checkEngineVersion IOExeption "+e.getMessage());
				}
			} else {
				// An unchanged server file still counts as a completed check, so only the check
				// time is updated.
				saveConfigTime(System.currentTimeMillis());
				AppUtils.logError("checkEngineVersion server file not changed");
			}
		} catch (IOException e) {
			AppUtils.logError("checkEngineVersion IOException while getting lastmod "+e.getMessage());
		}
    }

    /**
     * Saves the URL's text after its last '/' into baseDir, overwriting any file of that name. For
     * example, ".../abi/name.zip" becomes baseDir/name.zip. Returns null on a malformed URL or an
     * I/O error.
     */
    public static File downloadFile(String fileUrl, File baseDir) {
        int index = fileUrl.lastIndexOf('/');
        String fileNameFromUrl = fileUrl.substring(index + 1);
        final String fileName = baseDir + File.separator + fileNameFromUrl;
        final File downloadedFile = new File(fileName);
        BufferedInputStream is = null;
        FileOutputStream fileOutStream = null;
        BufferedOutputStream outStream = null;
        try {
            // Only spaces are percent-encoded; all other characters are passed on as given.
            URL url = new URL(fileUrl.replaceAll(" ", "%20"));
            URLConnection urlConnection = url.openConnection();
            // These no-cache headers ask caches along the way for a fresh copy, so a changed
            // archive under the same URL is fetched again.
            urlConnection.addRequestProperty("Cache-Control", "no-cache,max-age=0");
            urlConnection.addRequestProperty("Pragma", "no-cache");
            is = new BufferedInputStream(urlConnection.getInputStream());
            fileOutStream = new FileOutputStream(downloadedFile);
            outStream = new BufferedOutputStream(fileOutStream, 1024);
            byte[] data = new byte[1024];
            int count;
            // read returns -1 only at end of stream, which ends the loop; a 0 count writes
            // nothing.
            while ((count = is.read(data, 0, 1024)) >= 0) {
                outStream.write(data, 0, count);
            }
            outStream.flush();
            return downloadedFile;
        } catch (MalformedURLException e) {
            AppUtils.logError("MalformedURL " + e.getMessage());
        } catch (IOException e) {
            AppUtils.logError("IOException " + e.getMessage());
        } finally {
            // Runs whether the copy succeeded or failed, releasing the network and file streams.
            try {
                if (is != null) {
                    is.close();
                }
                if (fileOutStream != null) {
                    fileOutStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Extracts every accepted entry into outputDirectory and returns the File of the last accepted
     * entry, which installEngine takes as the engine binary. Returns null if nothing was accepted
     * or if an I/O error occurs.
     */
    private static File unzipFile(String outputDirectory, String zipFilePath) {
        File outputDir = new File(outputDirectory);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        byte[] buffer = new byte[2048];
        File unzippedFile = null;
        try (FileInputStream fileInputStream = new FileInputStream(zipFilePath);
             ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
            FileOutputStream fileOutputStream;
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                String fileName = zipEntry.getName();
                // Drops a leading top-level folder, so "pack/engine" is written as "engine". Names
                // without a slash, or starting with one (sepPos 0), are kept as they are.
                int sepPos = fileName.indexOf("/");
                if (sepPos > 0) {
                    fileName = fileName.substring(sepPos + 1);
                }
                final File entryFile = new File(outputDirectory + File.separator + fileName);
                // An entry whose name resolves outside outputDir, for example through "../", is
                // skipped and does not become the returned file.
                if (!isInsideDirectory(outputDir, entryFile)) {
                    AppUtils.logError("unzipFile skipping entry outside output directory " + zipEntry.getName());
                    zipEntry = zipInputStream.getNextEntry();
                    continue;
                }
                unzippedFile = entryFile;
                // Removes whatever sits at the target path before the entry's data is written.
                if (unzippedFile.exists()) {
                    unzippedFile.delete();
                }
                if (!zipEntry.isDirectory()) {
                    fileOutputStream = new FileOutputStream(unzippedFile);
                    try {
                        int len;
                        // ZipInputStream's read stops at the end of the current entry, so only
                        // this entry's bytes are copied.
                        while ((len = zipInputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                    } finally {
                        // Closed even if a write throws, before the exception reaches the outer
                        // catch.
                        fileOutputStream.close();
                    }
                } else {
                    File entryDir = new File(unzippedFile.getAbsolutePath());
                    if (!entryDir.exists()) {
                        entryDir.mkdirs();
                    }
                }
                zipEntry = zipInputStream.getNextEntry();
            }
        } catch (IOException e) {
            AppUtils.logError("unzipFile ioexception "+e.getMessage());
            // a file cut off by the failure is no engine
            unzippedFile = null;
        }
        return unzippedFile;
    }

    /**
     * Canonical paths resolve ".." and symbolic links. Appending the separator stops a sibling
     * such as ".../files2" from matching a base of ".../files". An IOException here is caught by
     * unzipFile and ends extraction.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        final String basePath = baseDir.getCanonicalPath();
        final String targetPath = file.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Returns the config body as a string, sending the app's user-agent prefix; I/O failures
     * propagate to checkServerConfig.
     */
    protected String downloadConfig(final String configPath) throws IOException {
        return HttpUtils.getContent(configPath, AppUtils.getUserAgentPrefix());
    }

    /**
     * The archive URL is baseUrl + "engines/" + identifier + "/" + ABI + "/" + file name + ".zip".
     * On success it broadcasts status 1, 2 and then 3. Any failure ends with one status 4, and
     * true is returned only after the file is made executable and saved.
     */
    protected boolean installEngine(final String engineIdentifier, final String displayname,
                                    final String engineFileName, final int enginePos, final boolean removePreference) {
        final String cpuArch = AppUtils.getAbi();
        AppUtils.logError("installEngine, engineIdentifier "+engineIdentifier+" displayname "+displayname+" enginePos "+enginePos+
                " engineFileName "+engineFileName+" cpu "+cpuArch);
        boolean installed = false;
        broadcastStatus(1, displayname);
        final File engineZip = downloadFile(new String(AppUtils.baseUrl) +new String(enginesPath)+
                engineIdentifier+File.separator+cpuArch+File.separator+
                engineFileName+new String(zipSuffix), getFilesDir());
        if (engineZip != null) {
            broadcastStatus(2, displayname);
            // Extracts into the same files directory the archive was downloaded to.
            final File engineFile = unzipFile(getFilesDir().getAbsolutePath(), engineZip.getAbsolutePath());
            if (engineFile != null) {
                try {
                    // The extracted binary needs execute permission before it can be launched; an
                    // IOException here leaves installed false.
                    EngineSettings.makeExecutable(engineFile);
                    saveEngineInfo(displayname, engineFileName, engineFile.getAbsolutePath(), enginePos);
                    broadcastStatus(3, displayname);
                    installed = true;
                    AppUtils.logError("ENGINE_INSTALL_STATUS_INSTALLED");
                    // The flag comes from the intent's "6beu" extra, and the preference of that
                    // name is removed only after a successful install.
                    if (removePreference) {
                        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor edit = pref.edit();
                        edit.remove("6beu");
                        PrefsUtil.apply(edit);
                    }
                } catch (IOException e) {
                    AppUtils.logError("installEngine IOException "+e.getMessage());
                }
            }
            // The archive is deleted whether or not extraction worked, so only extracted files
            // stay in the files directory.
            engineZip.delete();
        }
        if (!installed) {
            broadcastStatus(4, displayname);
            AppUtils.logError("ENGINE_INSTALL_STATUS_FAILED");
        }
        return installed;
    }

    /**
     * Compares the integer "v" of both configs: current 3 and downloaded 3 gives false, while
     * downloaded 4 gives true. Null input, invalid JSON or a missing "v" leaves the result true.
     */
    protected boolean needsUpdate(final String currentConfig, final String downloadedConf) {
        boolean updateRequired;
        updateRequired = true;
        if (downloadedConf != null && currentConfig != null) {
            try {
                JSONObject downloadedObj = new JSONObject(downloadedConf);
                JSONObject currentObj = new JSONObject(currentConfig);
                updateRequired = downloadedObj.getInt("v") !=
                        currentObj.getInt("v");
            } catch (JSONException je) {
            }
        }
        return updateRequired;
    }

    /**
     * Installs only the first entry of "e", at position 0 and without removing the preference. Its
     * file name comes from "p" on Jelly Bean or later and from "np" before that. The config, time
     * and file name are stored only after the install succeeds. A failed install or a JSON error
     * returns false, and an empty array returns true with nothing stored.
     */
    protected boolean parseEngineConfig(final SharedPreferences pref, final String downloadedConf, final long newConfigTime) {
        JSONObject downloadedObj = null;
        try {
            downloadedObj = new JSONObject(downloadedConf);
            final JSONArray engines = downloadedObj.getJSONArray("e");
            if (engines != null && engines.length() > 0) {
                JSONObject engine = engines.getJSONObject(0);
                final String engineIdentifier = engine.getString("i");
                final String displayname = engine.getString("n");
                final String engineFileName;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    engineFileName = engine.getString("p");
                } else {
                    engineFileName = engine.getString("np");
                }
                if (!installEngine(engineIdentifier, displayname, engineFileName, 0, false)) {
                    return false;
                }
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("i_e_cf", downloadedConf);
                edit.putLong("i_e_cf_t", newConfigTime);
                edit.putString("e0nm", engineFileName);
                PrefsUtil.apply(edit);
            }
        } catch (JSONException je) {
            broadcastStatus(4, "");
            return false;
        }
        return true;
    }

    /**
     * Loads the engine list from the database into the static AnalysisController.engineInfos on
     * first use, which other code reads too. A non-negative position updates that entry and must
     * lie within the list. A negative one appends a new EngineInfo built from filePath. The whole
     * list is then written back to the database.
     */
    public void saveEngineInfo(final String engineDisplayName, final String engineFileName, final String filePath, final int enginePosition) {
        if (AnalysisController.engineInfos == null) {
            EngineDatabaseHelper dbHelper = new EngineDatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            AnalysisController.engineInfos = EngineDatabaseHelper.loadEngines(db);
            dbHelper.close();
            if (db != null) {
                db.close();
            }
        }
        List<EngineInfo> engines = AnalysisController.engineInfos;
        EngineInfo engine;
        if (enginePosition >= 0) {
            engine = engines.get(enginePosition);
            engine.isDownloaded = 1;
            engine.engineDisplayName = engineDisplayName;
            engine.engineFileName = engineFileName;
        } else {
            engine = new EngineInfo(engineDisplayName, filePath, 1, 1, 1);
            engines.add(engine);
        }
        if (enginePosition >= 0) {
            AnalysisController.engineInfos.set(enginePosition, engine);
        }
        List<Integer> positions = AnalysisController.activeEngineIndexes;
        // Entry n of activeEngineIndexes pairs with AnalysisController.engines[n]. Each running
        // controller showing this position gets the new name and binary path.
        for (int n = 0; n < positions.size(); n++) {
            final int activeEnginePos = positions.get(n);
            if (activeEnginePos == enginePosition) {
                EngineController controller = AnalysisController.engines[n];
                controller.engineName = engineDisplayName;
                controller.engineFile = new File(filePath);
            }
        }
        EngineDatabaseHelper dbHelper = new EngineDatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        EngineDatabaseHelper.saveEngines(engines, db);
        AppUtils.logError("saved to DB "+engines);
    }

    /**
     * Writes "i_e_cf_t", the time of the last completed config check, which parseEngineConfig also
     * sets when it stores a new config.
     */
    protected void saveConfigTime(final long time) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong("i_e_cf_t", time);
        PrefsUtil.apply(edit);
    }

    /**
     * Writes "i_e_cf_fmt", the server Last-Modified time that checkServerConfig compares against.
     */
    protected void saveLastModified(final long time) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong("i_e_cf_fmt", time);
        PrefsUtil.apply(edit);
    }

    // Status values: 1 downloading, 2 unzipping, 3 installed, 4 failed
    public void broadcastStatus(final int status, final String displayname) {
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it, with the status code and engine name as extras.
        final Intent intent = new Intent(new String(EngineInstallService.installAction));
        intent.putExtra("status", status);
        intent.putExtra("displayname", displayname);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any action other than the two below is ignored. A missing "enginepos" becomes -1, which
        // makes saveEngineInfo append a new entry, and a missing "6beu" becomes false.
        String action = intent.getAction();
        AppUtils.logError("EIS oHI intent "+action);
        if (new String(installAction).equals(action)) {
            installEngine(intent.getStringExtra("engineid"), intent.getStringExtra("displayname"),
                    intent.getStringExtra("filename"), intent.getIntExtra("enginepos", -1), intent.getBooleanExtra("6beu",false));
        } else if (new String(checkAction).equals(action)) {
            checkServerConfig(intent);
        }
    }
}
