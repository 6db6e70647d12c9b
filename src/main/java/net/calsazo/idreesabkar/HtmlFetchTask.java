/*
 * Fetches a SHOUTcast server's status page on an AsyncTask worker thread and parses its
 * comma-separated line into a LoadResult. It then hands a status code and the result to a
 * LookupCallback on the main thread. doInBackground records the stream url and the status in
 * fields that onPostExecute reads afterwards. An AsyncTask runs only once, so each instance serves
 * one lookup.
 */
package net.calsazo.idreesabkar;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Looks up a live stream's status on its SHOUTcast server: the page /7.html of the stream's host
 * and port holds one line "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
public class HtmlFetchTask extends AsyncTask<String, Void, LoadResult> implements TrackInfoLoader {

    /** Told on the main thread, first the status, then the result. */
    public interface LookupCallback {
        /** status: 0 ok, -1 the page could not be fetched, -3 it was not understood. */
        default void onStatus(String url, int status) {
        }

        /** result is null when the lookup failed. */
        void onResult(LoadResult result);
    }

    /** SHOUTcast answers browsers with the page, anything else with the stream. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final LookupCallback callback;
    private String url;
    /**
     * Set only in doInBackground: -1 on any IOException, otherwise 0 or -3 depending on whether
     * parse succeeded.
     */
    private int status;

    public HtmlFetchTask(LookupCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            try {
                page = read(connection.getInputStream());
            } finally {
                // disconnect runs in finally, so the connection is released whether reading
                // succeeds or throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            status = -1;
            return null;
        }
        LoadResult result = parse(page);
        status = result != null ? 0 : -3;
        return result;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        callback.onStatus(url, status);
        callback.onResult(result);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // The whole body is buffered before it is decoded as UTF-8.
        return new String(out.toByteArray(), Charset.forName("UTF-8"));
    }

    /** The page's text as a LoadResult, or null when it is not the seven fields. */
    private static LoadResult parse(String page) {
        // The song title comes last and may itself hold commas.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Html.fromHtml strips the page's markup so that only the status line's text is split.
        // With limit 7, "5,1,10,100,8,128,Band - Song, Live" leaves "Band - Song, Live" whole in
        // fields[6]. Fewer than seven fields means some other page.
        if (fields.length < 7) {
            return null;
        }
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            // STREAMSTATUS lands in online, so a reported 0 marks the stream as offline.
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept untrimmed.
        result.description = fields[6];
        return result;
    }
}
