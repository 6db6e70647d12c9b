/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding a
 * playlist with tracks from string-array resources, and saving it back to a file. onHandleIntent
 * picks the job from the intent action, records each step as a PlaylistStatus both in a field and
 * in SharedPreferences, and reports results through LocalBroadcastManager. A static sharedPlaylist
 * hands the result of a load or expand to later expand and save requests and to getSharedPlaylist
 * callers. Cancel requests are caught in onStartCommand on the main thread and set volatile flags
 * that the worker checks after its long steps. Static helpers read the persisted status, so other
 * components can ask whether work is in progress without a service instance.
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

public class Podcast31797_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "net.calsazo.idreesabkar";

	/**
	 * Prefix for actions and broadcasts, also returned by getPrefix().
	 */
	private static final String PREFIX = "net.calsazo.idreesabkar.Podcast31797.PlaylistManager.";

	/**
	 * Preferences file that holds the last status under KEY_STATUS.
	 */
	private static final String PREFS_NAME = "net.calsazo.idreesabkar.Podcast31797.PlaylistManager";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = PACKAGE_NAME
			+ ".PlaylistManager.extra.FILENAME";

	/**
	 * If absent, onHandleIntent uses one day; a value of 0 or less turns off the freshness check
	 * in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * These four extras hold resource IDs of string arrays, read with a default of 0.
	 */
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS = PACKAGE_NAME
			+ ".PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only in onStartCommand and never cleared, so after a cancel every later load or expand
	 * handled by this instance reports a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Also reused by savePlaylist, which swaps in a loader wrapping the playlist to write.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any one service instance for as long as the process lives.
	 */
	private static Playlist sharedPlaylist;

	public Podcast31797_PlaylistManager()
	{
		super("Podcast31797_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, so loads started from this intent skip the staleness check.
	 */
	static Intent buildLoadIntent(Context context, final String filename)
	{
		final Intent intent = new Intent(Podcast31797_PlaylistManager.ACTION_LOAD,
				null, context, Podcast31797_PlaylistManager.class);
		intent.putExtra(Podcast31797_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Podcast31797_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	/**
	 * Returns a playlist only when loading succeeded and the file is fresh; otherwise it returns
	 * null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING on cancel
	 * for onHandleIntent to handle.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			
			try {
				// Taken before load() so age is measured from the start of the load.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {

					// Only check that the playlist is fresh if loading was
					// neither cancelled nor failed
					final long age = now - this.loader.timestamp;
					// Example: maxAge 86400000 and a timestamp two days old gives age 172800000,
					// which exceeds maxAge, so STALE; a timestamp in the future gives a negative
					// age and is stale as well.
					if (maxAge > 0
							&& (age < 0 || age > maxAge)) {

						this.setStatus(PlaylistStatus.STALE);

					} else {

						playlist = this.loader.read(this);

						this.setStatus(PlaylistStatus.FRESH);

						// Store loaded playlist in the AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing was stored; valueOf expects the constant name that
	 * persistStatus writes and throws IllegalArgumentException for any other string.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(KEY_STATUS)) {
			final String statusString = settings.getString(KEY_STATUS, status.name());

			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancel occurred;
	 * filename and playlist ID are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so the new status is on disk before the worker goes on to the
	 * next step.
	 */
	private void persistStatus(final String key, final PlaylistStatus status) {

		final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setSharedPlaylist(final Playlist playlist)
	{
		Podcast31797_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException during the write all end in
	 * ERROR_SAVING and an error broadcast naming the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean failed = true;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// SAVING must be set before the write because onDestroy leaves the loader running
			// while the status is SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null)
			{
				try
				{
					this.loader.write(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
					failed = false;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (failed)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * The field serves onDestroy and the broadcasts; the persisted copy serves the static status
	 * queries.
	 */
	private void setStatus(PlaylistStatus aStatus)
	{
		this.status = aStatus;
		this.persistStatus(KEY_STATUS, aStatus);
	}

	static Playlist getSharedPlaylist()
	{
		return Podcast31797_PlaylistManager.sharedPlaylist;
	}

	/**
	 * These read the persisted value, which stays at whatever setStatus wrote last, even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (PlaylistStatus.EXPANDING == Podcast31797_PlaylistManager.getStatus(context));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = Podcast31797_PlaylistManager
				.getStatus(context);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = Podcast31797_PlaylistManager
				.getStatus(context);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method depends on this, and onCreate runs before any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so a write in progress is not cut off; the
		// expander is cancelled either way.
		if (PlaylistStatus.SAVING != this.status)
		{
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId)
	{
		// This runs on the main thread as soon as the intent arrives, so a cancel reaches the
		// worker while it is still busy with an earlier intent. The cancel intent is then still
		// queued through super, and onHandleIntent ignores it.
		if (intent != null
				&& Podcast31797_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Intent handling

	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Podcast31797_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// Set first so isLoadingOrExpanding reports true for the whole load.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(Podcast31797_PlaylistManager.EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						Podcast31797_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlistLoaded = this.loadPlaylist(filename, maxAge);
					// An expander cancelled during an earlier expand in this same instance also
					// makes this load count as cancelled.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlistLoaded != null)
					{
						final Playlist playlist = playlistLoaded;
						if (playlist != null)
						{
							final Intent localIntent = new Intent();
							localIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it with
							// getSharedPlaylist().
							Podcast31797_PlaylistManager.sharedPlaylist = playlist;
							localIntent.putExtra(
									Podcast31797_PlaylistManager.EXTRA_FILENAME, filename);
							localIntent.putExtra(Podcast31797_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						final Intent localIntent = new Intent();
						localIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Sends whatever status loadPlaylist left, for example STALE or NOT_FOUND.
						localIntent.putExtra(
								Podcast31797_PlaylistManager.EXTRA_STATUS,
								this.status.name());
						localIntent.putExtra(
								Podcast31797_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
				else
				{
					// A null or empty filename fails at once without creating a loader.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (Podcast31797_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				
				// Set before the null check, so a missing playlist still passes through EXPANDING
				// before ending in ERROR_EXPANDING.
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Podcast31797_PlaylistManager.sharedPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;

					// The file and metadata arrays are passed as resource IDs
					
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// Callers must supply real array IDs, because getStringArray throws
					// Resources.NotFoundException for ID 0.
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
  					// A null filename passes the empty-string test, so save can be true;
  					// savePlaylist then rejects the null name and reports ERROR_SAVING.
  					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlistExpanded = null;
					
					// Checked before any resources are read, so an earlier cancel skips the
					// expansion entirely.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist == null)
					{
						
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// A new expander is made for each expand request and gets the
							// playlist's metadata copied over before the tracks are added.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.expander != null)
							{

								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								Playlist.PlaylistExpander currentExpander = this.expander;
								currentExpander.creator = playlist.creator;
								currentExpander.info = playlist.info;
								currentExpander.description = playlist.description;
								currentExpander.image = playlist.image;
								currentExpander.itemClassName = playlist.activityClassName;

								playlistExpanded = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// This is checked after addTracks(), so a cancel during expansion discards even a
					// built result.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else
					{
						if (playlistExpanded != null)
						{
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist before the broadcast
							// goes out.
							AudioService.onPlaylistExpanded(playlistExpanded);
							if (playlistExpanded != null) {

							    // Notify other components of successful expansion
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the shared playlist, so a later save request writes the
								// expanded version.
								Podcast31797_PlaylistManager.sharedPlaylist = playlistExpanded;
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
								broadcastManager.sendBroadcast(localIntent);
							}
							// Saving runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and ends as SAVED or ERROR_SAVING.
							if (save)
							{
								this.savePlaylist(playlistExpanded, filename);
							}
						}
						else
						{
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// No playlist has been loaded or expanded yet, so the error carries neither a
					// filename nor an ID.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (Podcast31797_PlaylistManager.ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(Podcast31797_PlaylistManager.EXTRA_FILENAME);
				// If no playlist is shared yet, this ends in ERROR_SAVING.
				this.savePlaylist(Podcast31797_PlaylistManager.sharedPlaylist, filename);
			}
			else if (Podcast31797_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// Nothing to do because it was handled in onStartCommand()
			}
		}
	}
}
