/*
 * Stand-in for the Google IMA SDK's AdEvent, which no registry here serves: the type of one step of
 * the stand-in's ad playback.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    /**
     * Only nine of the IMA SDK's event types, so events such as CLICKED or FIRST_QUARTILE never
     * arrive.
     */
    public enum AdEventType {
        ALL_ADS_COMPLETED, COMPLETED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, PAUSED, RESUMED,
        SKIPPED, STARTED, LOADED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    private final AdEventType mType;

    AdEvent(AdEventType type) {
        mType = type;
    }

    public AdEventType getType() {
        return mType;
    }
}
