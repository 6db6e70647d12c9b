/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every job moves a status through
 * setStatus, which keeps it in a field and also writes it to private shared preferences, so static
 * helpers such as readStatus can query it from other components. A loaded or expanded playlist is
 * kept in a static shared playlist that the expand and save actions read. This means an expand
 * needs an earlier successful load or a setSharedPlaylist call. Cancellation arrives through
 * onStartCommand, which flags the service and marks any live loader or expander before the queued
 * job checks them.
 */
package net.calsazo.idreesabkar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586768639_4fad48b054_PlaylistManager extends IntentService
{
  /**
   * Action and broadcast names are built from this prefix, and getActionPrefix exposes it so
   * receivers can match them.
   */
  private static final String ACTION_PREFIX = "net.calsazo.idreesabkar.Audioplayer_1586768639_4fad48b054.PlaylistManager.";
  private static final String PREFS_NAME = "net.calsazo.idreesabkar.Audioplayer_1586768639_4fad48b054.PlaylistManager";
  private static final String LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
  /**
   * Extra keys use a shorter prefix than the actions, so they must be referenced through these
   * constants rather than rebuilt from ACTION_PREFIX.
   */
  private static final String FILENAME = "net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME";
  private static final String PLAYLIST_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.PLAYLIST_ID";
  private static final String STATUS = "net.calsazo.idreesabkar.PlaylistManager.extra.STATUS";
  private static final String MAX_AGE = "net.calsazo.idreesabkar.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String SAVE_AFTER_EXPANDING = "net.calsazo.idreesabkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String FILES_RES_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.FILES_RES_ID";
  private static final String TITLES_RES_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.TITLES_RES_ID";
  private static final String DESCRIPTIONS_RES_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String TRACK_TYPES_RES_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Static, so it outlives a single service instance within the process; successful LOAD and
   * EXPAND jobs and setSharedPlaylist replace it.
   */
  private static Playlist sharedPlaylist;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on another thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent in onStartCommand; LOAD and EXPAND check it after their slow steps.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
   * use it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audioplayer_1586768639_4fad48b054_PlaylistManager()
  {
    super("Audioplayer_1586768639_4fad48b054_PlaylistManager");
  }

  /**
   * A MAX_AGE of 0 means loadPlaylist accepts a file of any age; without this extra,
   * onHandleIntent would fall back to a one-day limit.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(LOAD, null, context, Audioplayer_1586768639_4fad48b054_PlaylistManager.class);
    intent.putExtra(FILENAME, fileName);
    intent.putExtra(MAX_AGE, 0L);
    return intent;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * Returns null on cancel, loader failure, stale data, missing file or an IOException, leaving a
   * status that explains which; only a fresh read sets FRESH and notifies AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Kept in a field rather than a local so onStartCommand and onDestroy can mark it cancelled
    // while load runs.
    this.store = new Playlist.PlaylistLoader();
    if (this.store != null)
    {
      try
      {
        long startTime = System.currentTimeMillis();
        this.store.load(this, filename);
        if ((this.store.isCancelled()) || (this.store.hasFailed()))
        {
          // A failure gives ERROR_LOADING. A cancel returns null without changing the status, so it
          // stays LOADING unless the caller sees a cancellation flag.
          if (this.store.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // Example: start 100000, timestamp 40000 gives age 60000; with a limit of 50000 the file
        // is STALE, with 0 it is read. A timestamp later than the start gives a negative age,
        // which counts as stale whenever a limit applies.
        long age = startTime - this.store.timestamp;

        // a non-positive maximum age accepts a playlist of any age
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }

        // Reading happens only after the age check, so a stale file is never parsed.
        playlist = this.store.read(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException fileNotFoundException) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
    }

    return playlist;
  }

  /**
   * Falls back to UNKNOWN when no status was ever written; Enum.valueOf throws
   * IllegalArgumentException if the stored text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
    }

    return status;
  }

  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME, fileName);

    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * The STATUS extra carries the current status name, so receivers of this single error broadcast
   * can tell a load, expand, save or cancel failure apart.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(STATUS, this.status.name());
    if (fileName != null) {
      intent.putExtra(FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(PLAYLIST_ID, playlistId);
    }

    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously, so the new status is stored before the job moves on and before
   * static queries read it.
   */
  private void writeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException from write all end in
   * ERROR_SAVING plus an error broadcast carrying the file name.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    boolean saveOK = false;
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the stored loader with one wrapping the playlist; onDestroy leaves it alone while
      // the status is SAVING.
      this.store = new Playlist.PlaylistLoader(playlist);
      if (this.store == null) {
        return;
      }
      try
      {
        this.store.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        saveOK = true;
      }
      catch (IOException ioException) {
        ioException.printStackTrace();
      }
    }

    if (!saveOK) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Field and preferences change together; the field serves the service itself, while the
   * preference copy is what the static is* helpers see.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    writeStatus("STATUS", newStatus);
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  /**
   * These helpers read preferences, not the field, so they need only a context and no running
   * service instance.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Cancels a pending or running load when the service is destroyed, but not while a save is in
    // progress.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isPending()) || (this.store.isRunning())))
    {
      this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if (LOAD.equals(action))
      {
        // LOADING is stored before validation, so even an invalid request briefly shows as
        // loading.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(FILENAME);
        // Defaults to one day when the extra is absent; createLoadIntent always supplies 0.
        long maxAge = intent.getLongExtra(MAX_AGE, DateUtils.DAY_IN_MILLIS);

        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAge);
        // Cancellation outranks the result: even a playlist that was read is dropped and reported
        // as CANCELLED_LOADING.
        if ((this.cancelled) || ((this.store != null) && (this.store.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // The STATUS extra tells receivers why nothing loaded, such as STALE or NOT_FOUND.
        if (playlist == null)
        {
          Intent statusIntent = new Intent();
          statusIntent.setAction(PLAYLIST_NOT_LOADED);
          statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
          statusIntent.putExtra(STATUS, this.status.name());
          statusIntent.putExtra(FILENAME, filename);

          this.broadcastManager.sendBroadcast(statusIntent);
        }
        else if (playlist != null)
        {
          Intent playlistIntent = new Intent();
          playlistIntent.setAction(PLAYLIST_LOADED);
          playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast, so a receiver calling getSharedPlaylist gets this
          // playlist.
          sharedPlaylist = playlist;
          playlistIntent.putExtra(FILENAME, filename);
          playlistIntent.putExtra(PLAYLIST_ID, playlist.id);

          this.broadcastManager.sendBroadcast(playlistIntent);
        }
      }
      else if (EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on whatever playlist is shared at this moment; with none, the job
        // reports ERROR_EXPANDING.
        Playlist existingPlaylist = sharedPlaylist;

        if (existingPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String playlistId = existingPlaylist.id;

        // Each id names a string array resource; the four arrays are passed together to addTracks.
        int resId_files = intent.getIntExtra(FILES_RES_ID, 0);
        int resId_titles = intent.getIntExtra(TITLES_RES_ID, 0);
        int resId_descriptions = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
        int resId_trackTypes = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

        String filename = intent.getStringExtra(FILENAME);
        boolean save = false;
        // A missing file name is null, which does not equal "", so the save flag is still read;
        // savePlaylist then rejects the null name and reports ERROR_SAVING.
        if (!"".equals(filename)) {
          save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
        }

        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, existingPlaylist.id);
          expandedPlaylist = null;
          return;
        }
        else if (existingPlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The new expander keeps the existing id and title, and the metadata copied below
            // carries over unchanged into the built playlist.
            this.expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(resId_files);
              String[] titles = resources.getStringArray(resId_titles);
              String[] descriptions = resources.getStringArray(resId_descriptions);
              String[] trackTypes = resources.getStringArray(resId_trackTypes);

              this.expander.creator = existingPlaylist.creator;
              this.expander.image = existingPlaylist.image;
              this.expander.description = existingPlaylist.description;
              this.expander.info = existingPlaylist.info;
              this.expander.itemClassName = existingPlaylist.activityClassName;

              expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
          else { expandedPlaylist = null;
          }
        }

        // A cancel that lands while tracks are added discards the built playlist instead of
        // publishing it.
        if ((this.expander != null) && (this.expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // This is given the expanded playlist, which replaces sharedPlaylist just below.
          AudioService.onPlaylistExpanded(expandedPlaylist);

          if (expandedPlaylist != null) {
            Intent playlistIntent = new Intent();
            playlistIntent.setAction(PLAYLIST_EXPANDED);
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before broadcasting, matching the LOAD path, so receivers read the expanded
            // version.
            sharedPlaylist = expandedPlaylist;
            playlistIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);

            this.broadcastManager.sendBroadcast(playlistIntent);
          }

          // Saving moves the status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING, so
          // the stored status reflects the save.
          if (save) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (SAVE.equals(action))
      {
        // Saves whatever playlist is currently shared; if none exists, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

        Playlist savePlaylist = sharedPlaylist;
        String fileName = intent.getStringExtra(FILENAME);
        savePlaylist(savePlaylist, fileName);
      }
      else if (CANCEL.equals(action));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs before the intent joins the queue, so a CANCEL takes effect at once
    // instead of waiting behind the running job. The CANCEL intent is still queued by super, but
    // onHandleIntent does nothing with it.
    if ((intent != null) && (CANCEL.equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.store != null) {
        this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
