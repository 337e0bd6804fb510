/*
 * Packages the settings for one video playback as a Runnable. The constructor stores the context,
 * URL, ad settings and loading-text values; run() builds a VideoPlayerDialog, hands it those
 * values, asks it to play the URL and shows it.
 */
package com.evtetec.maker;

import android.content.Context;

import java.util.Map;

public class VideoPlayerStartup implements Runnable
{
    private float mLoadingTextTime;
    private Context mContext;
    private String mVideoURL;
    private Map<String, Object> mAdConfig;
    private String mLoadingText;

    public VideoPlayerStartup(Context context, String videoURL, Map<String, Object> adConfig,
                              String loadingText, float loadingTextTime)
    {
        mContext = context;
        mVideoURL = videoURL;
        mAdConfig = adConfig;

        mLoadingText = loadingText;
        mLoadingTextTime = loadingTextTime;
    }

    @Override
    public void run()
    {
        // A new dialog is built on every call, so running the same object twice shows two dialogs.
        VideoPlayerDialog dialog = new VideoPlayerDialog(mContext);
        dialog.setAdConfig(mAdConfig);
        // The delay is set before the text because the view reads the delay when the text starts
        // its wait.
        dialog.setLoadingTextTime(mLoadingTextTime);
        dialog.setLoadingText(mLoadingText);
        dialog.playVideo(mVideoURL);
        dialog.show();
    }
}
