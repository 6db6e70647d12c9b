/*
 * Runs load, expand, save and cancel requests for playlists on the IntentService worker thread,
 * storing each step's status in private shared preferences and reporting results as local
 * broadcasts. A LOAD reads a file's header, checks its age, reads the rest and makes the result
 * the static current playlist. An EXPAND takes that current playlist, adds tracks from four
 * string-array resources, replaces the current playlist with the result and can then save it.
 * EXPAND and SAVE therefore need a playlist loaded or set first. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the shared loader and expander that the worker
 * checks after each long step.
 */
package net.calsazo.idreesabkar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586768841_3de0129a1d_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives service instances; the LOAD and EXPAND handlers and
     * setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the job held
     * here while the worker thread is using it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the stored status, kept in step by setStatus; broadcastError sends it as
     * the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1586768841_3de0129a1d_PlaylistManager() {
        super("Audioplayer_1586768841_3de0129a1d_PlaylistManager");
    }


    /**
     * Returns null when the header read is cancelled or fails, when the file is stale, missing or
     * unreadable. On a cancel the status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxPlaylistAgeMillis) {

        // Stored in the field before load() runs, so a CANCEL arriving on the main thread can mark
        // this loader cancelled mid-read.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader == null) {
            return null;
        }

        Playlist playlist = null;
        PlaylistStatus newStatus = null;

        try {

            // Read the playlist file's header (including its timestamp) first...
            final long now = System.currentTimeMillis();

                // The time is taken before this call, so the time spent reading the header does
                // not count toward the playlist's age.
                this.loader.load(this, playlistFileName);
            // .. and stop if loading was cancelled or failed
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                // A cancel returns without a status change, leaving LOADING for onHandleIntent to
                // replace with CANCELLED_LOADING.
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Check if the play list is fresh enough
            final long playlistAgeMillis = now - this.loader.timestamp;

            // A max age of zero or less turns the check off, which is what newLoadIntent asks for.
            // A negative age, meaning a timestamp in the future, counts as stale. Example: with
            // the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE and
            // its body is never read.
            if (maxPlaylistAgeMillis <= 0L || (playlistAgeMillis >= 0L && playlistAgeMillis <= maxPlaylistAgeMillis)) {
                // It is, so we can load the rest of the playlist
                playlist = this.loader.read(this);
                newStatus = PlaylistStatus.FRESH;
                // AudioService hears of the playlist before FRESH is stored and before
                // onHandleIntent makes it current and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            else {
                newStatus = PlaylistStatus.STALE;
            }

        } catch (FileNotFoundException e) {
            // A missing file gets its own status so receivers can tell it from a read error.
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }

        if (newStatus != null) {
            setStatus(newStatus);
        }
        return playlist;
    }


    private void savePlaylist(final Playlist playlist, final String playlistFileName) {

        // Covers SAVE with nothing loaded yet; a null file name is left out of the ERROR
        // broadcast.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFileName, null);
        }

        else {

            // While SAVING is the status, onDestroy leaves the loader alone, so the write below is
            // not cancelled.
            setStatus(PlaylistStatus.SAVING);

            // The write goes through a new loader wrapping the playlist, which replaces the field
            // so a later CANCEL reaches this writer.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }

            try {
                this.loader.write(this, playlistFileName);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // it.
                setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(playlistFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(playlistFileName, null);
            }
        }

    }



    private void broadcastPlaylistSaved(final String playlistFileName) {

        final Intent intent = new Intent();
        intent.setAction(
            getActionPrefix() +
                "broadcast.PLAYLIST_SAVED"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", playlistFileName);

        this.broadcastManager.sendBroadcast(intent);
    }


    private void saveStatus(final String key, final PlaylistStatus status) {
        // Must match the preferences name in getStatus. commit() writes synchronously, so the
        // value is stored before the caller goes on to broadcast.
        final SharedPreferences sharedPreferences = getSharedPreferences(
            "net.calsazo.idreesabkar.Audioplayer_1586768841_3de0129a1d.PlaylistManager",
            MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            final SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }


    /**
     * Each status change goes through here so the field and the stored value agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }


    /**
     * Sends the current status field, so callers set the error status first; the file name and id
     * extras are added only when non-null.
     */
    private void broadcastError(final String playlistFileName, final String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(
                getActionPrefix() +
                        "broadcast.ERROR"
        );
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFileName != null) {
            intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }


    /**
     * A max age of 0 disables the freshness check, so loads started this way never come back
     * STALE; without the extra onHandleIntent would apply one day.
     */
    static Intent newLoadIntent(final Context context,
                                final String playlistFileName) {

        final Intent intent = new Intent(
            getActionPrefix() + "action.LOAD",
            null,
            context,
            Audioplayer_1586768841_3de0129a1d_PlaylistManager.class
        );
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra(
            "net.calsazo.idreesabkar.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L
        );

        return intent;
    }


    /**
     * Every action and broadcast name is this prefix plus a suffix, for example prefix +
     * "action.LOAD".
     */
    public static String getActionPrefix() {
        return "net.calsazo.idreesabkar."
            + "Audioplayer_1586768841_3de0129a1d"
            + ".PlaylistManager.";
    }


    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Reads the stored value, so it reflects the worker's last setStatus from any thread and
     * persists after the service stops. With nothing stored it returns UNKNOWN; a stored string
     * that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
            "net.calsazo.idreesabkar.Audioplayer_1586768841_3de0129a1d.PlaylistManager",
            MODE_PRIVATE
        );
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()
                ));
            }
        }
        return status;
    }


    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (
            status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
        );
    }



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (
            status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING
        );
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any onHandleIntent call, which every broadcast relies on.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Don't cancel the loader while the current playlist is being saved
        if (this.status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state directly; the expander below is
            // cancelled even while saving.
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent intent) {
        // Nothing to do without an intent.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action)) {

            // LOADING is stored before the file name is checked, so an empty name moves it
            // straight to ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);

            final String playlistFileName = intent.getStringExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME");
            final long maxPlaylistAgeMilliseconds = intent.getLongExtra(
                "net.calsazo.idreesabkar.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS
            );

            if (playlistFileName == null || "".equals(playlistFileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(playlistFileName, null);
                return;
            }

            final Playlist playlist = this.loadPlaylist(playlistFileName, maxPlaylistAgeMilliseconds);

            // The cancelled flag is never cleared for this service instance, and the expander
            // field may still hold a job from an earlier EXPAND, so either makes this LOAD report
            // CANCELLED_LOADING.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                               || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(playlistFileName, null);
                return;
            }

            // STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                // The STATUS extra lets receivers tell a stale file from a missing or unreadable
                // one.
                final Intent i = new Intent();
                i.setAction(
                        getActionPrefix() +
                                "broadcast.PLAYLIST_NOT_LOADED"
                );
                i.addCategory(Intent.CATEGORY_DEFAULT);

                i.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.STATUS", this.status.name());
                i.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", playlistFileName);

                this.broadcastManager.sendBroadcast(i);
                return;
            }

            if (playlist != null) {

                final Intent i = new Intent();
                i.setAction(
                        getActionPrefix() +
                                "broadcast.PLAYLIST_LOADED"
                );
                i.addCategory(Intent.CATEGORY_DEFAULT);

                // Made current before the broadcast, so receivers calling getCurrentPlaylist get
                // the new one; the stored status stays FRESH.
                setCurrentPlaylist(playlist);

                i.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", playlistFileName);
                i.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                this.broadcastManager.sendBroadcast(i);
            }
        }


        else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

            // Stored before the current playlist is checked, so a missing one moves it to
            // ERROR_EXPANDING.
            this.setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;

            // A missing resource id extra yields 0, which names no resource, so getStringArray
            // below throws Resources.NotFoundException.
            final int filesArrayID = intent.getIntExtra(
                "net.calsazo.idreesabkar.PlaylistManager.extra.FILES_RES_ID",
                0
            );
            final int titlesArrayID = intent.getIntExtra(
                "net.calsazo.idreesabkar.PlaylistManager.extra.TITLES_RES_ID",
                0
            );
            final int descsArrayID = intent.getIntExtra(
                "net.calsazo.idreesabkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                0
            );
            final int trackTypesArrayID = intent.getIntExtra(
                "net.calsazo.idreesabkar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                0
            );

            final String saveAsFilename = intent.getStringExtra(
                "net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME"
            );
            // A null file name passes this test because "".equals(null) is false; savePlaylist
            // then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = (
                !"".equals(saveAsFilename)
                && intent.getBooleanExtra("net.calsazo.idreesabkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
            );


            Playlist expandedPlaylist = null;

            // Check if cancelled immediately after entering onHandleIntent()
            if (this.cancelled) {
                // Checked before the resource arrays are read, so a CANCEL that came in while an
                // earlier intent ran skips all that work.
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                return;
            }

            else if (playlist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before addTracks runs, so onStartCommand or onDestroy
                    // can cancel it mid-build.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (this.expander != null) {

                        final String[] files        = resources.getStringArray(filesArrayID);
                        final String[] titles       = resources.getStringArray(titlesArrayID);
                        final String[] descriptions = resources.getStringArray(descsArrayID);
                        final String[] trackTypes   = resources.getStringArray(trackTypesArrayID);

                        // Copy the properties not passed to the expander's constructor
                        this.expander.title = playlist.title;
                        this.expander.category = playlist.category;

                        this.expander.description = playlist.description;
                        this.expander.image = playlist.image;
                        this.expander.itemClassName = playlist.activityClassName;

                        expandedPlaylist = this.expander.addTracks(
                            files, titles, descriptions, trackTypes
                        ).build();
                    }
                }
            }

            // The expander may be cancelled from the main thread during addTracks(), so this is
            // checked after it returns.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {

                // AudioService hears of the expanded playlist before it becomes current and before
                // the broadcast.
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                final Intent i = new Intent();
                i.setAction(
                        getActionPrefix() +
                                "broadcast.PLAYLIST_EXPANDED"
                );
                i.addCategory(Intent.CATEGORY_DEFAULT);

                setCurrentPlaylist(expandedPlaylist);

                i.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                this.broadcastManager.sendBroadcast(i);
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }

            // Runs after the EXPANDED broadcast, so receivers hear PLAYLIST_EXPANDED first and
            // then PLAYLIST_SAVED or ERROR, while the stored status moves from EXPANDED to SAVING
            // and on.
            if (saveAfterExpanding) {
                this.savePlaylist(expandedPlaylist, saveAsFilename);
            }
        }


        else if ((getActionPrefix() + "action.SAVE").equals(action)) {

            // savePlaylist sets SAVING again, or ERROR_SAVING when no playlist is current or the
            // name is empty.
            this.setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();

            final String playlistFileName = intent.getStringExtra(
                "net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME"
            );

            this.savePlaylist(playlist, playlistFileName);
        }


        else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // Handled by onStartCommand()
        }
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread as each intent arrives, so this takes effect
            // while the worker is still busy with an earlier intent. The CANCEL intent is still
            // queued and reaches onHandleIntent, where it does nothing.
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                // Make it stop!!!
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // Hands the intent to IntentService, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
