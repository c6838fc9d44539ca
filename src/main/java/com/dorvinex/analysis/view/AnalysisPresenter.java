/*
 * Mediates between an AnalysisView and the shared AnalysisController for attaching and detaching
 * boards, game-result messages and game links. createGameLink starts a GameIdFetchTask with this
 * presenter as its callback and turns on the view's loading state. onResult is called on the main
 * thread; it turns loading off and then either records and shows the id or shows an error.
 */
package com.dorvinex.analysis.view;

import android.os.AsyncTask;
import android.text.TextUtils;

import chesspresso.position.Position;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.dorvinex.analysis.network.GameIdFetchTask;
import com.dorvinex.common.controller.AnalysisController;

import game.model.PositionAnalyzer;

import lib.common.res.Strings;

public class AnalysisPresenter implements GameIdFetchTask.GameIdCallback {

    private final AnalysisView view;

    public AnalysisPresenter(AnalysisView view) {
        this.view = view;
    }

    @Override
    public void onResult(String gameId) {
        if (view != null) {
            view.setLoading(false);

            if (gameId != null) {
                // The id is stored in the controller before the view shows it.
                AnalysisController.instance.setGameInfo("", gameId);
                view.showGameLink(gameId);
            } else {
                view.showMessage(Strings.game_link_creation_error);
            }
        }
    }

    public void openBoard(PositionAnalyzer pa) {
        AnalysisController.attach(pa);
    }

    public void closeBoard(PositionAnalyzer pa) {
        AnalysisController.detach(pa);
    }

    public void refreshBoard(PositionAnalyzer pa) {
        pa.refresh();
    }

    public void createGameLink(String pgn) {
        // A null or empty PGN is ignored, with no loading state and no message.
        if (!TextUtils.isEmpty(pgn)) {
            view.setLoading(true);

            FirebaseUser fbuser = FirebaseAuth.getInstance().getCurrentUser();
            // Signed-out users send a null uid.
            String uid = fbuser != null ? fbuser.getUid() : null;

            // The serial executor runs link requests one after another, never in parallel.
            new GameIdFetchTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, pgn, uid);
        }
    }

    public void checkGameResult() {
        Position position = AnalysisController.instance.getPosition();

        // Mate is tested first. A position that is neither mate nor stalemate shows no message.
        if (position.isMate()) {
            view.showMessage(Strings.result_checkmate);
        } else if (position.isStaleMate()) {
            view.showMessage(Strings.result_stalemate);
        }
    }
}
