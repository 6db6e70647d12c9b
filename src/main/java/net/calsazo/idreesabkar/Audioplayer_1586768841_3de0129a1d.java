package net.calsazo.idreesabkar;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio player 3: its list goes through its own playlist manager, and its track info through its
 * callbacks LiveStatusCallback, TrackInfoCallback (tags), NoDetailsRunnable and FailureRunnable,
 * which fill this screen's own track-info fields.
 */
public class Audioplayer_1586768841_3de0129a1d extends AudioplayerActivity {

    /** A live stream url whose status page failed; it is not looked up again. */
    volatile String lookupHtml;
    /** Dialog 2's rows: title, artist, album, year, stream status, location. */
    String infoTitle, infoHeading, infoSubheading, infoDetails, infoNotes, infoPath;
    boolean infoReady;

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
        return Audioplayer_1586768841_3de0129a1d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586768841_3de0129a1d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.LookupCallback newLookupCallback(AudioItem item) {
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

    @Override
    boolean isNewTrackHtml(String uri) {
        return uri != null && !uri.equals(lookupHtml);
    }

    @Override
    String[] getInfo() {
        return infoReady ? new String[] {infoTitle, infoHeading, infoSubheading, infoDetails,
                infoNotes, infoPath} : null;
    }

    @Override
    void setInfo(String... rows) {
        infoTitle = rows[0];
        infoHeading = rows[1];
        infoSubheading = rows[2];
        infoDetails = rows[3];
        infoNotes = rows[4];
        infoPath = rows[5];
        infoReady = true;
    }

    @Override
    void closeInfo() {
        infoReady = false;
    }

    /**
     * Lookup callback tied to the item it was started for.
     */
    static final class LiveStatusCallback implements HtmlFetchTask.LookupCallback {
        final Audioplayer_1586768841_3de0129a1d this$0;
        final AudioItem val$item;

        LiveStatusCallback(Audioplayer_1586768841_3de0129a1d this$0, AudioItem audioitem)
        {
            this.this$0 = this$0;
            val$item = audioitem;
        }

        @Override
        public final void onStatus(String html, int result)
        {
            // Only html reported with result -3 or -1 is stored. Any other result leaves lookupHtml
            // unchanged.
            if (result == -3 || result == -1)
            {
                this$0.lookupHtml = html;
            }
        }

        @Override
        public final void onResult(LoadResult result)
        {
            this$0.handleLoadResult(val$item, result);
        }
    }

    /**
     * Fills the info fields from the fetched track details, removes dialog 3 and shows dialog 2.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Audioplayer_1586768841_3de0129a1d this$0;
        final AudioItem val$item;

        TrackInfoCallback(Audioplayer_1586768841_3de0129a1d this$0, AudioItem audioitem)
        {
            this.this$0 = this$0;
            val$item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackDetails info)
        {
            this$0.removeDialog(3);
            this$0.resetDisplay();
            this$0.infoTitle = val$item.title;
            // A null result still shows the dialog, with empty strings in place of the missing
            // details.
            if (info != null)
            {
                this$0.infoHeading = info.artist;
                this$0.infoSubheading = info.album;
                this$0.infoDetails = info.year;
            } else
            {
                this$0.infoHeading = "";
                this$0.infoSubheading = "";
                this$0.infoDetails = "";
            }
            this$0.infoNotes = "";
            this$0.infoPath = val$item.uri;
            this$0.updateDisplay();
            // infoReady is set only after every info field has been filled.
            this$0.infoReady = true;
            this$0.refreshView();
            this$0.showDialog(2);
        }
    }

    /**
     * Shows the info dialog with only the item's title and path. The other text fields are empty, and
     * refreshView runs before the fields are filled.
     */
    static final class NoDetailsRunnable implements Runnable {
        final Audioplayer_1586768841_3de0129a1d this$0;
        final AudioItem val$item;

        NoDetailsRunnable(Audioplayer_1586768841_3de0129a1d this$0, AudioItem audioitem)
        {
            this.this$0 = this$0;
            val$item = audioitem;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            this$0.resetDisplay();
            this$0.refreshView();
            this$0.infoTitle = val$item.title;
            this$0.infoHeading = "";
            this$0.infoSubheading = "";
            this$0.infoDetails = "";
            this$0.infoNotes = "";
            this$0.infoPath = val$item.uri;
            this$0.updateDisplay();
            this$0.infoReady = true;
            this$0.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
     */
    static final class FailureRunnable implements Runnable {
        final Audioplayer_1586768841_3de0129a1d this$0;

        FailureRunnable(Audioplayer_1586768841_3de0129a1d this$0)
        {
            this.this$0 = this$0;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
