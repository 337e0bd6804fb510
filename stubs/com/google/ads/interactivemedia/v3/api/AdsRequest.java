/*
 * Stand-in for the Google IMA SDK's AdsRequest, which no registry here serves: the ad tag URL (taken
 * by the stand-in as the media of one linear pre-roll ad), the display container and the content's
 * progress provider.
 */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public class AdsRequest {
    String mAdTagUrl;
    AdDisplayContainer mAdDisplayContainer;
    /**
     * Never read in this stub, whereas the IMA SDK polls it to time mid-roll ads.
     */
    private ContentProgressProvider mContentProgressProvider;

    AdsRequest() {
    }

    public void setAdTagUrl(String adTagUrl) {
        mAdTagUrl = adTagUrl;
    }

    public void setAdDisplayContainer(AdDisplayContainer adDisplayContainer) {
        mAdDisplayContainer = adDisplayContainer;
    }

    public void setContentProgressProvider(ContentProgressProvider contentProgressProvider) {
        mContentProgressProvider = contentProgressProvider;
    }
}
