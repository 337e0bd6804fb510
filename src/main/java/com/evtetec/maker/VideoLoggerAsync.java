/*
 * Sends each given string as an HTTP GET on a background thread, ignores the response and logs
 * failures. A malformed URL or a connection error skips only that string, and the loop goes on to
 * the next.
 */
package com.evtetec.maker;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class VideoLoggerAsync extends AsyncTask<String, Void, Void> {
    @Override
    protected Void doInBackground(String... eventPairs){
        for(String epStr : eventPairs) {
            try {
                URL url = new URL(epStr);
                HttpURLConnection httpConnection = null;

                try{
                    httpConnection = (HttpURLConnection)url.openConnection();
                    httpConnection.connect();
                    // Reading the response code makes the request complete; the code itself is
                    // discarded.
                    httpConnection.getResponseCode();
                }
                catch(IOException e) {
                    MakerVideoPlayer.loge("MakerVideoPlayer sendBILog connection failed");
                }
                finally {
                    if(httpConnection != null) {
                        // This runs in finally so the connection is released even after an
                        // IOException.
                        httpConnection.disconnect();
                    }
                }
            }
            catch( MalformedURLException e) {
                MakerVideoPlayer.loge("MakerVideoPlayer sendBILog URL failed");
            }
        }

        return null;
    }
}
