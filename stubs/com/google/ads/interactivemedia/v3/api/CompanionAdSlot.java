/*
 * Stand-in for the Google IMA SDK's CompanionAdSlot, which no registry here serves: it only holds
 * the container and size; the stand-in's single linear ad has no companion to render.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public class CompanionAdSlot {
    private ViewGroup mContainer;
    private int mWidth;
    private int mHeight;

    CompanionAdSlot() {
    }

    public void setContainer(ViewGroup container) {
        mContainer = container;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
