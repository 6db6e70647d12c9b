/*
 * Shows a podcast episode list and drives playback through a bound audio service and a bound
 * download-cache service. onCreate either builds a fixed playlist from resource arrays or asks
 * Podcast31799_PlaylistManager to load or expand one; the manager answers with local broadcasts
 * that PlaylistManagerReceiver turns into a new list, hands to the audio service and shows in the
 * RecyclerView. onStart binds both services and registers four receivers, and onStop saves,
 * unbinds and unregisters them, so the two must stay paired. CacheSyncTask reconciles each item's
 * cache status with the files on disk and with the service's playback state. The context and
 * options menus turn user choices into intents or direct calls on the two services.
 */
package net.calsazo.idreesabkar;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast31799 extends AndromoActivity implements View.OnClickListener,
	RowActionListener.TrackClickListener, RowActionListener.TrackContextMenuListener
{
	/**
	 * Registered with the local broadcast manager in onStart for the ringtone service's result and
	 * error actions, and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.calsazo.idreesabkar.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.calsazo.idreesabkar.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results. The manager does not put the list in the intent; it
	 * is read from the static Podcast31799_PlaylistManager.getCurrentPlaylist, so the broadcast
	 * only says which stage finished.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String status;
			String action = intent.getAction();
			if ("net.calsazo.idreesabkar.Podcast31799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because isSamePlaylist must compare
				// against the list this screen showed so far. It is true when the service has no
				// list at all or already plays this screen's list; if the service plays some other
				// list, the new list is only shown and not handed over.
				boolean needToStartPlaying =
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
					 (audioService.getPlaylist().isSamePlaylist(playlist)));

				// Captured before the swap so the new list gets the activity's modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// A null result leaves the old list in place and skips every step below, including
				// the menu refresh.
				Playlist loadedPlaylist = Podcast31799_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before updateList so that the service's current index and player state
					// are copied into the new list before the adapter draws it and before any
					// auto-play starts.
					applyPlaylistToService(playlist);
					updateList();
					// Only the loaded branch writes the list back; the expanded branch skips this
					// because expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					if (needToStartPlaying)
					{
						// Hands the list to the service again with the same player type 2 that
						// every call on this screen sends.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the options menu so onPrepareOptionsMenu re-evaluates whether the
					// go-to-current-track item is visible for the new list.
					supportInvalidateOptionsMenu();
				}
			}
			else if ("net.calsazo.idreesabkar.Podcast31799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no list loaded, a fresh expansion is requested; it ends in a
				// PLAYLIST_EXPANDED or ERROR broadcast handled here.
				expandPlaylist();
			}
			else if ("net.calsazo.idreesabkar.Podcast31799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as in the loaded branch, with the same capture of modes before the
				// list changes, but without saving.
				boolean needToStartPlaying =
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
					 (audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Podcast31799_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);
					updateList();

					if (needToStartPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Runs whether or not a list came back, so the refresh spinner started by
				// expandPlaylist ends on every expansion broadcast.
				stopRefreshProgress();
			}
			else if ("net.calsazo.idreesabkar.Podcast31799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.calsazo.idreesabkar.Podcast31799.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is converted with PlaylistStatus.valueOf, which throws
				// IllegalArgumentException for a name the enum lacks. Only ERROR_EXPANDING acts,
				// by stopping the refresh spinner.
				status = intent.getStringExtra("net.calsazo.idreesabkar.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Gates the download entries in the track context menu; it is static, so all instances of this
	 * screen share one value.
	 */
	private static boolean downloadOptionsEnabled;
	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent screen can
	 * be navigated to.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * The only sync task held for cancellation; startCacheSync replaces it and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * True while the track info dialog is up; saved across recreation and cleared by the dialog's
	 * OK button or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's description; captured in onSaveInstanceState and
	 * reapplied when the dialog is prepared again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * The track whose details are being fetched. It is non-null from the moment the context menu
	 * asks for info until showTrackInfo, resetDisplay, a cancel or a failure clears it, and it is
	 * saved as a parcelable so a recreated screen restarts the fetch.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Compared by hasNewBadHtml: a live track whose uri equals this value gets the no-details path
	 * instead of a new HTML fetch.
	 */
	volatile String lastBadHtml;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once.
	 */
	int appNameResId = -1;

	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * True when the track resources describe a list the manager must build. It selects loading
	 * versus building inline in onCreate, and it drives saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;

	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioCache cacheSnapshot;
	/**
	 * Asks for track 0 to be played once both the list and the audio service are ready; updateList
	 * and onServiceConnected clear it after one attempt.
	 */
	private boolean autoPlayFirst;
	protected LinearLayoutManager layoutManager;
	/**
	 * The binding flags are set when bindService is called and the bound flags in
	 * onServiceConnected; onStop unbinds when either is set, so a bind still in flight is released
	 * too.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * These three flags gate the ringtone, notification and alarm context menu actions; a false
	 * flag makes the selection do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Gates the share entry in the track context menu, while shareMenuShown gates the share item
	 * in the options menu.
	 */
	private boolean shareEnabled = false;
	private boolean shareMenuShown = false;
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; the info fetch
	 * callbacks use it to reach the UI.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * The ringtone request waiting on a permission: group id is the menu action, item id the track
	 * position, and -1 in both means nothing is pending. Every outcome path resets both to -1.
	 */
	private int pendingGroupId = -1;
	private int pendingItemId = -1;
	protected RecyclerView recyclerView;
	/**
	 * Track index to play once the list and the service are both ready; -1 means none. It comes
	 * from the launching intent on a fresh start and from saved state on recreation.
	 */
	private int autoPlayTrack = -1;
	private int toolbarSwatch;
	private LocalBroadcastManager localBroadcastManager;
	private String statusText;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Context menu items carry the action in the group id and the track position in the item id,
	 * so onContextItemSelected switches on the group and uses the item id as the index. These
	 * values also serve as permission request codes.
	 */
	private static final int MENU_ID_SET_RINGTONE = 1;
	private static final int MENU_ID_SET_NOTIFICATION = 2;
	private static final int MENU_ID_SET_ALARM = 3;
	private static final int MENU_ID_SHARE = 4;

	/**
	 * Kept apart from the 1 to 4 range above, so one switch on the group id can tell every action
	 * apart.
	 */
	private static final int PLAYBACK_MENU_ID_DOWNLOAD_BEFORE_PLAYING = 11;
	private static final int PLAYBACK_MENU_ID_DOWNLOAD = 12;
	private static final int PLAYBACK_MENU_ID_CANCEL_DOWNLOAD = 13;
	private static final int PLAYBACK_MENU_ID_STREAM = 14;
	private static final int PLAYBACK_MENU_ID_PLAY = 15;
	private static final int PLAYBACK_MENU_ID_PAUSE = 16;
	private static final int PLAYBACK_MENU_ID_STOP = 17;
	private static final int PLAYBACK_MENU_ID_REWIND = 18;
	private static final int PLAYBACK_MENU_ID_DELETE = 19;
	private static final int PLAYBACK_MENU_ID_SHOW_INFO = 6;

	/**
	 * Request code for the system write-settings screen; distinct from the 1 to 3 group ids used
	 * as permission request codes.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_BAR_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String FILENAME_PLAYLIST = "Podcast31799_playlist.json";
	/**
	 * Each cache connection selects the current cache file and then merges the legacy file into it
	 * and deletes that file.
	 */
	private static final String FILENAME_CACHE = "audio_cache.dat";
	private static final String FILENAME_LEGACY_CACHE = "Podcast31799_cache.dat";

	/**
	 * Preferences file where setRepeatMode stores the chosen mode's name under REPEAT_MODE_KEY.
	 */
	private static final String REPEAT_MODE_PREFERENCE_NAME = "net.calsazo.idreesabkar.SoundBoardActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Adopts or supplies the playlist once the audio service is bound, then runs any pending
	 * auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The service comes from the ServiceBinder's serviceRef; the null check below covers a
			// null result from get().
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;
			if ((playlist != null) && (audioService != null))
			{
				Playlist serviceList = audioService.getPlaylist();
				// A non-empty service list that is the same playlist is adopted, so this screen
				// and the service share one instance with its current index and player state. An
				// empty or missing service list gets this screen's list. A non-empty list of
				// another playlist is left alone and neither side changes.
				if ((serviceList != null) && (serviceList.size() != 0))
				{
					if (playlist.isSamePlaylist(serviceList))
					{
						// Use the audio service's playlist
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setActive(true);
						RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// The sync runs after connecting because the current item and its playing state
				// are only known once the service is here.
				startCacheSync();

				// A specific track wins over autoPlayFirst; both flags are cleared after one play
				// so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// The go-to-current-track item depends on the service, so the menu is rebuilt now that
			// it is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; onStart uses it to decide whether to bind again.
			serviceBound = false;
		}
	};

	/**
	 * Hands the cache to the adapter and starts a sync once the cache service is bound, and
	 * detaches it again on disconnect.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
			cacheBound = true;
			// The current cache file is selected before the legacy file is merged and deleted, the
			// same order onStart uses when already bound.
			cacheService.setCurrentFile(FILENAME_CACHE);
			cacheService.mergeAndDelete(FILENAME_LEGACY_CACHE);

			// The service is only reactivated when it plays this screen's list.
			if ((audioService != null) &&
				(playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}

			// The adapter gets the cache so rows can show download state; the connection may
			// arrive after updateList built the adapter with a null cache.
			RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(cacheService);
			}

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheSnapshot = null;

			// Rows stop querying the disconnected cache service.
			RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCache(null);
			}
		}
	};

	// Toggles the current time display on and off
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run applies the current blinkOn value and then flips it, so successive runs
			// alternate between visible and invisible.
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time text, then re-posts itself every
	 * 1000 ms only while the service reports playing, so it stops by itself after a pause or stop.
	 * A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast31799.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast31799_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the "material" argument.
		return activityHelper.checkReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Negative positions are ignored. Only the index goes into the intent, so the list is
	 * published through Podcast31799_PlaylistManager.setCurrentPlaylist for the episode screen to
	 * read, and the launch is handed to AdLoader.showInterstitial with an IntentLaunchCallback.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position < 0)
		{
			return;
		}
		Intent intent = new Intent(this, Podcast31799_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast31799_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLaunchCallback(this, intent));
	}

	/**
	 * Builds the menu for one row; each entry uses its action as group id and the position as item
	 * id. A remote item that is neither local nor cached gets download and stream entries; any
	 * other item gets play, pause, stop, rewind and delete entries. Playback entries need the
	 * cache service, while share only needs shareEnabled.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null)
			{
				boolean isCurrent;
				CacheItem.CacheStatus status;
				if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocal() && !cacheService.hasCachedFile(audioItem.uri))
				{
					if (downloadOptionsEnabled)
					{
						status = cacheService.getStatus(audioItem.uri);
						// Download is offered only when the cache status is none of QUEUED,
						// DOWNLOADING, DOWNLOADED or PLAYING; for example a STOPPED item offers
						// both download entries, while a STREAMING item offers download but not
						// download-and-play.
						boolean canDownload =
							(status != CacheItem.CacheStatus.QUEUED) &&
							(status != CacheItem.CacheStatus.DOWNLOADING) &&
							(status != CacheItem.CacheStatus.DOWNLOADED) &&
							(status != CacheItem.CacheStatus.PLAYING);
						if (canDownload)
						{
							if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(PLAYBACK_MENU_ID_DOWNLOAD_BEFORE_PLAYING, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(PLAYBACK_MENU_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
					}
					if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING)
					{
						menu.add(PLAYBACK_MENU_ID_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					status = cacheService.getStatus(audioItem.uri);
					// Streaming is offered only when the item is not already streaming,
					// downloading, downloaded or playing.
					if ((status != CacheItem.CacheStatus.STREAMING) &&
						(status != CacheItem.CacheStatus.DOWNLOADING) &&
						(status != CacheItem.CacheStatus.DOWNLOADED) &&
						(status != CacheItem.CacheStatus.PLAYING))
					{
						menu.add(PLAYBACK_MENU_ID_STREAM, position, 0, R.string.audio_context_menu_stream);
					}
					// A row is current only when the service plays this screen's list and the
					// row's position is that list's current index.
					isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent && audioService.isPlaying())
					{
						menu.add(PLAYBACK_MENU_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(PLAYBACK_MENU_ID_STOP, position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getCurrentPosition() > 0))
						{
							menu.add(PLAYBACK_MENU_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(PLAYBACK_MENU_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					// The state comes from the list, which applyPlaylistToService fills from the
					// service.
					AudioService.PlayerState state = playlist.playerState;
					// Play is offered everywhere except on the current row while it is playing.
					if (!isCurrent || (state != AudioService.PlayerState.Playing))
					{
						menu.add(PLAYBACK_MENU_ID_PLAY, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent)
					{
						if ((state == AudioService.PlayerState.Playing) || (state == AudioService.PlayerState.Preparing))
						{
							menu.add(PLAYBACK_MENU_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlayerState.Stopped)
						{
							menu.add(PLAYBACK_MENU_ID_STOP, position, 0, R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getCurrentPosition() > 0))
						{
							menu.add(PLAYBACK_MENU_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(PLAYBACK_MENU_ID_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete appears only for items with a cached file.
					if ((audioItem != null) && cacheService.hasCachedFile(audioItem.uri))
					{
						menu.add(PLAYBACK_MENU_ID_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled)
			{
				menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reached when the user returns from the system write-settings screen. If the permission is
	 * now granted and a request is pending, it continues into setRingtoneWithPermission, which
	 * still checks storage permission; otherwise the pending request is dropped. Every request
	 * code is also passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_PERMISSION_REQUEST:
				if (canWriteSettings())
				{
					if ((pendingGroupId != -1) && (pendingItemId != -1))
					{
						setRingtoneWithPermission(pendingGroupId, pendingItemId);
					}
				}
				else
				{
					pendingGroupId = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons.
	 */
	@Override
	public void onClick(View anchorView)
	{
		Intent intent;
		RecyclerView.Adapter adapter;
		int currentTrackIndex = 0;

		if (anchorView == null)
		{
			return;
		}

		switch (anchorView.getId())
		{
			case R.id.play:
			// Play hands this screen's list to the service and starts it at the list's current
			// index, or index 0 when there is no list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				if (playlist != null)
				{
					currentTrackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", currentTrackIndex);
				intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case R.id.pause:
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
			case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
			case R.id.prev:
			// When the service plays this list, the previous action goes to it; otherwise only the
			// list's cursor moves and the rows redraw, so the next play starts from the new
			// position.
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
			case R.id.next:
			// Same split as the previous button, with advance(MANUAL) moving the cursor forward.
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
			case R.id.indicator_shuffle:
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches back
			// to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String msg = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(shuffleMode, msg);
			}
			else
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String msg = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(shuffleMode, msg);
			}
			break;
			case R.id.indicator_repeat:
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					break;
			}
			break;
		}
	}

	/**
	 * The item id is the track position, and -1 goes straight to super. The group id selects the
	 * action: the ringtone groups first check their allowed flag and the write-settings
	 * permission, and the playback groups are handled in the nested switch, where an unknown group
	 * also goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		AudioItem audioItem;

		final int id = item.getItemId();

		if (id == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case MENU_ID_SET_RINGTONE:
				if (ringtoneAllowed)
				{
					// canWriteSettings is always true below API 23; otherwise the user is first
					// sent to the system settings screen.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(MENU_ID_SET_RINGTONE, id);
					}
					else
					{
						setRingtoneWithSettingsPermission(MENU_ID_SET_RINGTONE, id);
					}
				}
				break;
			case MENU_ID_SET_NOTIFICATION:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(MENU_ID_SET_NOTIFICATION, id);
					}
					else
					{
						setRingtoneWithSettingsPermission(MENU_ID_SET_NOTIFICATION, id);
					}
				}
				break;
			case MENU_ID_SET_ALARM:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(MENU_ID_SET_ALARM, id);
					}
					else
					{
						setRingtoneWithSettingsPermission(MENU_ID_SET_ALARM, id);
					}
				}
				break;
			case MENU_ID_SHARE:
			{
				if (shareEnabled)
				{
					intent = null;
					if (playlist != null)
					{
						// The share text is built by describeTrack for the selected row, and the
						// share sheet opens only when an intent was built.
						AudioItem track = playlist.getItem(id);
						if (track != null)
						{
							String shareText = describeTrack(track);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
			}
			break;
			default:

				// Playback actions. Where the cache service is not bound, the action is sent as an
				// intent that also starts the service; otherwise it is called directly.
				RecyclerView.Adapter adapter;

				switch (item.getGroupId())
				{
					case PLAYBACK_MENU_ID_DELETE:
					{
						if (playlist != null)
						{
							audioItem = playlist.getItem(id);
							if (audioItem != null)
							{
								if (cacheService == null)
								{
									Intent serviceIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", audioItem.uri);
									startService(serviceIntent);
								}
								else
								{
									cacheService.deleteCachedFile(audioItem.uri);
								}
							}
						}
					}
					break;
					case PLAYBACK_MENU_ID_SHOW_INFO:
					{
						if (playlist != null)
						{
							audioItem = playlist.getItem(id);
							if (audioItem != null)
							{
								// pendingTrack must be set before showDialog, because
								// onPrepareDialog reads it to start the fetch.
								pendingTrack = audioItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
					break;
					case PLAYBACK_MENU_ID_PLAY:
					case PLAYBACK_MENU_ID_STREAM:
					{
						// Play and stream take the same path; playTrackAt resumes from any saved
						// progress.
						playTrackAt(id);
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
					case PLAYBACK_MENU_ID_PAUSE:
					{
						if (audioService != null)
						{
							// Pause and stop act only when the service plays this list and the
							// chosen row is its current track.
							if ((playlist != null) &&
								isCurrentPlaylistPlaying() &&
								playlist.isCurrentIndex(id))
							{
								audioService.playerType = 2;
								audioService.setActive(true);

								intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
					case PLAYBACK_MENU_ID_REWIND:
					{
						if (audioService != null)
						{
							if (playlist != null)
							{
								// On the current track the service seeks to 0 and the saved
								// progress is reset; on any other track only the saved progress is
								// reset. Both need the audio service to be bound.
								if (isCurrentPlaylistPlaying() &&
									playlist.isCurrentIndex(id))
								{
									audioService.playerType = 2;
									audioService.setActive(true);
									audioService.seekTo(0);

									if (cacheService != null)
									{
										cacheService.setProgress(playlist.getUri(id), 0);
									}
									adapter = recyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
								else if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUri(id), 0);
									adapter = recyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
							}
						}
					}
					break;
					case PLAYBACK_MENU_ID_DOWNLOAD_BEFORE_PLAYING:
					{
						if (playlist != null)
						{
							audioItem = playlist.getItem(id);
							if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isLive())
							{
								// A fresh request code keeps this PendingIntent from being matched
								// to an earlier one, since PendingIntent matching ignores extras
								// and the track index lives in the extras.
								int requestCode = RequestCodes.next();

								PendingIntent completionIntent = Podcast31799.createPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);
								if (completionIntent != null)
								{
									if (cacheService != null)
									{
										cacheService.downloadWithOptions(audioItem.uri, false, true, completionIntent);
									}
									else
									{
										Intent serviceIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", audioItem.uri);
										serviceIntent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", true);
										serviceIntent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY_INTENT", completionIntent);
										startService(serviceIntent);
									}
									analyticsEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
					case PLAYBACK_MENU_ID_DOWNLOAD:
					{
						if (playlist != null)
						{
							audioItem = playlist.getItem(id);
							// Only remote, non-live items can be downloaded.
							if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isLive())
							{
								if (cacheService == null)
								{
									Intent serviceIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
								else
								{
									cacheService.download(audioItem.uri, false);
								}
							}
						}
					}
					break;
					case PLAYBACK_MENU_ID_CANCEL_DOWNLOAD:
					{
						if (playlist != null)
						{
							if (cacheService != null)
							{
								audioItem = playlist.getItem(id);
								if (audioItem != null)
								{
									cacheService.cancelDownload(audioItem.uri);
								}
							}
						}
					}
					break;
					case PLAYBACK_MENU_ID_STOP:
					{
						if (audioService != null)
						{
							if ((playlist != null) &&
								isCurrentPlaylistPlaying() &&
								playlist.isCurrentIndex(id))
							{
								audioService.playerType = 2;
								audioService.setActive(true);

								intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
					default:
						return super.onContextItemSelected(item);
				}
			break;
		}

		return true;
	}

	/**
	 * Sets up the list view, restores saved state, then gets a playlist: if the manager is idle,
	 * it either loads the saved list or builds one inline; if the manager is busy, the result
	 * arrives later as a broadcast.
	 */
	@Override
	public void onCreate(Bundle instance)
	{
		super.onCreate(instance);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast31799_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The name resource is looked up once per instance and later used for share text.
		if (appNameResId == -1)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean gettingTrackInfo;
		if (instance != null)
		{
			// gettingTrackInfo starts from the showing flag and turns true when a pending track
			// was saved, so it is true when either dialog was open before recreation.
			gettingTrackInfo = instance.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = instance.getString(STATE_LAST_BAD_HTML);
			pendingTrack = instance.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrack != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = instance.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = instance.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = instance.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = instance.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = instance.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = instance.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = instance.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = instance.getString(STATE_STATUS_TEXT);
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			progressPending = instance.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_BAR_READY);
			refreshNeeded = instance.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = instance.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
			// On recreation the index comes from saved state and the intent's extra is ignored, so
			// a rotation does not restart playback.
			autoPlayTrack = instance.getInt("AutoPlayTrack", -1);
		}
		else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null && instance == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		if (!Podcast31799_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(
				Podcast31799.this,
				R.array.Podcast31799_track_types,
				R.array.Podcast31799_track_files);
			// An expandable list is loaded from the saved file with a one-day limit, 86,400,000
			// ms; when a track info dialog is being restored the limit is 0. The refresh item is
			// needed for expandable lists.
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// One day is passed as the maximum age. 0 is passed instead while a track info dialog
				// is being restored.
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				// A fixed list is built right away from the track resource arrays, with the
				// current shuffle mode and repeat OFF, and shown without any broadcast.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Podcast31799/podcast_playlist_7";
				playlistExpander = playlistExpander.withResources(this,
					R.array.Podcast31799_track_files,
					R.array.Podcast31799_track_titles,
					R.array.Podcast31799_track_descriptions,
					R.array.Podcast31799_track_types);
				playlistExpander.origin = Playlist.PlaylistOrigin.MANUAL;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.itemClassName = "net.calsazo.idreesabkar.Podcast31799_Episode";
				playlist = playlistExpander.build();
				updateList();
			}
		}
		else
		{
			// While the manager is busy, a fresh start recomputes the expandable and refresh
			// flags, and a recreation keeps the restored values.
			if (instance == null)
			{
				playlistExpandable = Playlist.isExpandable(
					Podcast31799.this,
					R.array.Podcast31799_track_types,
					R.array.Podcast31799_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Podcast31799_PlaylistManager.isExpanding(this))
			{
				// Before the menu exists this only sets progressPending, and onCreateOptionsMenu
				// starts the spinner later.
				startRefreshProgress();
			}
		}

		/* Make sure that volume control keys control music stream */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerContainer = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, bannerContainer);

		// The display rotation is recorded at creation.
		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display windowDisplay = window.getDefaultDisplay();
		if (windowDisplay != null)
		{
			displayRotation = windowDisplay.getRotation();
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Managed dialogs: each id is created once and reused until removeDialog, and onPrepareDialog
	 * refills it every time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		ProgressDialog progressDialog;

		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// The cancel only acts while a fetch is running. It removes the dialog so
						// the next request creates a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				result = progressDialog;
				break;

			case DIALOG_TRACK_INFO:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is kept only when shareMenuShown is set.
		if (shareMenuShown)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when refreshNeeded is set, and its reference is stored so
		// the spinner can be expanded and collapsed later; a spinner requested earlier starts
		// here.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout bannerContainer = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, bannerContainer);
	}

	@Override
	public void onDestroy()
	{
		// Stops any info fetch, and clears the service reference so later progressUpdater runs
		// find no service and do nothing.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		boolean handled = true;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Refresh saves the scroll position and player state first, then asks the manager to
			// expand the list again.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				boolean launched = false;
				// Uses the same test as onPrepareOptionsMenu's visibility check; if nothing is
				// current, a toast explains instead.
				if (playlist != null && audioService != null)
				{
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					int current = playlist.getCurrentIndex();

					if (isCurrent && current != -1)
					{
						intent = new Intent(this, Podcast31799_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", current);
						Podcast31799_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						launched = true;
					}
				}
				if (!launched)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.share:
			{
				String shareText = "";
				// With an active service, the text is the now-playing text (unless it is the
				// no-track text) followed by the current item's uri. Otherwise it describes this
				// list's current track, and if that yields nothing it names the app.
				if (audioService != null && audioService.isActive())
				{
					String playing = audioService.getNowPlayingText();
					if ((playing != null) && (playing.length() > 0) && !playing.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, playing);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else
				{
					if (playlist != null)
					{
						int current = playlist.getCurrentIndex();
						if (current != -1)
						{
							AudioItem audioItem = playlist.getCurrentItem();
							shareText = describeTrack(audioItem);
						}
					}
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
			}
			break;
			case R.id.repeat_mode_all:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				// The repeat items need a list; without one, handled is false and super gets the
				// item.
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
			}
			break;
			case R.id.repeat_mode_single:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
			}
			break;
			case R.id.repeat_mode_off:
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null)
				{
					setRepeatMode(repeatMode, null);
				}
				else
				{
					handled = false;
				}
			}
			break;
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Scroll position and player state are saved every time the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		final ScrollView scrollView;

		super.onPrepareDialog(id, dialog);

		TextView textView;
		View headerView;
		View lineView;

		switch (id)
		{
			// Each section (artist, album, year, stream status, description) shows its heading,
			// rule and text together when the value is non-empty and hides all three otherwise. An
			// empty title shows a placeholder.
			case DIALOG_TRACK_INFO:
			{
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title = ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle;
						textView.setText(title);
					}

					headerView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (headerView != null) headerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null) headerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (headerView != null) headerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null) headerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (headerView != null) headerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null) headerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (headerView != null) headerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headerView != null) headerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (headerView != null) headerView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so that it runs after the view has been
								// laid out with the new text.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headerView != null) headerView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
			}
			break;
			// Starts the fetch for pendingTrack. A live stream gets an HTML status fetch unless
			// its uri equals lastBadHtml; an asset is read through a file descriptor from the
			// app's assets; anything else is read as a stream. No pending track posts the failure
			// runnable.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem track = pendingTrack;
				if (track != null)
				{
					if (track.source.isLive())
					{
						if (hasNewBadHtml(track.uri))
						{
							pendingTrack = track;
							HtmlFetchTask task = new HtmlFetchTask(new Podcast31799_LiveStatusCallback(this, track));
							trackInfoTask = task;
							task.execute(new String[] {track.uri});
						}
						else
						{
							if (handler != null) handler.post(new Podcast31799_NoDetailsRunnable(this, track));
						}
					}
					else
					{
						pendingTrack = track;
						if (track.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(new Podcast31799_TrackInfoCallback(this, track));
							trackInfoTask = task;
							try
							{
								String assetPath = track.uri;
								// The list folder prefixes asset paths; for example folder "audio"
								// and uri "ep1.mp3" open "audio/ep1.mp3", while an empty folder
								// opens "ep1.mp3" as is.
								String assetFolderPath = playlist.folder;
								if ((assetFolderPath != null) && (!"".equals(assetFolderPath)))
								{
									assetPath = assetFolderPath + "/" + assetPath;
								}
								task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
							}
							catch (IOException e)
							{
								// A missing asset clears the fetch state and posts the failure
								// runnable, so the progress dialog is not left waiting.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null)
								{
									handler.post(new Podcast31799_FailureRunnable(this));
								}
							}
						}
						else
						{
							StreamInfoTask task = new StreamInfoTask(new Podcast31799_TrackInfoCallback(this, track));
							trackInfoTask = task;
							task.execute(new String[] {track.uri});
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Podcast31799_FailureRunnable(this));
					}
				}

				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current-track item is visible only while the service plays this list and it
		// has a current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if ((playlist != null) && (audioService != null))
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();

				if (isCurrent && current != -1)
				{
					visible = true;
				}
			}
			item.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the menu group passed to requestPermissions, so it maps back to a
	 * ringtone type, and the track is taken from pendingItemId. The pending request is cleared
	 * after every result, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case MENU_ID_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MENU_ID_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MENU_ID_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Pass any other permission results along to the activity
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingGroupId = -1;
		pendingItemId = -1;
	}

	/**
	 * For expandable lists, the manager's stored status decides what to do: EXPANDED expands again
	 * and SAVED reloads the saved file with the one-day limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.resume();

			PlaylistStatus status = Podcast31799_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it shows; when it is absent,
	 * onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrack != null)
		{
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrack);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_BAR_READY, progressPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The default play mode is re-read on each start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				// Set while a bind is in flight so a second `onStart` does not bind twice. It is
				// cleared only in `onStop`.
				serviceBinding = true;

				// Binding carries the same player type 2 used for every other call to the audio
				// service.
				Intent intent = new Intent("net.calsazo.idreesabkar.audio.action.START", null, this, AudioService.class);
				intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheBound)
		{
			if (!cacheBinding)
			{
				cacheBinding = true;
				// The cache service is started as well as bound, so unbinding it in onStop does
				// not by itself end it.
				Intent intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
				startService(intent);
				bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
		else
		{
			// Already bound: the cache file is selected again and the legacy file merged, as on
			// first connection.
			if (cacheService != null)
			{
				cacheService.setCurrentFile(FILENAME_CACHE);
				cacheService.mergeAndDelete(FILENAME_LEGACY_CACHE);
			}
		}

		// Each receiver is registered only when its field is null, and onStop nulls each one after
		// unregistering, so every start registers it exactly once.
		if (cacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED");
			intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED");
			intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("net.calsazo.idreesabkar.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.calsazo.idreesabkar.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("net.calsazo.idreesabkar.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.calsazo.idreesabkar.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("net.calsazo.idreesabkar.Podcast31799.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.calsazo.idreesabkar.Podcast31799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.calsazo.idreesabkar.Podcast31799.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.calsazo.idreesabkar.Podcast31799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.calsazo.idreesabkar.Podcast31799.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves, stops work and releases everything onStart acquired.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// Save only when the manager is not already saving.
			if (!Podcast31799_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The adapter is detached from the cache before the cache is saved and unbound.
		RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCache(null);
		}
		// Saved before unbinding, because cacheService is set to null in the block below.
		AudioCacheService.saveCacheIfChanged(Podcast31799.this, cacheService);
		if (cacheBound || cacheBinding)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}
		if (cacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor)
	{
		if (vibrantColor != -1)
		{
			toolbarSwatch = vibrantColor;
		}
	}

	/**
	 * Wraps the play intent for the cache service to fire when a download completes; the caller's
	 * request code keeps it distinct.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
	{
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
	}

	/**
	 * The play intent names the track, this screen's playlist id and the manager's action prefix.
	 * It also carries a nested PendingIntent, under its own fresh request code, that starts the
	 * manager's load of the playlist file. An empty title is left out.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
	{
		Intent result = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null, context, AudioService.class);
		result.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackIndex);
		result.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			result.putExtra("net.calsazo.idreesabkar.extra.PLAYLIST_ID", playlist.id);
		}
		result.putExtra("net.calsazo.idreesabkar.extra.PLAYLIST_MANAGER_PREFIX", Podcast31799_PlaylistManager.getActionPrefix());
		if ((trackTitle != null) && (!trackTitle.isEmpty()))
		{
			result.putExtra("net.calsazo.idreesabkar.extra.TITLE", trackTitle);
		}

		Intent loadIntent = Podcast31799_PlaylistManager.createLoadIntent(context, Podcast31799.FILENAME_PLAYLIST);
		result.putExtra("net.calsazo.idreesabkar.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return result;
	}

	/**
	 * Builds share text wrapped in the listening_to string. With a title, album, artist and date
	 * follow in parentheses, then the uri; for example title "Ep 1" with album "A" and artist "B"
	 * gives "Ep 1 (A, B) uri", and artist "B" alone gives "Ep 1 (B) uri". The date is parsed and
	 * shown with an abbreviated month. With no title only the uri is used.
	 */
	private String describeTrack(AudioItem track)
	{
		String shareText = "";
		if (track != null)
		{
			String title = track.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.date;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							Date releaseDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(Podcast31799.this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							Date releaseDate = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(Podcast31799.this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else if (hasYear)
					{
						Date releaseDate = DateParser.parse(year);
						title += DateUtils.formatDateTime(Podcast31799.this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
					}
					title += ")";
				}

				if (title.length() > 0)
				{
					title += " ";
				}
				title += track.uri;
				shareText = title;
			}
			else
			{
				String path = track.uri;
				if ((path != null) && (path.length() > 0))
				{
					shareText = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Below API 23 the write-settings permission needs no runtime grant, so this is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
			Settings.System.canWrite(this);
	}

	/**
	 * Gives "podcast_event".
	 */
	private static String analyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * The mode of this screen's list, else of the list the service plays, else OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode
			: audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
	}

	/**
	 * The same listener serves both buttons, so it must switch on which to tell OK from Cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * First stage of a ringtone request on API 23 and up: the request is recorded, then the user
	 * is asked to open the system write-settings page for this package; the answer arrives in
	 * onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST. A cancel or the Cancel button
	 * drops the request.
	 */
	private void setRingtoneWithSettingsPermission(final int groupId, final int itemId)
	{
		pendingGroupId = groupId;
		pendingItemId = itemId;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData(Uri.parse("package:net.calsazo.idreesabkar"));
							startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
							break;
						default:
							pendingGroupId = -1;
							pendingItemId = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingGroupId = -1;
					pendingItemId = -1;
				}
			});
	}

	/**
	 * Second stage: storage permission. Without it, the group id is used as the request code so
	 * onRequestPermissionsResult can map the answer back to a type; with it, the ringtone is set
	 * at once and the request is cleared.
	 */
	private void setRingtoneWithPermission(final int groupId, final int itemId)
	{
		pendingGroupId = groupId;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast31799.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast31799.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingGroupId);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingGroupId = -1;
									pendingItemId = -1;
									break;
								default:
									pendingGroupId = -1;
									pendingItemId = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingGroupId = -1;
							pendingItemId = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					groupId);
			}
		}
		else
		{
			switch (groupId)
			{
				case MENU_ID_SET_RINGTONE:
					setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case MENU_ID_SET_NOTIFICATION:
					setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MENU_ID_SET_ALARM:
					setRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingGroupId = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Checks in order that storage is mounted, a list exists, the index is valid and the item is
	 * not live, and that a ringtone is only set on a device with a phone. It then passes the item,
	 * list folder and type to SetRingtoneService. Each failed check shows a toast instead.
	 */
	private void setRingtone(int itemId, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(itemId))
				{
					item = playlist.getItem(itemId);
				}
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.calsazo.idreesabkar.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("net.calsazo.idreesabkar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.calsazo.idreesabkar.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		String result;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	/**
	 * When no TelephonyManager is available, the device is assumed to have a phone.
	 */
	private boolean hasPhone()
	{
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Without the menu item yet, progressPending is set and onCreateOptionsMenu starts the spinner
	 * later.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	/**
	 * Always clears progressPending, so a spinner deferred before the menu existed will not start
	 * afterwards.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * The list goes through the manager's static current playlist; the intent carries only the
	 * file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("net.calsazo.idreesabkar.Podcast31799.PlaylistManager.action.SAVE", null, this, Podcast31799_PlaylistManager.class);
		saveIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", Podcast31799.FILENAME_PLAYLIST);
		Podcast31799_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Publishes an empty template list with the path, modes and item class, and sends the track
	 * resource ids for the manager to fill it. The expanded list is saved to the playlist file,
	 * and the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("net.calsazo.idreesabkar.Podcast31799.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31799_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Podcast31799/podcast_playlist_7";
		playlistExpander.origin = Playlist.PlaylistOrigin.MANUAL;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.itemClassName = "net.calsazo.idreesabkar.Podcast31799_Episode";
		Podcast31799_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31799_track_files);
		expandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31799_track_titles);
		expandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31799_track_descriptions);
		expandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31799_track_types);
		expandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", Podcast31799.FILENAME_PLAYLIST);
		expandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshProgress();
	}

	/**
	 * The mode goes to the service and the list and is stored in preferences with commit, which
	 * writes synchronously. One toast is reused, so quick taps replace its text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences(REPEAT_MODE_PREFERENCE_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0))
		{
			if ((msg != null) && (msg.length() > 0))
			{
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null)
				{
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * The order goes to this screen's list and to the one the service plays. The message is shown
	 * as `setRepeatMode` shows its own.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		if ((msg != null) && (msg.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * The maximum age travels with the request; the manager answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxRefreshWaitMillis)
	{
		Intent loadIntent = new Intent("net.calsazo.idreesabkar.Podcast31799.PlaylistManager.action.LOAD", null, this, Podcast31799_PlaylistManager.class);
		loadIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", Podcast31799.FILENAME_PLAYLIST);
		loadIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxRefreshWaitMillis);
		startService(loadIntent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, which restoreScrollPosition reads
	 * back, and also the list's player state name and current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Before handing over a new list, the service's position is carried into it. A service list
	 * that does not match but is the same playlist has its current track looked up again: the
	 * service's index is kept when that entry is the service's current item; otherwise the current
	 * item is searched in the new list, first as an item and then by uri. For example, an item
	 * found at index 5 makes 5 current.
	 */
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int currentTrack = serviceList.getCurrentIndex();
					if ((currentTrack == -1) || !AudioItem.isSameTrack(serviceList.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
							{
								currentTrack = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack))
					{
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The player state is copied in all cases where the service has a list.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * May be called from a fetch callback, so the fetch state is cleared at once and the dialog
	 * swap is posted to the main-thread handler. The progress dialog is removed before the info
	 * dialog is filled and shown, starting at scroll 0.
	 */
	void showTrackInfo(final AudioItem forTrack, final LoadResult result)
	{
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(Podcast31799.DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(forTrack, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(forTrack.uri);
				}
			});
		}
	}

	/**
	 * Clears the fetch state without showing anything.
	 */
	void resetDisplay()
	{
		trackInfoTask = null;
		pendingTrack = null;
	}

	void updateDisplay()
	{
		trackInfoScrollY = 0;
	}

	void refreshView()
	{
	}

	/**
	 * With a non-empty result, the title gets the result's description after a blank line, and the
	 * stream section lists online status, listeners, peak, maximum and bitrate on separate lines.
	 * Otherwise the title alone is used and the stream section is empty. Artist, album and year
	 * are always emptied, so their sections hide.
	 */
	private void fillTrackInfo(AudioItem track, LoadResult result)
	{
		String shoutcastText;
		if ((result != null) && (result != LoadResult.empty()))
		{
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (result.getDescription().length() > 0) ? track.title + lineSeparator + lineSeparator + result.getDescription() : track.title;

			StringBuilder buffer = new StringBuilder();
			buffer.append(getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
			buffer.append(lineSeparator);
			buffer.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
			buffer.append(lineSeparator);
			buffer.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
			buffer.append(lineSeparator);
			buffer.append(getString(R.string.metadata_max_listeners, result.maxListeners));
			buffer.append(lineSeparator);
			buffer.append(getString(R.string.metadata_bitrate, result.bitrate));
			shoutcastText = buffer.toString();
		}
		else
		{
			trackInfoTitle = track.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * True for any non-null path that differs from lastBadHtml; a null path gives false.
	 */
	private boolean hasNewBadHtml(String path)
	{
		return path != null && !path.equals(lastBadHtml);
	}

	/**
	 * Checks the cache's file on disk; a missing service or an empty name counts as absent.
	 */
	private boolean isCachedFilePresent(AudioCacheService cacheService, String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedPath(fileName)).exists();
	}

	private void startCacheSync()
	{
		// A new task is made on every call and the earlier one is cancelled; only the latest is held
		// for cancellation in `onStop`.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * Background pass that corrects each list item's cache entry.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Read once, as onStop and onDestroy clear them on the main thread while this runs.
			Playlist playlist = Podcast31799.this.playlist;
			// Without an audio service, only the download flags are reconciled with the files;
			// with one, queued downloads are also restarted and playing states are corrected.
			AudioService audioService = Podcast31799.this.audioService;
			AudioCacheService cacheService = Podcast31799.this.cacheService;
			boolean result = false;

			if ((playlist != null) && (cacheService != null))
			{
				boolean filesAllowed = StorageUtils.isStorageAvailable();
				boolean networkAllowed = StorageUtils.isDownloadAllowed();
				String path;
				CacheItem cacheItem;

				if (audioService != null)
				{
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();

					final int max = playlist.size();
					// The loop checks isCancelled for each item, so a cancel from onStop or a
					// newer sync ends it early.
					for (int i = 0; (i < max) && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							path = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (cacheService.isInCache(path))
							{
								cacheItem = cacheService.getCacheItem(path);
								// A downloaded entry whose file is missing, or whose storage is
								// unavailable, is marked incomplete. A DOWNLOADED status without
								// the flag is completed if the file exists, otherwise reset to
								// NONE.
								if (cacheItem.downloaded)
								{
									if (!(filesAllowed && isCachedFilePresent(cacheService, cacheItem.fileName)))
									{
										cacheService.markComplete(path, false);
										result = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (filesAllowed && isCachedFilePresent(cacheService, cacheItem.fileName))
									{
										cacheService.markComplete(path, true);
									}
									else
									{
										cacheService.setStatus(path, CacheItem.CacheStatus.NONE);
									}
									result = true;
								}
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// A queued item restarts its download only when downloads are
								// allowed and the item is remote and not live; a playing or
								// streaming status on any item that is not the service's current
								// one becomes STOPPED.
								if (networkAllowed && (cacheStatus == CacheItem.CacheStatus.QUEUED))
								{
									if (audioItem.isRemote() && !audioItem.source.isLive())
									{
										cacheService.download(audioItem.uri, false);
									}
								}
								else if (((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
										  (cacheStatus == CacheItem.CacheStatus.STREAMING)) &&
										 (!isCurrent || !isCurrentItem))
								{
									cacheService.setStatus(path, CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}
							// The service's current item takes STREAMING or PLAYING while playing,
							// or PAUSED while paused; any other state leaves it unchanged.
							if (isCurrent && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(path, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										cacheService.setStatus(path, CacheItem.CacheStatus.PLAYING);
									}
									result = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setStatus(path, CacheItem.CacheStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					final int max = playlist.size();
					for (int i = 0; (i < max) && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							path = audioItem.uri;
							if (cacheService.isInCache(path))
							{
								cacheItem = cacheService.getCacheItem(path);
								if (cacheItem.downloaded)
								{
									if (!(filesAllowed && isCachedFilePresent(cacheService, cacheItem.fileName)))
									{
										cacheService.markComplete(path, false);
										result = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (filesAllowed && isCachedFilePresent(cacheService, cacheItem.fileName))
									{
										cacheService.markComplete(path, true);
									}
									else
									{
										cacheService.setStatus(path, CacheItem.CacheStatus.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The rows are redrawn only when the pass was not cancelled and changed something.
			if (!isCancelled() && result && (recyclerView != null))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * The text is kept for saved state, and the view lookup is cached.
	 */
	private void setStatusText(String statusText)
	{
		Podcast31799.this.statusText = statusText;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(statusText);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Creates the adapter on first use, whose cache may still be null until the cache service
	 * connects; later calls only swap in the list and cache. The saved scroll position is then
	 * restored and any pending auto-play is tried.
	 */
	private void updateList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new RowActionListener(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast31799));
		}
		else
		{
			RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
				{
					adapter.setCache(cacheService);
				}
			}
		}

		restoreScrollPosition();

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another list, so
				// current playback is not interrupted; autoPlayTrack is cleared either way.
				// Without a list or service, both flags are kept for onServiceConnected.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * The order of this screen's list, else of the list the service plays, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Scrolls to the row saved by savePlaybackState, or row 0 if none was saved.
	 */
	private void restoreScrollPosition()
	{
		final SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null)
		{
			final int topPos = pref.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(topPos);
			}
		}
	}

	/**
	 * True whenever the service holds this screen's playlist, whether or not it is actually
	 * playing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null) &&
			(playlist != null) &&
			(playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Moves the list's cursor and takes the item from the adapter, so nothing plays without an
	 * adapter, an item at that index, or a bound service. Saved progress of 0 or more goes along
	 * as the seek position, and the service is bound again if needed.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		AudioItem playingTrack = null;

		RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
		if (adapter != null)
		{
			playingTrack = adapter.getItem(index);
		}

		if ((playingTrack != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, Podcast31799.this, audioService.getClass());
			intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", index);
			if (cacheService != null)
			{
				int progress = cacheService.getProgress(playingTrack.uri);
				if (progress >= 0)
				{
					intent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", progress);
				}
			}
			startService(intent);

			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the rows; DELETED shows a toast only for uris in this list; LOADED for
	 * either cache file name reruns the sync; ERROR shows any non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String fromUri;
			String action = intent.getAction();
			if ("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					 "net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if ((playlist != null))
					{
						playlist.indexOf(fromUri);
					}
				}
			}
			else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED".equals(action))
			{
				fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (playlist != null)
					{
						if (playlist.indexOf(fromUri) != -1)
						{
							Toast.makeText(Podcast31799.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED".equals(action))
			{
				String cacheFileName = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
				if ((cacheFileName != null) && (cacheFileName.equals(FILENAME_CACHE) ||
												cacheFileName.equals(Podcast31799.FILENAME_LEGACY_CACHE)))
				{
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					if (errorMessage.length() > 0)
					{
						Toast.makeText(Podcast31799.this, errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service holds this screen's list. State changes redraw
	 * the rows, position changes move the seek bar and time text, and an error message replaces
	 * the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;
			action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("net.calsazo.idreesabkar.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("net.calsazo.idreesabkar.extra.STATE");
				int playerType = intent.getIntExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int currentPosition = intent.getIntExtra("net.calsazo.idreesabkar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(FormatUtils.formatMillis(currentPosition));
				}
			}
			else if ("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.calsazo.idreesabkar.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}
}
