package com.evtetec.starts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.games.Games;
import com.google.android.gms.plus.PlusShare;
import com.unity3d.player.UnityPlayer;

/**
 * All state is static so the static methods called from Unity reach the GameHelper and activity of
 * the most recently constructed wrapper. Each of those methods checks mGameHelper for null because
 * nothing is set before the constructor runs.
 */
public class GameServicesWrapper implements GameHelper.GameHelperListener
{
	/**
	 * Controls only the GameHelper debug log; the Log.i calls in this class run regardless.
	 */
	public static final boolean DEBUG_LOGS = true;						// Should debug messages print to the console.

	/**
	 * Client ID sent with the server auth code request in GameServicesGetAuthTokenTask.
	 */
	public static final String CLIENT_SERVER_ID = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";

	private static String DEBUG_TAG = "GameServicesWrapper";			// Default debug logs tag.
	private static Activity mActivity;									// Stores a reference to the Android activity running the application.
	private static GameHelper mGameHelper;                              // GameHelper instance for creating and managing GoogleApiClient instance.
	private static String mAuthToken;                                   // Stores the current auth token.

	/**
	 * Runtime permissions start at API 23; below that, GET_ACCOUNTS is granted at install.
	 */
	private static final int    MIN_REQUEST_PERMISSION_API = 23;
	private static final String CHECK_SELF_PERMISSION = "checkSelfPermission";
	private static final String REQUEST_PERMISSIONS = "requestPermissions";

	// Theoretically could be any number. Set at 1 for single request.
	public static final int 	MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 1;

	// Unity methods.
	private static final String UNITY_MESSAGE_OBJECT                       = "Game Services Manager";
	/**
	 * UnitySendMessage looks these methods up by name on the Unity object UNITY_MESSAGE_OBJECT, so
	 * a rename has to be made on both sides.
	 */
	private static final String UNITY_GS_SIGN_IN_FAILED_CALLBACK_METHOD    = "GameServicesSignInFailedCallback";
	private static final String UNITY_GS_USER_ID_CALLBACK_METHOD           = "GameServicesUserIdCallback";
	private static final String UNITY_GS_AUTH_TOKEN_CALLBACK_METHOD        = "GameServicesAuthTokenCallback";

	/**
	 *	Initializes all needed fields for the game service wrapper. It creates the GameHelper
	 *	instance that communicates with Google Play Game Services.
	 *
	 *	@param		activity		The activity that is running the game.
	 */
	public GameServicesWrapper(Activity activity)
	{
		mActivity = activity;

		// GameHelper instance for creating and managing GoogleApiClient instance.
		mGameHelper = new GameHelper(mActivity);

		if( DEBUG_LOGS )
		{
			mGameHelper.enableDebugLog(true, DEBUG_TAG);
		}
		// This instance becomes the listener, so sign-in success and failure reach Unity through
		// onSignInSucceeded and onSignInFailed.
		mGameHelper.setup(this, GameHelper.CLIENT_GAMES );
		// Turns off connecting from onStart, so sign-in waits for signIn().
		mGameHelper.setConnectOnStart(false);
	}

    /**
     *	Forwards an activity result to GameHelper.
     *
     * @return true if result was successfully handled by GameHelper, false if not.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // GameHelper handles GMS onActivityResult.
		if( mGameHelper != null )
		{
			// Returns false when no GameHelper exists, so PluginActivity passes the result on to
			// super.
			return mGameHelper.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			return false;
		}
    }

    /**
	 *	Forwards the activity's start event to GameHelper.
     */
    public void onStart()
    {
		if( mGameHelper != null )
		{
			mGameHelper.onStart(mActivity);
		}
    }

    /**
	 *	Forwards the activity's stop event to GameHelper.
     */
    public void onStop()
    {
		if( mGameHelper != null )
		{
			mGameHelper.onStop();
		}
    }


    /**
     *	Checks if user is signed in or not.
     *
     *	@return		A boolean value to access if user is signed in or not. If user is signed
	 *				in, then true. Else, false.
     */
	public static boolean isConnected()
	{
		if( mGameHelper != null )
		{
			return mGameHelper.isSignedIn();
		}
		else
		{
			return false;
		}
	}

    /**
     *	Gets the player's ID if connected.
     *
     *	@return		A String that is the player's ID.
     */
	public static String getCurrentPlayerId()
    {
		if( mGameHelper != null )
		{
			return Games.Players.getCurrentPlayerId(mGameHelper.getApiClient());
		}
		else
		{
			return null;
		}
    }

	/**
	 * Gets the authorization token associated with the signed-in user.
	 *
	 * @return The saved authorization token.
	 */
	public static String getAuthToken()
	{
		return mAuthToken;
	}

	/**
	 * Sets a new authorization token for the signed-in user and passes it on to Unity.
	 * @param authToken The new authorization token.
	 */
	public static void setAuthToken( String authToken )
	{
		// The token is stored before Unity is told, so getAuthToken() called from the Unity
		// callback already returns the new value.
		mAuthToken = authToken;

		UnityPlayer.UnitySendMessage( UNITY_MESSAGE_OBJECT, UNITY_GS_AUTH_TOKEN_CALLBACK_METHOD, authToken );
	}

