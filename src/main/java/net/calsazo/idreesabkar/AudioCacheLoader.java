/*
 * Loads one cache file on an IntentService worker, which handles intents one at a time. read()
 * loads the private file and builds an AudioCacheMap with AudioCacheService's default capacity.
 * onHandleIntent registers that map with AudioCacheService and reports the outcome in a local
 * broadcast whose action ends in the reply. AudioCacheUpdater also calls read() directly.
 */
package net.calsazo.idreesabkar;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's private files into an AudioCacheMap, registers the map under the
 * file's name with AudioCacheService and replies LOADED, FILE_NOT_FOUND or ERROR (FILENAME and
 * MERGE_AND_DELETE echoed).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // Names the worker thread.
        super("AudioCacheLoader");
    }

    /** The map held in that private file. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // The whole file is read into memory first, since JSONArray parses a string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        // Decodes the bytes as UTF-8, the encoding that AudioCacheSaver.write uses.
        return AudioCacheMap.fromJson(new JSONArray(bytes.toString("UTF-8")),
                AudioCacheService.getDefaultCacheSize());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
        String reply;
        File file = getFileStreamPath(fileName);
        // A missing file is told apart from a broken one: FILE_NOT_FOUND rather than ERROR.
        if (!file.exists()) {
            reply = "FILE_NOT_FOUND";
        } else {
            try {
                // The map is registered only when the whole file parsed, so a failure leaves any
                // earlier registration as it was.
                AudioCacheService.registerCacheMap(fileName, read(this, fileName));
                reply = "LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                reply = "ERROR";
            }
        }
        Intent broadcast = new Intent("net.calsazo.idreesabkar.AudioCacheLoader.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.calsazo.idreesabkar.extra.FILENAME", fileName);
        // Defaults to false when the request left the extra out.
        broadcast.putExtra("net.calsazo.idreesabkar.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("net.calsazo.idreesabkar.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
