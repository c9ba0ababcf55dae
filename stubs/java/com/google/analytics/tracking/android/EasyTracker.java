// Stand-in for Google Analytics v3's com.google.analytics.tracking.android.EasyTracker. Instead of
// sending hits to Google it records them in `hits` (for the tests); none while the app is opted
// out (GoogleAnalytics.setAppOptOut).
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EasyTracker {
    /** Every hit sent, oldest first: "hitType" is "appview" (with "screenName") or "event". */
    public static final List<Map<String, String>> hits = new CopyOnWriteArrayList<Map<String, String>>();

    private static final EasyTracker instance = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return instance;
    }

    /** A screen view named after the activity's class. */
    public void activityStart(Activity activity) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("hitType", "appview");
        hit.put("screenName", activity.getClass().getName());
        send(hit);
    }

    /**
     * Empty here, unlike the SDK's activityStop, which records that the activity stopped.
     */
    public void activityStop(Activity activity) {}

    public void send(Map<String, String> hit) {
        if (!GoogleAnalytics.getInstance(null).getAppOptOut()) {
            hits.add(hit);
        }
    }
}
