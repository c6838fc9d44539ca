/*
 * Runs a whole-game analysis in the background through an AutoAnalysisController and reports it
 * through notification 12, toasts, a local broadcast and messages to BoardActivity's handler.
 * onStartCommand either stops the run, when the intent carries "user_stopped" or no extras, or
 * builds the controller once from resource text and the chosen engine and goes foreground. The
 * service passes itself to the controller as listener. onStart supplies engine options and starts
 * the analysis, onMove mirrors positions on a visible board, onProgress updates the notification
 * and onFinished stops the service. A partial wake lock and a low-battery receiver taken in
 * onCreate are released in onDestroy, which also reports the outcome.
 */
package com.dorvinex.analysis.autoanalysis;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import chesspresso.move.Move;
import chesspresso.position.Position;

import com.mychessapps.enginelib.EngineUtil;
import com.dorvinex.analysis.AnalysisController;
import com.dorvinex.analysis.EngineInfo;
import com.dorvinex.analysis.EngineOptions;
import com.dorvinex.analysis.MyApplication;
import com.dorvinex.analysis.engine.EngineSettings;
import com.dorvinex.analysis.ui.BoardActivity;
import com.dorvinex.analysis.util.AppUtils;
import com.dorvinex.common.controller.GameController;

import game.model.PositionAnalyzer;

