/*
 * Lets the user configure an automatic analysis run and then starts AutoAnalysisService with the
 * chosen settings. onCreate applies the theme, reads thread and hash values from the launching
 * intent, then initViews loads the stored seconds-per-move and commentary choices and builds the
 * seek bar and engine spinner. The seconds, engineIndex and commentary fields are updated by the
 * widget listeners and read by onPause, which stores changed values, and by onStartAnalysis, which
 * packs them into the service intent and closes the screen.
 */
package com.dorvinex.analysis.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dorvinex.analysis.AnalysisController;
import com.dorvinex.analysis.EngineInfo;
import com.dorvinex.analysis.MyApplication;
import com.dorvinex.analysis.autoanalysis.AutoAnalysisService;
import com.dorvinex.analysis.util.AppUtils;
import com.dorvinex.common.controller.GameController;
import com.dorvinex.common.util.PrefsUtil;

import app.resources2.AnimRes;
import app.res.values.IdRes;
import app.res.values.LayoutRes;
import app.res.values.StringRes;
import app.res.values.StyleRes;

import java.util.ArrayList;
import java.util.List;

public class AutoAnalysisActivity extends AppCompatActivity {

    /**
     * Seconds per move currently shown on the seek bar, always progress + 1, so 1 to 30 once the
     * maximum of 29 is applied.
     */
    protected int seconds;
    private TextView secondsText, totalTimeText;

    private SharedPreferences prefs;
    /**
     * Value loaded from preferences at start; onPause compares seconds against it to decide
     * whether to write.
     */
    private int savedSeconds;
    private int moveCount;
    private boolean withCommentary;
    private CheckBox withCommentaryBox;
    private boolean isFreeVersion;

    private int engineIndex;
    private int threads;
    private int hashSize;

    private void transitExit() {
        overridePendingTransition(AnimRes.fade_in, AnimRes.right_slide_out);
    }

    private void initViews() {
        secondsText = (TextView) findViewById(IdRes.txtTimeInSeconds);
        totalTimeText = (TextView) findViewById(IdRes.txtTimeInMins);
        SeekBar seekSeconds = (SeekBar) findViewById(IdRes.seekSeconds);

        // Both fields start from the stored value, 5 when nothing was saved, so onPause writes
        // nothing unless the user moves the bar.
        seconds = savedSeconds = prefs.getInt("aaspm", 5);
        withCommentary = prefs.getBoolean("withcomm", true);
        withCommentaryBox = (CheckBox) findViewById(IdRes.chkBoxWithCommentary);
        withCommentaryBox.setChecked(withCommentary);

        // With no analyzer, moveCount stays 0 and the total time shows the 1-minute floor.
        game.model.PositionAnalyzer analyzer = GameController.game;
        if (analyzer != null) {
            moveCount = analyzer.getPlies();
        }

        // Labels are filled directly here because the seek bar listener is not registered yet and
        // the initial setProgress does not reach it.
        updateTimeTexts(savedSeconds);
        setupSeekBar(seekSeconds);
        setupEngineSpinner();
    }

