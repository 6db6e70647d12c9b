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

/**
 * Handles loading, expanding and saving {@link Playlist}s in background.
 *
 * <p>
 * Helper methods used solely to generate {@link Intent}s for use with this
 * {@link android.app.Service} are provided.
 */
public class Podcast31800_PlaylistManager extends IntentService {
    /**
     * Set only by a cancel intent in onStartCommand on the main thread, while onHandleIntent reads
     * it on the worker thread, so it is volatile. Once true, it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. setStatus also persists it, so other components can read
     * it through getStoredStatus without a reference to this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can cancel the job the
     * worker thread is running. savePlaylist reuses loader for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Static, so it outlives a single intent and service instance within the process. EXPAND and
     * SAVE work on whatever LOAD or EXPAND last stored here.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    // IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_PREFIX = "net.calsazo.idreesabkar.Podcast31800.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "net.calsazo.idreesabkar.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_NAME = "net.calsazo.idreesabkar.Podcast31800.PlaylistManager";
    private static final String STATUS = "STATUS";

    public Podcast31800_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super("Podcast31800_PlaylistManager");
    }

    /**
     * Returns the prefix used for all actions.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the current {@link PlaylistStatus} or
     * {@link PlaylistStatus#UNKNOWN} if not yet set.
     *
     * @param context the current context
     * @return the stored status
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        // Returned when the preferences are missing or no status was ever stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Builds a LOAD intent. A max age of 0 turns off the age check in loadPlaylist, so a file of
     * any age is accepted. A LOAD intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31800_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    /**
     * These read the persisted status, not the field. The answer reflects the last setStatus call
     * from any instance, and only setStatus changes it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads the {@link Playlist} from a file and returns the {@link Playlist} if
     * the file was found and can be correctly read. If the file is older than
     * the supplied maximum age, the {@link Playlist} is not returned and the
     * {@link PlaylistStatus} is set to {@link PlaylistStatus#STALE}.
     *
     * @param filename the name of the file
     * @param maxAgeMillis the maximum age, or 0 for no limit
     * @return the loaded {@link Playlist} or null if errors
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // If the loader was cancelled, null is returned and the status stays at whatever
                // the caller set, LOADING for ACTION_LOAD; if it hit an error, it is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;

                    // A negative age means the stored timestamp lies in the future; that is
                    // treated as stale. Example: maxAgeMillis 86400000 (one day) and a file
                    // written 25 hours ago gives ageMillis 90000000, so the status is STALE and
                    // null is returned.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Playlist not too old
                        playlist = loader.read(this);
                        // The status is FRESH before AudioService is told about the new playlist.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gives NOT_FOUND and null; onHandleIntent passes this status on in
                // PLAYLIST_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Saves the supplied {@link Playlist} in a file with the
     * supplied name.
     *
     * @param playlist the {@link Playlist} to store
     * @param filename the name of the file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached on invalid arguments or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcasts a message indicating the {@link Playlist} has been
     * saved successfully to the specified file.
     *
     * @param filename the filename that was used when saving
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a message indicating that some error occurred.
     *
     * @param filename the filename or null if not relevant
     * @param playlistId the {@link Playlist} id or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must set the error status before calling this for
        // receivers to see the reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the current {@link PlaylistStatus}.
     *
     * @param newStatus the new {@link PlaylistStatus}
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the stored copy.
        this.status = newStatus;
        setStoredStatus(STATUS, newStatus);
    }

    /**
     * Stores the {@link PlaylistStatus} under the given key.
     *
     * @param key the preference key
     * @param newStatus the new {@link PlaylistStatus}
     */
    private void setStoredStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so getStoredStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this instance; onCreate runs before any
        // onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Interrupts the loading or expanding of a {@link Playlist},
     * when the {@link IntentService} is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel loading if in progress, except while saving
        if (status != PlaylistStatus.SAVING) {
            // Skipped while saving because savePlaylist reuses the loader field. Without this
            // check, destroying the service mid-save would mark the save as cancelled.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Performs actual loading or expanding of a {@link Playlist},
     * depending on the {@link Intent} action received.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        Playlist playlist;

        // A null intent is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        // The status is now either LOADING, EXPANDING or SAVING according to action
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // Check the filename
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
            // the loader was cancelled.
            playlist = loadPlaylist(filename, maxAgeMillis);

            // If loading was not cancelled, broadcast the result
            if (!cancelled &&
                    (loader == null || !loader.isCancelled()) &&
                    (playlistBuilder == null || !playlistBuilder.isCancelled())) {

                // Reached only when neither the cancel flag nor either job reports cancellation.
                if (playlist != null) {

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after a successful, uncancelled load. A
                        // stale or missing file leaves the previous playlist in place.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                }
                else {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // Cancellation overrides whatever status loadPlaylist set.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            playlist = null;

            // A single read, so the rest of this branch works on one playlist even if
            // currentPlaylist is replaced meanwhile.
            Playlist containerPlaylist = currentPlaylist;

            if (containerPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = containerPlaylist.id;
            // Missing ids default to 0, and getStringArray(0) throws Resources.NotFoundException,
            // so all four extras are required.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this check, because !"".equals(null) is true. With the
            // flag set, savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Check the cancel flag
            if (cancelled) {
                // A cancel received before expansion starts skips building entirely.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, containerPlaylist.id);
                return;
            } else {
                if (containerPlaylist != null && // a Playlist already loaded
                        (resources = getResources()) != null) {
                    // Create a new PlaylistExpander object
                    playlistBuilder = new Playlist.PlaylistExpander(containerPlaylist.id, containerPlaylist.title);
                    if (playlistBuilder != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistBuilder.creator = containerPlaylist.creator;
                        playlistBuilder.description = containerPlaylist.description;
                        playlistBuilder.image = containerPlaylist.image;
                        playlistBuilder.language = containerPlaylist.language;
                        playlistBuilder.itemClassName = containerPlaylist.activityClassName;

                        playlist =
                                playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancelled in the meantime?
            if (playlistBuilder != null && playlistBuilder.isCancelled()) { // expanding was cancelled?
                // Checked after building because onStartCommand can cancel playlistBuilder while
                // addTracks or build runs on this thread.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the expanded playlist, not the container.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the container, so a later SAVE writes the
                    // expanded version.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                    // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED before
                    // SAVING and SAVED.
                    savePlaylist(playlist, filename);
                }
            }
            else { // expanding failed
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself.
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever LOAD or EXPAND last stored; if nothing is stored, the result is
            // ERROR_SAVING.
            playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Cancels loading or expanding of a {@link Playlist},
     * when the cancel intent is received.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Received intent to cancel?
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so the cancel
            // reaches the job already inside onHandleIntent instead of waiting behind it.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }

        // The CANCEL intent is still queued here, but its onHandleIntent branch does nothing.
        return (super.onStartCommand(intent, flags, startId));
    }
}
