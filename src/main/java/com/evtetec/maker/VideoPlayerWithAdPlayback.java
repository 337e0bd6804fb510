/*
 * Plays both IMA ads and content through one VideoPlayer, serving as IMA's VideoAdPlayer and
 * ContentProgressProvider. mIsAdDisplayed records which of the two the player holds: loadAd and
 * playAd set it, and resumeContentAfterAdPlayback clears it. Before an ad,
 * pauseContentForAdPlayback saves the content position and duration. After the ad, the content URL
 * is reloaded and the player seeks back to that position. While an ad shows, player events go to
 * the IMA callback; in content mode, completion or an error marks the content complete and
 * notifies the ContentCompleteListener.
 */
package com.evtetec.maker;

import android.content.Context;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

public class VideoPlayerWithAdPlayback extends RelativeLayout implements
  VideoAdPlayer, ContentProgressProvider, VideoPlayer.PlayerCallback
{
  private VideoPlayerControls mControls;
  private VideoPlayer mVideoPlayer;
  /**
   * Only one IMA callback is held; a later addCallback replaces an earlier one.
   */
  private VideoAdPlayerCallback mAdCallback;

  private ContentCompleteListener mContentCompleteListener;

  /**
   * Filled by savePosition. It serves both to seek back after an ad and to report progress while
   * the ad plays.
   */
  private int mSavedContentVideoPosition;
  private int mSavedContentVideoDuration;

  private String mContentVideoURL;

  /**
   * Starts false, so the player begins in content mode.
   */
  private boolean mIsAdDisplayed = false;
  private boolean mIsContentComplete = false;

  public interface ContentCompleteListener
  {
    void contentComplete();
  }

  public VideoPlayerWithAdPlayback(Context context)
  {
    super(context);

    mSavedContentVideoPosition = 0;
    mSavedContentVideoDuration = 0;

    mVideoPlayer = new VideoPlayer(getContext());
    mVideoPlayer.addPlayerCallback(this);

    mControls = new VideoPlayerControls(getContext());
    mControls.setVideoPlayer(mVideoPlayer);

    buildUI();
  }

  private void buildUI()
  {
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
      LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.CENTER_IN_PARENT);
    addView(mVideoPlayer, params);

    mControls.attachTo(this);
  }

  public void destroy()
  {
    if(mVideoPlayer != null)
    {
      mVideoPlayer.pause();
      mVideoPlayer.destroy();
      mVideoPlayer = null;
    }
    if(mControls != null)
    {
      mControls.destroy();
      mControls = null;
    }
  }

  public void addVideoPlayerCallback(VideoPlayer.PlayerCallback callback)
  {
    // Extra callbacks go straight to the inner player, so they receive ad and content events
    // alike.
    mVideoPlayer.addPlayerCallback(callback);
  }

  public void setContentCompleteListener(ContentCompleteListener listener)
  {
    mContentCompleteListener = listener;
  }

  public void setContentVideoPath(String contentVideoURL)
  {
    // A new content URL resets completion, so getIsContentComplete reflects only the current
    // content.
    mIsContentComplete = false;
    mContentVideoURL = contentVideoURL;
  }

  public void suspend()
  {
    mVideoPlayer.suspend();
    mControls.suspend();
  }

  public void restore()
  {
    mVideoPlayer.restore();
    mControls.restore();
  }

  public void savePosition()
  {
    mSavedContentVideoPosition = mVideoPlayer.getCurrentPosition();
    mSavedContentVideoDuration = mVideoPlayer.getDuration();
  }

  public void restorePosition()
  {
    // Seeks to 0 if no position was ever saved.
    mVideoPlayer.seekTo(mSavedContentVideoPosition);
  }

  public void pauseContentForAdPlayback()
  {
    // Position and duration are saved before stop so they capture where content was when the ad
    // took over.
    mControls.setCanShow(false);
    savePosition();
    mVideoPlayer.stop();
  }

  public void resumeContentAfterAdPlayback()
  {
    // With a null or empty URL, ad mode stays set and content does not resume; the failure is only
    // logged.
    if(mContentVideoURL != null && !mContentVideoURL.isEmpty())
    {
      mIsAdDisplayed = false;
      mVideoPlayer.setVideoPath(mContentVideoURL);
      mControls.setCanShow(true);
      // The seek comes after setVideoPath because the path change loads a new source into the same
      // player.
      restorePosition();
      mVideoPlayer.play();
    }
    else
    {
      MakerVideoPlayer.loge("Null or Empty content URL specified");
    }
  }

  public void pause()
  {
    mVideoPlayer.pause();
  }

  public boolean getIsContentComplete()
  {
    return mIsContentComplete;
  }

  public double getPlaybackPercent()
  {
    // Is there an ad on, or is it content
    if(mIsAdDisplayed)
    {
      // we will just return the state information; content that had no duration yet is at 0
      return mSavedContentVideoDuration <= 0 ? 0 : 100.0 * ((double)mSavedContentVideoPosition /
        mSavedContentVideoDuration);
    }
    // Content progress comes from the controls and is multiplied by 100, so 0.4 becomes 40.0.
    return 100.0 * mControls.getProgress();
  }

  private VideoProgressUpdate getVideoProgress(boolean forAd)
  {
    if(mVideoPlayer == null)
    {
      return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
    }
    // Ad progress requested during content, or content progress requested during an ad, reports
    // not-ready so IMA never reads one stream's time as the other's.
    if(forAd != mIsAdDisplayed)
    {
      return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
    }
    if(mVideoPlayer.getDuration() <= 0)
    {
      return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
    }
    return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(),
      mVideoPlayer.getDuration());
  }

