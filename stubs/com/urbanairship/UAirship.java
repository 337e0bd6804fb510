// Stand-in for the Urban Airship SDK's UAirship, which no registry serves: the SDK's entry point,
// set up by takeOff, holding the application, its PushManager and Analytics.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.push.PushManager;

public class UAirship {
    private static UAirship sShared;
    private static Context sContext;

    private final PushManager pushManager;
    private final Analytics analytics = new Analytics();

    private UAirship(Application application) {
        pushManager = new PushManager(application);
    }

    /** Sets up the shared instance for this application. */
    public static void takeOff(Application application) {
        sContext = application;
        sShared = new UAirship(application);
    }

    /** The instance takeOff made; null before takeOff. */
    public static UAirship shared() {
        return sShared;
    }

    public static Context getApplicationContext() {
        return sContext;
    }

    /** The application's label. */
    public static String getAppName() {
        return sContext.getApplicationInfo().loadLabel(sContext.getPackageManager()).toString();
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public Analytics getAnalytics() {
        return analytics;
    }
}
