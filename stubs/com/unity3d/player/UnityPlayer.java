/*
 * Stand-in for the Unity engine's player (com.unity3d.player), which no registry serves.
 * The view shows a plain solid colour where the game would render, and UnitySendMessage writes
 * each message the Android layer sends to the game with android.util.Log under one tag, so the
 * host can read what the game was told.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String LOG_TAG = "UnitySendMessage";

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(32, 48, 96));
    }

    /**
     * Only logs the message; Unity calls the named method on the named GameObject with the
     * argument.
     */
    public static void UnitySendMessage(String gameObject, String method, String argument) {
        Log.i(LOG_TAG, gameObject + "." + method + "(" + argument + ")");
    }
}
