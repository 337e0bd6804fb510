package com.evtetec.starts;

import android.app.Application;

public class StaRTSApplication extends Application
{

    public StaRTSApplication()
    {
    }


    public void onCreate()
    {
        // Android requires Application.onCreate overrides to call through to super.
        super.onCreate();
    }
}
