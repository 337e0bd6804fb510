/*
 * Plays one video URL into this view's own surface through a MediaPlayer, and reports playback
 * changes to the registered PlayerCallbacks. Preparing needs both a Surface and a URL.
 * setVideoPath and onSurfaceTextureAvailable each call prepare, so whichever of them runs last
 * starts the async prepare. onPrepared then starts playback if play was asked for earlier. play,
 * pause and stop record the requested state at once, but touch the MediaPlayer only after
 * mIsPrepared is set. suspend saves the position, so a lost surface keeps the MediaPlayer and
 * restore can seek back.
 */
package com.evtetec.maker;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class VideoPlayer extends TextureView
	implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, TextureView.SurfaceTextureListener 
{
	
	/**
	 * Callbacks are notified in the order they were added; the capacity of 3 is only a sizing
	 * hint.
	 */
	private final List<PlayerCallback> mVideoPlayerCallbacks = new ArrayList<PlayerCallback>(3);
	private MediaPlayer mMediaPlayer;
	private String mVideoURL;
	private Surface mSurface;
	/**
	 * Milliseconds saved by suspend; -1 means not suspended, which is what isSuspended tests.
	 */
	private int mSuspendedPosition = -1;
	/**
	 * The requested state, which can be PLAYING before the player is prepared; onPrepared reads it
	 * to start playback late.
	 */
	private PlaybackState mPlaybackState = PlaybackState.STOPPED;
	/**
	 * True from onPrepared until teardown or a path change; it guards every MediaPlayer call in
	 * the playback and query methods.
	 */
	private boolean mIsPrepared = false;
	/**
	 * Nothing in this class clears it, so the play log is sent at most once per instance.
	 */
	private boolean mVideoStarted = false;
	
	public VideoPlayer(Context context) 
	{
		super(context);
		// The surface lifecycle drives preparing and teardown through the listener methods below.
		setSurfaceTextureListener(this);
	}
	
	public void destroy()
	{
		MakerVideoPlayer.logi("Destroy");
		// The player is released before the surface it renders into.
		destroyMediaPlayer();
		destroySurface();
	}
	
	private void destroyMediaPlayer()
	{
		if (mMediaPlayer != null) 
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		
		// Because the URL is cleared, prepare creates no new player until setVideoPath supplies
		// one.
		mVideoURL = null;
		mPlaybackState = PlaybackState.STOPPED;
		mIsPrepared = false;
	}
	
	private void destroySurface()
	{
		if (mSurface != null)
		{
			mSurface.release();
			mSurface = null;
		}
		
		// Being prepared is tied to a surface, so prepare must run again when a new one appears.
		mIsPrepared = false;
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) 
	{
		MakerVideoPlayer.logi("MediaPlayer Complete");
		destroyMediaPlayer();
		mPlaybackState = PlaybackState.STOPPED;
		
		for(PlayerCallback playerCallback : mVideoPlayerCallbacks)
		{
			playerCallback.onCompleted();
		}
		
		// The parent must be a ViewGroup for this cast. Detaching and re-adding the view at the
		// same index gives it a new SurfaceTexture. Since the URL was just cleared, the prepare
		// this triggers creates no player.
		clear();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		MakerVideoPlayer.loge("MediaPlayer Error: " + what + " (" + extra + ")");		
		mPlaybackState = PlaybackState.STOPPED;
		
		for(PlayerCallback playerCallback : mVideoPlayerCallbacks)
		{
			playerCallback.onError();
		}
		
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) 
	{
		MakerVideoPlayer.logi("MediaPlayer Prepared");
		// Set before restore, because restore and seekTo do nothing unless prepared.
		mIsPrepared = true;
		
		if (isSuspended())
		{
			restore();
		}
		
		for(PlayerCallback playerCallback : mVideoPlayerCallbacks)
		{			
			playerCallback.onPrepared();
		}
		
		// Playback requested before preparing finished starts here. play sees state PLAYING, so it
		// sends no second onPlay.
		if (mPlaybackState == PlaybackState.PLAYING)
		{
			play();
		}
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		// Not Implemented for now
	}
	
	private void clear()
	{
		ViewGroup parent = (ViewGroup)getParent();
		int index = parent.indexOfChild(this);
		parent.removeView(this);
		parent.addView(this, index);
	}

