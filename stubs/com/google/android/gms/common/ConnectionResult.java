/*
 * Stand-in for Google Play services' ConnectionResult, which no registry serves: why a
 * GoogleApiClient could not connect, and the screen (an Intent) that lets the user resolve it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public final class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;
    private final Intent mResolution;

    public ConnectionResult(int errorCode, Intent resolution) {
        mErrorCode = errorCode;
        mResolution = resolution;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    /** Starts the resolution screen; its answer comes back to the activity's onActivityResult. */
    public void startResolutionForResult(Activity activity, int requestCode) {
        // Starts a plain Intent, where Play services sends a PendingIntent through
        // startIntentSenderForResult.
        activity.startActivityForResult(mResolution, requestCode);
    }
}
