// Stand-in for a Play services analytics tracker: keeps its settings and last screen, sends nothing.
package com.google.android.gms.analytics;

public class Tracker {

    public final int configResId;
    public boolean advertisingIdCollection;
    public String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }
}
