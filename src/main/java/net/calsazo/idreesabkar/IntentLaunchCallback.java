/*
 * Starts a held Intent from a held Activity when run, so the launch can be handed to code that
 * fires later; the activity stays referenced until then.
 */
package net.calsazo.idreesabkar;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the activity of the Intent it holds when run, e.g. after an interstitial.
 */
public class IntentLaunchCallback implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public IntentLaunchCallback(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
