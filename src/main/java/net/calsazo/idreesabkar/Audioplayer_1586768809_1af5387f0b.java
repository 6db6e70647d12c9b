/*
 * Sets up the shared player screen for a second track set. The constructor passes the manager
 * class and resource ids, and the overrides forward to static methods of that manager. The
 * callbacks are named static nested classes that each hold the owning activity and, where needed,
 * the item. Every factory method builds a fresh one per request, and each callback writes its
 * outcome into the owner's fields: lastBadHtml, the load result, or the track info shown in dialog
 * 2.
 */
package net.calsazo.idreesabkar;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio player 2: its list goes through its own playlist manager, and its track info through its
 * callbacks LiveStatusCallback, TrackInfoCallback (tags), NoDetailsRunnable and FailureRunnable.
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
        // The playlist is read and written only through static calls on the manager, so every
        // instance of this activity shares one value.
        return Audioplayer_1586768809_1af5387f0b_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1586768809_1af5387f0b_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    HtmlFetchTask.LookupCallback newLookupCallback(AudioItem item) {
        // Each call builds a new callback bound to this activity and the given item, so
        // overlapping lookups never share an item.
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
     * Records bad urls on the owner and passes the load result back to the owner for the item it
     * was built with.
     */
    static final class LiveStatusCallback implements HtmlFetchTask.LookupCallback
    {
      /**
       * As a static nested class it reaches the activity only through this explicit field, which
       * holds the activity for as long as the callback lives.
       */
      final Audioplayer_1586768809_1af5387f0b owner;
      final AudioItem audioItem;

      LiveStatusCallback(Audioplayer_1586768809_1af5387f0b activity, AudioItem item)
      {
        owner = activity; audioItem = item;
      }

      @Override
      public final void onStatus(String url, int status)
      {
        // Only statuses -3 and -1 record the url. Other statuses are dropped.
        if ((status == -3) || (status == -1))
          owner.lastBadHtml = url;
      }

      @Override
      public final void onResult(LoadResult result)
      {
        // The item is the one captured when this callback was built.
        owner.handleLoadResult(audioItem, result);
      }
    }

    static final class TrackInfoCallback implements InfoCallback
    {
      final Audioplayer_1586768809_1af5387f0b owner;
      final AudioItem audioItem;

      TrackInfoCallback(Audioplayer_1586768809_1af5387f0b activity, AudioItem item)
      {
        owner = activity; audioItem = item;
      }

      @Override
      public final void onTrackInfo(TrackDetails details)
      {
        // Dialog 3 is removed before dialog 2 is shown. Null details leave artist, album and year
        // empty rather than stale.
        owner.removeDialog(3);
        owner.resetDisplay();
        owner.trackInfoTitle = audioItem.title;
        if (details != null)
        {
          owner.trackInfoArtist = details.artist;
          owner.trackInfoAlbum = details.album;
          owner.trackInfoYear = details.year;
        }
        else
        {
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, even when details are present.
        owner.trackInfoShoutcast = "";
        owner.trackInfoUri = audioItem.uri;
        owner.updateDisplay();
        // showingTrackInfo is set before refreshView, so the refresh already sees it.
        owner.showingTrackInfo = true;
        owner.refreshView();
        // Dialog 2 is shown last, once every field and the view are up to date.
        owner.showDialog(2);
      }
    }

    /**
     * Shows the info dialog with only the item's title and uri, for when no details are available.
     */
    static final class NoDetailsRunnable implements Runnable
    {
      final Audioplayer_1586768809_1af5387f0b owner;
      final AudioItem audioItem;

      NoDetailsRunnable(Audioplayer_1586768809_1af5387f0b activity, AudioItem item)
      {
        owner = activity; audioItem = item;
      }

      @Override
      public final void run()
      {
        // This is the fallback without track details. Unlike the details path, refreshView runs before
        // the fields are filled.
        owner.removeDialog(3);
        owner.resetDisplay();
        owner.refreshView();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoUri = audioItem.uri;
        owner.updateDisplay();
        // This is set only after refreshView, so that refresh ran with the previous value of
        // showingTrackInfo.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
      }
    }

    /**
     * Runs when the info lookup fails. It closes dialog 3 and shows a long toast, and leaves the
     * info fields as they were.
     */
    static final class FailureRunnable implements Runnable
    {
      final Audioplayer_1586768809_1af5387f0b owner;

      FailureRunnable(Audioplayer_1586768809_1af5387f0b activity)
      {
      owner = activity;
      }

      @Override
      public final void run()
      {
      owner.removeDialog(3);
      // The owner activity serves as the toast's context.
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
}
