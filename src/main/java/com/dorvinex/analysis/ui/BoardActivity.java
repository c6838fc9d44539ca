/*
 * Runs the analysis board screen. onCreate loads a game from a FEN extra or from shared text,
 * falling back to a new PositionAnalyzer, binds AnalysisService, and starts analysis once the
 * binding arrives. Engine output comes back through the static main-looper handler into
 * onEngineMessage, which fills the per-engine text views, the arrows and the lines view. Moves,
 * undo, back and forward change the game through AnalysisController or GameController.game and
 * then redraw with refreshBoard. Most state is shared through static fields of AnalysisController
 * and GameController.
 */
package com.dorvinex.analysis.ui;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import chesspresso.move.Move;
import chesspresso.position.Position;

import com.dorvinex.analysis.AnalysisController;
import com.dorvinex.analysis.AnalysisService;
import com.dorvinex.analysis.R;
import com.dorvinex.analysis.engine.EngineController;
import com.dorvinex.analysis.engine.EngineInstallService;
import com.dorvinex.analysis.polyglot.BookDownloadService;
import com.dorvinex.analysis.view.AnalysisPresenter;
import com.dorvinex.analysis.view.AnalysisView;
import com.dorvinex.analysis.views.BoardView;
import com.dorvinex.common.controller.GameController;
import com.dorvinex.common.util.ShareUtils;
import com.dorvinex.common.views.BaseBoardView;

import app.notation.SquareNames;
import app.resources2.IdRes;
import app.resources2.MiscRes;

import game.model.PositionAnalyzer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The analysis board: the game's position, the engines' lines on it and the moves made by touch.
 */
