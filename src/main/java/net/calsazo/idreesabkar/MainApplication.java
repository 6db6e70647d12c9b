/*
 * Gives AppUtils this application when the process starts, before any of its activities is
 * created.
 */
package net.calsazo.idreesabkar;

import android.app.Application;

/**
 * Hands the application context to the helpers that run without an activity.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.init(this);
    }
}
