/*
 * Bridges a Unity game to native Android video playback: static setters collect ad settings,
 * loading text and analytics URLs into shared static fields, and play() hands a snapshot of them
 * to a VideoPlayerStartup runnable on the UI thread. init must run first, because play and the
 * music methods dereference the stored context, and play casts it to Activity. Playback status
 * flows back to Unity as messages to the VideoPlayerKeepAlive object. endPlayback also releases
 * any audio focus taken by pauseBGMusic, and the sendBILog methods fire the configured URLs
 * through VideoLoggerAsync.
 */
package com.evtetec.maker;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class MakerVideoPlayer {
    public static String DEBUG_TAG = "MakerVideoPlayer";
    public static final boolean DEBUG_LOGS = true;

    private static Context mContext = null;
    /**
     * Ad settings keyed "adTagURL", "language" and "zoneId". VideoAdsManager.Create builds an ad
     * manager only when "adTagURL" is present, so clearing it with an empty string turns ads off.
     */
    private static HashMap<String, Object> mAdConfig = new HashMap<String, Object>();

    private static String mVideoURL;
    private static String mLoadingText = "";
    private static boolean mEnableAds = true;
    private static boolean mIsOfficialContent = true;
    private static String mAdPlayLog = "";
    private static String mAdCompleteLog = "";
    private static String mVidPlayLog = "";
    private static float mLoadingTextTime = 4.0f;

    /**
     * Set only when pauseBGMusic was granted audio focus, so resumeBGMusic abandons focus only
     * after a successful pause.
     */
    private static boolean mPausedMusic = false;

    public MakerVideoPlayer() {
        MakerVideoPlayer.logi("MakerVideoPlayer Online");
    }

    public static void logi(String msg) {
        if(DEBUG_LOGS) {
            Log.i(DEBUG_TAG, msg);
        }
    }

    public static void loge(String msg) {
        Log.e(DEBUG_TAG, msg);
    }

    public static void setKeepAlive(boolean playing) {
        MakerVideoPlayer.logi("KeepAlive: " + playing);
        // Unity calls the method "Play" or "Pause" on the VideoPlayerKeepAlive object, with an
        // empty argument.
        UnityPlayer.UnitySendMessage("VideoPlayerKeepAlive", playing ? "Play" : "Pause", "");
    }

    public static void startPlayback() {
        UnityPlayer.UnitySendMessage("VideoPlayerKeepAlive", "StartPlayback", "");
    }

    public static void endPlayback(double percentPlayed) {
        // The cast truncates, so 99.7 percent is sent as "99". Afterwards any focus held since
        // pauseBGMusic is released.
        UnityPlayer.UnitySendMessage("VideoPlayerKeepAlive", "EndPlayback", String.valueOf((int)percentPlayed));
        resumeBGMusic();
    }

    public static void setAdTagURL(String url) {
        if(null == url) {
            loge("Invalid AdTag URL, NULL");
        }
        else{
            logi("SetAdTagURL: " + url);
            // Unlike setAdLanguage, an empty value is accepted here and clears the entry rather
            // than being rejected.
            if (url.isEmpty()) {
                MakerVideoPlayer.mAdConfig.remove("adTagURL");
            } else {
                MakerVideoPlayer.mAdConfig.put("adTagURL", url);
            }
        }
    }

    public static void setAdLanguage(String language) {
        if (null != language  && !language.isEmpty()) {
            logi("SetAdLanguage: " + language);
            MakerVideoPlayer.mAdConfig.put("language", language);
        }else {
            loge("Invalid Ad Language");
        }
    }

    public static void setAdZoneId(String zoneId) {
        if(null == zoneId) {
            loge("Invalid AdZoneId, NULL");
        }
        else{
            logi("SetAdZoneId: " + zoneId);
            if(zoneId.isEmpty()) {
                MakerVideoPlayer.mAdConfig.remove("zoneId");
            }else{
                MakerVideoPlayer.mAdConfig.put("zoneId", zoneId);
            }
        }
    }

    public static void setLoadingText(String loadingText) {
        if(null == loadingText) {
            loge("Invalid Loading Text");
        }
        else{
            logi("SetLoadingText: " + loadingText);
            mLoadingText = loadingText;
        }
    }

    public static void setLoadingTextTime(float loadingTextTime) {
        logi("SetLoadingTextTime: " + loadingTextTime);
        mLoadingTextTime = loadingTextTime;
    }

    public static void setIsOfficial(boolean isOfficialContent) {
        logi("SetIsOfficial: " + isOfficialContent);
        mIsOfficialContent = isOfficialContent;
    }

    public static void setEnableAds(boolean enableAds) {
        logi("SetEnableAds: " + enableAds);
        mEnableAds = enableAds;
    }

    public static void setLogInfo(String adPlayStr, String adCompleteStr, String vidPlayStr) {
        mAdPlayLog = adPlayStr;
        mAdCompleteLog = adCompleteStr;
        mVidPlayLog = vidPlayStr;
    }

    /**
     * Each stored log string is used whole as a URL. The request runs on an AsyncTask background
     * thread, so this returns at once.
     */
    private static void sendBILog(String eventPairs) {
        new VideoLoggerAsync().execute(eventPairs);
    }

    public static void sendBILogAdPlay() {
        // The log strings start empty, so calling this before setLogInfo only logs an error and
        // sends nothing.
        if(!mAdPlayLog.isEmpty()) {
            sendBILog(mAdPlayLog);
        }else{
            MakerVideoPlayer.loge("MakerVideoPlayer sendBILogAdPlay failed");
        }
    }

    public static void sendBILogAdsComplete() {
        if(!mAdCompleteLog.isEmpty()) {
            sendBILog(mAdCompleteLog);
        }else{
            MakerVideoPlayer.loge("MakerVideoPlayer sendBILogAdsComplete failed");
        }
    }

    public static void sendBILogVideoPlay() {
        if(!mVidPlayLog.isEmpty()) {
            sendBILog(mVidPlayLog);
        }else{
            MakerVideoPlayer.loge("MakerVideoPlayer sendBILogVideoPlay failed");
        }
    }

    public static void init(Context ctx) {
        logi("Init:" + ctx.toString());
        MakerVideoPlayer.mContext = ctx;
    }

    public static void pauseBGMusic() {
        AudioManager audioManager = (AudioManager) MakerVideoPlayer.mContext.getSystemService(Context.AUDIO_SERVICE);

        if(audioManager.isMusicActive()) {
            // Focus is requested only while music is active. A transient gain with a null listener
            // signals the music's owner to pause until focus is abandoned.
            int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mPausedMusic = true;
            }
        }
    }

    public static void resumeBGMusic() {
        // Without a prior granted pause this does nothing, so endPlayback can call it after every
        // playback.
        if(mPausedMusic) {
            AudioManager audioManager = (AudioManager) MakerVideoPlayer.mContext.getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(null);
            mPausedMusic = false;
        }
    }

    public static void play(String videoURL) {
        if(videoURL == null){
            loge("Invalid Video URL, NULL");
        }
        else{
            logi("Play: " + videoURL);
            mVideoURL = videoURL;

            HashMap<String, Object> adConfig = null;
            // Ads run only when they are enabled and the content is not official; otherwise
            // adConfig stays null. The map is copied so that setter calls made while the player
            // starts do not change what it received.
            if(MakerVideoPlayer.mEnableAds && !MakerVideoPlayer.mIsOfficialContent) {
                //Do not pass by reference. Copy it.
                adConfig = new HashMap<String, Object>(MakerVideoPlayer.mAdConfig);
            }

            String adLoadingText = null;
            // Official content gets a null loading text as well as no ads.
            if(!MakerVideoPlayer.mIsOfficialContent) {
                adLoadingText = mLoadingText;
            }

            ((Activity) MakerVideoPlayer.mContext).runOnUiThread(
                new VideoPlayerStartup(MakerVideoPlayer.mContext, MakerVideoPlayer.mVideoURL, adConfig, adLoadingText, mLoadingTextTime)
            );
        }
    }
}
