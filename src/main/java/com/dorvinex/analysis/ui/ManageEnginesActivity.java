/*
 * Lists the chess engines known to the analysis module as checkable rows. Tapping a row toggles
 * the engine's active flag, and a long press opens a contextual bar with a delete action. Engine
 * records come from the shared AnalysisController.engineInfos list, which is loaded from the
 * database on first use and saved back in onPause. The engines and engineNames lists run in
 * parallel and must stay index-aligned, because the adapter shows engineNames while list positions
 * index into engines. On creation a background scan installs engines exposed by other installed
 * apps, and the menu lets the user pick an engine file that EngineFileInstallTask copies into
 * private storage and names by starting it.
 */
package com.dorvinex.analysis.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.base.res.R;
import app.base.util.BrowserUtils;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.dorvinex.analysis.AnalysisController;
import com.dorvinex.analysis.EngineInfo;
import com.dorvinex.analysis.MyApplication;
import com.dorvinex.analysis.database.EngineDatabaseHelper;
import com.dorvinex.analysis.engine.EngineInstallService;
import com.dorvinex.analysis.engine.UciEngine;
import com.dorvinex.analysis.util.AppUtils;
import com.dorvinex.analysis.util.StoragePermissions;
import com.dorvinex.common.ui.CommonActivity;
import com.dorvinex.common.ui.EngineActionListener;
import com.dorvinex.common.ui.ErrorDialogFragment;
import com.dorvinex.common.ui.FileBrowserActivity;
import com.dorvinex.common.util.FileCopyUtil;
import com.dorvinex.common.util.PermissionRequester;
import com.dorvinex.common.util.PrefsUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * This activity is responsible for defining a menu with an option to install new engines.
 */
public class ManageEnginesActivity extends CommonActivity implements EngineActionListener {
    /**
     * Dialog id handled in onCreateDialog for the paid-feature install prompt; both buttons of
     * that prompt remove it again.
     */
    final private static int DIALOG_BUY = 1;
    /**
     * Dialog id shown when the engine scan returns status 5, meaning external engines were found
     * on the full edition and the one-time prompt has not been shown yet.
     */
    private static final int DIALOG_BUY_OPEN_EXCH_ENGINE = 2;
    private ListView engineList;
    /**
     * The same list object as AnalysisController.engineInfos, so adds, deletes and flag toggles
     * here change the shared list directly.
     */
    private List<EngineInfo> engines;
    private ProgressDialog progressDialog;
    private EngineNameAdapter adapter;
    /**
     * Display names that back the adapter; each index must match the record at the same index in
     * engines, because row positions from the list view are used on both lists.
     */
    List<String> engineNames = new ArrayList<String>();
    private EngineInstallReceiver installReceiver;
    /**
     * Passed on to the settings screen when engine options are opened; null when the launching
     * intent has no such extra.
     */
    private String engineHash;
    /**
     * Row index chosen by the last long press; -1 means no row, and it is reset to -1 whenever the
     * contextual bar ends.
     */
    protected int selectedPosition;
    private SharedPreferences preferences;
    /**
     * Indicates whether the context menu has already been set.
     */
    protected ActionMode actionMode;
    /**
     * Stores values of original text colors.
     */
    protected ColorStateList originalTextColors;
    /**
     * Progress toast driven by EngineInstallReceiver; it is created at the end of onCreate, so it
     * exists before onStart registers the receiver.
     */
    private SuperActivityToast installToast;
    /**
     * Engine process that readEngineName starts to learn an engine's name; onPause shuts it down
     * if one was started.
     */
    private UciEngine installer;
    // waited on while an engine is started to read its name
    public static Object installLock = new Object();

