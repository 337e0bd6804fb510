/*
 * Drives one GoogleApiClient through the activity's lifecycle with two flags: mConnectOnStart
 * decides whether onStart connects, and mResolving marks a resolution in progress. setup must run
 * before onStart, or the client is null. A failed connection that offers a resolution starts it
 * once, and its result must be forwarded to onActivityResult, which reconnects on RESULT_OK. A
 * second failure or a refusal goes to notifySignInFailed, which also turns connect-on-start off.
 */
package com.evtetec.starts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Creates and manages the GoogleApiClient for Google Play Game Services: connects it when the
 * activity starts or the user signs in, starts the resolution a failed connection offers, and tells
 * its listener whether the sign in succeeded.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Client flag for Play Games, the only client this helper creates.
	 */
	public static final int CLIENT_GAMES = 0x01;

	// Request code of the resolution activity; its result comes back through onActivityResult.
	private static final int RC_RESOLVE = 9002;

	/**
	 * Receives the outcome of each sign in.
	 */
	public interface GameHelperListener
	{
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private Activity mActivity;								// Activity that starts the resolution.
	private GameHelperListener mListener;					// Told whether each sign in succeeded.
	private GoogleApiClient mGoogleApiClient;				// Created by setup().
	private boolean mConnectOnStart = true;					// Should onStart connect.
	private boolean mResolving = false;						// A resolution was started and its connection is not finished.
	private boolean mDebugLog = false;
	private String mDebugTag = "GameHelper";

	/**
	 *	@param		activity		The activity that is running the game.
	 */
	public GameHelper(Activity activity)
	{
		mActivity = activity;
	}

	public void enableDebugLog(boolean enabled, String tag)
	{
		mDebugLog = enabled;
		mDebugTag = tag;
	}

	private void debugLog(String message)
	{
		if( mDebugLog )
		{
			Log.d(mDebugTag, "GameHelper: " + message);
		}
	}

	/**
	 *	Creates the API client. Must be called before any other method but the debug log.
	 *
	 *	@param		listener		Told whether each sign in succeeded.
	 *	@param		clients			Clients to create; CLIENT_GAMES is the only one.
	 */
	public void setup(GameHelperListener listener, int clients)
	{
		mListener = listener;
		// clients is not read; the builder registers this helper for both the connection and the
		// failure callbacks.
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity, this, this).build();
	}

	public void setConnectOnStart(boolean connectOnStart)
	{
		mConnectOnStart = connectOnStart;
	}

	/**
	 *	Connects when connect-on-start is set and no resolution is waiting for its result.
	 */
	public void onStart(Activity activity)
	{
		mActivity = activity;

		// While a resolution is open, the game's onStart runs again when it returns; skipping the
		// connect here leaves the retry to onActivityResult.
		if( mConnectOnStart && !mResolving )
		{
			debugLog("onStart: connecting");
			mGoogleApiClient.connect();
		}
	}

	public void onStop()
	{
		debugLog("onStop: disconnecting");
		// Disconnects on every stop; the next onStart reconnects only if connect-on-start is still
		// set.
		mGoogleApiClient.disconnect();
	}

	/**
	 *	Connects on the user's request. The user stays signed in across restarts of the activity
	 *	until signOut() or a failed sign in.
	 */
	public void beginUserInitiatedSignIn()
	{
		debugLog("beginUserInitiatedSignIn");
		// Setting the flag makes later onStart calls connect as well.
		mConnectOnStart = true;
		mGoogleApiClient.connect();
	}

	public boolean isSignedIn()
	{
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	public GoogleApiClient getApiClient()
	{
		return mGoogleApiClient;
	}

	public void signOut()
	{
		debugLog("signOut");
		// Cleared first, so the next onStart does not sign straight back in.
		mConnectOnStart = false;
		Games.signOut(mGoogleApiClient);
	}

	/**
	 *	Handles the result of the resolution this helper started.
	 *
	 *	@return		true for the resolution's request code, false for any other.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if( requestCode != RC_RESOLVE )
		{
			return false;
		}

		debugLog("onActivityResult: resolution result " + resultCode);

		if( resultCode == Activity.RESULT_OK )
		{
			// mResolving stays set during this retry, so if it fails again onConnectionFailed
			// reports the failure instead of opening the resolution a second time.
			mGoogleApiClient.connect();
		}
		else
		{
			notifySignInFailed();
		}

		return true;
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		debugLog("onConnected");
		// Clearing the flag lets a later failure start a new resolution.
		mResolving = false;
		mListener.onSignInSucceeded();
	}

	/**
	 *	Starts the failure's resolution, unless it has none or one was already tried for this sign in.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		debugLog("onConnectionFailed: error " + result.getErrorCode());

		if( result.hasResolution() && !mResolving )
		{
			mResolving = true;
			// The flag is set before the start, so the onStart that follows the resolution's
			// return skips connecting.
			result.startResolutionForResult(mActivity, RC_RESOLVE);
		}
		else
		{
			notifySignInFailed();
		}
	}

	// A failed sign in also stops connecting on start, so the resolution does not come back each start.
	private void notifySignInFailed()
	{
		mResolving = false;
		mConnectOnStart = false;
		// Both flags are reset before the listener runs, so the listener may start a new sign in
		// from inside the callback.
		mListener.onSignInFailed();
	}
}
