/*
 * Stand-in for the Google IMA SDK's AdsLoader, which no registry here serves: a request is answered
 * on the main looper, as a network answer would arrive, with an AdsManager for one linear pre-roll
 * ad whose media is the ad tag URL (no VAST is fetched).
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private final List<AdsLoadedListener> mLoadedListeners = new ArrayList<>();
    private AdsManager mAdsManager;

    AdsLoader() {
    }

    /** A request has nothing to fetch, so it never fails here; ad errors come from the player through the AdsManager. */
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        mLoadedListeners.add(listener);
    }

    public void removeAdsLoadedListener(AdsLoadedListener listener) {
        mLoadedListeners.remove(listener);
    }

    public void requestAds(AdsRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            mAdsManager = new AdsManager(request.mAdDisplayContainer.getPlayer(), request.mAdTagUrl);
            for (AdsLoadedListener listener : new ArrayList<>(mLoadedListeners)) {
                listener.onAdsManagerLoaded(new AdsManagerLoadedEvent(mAdsManager));
            }
        });
    }

    /** The content has ended: once the last manager's ad is over, its listeners hear ALL_ADS_COMPLETED. */
    public void contentComplete() {
        if (mAdsManager != null) {
            mAdsManager.contentComplete();
        }
    }
}
