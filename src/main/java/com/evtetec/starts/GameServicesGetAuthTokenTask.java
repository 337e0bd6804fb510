/*
 * Fetches a Play Games server auth code for the wrapper's server client ID and, on success, stores
 * it via GameServicesWrapper.setAuthToken, which also passes it to Unity.
 */
package com.evtetec.starts;

import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class GameServicesGetAuthTokenTask extends AsyncTask<String, Boolean, String>
{
    private GoogleApiClient googleAPIClient;

    /**
     *	Constructor.
     *
     *	@param      googleAPIClient     A Google API client for communicating with
     *                                  Google APIs.
     */
    public GameServicesGetAuthTokenTask( GoogleApiClient googleAPIClient )
    {
        this.googleAPIClient = googleAPIClient;
    }

    @Override
    protected String doInBackground(String... noUse)
    {
        // await() blocks until the result arrives, so this call has to stay in doInBackground
        // rather than on the UI thread.
        final Games.GetServerAuthCodeResult authCodeResult = Games.getGamesServerAuthCode( googleAPIClient, GameServicesWrapper.CLIENT_SERVER_ID ).await();

        String authToken = null;

        // On failure nothing is stored or sent to Unity, and the task returns null.
        if( authCodeResult.getStatus().isSuccess() )
        {
            authToken = authCodeResult.getCode();
            GameServicesWrapper.setAuthToken( authToken );
        }

        return authToken;
    }
}
