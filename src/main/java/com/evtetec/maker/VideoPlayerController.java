/*
 * Ties the content player (VideoPlayerWithAdPlayback) to an optional VideoAdsManager and reports
 * completion once to an OnCompletionListener. The constructor registers for screen-off broadcasts
 * to pause playback, and destroy unregisters it. Ad listeners and start reach the ads manager only
 * after setAdConfig has created it; without one, start resumes the content directly. Completion
 * needs the content done and the ads absent or done, and it is checked from both the ad and the
 * content completion paths.
 */
package com.evtetec.maker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import java.util.Map;

public class VideoPlayerController extends BroadcastReceiver
	implements VideoAdsManager.ContentController, VideoAdsManager.AdEventListener, VideoPlayerWithAdPlayback.ContentCompleteListener
{

	Context mContext;
	private VideoAdsManager mAdsManager;
	private VideoPlayerWithAdPlayback mVideoPlayerWithAdPlayback;
	private OnCompletionListener mOnCompletionListener;
	
	public VideoPlayerController(Context context)
	{
		mContext = context;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The matching unregisterReceiver call is in destroy.
        mContext.registerReceiver(this, filter);
        
		mVideoPlayerWithAdPlayback = new VideoPlayerWithAdPlayback(mContext);
		mVideoPlayerWithAdPlayback.setContentCompleteListener(this);
	}
	
	public void addVideoPlayerCallback(VideoPlayer.PlayerCallback playerCallback)
	{
		mVideoPlayerWithAdPlayback.addVideoPlayerCallback(playerCallback);
	}
	
	public void addAdEventListener(VideoAdsManager.AdEventListener adEventListener)
	{
		// Listeners added before setAdConfig has created a manager are not kept.
		if (mAdsManager != null)
		{
			mAdsManager.addAdEventListener(adEventListener);
		}
	}
	
	public void setOnCompletionListener(OnCompletionListener completionListener)
	{
		mOnCompletionListener = completionListener;
	}
	
	public void setAdConfig(Map<String, Object> args)
	{
		MakerVideoPlayer.logi("SetAdConfig: " + args);
		if (args != null)
		{
			// This changes the caller's map: the playback view goes in as both the ad player and
			// the content progress provider before Create reads the map.
			args.put("adPlayer", mVideoPlayerWithAdPlayback);
			args.put("contentProgressProvider", mVideoPlayerWithAdPlayback);
			
			mAdsManager = VideoAdsManager.Create(mContext, args);
			
			// Create may return null; the controller then acts as if no ads were set up.
			if (mAdsManager != null)
			{
				mAdsManager.setContentController(this);
				mAdsManager.addAdEventListener(this);
				mAdsManager.setConfig(args);
			}
		}
	}
	
	public void setContentVideo(String videoURL)
	{
		mVideoPlayerWithAdPlayback.setContentVideoPath(videoURL);
	}
	
	public void destroy()
	{
		mContext.unregisterReceiver(this);
		
		if (mVideoPlayerWithAdPlayback != null)
		{
			mVideoPlayerWithAdPlayback.destroy();
			mVideoPlayerWithAdPlayback = null;
		}
		
		if (mAdsManager != null)
		{
			mAdsManager.destroy();
			mAdsManager = null;
		}
		
		mOnCompletionListener = null;
	}
	
	public void suspend()
	{
		mVideoPlayerWithAdPlayback.suspend();
	}
	
	public void restore()
	{
		mVideoPlayerWithAdPlayback.restore();
	}
	
	public void start()
	{
		// With no ads manager, the content starts at once. Otherwise the manager starts, and it
		// pauses and resumes the content through contentPause and contentResume.
		if (mAdsManager == null)
		{
			resumeContent();
		}
		else
		{
			mAdsManager.start();
		}
	}
	
	public void savePosition()
	{
		mVideoPlayerWithAdPlayback.savePosition();
	}
	
	public void restorePosition()
	{
		mVideoPlayerWithAdPlayback.restorePosition();
	}
	
	public View getViewPlayerView()
	{
		return mVideoPlayerWithAdPlayback;
	}
	
	public double getPlaybackPercent()
	{
		return mVideoPlayerWithAdPlayback.getPlaybackPercent();
	}
	
	private void pauseContent()
	{
		mVideoPlayerWithAdPlayback.pauseContentForAdPlayback();
	}
	
	private void resumeContent()
	{
		mVideoPlayerWithAdPlayback.resumeContentAfterAdPlayback();
	}
	
	private void complete()
	{
		if (mOnCompletionListener != null)
		{
			mOnCompletionListener.onComplete();
		}
	}
	
	private void checkCompletion()
	{
		// Both sides must be finished. If the content ends while ads are still pending, nothing
		// fires until adsComplete(true) checks again.
		if ((mAdsManager == null || mAdsManager.getIsAdsComplete()) && mVideoPlayerWithAdPlayback.getIsContentComplete())
		{
			complete();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// SCREEN_OFF is the only action registered, so screen-off pauses playback.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) 
		{
			mVideoPlayerWithAdPlayback.pause();
        }
	}
	
	@Override
	public void contentResume() 
	{
		resumeContent();
	}

	@Override
	public void contentPause() 
	{
		pauseContent();
	}

	@Override
	public void adPlay() 
	{
		//Not Implemented
	}

	@Override
	public void adPause() 
	{
		//Not Implemented
	}

	@Override
	public void adStop() 
	{
		//Not Implemented
	}

	@Override
	public void adsComplete(boolean playedAds) 
	{
		if (playedAds)
		{
			checkCompletion();
		}
		else
		{
			// With no ads played, completion fires at once, whatever the content state.
			complete();
		}
	}
	
	@Override
	public void contentComplete() 
	{
		// Checked before the manager hears that the content ended. So if the ads were already
		// complete, the listener fires here.
		checkCompletion();
		
		if (mAdsManager != null)
		{
			mAdsManager.contentComplete();
		}
	}
	
	public interface OnCompletionListener
	{
		void onComplete();
	}
}
