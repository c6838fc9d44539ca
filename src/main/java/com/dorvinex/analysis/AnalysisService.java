/*
 * Runs chess engines on behalf of in-process clients: each client gets this same instance from the
 * local binder and then calls runEngine. runEngine picks an engine from AnalysisController.engines
 * by index and handles an operation code: 0 restarts the engine and then sends the position, 2
 * only sends the position, 3 only restarts, and 4 sends "ucinewgame" and then "isready". Any other
 * code does nothing. The threads, hash and per-engine multi-PV come from the shared
 * AnalysisController taken in onCreate. When the last client unbinds, that controller is stopped
 * and cleared.
 */
package com.dorvinex.analysis;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import chesspresso.position.Position;

import com.dorvinex.analysis.engine.EngineController;
import com.dorvinex.analysis.util.AppUtils;

import java.io.IOException;

/**
 * Service that passes commands from the controller on to the engines.
 */
public class AnalysisService extends Service {
    private static final String TAG = AnalysisService.class.getSimpleName();

    /**
     * The same binder goes to every client. Its getService returns this object itself, so only
     * clients in this process can use it.
     */
    private final IBinder binder = new AnalysisBinder();
    /**
     * Set in onCreate, which the system always runs before onBind, so startEngine and onUnbind
     * never see it unset.
     */
    private AnalysisController engineManager;

    /**
     * Reloads the engine process and then starts analysis with the controller's thread and hash
     * values and the multi-PV saved for this index. An IOException is only logged, so in case 0
     * runEngine still goes on to sendPosition.
     */
    private void startEngine(int index) {
        EngineController engine = AnalysisController.engines[index];
        try {
            engine.reloadEngine();
            Context applicationContext = getApplicationContext();
            int multiPVValue = engineManager.getSavedMultiPv(index, applicationContext);
            engine.startAnalysis(engineManager.threads, engineManager.hash, multiPVValue, applicationContext);
        } catch (IOException e) {
            Log.e(TAG, engine.engineFile.getName() + " Some error occurred while starting engine process");
        }
    }

    // Sends "position fen ..." to the engine, using the current position instead of the moves when required
    private void sendPosition(String startFen, String moves, int id, Position position) {
        StringBuilder builder = new StringBuilder();
        builder.append("position fen ");
        // Because && binds tighter than ||, this reads as (moves contain "0000") or
        // current-position-only mode. In either case the move list is dropped and the position's
        // current FEN is sent instead.
        if (moves != null && moves.contains("0000") ||
                com.dorvinex.common.controller.GameController.useCurrentPositionOnly()) {
            moves = "";
            startFen = position.getFEN();
        }

        // A null or empty FEN falls back to the standard start position. For example, startFen
        // null with moves "e2e4 e7e5" gives "position fen
        // rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1 moves e2e4 e7e5".
        if (TextUtils.isEmpty(startFen)) {
            startFen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
        }
        builder.append(startFen);
        // The " moves" part is added only when there are moves, so after the current-position
        // branch above the command carries the FEN alone.
        if (!TextUtils.isEmpty(moves)) {
            builder.append(" moves ");
            builder.append(moves);
        }
        EngineController engine = AnalysisController.engines[id];
        engine.analyzePosition(builder.toString(), position);
    }

    public void runEngine(int id, int engineOp, String moves, String startFen, Position position) {

        // position must be non-null, since getFEN() is called here for every operation.
        AppUtils.logError("AS runEngine id " + id + " mode " + engineOp + " moves " + moves + " startFen " + startFen
                +  " curr fen " + position.getFEN());

        // Used directly only by case 4. The other cases look the engine up again through
        // startEngine and sendPosition.
        EngineController engine = AnalysisController.engines[id];

        // Cases 0 and 3 restart the engine before anything else, so a position sent in case 0
        // reaches the fresh process.
        switch (engineOp) {
            case 0:
                startEngine(id);
                sendPosition(startFen, moves, id, position);
                break;
            case 2:
                sendPosition(startFen, moves, id, position);
                break;
            case 3:
                startEngine(id);
                break;

            case 4:
                // In the UCI protocol, "isready" makes the engine answer "readyok" only after it
                // has finished the preceding "ucinewgame", so the order matters.
                engine.analyzePosition("ucinewgame", position);
                engine.analyzePosition("isready", position);
                break;
        }
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void onCreate() {
        engineManager = AnalysisController.getInstance(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops all analysis once no client stays bound. The null argument is passed on as it is.
        engineManager.stopAndClear(null);
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate this service after killing it, since
        // it is only used through binding.
        return START_NOT_STICKY;
    }

    public class AnalysisBinder extends Binder {
        public AnalysisService getService() {
            return AnalysisService.this;
        }
    }
}
