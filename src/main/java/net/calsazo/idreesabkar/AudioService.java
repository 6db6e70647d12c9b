package net.calsazo.idreesabkar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service, so far only as far as the playlist managers call it.
 */
public class AudioService extends Service {

    /** The names are sent in the STATE extra and read back with valueOf. */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /** Called by a playlist manager, on its worker thread, with a freshly loaded list. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a playlist manager, on its worker thread, with the list as it was before expansion. */
    static void onPlaylistExpanded(Playlist container) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
