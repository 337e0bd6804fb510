package com.evtetec.starts;

import android.app.Application;

import com.evtetec.UrbanAirship.UrbanAirshipWrapper;

public class StaRTSApplication extends Application
{

    public StaRTSApplication()
    {
    }


    public void onCreate()
    {
        // Android requires Application.onCreate overrides to call through to super.
        super.onCreate();

        // Push is set up here, before any activity runs, so pushes arrive while the game is closed.
        UrbanAirshipWrapper.initialize(this);
    }
}
