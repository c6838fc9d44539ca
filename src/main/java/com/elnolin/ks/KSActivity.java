/*
 * Hosts a KSFragment in the content_main container, built from the "data" and "playerid" intent
 * extras.
 */
package com.elnolin.ks;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import app.common.base.R;

public class KSActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ks_activity);

        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment, so adding it again would stack a second one.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {

                String userId = extras.getString("data");
                String playerId = extras.getString("playerid");
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.content_main, KSFragment.newInstance(userId, playerId));
                transaction.commit();
            }
        }
    }
}
