/*
 * Wraps Urban Airship setup and push control behind static methods that share one initialized
 * flag. Call initialize first; it sets the flag only after a successful takeOff. Until then, the
 * push, channel and analytics methods return a default or do nothing, and initPushStatusBuilder
 * logs an error. onStart and onStop report the activity last given to setActivity. shutDown turns
 * push off and clears the flag, so initialize can run again.
 */
package com.evtetec.UrbanAirship;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.util.Log;

import com.urbanairship.UAirship;
import com.urbanairship.analytics.Analytics;

/**
 * <p>
 * Interface for wrapping the UrbanAirship calls
 * <br>
 */
public class UrbanAirshipWrapper {

    private static boolean mIsInitialized = false;

    private static Activity mActivity;

    public static void initialize(Application application) {
        String authority;
        ProviderInfo provider;
        if (!mIsInitialized) {
            try {
                authority = application.getPackageName() + ".urbanairship.provider";
                provider = application.getPackageManager().resolveContentProvider(authority, 0);

                // When no content provider resolves for the authority, takeOff is skipped and the
                // flag stays false, so every guarded method keeps returning defaults.
                if (provider == null) {
                    Log.e("UrbanAirshipWrapper", "Provider Info Missing, check manifest and matching packagename");
                } else {
                    // Initialize Urban Airship
                    UAirship.takeOff(application);

                    // Disable sending tags with each install/update of the app.
                    UAirship.shared().getPushManager().setChannelTagRegistrationEnabled(false);
                    if (UAirship.shared().getPushManager().isPushEnabled()) {
                        UAirship.shared().getPushManager().setPushEnabled(true);
                    }

                    mIsInitialized = true;
                }
            } catch (Exception e) {
                // An exception also leaves the flag false, so a later call to initialize tries the
                // whole setup again.
                Log.e("UrbanAirshipWrapper", "Initialize exception: " + e.getMessage());
            }
        }
    }

    public static boolean isPushEnabled() {
        if (!mIsInitialized) {
            return false;
        }
        return UAirship.shared().getPushManager().isPushEnabled();
    }

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }


    public static void initPushStatusBuilder(Context context) {
        if (!mIsInitialized) {
            Log.e("UrbanAirshipWrapper", "Attempted to set notif factory before initializing");
            return;
        }
        // A null context leaves the current notification factory in place, and nothing is logged.
        if(null != context) {
            UrbanAirshipPushStatusBuilder pushStatusBuild = new UrbanAirshipPushStatusBuilder(context);
            UAirship.shared().getPushManager().setNotificationFactory(pushStatusBuild);

        }
    }

    public static String getAPID() {
        // Callers get this empty string back whenever initialize has not succeeded, instead of a
        // channel id.
        String apid = "";

        if (mIsInitialized) {
            apid = UAirship.shared().getPushManager().getChannelId();
        }

        return apid;
    }

    public static void enablePush() {
        if (mIsInitialized) {
            UAirship.shared().getPushManager().setPushEnabled(true);
        }
    }

    public static void disablePush() {
        if (mIsInitialized) {
            UAirship.shared().getPushManager().setPushEnabled(false);
        }
    }

    public static void onStart() {
        if (mIsInitialized) {
            UAirship.shared().getAnalytics();
            // Uses the activity stored by setActivity, so setActivity must be called before
            // onStart and onStop to report the right activity.
            Analytics.activityStarted(mActivity);
        }
    }

    public static void onStop() {
        if (mIsInitialized) {
            UAirship.shared().getAnalytics();
            Analytics.activityStopped(mActivity);

        }
    }

    public static void shutDown() {
        if (mIsInitialized) {
            UAirship.shared().getPushManager().setPushEnabled(false);
            mIsInitialized = false;
        }
    }
}
