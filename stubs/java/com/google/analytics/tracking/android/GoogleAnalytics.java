// Stand-in for Google Analytics v3's com.google.analytics.tracking.android.GoogleAnalytics: keeps
// the app-level opt-out that EasyTracker obeys.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();
    private volatile boolean optOut;

    /**
     * Ignores the context, so EasyTracker here can pass null.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public boolean getAppOptOut() {
        return optOut;
    }

    public void setAppOptOut(boolean optOut) {
        this.optOut = optOut;
    }
}
