// Stand-in for the analytics service, which cannot be reached here: it sends nothing and only
// logs the activities and screen names that it is given (tag "Analytics").
package com.seltavik.ed.analytics;

import android.app.Activity;
import android.util.Log;

public class AnalyticsTracker {
    private static final String TAG = "Analytics";
    private static AnalyticsTracker instance;

    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void onActivityStart(Activity activity) {
        Log.i(TAG, "activity start: " + activity.getClass().getSimpleName());
    }

    public void onActivityStop(Activity activity) {
        Log.i(TAG, "activity stop: " + activity.getClass().getSimpleName());
    }

    public void trackScreenStart(String screenName) {
        Log.i(TAG, "screen start: " + screenName);
    }

    public void trackScreenEnd(String screenName) {
        Log.i(TAG, "screen end: " + screenName);
    }
}
