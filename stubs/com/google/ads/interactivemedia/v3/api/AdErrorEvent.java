/*
 * Stand-in for the Google IMA SDK's AdErrorEvent, which no registry here serves: it carries the
 * error that ended the stand-in's ad.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    public interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }

    private final Exception mError;

    AdErrorEvent(Exception error) {
        mError = error;
    }

    public Exception getError() {
        return mError;
    }
}