import shared.ui.res.DrawableRes;
import shared.ui.res.MessageRes;
import app.resources2.MiscRes;
import app.resources2.StringRes;
import shared.ui.notification.NotificationHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AutoAnalysisService extends Service implements AutoAnalysisListener {

    /**
     * Static, so it outlives the instance; true from the first accepted start command until
     * onDestroy, it keeps later start commands from building a second controller.
     */
    public static boolean isRunning;

    private PowerManager.WakeLock wakeLock;
    private BatteryReceiver batteryReceiver;
    private AutoAnalysisController controller;
    /**
     * Replaced by every start command; onStart reads "sec", "withcomm", "threads", "hash" and
     * "eidx" from it.
     */
    private Bundle extras;

    private NotificationManager notificationManager;
    private static final String logTag = AutoAnalysisService.class.getSimpleName();
    private int notationLanguage;

    /**
     * A name containing a path separator is used as a file path, for example "/sdcard/eng/x" gives
     * that file; any other name, whatever the index, falls back to the bundled engine file.
     */
    private File getEngineFile(int engineIndex) {
        String engineFileName = AnalysisController.engineInfos.get(engineIndex).engineFileName;
        return engineFileName.contains(File.separator) ? new File(engineFileName) : EngineUtil.getBundledEngineFile(getApplicationContext());
    }

    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Builder buildNotification(int title,
                                          int content,
                                          int iconId,
                                          boolean autoCancel,
                                          String channelId) {
        Intent boardActivityIntent = new Intent(this, BoardActivity.class);
        // Request code 0 and no flags; touching any notification built here opens BoardActivity.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, boardActivityIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setAutoCancel(autoCancel);
        builder.setSmallIcon(iconId);
        builder.setContentTitle(getString(title));
        builder.setContentText(getString(content));
        builder.setContentIntent(pIntent);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Sound is attached only while the "key_sound" preference is on, which it is by default.
        if (isSoundEnabled()) {
            builder.setSound(getNotificationSound());
        }
        return builder;
    }

    private Uri getNotificationSound() {
        return Uri.parse("android.resource://" + getPackageName() + "/" + StringRes.dingling_mod);
    }

    private boolean isSoundEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_sound", true);
    }

    /**
     * Returns null when the resource is missing, because the Properties is created only after the
     * stream opens; an IOException during load returns the partly filled Properties instead. The
     * stream is closed in every case.
     */
    private Properties loadComments() {

        Properties properties = null;
        InputStream fis = null;
        try {
            fis = getResources().openRawResource(StringRes.comments);
            properties = new Properties();
            properties.load(fis);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return properties;
    }


    /**
     * The checks run in order, so a cancelled run never shows the failure or low-battery text even
     * if those states also hold. Status 3 gets the low-battery messages. In the completed case the
     * status notification is shown only when no board analysis is running; otherwise notification
     * 12 is just cancelled.
     */
    private void showFinalNotification() {
        MyApplication app = (MyApplication) getApplication();
        String label = GameController.config.getAppName() + "-" + GameController.config.getVersionName();
        if (controller.isCancelled()) {
            notificationManager.cancel(12);
            Toast.makeText(getApplicationContext(), MessageRes.auto_analysis_background_msg_stopped, Toast.LENGTH_SHORT).show();
            AppUtils.trackEvent("AutoAnalysis", "FullAnalysis", "user_stopped", app, label);

        } else if (controller.isFailed()) {
            showStatusNotification(MessageRes.auto_analysis_background_msg_stopped, MessageRes.auto_analysis_touch_to_open, DrawableRes.ic_notif_stopped, true);
            Toast.makeText(getApplicationContext(), MessageRes.auto_analysis_background_msg_error, Toast.LENGTH_SHORT).show();
            AppUtils.trackEvent("AutoAnalysis", "FullAnalysis", "excp_stopped", app, label);

        } else if (controller.status == 3) {
            showStatusNotification(MessageRes.auto_analysis_background_msg_stopped_low_battery, MessageRes.auto_analysis_touch_to_open, DrawableRes.ic_notif_stopped, true);
            Toast.makeText(getApplicationContext(), MessageRes.auto_analysis_background_msg_stopped_low_battery, Toast.LENGTH_LONG).show();
            AppUtils.trackEvent("AutoAnalysis", "FullAnalysis", "lowbatt_stopped", app, label);

        } else {
            if (!AnalysisController.analysisRunning) {
                showStatusNotification(MessageRes.auto_analysis_background_msg_completed, MessageRes.auto_analysis_touch_to_open, DrawableRes.ic_notif_stopped, true);
            } else {
                notificationManager.cancel(12);
            }
            Toast.makeText(getApplicationContext(), MessageRes.auto_analysis_background_msg_completed, Toast.LENGTH_SHORT).show();
            AppUtils.trackEvent("AutoAnalysis", "FullAnalysis", "complete", app, label);
        }

    }


    /**
     * stopSelf leads to onDestroy, which shows the final notification; the shared cache is cleared
     * only when no board analysis is running.
     */
    private void finishAnalysis(int status) {
        controller.stopAnalysis();
        if (!AnalysisController.analysisRunning) {
            GameController.clearCache(this);
        }
        stopSelf();
    }

    /**
     * Sends message 18 with the current FEN to the board, only while it is visible. arg1 and arg2
     * stay -1 when there is no last move or when move.isNullMove() holds.
     */
    private void sendBoardUpdate(PositionAnalyzer pa) {
        if (!isBoardVisible()) {
            return;
        }
        Position position = pa.getPosition();
        String fen = position.getFEN();
        Message message = Message.obtain(BoardActivity.handler, 18, fen);
        Move move = position.getLastMove();
        int fromSq = -1, toSq = -1;
        if (move != null && !move.isNullMove()) {
            // Yields the from and to square indices of the move, read using the chess960 setting
            // of the board analysis.
            int[] move2Squares = GameController.translateSquares(move.getShortMoveDesc(), AnalysisController.frcMode);
            fromSq = move2Squares[0];
            toSq = move2Squares[1];
        }
        message.arg1 = fromSq;
        message.arg2 = toSq;
        BoardActivity.handler.sendMessage(message);
    }

    private void broadcastRunning(boolean isRunning) {
        // Receivers learn of every start and stop through the "is_running" boolean extra.
        Intent intent = new Intent("com.dorvinex.analysis.auto_analysis");
        intent.putExtra("is_running", isRunning);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private boolean isBoardVisible() {
        // The board counts as visible only while its activity and handler exist and its own
        // analysis is running.
        return BoardActivity.instance != null && BoardActivity.handler != null && AnalysisController.analysisRunning;
    }

    private void showStatusNotification(int title, int content, int iconId, boolean autoCancel) {
        NotificationCompat.Builder builder = buildNotification(title, content, iconId, autoCancel, "com.dorvinex.analysis.auto_analysis");
        notificationManager.notify(12, builder.build());
    }

    /**
     * Percent done is completed moves over total, for example 40 total and 10 pending give 30
     * completed and 75%. A total of 0 shows 100% instead of dividing by zero.
     */
    private void updateProgress(int totalMoves, int pendingMoves) {
        int completed = totalMoves - pendingMoves;
        int progress;
        if (totalMoves != 0) {
            progress = completed * 100 / totalMoves;
        } else {
            progress = 100;
        }
        notificationBuilder.setProgress(totalMoves, completed, false);
        notificationBuilder.setContentText(progress + "% - " + getString(MessageRes.auto_analysis_touch_to_open));
        // Keeps the repeated progress updates from replaying the sound or alert each time.
        notificationBuilder.setOnlyAlertOnce(true);
        // Id 12 is the foreground notification, so this replaces it in place.
        notificationManager.notify(12, notificationBuilder.build());
    }

    @Override
    public void onFinished(int status) {
        AppUtils.logError("AAS oAC " + status);
        // The progress bar and notification are cleared before finishAnalysis stops the service.
        // Message 5 reaches the board whenever its activity and handler exist, even if its own
        // analysis is not running.
        notificationBuilder.setProgress(0, 0, false);
        notificationManager.cancel(12);
        finishAnalysis(status);
        if (BoardActivity.instance != null && BoardActivity.handler != null) {
            BoardActivity.handler.sendEmptyMessage(5);
        }
    }

    @Override
    public void onStart() {
        // "sec" is seconds per move, for example 5 gives 5000 ms and the search command "movetime
        // 5000".
        int moveTimeMillis = extras.getInt("sec") * 1000;
        boolean withcomments = extras.getBoolean("withcomm", false);

        AnalysisController.goInfinite = "movetime " + moveTimeMillis;
        int threads = extras.getInt("threads", 1);
        // The -1 default makes setOptions skip Hash, leaving the engine's own size.
        int hash = extras.getInt("hash", -1);

        Context context = getApplicationContext();
        boolean useNnue = EngineSettings.isNnueEnabled(context);
        String evalFile = useNnue ? EngineUtil.getEvalFile(context).getAbsolutePath(): null;
        String syzygyPath = EngineSettings.getSyzygyPath(context);
        boolean isFrc = GameController.isFrcEnabled();
        // MultiPV is fixed at 2, so the engine reports its two best lines.
        EngineOptions options = new EngineOptions(threads, hash, 2, useNnue, evalFile, syzygyPath, isFrc);
        controller.setOptions(options);

        int engineIndex = extras.getInt("eidx", 1);
        EngineInfo einfo = AnalysisController.engineInfos.get(engineIndex);
        File book = new File(getFilesDir(), "komodo.bin");

        controller.startAnalysis(moveTimeMillis, withcomments, einfo.engineDisplayName, book);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onMove(PositionAnalyzer pa) {
        sendBoardUpdate(pa);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onProgress(int totalMoves, int pendingMoves) {
        updateProgress(totalMoves, pendingMoves);
    }

    @Override
    public void onCreate() {
        // The receiver and wake lock are taken before any start command and held until onDestroy;
        // the wake lock has no timeout.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        batteryReceiver = new BatteryReceiver();
        this.registerReceiver(batteryReceiver, intentFilter);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getPackageName());
        wakeLock.acquire();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // -1 marks sound off for the channel; the "auto_analysis" channel carries this sound,
        // while the "auto_analysis_start" channel, used for the running notification, gets 0.
        int sound = isSoundEnabled() ? StringRes.dingling_mod : -1;
        // The preference is stored as a string, default "0"; a non-numeric value would throw
        // NumberFormatException here.
        notationLanguage = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("key_notation_language", String.valueOf(0)));

        NotificationHelper.createChannel(getApplicationContext(),
                sound,
                MessageRes.auto_analysis,
                MessageRes.channel_description_auto_analysis,
                "com.dorvinex.analysis.auto_analysis");

        NotificationHelper.createChannel(getApplicationContext(),
                0,
                MessageRes.auto_analysis,
                MessageRes.channel_description_auto_analysis,
                "com.dorvinex.analysis.auto_analysis_start");
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        broadcastRunning(isRunning);

        // Without a controller no analysis ran, so there is nothing to tell.
        if (controller != null) {
            showFinalNotification();
        }

        if (wakeLock != null) {
            wakeLock.release();
        }

        if (batteryReceiver != null) {
            unregisterReceiver(batteryReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean userStopped = intent.hasExtra("user_stopped");
        extras = intent.getExtras();
        AppUtils.logError("AAS oSC userstopped " + userStopped + " extras " + extras);
        // Status 1 is set before stopAnalysis, and stopSelf then leads to onDestroy, which reports
        // the stop; with no controller the service just stops.
        if (userStopped || extras == null || extras.size() == 0) {
            if (controller != null) {
                controller.status = 1;
                controller.stopAnalysis();
            }
            stopSelf();
            return START_NOT_STICKY;
        }

        // A start command during a run only replaces extras; the running controller and
        // notification stay.
        if (!isRunning) {

            int engineIndex = extras.getInt("eidx", 1);
            Properties comments = loadComments();
            String averageDepthText = getString(MessageRes.auto_analysis_average_depth);
            String mateInFormat = getString(MessageRes.mate_in);
            String[] annotationSymbols = getResources().getStringArray(MiscRes.annotation_symbols);
            // The eval file path is computed even when NNUE is off; onStart decides whether it is
            // used.
            String evalFile = EngineUtil.getEvalFile(getApplicationContext()).getAbsolutePath();

            controller = new AutoAnalysisController(getEngineFile(engineIndex),
                    this,
                    comments,
                    averageDepthText,
                    mateInFormat,
                    annotationSymbols,
                    notationLanguage,
                    evalFile);

            isRunning = true;

            notificationBuilder = buildNotification(MessageRes.auto_analysis_background_msg_running, MessageRes.auto_analysis_touch_to_open, DrawableRes.ic_notif_stopped, false, "com.dorvinex.analysis.auto_analysis_start");
            // The running notification, progress updates and status notifications all share id 12,
            // so each replaces the last.
            startForeground(12, notificationBuilder.build());
            Toast.makeText(this, MessageRes.auto_analysis_running_in_background, Toast.LENGTH_LONG).show();
            broadcastRunning(isRunning);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Only ACTION_BATTERY_LOW is registered, and the check decides only the log line;
            // requestStop runs for every intent received.
            if (Intent.ACTION_BATTERY_LOW.equalsIgnoreCase(intent.getAction())) {
                Log.w(logTag, "Battery is low, stopping analysis");
            }
            AppUtils.logError("AAS, batt low");
            controller.requestStop();
        }

    }
}
