/*
 * Runs playlist work on the IntentService's single background thread. A load intent reads a
 * playlist file and checks its age, an expand intent builds a fuller playlist from string-array
 * resources, and a save intent writes the current playlist to a file. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so the static status
 * helpers can report progress from any component. Results go out as local broadcasts whose actions
 * start with ACTION_PREFIX, and the loaded or expanded playlist is kept in a static field as the
 * input for later expand and save requests. Cancel intents are caught in onStartCommand on the
 * main thread, which sets a shared flag and cancels the live loader or expander.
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

public class Audioplayer_1586768809_1af5387f0b_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that holds the last status under the PREF_STATUS key.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "net.calsazo.idreesabkar.Audioplayer_1586768809_1af5387f0b.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Loader for the current load or save. It is written on the worker thread and read on the main
     * thread by onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader mLoader;
    /**
     * In-memory copy of the persisted status; its name is copied into error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Playlist shared across service instances. A successful load or expand sets it, and expand
     * and save read it as their input.
     */
    private static Playlist sCurrentPlaylist;
    private LocalBroadcastManager mBroadcaster;
    private static final String ACTION_PREFIX = "net.calsazo.idreesabkar.Audioplayer_1586768809_1af5387f0b.PlaylistManager.";
    /**
     * Intent actions this service handles; ACTION_CANCEL is acted on in onStartCommand rather than
     * from the queue.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent extras. Resource id extras default to 0 when missing, and the max age extra defaults
     * to one day.
     */
    private static final String EXTRA_FILENAME =  "net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =  "net.calsazo.idreesabkar.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =  "net.calsazo.idreesabkar.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  "net.calsazo.idreesabkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =  "net.calsazo.idreesabkar.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.idreesabkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.calsazo.idreesabkar.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Actions of outgoing local broadcasts; they all share ACTION_PREFIX so receivers can filter
     * by it.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Set by a cancel intent and never cleared in this class, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean mCancelled;

    public Audioplayer_1586768809_1af5387f0b_PlaylistManager() {
        super("Audioplayer_1586768809_1af5387f0b_PlaylistManager");
    }

    /**
     * Builds a load request with a max age of 0, which turns off the age check in loadPlaylist so
     * a playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586768809_1af5387f0b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets receivers register for this service's broadcasts by the shared prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the read playlist only when loading succeeds, is not cancelled and passes the age
     * check. Otherwise it returns null, with the reason left in mStatus (ERROR_LOADING, STALE or
     * NOT_FOUND) or, on cancel, the status still at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        mLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (mLoader != null) {
            try {
                // The current time is taken before loading, so time spent inside load does not
                // count toward the age.
                long time = System.currentTimeMillis();
                mLoader.load(this, filename);
                if (mLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (mLoader.isCancelled()) {
                    // Nothing to do
                } else {
                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before time, the
                    // age is 90,000,000, which is too large, so the result is STALE. A timestamp
                    // 1,000 ms after time gives an age of -1,000, which is also STALE.
                    long age = time - mLoader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores sCurrentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sends ACTION_ERROR carrying the current status name. The file name and playlist id are added
     * only when known, so receivers must allow either to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent;
        intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        mBroadcaster.sendBroadcast(intent);
    }

    /**
     * Every status change goes through here, which keeps the field and the stored preference in
     * step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        mStatus = newStatus;
        saveStatus(PREF_STATUS, mStatus);
    }

    /**
     * These checks read preferences rather than mStatus, so they work without a service instance.
     * isLoading also counts EXPANDING as loading.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key has never been written. Otherwise the stored name is turned
     * back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * commit blocks until the write finishes. It is called from the worker thread through
     * setStatus.
     */
    private void saveStatus(String prefId, PlaylistStatus currentStatus) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefId, currentStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        sCurrentPlaylist = currentPlaylist;
    }

    /**
     * Writes through a new PlaylistLoader that wraps the playlist, and a null playlist or a null
     * or empty file name fails at once with ERROR_SAVING. Success ends in SAVED plus
     * ACTION_PLAYLIST_SAVED, while an IOException falls through to ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing mLoader means a cancel or onDestroy arriving now acts on this writer
            // rather than on an earlier loader.
            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader == null) {
                return;
            }
            try {
                mLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any intent is handled, since every outcome is reported
        // through it.
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, except while the status
        // is SAVING, which leaves a write alone.
        if ((mStatus != PlaylistStatus.SAVING) && (mLoader != null) && ((mLoader.isPending()) || (mLoader.isRunning()))) {
            mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((mExpander != null) && ((mExpander.isPending() ) || (mExpander.isRunning()) )) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents not built by createLoadIntent fall back to a one-day limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation overrides any result. A set flag, a cancelled loader or a
                    // cancelled expander (possibly left from an earlier expand) turns the outcome
                    // into CANCELLED_LOADING.
                    if ((mCancelled) || ((mLoader != null) && (mLoader.isCancelled())) || ((mExpander != null) && (mExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // The status in this broadcast tells receivers why nothing was loaded,
                            // for example STALE or NOT_FOUND.
                            intent = new Intent();
                            intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_STATUS, mStatus.name());
                            intent.putExtra(EXTRA_FILENAME, filename);
                            mBroadcaster.sendBroadcast(intent);
                        } else if (playlist != null) {
                            intent = new Intent();
                            intent.setAction(ACTION_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            sCurrentPlaylist = playlist;

                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcaster.sendBroadcast(intent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the playlist last loaded or expanded. If there is none, it
                // ends in ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = sCurrentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty check here, and savePlaylist then rejects
                    // it with ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this step ends expansion early, before anything
                    // is built.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                             mExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (mExpander != null) {
                                // The four arrays are read by the resource ids from the intent.
                                // The expander copies the source playlist's metadata and adds the
                                // tracks, and build returns the expanded playlist.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                mExpander.creator = playlist.creator;
                                mExpander.image = playlist.image;
                                mExpander.description = playlist.description;
                                mExpander.category = playlist.category;
                                mExpander.itemClassName = playlist.activityClassName;
                                expandedPlaylist = mExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during the build overrides the result even if a playlist was
                    // produced. A null result without a cancel gives ERROR_EXPANDING.
                    if ((mExpander != null) && (mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            intent = new Intent();
                            intent.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the loaded one, so a later save or
                            // expand starts from it.
                            sCurrentPlaylist = expandedPlaylist;

                            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            mBroadcaster.sendBroadcast(intent);
                        }

                        // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, each with its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The current playlist and file name are passed straight to savePlaylist, which
                // validates them.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = sCurrentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            mCancelled = true;
            if (mLoader != null) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (mExpander != null) {
                mExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
