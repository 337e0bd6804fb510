/*
 * A layout that stacks the controller's player view, a full-size IMA ad container, a 50-pixel
 * companion ad strip at the top and a progress bar. Playback start is gated by two flags:
 * playVideo records a request, and non-empty loading text starts a Timer that holds playback back
 * for mLoadingTextTime seconds. checkToPlay starts the controller only once both allow it,
 * whichever happens last. Player and ad callbacks switch MakerVideoPlayer's keep-alive and pause
 * background music, and destroy releases the controller and any pending timer.
 */
package com.evtetec.maker;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerView extends RelativeLayout implements
  VideoPlayer.PlayerCallback, VideoAdsManager.AdEventListener
{
  private VideoPlayerController mVideoPlayerController;
  private ProgressBarView mProgressBar;
  private ViewGroup mAdContainer;
  private ViewGroup mCompanionAdSlot;

  private Timer mLoadingTextTimer;
  /**
   * True while the loading-text delay runs; checkToPlay will not start playback until the timer
   * clears it.
   */
  private boolean mWaitForLoadingText;
  /**
   * Set by playVideo and cleared once start() is called, so a request made during the delay is
   * carried out when the timer fires.
   */
  private boolean mPlayVideoRequested;
  private float mLoadingTextTime;

  public VideoPlayerView(Context context)
  {
    super(context);

    MakerVideoPlayer.logi("VideoPlayerView Online");

    mVideoPlayerController = new VideoPlayerController(getContext());
    mVideoPlayerController.addVideoPlayerCallback(this);

    mWaitForLoadingText = false;
    mPlayVideoRequested = false;

    buildUI();
  }

  private void buildUI()
  {
    MakerVideoPlayer.logi("VideoPlayerView-BuildUI");

    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT);
    // Added first, so the ad container, companion strip and progress bar added after it are drawn
    // on top.
    addView(mVideoPlayerController.getViewPlayerView(), params);

    // This is for IMA ads
    mAdContainer = new FrameLayout(getContext());
    LayoutParams adContainerParams = new LayoutParams(
      LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    addView(mAdContainer, adContainerParams);

    // This is for Companion ads
    LinearLayout companionAdSlot = new LinearLayout(getContext());
    companionAdSlot.setGravity(Gravity.CENTER);
    mCompanionAdSlot = companionAdSlot;
    // The height 50 is in raw pixels, as LayoutParams takes pixel sizes.
    LayoutParams companionAdSlotParams = new LayoutParams(
      LayoutParams.MATCH_PARENT, 50);
    companionAdSlotParams.addRule(ALIGN_PARENT_TOP);
    addView(mCompanionAdSlot, companionAdSlotParams);

    mProgressBar = new ProgressBarView(getContext());
    // Added last with default params, so it draws above the video and ads until onPrepared hides
    // it.
    addView(mProgressBar);
  }

  public void setOnCompletionListener(VideoPlayerController.OnCompletionListener listener)
  {
    mVideoPlayerController.setOnCompletionListener(listener);
  }

  public void destroy()
  {
    if(mVideoPlayerController != null)
    {
      mVideoPlayerController.destroy();
      mVideoPlayerController = null;
    }

    mProgressBar = null;

    if(mLoadingTextTimer != null)
    {
      mLoadingTextTimer.cancel();
      mLoadingTextTimer = null;
    }
  }

  public void setAdConfig(Map<String, Object> adConfig)
  {
    if(adConfig != null)
    {
      // The caller's map is changed in place to carry the two ad views. With a null map the
      // controller gets no ad config and this view is not registered for ad events.
      adConfig.put("companionAdSlot", mCompanionAdSlot);
      adConfig.put("adContainer", mAdContainer);
      mVideoPlayerController.setAdConfig(adConfig);
      mVideoPlayerController.addAdEventListener(this);
    }
  }

  private void waitForLoadingText()
  {
    // Calls made while a delay is already pending do not reschedule it; the first delay stands.
    if(!mWaitForLoadingText)
    {
      mWaitForLoadingText = true;
      if(mLoadingTextTimer == null)
      {
        mLoadingTextTimer = new Timer();
      }

      // Seconds to milliseconds, e.g. 2.5 becomes 2500; the fraction below a millisecond is
      // truncated.
      long loadTime = (long) (mLoadingTextTime * 1000.0f);
      mLoadingTextTimer.schedule(new TimerTask()
      {
        @Override
        public void run()
        {
          // We need a runnable to execute on the UI thread and we can get to it
          // through the context and the activity
          Activity myActivity = (Activity) getContext();
          myActivity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              mWaitForLoadingText = false;
              mLoadingTextTimer = null;
              checkToPlay();
            }
          });
        }
      }, loadTime);
    }
  }

  /**
   * Playback starts only when no delay is pending and a request exists; clearing the request makes
   * each playVideo start playback at most once.
   */
  private void checkToPlay()
  {
    if(!mWaitForLoadingText)
    {
      if(mPlayVideoRequested)
      {
        mVideoPlayerController.start();
        mPlayVideoRequested = false;
      }
    }
  }

  public void setLoadingText(String text)
  {
    // The text goes to the progress bar even when null or empty, but only non-empty text delays
    // playback.
    mProgressBar.setLoadingText(text);
    if(text != null && !text.isEmpty())
    {
      waitForLoadingText();
    }
  }

  public void setLoadingTextTime(float textTime)
  {
    mLoadingTextTime = textTime;
  }

  public void playVideo(String videoURL)
  {
    MakerVideoPlayer.logi("LoadVideo: " + videoURL);
    mVideoPlayerController.setContentVideo(videoURL);
    mPlayVideoRequested = true;
    // If non-empty loading text was set first, this call does nothing and the timer starts
    // playback later.
    checkToPlay();
  }

  public void suspend()
  {
    // Background music comes back while suspended, matching onResume and onPlay, which pause it.
    MakerVideoPlayer.resumeBGMusic();
    mVideoPlayerController.suspend();
  }

  public void restore()
  {
    mVideoPlayerController.restore();
  }

  public double getPlaybackPercent()
  {
    return mVideoPlayerController.getPlaybackPercent();
  }

// =====================================
// Player Callback Methods

  @Override
  public void onResume()
  {
    MakerVideoPlayer.setKeepAlive(true);
    MakerVideoPlayer.pauseBGMusic();
  }

  @Override
  public void onPrepared()
  {
    mProgressBar.setVisibility(View.GONE);
  }

  @Override
  public void onPlay()
  {
    MakerVideoPlayer.setKeepAlive(true);
    MakerVideoPlayer.pauseBGMusic();
  }

  @Override
  public void onPause()
  {
    MakerVideoPlayer.setKeepAlive(false);
  }

  @Override
  public void onError()
  {
    MakerVideoPlayer.setKeepAlive(false);
  }

  @Override
  public void onCompleted()
  {
    MakerVideoPlayer.setKeepAlive(false);
    // The progress bar shown again at completion is hidden by the next onPrepared.
    mProgressBar.setVisibility(View.VISIBLE);
  }
  // END Player Callback Methods

// =====================================
// AdEventListener Methods
  public void adsComplete(boolean hasAd)
  {
  }

  public void adPlay()
  {
    // Ad play, pause and stop set keep-alive the same way the content callbacks do.
    MakerVideoPlayer.setKeepAlive(true);
  }

  public void adPause()
  {
    MakerVideoPlayer.setKeepAlive(false);
  }

  public void adStop()
  {
    MakerVideoPlayer.setKeepAlive(false);
  }

  // END AdEventListener Methods
}