	/* SURFACETEXTURELISTENER */
	
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) 
	{
		// Not Implemented for now
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) 
	{
		// While suspended, the MediaPlayer and its saved position outlive the surface; only the
		// Surface is released.
		if (!isSuspended())
		{
			destroyMediaPlayer();
		}
		
		destroySurface();
		// Returning true lets the TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) 
	{
		// Not Implemented for now
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) 
	{
		// Drops a Surface that wraps the old texture, so prepare wraps the new one.
		destroySurface();
		prepare();
	}
	
	private void prepare()
	{
		MakerVideoPlayer.logi("VideoPlayer-Preparing - " + (mSurface != null) + " (" + isAvailable() + ") " + (mVideoURL != null) + " " + mIsPrepared + " " + (mMediaPlayer == null));
		if (!mIsPrepared)
		{
			if (mSurface == null && isAvailable())
			{
				mSurface = new Surface(getSurfaceTexture());
			}
			
			if (mSurface != null && mVideoURL != null)
			{
				try 
				{
					// A reused player already has its data source, set either at creation or in
					// setVideoPath, so only the surface is attached again.
					boolean createNewMediaPlayer = mMediaPlayer == null;
					
					if (createNewMediaPlayer)
					{
						mMediaPlayer = new MediaPlayer();
					}
					
					mMediaPlayer.setSurface(mSurface);
					mMediaPlayer.setScreenOnWhilePlaying(true);
					
					if (createNewMediaPlayer)
					{
						mMediaPlayer.setDataSource(mVideoURL);
						mMediaPlayer.setOnPreparedListener(this);
						mMediaPlayer.setOnCompletionListener(this);
						mMediaPlayer.setOnErrorListener(this);
						mMediaPlayer.setOnBufferingUpdateListener(this);
					}
					
					// A suspended player was prepared before its surface went away. So
					// prepareAsync is skipped and onPrepared runs directly, seeking back to the
					// saved position.
					if (isSuspended())
					{
						onPrepared(mMediaPlayer);
					}
					else
					{
						mMediaPlayer.prepareAsync();
					}
				}
				catch(Exception e) 
				{
					// Failures are only logged; mIsPrepared stays false, so the playback calls do
					// nothing.
					MakerVideoPlayer.loge("Failed during MediaPlayer preparation\n" + e.toString());
				}
			}
		}
	}
		
	public void setVideoPath(String path)
	{
		MakerVideoPlayer.logi("VideoPlayer-VideoURL: " + path + " " + mIsPrepared);
		// TextUtils.equals treats two nulls as equal, so passing the current path again neither
		// resets nor prepares.
		if (!TextUtils.equals(mVideoURL, path))
		{
			mVideoURL = path;
			
			if (mMediaPlayer != null)
			{
				try
				{
					if (mIsPrepared)
					{
						// reset returns the player to its idle state, which setDataSource needs.
						mMediaPlayer.stop();
					}
					
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(mVideoURL);
				}
				catch (Exception e) 
				{
					MakerVideoPlayer.loge("Failed to set video path\n" + e.toString());
				}
				
				mIsPrepared = false;
				// A saved position belongs to the old video, so the new one starts from the
				// beginning.
				mSuspendedPosition = -1;
			}
			
			prepare();
		}
	}
	
	public void suspend()
	{
		pause();
		// getCurrentPosition gives -1 when not prepared, so suspending an unprepared player leaves
		// it not suspended.
		mSuspendedPosition = getCurrentPosition();
	}
	
	public void restore()
	{
		// Before preparing, this does nothing; onPrepared calls it again, so the seek is deferred
		// rather than lost.
		if (mIsPrepared)
		{
			if (mSuspendedPosition > -1)
			{
				seekTo(mSuspendedPosition);
			}
			
			// Ends the suspended state, so losing the surface will again destroy the player.
			mSuspendedPosition = -1;
		}
	}
	
	public boolean isSuspended()
	{
		return mSuspendedPosition != -1;
	}
	
	public void play()
	{
		MakerVideoPlayer.logi("VideoPlayer-Play");
		if (mIsPrepared)
		{
			mMediaPlayer.start();
			
			if (!mVideoStarted) {
				MakerVideoPlayer.sendBILogVideoPlay();
				mVideoStarted = true;
			}
		}
		
		PlaybackState oldPlaybackState = mPlaybackState;
		mPlaybackState = PlaybackState.PLAYING;
		
		// The notice depends on the earlier state: STOPPED sends onPlay, PAUSED sends onResume,
		// and PLAYING sends nothing.
		switch(oldPlaybackState)
		{
		case STOPPED:		
			for(PlayerCallback playerCallback : mVideoPlayerCallbacks)
			{			
				playerCallback.onPlay();
			}
			break;
		case PAUSED:
			for(PlayerCallback playerCallback : mVideoPlayerCallbacks)
			{			
				playerCallback.onResume();
			}
			break;
		}
	}
	
	public void pause()
	{
		MakerVideoPlayer.logi("VideoPlayer-Pause");
		
		if (mIsPrepared)
		{
			mMediaPlayer.pause();
		}
		
		// Callbacks get onPause on every call, even when playback was already paused.
		mPlaybackState = PlaybackState.PAUSED;
		
		for(PlayerCallback playerCallback : mVideoPlayerCallbacks)
		{			
			playerCallback.onPause();
		}
	}
	
	public void stop() 
	{
		MakerVideoPlayer.logi("VideoPlayer-Stop");
		
		if (mIsPrepared)
		{
			mMediaPlayer.stop();
		}
		
		mPlaybackState = PlaybackState.STOPPED;
	}
	
	public int getCurrentPosition()
	{
		// Unprepared players report -1 here and 0 as the duration below.
		return !mIsPrepared ? -1 : mMediaPlayer.getCurrentPosition();
	}
	
	public int getDuration()
	{
		return !mIsPrepared ? 0 : mMediaPlayer.getDuration();
	}
	
	public boolean isPlaying()
	{
		return !mIsPrepared ? false : mMediaPlayer.isPlaying();
	}
	
	public void seekTo(int i)
	{
		if (mIsPrepared)
		{
			mMediaPlayer.seekTo(i);
		}
	}
	
	public void addPlayerCallback(PlayerCallback playerCallback)
	{
		mVideoPlayerCallbacks.add(playerCallback);
	}
	
	public void removePlayerCallback(PlayerCallback playerCallback)
	{
		mVideoPlayerCallbacks.remove(playerCallback);
	}
	
	private enum PlaybackState
	{
		STOPPED,
		PAUSED,
		PLAYING
	}
	
	public interface PlayerCallback
	{
		public void onError();
		public void onPrepared();
		public void onCompleted();
		public void onPause();
		public void onPlay();
		public void onResume();
	}
	
}
