/*
 * Handles an incoming link by reading the fen parameter from its query string and, when it is
 * present, opening BoardActivity with that position; otherwise it shows an error toast. onCreate
 * always finishes the activity, so it never shows a screen of its own.
 */
package com.dorvinex.analysis.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import app.base.res.R;
import app.base.util.UrlUtils;

import com.dorvinex.common.ui.CommonActivity;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class NICActivity extends CommonActivity {

    private boolean openFenFromIntent() {
        Intent data = getIntent();
        data.getData();

        data.getExtras();

        String url = data.getDataString();

        boolean fenOpened = false;
        if (!TextUtils.isEmpty(url)) {
            try {

                // Everything after the first '?' is parsed as the query; without a '?', indexOf
                // returns -1 and the whole URL is parsed.
                int questionIndex = url.indexOf('?');

                String queryString = url.substring(questionIndex + 1);
                Map<String, String> query_pairs;

                query_pairs = UrlUtils.splitQuery(queryString);

                String fen = query_pairs.get("fen");

                // An empty or missing fen leaves fenOpened false, so onCreate shows the error
                // toast.
                if (!TextUtils.isEmpty(fen)) {
                    Intent board = new Intent(this, BoardActivity.class);
                    board.putExtra("KEY_FEN", fen);
                    startActivity(board);
                    fenOpened = true;

                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return fenOpened;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!openFenFromIntent()) {
            Toast.makeText(this, R.string.msg_nic_game_error,
                    Toast.LENGTH_LONG).show();
        }

        finish();
    }
}
