/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist from a file, expanding the current playlist with tracks taken from string-array
 * resources, saving it, and cancelling. Every step records a PlaylistStatus twice, in a volatile
 * field and in private shared preferences, so other components can query it through the static
 * getStatus helpers without binding to the service. Results go out as local broadcasts carrying
 * the file name, playlist id or status name. Loaded or expanded playlists become the static
 * current playlist, which the save action then writes. Cancel intents are handled in
 * onStartCommand on the main thread, which sets flags that the worker checks after loading or
 * expanding.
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

public class Audio314852_PlaylistManager extends IntentService {
    /**
     * Action strings that onHandleIntent and onStartCommand compare with equals, so senders must
     * use these exact constants.
     */
    public static final String ACTION_LOAD =
        "net.calsazo.idreesabkar.Audio314852.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "net.calsazo.idreesabkar.Audio314852.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "net.calsazo.idreesabkar.Audio314852.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "net.calsazo.idreesabkar.Audio314852.PlaylistManager.action.CANCEL";

    /**
     * The preferences file name is this prefix without its trailing dot. getStatus and putStatus
     * both strip the last character, so the two always open the same file.
     */
    public static String getActionPrefix() {
        return "net.calsazo.idreesabkar.Audio314852.PlaylistManager.";
    }

    /**
     * These are sent only through LocalBroadcastManager, so only receivers registered in the same
     * process get them.
     */
    public static final String BROADCAST_ERROR =
        "net.calsazo.idreesabkar.Audio314852.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
        "net.calsazo.idreesabkar.Audio314852.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "net.calsazo.idreesabkar.Audio314852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "net.calsazo.idreesabkar.Audio314852.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
    "net.calsazo.idreesabkar.Audio314852.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME =
        "net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
        "net.calsazo.idreesabkar.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "net.calsazo.idreesabkar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
        "net.calsazo.idreesabkar.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "net.calsazo.idreesabkar.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "net.calsazo.idreesabkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "net.calsazo.idreesabkar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS =
        "net.calsazo.idreesabkar.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.calsazo.idreesabkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written to preferences; broadcastError and the NOT_LOADED broadcast
     * send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent. The load and expand paths check it and report a cancelled
     * status instead of a result.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance, which ends once its queue is empty;
     * expand and save read it on later starts.
     */
    private static Playlist currentPlaylist;

    public Audio314852_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audio314852_PlaylistManager");
    }

    /**
     * Call this method in order to create an intent for starting this service to load a playlist.
     *
     * @param context
     *            the Context used to create the intent
     * @param fileName
     *            the name of the file from which to read the playlist
     *
     * @return Intent to use for starting this service for loading the playlist
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // The max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would default to one day.
        Intent result = new Intent(ACTION_LOAD, null, context, Audio314852_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Read playlist from storage
     *
     * @param fileName
     *            name of the file from which to read the playlist
     * @param maxAgeMillis
     *            maximum age in milliseconds for which it is ok to read from file, otherwise
     *            the playlist is stale; 0 or less means no limit
     * @return the playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        long loadTimeMs;
        // The loader is stored in the field rather than a local so a cancel or onDestroy on the
        // main thread can mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so the file's age is measured from the start of
                // loading rather than its end.
                loadTimeMs = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 90,000 ms before the load with maxAgeMillis 60,000 gives
                    // age 90,000 > 60,000, so STALE. A negative age, from a timestamp in the
                    // future, is also STALE.
                    long fileAgeMillis = loadTimeMs - loader.timestamp;
                    if (maxAgeMillis > 0
                            && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        // A stale file is not read. Null is returned and the caller broadcasts
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // its subclass and would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Get the current status, saved in preferences
     *
     * @return the current status
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences;
        sharedPreferences = contextWrapper
                .getSharedPreferences(
                        getActionPrefix().substring(
                                0, getActionPrefix().length() - 1),
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws if the stored text is not a constant name. putStatus only ever writes
            // name() values under this key.
            result = PlaylistStatus
                    .valueOf(sharedPreferences.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error.
     *
     * @param fileName the optional name of the file concerned
     * @param playlistId an optional playlist identifier
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so the extra carries the reason, such as
        // NOT_FOUND or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String preferenceId, PlaylistStatus status) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        sharedPreferences = getSharedPreferences(getActionPrefix().substring(
                0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(preferenceId, status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // returns already sees the new value.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio314852_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty file name is rejected the same way as a null playlist, with ERROR_SAVING
        // and an error broadcast naming the file.
        if (playlist == null || fileName == null || "".equals(fileName))  {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by one wrapping the playlist. Because status is SAVING,
            // onDestroy leaves it uncancelled while the write runs.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first, so a broadcast that follows reads the same status that is
        // persisted.
        this.status = status;
        putStatus("STATUS", status);
        return;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read preferences, not the field, so any component holding a context can
        // ask without a service instance.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast helper can use
        // broadcastManager.
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so a write in progress is not
        // abandoned.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand, save and cancel actions.
     *
     * @param intent
     *      the intent to process
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // reports true from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // The cancellation flags are checked before the result, so a playlist read
                    // after a cancel request is discarded and not made current.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // Null here means the status is STALE, NOT_FOUND or ERROR_LOADING, and the
                        // broadcast carries that status so receivers can tell the cases apart.
                        if (playlist == null) {
                            // the playlist was not loaded; broadcast the status
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // playlist was loaded; set it as the current playlist
                            // and broadcast that it has been loaded
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist from an earlier load or expand. Without one
                // it fails at once with ERROR_EXPANDING and no ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each id must name a string array: 0 is never a valid resource id, so
                // getStringArray would throw Resources.NotFoundException for a missing extra.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // A null file name passes this test. With the flag set, savePlaylist then rejects
                // it and ends with ERROR_SAVING after a successful expand.
                final boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Resources res;
                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion began skips building entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist == null) {
                } else {
                    res = getResources();
                    if (res != null) {
                        // Stored in the field so onStartCommand or onDestroy can call cancel while
                        // addTracks and build run.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expanded playlist takes the source's metadata, so only its
                            // tracks differ from the current playlist.
                            expander.creator = playlist.creator;
                            expander.image = playlist.image;
                            expander.description = playlist.description;
                            expander.info = playlist.info;
                            expander.itemClassName = playlist.activityClassName;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // After the expansion is complete, the result and the status are checked.
                // Cancelling happens asynchronously, so during expanding cancellation may have been
                // requested. In that case, the status must first be checked, then the result,
                // so that the result is there and can be used, if the status is OK. If the
                // status is not OK, the expansion result must not be trusted.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service gets the expanded playlist, as the broadcast below does.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // set the expanded playlist as the current playlist
                        // and broadcast its id
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, so
                        // a following save action writes the expanded version.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving happens after the EXPANDED broadcast. Its status, SAVED or
                    // ERROR_SAVING, overwrites EXPANDED in preferences.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    // Reached when resources were unavailable or build returned null without a
                    // cancel.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING, so this line
                // only marks the request as started.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, onStartCommand handles the cancellation.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
            // can take effect while the worker is busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    // FIXME there is no status signalling for this cancellation!
                }
                if (expander != null) {
                    expander.cancel();
                    // FIXME there is no status signalling for this cancellation!
                }
                // make sure the service stops as soon as possible.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, including cancel intents, which that method
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
