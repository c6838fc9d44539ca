/*
 * Preference whose view shows an image loaded through ImageLoader using the application's user
 * token, hiding the image when no token exists. onCreateView builds and binds the view once and
 * returns the same cached view on later calls, and each first bind also records a tracking event.
 */
package com.dorvinex.analysis.ui;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dorvinex.analysis.MyApplication;
import com.dorvinex.analysis.ui.cache.ImageLoader;
import com.dorvinex.analysis.util.AppUtils;
import com.dorvinex.common.views.ScaleImageView;

import app.res.values.IdRes;

public class CustomAdPreference extends Preference {

    private View adView;
    private ImageLoader adLoader;

    public CustomAdPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Returning the cached view keeps the image from being loaded again each time the list
        // redraws.
        if (adView != null) {
            return adView;
        }
        adView = super.onCreateView(parent);
        // The cast requires the preference to be created with an Activity context.
        Activity activity = (Activity) getContext();
        adLoader = new ImageLoader(getContext());
        bindAdImage(adView, activity);
        return adView;
    }

    private void bindAdImage(View v, final Activity a) {
        ScaleImageView imgAd = (ScaleImageView) v.findViewById(IdRes.imgNetAd);
        MyApplication app = (MyApplication) a.getApplication();
        // A null token means nothing is loaded and the image view is removed from layout with
        // GONE.
        if(app.userToken != null) {
            adLoader.load(app.userToken, imgAd);
        }
        else{
            // nothing to load, hide the ad image
            imgAd.setVisibility(View.GONE);
        }
        // The event is recorded on each first bind whether or not an image was requested.
        AppUtils.trackEvent("SettingsActivity", "Ad", "shown", app, app.deviceToken);
    }

    public CustomAdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomAdPreference(Context context) {
        super(context);
    }
}
