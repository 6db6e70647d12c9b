/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. onHandleIntent picks the work by intent action:
 * LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a larger playlist
 * from the current one plus four resource string arrays, and SAVE writes the current playlist to a
 * file. Every status change goes through setStatus, which keeps it in a field and in shared
 * preferences, so other components can read it with readStatus and the isXxx helpers. The static
 * currentPlaylist holds the last loaded or expanded playlist, which EXPAND and SAVE read. CANCEL
 * is acted on in onStartCommand, which runs on the main thread, so it can flag an operation the
 * worker is still running.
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

/**
 * {@link IntentService} which loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Podcast31798_PlaylistManager extends IntentService
{

	// LOAD or EXPAND playlist, or SAVE current playlist to file
	static final String LOAD = "net.calsazo.idreesabkar.Podcast31798.PlaylistManager.action.LOAD";
	static final String EXPAND = "net.calsazo.idreesabkar.Podcast31798.PlaylistManager.action.EXPAND";
	static final String SAVE = "net.calsazo.idreesabkar.Podcast31798.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand before the intent is queued; by the time onHandleIntent sees it,
	 * there is nothing left to do.
	 */
	static final String CANCEL = "net.calsazo.idreesabkar.Podcast31798.PlaylistManager.action.CANCEL";

	// extras passed with intents and broadcasts
	static final String EXTRA_FILENAME = "net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "net.calsazo.idreesabkar.PlaylistManager.extra.STATUS";
	/**
	 * Long value in milliseconds; 0 accepts a file of any age, and a LOAD intent without this
	 * extra gets one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "net.calsazo.idreesabkar.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// extras for expanding a playlist
	static final String EXTRA_FILES_RES_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.idreesabkar.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.idreesabkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcast actions
	static final String PLAYLIST_LOADED = "net.calsazo.idreesabkar.Podcast31798.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = "net.calsazo.idreesabkar.Podcast31798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = "net.calsazo.idreesabkar.Podcast31798.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = "net.calsazo.idreesabkar.Podcast31798.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "net.calsazo.idreesabkar.Podcast31798.PlaylistManager.broadcast.ERROR";

	// for storing status of operations for later retrieval
	private static final String PLAYLIST_MANAGER = "net.calsazo.idreesabkar.Podcast31798.PlaylistManager";
	/**
	 * Key under which setStatus stores the PlaylistStatus name in the preferences file named by
	 * PLAYLIST_MANAGER.
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Kept as fields so that CANCEL and onDestroy can reach the loader or expander of the running
	 * operation from the main thread; savePlaylist also replaces loader with a writing loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL in onStartCommand; LOAD checks it after loading, EXPAND before expanding,
	 * and nothing in this class clears it.
	 */
	private volatile boolean cancelled;
    
    // the current playlist used by the service
    private static Playlist currentPlaylist;

	public Podcast31798_PlaylistManager()
	{
		super("Podcast31798_PlaylistManager");
	}

	/**
	 * Sets the maximum age to 0, so a load started this way accepts the file however old it is,
	 * unlike the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(Podcast31798_PlaylistManager.LOAD, null, context, Podcast31798_PlaylistManager.class);
		loadIntent.putExtra(Podcast31798_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Podcast31798_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Every action and broadcast constant above starts with this string; the EXTRA_ keys use a
	 * different prefix and do not.
	 */
	public static String getActionPrefix()
	{
		return "net.calsazo.idreesabkar.Podcast31798.PlaylistManager.";
	}

	/**
	 * Returns null on cancel, failed load, stale file, missing file or read error. Cancel sets no
	 * status, so it stays LOADING; a failed load gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playList = null;

		// create a PlaylistLoader for the file
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playList;

		try
		{
			// Taken before the load, so the age is measured from when the request started rather
			// than from when reading ended.
			long now = System.currentTimeMillis();
			// read the playlist file
			loader.load(this, filename);
			// loading cancelled, or failed
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return playList;
			
			// check if playlist file is fresh or stale
			long age = now - loader.timestamp;
			// maxAge == 0 means always accept whatever the age is
			if (maxAge > 0 && (age < 0 || age > maxAge))
			{
				// Example: with maxAge of one day (86,400,000 ms), a file stamped 25 hours before
				// now has age 90,000,000 and is STALE; a timestamp later than now gives a negative
				// age and is also STALE.
				setStatus(PlaylistStatus.STALE);
				return playList;
			}
			else
			{
				// create the playlist from the loaded file
				playList = loader.read(this);
				// FRESH is stored before AudioService receives the playlist; the caller then makes
				// it currentPlaylist and broadcasts it.
				setStatus(PlaylistStatus.FRESH);
				// pass the loaded playlist to AudioService
				AudioService.onPlaylistLoaded(playList);
				return playList;
			}
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException, of which it is a subclass, so a missing file reports
			// NOT_FOUND instead of ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
			return playList;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return playList;
		}
	}
	
	/**
	 * Reads the persisted status, so it works without a service instance; it gives UNKNOWN when no
	 * status was ever stored, and valueOf throws if the stored name is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS))
        	status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(Podcast31798_PlaylistManager.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast31798_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Podcast31798_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at call time, so every caller sets the error or cancel status
		// first.
		intent.putExtra(Podcast31798_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(Podcast31798_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(Podcast31798_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
    {
		SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (pref != null)
        {
        	SharedPreferences.Editor editor = pref.edit();
        	if (editor != null)
        	{
        		editor.putString(key, status.name());
        		// commit writes synchronously, so a readStatus call made after setStatus returns
        		// sees the new value.
        		editor.commit();
        	}
        }
    }

	/**
	 * Lets other components supply the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playList)
	{
    	Podcast31798_PlaylistManager.currentPlaylist = playList;
	}

	private void savePlaylist(Playlist playList, String filename)
    {
		// A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
		// without touching any file.
		if (playList == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Writing goes through a loader wrapping the playlist; because status is SAVING, onDestroy
		// leaves this loader uncancelled.
		loader = new Playlist.PlaylistLoader(playList);
		try
		{
			if (loader != null)
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			else
			{
				return;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		}
    }
	
	/**
	 * Every status change in this class passes through here, keeping the field and the preferences
	 * in step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS, status);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * This and the two helpers below check only the persisted status, so any component with a
	 * context can call them.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// broadcast is local only
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is flagged only when not saving, so a write in progress is not marked cancelled
	 * while the service is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// try to stop a loading in progress here
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// try to stop an expanding in progress here
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (LOAD.equals(action))
		{
			// LOADING is stored before the filename check, so isLoadingOrExpanding reports true
			// from the moment the intent is handled.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// If CANCEL arrived during the load, loadPlaylist returns null with status still
			// LOADING; the check below replaces it with CANCELLED_LOADING and sends an error
			// instead of PLAYLIST_NOT_LOADED.
			Playlist playList = loadPlaylist(filename, maxAge);
			// check if loading or expanding was cancelled
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// broadcast that playlist loaded if playList is not null
			if (playList != null)
			{
				if (playList == null)
					return;
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only on a successful load, so a failed load leaves the
				// previous playlist in place.
				Podcast31798_PlaylistManager.currentPlaylist = playList;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			}
		}
		else if (EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playList = currentPlaylist;
			if (playList == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playListId = playList.id;

			// A missing extra gives 0, which is no valid resource id, so getStringArray below
			// throws Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: a null filename with EXTRA_SAVE_AFTER_EXPANDING true passes this test, and
			// savePlaylist then reports ERROR_SAVING; an empty filename skips saving.
			boolean savePlaylistFile = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expandedPlaylist = null;
			Resources res = null;
			// This flag is checked only before expanding; a cancel during expansion is seen
			// through expander.isCancelled below.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playList.id);
				return;
			}
			else if ((res = getResources()) != null)
			{
				// The new expander takes the current playlist's id and title, and the lines below
				// copy its other properties, with activityClassName becoming itemClassName.
				expander = new Playlist.PlaylistExpander(playList.id, playList.title);
				if (expander != null)
				{
					// read the string arrays from the application resources
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);

					// copy the playlist's properties to the expander and expand with the arrays
					expander.encoding = playList.encoding;
					expander.creator = playList.creator;
					expander.contentType = playList.contentType;
					expander.info = playList.info;
					expander.itemClassName = playList.activityClassName;
					expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
			
			// Tested before the null check on the result, so a cancelled expansion reports
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled())
			{
				// expansion cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playListId);
				return;
			}
			
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before the PLAYLIST_EXPANDED broadcast
				// is sent.
				AudioService.onPlaylistExpanded(expandedPlaylist);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playListId);
				return;
			}
			
			if (expandedPlaylist != null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replacing currentPlaylist means a later SAVE writes the expanded playlist.
				Podcast31798_PlaylistManager.currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
			// Saving runs after the expand broadcast, and its result arrives separately as
			// PLAYLIST_SAVED or BROADCAST_ERROR.
			if (savePlaylistFile)
				savePlaylist(expandedPlaylist, filename);
		}
		else if (SAVE.equals(action))
		{
			// SAVING is stored before savePlaylist validates its inputs, which may replace it with
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a CANCEL reaches the loader
		// or expander while onHandleIntent is still busy with them.
		if (intent != null && CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			// try to stop a loading in progress here
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	
			// try to stop an expanding in progress here
			if (expander != null)
				expander.cancel();
			
			// stopSelf() without a start id stops the service; IntentService then quits its worker
			// looper, so intents still waiting in the queue are not handled.
			this.stopSelf();
		}
		
		// super still queues the intent, including a CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