public class BoardActivity extends AppCompatActivity implements AnalysisView, BaseBoardView.MoveListener,
        ShareDialogFragment.OnShareListener {
    /**
     * Intent extra holding a FEN; CommonUtils.openAnalysis sets it, and onCreate gives it
     * precedence over shared text.
     */
    public static final String KEY_FEN = "KEY_FEN";
    /**
     * Replaced by each onCreate with a main-looper handler that routes every message to
     * onEngineMessage.
     */
    public static Handler handler;
    /**
     * Cleared in onDestroy only while it still points to this activity, so an older instance being
     * destroyed never clears a newer one.
     */
    public static BoardActivity instance;

    private AnalysisController controller;
    private AnalysisPresenter presenter;
    private AnalysisService service;
    private BoardView boardView;
    private LinearLayout engineViews;
    private TextView linesView, statusView, movesView, analyzeButton;
    /**
     * Four text slots per engine, filled by message 1 and shown joined by three spaces.
     */
    private String[][] engineTexts;

    /**
     * startAnalysis does nothing without the service, so analysis actually begins here once the
     * binding completes.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((AnalysisService.AnalysisBinder) binder).getService();
            startAnalysis();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board);
        instance = this;
        // Config is set before the controller is fetched and the game loaded.
        GameController.config = new GameController.Config(this);
        boardView = findViewById(R.id.boardView);
        engineViews = findViewById(R.id.engineViews);
        linesView = findViewById(R.id.pvLines);
        statusView = findViewById(R.id.status);
        movesView = findViewById(R.id.moves);
        analyzeButton = findViewById(R.id.btnAnalyze);
        boardView.setMoveListener(this);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onEngineMessage(msg);
            }
        };
        controller = AnalysisController.getInstance(this);
        AnalysisController.handlerEnabled = true;
        presenter = new AnalysisPresenter(this);
        String fen = getIntent().getStringExtra(KEY_FEN);
        String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (!TextUtils.isEmpty(fen)) {
            controller.loadGame(fen);
        } else if (!TextUtils.isEmpty(text)) {
            loadText(text);
        }
        // Also covers a FEN or text that failed to produce a game.
        if (GameController.game == null) {
            controller.setGame(new PositionAnalyzer());
        }
        presenter.openBoard(GameController.game);
        // Engines are initialised before initEngineViews, which sizes its views by
        // AnalysisController.engineCount.
        controller.initEngines(this);
        initEngineViews();
        refreshBoard();
        presenter.checkGameResult();
        // One button toggles: it stops all engines while analysisRunning is set, otherwise it
        // starts analysis.
        analyzeButton.setOnClickListener(v -> {
            if (AnalysisController.analysisRunning) {
                controller.stopEngines(this);
            } else {
                startAnalysis();
            }
        });
        findViewById(R.id.btnMoreLines).setOnClickListener(v -> changeLines(true));
        findViewById(R.id.btnFewerLines).setOnClickListener(v -> changeLines(false));
        // Undo goes through the controller with the service and only redraws, while back and
        // forward redraw and also re-analyse via showStep.
        findViewById(R.id.btnUndo).setOnClickListener(v -> {
            controller.undoMove(this, service);
            refreshBoard();
        });
        findViewById(R.id.btnBack).setOnClickListener(v -> {
            controller.takeBack();
            showStep();
        });
        findViewById(R.id.btnForward).setOnClickListener(v -> {
            // Forward is a no-op when there is no move to redo.
            if (controller.canRedo()) {
                GameController.game.goForward();
                showStep();
            }
        });
        bindService(new Intent(this, AnalysisService.class), connection, Context.BIND_AUTO_CREATE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Name of an engine file; the "eef" extra says whether that file exists in the app's files
        // directory.
        String serverEngine = prefs.getString("e0nm", null);
        // Extras: the stored "i_e_cf" string, its "i_e_cf_t" long (-1 when absent) and the
        // file-exists flag.
        startService(new Intent(new String(EngineInstallService.checkAction), null, this, EngineInstallService.class)
                .putExtra("ecf", prefs.getString("i_e_cf", null)).putExtra("ecft", prefs.getLong("i_e_cf_t", -1))
                .putExtra("eef", serverEngine != null && new File(getFilesDir(), serverEngine).exists()));
        BookDownloadService.enqueue(this);
    }

    @Override
    protected void onDestroy() {
        // Unbinding here pairs with bindService in onCreate.
        unbindService(connection);
        presenter.closeBoard(GameController.game);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void initEngineViews() {
        engineViews.removeAllViews();
        // Rebuilt from engineCount on every call, so slot and view indices always follow the
        // current engine order.
        engineTexts = new String[AnalysisController.engineCount][4];
        for (int i = 0; i < AnalysisController.engineCount; i++) {
            final int index = i;
            TextView view = new TextView(this);
            // The index is captured per view; after a removal the views are rebuilt so the
            // captured indices stay in step.
            view.setOnLongClickListener(v -> {
                removeEngine(index);
                return true;
            });
            engineViews.addView(view);
        }
        boardView.initArrays();
    }

    /** A long press on an engine's line closes that engine; the last one stays. */
    private void removeEngine(int index) {
        if (AnalysisController.engineCount > 1) {
            EngineController engine = AnalysisController.engines[index];
            // The engine is stopped before the controller removes it, and the views are rebuilt
            // afterwards.
            engine.stopEngine();
            engine.stop();
            controller.removeEngine(index, this);
            initEngineViews();
        }
    }

    private void startAnalysis() {
        if (service != null && AnalysisController.engines != null) {
            // Thread count comes from a string preference parsed as an int, defaulting to "1".
            controller.threads = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("key_engine_threads_2", "1"));
            // The start result becomes the running flag; false leaves the button ready to start
            // and shows engine_not_found.
            AnalysisController.analysisRunning = controller.startAnalysis(this, true, 2, this, false, service);
            if (!AnalysisController.analysisRunning) {
                statusView.setText(R.string.engine_not_found);
            }
        }
    }

    private void changeLines(boolean more) {
        if (AnalysisController.engines != null) {
            for (EngineController engine : AnalysisController.engines) {
                if (more) {
                    // Every engine's line count changes together, and the settings are saved
                    // before a running analysis restarts so the new count applies.
                    engine.increaseMultiPv();
                } else {
                    engine.decreaseMultiPv();
                }
            }
            controller.saveMultiPvSettings(this);
            if (AnalysisController.analysisRunning) {
                startAnalysis();
            }
        }
    }

    public void setStopIcon(int engineIndex) {
        // One button serves all engines, so engineIndex is ignored.
        analyzeButton.setText(R.string.stop);
    }

    public void setPlayIcon(int engineIndex) {
        // Clearing the flag here makes the next button press start analysis.
        AnalysisController.analysisRunning = false;
        analyzeButton.setText(R.string.analyze);
    }

    /** Shows the game's current position, its moves and the side to move. */
    public void refreshBoard() {
        PositionAnalyzer game = GameController.game;
        // The board draws flipped exactly when the controller uses the flipped square-name table.
        boardView.setFlipped(AnalysisController.squareNames == SquareNames.flipped);
        boardView.setPosition(BaseBoardView.toBoard(game.getPosition()));
        Move last = game.getLastMove();
        // -1, -1 marks no last move, as at the start of a game.
        boardView.setLastMove(last == null ? -1 : last.getFromSqi(), last == null ? -1 : last.getToSqi());
        // Arrows belong to the previous position, so they are cleared on every redraw.
        boardView.clearArrows();
        movesView.setText(game.toPgn());
        controller.updateSideToMove();
    }

    /** The board and the moves follow a step through the game; running engines analyse the position shown. */
    private void showStep() {
        refreshBoard();
        controller.analyzeRunningEngines(this, service);
    }

    @Override
    public void onUserMove(int fromIndex, int toIndex) {
        int result = controller.handleUserMove(fromIndex, toIndex, boardView.getPosition(),
                boardView.isFlipped() ? 1 : 0, fromIndex, this, service);
        // Result 3 asks for a promotion piece: dialog item which maps to Move.QUEEN - which, so
        // the first item gives Move.QUEEN and each later item the next lower value.
        if (result == 3) {
            final String[] pieces = getResources().getStringArray(R.array.promotion_pieces);
            new AlertDialog.Builder(this).setItems(pieces, (dialog, which) -> {
                afterMove(controller.playSelectedMove(this, Move.QUEEN - which, service));
            }).show();
        } else {
            afterMove(result);
        }
    }

    private void afterMove(int result) {
        // Result 2 is an illegal move: the status says so and the board is left as it was.
        if (result == 2) {
            statusView.setText(R.string.illegal_move);
        } else {
            statusView.setText("");
            refreshBoard();
            presenter.checkGameResult();
        }
    }

    /** Loads pasted or shared game text and tells what came of it; true when a game was loaded. */
    private boolean loadText(String text) {
        AnalysisController.GameStatus status = controller.parsePgnStatus(text);
        String[] messages = getResources().getStringArray(R.array.load_status);
        // status.status indexes the load_status strings; 0 means a game was loaded.
        statusView.setText(messages[status.status]);
        if (status.status == 0) {
            // Passes true unless sideToMove equals "White", including when it is null.
            controller.setSquareNames(!"White".equals(AnalysisController.sideToMove));
        }
        return status.status == 0;
    }

    private void onEngineMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // arg2 is the engine index and arg1 the slot; out-of-range messages, such as those
                // from a removed engine, are dropped.
                if (msg.arg2 < engineTexts.length && msg.arg1 < 4) {
                    engineTexts[msg.arg2][msg.arg1] = (String) msg.obj;
                    ((TextView) engineViews.getChildAt(msg.arg2)).setText(TextUtils.join("   ",
                            new String[]{text(msg.arg2, 0), text(msg.arg2, 1), text(msg.arg2, 2), text(msg.arg2, 3)}));
                }
                break;
            case 2:
                if (msg.arg2 < AnalysisController.engineCount) {
                    String move = (String) msg.obj;
                    // obj holds a coordinate move whose first four characters give the two
                    // squares; with normal names "e2e4" becomes "64" + "44" = "6444".
                    boardView.setArrow(msg.arg2, viewDigits(move.substring(0, 2)) + viewDigits(move.substring(2, 4)));
                }
                break;
            case 3:
                StringBuilder lines = new StringBuilder();
                // Lines are rebuilt from every engine's pvScores, one per line, with the trailing
                // newline trimmed.
                for (EngineController engine : AnalysisController.engines) {
                    for (String line : engine.pvScores) {
                        lines.append(line).append('\n');
                    }
                }
                linesView.setText(lines.toString().trim());
                break;
            case 5:
                refreshBoard();
                break;
            case 18:
                // Shows the position from the string in obj, with arg1 and arg2 as the last move,
                // without touching the game.
                boardView.setPosition(BaseBoardView.toBoard(new Position((String) msg.obj)));
                boardView.setLastMove(msg.arg1, msg.arg2);
                break;
        }
    }

    private String text(int engine, int slot) {
        return engineTexts[engine][slot] == null ? "" : engineTexts[engine][slot];
    }

    /** Row and column digits on the board as shown of a square name like "e2". */
    private String viewDigits(String square) {
        // A linear search over the 64 view indices using the controller's table, or the normal
        // names when none is set; with flipped names "e2" is index 11, giving "13". An unmatched
        // name yields "00", the top-left square.
        for (int i = 0; i < 64; i++) {
            if (AnalysisController.squareNames != null ? AnalysisController.squareNames[i].equals(square)
                    : SquareNames.normal[i].equals(square)) {
                return "" + i / 8 + i % 8;
            }
        }
        return "00";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_annotate) {
            final String[] moveSymbols = getResources().getStringArray(MiscRes.annotation_symbols);
            final String[] positionSymbols = getResources().getStringArray(MiscRes.annotation_symbols_position);
            // Move symbols come first, then position symbols, so which indexes the combined list;
            // each label must contain '(' because only the text before it is applied.
            String[] all = new String[moveSymbols.length + positionSymbols.length];
            System.arraycopy(moveSymbols, 0, all, 0, moveSymbols.length);
            System.arraycopy(positionSymbols, 0, all, moveSymbols.length, positionSymbols.length);
            new AlertDialog.Builder(this).setItems(all, (dialog, which) ->
                    controller.applyAnnotation(all[which].substring(0, all[which].indexOf('(')), which, this)).show();
            return true;
        } else if (id == R.id.menu_paste) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard.hasPrimaryClip()) {
                // The board is reopened and redrawn even when loading failed; the result check
                // runs only after a successful load.
                boolean loaded = loadText(String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
                presenter.openBoard(GameController.game);
                refreshBoard();
                if (loaded) {
                    presenter.checkGameResult();
                }
                controller.analyzeRunningEngines(this, service);
            }
            return true;
        } else if (id == R.id.menu_share) {
            new ShareDialogFragment().show(getSupportFragmentManager(), "share");
            return true;
        } else if (id == R.id.menu_auto_analysis) {
            String threads = PreferenceManager.getDefaultSharedPreferences(this).getString("key_engine_threads_2", "1");
            // The thread preference is parsed here and passed on as the "threads" extra.
            startActivity(new Intent(this, AutoAnalysisActivity.class).putExtra("threads", Integer.parseInt(threads)));
            return true;
        } else if (id == R.id.menu_manage_engines) {
            startActivity(new Intent(this, ManageEnginesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showGameLink(String link) {
        statusView.setText(link);
    }

    @Override
    public void setLoading(boolean loading) {
        findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showMessage(int resId) {
        statusView.setText(resId);
    }

    @Override
    public void onShareOption(int id) {
        // PGN and FEN are built once, before the switch, whichever option was chosen.
        String pgn = controller.getPositionString(this, 0, false);
        String fen = AnalysisController.currentFen();
        switch (id) {
            case IdRes.tvShareGame:
                ShareUtils.shareText(this, pgn);
                break;
            case IdRes.tvShareGamePgnFile:
                // Named by the current time in milliseconds inside the app's external files
                // directory; on failure the exception message replaces the saved-path message.
                File file = new File(getExternalFilesDir(null), "game_" + System.currentTimeMillis() + ".pgn");
                try (Writer out = new FileWriter(file)) {
                    out.write(pgn);
                    statusView.setText(getString(R.string.game_saved, file.getPath()));
                } catch (IOException e) {
                    statusView.setText(e.getMessage());
                }
                break;
            case IdRes.tvSharePositionFen:
                ShareUtils.shareText(this, fen);
                break;
            case IdRes.tvSharePositionImage:
                ShareUtils.shareBoardImage(this, null, fen, boardView, "chess_position.png");
                break;
            case IdRes.tvCopyGamePgn:
                ShareUtils.copyText(this, "PGN", pgn);
                break;
            case IdRes.tvCopyGameFen:
                ShareUtils.copyText(this, "FEN", fen);
                break;
            case IdRes.tvShareGameLink:
                presenter.createGameLink(pgn);
                break;
        }
    }
}
