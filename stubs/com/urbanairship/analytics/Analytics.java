// Stand-in for the Urban Airship SDK's Analytics, which no registry serves: with no server to
// report to, activity starts and stops are only logged.
package com.urbanairship.analytics;

import android.app.Activity;
import android.util.Log;

public class Analytics {
    private static final String TAG = "UAnalytics";

    public static void activityStarted(Activity activity) {
        Log.i(TAG, "activity started: " + activity);
    }

    public static void activityStopped(Activity activity) {
        Log.i(TAG, "activity stopped: " + activity);
    }
}
