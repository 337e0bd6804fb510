/*
 * Shows a VideoPlayerView in a full-screen dialog. Losing window focus suspends playback, and
 * getting it back restores it. The dialog dismisses itself when the controller reports completion.
 * On dismiss it reads the viewed fraction, destroys the view, and passes the fraction to
 * endPlayback.
 */
package com.evtetec.maker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import java.util.Map;

public class VideoPlayerDialog extends Dialog implements DialogInterface.OnDismissListener, VideoPlayerController.OnCompletionListener 
{
	private VideoPlayerView mVideoPlayerView;


	public VideoPlayerDialog(Context context) 
	{
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		
		mVideoPlayerView = new VideoPlayerView(context);
		mVideoPlayerView.setOnCompletionListener(this);
		setOnDismissListener(this);
		
		// Android requires this before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		// Lets the dialog take touches and focus.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		setContentView(mVideoPlayerView);
	}
	
	public void setAdConfig(Map<String, Object> args)
	{
		mVideoPlayerView.setAdConfig(args);
	}
	
	public void setLoadingText(String text)
	{
		mVideoPlayerView.setLoadingText(text);
	}
	
	public void setLoadingTextTime(float time)
	{
		mVideoPlayerView.setLoadingTextTime(time);
	}

	public void playVideo(String videoURL)
	{
		mVideoPlayerView.playVideo(videoURL);
	}

	@Override
	public void show() 
	{
		super.show();
		// Runs after the dialog is on screen.
		MakerVideoPlayer.startPlayback();
	}

	@Override
	public void onWindowFocusChanged (boolean hasWindowFocus)
	{
		if (hasWindowFocus)
		{
			mVideoPlayerView.restore();
		}
		else
		{
			mVideoPlayerView.suspend();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		// Stays 0 if the view was already destroyed by an earlier dismiss.
		double videoViewed = 0;

		if (mVideoPlayerView != null)
		{
			// Read before destroy, which tears down the player this comes from.
			videoViewed = mVideoPlayerView.getPlaybackPercent();

			mVideoPlayerView.destroy();
			mVideoPlayerView = null;
		}

		MakerVideoPlayer.endPlayback(videoViewed);
	}

	@Override
	public void onComplete()
	{
		dismiss();
	}
}