// =====================================
// VideoAdPlayer

  @Override
  public void playAd()
  {
    // The flag is set before play so the resulting onPlay is relayed to IMA.
    mIsAdDisplayed = true;
    mVideoPlayer.play();
  }

  @Override
  public void loadAd(String url)
  {
    // The ad replaces the content source; content position must already be saved by
    // pauseContentForAdPlayback.
    mIsAdDisplayed = true;
    mVideoPlayer.setVideoPath(url);
  }

  @Override
  public void stopAd()
  {
    // Stopping and pausing act only in ad mode, so IMA cannot halt content.
    if(mIsAdDisplayed)
    {
      mVideoPlayer.stop();
    }
  }

  @Override
  public void pauseAd()
  {
    if(mIsAdDisplayed)
    {
      mVideoPlayer.pause();
    }
  }

  @Override
  public void resumeAd()
  {
    if(mIsAdDisplayed)
    {
      playAd();
    }
  }

  @Override
  public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback)
  {
    mAdCallback = videoAdPlayerCallback;
  }

  @Override
  public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback)
  {
    // Clears the callback whatever argument is passed.
    mAdCallback = null;
  }

  @Override
  public VideoProgressUpdate getAdProgress()
  {
    return getVideoProgress(true);
  }

  // END VideoAdPlayer
// =====================================

// =====================================
// ContentProgressProvider

  @Override
  public VideoProgressUpdate getContentProgress()
  {
    return getVideoProgress(false);
  }

  // END ContentProgressProvider
// =====================================

// =====================================
// VideoPlayer.PlayerCallback

  @Override
  public void onPlay()
  {
    // We need to relay the message
    if(mIsAdDisplayed)
    {
      if(mAdCallback != null)
      {
        mAdCallback.onPlay();
      }
    }
  }

  @Override
  public void onPause()
  {
    if(mIsAdDisplayed)
    {
      if(mAdCallback != null)
      {
        mAdCallback.onPause();
      }
    }
  }

  @Override
  public void onResume()
  {
    if(mIsAdDisplayed)
    {
      if(mAdCallback != null)
      {
        mAdCallback.onResume();
      }
    }
  }

  @Override
  public void onError()
  {
    if(mIsAdDisplayed)
    {
      if(mAdCallback != null)
      {
        mAdCallback.onError();
      }
    }
    else
    {
      // A content error is treated the same as content finishing.
      mIsContentComplete = true;
      if(mContentCompleteListener != null)
      {
        mContentCompleteListener.contentComplete();
      }
    }
  }

  @Override
  public void onPrepared()
  {
    // We don't need to relay this
  }

  @Override
  public void onCompleted()
  {
    if(mIsAdDisplayed)
    {
      if(mAdCallback != null)
      {
        // IMA hears the end of an ad through onEnded; content completion goes to the listener.
        mAdCallback.onEnded();
      }
    }
    else
    {
      mIsContentComplete = true;
      if(mContentCompleteListener != null)
      {
        mContentCompleteListener.contentComplete();
      }
    }
  }

  // END VideoPlayer.PlayerCallback
// =====================================
}
