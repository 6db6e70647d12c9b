package net.calsazo.idreesabkar;

import android.content.Intent;

/**
 * Audio player 2: its list goes through its own playlist manager, and its track info through its
 * callbacks $16 (live status), $17 (tags), $18 (no details) and $19 (failure).
 */
public class Audioplayer_1586768809_1af5387f0b extends AudioplayerActivity {

    public Audioplayer_1586768809_1af5387f0b() {
        super(Audioplayer_1586768809_1af5387f0b_PlaylistManager.class,
                R.string.Audioplayer_1586768809_1af5387f0b_activity_title,
                R.array.Audioplayer_1586768809_1af5387f0b_track_files,
                R.array.Audioplayer_1586768809_1af5387f0b_track_titles,
                R.array.Audioplayer_1586768809_1af5387f0b_track_descriptions,
                R.array.Audioplayer_1586768809_1af5387f0b_track_types);
    }

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1586768809_1af5387f0b_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1586768809_1af5387f0b_PlaylistManager.getActionPrefix();
    }

    @Override
    boolean isLoading() {
        return Audioplayer_1586768809_1af5387f0b_PlaylistManager.isLoading(this);
    }

    @Override
    boolean isExpanding() {
        return Audioplayer_1586768809_1af5387f0b_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1586768809_1af5387f0b_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audioplayer_1586768809_1af5387f0b_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586768809_1af5387f0b_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.LookupCallback newLookupCallback(AudioItem item) {
        return new Audioplayer_1586768809_1af5387f0b$16(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1586768809_1af5387f0b$17(this, item);
    }

    @Override
    Runnable newNoDetailsRunnable(AudioItem item) {
        return new Audioplayer_1586768809_1af5387f0b$18(this, item);
    }

    @Override
    Runnable newFailureRunnable() {
        return new Audioplayer_1586768809_1af5387f0b$19(this);
    }
}
