/*
 * Builds a fragment whose arguments carry a user id under "data" and a player id under "playerid",
 * and whose view is the inflated ks_fragment layout.
 */
package com.elnolin.ks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.common.base.R;

public class KSFragment extends Fragment {

    public static KSFragment newInstance(String userId, String playerId) {
        Bundle args = new Bundle();
        args.putString("data", userId);
        args.putString("playerid", playerId);
        KSFragment fragment = new KSFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.ks_fragment, container, false);
    }
}
