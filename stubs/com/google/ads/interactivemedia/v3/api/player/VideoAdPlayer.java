/*
 * Stand-in for the Google IMA SDK's VideoAdPlayer, which no registry here serves: the app's player
 * that the stand-in AdsManager loads and plays the ad in, and whose callbacks drive the ad's events.
 */
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {
    void playAd();

    void loadAd(String url);

    void stopAd();

    void pauseAd();

    void resumeAd();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    VideoProgressUpdate getAdProgress();

    interface VideoAdPlayerCallback {
        void onPlay();

        void onPause();

        void onResume();

        void onError();

        void onEnded();
    }
}
