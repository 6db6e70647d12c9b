/*
 * isDownloadAllowed builds on isStorageAvailable, which builds on isExternalStorageAvailable and
 * getCacheDirectory. All of them read AppUtils.appContext, which must be set before the first
 * call.
 */
package net.calsazo.idreesabkar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Whether the download cache can be used, through the application context AppUtils keeps.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** The "audio" folder of the app's external files, or of its internal files without one. */
    static File getCacheDirectory() {
        File dir = AppUtils.appContext.getExternalFilesDir("audio");
        // getExternalFilesDir gives null when external storage cannot be used, and then the audio
        // folder under internal files is used.
        return dir != null ? dir : new File(AppUtils.appContext.getFilesDir(), "audio");
    }

    /** External storage is mounted and the cache directory is writable. */
    public static boolean isStorageAvailable() {
        if (!isExternalStorageAvailable()) {
            return false;
        }
        File dir = getCacheDirectory();
        // The directory is made on demand. If mkdirs fails, canWrite returns false.
        dir.mkdirs();
        return dir.canWrite();
    }

    /** The cache can be used and there is an active network. */
    public static boolean isDownloadAllowed() {
        if (!isStorageAvailable()) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)
                AppUtils.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no active network, which counts as not
        // allowed.
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
