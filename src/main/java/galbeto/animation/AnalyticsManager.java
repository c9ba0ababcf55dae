/*
 * Wraps the Google Analytics tracker in static helpers, each taking the calling Activity. Every
 * tracking helper ends in trackEventWithCategory, which builds an event map from category, action,
 * label and value and sends it through the activity's EasyTracker. The helpers differ only in the
 * fixed strings they pass: UI button presses, system events, upsells (the product name as action,
 * App or Store as label), store actions and store notifications. Opt-out is an app-wide flag on
 * the GoogleAnalytics singleton. trackActivityStart and trackActivityStop forward an activity's
 * start and stop to EasyTracker for paired use.
 */
package galbeto.animation;

import android.app.Activity;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;

public class AnalyticsManager {
        
    /**
     * These strings are the category, action and label values recorded in reports; changing one
     * changes where new events are grouped.
     */
    static private final String EVENT_STR          = "event";
    static private final String UPSELL_STR         = "upsell";
    static private final String APP_STR            = "App";
    static private final String STORE_STR          = "Store";
    static private final String PREMIUM            = "Premium";
    static private final String UI_ACTION          = "uiAction";
    static private final String SYSTEM_STR         = "system";
    static private final String STORE_ACTION_STR   = "storeAction";
    static private final String STORE_NOTIF_STR    = "storeNotification";
    
    static private final String BUTTON_PRESS    = "buttonPress";
    
    /**
     * Reads the app-level flag kept by the GoogleAnalytics singleton for this context, not the
     * stored preference.
     */
    static public boolean isOptOut(Activity activity) {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(activity);
        return ga.getAppOptOut();
    }
    
    static public void setOptOut(Activity activity,
                                 boolean isOptOut)
    {
        GoogleAnalytics.getInstance(activity).setAppOptOut(isOptOut);
        // The log shows the inverse: enabled is true when not opted out.
        Log.i ("Google Analytics", "GA enabled: " + String.valueOf (!isOptOut));
    }
    
    static public void trackActivityStart (Activity activity)
    {
        EasyTracker.getInstance (activity).activityStart (activity);
    }
    static public void trackActivityStop (Activity activity)
    {
        EasyTracker.getInstance (activity).activityStop (activity);
    }
    
    // Track an event with category, action, label, and value.
    static public void trackEventWithCategory (Activity activity,
                                               String category,
                                               String action,
                                               String label,
                                               Long   value)
    {
        // The map is built and sent in one step; nothing is queued or kept here.
        EasyTracker.getInstance(activity).send
                (MapBuilder.createEvent(category,     // Event category (required)
                                        action,       // Event action (required)
                                        label,        // Event label
                                        value)        // Event value (as 64-bit long integer)
                .build());
    }
    
    /**
     * The primitive value is autoboxed to Long. Example: label "play" and value 1 send category
     * uiAction, action buttonPress, label play, value 1.
     */
    static public void trackButtonEventWithLabel (Activity activity,
                                                  String label,
                                                  long value) {
        trackEventWithCategory (activity,
                                UI_ACTION,
                                BUTTON_PRESS,        // Action
                                label,               // Label
                                value);              // Value
    }
    
    static public void trackSystemEventWithLabel (Activity activity,
                                                  String label,
                                                  Long value) {
        trackEventWithCategory (activity,
                                SYSTEM_STR,
                                EVENT_STR,           // Action
                                label,               // Label
                                value);              // Value
    }
    
    /**
     * The product name is the action, label App, value 0; trackUpsellStoreWithProdName differs
     * only in the Store label.
     */
    static public void trackUpsellAppWithProdName (Activity activity,
                                                   String prodName) {
        trackEventWithCategory (activity,
                                UPSELL_STR,
                                prodName,
                                APP_STR,
                                0L);
    }
    
    static public void trackUpsellStoreWithProdName (Activity activity,
                                                    String prodName) {
        trackEventWithCategory (activity,
                                UPSELL_STR,
                                prodName,
                                STORE_STR,
                                0L);
    }
    
    /**
     * Like trackUpsellAppWithProdName with the fixed action Premium.
     */
    static public void trackUpsellApp (Activity activity) {
        trackEventWithCategory (activity,
                                UPSELL_STR,
                                PREMIUM,
                                APP_STR,
                                0L);
    }
    
    static public void trackUpsellStore (Activity activity) {
        trackEventWithCategory (activity,
                                UPSELL_STR,
                                PREMIUM,
                                STORE_STR,
                                0L);
    }
    
    /**
     * Store events reuse the buttonPress action under their own storeAction category.
     */
    static public void trackStoreEventWithLabel (Activity activity,
                                                 String label,
                                                 Long value) {
        trackEventWithCategory (activity,
                                STORE_ACTION_STR,
                                BUTTON_PRESS,
                                label,
                                value);
    }
    
    /**
     * Unlike the other store helper, the caller chooses the action.
     */
    static public void trackStoreNotificationWithAction (Activity activity,
                                                         String action,
                                                         String label,
                                                         Long value) {
        trackEventWithCategory (activity,
                                STORE_NOTIF_STR,
                                action,
                                label,
                                value);
    }
}
