/*
 * A bound service whose binder lets a client start, stop and clear single-engine analysis of a FEN
 * and poll engine 0's output lines. onBind takes the shared AnalysisController, binds
 * AnalysisService and creates a latch. When AnalysisService connects, the engine file from
 * EngineUtil.getStockfishFileName is set up as the only engine unless auto-analysis is running,
 * and the latch is released. analyzeFen waits on that latch before it uses the bound service. If
 * the engine is not ready yet, a local broadcast receiver retries the setup when an install
 * broadcast reports status 3.
 */
package com.dorvinex.analysis;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mychessapps.enginelib.EngineUtil;
import com.dorvinex.analysis.autoanalysis.AutoAnalysisService;
import com.dorvinex.analysis.engine.EngineController;
import com.dorvinex.analysis.engine.EngineInstallService;
import com.dorvinex.common.controller.GameController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class RemoteAnalysisService extends Service {
    private static final String TAG = RemoteAnalysisService.class.getSimpleName();
    /**
     * Each method catches its own exceptions and logs them, so failures never reach the caller.
     */
    private final IRemoteAnalysis.RemoteAnalysisStub remoteBinder = new IRemoteAnalysis.RemoteAnalysisStub() {

        @Override
        public void clearAnalysis() throws RemoteException {

            try {
                cleanUpEngines();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Some error occurred while cleaning Analyze This engines");
            }
        }

        @Override
        public List<String> getAnalysisLines() throws RemoteException {
            // Returns engine 0's own list, not a copy, or null when there is no engine.
            if (AnalysisController.engines != null && AnalysisController.engines[0] != null) {
                return AnalysisController.engines[0].csvLines;
            }
            return null;
        }

        @Override
        public void stopAnalysis() throws RemoteException {
            try {
                // Engine 0 is stopped only while AnalysisController.analysisRunning is false;
                // otherwise the call does nothing.
                if (AnalysisController.engines[0] != null &&
                        AnalysisController.analysisRunning == false) {
                    AnalysisController.engines[0].stopEngine();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Some error occurred while stopping Analyze This engines");
            }
        }

        @Override
        public void analyzeFen(String startFen, int multiPV, String goInfinite) throws RemoteException {
            try {
                // Blocks until onServiceConnected counts the latch down, so analysisService is set
                // before analyzePosition uses it. An interrupt is ignored and the method goes on.
                serviceBoundLatch.await();
            } catch (InterruptedException i) {
                // Not much do in this
            }
            // A running auto-analysis takes precedence, and the request is dropped.
            if (isAutoAnalysisRunning() == true) {
                return;
            }
            String existingFen = AnalysisController.currentFen;
            try {
                if (TextUtils.isEmpty(startFen) == false &&
                        AnalysisController.engines[0] != null) {
                    boolean searching = AnalysisController.engines[0].isSearching();
                    // The same FEN on a searching engine is a no-op, so repeated calls do not restart
                    // the search.
                    if (startFen.equals(existingFen) && searching == true) {
                        return;
                    }
                    // Loads the FEN as the game and attaches that game to the common
                    // AnalysisController before the engine starts.
                    engineManager.loadGame(startFen);
                    com.dorvinex.common.controller.AnalysisController.attach(GameController.game);
                    EngineController engine = AnalysisController.engines[0];
                    int engineIndex = 0;
                    engine.startAnalysis(1, -1, multiPV, getApplicationContext());
                    // Filled with multiPV empty strings so that getAnalysisLines has one entry per
                    // line from the start; for example, multiPV 3 gives ["", "", ""].
                    engine.csvLines = new ArrayList<>(multiPV);
                    for (int i = 0; i < multiPV; i++) {
                        engine.csvLines.add("");
                    }
                    // Stored in the shared controller before analyzePosition is called.
                    AnalysisController.goInfinite = goInfinite;
                    try {
                        engineManager.analyzePosition("", 2, engineIndex, null, analysisService);
                    }
                    catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "Fen or engine is empty, cannot start engine");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Some exception occurred while Analyzing in background with Analyze This");
            }
        }
    };

    /**
     * Stops engine 0, shuts down all engines and resets the controller singleton, but only when
     * engineManager is set and no analysis is marked as running.
     */
    public void cleanUpEngines() {
        if (engineManager != null && AnalysisController.analysisRunning == false) {
            AnalysisController.engines[0].stopEngine();
            engineManager.shutdownEngines();
            AnalysisController.resetInstance();
        }
    }

    /**
     * Guards unbindService in onUnbind, so no unbind is tried before the connection exists or
     * after it was lost.
     */
    private boolean serviceConnected;
    private AnalysisService analysisService;
    private InstallStatusReceiver installReceiver;
    private AnalysisController engineManager;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AnalysisService.AnalysisBinder binder = (AnalysisService.AnalysisBinder) service;
            analysisService = binder.getService();
            serviceConnected = true;
            try {
                if (isAutoAnalysisRunning() == false) {
                    startEngineInstall();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Error occurred starting Analyze This app in background");
            }
            // Counted down even when the install attempt failed or was skipped, so analyzeFen does
            // not wait forever once the connection exists.
            serviceBoundLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            analysisService = null;
            serviceConnected = false;
        }
    };

    private boolean isAutoAnalysisRunning() {
        return AutoAnalysisService.isRunning;
    }

    /**
     * Sets the engine as the only engine and tries to start it without analysis. A false result
     * means it cannot start yet, so a receiver is registered for install broadcasts. The calling
     * thread then sleeps for one second; when called from onServiceConnected, that happens before
     * the latch is released.
     */
    public void startEngineInstall() {
        Context ctx = getApplicationContext();
        String engineFileName = EngineUtil.getStockfishFileName();
        boolean analyze = false;
        engineManager.setSingleEngine(ctx, "", engineFileName);


        AnalysisController.handlerEnabled = false;
        boolean res = engineManager.startAnalysis(ctx, analyze, 0, null, false, analysisService);
        if (res == false) {
            IntentFilter filter = new IntentFilter(new String(EngineInstallService.installAction));
            installReceiver = new InstallStatusReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(installReceiver, filter);
        }
        try {
            Thread.sleep(1000);
        }
        catch (InterruptedException i) {
            i.printStackTrace();
        }
    }

    /**
     * Created in onBind and counted down once in onServiceConnected.
     */
    private CountDownLatch serviceBoundLatch;

    /**
     * Safe to call repeatedly: the null check makes a second call do nothing. It is called both
     * from onUnbind and from the receiver.
     */
    public void unregisterInstallReceiver() {
        if (installReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(installReceiver);
            installReceiver = null;
        }
    }

    private class InstallStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing status extra reads as 0, which does not trigger a retry.
                int status = intent.getIntExtra("status", 0);
                // Only status 3 triggers a retry; other statuses leave the receiver registered.
                // This receiver goes before the retry, which may register a new one.
                if (status == 3) {
                    unregisterInstallReceiver();
                    startEngineInstall();
                }
            }
        }
    }

    public IBinder onBind(Intent intent) {
        // onBind runs on the main thread, where onServiceConnected is also delivered. The latch
        // created after bindService therefore exists before the callback can count it down.
        engineManager = AnalysisController.getInstance(getApplicationContext());
        Intent i = new Intent(this, AnalysisService.class);
        bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBoundLatch = new CountDownLatch(1);
        return remoteBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Exceptions from unbindService are ignored, and the install receiver is removed in every
        // case.
        if (serviceConnection != null && serviceConnected == true) {
            try {
                unbindService(serviceConnection);
            }
            catch (Exception w) {
                // Its ok
            }
        }
        unregisterInstallReceiver();
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate this service after killing it, since
        // it is only used through binding.
        return START_NOT_STICKY;
    }
}
