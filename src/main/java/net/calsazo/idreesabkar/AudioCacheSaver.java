/*
 * Saves a registered AudioCacheMap on an IntentService worker. onStartCommand puts the service in
 * the foreground on each start. onHandleIntent then looks the map up in AudioCacheService, writes
 * it with write(), and reports SAVED or ERROR in a local broadcast. write() and
 * foregroundNotification() are shared with AudioCacheUpdater.
 */
package net.calsazo.idreesabkar;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file of the app's private
 * files and replies SAVED or ERROR (FILENAME echoed). Started with startForegroundService, so it
 * goes to the foreground with the cache's notification.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache's helpers while they run in the foreground. */
    static Notification foregroundNotification(Context context) {
        // Ongoing and without a timestamp, with the system download icon; the saver and the
        // updater show it under the same notification id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /** Writes map to that private file. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // Serialized before the file is opened, because openFileOutput truncates the file, so a
        // JSON error leaves the old file intact.
        byte[] bytes = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done on every start, before super queues the intent, since a service started with
        // startForegroundService must call startForeground promptly.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        // IntentService queues the intent for onHandleIntent and stops itself once its queue is
        // empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
        // When no map is registered under that name there is nothing to save, and the reply stays
        // ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String reply = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                reply = "SAVED";
            } catch (IOException | JSONException e) {
                // Replies ERROR.
            }
        }
        Intent broadcast = new Intent("net.calsazo.idreesabkar.AudioCacheSaver.broadcast." + reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.calsazo.idreesabkar.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
