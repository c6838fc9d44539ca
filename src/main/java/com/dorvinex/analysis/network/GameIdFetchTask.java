/*
 * Posts a game's PGN text to a server on a background thread and hands the returned game id to a
 * callback on the main thread. doInBackground takes the PGN and the user id from the arguments
 * passed to execute. fetchGameId builds the request URL from PREFIX and from FORMAT filled in with
 * the user id. onPostExecute forwards the result, which is null when the request or JSON parsing
 * fails or the reply has no gameid field.
 */
package com.dorvinex.analysis.network;

import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import lib.net.http.HttpUtils;

import java.io.IOException;

public class GameIdFetchTask extends AsyncTask<String, String, String> {

    public static final char[] PREFIX = {};
    private static final char[] FORMAT = {};

    public interface GameIdCallback {
        void onResult(String id);
    }
    private final GameIdCallback callback;

    public GameIdFetchTask(GameIdCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String[] params) {
        // Callers must pass at least two arguments, with the PGN first and the user id second.
        String pgn = params[0];
        String uid = params[1];
        return fetchGameId(pgn, uid);
    }

    @Override
    protected void onPostExecute(String gameId) {
        super.onPostExecute(gameId);

        if (callback != null) {
            callback.onResult(gameId);
        }
    }

    protected String fetchGameId(String pgn, String uid) {
        String base = new String(PREFIX);
        String url = base + String.format(new String(FORMAT), uid);

        String id = null;

        try {
            String response = HttpUtils.post(url, pgn);

            JsonObject json = new JsonParser().parse(response).getAsJsonObject();
            if (json != null && json.has("gameid")) {
                id = json.get("gameid").getAsString();
            }
        } catch (IOException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            e.printStackTrace();
        }

        return id;
    }
}
