/*
 * Sets up the shared player screen for one track set. The constructor hands AudioplayerActivity
 * the playlist manager class and the resource ids of its title and track arrays, and each override
 * forwards to a static method of that manager: load intents, the action prefix, busy checks and
 * the playlist. The lookup and info callbacks are anonymous classes that capture the item and
 * write the activity's track info fields, after which dialog 2 replaces dialog 3.
 */
package net.calsazo.idreesabkar;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio player 1: its list goes through its own playlist manager, and its track info through its
 * own callbacks: live status, tags, no details and failure.
 */
public class Audioplayer_1586768639_4fad48b054 extends AudioplayerActivity {

    public Audioplayer_1586768639_4fad48b054() {
        // The manager is passed as a Class object, and the track arrays are passed as resource
        // ids; nothing is loaded here.
        super(Audioplayer_1586768639_4fad48b054_PlaylistManager.class,
                R.string.Audioplayer_1586768639_4fad48b054_activity_title,
                R.array.Audioplayer_1586768639_4fad48b054_track_files,
                R.array.Audioplayer_1586768639_4fad48b054_track_titles,
                R.array.Audioplayer_1586768639_4fad48b054_track_descriptions,
                R.array.Audioplayer_1586768639_4fad48b054_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1586768639_4fad48b054_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1586768639_4fad48b054_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isLoading() {
        // Unlike the other busy checks, this one asks the manager's isLoadingOrExpanding, so
        // whatever that reports while expanding also counts as loading.
        return Audioplayer_1586768639_4fad48b054_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isExpanding() {
        return Audioplayer_1586768639_4fad48b054_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1586768639_4fad48b054_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The playlist is reached only through static calls on the manager, so every instance of
        // this activity reads and writes the same value.
        return Audioplayer_1586768639_4fad48b054_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586768639_4fad48b054_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.LookupCallback newLookupCallback(final AudioItem item) {
        return new HtmlFetchTask.LookupCallback() {
            @Override
            public void onStatus(String url, int status) {
                // Only statuses -3 and -1 record the url. Other statuses are dropped.
                if (status == -3 || status == -1) {
                    // lastBadHtml keeps only the latest such url, because a later -3 or -1
                    // overwrites it.
                    lastBadHtml = url;
                }
            }

            @Override
            public void onResult(LoadResult result) {
                handleLoadResult(item, result);
            }
        };
    }

    @Override
    InfoCallback newInfoCallback(final AudioItem item) {
        return new InfoCallback() {
            @Override
            public void onTrackInfo(TrackDetails details) {
                // Null details leave artist, album and year empty rather than stale.
                removeDialog(3);
                resetDisplay();
                trackInfoTitle = item.title;
                trackInfoArtist = details != null ? details.artist : "";
                trackInfoAlbum = details != null ? details.album : "";
                trackInfoYear = details != null ? details.year : "";
                // The shoutcast field is always cleared on this path, even when details are
                // present.
                trackInfoShoutcast = "";
                trackInfoUri = item.uri;
                updateDisplay();
                // This is set before refreshView, so the refresh already sees the info state;
                // dialog 2 is shown last.
                showingTrackInfo = true;
                refreshView();
                showDialog(2);
            }
        };
    }

    @Override
    Runnable newNoDetailsRunnable(final AudioItem item) {
        return new Runnable() {
            @Override
            public void run() {
                // This fills the same fields as the details path, but refreshView runs before they
                // are filled and before showingTrackInfo is set.
                removeDialog(3);
                resetDisplay();
                refreshView();
                trackInfoTitle = item.title;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = "";
                trackInfoUri = item.uri;
                updateDisplay();
                showingTrackInfo = true;
                showDialog(2);
            }
        };
    }

    @Override
    Runnable newFailureRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // The failure path only closes dialog 3 and shows a toast, so the track info
                // fields and showingTrackInfo keep their old values.
                removeDialog(3);
                Toast.makeText(Audioplayer_1586768639_4fad48b054.this,
                        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        };
    }
}