    /**
     * This class is used as a listener for actions on the context menu.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(final ActionMode mode, final android.view.Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_contextual_manage_engines, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode,
                final android.view.Menu menu) {
            // nothing to do here
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode,
                final android.view.MenuItem item) {
            // Delete removes the same index from both parallel lists so names and records stay
            // aligned, and the removal reaches the shared controller list because engines is that
            // list.
            if (item.getItemId() == R.id.menu_context_delete) {
                if (selectedPosition > -1) {
                    engineNames.remove(selectedPosition);
                    engines.remove(selectedPosition);
                    adapter.notifyDataSetChanged();
                }
            }
            // Finishing the mode runs onDestroyActionMode, which resets the selection and rebuilds
            // the rows.
            mode.finish();
            return false;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            // Clearing the selection stops restoreItemTextColor from recolouring a row after the
            // bar is gone.
            selectedPosition = -1;

            actionMode = null;
            // A fresh adapter redraws every row and so drops the blue text set on long press;
            // refreshCheckedItems then reapplies check marks from each engine's isActive, because
            // a deletion shifts the positions of later rows.
            setupAdapter();
            refreshCheckedItems();

            adapter.notifyDataSetChanged();
        }

    };

    /**
     * Shows the explanatory error dialog used from Android 10 on, where picking an engine file is
     * not offered; its buttons report requestCode back to the listener's click callbacks.
     */
    public static void showEngineError(EngineActionListener engineActionListener,
            AppCompatActivity activity, int requestCode) {
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(engineActionListener,
                R.string.engine_install_error,
                activity.getString(R.string.msg_engine_error_android_10_security),
                R.string.btn_read_more, R.string.close, requestCode);
        dialog.show(activity.getSupportFragmentManager(), "dlgengineerror");
    }

    /**
     * Closing the error dialog needs no further action.
     */
    @Override
    public void onDialogNegativeClick(int requestCode) {

    }

    @Override
    public void onDialogPositiveClick(int requestCode) {
        // Request code 4 is the one onOptionsItemSelected passes for the Android 10 error, so only
        // that dialog's read-more button opens the help page in a browser.
        if (requestCode == 4) {
            BrowserUtils.openUrl(this,
                    "https://docs.example/2020/11/android-10-security-and-installing-new-engine-files.html");
        }
    }

