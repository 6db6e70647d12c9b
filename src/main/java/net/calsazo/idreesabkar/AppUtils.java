/*
 * Static helpers that keep the application context for code without an activity, and that look up
 * display names: the app's label, and a screen's index and manifest label from the
 * R.array.activity_000_classes list. init must run before appContext is read.
 */
package net.calsazo.idreesabkar;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * The application context for helpers without an activity, and the app's and screens' names.
 */
public final class AppUtils {
    /** Set by MainApplication. */
    static Context appContext;

    /**
     * Has only static members and is never instantiated.
     */
    private AppUtils() {
    }

    public static void init(Context context) {
        // Keeps the application context rather than the one passed in, so the static field never
        // holds an activity.
        appContext = context.getApplicationContext();
    }

    /** A key for the app's label, to be passed to getAppName. */
    public static int getAppNameResId(Context context) {
        // Is 0 when the manifest gives the label as a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The label that key names, or the app's label. */
    public static String getAppName(Context context, int key) {
        // Example: key 0 from getAppNameResId falls through to the label loaded from the package
        // manager.
        if (key != 0) {
            return context.getString(key);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The index of className among the app's screens (R.array.activity_000_classes), or -1. */
    public static int getActivityId(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(className);
    }

    /** The title of the screen at that index, or null when there is none. */
    public static String getActivityName(Context context, int id) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Out-of-range ids give null, including the -1 that getActivityId returns for an unknown
        // class.
        if (id < 0 || id >= classes.length) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // Loads the activity's manifest label; an activity without one gets the application's
            // label.
            return packageManager.getActivityInfo(new ComponentName(context, classes[id]), 0)
                    .loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A class that the manifest does not declare falls back to its own name.
            return classes[id];
        }
    }
}
