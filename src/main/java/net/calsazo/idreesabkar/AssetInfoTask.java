/*
 * Reads the tags of a packaged asset on an AsyncTask worker and hands them to an InfoCallback on
 * the main thread. doInBackground seeks into the package file and calls TrackDetails.read, and
 * onPostExecute delivers the result, which is null on failure.
 */
package net.calsazo.idreesabkar;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the ID3 tags of a packaged asset and hands them to its callback on the main thread.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackDetails>
        implements TrackInfoLoader {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor passed to execute is read.
        AssetFileDescriptor descriptor = descriptors[0];
        try {
            // The asset is a stretch of the package file, from its start offset on.
            FileInputStream in = new FileInputStream(descriptor.getFileDescriptor());
            // Skips the bytes before the asset, so TrackDetails.read sees only the asset's
            // getLength() bytes.
            in.getChannel().position(descriptor.getStartOffset());
            return TrackDetails.read(in, descriptor.getLength());
        } catch (IOException e) {
            // A read failure reaches the callback as null.
            return null;
        } finally {
            try {
                // The descriptor is closed in every case, after success or failure alike.
                descriptor.close();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackInfo(details);
    }
}