    /**
     * Receives install progress broadcasts through the local broadcast manager; it is registered
     * in onStart and removed either by itself on completion or in onStop.
     */
    private class EngineInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Status 1 shows the toast as downloading, 2 switches its text to installing, and
                // 3 fills the progress bar to 100, shows the engine name and sets a 2000 ms
                // duration; any other value, including the default 0 when the extra is missing, is
                // ignored.
                int status = intent.getIntExtra("status", 0);
                String name = intent.getStringExtra("displayname");
                if (status == 3) {
                    installToast.setText(getString(R.string.msg_engine_installed, name));
                    installToast.setIndeterminate(false);
                    installToast.setProgressIndeterminate(false);
                    installToast.setProgress(100);
                    installToast.setDuration(2000);

                    // After the final status the receiver removes itself; the later call from
                    // onStop then does nothing, because installReceiver is already null.
                    unregisterInstallReceiver();

                } else if (status == 2) {
                    installToast.setText(getString(R.string.msg_engine_installing));
                } else if (status == 1) {
                    installToast.setText(getString(R.string.msg_engine_downloading));
                    // Only the downloading status shows the toast; the later statuses change its
                    // text and progress.
                    installToast.show();
                }
            }
        }
    }

    /**
     * Starts the file picker with request code 1, which onActivityResult matches, opening in the
     * folder of the last chosen engine stored under last_engine_path, or an empty path the first
     * time.
     */
    private void openFileBrowser() {
        Intent fileExploreIntent = new Intent(this, FileBrowserActivity.class);
        fileExploreIntent.putExtra("dontallownewfile", true);
        fileExploreIntent.putExtra("LAST_FILE_PATH",
                preferences.getString("last_engine_path", ""));
        fileExploreIntent.putExtra("extra_dark_theme", darkTheme);
        startActivityForResult(fileExploreIntent, 1);
        overridePendingTransition(R.anim.right_slide_in, R.anim.fade_out);
    }

    /**
     * Whenever the user clicks on the [menu] button while the screen is displaying this initial
     * activity, the system will call this callback method.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The items of this menu are handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_engine, menu);
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setCurrentScreen(this, "ManageEnginesActivity", ManageEnginesActivity.class);
        AppUtils.logError("MEA oC");

        setContentView(R.layout.manage_engines);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        engineList = findViewById(R.id.lstManageEngines);

        engineHash = getIntent().getStringExtra("key_engine_hash");

        // The engine list is read from the database only when no screen has loaded it yet;
        // otherwise the in-memory list is reused together with any unsaved changes.
        if (AnalysisController.engineInfos == null) {

            // open a db connection
            EngineDatabaseHelper dbHelper = new EngineDatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            AnalysisController.engineInfos = EngineDatabaseHelper.loadEngines(db);

            dbHelper.close();
            if (db != null)
                db.close();
        }

        engines = AnalysisController.engineInfos;

        // Names are added in the same order as the engines so that positions line up.
        for (int i = 0; i < engines.size(); i++) {
            EngineInfo engine = engines.get(i);
            engineNames.add(engine.engineDisplayName);
        }

        setupAdapter();

        // Multiple-choice mode gives each row a check mark, which shows the engine's isActive
        // flag.
        engineList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        engineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                    final long id) {

                // A plain tap while the contextual bar is open closes the bar and restores the
                // long-pressed row's colour before the tap toggles anything.
                if (actionMode != null) {
                    actionMode.finish();
                    restoreItemTextColor(view);
                }

                EngineInfo ei = engines.get(position);

                int currentFlagValue = ei.isActive;
                // Flips the active flag between 1 and 0; for example, an engine with isActive 0
                // becomes 1. The list view flips its own check mark on the same click, so the mark
                // and the flag stay in step because refreshCheckedItems seeded the marks from
                // these flags.
                ei.isActive = currentFlagValue == 1 ? 0 : 1;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Warns when an engine whose file name contains "critter" is switched on
                    // (previous value 0) on Lollipop or newer; the engine is activated anyway.
                    if (ei.engineFileName.contains("critter") && currentFlagValue == 0) {
                        Toast.makeText(ManageEnginesActivity.this,
                                R.string.critter_lollipop_error,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        engineList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The position is recorded even when the bar is already open, so a second long
                // press moves the delete target to the new row.
                selectedPosition = position;

                if (actionMode != null) {
                    return true;
                }

                actionMode = startSupportActionMode(actionModeCallback);

                if (view instanceof CheckedTextView) {
                    CheckedTextView textView = (CheckedTextView) view;
                    // Saves the row's colours so restoreItemTextColor can put them back; the
                    // highlight is also cleared when onDestroyActionMode rebuilds the adapter.
                    originalTextColors = textView.getTextColors();
                    textView.setTextColor(Color.BLUE);
                }
                return true;
            }

        });

        refreshCheckedItems();
        // The spinner is shown by each install task's onPreExecute and dismissed in its
        // onPostExecute, so it must exist before the scan task starts below.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.install_please_wait));

        // Scans for engines provided by other installed apps on a pool thread each time the screen
        // is created.
        new EngineScanTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        installToast = new SuperActivityToast(this, SuperToast.Type.PROGRESS_HORIZONTAL);
        ((FrameLayout.LayoutParams) installToast.getView().getLayoutParams()).gravity = Gravity.CENTER;

    }

    /**
     * Builds and shows a dialog with the given message. Its positive button opens the store
     * listing with request code 2, or shows a toast when no app can handle the link, and both
     * buttons remove the DIALOG_BUY dialog.
     */
    private AlertDialog showProDialog(int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(message))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        removeDialog(DIALOG_BUY);
                    }
                })
                .setPositiveButton(getString(R.string.btn_more_details),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW,
                                        AppUtils.getMarketUri("com.example.analysis.paid"));
                                if (intent.resolveActivity(getPackageManager()) != null)
                                    startActivityForResult(intent, 2);
                                else
                                    Toast.makeText(ManageEnginesActivity.this,
                                            R.string.app_not_found,
                                            Toast.LENGTH_LONG).show();

                                removeDialog(DIALOG_BUY);
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Called when a dialog is about to be displayed.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        if (id == DIALOG_BUY) {
            AlertDialog alert = showProDialog(R.string.paid_feature_install_engine);

            // Makes any links inside the message text clickable.
            try {
                ((TextView) alert.findViewById(android.R.id.message))
                        .setMovementMethod(LinkMovementMethod.getInstance());
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            dialog = alert;

            // Records an analytics event each time this prompt is created.
            AppUtils.trackEvent("ManageEngines", "ProOnly", "install",
                    (MyApplication) getApplication(), null);

        } else if (id == DIALOG_BUY_OPEN_EXCH_ENGINE) {
            dialog = showProDialog(R.string.msg_pro_dialog_open_exch_engine);
        }

        return dialog;
    }

    /**
     * Sets each row's check mark from its engine's isActive, where 1 means checked; it runs after
     * any change that rebuilds or shifts the rows.
     */
    private void refreshCheckedItems() {
        for (int i = 0; i < engines.size(); i++) {
            EngineInfo engine = engines.get(i);
            if (engine.isActive == 1) {
                engineList.setItemChecked(i, true);
            } else {
                engineList.setItemChecked(i, false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (R.id.menu_install_engine == item.getItemId()) {

            // Before Android 10 the user picks a file from storage, after storage permission is
            // asked for if needed with request code 1, which onRequestPermissionsResult handles;
            // from Android 10 on, the explanatory error dialog is shown instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (StoragePermissions.hasStoragePermission(this)) {
                    openFileBrowser();
                } else {
                    PermissionRequester.requestStoragePermission(this, 1);
                }
            } else {
                showEngineError(this, this, 4);
            }

        } else if (R.id.menu_engine_options == item.getItemId()) {
            // Opens the settings screen directly at engine options, passing along the engine hash
            // when this screen received one.
            Intent settingsActivity = new Intent(this, SettingsActivity.class);
            settingsActivity.putExtra("key_launch_engine_options", true);
            if (engineHash != null)
                settingsActivity.putExtra("key_engine_hash", engineHash);
            this.startActivity(settingsActivity);
            applySlideInTransition();
        }
        return super.onOptionsItemSelected(item);

    }

    private void applySlideInTransition() {
        overridePendingTransition(R.anim.right_slide_in, R.anim.fade_out);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Register to receive engine install status broadcasts.
        IntentFilter filter = new IntentFilter(new String(EngineInstallService.installAction));
        installReceiver = new EngineInstallReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(installReceiver, filter);

    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterInstallReceiver();
    }

    /**
     * The null check makes a second call, such as onStop after the receiver already removed
     * itself, do nothing.
     */
    public void unregisterInstallReceiver() {
        if (installReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(installReceiver);
            installReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressDialog = null;
    }

    private void restoreItemTextColor(View view) {
        // Recolours only when a long press selected a row and the view is a checkable text row;
        // nothing changes if no colours were saved.
        if (selectedPosition > -1 && view instanceof CheckedTextView) {
            CheckedTextView textView = (CheckedTextView) view;

            if (originalTextColors != null)
                textView.setTextColor(originalTextColors);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.right_slide_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the possibly edited list back to the shared controller field before saving, so
        // other screens see the same records.
        AnalysisController.engineInfos = engines;

        // save all to db
        EngineDatabaseHelper dbHelper = new EngineDatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Stores every engine, including toggled flags and deletions, each time the screen pauses.
        EngineDatabaseHelper.saveEnginesInBackground(engines, this.getApplicationContext(), db);

        // Stops any engine process started to read a name, so it does not keep running after the
        // screen leaves.
        if (installer != null)
            installer.shutdown();
    }

    /**
     * Each call builds a new adapter over the same engineNames list, so items added to that list
     * later appear after notifyDataSetChanged.
     */
    private void setupAdapter() {
        adapter = new EngineNameAdapter(ManageEnginesActivity.this,
                android.R.layout.simple_list_item_multiple_choice,
                engineNames);
        engineList.setAdapter(adapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; a grant for request code 1 continues to the file
        // picker that needed the permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1) {
                openFileBrowser();
            }
        }
    }

    /**
     * Runs scanAndInstallEngines off the UI thread and maps its status code to a dialog or toast;
     * it holds the activity directly for the spinner, toasts and the adapter.
     */
    public static class EngineScanTask extends AsyncTask<String, Integer, Integer> {
        private final ManageEnginesActivity activity;

        public EngineScanTask(ManageEnginesActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Integer doInBackground(String... params) {
            int installStatus = 0;
            try {
                installStatus = activity.scanAndInstallEngines();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A package that cannot be found while it is being looked up maps to status 2,
                // which shows the same failure toast as an engine that reports no name.
                installStatus = 2;
            }
            return installStatus;

        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }

            // Status 2 means failure, 3 already exists, 5 the paid-feature prompt and 1 success
            // with a list refresh; status 4, meaning nothing new was installed, shows nothing.
            if (result == 2) {
                Toast.makeText(activity, R.string.could_not_install_engine,
                        Toast.LENGTH_LONG).show();

            } else if (result == 3) {
                Toast.makeText(activity, R.string.engine_error_already_exists,
                        Toast.LENGTH_LONG).show();
            } else if (result == 5) {
                activity.showDialog(DIALOG_BUY_OPEN_EXCH_ENGINE);
            } else if (result == 1) {
                Toast.makeText(activity, R.string.engine_successfully_installed,
                        Toast.LENGTH_SHORT).show();
                activity.refreshCheckedItems();
                activity.adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.progressDialog.show();

        }
    }

    /**
     * Asks the engine resolver for engines exposed by installed apps. Each engine not yet listed
     * by its full path is made executable, started to read its name and added. Returns 4 when no
     * new engine was tried; otherwise the last engine tried decides the result, since each attempt
     * overwrites installStatus. For example, with two new engines where the first reports a name
     * and the second does not, the result is 2.
     */
    private int scanAndInstallEngines() throws PackageManager.NameNotFoundException {
        int installStatus = 4;
        com.kalab.chess.enginesupport.ChessEngineResolver manager = new com.kalab.chess.enginesupport.ChessEngineResolver(this);
        List<com.kalab.chess.enginesupport.ChessEngine> items = manager.resolveEngines();

        if (items != null) {
            // On the full edition, finding any engine installs nothing: status 5 is returned only
            // while show_pro_openexch is still true, which it then sets to false, and 4 on later
            // scans.
            if (items.size() > 0 && AppUtils.isFullEdition(this)) {
                boolean dontbother = preferences.getBoolean("show_pro_openexch", true);
                if (dontbother) {
                    installStatus = 5;
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("show_pro_openexch", false);
                    PrefsUtil.apply(edit);
                }
                return installStatus;
            }

            for (com.kalab.chess.enginesupport.ChessEngine item : items) {
                if (item != null) {

                    String packageName = item.getPackageName();

                    ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
                            packageName, 0);

                    // Engine binaries are looked up in the providing app's native library folder.
                    String enginePath = getEngineDirectory(appInfo)
                            + File.separator;

                    String engineFileName = item.getFileName();

                    // Duplicates are found by comparing the full path with each listed engine's
                    // stored file name.
                    if (!hasEngineFile(enginePath + engineFileName)) {
                        item.makeExecutable();

                        // Blocks this background thread for up to 10 seconds while the engine
                        // starts.
                        String displayName = readEngineName(this, enginePath + engineFileName);
                        if (!TextUtils.isEmpty(displayName)) {
                            installStatus = 1;

                            EngineInfo info = new EngineInfo(displayName, enginePath
                                    + engineFileName, 1, 1, 1);
                            addEngineName(displayName, info);

                            SharedPreferences.Editor edit = preferences.edit();
                            // Remembers the display name for each providing package under a key
                            // made of a fixed prefix and the package name.
                            edit.putString("ocean-file" + packageName, displayName);
                            PrefsUtil.apply(edit);
                        } else {
                            installStatus = 2;
                        }
                    }
                }
            }
        }
        return installStatus;
    }

    private void addEngineName(final String name, final EngineInfo info) {
        // engineNames backs the adapter and engines is read by the screen, so both are changed
        // together on the UI thread even when called from an install task.
        runOnUiThread(new Runnable() {

            public void run() {
                engines.add(info);
                engineNames.add(name);
                adapter.notifyDataSetChanged();
            }

        });
    }

    /**
     * Starts the engine at fullPath as a UCI process and waits on installLock until it is notified
     * or 10 seconds pass, then returns whatever engineName holds, which may be empty or null if
     * the engine did not answer or did not start. The process is kept in installer so onPause can
     * shut it down.
     */
    private static String readEngineName(ManageEnginesActivity activity, String fullPath) {
        activity.installer = new UciEngine(fullPath, activity.getApplicationContext());

        try {
            activity.installer.start();

            synchronized (installLock) {
                // A notify ends the wait early; IO or interrupt errors are printed and fall
                // through to reading the name.
                installLock.wait(10000);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return activity.installer.engineName;
    }

    /**
     * Linear search for an exact match on the stored file name string; an empty list gives false.
     */
    private boolean hasEngineFile(String engineFile) {
        boolean result = false;

        for (int i = 0; i < engines.size(); i++) {
            EngineInfo engine = engines.get(i);
            if (engine.engineFileName.equals(engineFile)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Installs the file chosen in the picker by copying it into the app's files directory under
     * its own name, marking it executable, and keeping it only if the engine reports a name.
     */
    public static class EngineFileInstallTask extends AsyncTask<String, Integer, Integer> {
        private final ManageEnginesActivity activity;
        private final String engineFilePath;

        public EngineFileInstallTask(ManageEnginesActivity activity, String engFile) {
            this.activity = activity;
            this.engineFilePath = engFile;
        }

        @Override
        protected Integer doInBackground(String... params) {
            int installStatus = 0;

            // Takes the part after the last '/', so "/sdcard/engines/stockfish" gives "stockfish";
            // a path with no slash is used whole, because lastIndexOf returns -1.
            int slashIndex = engineFilePath.lastIndexOf('/');
            String fileName = engineFilePath.substring(slashIndex + 1);

            // The duplicate check compares the bare file name; a match gives status 3 without any
            // copying.
            if (!activity.hasEngineFile(fileName)) {
                File engineFinalDest = new File(activity.getFilesDir(), fileName);

                // Write to local storage, make executable
                FileCopyUtil.copyFile(activity.getApplicationContext(), engineFinalDest, new File(
                        engineFilePath));

                try {
                    // A failure to mark the file executable is reported in a toast on the UI
                    // thread, but the install goes on to the name check.
                    AppUtils.makeFileExecutable(engineFinalDest);
                } catch (IOException e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity.getApplicationContext(), R.string.error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // The bare file name is what readEngineName receives here and what the new record
                // stores.
                String displayName = readEngineName(activity, fileName);

                if (!TextUtils.isEmpty(displayName)) {
                    installStatus = 1;

                    EngineInfo info = new EngineInfo(displayName, fileName, 1, 1,
                            1);
                    activity.addEngineName(displayName, info);

                } else {
                    installStatus = 2;
                    // An engine that reports no name is deleted from private storage, so no unused
                    // copy is left behind.
                    engineFinalDest.delete();
                }
            } else
                installStatus = 3;

            return installStatus;

        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                activity.progressDialog.dismiss();
            }

            activity.refreshCheckedItems();

            // Any status other than 2 or 3 counts as success; refreshCheckedItems runs first so
            // the new row's check mark matches its flag.
            if (result == 2) {
                Toast.makeText(activity, R.string.could_not_install_engine,
                        Toast.LENGTH_LONG).show();
            } else if (result == 3) {
                Toast.makeText(activity, R.string.engine_error_already_exists,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, R.string.engine_successfully_installed,
                        Toast.LENGTH_SHORT).show();
                activity.adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity.progressDialog.show();

        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String engFile = data.getStringExtra("KEY_FILE_PATH");

                EngineFileInstallTask installTask = new EngineFileInstallTask(this, engFile);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    installTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    installTask.execute();

                // Remembers the folder of the chosen file for the next picker launch; for example,
                // "/sdcard/engines/x" stores "/sdcard/engines". This runs while the install task
                // is still working.
                int lastSlash = engFile.lastIndexOf('/');
                String path = engFile.substring(0, lastSlash);

                SharedPreferences.Editor edit = preferences.edit();
                edit.putString("last_engine_path", path);
                PrefsUtil.apply(edit);
            }
        }
    }

    private String getEngineDirectory(ApplicationInfo appInfo) {
        String engineDir;
        // From Gingerbread on, the native library folder reported by the system is used; on older
        // versions the lib folder under the app's data directory is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            engineDir = appInfo.nativeLibraryDir;
        } else {
            engineDir = appInfo.dataDir + File.separator
                    + "lib";
        }

        return engineDir;
    }

    /**
     * Plain string adapter shown with the multiple-choice row layout.
     */
    class EngineNameAdapter extends ArrayAdapter<String> {

        public EngineNameAdapter(Context context, int layoutResourceId, List<String> data) {
            super(context, layoutResourceId, data);
        }
    }
}
