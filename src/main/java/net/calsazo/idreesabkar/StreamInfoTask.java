/*
 * doInBackground runs on a worker thread and onPostExecute on the main thread, so the callback
 * always gets the result there, null included. Only the first of the strings passed to execute is
 * used.
 */
package net.calsazo.idreesabkar;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tags of a file, given as an http(s) URL or a local path, and hands them to its
 * callback on the main thread. Of a URL only the first bytes, the ID3v2 tag, are read.
 */
public class StreamInfoTask extends AsyncTask<String, Void, TrackDetails> implements TrackInfoLoader {
    private final InfoCallback callback;

    public StreamInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        String uri = uris[0];
        try {
            // The prefix check is case-sensitive: any other string, "HTTP:" included, is opened as
            // a local file.
            if (uri.startsWith("http:") || uri.startsWith("https:")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                try {
                    // -1 is passed because the remote length is not known, whereas a local file
                    // passes its size.
                    return TrackDetails.read(connection.getInputStream(), -1);
                } finally {
                    // disconnect runs after the read, whether the read returned or threw.
                    connection.disconnect();
                }
            }
            File file = new File(uri);
            try (InputStream in = new FileInputStream(file)) {
                return TrackDetails.read(in, file.length());
            }
        } catch (IOException e) {
            // Any IOException from connecting or reading becomes null, which the InfoCallback
            // implementations take as no details.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackInfo(details);
    }
}
