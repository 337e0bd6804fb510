/*
 * Builds a bottom control bar with play/pause, elapsed time, a seek bar and the duration, which
 * drives a VideoPlayer and follows its callbacks. A posted runnable hides the bar two seconds
 * after it is shown or used, and taps on the parent show it again. After the player reports it is
 * prepared, the bar polls the position every second, using itself as a Runnable posted on the seek
 * bar. Seek-bar drags are held until the finger lifts, then sent to the player. setVideoPlayer
 * must be called before any callback or click arrives.
 */
package com.evtetec.maker;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class VideoPlayerControls extends LinearLayout 
	implements VideoPlayer.PlayerCallback, SeekBar.OnSeekBarChangeListener, View.OnClickListener, Runnable
{

	/**
	 * In dp; getHeightPx turns it into pixels for attachTo.
	 */
	private final int MINIMUM_HEIGHT = 50;
	private final float ALPHA = 0.8f;
	/**
	 * Both delays are in milliseconds.
	 */
	private final int PROGRESS_UPDATE_DELAY = 1000;
	private final int DISABLE_DELAY = 2000;
	
	private VideoPlayer mVideoPlayer;
	private ImageButton mPlayPause;
	private TextView mPlayHead;
	private TextView mDuration;
	private SeekBar mSeekBar;
	/**
	 * The last value seen during a drag; it is applied when the drag ends.
	 */
	private int mSeekBarLastProgress;
	private Runnable mOnHide;
	/**
	 * When false the bar stays hidden, and taps on the parent toggle playback instead of showing
	 * it.
	 */
	private boolean mCanShow = true;
	private boolean mSeekBarTrackingTouch = false;
	
	
	public VideoPlayerControls(Context context) 
	{
		super(context);
		buildUI();
		
		mOnHide = new Runnable()
		{
			@Override
			public void run() 
			{
				hide();
			}
		};
	}
	
	private void buildUI()
	{
		setBackgroundColor(Color.BLACK);
		setAlpha(ALPHA);
		setGravity(Gravity.CENTER_VERTICAL);
		
		mPlayPause = new ImageButton(getContext())
		{
			@Override 
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				// Makes the button square, with its width set to the height it is given.
				setMeasuredDimension(MeasureSpec.getSize(heightMeasureSpec),
					MeasureSpec.getSize(heightMeasureSpec));
		    }
		};
		mPlayPause.setOnClickListener(this);
		setPlayPauseImage(true);
		mPlayHead = createTimeTextView();
		mSeekBar = new SeekBar(getContext());
		mSeekBar.setOnSeekBarChangeListener(this);
		mDuration = createTimeTextView();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0.0f);
		addView(mPlayPause, params);
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		addView(mPlayHead, params);
		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		addView(mSeekBar, params);
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		addView(mDuration, params);
	}
	
	private TextView createTimeTextView()
	{
		TextView textView = new TextView(getContext());
		// Matches the six-character width formatTime always produces, such as " 01:05" or
		// "100:00".
		textView.setText("000:00");
		textView.setGravity(Gravity.CENTER);
		textView.setBackgroundColor(Color.DKGRAY);
		
		return textView;
	}
	
	public void destroy()
	{
		removeProgressUpdate();
		stopDisableTimer();
		mVideoPlayer = null;
	}
	
	public void setVideoPlayer(VideoPlayer player)
	{
		mVideoPlayer = player;
		mVideoPlayer.addPlayerCallback(this);
	}
	
	public void attachTo(RelativeLayout layout)
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getHeightPx());
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		layout.addView(this, params);
		// Keeps the bar drawn above the video view already in the layout.
		layout.bringChildToFront(this);
	}
	
	public void show()
	{
		if (mCanShow)
		{
			setVisibility(VISIBLE);
			restartDisableTimer();
		}
	}
	
	public void hide()
	{
		if (mCanShow)
		{
			stopDisableTimer();
			setVisibility(GONE);
		}
	}
	
	public void setCanShow(boolean canShow)
	{
		// hide runs before the flag is cleared, because hide does nothing once mCanShow is false.
		if (!canShow)
		{
			hide();
		}
		
		mCanShow = canShow;
	}
	
	public void suspend()
	{
		removeProgressUpdate();
	}
	
	public void restore()
	{
		setProgressUpdate();
	}
	
	public double getProgress()
	{
		// Fraction from 0 to 1, since max is the duration in ms. A max of 0 makes this 0.0/0,
		// which is NaN.
		return (double)mSeekBar.getProgress() / mSeekBar.getMax();
	}
	
	private int getHeightPx()
	{
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MINIMUM_HEIGHT, getResources().getDisplayMetrics());
	}
	
	private void stopDisableTimer()
	{
		this.removeCallbacks(mOnHide);
	}
	
	private void restartDisableTimer()
	{
		stopDisableTimer();
		this.postDelayed(mOnHide, DISABLE_DELAY);
	}
	
	private void setPlayPauseImage(boolean playing)
	{
		if (playing)
		{
			mPlayPause.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_pause));
		}
		else
		{
			mPlayPause.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_play));
		}
	}
	
	private String formatTime(int mseconds)
	{
		// For example, 65000 ms gives 65 s, which is 1 min and 5 s, shown as " 01:05".
		int seconds = mseconds / 1000;
		int min = seconds / 60;
		int sec = seconds % 60;
		
		// Under 100 minutes a leading space pads the text; 6000000 ms shows as "100:00".
		return (min < 100 ? " " : "") + String.format ("%02d:%02d", min, sec);
	}
	
	private void setProgressUpdate()
	{
		// run posts this again, making a one-second loop that lasts until removeProgressUpdate.
		mSeekBar.postDelayed(this, PROGRESS_UPDATE_DELAY);
	}
	
	private void removeProgressUpdate()
	{
		mSeekBar.removeCallbacks(this);
	}
	
	private void setDuration(int mseconds)
	{
		mSeekBar.setMax(mseconds);
		mDuration.setText(formatTime(mseconds));
	}
	
	private void setProgress(int mseconds, boolean updateSeekBar, boolean updateVideoPlayer)
	{
		// The thumb is not moved while the user is dragging it.
		if (updateSeekBar && !mSeekBarTrackingTouch)
		{
			mSeekBar.setProgress(mseconds);
		}
		
		if (updateVideoPlayer)
		{
			// Skips a seek when the player is already at this position.
			if (mVideoPlayer.getCurrentPosition() != mseconds)
			{
				mVideoPlayer.seekTo(mseconds);
			}
		}
		mPlayHead.setText(formatTime(mseconds));
	}
	
	/* VideoPlayer.PlayerCallback */
	
	@Override
	public void onPlay() 
	{
		setPlayPauseImage(true);
	}

	@Override
	public void onPause() 
	{
		setPlayPauseImage(false);
	}

	@Override
	public void onResume() 
	{
		setPlayPauseImage(true);
	}
	
	@Override
	public void onError() 
	{
		// Do Nothing
	}

	@Override
	public void onCompleted() 
	{
		setPlayPauseImage(false);
	}

	@Override
	public void onPrepared()
	{
		// The duration is known only once prepared. Using it as max keeps seek-bar progress in
		// milliseconds.
		setDuration(mVideoPlayer.getDuration());
		setProgressUpdate();
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		ViewParent parent = this.getParent();
		if (parent instanceof ViewGroup)
		{ 
			((ViewGroup)parent).setOnClickListener(this);
		}
		
		this.setOnClickListener(this);
		restartDisableTimer();
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
		stopDisableTimer();
	}
	
	/* SEEKBAR */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		mSeekBarTrackingTouch = true;
		stopDisableTimer();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if (mSeekBarTrackingTouch)
		{
			// Applies the value from the end of the drag to both the seek bar and the player.
			setProgress(mSeekBarLastProgress, true, true);
		}

		mSeekBarTrackingTouch = false;
		restartDisableTimer();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		if (mSeekBarTrackingTouch)
		{
			mSeekBarLastProgress = progress;
		}
		else
		{
			// A tap (not a drag) seeks at once. Programmatic changes from run only refresh the
			// time label.
			setProgress(progress, fromUser, fromUser);
		}
	}
	
	/* OnClick Listener */
	
	@Override
	public void onClick(View v) 
	{
		if (v == mPlayPause)
		{
			// An unprepared player reports not playing, so a tap calls play, which only records
			// the request.
			if (mVideoPlayer.isPlaying())
			{
				mVideoPlayer.pause();
			}
			else
			{
				mVideoPlayer.play();
			}
			
			restartDisableTimer();
		}
		else
		{
			if (mCanShow)
			{
				show();
			}
			else
			{
				if (mVideoPlayer.isPlaying())
				{
					mVideoPlayer.pause();
				}
				else
				{
					mVideoPlayer.play();
				}
			}
		}
	}
	
	/* Runnable */

	@Override
	public void run() 
	{		
		// destroy nulls the player, so the polling loop stops at its next tick.
		if (mVideoPlayer != null)
		{
			setProgress(mVideoPlayer.getCurrentPosition(), true, false);
			setProgressUpdate();
		}
	}
}
