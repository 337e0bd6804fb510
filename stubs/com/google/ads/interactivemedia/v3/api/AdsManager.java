/*
 * Stand-in for the Google IMA SDK's AdsManager, which no registry here serves: it plays one linear
 * pre-roll ad in the app's VideoAdPlayer and turns the player's callbacks into ad events.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

public class AdsManager {
    private final VideoAdPlayer mPlayer;
    private final String mAdUrl;
    private final List<AdEvent.AdEventListener> mEventListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();
    private boolean mStarted;
    private boolean mOver;
    private boolean mAllCompleted;
    private boolean mDestroyed;

    /**
     * The player's progress is never polled, so no quartile events follow, unlike the IMA SDK,
     * which reads getAdProgress to fire them.
     */
    private final VideoAdPlayer.VideoAdPlayerCallback mCallback = new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onPlay() {
            if (!mStarted && !mOver) {
                mStarted = true;
                fire(AdEventType.STARTED);
            }
        }

        @Override
        public void onPause() {
            if (mStarted && !mOver) {
                fire(AdEventType.PAUSED);
            }
        }

        @Override
        public void onResume() {
            if (mStarted && !mOver) {
                fire(AdEventType.RESUMED);
            }
        }

        @Override
        public void onError() {
            if (!mOver && !mDestroyed) {
                mOver = true;
                AdErrorEvent event = new AdErrorEvent(new Exception("The ad's media could not be played: " + mAdUrl));
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(mErrorListeners)) {
                    listener.onAdError(event);
                }
            }
        }

        /** Answered on the main looper once the player's own completion handling has returned, as the SDK's answer would come. */
        @Override
        public void onEnded() {
            if (!mOver) {
                mOver = true;
                new Handler(Looper.getMainLooper()).post(() -> {
                    fire(AdEventType.COMPLETED);
                    fire(AdEventType.CONTENT_RESUME_REQUESTED);
                });
            }
        }
    };

    AdsManager(VideoAdPlayer player, String adUrl) {
        mPlayer = player;
        mAdUrl = adUrl;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        mEventListeners.add(listener);
    }

    /** Loads the ad into the player, then fires LOADED. */
    public void init() {
        mPlayer.addCallback(mCallback);
        mPlayer.loadAd(mAdUrl);
        fire(AdEventType.LOADED);
    }

    /** Asks the content to pause, then plays the ad. */
    public void start() {
        fire(AdEventType.CONTENT_PAUSE_REQUESTED);
        mPlayer.playAd();
    }

    public void pause() {
        mPlayer.pauseAd();
    }

    public void resume() {
        mPlayer.resumeAd();
    }

    /** Stops hearing the player; no event follows. */
    public void destroy() {
        mDestroyed = true;
        mPlayer.removeCallback(mCallback);
    }

    void contentComplete() {
        if (mOver && !mAllCompleted) {
            mAllCompleted = true;
            fire(AdEventType.ALL_ADS_COMPLETED);
        }
    }

    private void fire(AdEventType type) {
        if (mDestroyed) {
            return;
        }
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener listener : new ArrayList<>(mEventListeners)) {
            listener.onAdEvent(event);
        }
    }
}
