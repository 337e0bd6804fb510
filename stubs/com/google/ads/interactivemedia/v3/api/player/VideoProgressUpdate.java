/*
 * Stand-in for the Google IMA SDK's VideoProgressUpdate, which no registry here serves: a position
 * and a duration in milliseconds.
 */
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    /**
     * Neither value can be read back, as this stub has no getCurrentTime or getDuration like the
     * IMA SDK's class.
     */
    private final long mCurrentTimeMs;
    private final long mDurationMs;

    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        mCurrentTimeMs = currentTimeMs;
        mDurationMs = durationMs;
    }
}