    /**
     *	Checks if the GET_ACCOUNTS permission still has to be requested.
     */
    private static boolean isRequestPermissionsNecessary()
	{
		Log.i(DEBUG_TAG, "isRequestPermissionsNecessary");

		// Check if API is 23 or above and the necessary permission is not granted yet.
		if( android.os.Build.VERSION.SDK_INT >= MIN_REQUEST_PERMISSION_API )
		{
			Log.i(DEBUG_TAG, "isRequestPermissionsNecessary: Is API 23+");
			if( ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Requests the GET_ACCOUNTS permission on API 23 and above.
	 */
	private static void requestPermissions()
	{
		Log.i(DEBUG_TAG, "requestPermissions");

		// Check if API is 23 or above.
		if( android.os.Build.VERSION.SDK_INT >= MIN_REQUEST_PERMISSION_API )
		{
			Log.i(DEBUG_TAG, "requestPermissions: Is API 23+");
			// Request all permissions needed for initialization.
			String requests[] = { Manifest.permission.GET_ACCOUNTS };

			// The answer arrives in PluginActivity.onRequestPermissionsResult under this request
			// code, and that method starts signInInternal on a grant.
			ActivityCompat.requestPermissions(mActivity, requests, MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
		}
	}

    /**
	 *	Method to begin sign in process for user.
     */
	public static void signIn()
	{
		Log.i(DEBUG_TAG, "signIn API: " + android.os.Build.VERSION.SDK_INT);

		// Without GET_ACCOUNTS the sign in waits for PluginActivity.onRequestPermissionsResult.
		if( isRequestPermissionsNecessary() )
		{
			requestPermissions();
		}
		else
		{
			signInInternal();
		}
	}

	public static void signInInternal()
	{
		Log.i(DEBUG_TAG, "signIn");

		if( mGameHelper != null )
		{
			mGameHelper.beginUserInitiatedSignIn();
		}
	}

	public static void signOut()
	{
		Log.i(DEBUG_TAG, "signOut");

		if( mGameHelper != null )
		{
			mGameHelper.signOut();
		}

		// The cached token is cleared even when no GameHelper exists; Unity gets no message for
		// the sign-out.
		mAuthToken = null;
	}

	public static void unlockAchievement(String achievementId)
	{
		Log.i(DEBUG_TAG, "unlockAchievement:" + achievementId);

		if( mGameHelper != null )
		{
			// The returned result is not awaited or checked, so a failed unlock is not reported to
			// Unity.
			Games.Achievements.unlockImmediate(mGameHelper.getApiClient(), achievementId);
		}
	}

	public static void showAchievements()
	{
		Log.i(DEBUG_TAG, "showAchievements");

		if( mActivity != null )
		{
			if( mGameHelper != null )
			{
				// The request codes 9001 here and 0 below come back through
				// PluginActivity.onActivityResult, which offers them to IAP first, then to
				// GameHelper.
				mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGameHelper.getApiClient()), 9001);
			}
		}
	}

	public static void addScoreToLeaderboard(int score, String leaderboardId)
	{
		Log.i(DEBUG_TAG, "addScoreToLeaderboard:" + score + " leaderboardId:" + leaderboardId);

		if( mGameHelper != null )
		{
			Games.Leaderboards.submitScoreImmediate(mGameHelper.getApiClient(), leaderboardId, score, "");
		}
	}

	public static void showLeaderboard(String leaderboardId)
	{
		Log.i(DEBUG_TAG, "showLeaderboard");

		if( mGameHelper != null )
		{
			// mActivity is assigned in the same constructor before mGameHelper, so it is set
			// whenever this branch runs.
			mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGameHelper.getApiClient(), leaderboardId), 0);
		}
	}

	public static void share(String message, String contentUrl, String imageUrl)
	{
		Log.i(DEBUG_TAG, "share:" + message + " content:" + contentUrl + " thumbnail:" + imageUrl);

		if( mGameHelper != null )
		{
			// contentUrl must not be null, because Uri.parse rejects null.
			Intent shareIntent = new PlusShare.Builder(mActivity)
					.setType("text/plain")
					.setText(message)
					.setContentUrl(Uri.parse(contentUrl))
					.getIntent();

			mActivity.startActivityForResult(shareIntent, 0);
		}
	}


    @Override
    public void onSignInFailed()
    {
		Log.i(DEBUG_TAG, "onSignInFailed");

	   	UnityPlayer.UnitySendMessage(UNITY_MESSAGE_OBJECT, UNITY_GS_SIGN_IN_FAILED_CALLBACK_METHOD, "onSignInFailed");
    }

    @Override
    public void onSignInSucceeded()
    {
		Log.i(DEBUG_TAG, "onSignInSucceeded");

		// The auth code is fetched asynchronously while the user ID is sent at once, so Unity can
		// get the user ID before the auth token callback.
		new GameServicesGetAuthTokenTask(mGameHelper.getApiClient()).execute();
       	UnityPlayer.UnitySendMessage(UNITY_MESSAGE_OBJECT, UNITY_GS_USER_ID_CALLBACK_METHOD, getCurrentPlayerId());
    }
}
