package com.evtetec.maker;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A wrapper class to abstract implementation of third party video ads management.
 * Provided as a generic adapter and base class for concrete video ad managers
 */
public class VideoAdsManager {

    /** An interface to communicate with content player from ad manager
     */
    public interface ContentController {
        void contentPause();
        void contentResume();
    }

    /** An interface to sync ad events with content controller
     */
    public interface AdEventListener {
        void adPlay();
        void adPause();
        void adStop();
        void adsComplete(boolean displayed);
    }
    protected List<AdEventListener> mAdEventListeners = new ArrayList<AdEventListener>();

    protected Context mContext;
    protected ContentController mContentController;

    /**
     * Create a VideoAdsManager from the provided configuration data.
     * Does not configure the returned adapter. Returns an IMA adapter if an ad tag URL is configured, otherwise null.
     */
    public static VideoAdsManager Create(Context mContext, Map<String, Object> config) {
        // Returns null when config is null or has no adTagURL. Callers must handle null, which
        // means play without ads.
        if(config != null && config.containsKey("adTagURL"))
            return new VideoAdsManagerIMA(mContext);

        return null;
    }

    /** Empty default constructor
     */
    protected VideoAdsManager() {}


    protected VideoAdsManager(Context context) {
        mContext = context;
    }


    /** Set the content controller, which the concrete ad manager uses for callbacks
     */
    public void setContentController(ContentController controller) { mContentController = controller; }


    /** Set an interface to sync ad events to and from content player
     */
    public void addAdEventListener(AdEventListener eventListener) {
        mAdEventListeners.add(eventListener);
    }
    public void removeAdEventListener(AdEventListener eventListener) {
        mAdEventListeners.remove(eventListener);
    }


    /** Set a map of configuration arguments for the ad manager
     */
    public void setConfig(Map<String,Object> config) {

    }


    /** Destroy internal resources
     */
    public void destroy() {
        mContentController = null;
        mAdEventListeners = null;
        mContext = null;
    }


    /** Determine if an ad is currently being played
     */
    public boolean getIsAdPlaying() { return false; }


    /** Determine if ads have completed playback
     */
    public boolean getIsAdsComplete() { return true; }

    /**
     * Begin playing ads
     */
    public void start() {}

    /**
     * Signal that content is complete. Required by some providers to complete ads request and playback
     */
    public void contentComplete() {}

    //Notify listeners of ad events
    protected void adPlay() {
        for(VideoAdsManager.AdEventListener listener : mAdEventListeners) {
            listener.adPlay();
        }
        // The BI ad-play event is sent after the listeners run. Subclasses call this on both start
        // and resume, so one ad can log several plays.
        MakerVideoPlayer.sendBILogAdPlay();
    }
    protected void adPause() {
        for(VideoAdsManager.AdEventListener listener : mAdEventListeners) {
            listener.adPause();
        }
    }
    protected void adStop() {
        for(VideoAdsManager.AdEventListener listener : mAdEventListeners) {
            listener.adStop();
        }
    }
    protected void adsComplete(boolean displayed) {
        for(VideoAdsManager.AdEventListener listener : mAdEventListeners) {
            listener.adsComplete(displayed);
        }
        // The BI ads-complete event is sent whether or not the ads were displayed.
        MakerVideoPlayer.sendBILogAdsComplete();
    }
}
