/*
 * Stand-in for the Google IMA SDK's AdsManagerLoadedEvent, which no registry here serves: it carries
 * the AdsManager an ads request produced.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {
    private final AdsManager mAdsManager;

    AdsManagerLoadedEvent(AdsManager adsManager) {
        mAdsManager = adsManager;
    }

    public AdsManager getAdsManager() {
        return mAdsManager;
    }
}
