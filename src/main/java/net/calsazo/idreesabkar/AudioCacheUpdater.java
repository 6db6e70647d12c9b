/*
 * Marks one download as finished in a cache file other than the player's. On an IntentService
 * worker it reuses the map that AudioCacheService holds under the file name, loads it with
 * AudioCacheLoader.read, or starts an empty one. It then sets the key complete and DOWNLOADED and
 * writes the file with AudioCacheSaver.write. The outcome is a local broadcast, and SAVED carries
 * the autoplay extras back to the requester.
 */
package net.calsazo.idreesabkar;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download that finished for a cache file that is not the active one (SET_DOWNLOADED):
 * marks KEY complete and DOWNLOADED in the map of AUDIO_CACHE_FILENAME, loading it first when it is
 * not registered, saves it, and replies SAVED (KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT echoed) or
 * ERROR (KEY). Started with startForegroundService, so it goes to the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Follows the same foreground rule, with the same notification, as AudioCacheSaver.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.calsazo.idreesabkar.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.calsazo.idreesabkar.extra.KEY");
        Intent broadcast;
        try {
            // A registered map is preferred, so its in-memory changes are not overwritten by the
            // file.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A missing file starts an empty map with the default capacity instead of failing.
                map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.read(this, fileName)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // Registered so that later requests and the saver work on this same map.
                AudioCacheService.registerCacheMap(fileName, map);
            }
            // Set complete before the status changes, so a status listener already finds the file
            // complete.
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Written synchronously on this worker, so SAVED is sent only after the write has
            // finished.
            AudioCacheSaver.write(this, fileName, map);
            broadcast = new Intent("net.calsazo.idreesabkar.AudioCacheUpdater.broadcast.SAVED");
            // PATH and the autoplay extras are echoed only on SAVED; ERROR carries just KEY.
            broadcast.putExtra("net.calsazo.idreesabkar.extra.PATH",
                    intent.getStringExtra("net.calsazo.idreesabkar.extra.PATH"));
            broadcast.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY",
                    intent.getBooleanExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false));
            broadcast.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("net.calsazo.idreesabkar.extra.AUTOPLAY_INTENT"));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            broadcast = new Intent("net.calsazo.idreesabkar.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.calsazo.idreesabkar.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