    private void setupEngineSpinner() {
        final Spinner engineSpinner = (Spinner) findViewById(IdRes.spinnerEngine);
        engineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Android also reports the initial and programmatic selections here, so
                // engineIndex follows setSelection below.
                engineIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        List<String> engineNames = getEngineNames();
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(AutoAnalysisActivity.this,
                android.R.layout.simple_spinner_item, engineNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        engineSpinner.setAdapter(dataAdapter);

        // Preselects the last entry of activeEngineIndexes; with a null or empty list the spinner
        // keeps its default position.
        List<Integer> list = AnalysisController.activeEngineIndexes;
        if (list != null && list.size() > 0) {
            engineSpinner.setSelection(list.get(list.size() - 1));
        }
    }

    private void updateTimeTexts(int secs) {
        String label = String.format(getString(StringRes.auto_analysis_seconds), secs);
        secondsText.setText(label);

        // The total is derived from the seconds argument and moveCount through calcTotalMinutes.
        label = String.format(getString(StringRes.auto_analysis_total_time), calcTotalMinutes(secs));
        totalTimeText.setText(label);
    }

    private void setupSeekBar(SeekBar seekSeconds) {
        // Progress is zero-based while seconds start at 1; a stored 5 becomes progress 4.
        seekSeconds.setProgress(savedSeconds - 1);
        int maxProgress = 29;
        seekSeconds.setMax(maxProgress);
        seekSeconds.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the isFreeVersion flag is set, letting go of the thumb above 5 seconds
                // shows a toast and snaps the bar back to 5.
                if (isFreeVersion && seconds > 5) {
                    Context c = getApplicationContext();
                    Toast.makeText(c, StringRes.auto_analysis_free_version, Toast.LENGTH_LONG).show();
                    seconds = 5;
                    seekBar.setProgress(seconds - 1);
                    updateTimeTexts(seconds);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                seconds = progress + 1;
                updateTimeTexts(seconds);
            }
        });
    }

    List<String> getEngineNames() {
        List<String> names = new ArrayList<String>();
        List<EngineInfo> engineInfos= AnalysisController.engineInfos;
        // With no engine list, the spinner gets an empty adapter and engineIndex stays 0.
        if (engineInfos != null) {
            for (EngineInfo info : engineInfos) {
                names.add(info.engineDisplayName);
            }
        }
        return names;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        transitExit();
    }

    public void onClose(View view) {
        finish();
        // The exit animation is applied after finish so the closing transition uses these
        // animations.
        transitExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be set before super.onCreate and setContentView for it to affect the
        // inflated layout.
        if (sharedPref.getBoolean("key_dark_theme", false)) {
            setTheme(StyleRes.MyDialogThemeDark);
        }
        super.onCreate(savedInstanceState);
        AppUtils.logError("AAA oC");
        AppUtils.setCurrentScreen(this, "AutoAnalysisActivity", AutoAnalysisActivity.class);
        setContentView(LayoutRes.layout_auto_analysis);
        isFreeVersion = AppUtils.isFullEdition(this);
        Intent intent = getIntent();
        // Defaults of 1 thread and hash -1 are used when the launching intent lacks these extras;
        // both are forwarded unchanged to the service.
        threads = intent.getIntExtra("threads", 1);
        hashSize = intent.getIntExtra("hash", -1);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Compares against the values read in initViews and writes both keys together when either
        // one differs.
        boolean withCommentary = withCommentaryBox.isChecked();
        if (savedSeconds != seconds || this.withCommentary != withCommentary) {
            SharedPreferences.Editor e = prefs.edit();
            e.putInt("aaspm", seconds);
            e.putBoolean("withcomm", withCommentary);
            PrefsUtil.apply(e);
        }
    }

    private int calcTotalMinutes(int seconds) {
        // Integer division truncates; 5 seconds over 40 plies gives 200 / 60 = 3 minutes.
        int minutes = (seconds * moveCount) / 60;
        if (minutes == 0) {
            // Short games round down to zero, for example 5 seconds over 10 plies is 50 / 60 = 0,
            // so the label shows at least 1 minute.
            minutes = 1;
        }
        return minutes;
    }

    public void onStartAnalysis(View view) {
        boolean withCommentary = withCommentaryBox.isChecked();

        AppUtils.logError("AAA oSA sec:"+seconds+", threads: "+threads+", hash: "+hashSize+
                ", currengine: "+engineIndex+" withcomm "+withCommentary);
        Intent service = new Intent(this, AutoAnalysisService.class);
        service.putExtra("sec", seconds);
        service.putExtra("threads", threads);
        service.putExtra("hash", hashSize);
        service.putExtra("eidx", engineIndex);
        // The commentary extra is added only when the box is checked, so it is absent from the
        // intent otherwise.
        if (withCommentary) {
            service.putExtra("withcomm", withCommentary);
        }
        startService(service);
        finish();
        transitExit();

        // Tracking still runs after finish because finish only schedules the activity to close.
        MyApplication app= (MyApplication) getApplication();
        AppUtils.trackEvent("AnalysisActivity", "AnalysisSetting", "sec", app,
                String.valueOf(seconds));
        AppUtils.trackEvent("AnalysisActivity", "AnalysisSetting", "withcomm", app,
                String.valueOf(withCommentary));
    }
}
