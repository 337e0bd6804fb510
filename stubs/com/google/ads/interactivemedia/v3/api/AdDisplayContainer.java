/*
 * Stand-in for the Google IMA SDK's AdDisplayContainer, which no registry here serves: it holds the
 * view the ad shows in, the app's VideoAdPlayer that plays it, and the companion slots.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.Collection;

public class AdDisplayContainer {
    private ViewGroup mAdContainer;
    private VideoAdPlayer mPlayer;
    private Collection<CompanionAdSlot> mCompanionSlots;

    AdDisplayContainer() {
    }

    public void setCompanionSlots(Collection<CompanionAdSlot> companionSlots) {
        mCompanionSlots = companionSlots;
    }

    public void setAdContainer(ViewGroup adContainer) {
        mAdContainer = adContainer;
    }

    public ViewGroup getAdContainer() {
        return mAdContainer;
    }

    public void setPlayer(VideoAdPlayer player) {
        mPlayer = player;
    }

    public VideoAdPlayer getPlayer() {
        return mPlayer;
    }
}
