package net.calsazo.idreesabkar;

import android.content.Intent;

/**
 * Audio player 3: its list goes through its own playlist manager, and its track info through its
 * callbacks $16 (live status), $17 (tags), $18 (no details) and $19 (failure), which fill this
 * screen's own track-info fields.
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
        return new Audioplayer_1586768841_3de0129a1d$16(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1586768841_3de0129a1d$17(this, item);
    }

    @Override
    Runnable newNoDetailsRunnable(AudioItem item) {
        return new Audioplayer_1586768841_3de0129a1d$18(this, item);
    }

    @Override
    Runnable newFailureRunnable() {
        return new Audioplayer_1586768841_3de0129a1d$19(this);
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
}
