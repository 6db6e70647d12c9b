/*
 * Ad calls do nothing here except hide the container or run the callback.
 */
package net.calsazo.idreesabkar;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad SDK is part of this build, so no ad is ever loaded or shown.
 * Banners hide their container, and an interstitial runs its callback at once.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }

    public static void showInterstitial(Activity activity, IntentLaunchCallback callback) {
        callback.run();
    }

    public static void onStop(Activity activity) {
    }
}
