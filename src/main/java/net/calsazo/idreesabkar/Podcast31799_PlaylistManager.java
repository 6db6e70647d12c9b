/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread,
 * reporting each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * volatile field and in private shared preferences, so other components can query it through
 * readStatus and the is helpers. LOAD accepts a stored playlist only if it is young enough. EXPAND
 * builds a larger playlist from four string-array resources plus the current playlist's metadata,
 * and can save it afterwards. SAVE writes the current playlist. The static currentPlaylist carries
 * the result from one intent to the next, while CANCEL is acted on in onStartCommand by flagging
 * the running loader and expander.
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

public class Podcast31799_PlaylistManager extends IntentService {
	/**
	 * Replaced by each load or save; volatile because onStartCommand and onDestroy mark it
	 * cancelled from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL; checked after a load and before an expand starts building.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written to preferences; broadcastError and the NOT_LOADED broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = "net.calsazo.idreesabkar.Podcast31799.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.calsazo.idreesabkar.Podcast31799.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.calsazo.idreesabkar.Podcast31799.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.calsazo.idreesabkar.Podcast31799.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_ACTION_PREFIX = "net.calsazo.idreesabkar.Podcast31799.PlaylistManager.broadcast.";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX  + "PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX  + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX  + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX  + "PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX  + "ERROR";
	
	private static final String EXTRA_FILENAME = "net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "net.calsazo.idreesabkar.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.idreesabkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name(), so receivers can turn it back with valueOf.
	 */
	private static final String EXTRA_STATUS = "net.calsazo.idreesabkar.PlaylistManager.extra.STATUS";
	
	private static final String PREFS_NAME = "net.calsazo.idreesabkar.Podcast31799.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Shared by every instance and by callers through the static getter and setter; LOAD and
	 * EXPAND replace it, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Podcast31799_PlaylistManager() {
		super("Podcast31799_PlaylistManager");
	}

	/**
	 * Creates an intent for action LOAD of the given file, without a maximum
	 * age for the stored playlist.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Podcast31799_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the stored playlist however old it is, because
		// any value <= 0 skips the age test.
		result.putExtra(EXTRA_MAX_AGE, 0L);
		return result;
	}

	/**
	 * The ACTION_ and broadcast action strings all start with this prefix; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return "net.calsazo.idreesabkar.Podcast31799.PlaylistManager.";
	}

	/**
	 * Returns the playlist only when it loads and is young enough; otherwise returns null after
	 * setting STALE, NOT_FOUND or ERROR_LOADING, except after a cancel, which leaves status as it
	 * was.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		if (loader != null) {
			try {
				// Record the current time now.  If we use the time after loading
				// then we're including the time required to load, which may result
				// in the calculated age of the playlist being just under max age.
				// Then we'd have to wait another period equal to max age for it to
				// get older than max age again.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open returns null without touching status, so status stays LOADING; a
				// failed one gives ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {
					long age = now - loader.timestamp;
					// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, age exceeds the limit and the result is STALE. A timestamp in
					// the future gives a negative age, which is also STALE when a limit is set.
					if (max_age_millisecs <= 0 || (age >= 0 && age <= max_age_millisecs)) {
						Playlist playlist = loader.read(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						updateStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND without a stack trace, unlike other I/O
				// errors.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the two catch blocks; every other path has already returned.
			updateStatus(errorStatus);
		}
		return null;
	}

	/**
	 * Reads preferences rather than the field, so it works from any context and reflects the last
	 * committed status; gives UNKNOWN when nothing was stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the status field, so callers must call updateStatus before this; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that usually follows, and receivers calling readStatus see it.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename or a null playlist gives ERROR_SAVING plus an error broadcast; an
	 * I/O failure does the same; success sets SAVED and then sends the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// Storing the save in the loader field lets onDestroy see it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				updateStatus(PlaylistStatus.SAVED);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			broadcastSaved(filename);
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored preference in step; every status change goes through here.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(STATUS_KEY, newStatus);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		if (readStatus(wrapper) == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		// EXPANDING also counts as loading.
		if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus playlistStatus = readStatus(wrapper);
		// EXPANDING also counts as saving.
		if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we're still saving the playlist to disk, let that operation complete.
		// Don't care in other cases though.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// Cancels by setting the loader's state directly; the worker sees it through
				// isCancelled.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, even during a save.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent, and
				// createLoadIntent always sets it.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
					// Any cancel, whether seen via the flag, the loader or the expander, overrides
					// the load result and reports CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before broadcasting, so receivers that call getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					} else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Only an empty filename disables saving; a missing filename leaves the flag
					// as requested, and savePlaylist then rejects the null name with ERROR_SAVING.
					if (! "".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (! cancelled) {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the current one's id, title,
									// creator, image, description and info, and takes its item
									// class from activityClassName.
									expander.creator = playlist.creator;
									expander.image = playlist.image;
									expander.description = playlist.description;
									expander.info = playlist.info;
									expander.itemClassName = playlist.activityClassName;
									result = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// A cancel that arrives while tracks are added is only noticed here, after
					// building, and the result is dropped.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (result != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, which currentPlaylist becomes just below.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so a SAVED or ERROR broadcast
						// follows it.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here so isSaving reports true at once; savePlaylist sets SAVING again before
				// writing.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else {
				// onStartCommand still hands CANCEL intents to the queue, so they arrive here and
				// do nothing.
				if (ACTION_CANCEL.equals(action)) {  // handled from onStartCommand
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Runs on the main thread, so it takes effect while the worker is busy with an
				// earlier intent.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels a pending or running
				// expander, and the loader unless a save is in progress.
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
