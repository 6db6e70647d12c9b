/*
 * Downloads one file per request on the IntentService worker thread and reports each stage by
 * local broadcast. onStartCommand, on the main thread, records a cancel time per source uri in a
 * concurrent map. The worker compares that time with the request's timestamp before each write and
 * after the loop. Data goes to a temp file, which is renamed into place only on success and
 * deleted on cancel or on an I/O failure.
 */
package net.calsazo.idreesabkar;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH + ".tmp" and renames it to TO_PATH when complete.
 * Replies DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; TOTAL_BYTES 0 when unknown), then
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). Every reply carries FROM_URI and
 * AUDIO_CACHE_FILENAME. Requests run one at a time; the CANCEL action is taken in onStartCommand,
 * so it reaches a download that is running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "net.calsazo.idreesabkar.FileDownloader.action.CANCEL";
    /**
     * Prefix of every extra key, e.g. EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "net.calsazo.idreesabkar.extra.";
    /** Least time between two PROGRESS replies. */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** TIMESTAMP of the last CANCEL per FROM_URI. It stops the requests made up to that time. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP stores 0, which stops only requests whose timestamp is 0
            // or less.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        // A CANCEL is queued too, as a no-op, so the service stops only after its last request.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // The check is inclusive: a cancel stamped 1000 stops requests stamped 900 and 1000 but
        // not 1100.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel time was already recorded in onStartCommand.
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(toPath);
        // Without OVERWRITE, an existing target counts as done and no network request is made.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            reply(intent, "DOWNLOADED", null);
            return;
        }
        File tempFile = new File(toPath + ".tmp");
        reply(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any non-2xx code is an error: 204 gives 2 and passes, 304 gives 3 and fails.
            if (code / 100 != 2) {
                reply(intent, "ERROR", getString(R.string.download_error_http, code, connection.getResponseMessage()));
                return;
            }
            String mimeType = connection.getContentType();
            // Drops parameters, so "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing type
            // becomes "", which is checked against the list like any other.
            mimeType = mimeType != null ? mimeType.split(";")[0].trim() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The request must carry UNACCEPTABLE_MIME_TYPES, because the list is used with no
            // fallback.
            if (unacceptable.contains(mimeType)) {
                reply(intent, "ERROR", getString(R.string.download_error_mime_type, mimeType));
                return;
            }
            // getContentLength gives -1 when the length is unknown, which is clamped to the
            // documented 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before writing, so a chunk read after the cancel is never written.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.elapsedRealtime();
                    // done == total forces a final PROGRESS for a known length. With total 0 it
                    // never matches, since done is positive after any write.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS || done == total) {
                        lastProgress = now;
                        progress(intent, done, total);
                    }
                }
            }
            // Covers both the break and a cancel that arrived after the last read. The map entry
            // is removed, so it no longer stops requests for this uri.
            if (isCancelled(fromUri, timestamp)) {
                cancelTimes.remove(fromUri);
                tempFile.delete();
                reply(intent, "CANCELLED", null);
                return;
            }
            // renameTo returns false rather than throwing, so failure is turned into an
            // IOException and takes the ERROR path, which deletes the temp file.
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to rename " + tempFile + " to " + file);
            }
            reply(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            tempFile.delete();
            reply(intent, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, long done, long total) {
        Intent intent = replyIntent(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void reply(Intent request, String reply, String errorMessage) {
        Intent intent = replyIntent(request, reply);
        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Intent replyIntent(Intent request, String reply) {
        // The action ends in the reply name, e.g. "...broadcast.DOWNLOADED", and the request's
        // routing extras are copied so receivers can match the reply to their entry.
        Intent intent = new Intent("net.calsazo.idreesabkar.FileDownloader.broadcast." + reply);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return intent;
    }
}
