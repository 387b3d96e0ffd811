package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Play services' GoogleAnalytics (not served by any registry here). It sends nothing
 * and keeps the app-wide opt-out flag.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private boolean mAppOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }
}
