/*
 * Stand-in for the Google IMA SDK's ContentProgressProvider, which no registry here serves: the
 * app's report of how far its content has played.
 */
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
