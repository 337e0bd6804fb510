package com.evtetec.maker;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.Map;

/**
 * IMA-backed ad manager. It receives loader, ad and error callbacks itself and forwards them to
 * the content controller and the ad event listeners.
 */
public class VideoAdsManagerIMA extends VideoAdsManager implements AdsLoader.AdsLoadedListener, AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

    private final int COMPANION_AD_SLOT_WIDTH = 728;
    private final int COMPANION_AD_SLOT_HEIGHT = 90;

    private String mAdTagURL;
    private String mLanguage;
    private ContentProgressProvider mContentProgressProvider;
    private AdDisplayContainer mAdDisplayContainer;

    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;

    private boolean mIsAdPlaying = false;
    private boolean mIsAdsComplete = false;

    protected VideoAdsManagerIMA(Context context) {
            super(context);
            MakerVideoPlayer.logi("VideoAdsManagerIMA Init");
        }


    /**
     * Configure the IMA ads manager using a known set of arguments
     */
    @Override
    public void setConfig(Map<String,Object> config) {
        // Missing keys yield null, which is passed straight to each setter. A value of the wrong
        // type throws ClassCastException here.
        setAdTagURL((String)config.get("adTagURL"));
        setLanguage((String)config.get("language"));
        setCompanionAdSlot((ViewGroup)config.get("companionAdSlot"));
        setAdContainer((ViewGroup)config.get("adContainer"));
        setAdPlayer((VideoAdPlayer)config.get("adPlayer"));
        setContentProgressProvider((ContentProgressProvider)config.get("contentProgressProvider"));
    }

    public void setAdTagURL(String adTagURL) {
        mAdTagURL = adTagURL;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public void setCompanionAdSlot(ViewGroup companionContainer) {
        // Each container setter creates the display container lazily, so the setters can be called
        // in any order.
        if(mAdDisplayContainer == null) {
            mAdDisplayContainer = ImaSdkFactory.getInstance().createAdDisplayContainer();
        }

        CompanionAdSlot companionAdSlot = ImaSdkFactory.getInstance().createCompanionAdSlot();
        companionAdSlot.setContainer(companionContainer);
        // The companion slot always has a fixed size of 728 by 90.
        companionAdSlot.setSize(COMPANION_AD_SLOT_WIDTH, COMPANION_AD_SLOT_HEIGHT);

        ArrayList<CompanionAdSlot> companionAdSlots = new ArrayList<CompanionAdSlot>();
        companionAdSlots.add(companionAdSlot);
        mAdDisplayContainer.setCompanionSlots(companionAdSlots);
    }

    public void setAdContainer(ViewGroup adContainer) {
        if(mAdDisplayContainer == null) {
            mAdDisplayContainer = ImaSdkFactory.getInstance().createAdDisplayContainer();
        }

        mAdDisplayContainer.setAdContainer(adContainer);
    }

    public void setAdPlayer(VideoAdPlayer adPlayer) {
        if(mAdDisplayContainer == null) {
            mAdDisplayContainer = ImaSdkFactory.getInstance().createAdDisplayContainer();
        }

        mAdDisplayContainer.setPlayer(adPlayer);
    }

    public void setContentProgressProvider(ContentProgressProvider contentProgressProvider) {
        mContentProgressProvider = contentProgressProvider;
    }


    @Override
    public void destroy() {
        reset();
        // An ads request may still be answered; the loader must not call back into this object.
        if (mAdsLoader != null) {
            mAdsLoader.removeAdErrorListener(this);
            mAdsLoader.removeAdsLoadedListener(this);
        }
        mAdsLoader = null;
        mAdDisplayContainer = null;
        mContentProgressProvider = null;

        super.destroy();
    }

    /**
     * Destroy the current ads manager instance
     */
    public void reset() {
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
        }

        // mIsAdsComplete is left unchanged, so completion stays visible after the manager is
        // destroyed.
        mIsAdPlaying = false;
    }


    /**
     * Determine if ad playing is currently in progress
     */
    @Override
    public boolean getIsAdPlaying() {
        return mIsAdPlaying;
    }

    /**
     * Determine if ads are complete
     */
    @Override
    public boolean getIsAdsComplete() {
        return mIsAdsComplete;
    }



    public void toggleAdPlaying() {
        // This only issues pause or resume. mIsAdPlaying changes later, when the PAUSED or RESUMED
        // event arrives.
        if (mIsAdPlaying) {
            mAdsManager.pause();
        } else {
            mAdsManager.resume();
        }
    }

    /**
     * contentComplete signals that we have reached the end of our content and notifies the ads loader
     * to play postroll as configured
     */
    @Override
    public void contentComplete() {
        // start() creates no loader when it hands straight back to the content.
        if (mAdsLoader != null) {
            mAdsLoader.contentComplete();
        }
    }



    /**
     * Trigger ad loading lifecycle
     */
    @Override
    public void start() {
        //Short circuit ad lifecycle if no ad tag url specified
        if (mAdTagURL == null || mAdTagURL.isEmpty()) {
            MakerVideoPlayer.loge("Null or Empty ad tag URL specified");
            mContentController.contentResume();
            return;
        }

        //Error if not properly configured
        if (mAdDisplayContainer == null || mAdDisplayContainer.getPlayer() == null || mAdDisplayContainer.getAdContainer() == null) {
            MakerVideoPlayer.loge("AdDisplayContainer incorrectly configured");
            mContentController.contentResume();
            return;
        }

        //Clear any previous ads cycle completion flags
        mIsAdsComplete = false;

        // Create the ads loader and trigger ads cycle
        if (mAdsLoader == null) {
            ImaSdkSettings imaSdkSettings = new ImaSdkSettings();
            imaSdkSettings.setLanguage(mLanguage);

            // Create the ads loader if it doesn't exist
            mAdsLoader = ImaSdkFactory.getInstance().createAdsLoader(mContext, imaSdkSettings);
            mAdsLoader.addAdErrorListener(this);
            mAdsLoader.addAdsLoadedListener(this);
        } else {
            // Reset and destroy ads manager before executing ads request/load cycle again
            reset();
            mAdsLoader.contentComplete();
        }

        AdsRequest request = ImaSdkFactory.getInstance().createAdsRequest();
        request.setAdTagUrl(mAdTagURL);
        request.setAdDisplayContainer(mAdDisplayContainer);
        request.setContentProgressProvider(mContentProgressProvider);

        // Request ads from the ads loader
        mAdsLoader.requestAds(request);
    }


    /** Callback when ad loading lifecycle is complete. */
    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        mAdsManager = adsManagerLoadedEvent.getAdsManager();

        // Listeners are registered before init so no events from initialisation are missed.
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);
        mAdsManager.init();
    }

    /** Callback when an Ad error event is received. */
    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        MakerVideoPlayer.loge("Ad Error: " + adErrorEvent.getError().getMessage());

        //Set content controller to move to next stage in the process
        mIsAdPlaying = false;
        // Any error, from the loader or the manager, hands control back to the content.
        mContentController.contentResume();
    }


    /** Callback when an Ad event is received. */
    @Override
    public void onAdEvent(AdEvent adEvent) {
        MakerVideoPlayer.logi("Ad Event: " + adEvent.getType());

        switch (adEvent.getType()) {
            case ALL_ADS_COMPLETED:
                // The flag is set before reset, and reset leaves it as is, so listeners that call
                // getIsAdsComplete during adsComplete see true.
                mIsAdsComplete = true;
                reset();
                adsComplete(true);
                break;
            case COMPLETED:
                mIsAdPlaying = false;
                adStop();
                break;
            case CONTENT_PAUSE_REQUESTED:
                mContentController.contentPause();
                break;
            case CONTENT_RESUME_REQUESTED:
                //Signal content to continue playing
                mContentController.contentResume();
                break;
            case PAUSED:
                mIsAdPlaying = false;
                adPause();
                break;
            case RESUMED:
                mIsAdPlaying = true;
                adPlay();
                break;
            case SKIPPED:
                mIsAdPlaying = false;
                // A skip ends this ad only; ALL_ADS_COMPLETED reports completion once the ads are
                // done.
                adStop();
                break;
            case STARTED:
                mIsAdPlaying = true;
                adPlay();
                break;
            //Automatically play the ad when the ad loads
            case LOADED:
                mAdsManager.start();
                break;
            default:
                break;
        }
    }
}
