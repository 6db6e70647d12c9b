/*
 * Sets up the shared player screen for a third track set. The constructor passes the manager class
 * and resource ids to AudioplayerActivity, and the overrides forward to static methods of that
 * manager for the load intent, action prefix, busy checks and the playlist. Track lookups go
 * through four static nested callback classes, each holding the owning activity and, where needed,
 * the item. The factory methods create a new instance per request. The info callbacks then fill
 * the owner's track info fields, swap dialog 3 for dialog 2, or show a toast on failure.
 */
package net.calsazo.idreesabkar;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio player 3: its list goes through its own playlist manager, and its track info through its
 * callbacks LiveStatusCallback, TrackInfoCallback (tags), NoDetailsRunnable and FailureRunnable.
 */
public class Audioplayer_1586768841_3de0129a1d extends AudioplayerActivity {

    public Audioplayer_1586768841_3de0129a1d() {
        super(Audioplayer_1586768841_3de0129a1d_PlaylistManager.class,
                R.string.Audioplayer_1586768841_3de0129a1d_activity_title,
                R.array.Audioplayer_1586768841_3de0129a1d_track_files,
                R.array.Audioplayer_1586768841_3de0129a1d_track_titles,
                R.array.Audioplayer_1586768841_3de0129a1d_track_descriptions,
                R.array.Audioplayer_1586768841_3de0129a1d_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        // This manager's factory is named newLoadIntent, while the base class still calls
        // createLoadIntent on this activity.
        return Audioplayer_1586768841_3de0129a1d_PlaylistManager.newLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1586768841_3de0129a1d_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isLoading() {
        return Audioplayer_1586768841_3de0129a1d_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isExpanding() {
        return Audioplayer_1586768841_3de0129a1d_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1586768841_3de0129a1d_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // Get and set go through static calls on the manager, so all instances of this activity
        // share one playlist.
        return Audioplayer_1586768841_3de0129a1d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586768841_3de0129a1d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.LookupCallback newLookupCallback(AudioItem item) {
        // A new callback per call binds the result to the item the lookup was started for.
        return new LiveStatusCallback(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable newNoDetailsRunnable(AudioItem item) {
        return new NoDetailsRunnable(this, item);
    }

    @Override
    Runnable newFailureRunnable() {
        return new FailureRunnable(this);
    }

    /**
     * Lookup callback tied to the item it was started for.
     */
    static final class LiveStatusCallback implements HtmlFetchTask.LookupCallback {
        /**
         * Static nested classes have no implicit outer reference, so this field is their only
         * route to the activity.
         */
        final Audioplayer_1586768841_3de0129a1d owner;
        final AudioItem item;

        LiveStatusCallback(Audioplayer_1586768841_3de0129a1d owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onStatus(String url, int status)
        {
            // Only a url reported with status -3 or -1 is stored. Any other status leaves
            // lastBadHtml unchanged.
            if (status == -3 || status == -1)
            {
                // Only the most recent bad url survives, because each match overwrites the
                // previous one.
                owner.lastBadHtml = url;
            }
        }

        @Override
        public final void onResult(LoadResult result)
        {
            // The item passed on is the one captured at construction, whatever the activity shows
            // when the result arrives.
            owner.handleLoadResult(item, result);
        }
    }

    /**
     * Fills the info fields from the fetched track details, removes dialog 3 and shows dialog 2.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Audioplayer_1586768841_3de0129a1d owner;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1586768841_3de0129a1d owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackDetails info)
        {
            // Dialog 3 is removed first, so it is gone before dialog 2 opens at the end.
            owner.removeDialog(3);
            owner.resetDisplay();
            owner.trackInfoTitle = item.title;
            // A null result still shows the dialog, with empty strings in place of the missing
            // details.
            if (info != null)
            {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // The shoutcast field is cleared on every call, whether or not details arrived.
            owner.trackInfoShoutcast = "";
            owner.trackInfoUri = item.uri;
            owner.updateDisplay();
            // showingTrackInfo is set only after every info field has been filled.
            owner.showingTrackInfo = true;
            owner.refreshView();
            // Dialog 2 opens only after updateDisplay and refreshView have run with the new
            // values.
            owner.showDialog(2);
        }
    }

    /**
     * Shows the info dialog with only the item's title and path. The other text fields are empty, and
     * refreshView runs before the fields are filled.
     */
    static final class NoDetailsRunnable implements Runnable {
        final Audioplayer_1586768841_3de0129a1d owner;
        final AudioItem item;

        NoDetailsRunnable(Audioplayer_1586768841_3de0129a1d owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.resetDisplay();
            owner.refreshView();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoUri = item.uri;
            owner.updateDisplay();
            // This flag is set only after refreshView has already run, so that refresh saw its
            // previous value.
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
     */
    static final class FailureRunnable implements Runnable {
        /**
         * The owner is used both to remove the dialog and as the toast's context.
         */
        final Audioplayer_1586768841_3de0129a1d owner;

        FailureRunnable(Audioplayer_1586768841_3de0129a1d owner)
        {
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
