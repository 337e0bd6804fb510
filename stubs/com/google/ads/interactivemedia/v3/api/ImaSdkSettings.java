/*
 * Stand-in for the Google IMA SDK's ImaSdkSettings, which no registry here serves: it holds the
 * language the ads would be shown in.
 */
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
    private String mLanguage;

    public void setLanguage(String language) {
        mLanguage = language;
    }
}
