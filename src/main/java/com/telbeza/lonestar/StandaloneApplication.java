package com.telbeza.lonestar;

import android.app.Application;
import android.content.Context;

/** The app's Application: keeps the application context for code that has none at hand. */
public class StandaloneApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
