/*
 * Lists the episodes of one podcast playlist in a RecyclerView and controls playback, downloads
 * and per-track actions through two bound services: AudioService plays audio and AudioCacheService
 * downloads it. onStart binds both services and registers four local broadcast receivers, and
 * onStop undoes each of these, so a field set in one is cleared in the other. The playlist is
 * either built from resource arrays in onCreate or delivered by the playlist manager service,
 * which loads a saved JSON file or expands the list and then broadcasts the result.
 * PlaylistManagerReceiver matches that result to what the audio service is playing and hands it to
 * the adapter. Menu and button actions mostly become intents sent to the services, and track
 * details are fetched by background tasks behind a progress dialog (id 3) that then opens the info
 * dialog (id 2).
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the transport buttons and also the adapter's
 * row-click and row-context-menu listener, so every row event from RowActionListener ends up in a
 * method here.
 */
public class Podcast31797 extends AndromoActivity
		implements View.OnClickListener, RowActionListener.TrackClickListener, RowActionListener.TrackContextMenuListener {

	/**
	 * Both are set in onCreate; layoutManager is also what savePlaybackState and
	 * restoreScrollPosition use to store and reapply the first visible row.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Last status or error text put in the track title view; it is written to the saved state so
	 * onCreate can show it again after recreation.
	 */
	private String statusText;
	private int toolbarColor;
	private boolean shareEnabled = false;
	private boolean shareVisible = false;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is set from
	 * playlistExpandable and restored from saved state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * True when startRefreshAnimation ran before the refresh menu item existed;
	 * onCreateOptionsMenu then starts the animation once it has the item.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	/**
	 * Uri of the live stream whose status-page lookup last returned null; hasNewHtml compares
	 * against it so the same failing uri is not fetched again. Volatile because it is written from
	 * the lookup callback.
	 */
	volatile String lastHtml;
	/**
	 * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its views and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	
	/**
	 * True while the info dialog is shown; the OK button and cancel clear it, and onCreate uses it
	 * to pick a zero maximum age when loading.
	 */
	boolean showingTrackInfo;
	/**
	 * These six fields hold the info dialog's contents, filled by showTrackInfo or the
	 * InfoCallback and saved in onSaveInstanceState, so that after recreation onPrepareDialog can
	 * rebuild the dialog without repeating the lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Gates the two download entries in the track context menu; the stream and cancel entries do
	 * not depend on it.
	 */
	private static boolean downloadOptionsEnabled;
	/**
	 * Vertical scroll offset of the info dialog's description, captured on save and reapplied in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Managed-dialog id of the "getting track info" progress dialog; the info dialog itself uses
	 * the literal id 2.
	 */
	private static final int GET_TRACK_INFO_DIALOG_ID = 3;
	/**
	 * Context-menu group ids: a menu item's group id names the action and its item id carries the
	 * row position. onContextItemSelected switches on these, so all of 1 to 4, 6 and 11 to 19 must
	 * stay distinct from one another.
	 */
	private static final int ADAPTER_DOWNLOAD_TRACK_MENU_GROUP_ID = 11;
	private static final int ADAPTER_DOWNLOAD_TO_CACHE_MENU_GROUP_ID = 12;
	private static final int ADAPTER_CANCEL_DOWNLOAD_MENU_GROUP_ID = 13;
	private static final int ADAPTER_STREAM_FROM_PLAYLIST_MENU_GROUP_ID = 14;
	private static final int ADAPTER_PLAY_TRACK_MENU_GROUP_ID = 15;
	private static final int ADAPTER_PAUSE_TRACK_MENU_GROUP_ID = 16;
	private static final int ADAPTER_STOP_TRACK_MENU_GROUP_ID = 17;
	private static final int ADAPTER_REWIND_TRACK_MENU_GROUP_ID = 18;
	private static final int ADAPTER_DELETE_FROM_CACHE_MENU_GROUP_ID = 19;
	private static final int ADAPTER_TRACK_DETAILS_MENU_GROUP_ID = 6;
	
	/**
	 * Reassigned in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by setRepeatMode and setShuffleMode, so a quick series of mode changes
	 * replaces the text on screen instead of queueing several toasts.
	 */
	private Toast toast = null;
	
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Track whose details are being fetched; it is put into the saved state so a lookup in
	 * progress during recreation is started again by onPrepareDialog.
	 */
	AudioItem pendingTrack;
	/**
	 * Running detail lookup; the progress dialog's cancel listener and onDestroy cancel it, and
	 * the callbacks null it when they finish.
	 */
	TrackInfoLoader trackInfoTask;
	
	private AudioService audioService;
	/**
	 * The bound and binding flags together stop onStart or playTrackAt from binding a second time
	 * before onServiceConnected arrives, and they let onStop unbind even when the connection has
	 * not completed yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioServiceReceiver audioServiceReceiver;

	private AudioCacheService audioCacheService;
	/**
	 * Same bound/binding pair as for the audio service, applied to the cache service connection.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one sync pass is kept; each place that starts a new one cancels the previous task
	 * first, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * -1 means no request is waiting. The codes 1, 2 and 3 stand for ringtone, notification and
	 * alarm; they are the same values as the set-as group ids and are reused as runtime-permission
	 * request codes.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Track to play automatically, read from the launching intent's "AutoPlayTrack" extra or from
	 * saved state; -1 means none. It is consumed once, either in onServiceConnected or in
	 * refreshAdapter.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Request to play the first track once the playlist and the service are both present; onCreate
	 * sets it to false.
	 */
	private boolean autoPlayFirst;
	
	private Playlist playlist;

	private static final int ADAPTER_SET_AS_RINGTONE_MENU_GROUP_ID = 1;
	private static final int ADAPTER_SET_AS_NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
	private static final int ADAPTER_SET_AS_ALARM_SOUND_MENU_GROUP_ID = 3;
	/**
	 * The set-as handlers in onContextItemSelected run only when the matching flag is true.
	 */
	private boolean ringtoneMenuShown = false;
	private boolean notificationMenuShown = false;
	private boolean alarmMenuShown = false;
	private static final int ADAPTER_SHARE_TRACK_MENU_GROUP_ID = 4;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCache cacheSnapshot;
	/**
	 * Blink phase for blinkTimer; it flips on each tick that finds the time view present.
	 */
	private boolean blinkOn = false;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Created on the main thread during construction, so runnables posted to it run on the UI
	 * thread; the background lookup callbacks post their dialog work through it.
	 */
	private final android.os.Handler uiHandler = new Handler();
	
	/**
	 * Display rotation recorded at the end of onCreate; it stays -1 if no display is returned.
	 */
	private int initialRotation = -1;

	/**
	 * -1 until onCreate resolves the app name resource; the share fallbacks pass it to
	 * AppUtils.getAppName.
	 */
	int appNameResId = -1;
	
	/**
	 * Wraps createPlayIntent as a service PendingIntent, passed as the autoplay intent in the
	 * download-and-play case. Callers pass a fresh RequestCodes.next() value, because
	 * PendingIntents with the same action and request code match each other and would replace each
	 * other's extras.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title,
			int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
	}
	
	/**
	 * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when there is a playlist, the manager prefix and an optional title. It also nests a
	 * PendingIntent that asks the playlist manager to load the saved playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent result = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null, context,
				AudioService.class);
		result.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", index);
		result.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			result.putExtra("net.calsazo.idreesabkar.extra.PLAYLIST_ID", playlist.id);
		}
		result.putExtra("net.calsazo.idreesabkar.extra.PLAYLIST_MANAGER_PREFIX", Podcast31797_PlaylistManager.getPrefix());
		// A null or empty title adds no TITLE extra.
		if (title != null && !title.isEmpty()) {
			result.putExtra("net.calsazo.idreesabkar.extra.TITLE", title);
		}
		Intent loadIntent = Podcast31797_PlaylistManager.buildLoadIntent(context, "Podcast31797_playlist.json");
		// A separate request code is used so this nested load PendingIntent does not match one
		// created earlier.
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		result.putExtra("net.calsazo.idreesabkar.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return result;
	}

	/**
	 * A negative index is ignored. The episode screen gets only the index, so the playlist itself
	 * is passed through the manager's shared slot first. FLAG_ACTIVITY_CLEAR_TOP brings an
	 * existing episode screen to the front, and the launch is handed to AdLoader as a callback to
	 * run after the interstitial.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		Intent episodeIntent = new Intent(this, Podcast31797_Episode.class);
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", index);
		Podcast31797_PlaylistManager.setSharedPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLaunchCallback(this, episodeIntent));
	}
	
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	
	/**
	 * True only when the service exists, this screen has a playlist, and isSamePlaylist reports
	 * the service's playlist as the same one; prev, next and the service receiver use it to decide
	 * whether the service owns the controls.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null 
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the track's context menu from the current state. All items except share need the
	 * cache service to be bound. A remote, non-local track with no cached file gets download,
	 * stream and cancel choices; any other track gets play, pause, stop, rewind and delete
	 * choices. Example: a remote uncached track with status NONE and download options on gets
	 * download-and-play, download and stream; if it is not current and has no saved progress, it
	 * gets no rewind item.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		// A null item still gets a header with the generic title.
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Without a bound cache service, only the share item can be added below.
		if (audioCacheService != null) {
			if (item != null && item.isRemote() && !item.isLocal()
					&& !audioCacheService.hasCachedFile(item.uri)) {
				if (downloadOptionsEnabled) {
					boolean canDownload = false;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
						// No download is offered while the track is queued, downloading, already
						// downloaded or playing.
						canDownload = status != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
					}
					if (canDownload) {
						// Download-and-play is hidden while the track is streaming, but plain
						// download to cache stays available.
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(ADAPTER_DOWNLOAD_TRACK_MENU_GROUP_ID, position, 0,
									R.string.audio_context_menu_download_and_play);
						}
						menu.add(ADAPTER_DOWNLOAD_TO_CACHE_MENU_GROUP_ID, position, 0,
								R.string.audio_context_menu_download);
					}
				}
				if (audioCacheService != null
						&& audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
					menu.add(ADAPTER_CANCEL_DOWNLOAD_MENU_GROUP_ID, position, 0,
							R.string.audio_context_menu_cancel_download);
				}
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
					// Streaming is offered in more states than downloading: a QUEUED track can
					// still be streamed, but a streaming, downloading, downloaded or playing one
					// cannot.
					canStream = status != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
				}
				if (canStream) {
					menu.add(ADAPTER_STREAM_FROM_PLAYLIST_MENU_GROUP_ID, position, 0,
							R.string.audio_context_menu_stream);
				}
				// A row counts as current only if the service plays this same playlist and the row
				// is the playlist's current index.
				boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position));
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(ADAPTER_PAUSE_TRACK_MENU_GROUP_ID, position, 0,
							R.string.audio_context_menu_pause);
				}
				// Stop needs a playing or paused player. Rewind is added only once the service
				// reports a position past 0.
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(ADAPTER_STOP_TRACK_MENU_GROUP_ID, position, 0,
							R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(ADAPTER_REWIND_TRACK_MENU_GROUP_ID, position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					// For a row that is not current, rewind means clearing saved progress, so it
					// is offered only when the cache service holds progress greater than 0.
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						menu.add(ADAPTER_REWIND_TRACK_MENU_GROUP_ID, position, 0,
								R.string.audio_context_menu_rewind);
					}
				}
			} else {
				boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position));
				// This branch reads the player state stored on the playlist, not the one reported
				// by the service.
				AudioService.PlayerState playerState = playlist.playerState;
				// Play is offered unless this row is the current one and already playing.
				if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing) {
					menu.add(ADAPTER_PLAY_TRACK_MENU_GROUP_ID, position, 0,
							R.string.audio_context_menu_play);
				}
				if (isCurrentTrack) {
					if (playerState == AudioService.PlayerState.Playing
							|| playerState == AudioService.PlayerState.Preparing) {
						menu.add(ADAPTER_PAUSE_TRACK_MENU_GROUP_ID, position, 0,
								R.string.audio_context_menu_pause);
					}
					// Stop is offered in every state except Stopped, so a Preparing or Paused
					// current track can also be stopped.
					if (playerState != AudioService.PlayerState.Stopped) {
						menu.add(ADAPTER_STOP_TRACK_MENU_GROUP_ID, position, 0,
								R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getCurrentPosition() > 0) {
						menu.add(ADAPTER_REWIND_TRACK_MENU_GROUP_ID, position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					int progress = audioCacheService.getProgress(item.uri);
					if (progress > 0) {
						menu.add(ADAPTER_REWIND_TRACK_MENU_GROUP_ID, position, 0,
								R.string.audio_context_menu_rewind);
					}
				}
				// Delete is offered only when the cache service reports a cached file for the uri.
				boolean isCached = item != null && audioCacheService.hasCachedFile(item.uri);
				if (isCached) {
					menu.add(ADAPTER_DELETE_FROM_CACHE_MENU_GROUP_ID, position, 0,
							R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled) {
			menu.add(ADAPTER_SHARE_TRACK_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Returns here from the system write-settings screen. If writing is now allowed and a request
	 * is waiting, it goes on to the storage-permission step; otherwise the waiting request is
	 * dropped. super is still called for the other request codes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
					}
				} else {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Handles the playback buttons. Play hands this playlist to the service first, so the service
	 * plays from this list at its current index (0 without a playlist). Pause and stop go straight
	 * to the service.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", index);
				intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist, prev is sent to the service. Otherwise only
			// the local cursor moves, and the list is redrawn so the highlighted row follows it.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL is treated as on, so a tap always lands on either
			// SHUFFLE or SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The current mode is taken from the playlist, then from the service, then defaults to
			// OFF. Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
					: audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Stores code and index first, because the permission dialog and the result arrive later and
	 * only the fields carry the track. With the permission already granted, the sound is set at
	 * once and the pending state is cleared. Otherwise the code itself is used as the request
	 * code, so onRequestPermissionsResult finds it in cases 1 to 3.
	 */
	private void setRingtoneWithPermission(final int code, final int index) {
		pendingPermissionCode = code;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the permission is requested only after the
			// user taps OK. Cancel, back or a tap outside the dialog drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Podcast31797.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
								break;
							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				String rationale = getString(R.string.file_save_permission_request);
				showPermissionRationale(rationale, listener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						code);
			}
		} else {
			// Maps the code to RingtoneManager types: 1 is ringtone, 2 is notification, 3 is
			// alarm. Any other code sets nothing, but the pending state is still cleared.
			switch (code) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Applies the mode to both the service and this playlist, then stores its enum name under
	 * REPEAT_MODE in the shared preferences file. commit writes synchronously on the calling
	 * thread. A null or empty message, as passed from the options menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("net.calsazo.idreesabkar.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// The toast is created once with empty text and afterwards only re-texted, so a
				// later call replaces the message on screen.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The order goes to this screen's playlist and to the one the service plays. The message is
	 * shown as setRepeatMode shows its own.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// The service's playlist can be a different object from this.playlist, so both are set.
		// Unlike repeat mode, shuffle mode is not written to preferences here.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}
	
	/**
	 * The item id is the row position and the group id names the action; id -1 goes to super.
	 * Every known group returns true even when its guard stops the action, such as a set-as item
	 * whose shown flag is false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Each set-as action first checks whether settings may be written; if not, it goes
			// through the write-settings screen, whose result arrives in onActivityResult.
			case ADAPTER_SET_AS_RINGTONE_MENU_GROUP_ID:
				if (ringtoneMenuShown) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
					} else {
						requestWriteSettingsAndSet(1, position);
					}
				}
				break;
			case ADAPTER_SET_AS_NOTIFICATION_SOUND_MENU_GROUP_ID:
				if (notificationMenuShown) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
					} else {
						requestWriteSettingsAndSet(2, position);
					}
				}
				break;
			case ADAPTER_SET_AS_ALARM_SOUND_MENU_GROUP_ID:
				if (alarmMenuShown) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
					} else {
						requestWriteSettingsAndSet(3, position);
					}
				}
				break;
			case ADAPTER_SHARE_TRACK_MENU_GROUP_ID:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The share text uses describeTrack; if that text is empty, the
							// app-name sentence is used instead.
							String text = describeTrack(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Only remote, non-live items are downloaded. A bound cache service gets the request
			// directly. Otherwise a DOWNLOAD intent with AUTOPLAY and the play PendingIntent is
			// started, which also starts the cache service.
			case ADAPTER_DOWNLOAD_TRACK_MENU_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					boolean isDownloadable = audioItem != null && audioItem.isRemote()
							&& !audioItem.source.isLive();
					if (isDownloadable) {
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position,
							audioItem.title, requestCode);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same download path without autoplay, so the file is only stored in the cache.
			case ADAPTER_DOWNLOAD_TO_CACHE_MENU_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					boolean isDownloadable = audioItem != null && audioItem.isRemote()
							&& !audioItem.source.isLive();
					if (isDownloadable) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							Intent cacheIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; unlike download and delete, there is no
			// intent fallback.
			case ADAPTER_CANCEL_DOWNLOAD_MENU_GROUP_ID:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case ADAPTER_STREAM_FROM_PLAYLIST_MENU_GROUP_ID:
				playTrackAt(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Only records the track and shows progress dialog 3. onPrepareDialog for that id then
			// starts the actual lookup.
			case ADAPTER_TRACK_DETAILS_MENU_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrack = audioItem;
						showDialog(GET_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			case ADAPTER_PLAY_TRACK_MENU_GROUP_ID:
				playTrackAt(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the current track of the playlist the service is playing;
			// for any other row they do nothing.
			case ADAPTER_PAUSE_TRACK_MENU_GROUP_ID:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case ADAPTER_STOP_TRACK_MENU_GROUP_ID:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the current track, rewinding seeks the player to 0 and clears the saved
			// progress. For other rows it only clears the saved progress, which needs the cache
			// service. The list is redrawn only when one of these happened.
			case ADAPTER_REWIND_TRACK_MENU_GROUP_ID:
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean needRefresh = false;
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						needRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Without a bound cache service, deletion is requested through a DELETE intent to the
			// service.
			case ADAPTER_DELETE_FROM_CACHE_MENU_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * From API 23, WRITE_SETTINGS is granted on a system settings screen, not through a runtime
	 * dialog. The result therefore comes back through onActivityResult with request code
	 * REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsAndSet(final int type, final int position) {
		// The pending fields let onActivityResult repeat the request after the settings screen. OK
		// opens the write-settings page for this package, while cancel, back or a tap outside
		// clears the pending request.
		pendingPermissionCode = type;
		pendingTrackIndex = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.calsazo.idreesabkar"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		String rationale = getString(R.string.write_settings_permission_request);
		showPermissionRationale(rationale, listener, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Sets up the list, restores saved fields, reads autoplay from a fresh launch intent, and then
	 * picks a playlist source. If the manager is already loading or expanding, it waits for its
	 * broadcast. An expandable playlist is loaded from the saved file. Any other playlist is built
	 * right away from resource arrays and bound to the adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast31797_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means the app name has not been resolved yet.
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		boolean showInfoOnResume = false;
		// The keys read here must match those written in onSaveInstanceState. A restored
		// pendingTrack means a detail lookup was running and will be started again.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			showInfoOnResume = pendingTrack != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
		}

		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so a recreated screen keeps its saved
		// autoPlayTrack and does not replay the launch request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// While the manager is busy, the result will arrive by broadcast. On a recreated screen
		// the restored expandable and refresh flags are kept, and the refresh animation is resumed
		// only when an expansion is running.
		if (Podcast31797_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Podcast31797_track_types,
								R.array.Podcast31797_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast31797_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Podcast31797_track_types,
							R.array.Podcast31797_track_files);
			if (playlistExpandable) {
				// The maximum age is one day. When a track-info dialog is shown or pending from the
				// restored state, 0 is passed instead.
				long maxAgeMillis = (!showingTrackInfo && !showInfoOnResume ? DateUtils.DAY_IN_MILLIS : 0L);
				needRefreshAction = true;
				// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
				// makes PlaylistManagerReceiver start an expansion.
				loadPlaylist(maxAgeMillis);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays, with
				// the current shuffle mode and repeat OFF, so the list is shown without waiting
				// for the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Podcast31797/podcast_playlist_6";
				expander = expander.withResources(this,
						R.array.Podcast31797_track_files,
						R.array.Podcast31797_track_titles,
						R.array.Podcast31797_track_descriptions,
						R.array.Podcast31797_track_types);
				expander.origin = Playlist.PlaylistOrigin.MANUAL;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "net.calsazo.idreesabkar.Podcast31797_Episode";
				playlist = expander.build();
				refreshAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
	}
	
	/**
	 * Dialog 3 is a cancelable indeterminate progress dialog. Dialog 2 shows track details, and
	 * its view is kept in trackInfoView for onPrepareDialog to fill. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case GET_TRACK_INFO_DIALOG_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							// removeDialog discards the managed dialog instead of only hiding it,
							// so it is not restored after recreation and the next showDialog(3)
							// builds a new one.
							removeDialog(GET_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				break;
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
						null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// OK and cancel both clear showingTrackInfo, so the dialog is not
							// rebuilt after recreation.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is shown as an action when shareVisible is set and removed otherwise. The
	 * refresh item is kept only when needRefreshAction is set, and it is stored so the refresh
	 * animation can expand it. An animation requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		boolean showRefresh = needRefreshAction;
		if (showRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any running detail lookup and drops the service reference, so later callbacks into
	 * this instance find no service.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Menu cases that open another screen only set intent, which is started once at the end.
	 * Repeat items count as handled only with a playlist. The shuffle items leave handled false,
	 * so super.onOptionsItemSelected also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				handled = true;
				break;
			// While the service is active, the text is the listening-to sentence for the
			// now-playing text (skipped when it equals the no-track string), followed by a space
			// and the current uri. Without an active service the playlist's current item is
			// described. If nothing is found, the app-name sentence is used.
			case R.id.share: {
				String fullMessage = "";
				if (audioService != null && audioService.isActive()) {
					String message = audioService.getNowPlayingText();
					if (message != null && message.length() > 0 && !message.equals(getString(R.string.no_track))) {
						fullMessage = getString(R.string.listening_to, message);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null) {
						if (fullMessage.length() > 0) {
							fullMessage += " ";
						}
						fullMessage += currentTrack.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					fullMessage = describeTrack(playlist.getCurrentItem());
				}
				String message;
				if (fullMessage.length() > 0) {
					message = fullMessage;
				} else {
					message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				handled = true;
				break;
			}
			// The list position is saved before expanding, so restoreScrollPosition can reapply it
			// when the new playlist reaches the adapter.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Opens the episode screen for the track the service is playing from this playlist,
			// passing the playlist through the shared slot as onTrackClick does. Without such a
			// track it only shows a toast, and still counts as handled.
			case R.id.goto_current_track: {
				Playlist playlist = this.playlist;
				if (playlist != null && audioService != null) {
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if (isSamePlaylist && currentTrackIndex != -1) {
						Intent episodeIntent = new Intent(this, Podcast31797_Episode.class);
						episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						episodeIntent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast31797_PlaylistManager.setSharedPlaylist(playlist);
						intent = episodeIntent;
					}
				}
				if (intent == null) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		if (intent != null) {
			startActivity(intent);
		}
		handled = handled || super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * Saves the first visible row, the player state and the current index each time the screen
	 * goes to the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. For artist, album, year, stream status and
	 * description, the heading, the divider line and the text are shown or hidden together, so an
	 * empty field leaves no empty section. Dialog 3 starts the detail lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A null or empty title shows the track_has_no_title string instead.
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
						? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabelView != null) {
						artistLabelView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabelView != null) {
						artistLabelView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabelView != null) {
						albumLabelView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabelView != null) {
						albumLabelView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabelView != null) {
						yearLabelView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabelView != null) {
						yearLabelView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View detailsLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View detailsLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView detailsView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (detailsLabelView != null) {
						detailsLabelView.setVisibility(View.VISIBLE);
					}
					if (detailsLineView != null) {
						detailsLineView.setVisibility(View.VISIBLE);
					}
					if (detailsView != null) {
						detailsView.setText(trackInfoShoutcast);
						detailsView.setVisibility(View.VISIBLE);
					}
				} else {
					if (detailsLabelView != null) {
						detailsLabelView.setVisibility(View.GONE);
					}
					if (detailsLineView != null) {
						detailsLineView.setVisibility(View.GONE);
					}
					if (detailsView != null) {
						detailsView.setVisibility(View.GONE);
					}
				}
				View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionLabelView != null) {
						descriptionLabelView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting delays the scroll until after the new text has been laid
							// out. ScrollView.scrollTo clamps to the content height, so scrolling
							// earlier could end at the top.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionLabelView != null) {
						descriptionLabelView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GET_TRACK_INFO_DIALOG_ID) {
			// Live streams get a status-page fetch unless this uri is the one that last failed, in
			// which case an empty result is shown at once. Other tracks are read as an asset file
			// descriptor or as a stream uri. With no pending track, the progress dialog is simply
			// removed.
			final AudioItem audioItem = pendingTrack;
			if (audioItem != null) {
				if (audioItem.source.isLive()) {
					if (hasNewHtml(audioItem.uri)) {
						pendingTrack = audioItem;
						HtmlFetchTask.LookupCallback callback = new HtmlFetchTask.LookupCallback() {
							@Override
							public void onResult(LoadResult result) {
								// A null result records the uri in lastHtml, so the next details
								// request for the same stream skips the fetch.
								if (result == null) {
									lastHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, result);
							}
						};
						HtmlFetchTask task = new HtmlFetchTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, LoadResult.empty());
					return;
				}
				pendingTrack = audioItem;
				// The callback clears the task state, then posts all dialog work to uiHandler so
				// it runs on the main thread. Missing details give empty artist, album and year,
				// the stream-status field is always empty here, and the description comes from the
				// playlist item.
				InfoCallback callback = new InfoCallback() {
					@Override
					public void onTrackInfo(final TrackDetails details) {
						trackInfoTask = null;
						pendingTrack = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GET_TRACK_INFO_DIALOG_ID);
									trackInfoTitle = audioItem.title;
									trackInfoArtist = details != null ? details.artist : "";
									trackInfoAlbum = details != null ? details.album : "";
									trackInfoYear = details != null ? details.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				// Example: folder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; a null or
				// empty folder opens the uri as given. If the asset cannot be opened, the dialog
				// shows the title and description only.
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String uri = audioItem.uri;
						String folder = playlist.folder;
						String assetPath = uri;
						if (folder != null && !"".equals(folder)) {
							assetPath = folder + "/" + uri;
						}
						AssetFileDescriptor fd = getAssets().openFd(assetPath);
						task.execute(new AssetFileDescriptor[]{fd});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(audioItem, LoadResult.empty());
								}
							});
						}
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{audioItem.uri});
				return;
			}
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GET_TRACK_INFO_DIALOG_ID);
					}
				});
			}
		}
	}

	/**
	 * The go-to-current item is visible only under the same test the menu action uses: the service
	 * plays this playlist and its current index is not -1. The service connection and the playlist
	 * receiver call supportInvalidateOptionsMenu so this test runs again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			Playlist playlist = this.playlist;
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = this.playlist.getCurrentIndex();
				if (isSamePlaylist && currentTrackIndex != -1) {
					visible = true;
				}
			}
			gotoItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Brings cache records in line with the disk and with playback for each track of this
	 * playlist. A record marked downloaded whose file is missing, or whose storage is unavailable,
	 * loses its downloaded flag. A DOWNLOADED status is confirmed or reset to NONE. Queued
	 * downloads are restarted when allowed. Stale PLAYING or STREAMING marks become STOPPED, and
	 * the current track gets the service's live state. The result tells whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// Read once, as onStop and onDestroy clear them on the main thread while this runs.
			Playlist playlist = Podcast31797.this.playlist;
			AudioService audioService = Podcast31797.this.audioService;
			AudioCacheService audioCacheService = Podcast31797.this.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean canUseCache = StorageUtils.isStorageAvailable();
				boolean canDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// When this playlist is not playing, an empty item stands in for the current
					// track. isCurrentItem is only acted on together with playlistIsPlaying.
					AudioItem currentTrack = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					// isCancelled is checked on each item, so cancel(true) from onStop or from a
					// new sync stops the loop early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentTrack);
							if (audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// Example: a record with downloaded true whose file was removed
								// from disk gets markComplete(uri, false), and changed becomes
								// true, so the list is redrawn after the pass.
								if (cacheItem.downloaded) {
									if (!canUseCache || !isCachedFileOnDisk(audioCacheService, cacheItem.fileName)) {
										audioCacheService.markComplete(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (!canUseCache || !isCachedFileOnDisk(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									} else {
										audioCacheService.markComplete(uri, true);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// A queued download is restarted only when downloads are allowed
								// and the track is remote and not live.
								if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && !audioItem.source.isLive()) {
										audioCacheService.download(audioItem.uri, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									if (!playlistIsPlaying || !isCurrentItem) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged in any other
							// state.
							if (playlistIsPlaying && isCurrentItem) {
								CacheItem.CacheStatus status = null;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									} else {
										status = CacheItem.CacheStatus.PLAYING;
									}
								} else if (audioService.isPaused()) {
									status = CacheItem.CacheStatus.PAUSED;
								}
								if (status != null) {
									audioCacheService.setStatus(uri, status);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the disk checks run; playback statuses
					// are left as they are.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean itemGone = false;
									if (canUseCache) {
										if (!isCachedFileOnDisk(audioCacheService, cacheItem.fileName)) {
											itemGone = true;
										}
									} else {
										itemGone = true;
									}
									if (itemGone) {
										audioCacheService.markComplete(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean itemGone = false;
									if (canUseCache) {
										if (!isCachedFileOnDisk(audioCacheService, cacheItem.fileName)) {
											itemGone = true;
										}
									} else {
										itemGone = true;
									}
									if (itemGone) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									} else {
										audioCacheService.markComplete(uri, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}
			return changed;
		}
		
		@Override
		protected void onCancelled() {
		}

		/**
		 * The list is redrawn only for a pass that was not cancelled and reported a change.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Request codes 1 to 3 are the set-as codes passed in setRingtoneWithPermission. On a grant,
	 * the stored track gets the matching sound type. The pending fields are cleared in every case,
	 * including denial and unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are checked when the screen comes back. If the manager last
	 * expanded the playlist, it is expanded again; if it last saved it, the file is loaded when it
	 * is at most a day old. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Podcast31797_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the screen is being recreated for a configuration change; onPause resets the
		// flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back. The description's scroll offset is read from the live
	 * dialog view only while the info dialog is showing; otherwise the stored offset is not
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putInt("AutoPlayTrack", autoPlayTrack);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to AudioService with a START intent carrying player type 2. The cache service is both
	 * started and bound, so it keeps running after onStop unbinds it. Each receiver is registered
	 * only when its field is null, and onStop unregisters it and clears the field, so every start
	 * gives at most one registration per receiver.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			// serviceBinding is set before bindService, so another onStart or playTrackAt does not
			// bind again before onServiceConnected arrives.
			serviceBinding = true;
			Intent startIntent = new Intent("net.calsazo.idreesabkar.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent startIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast31797_cache.dat");
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED");
			intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED");
			intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.calsazo.idreesabkar.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.calsazo.idreesabkar.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.calsazo.idreesabkar.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.calsazo.idreesabkar.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.calsazo.idreesabkar.Podcast31797.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.calsazo.idreesabkar.Podcast31797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.calsazo.idreesabkar.Podcast31797.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.calsazo.idreesabkar.Podcast31797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.calsazo.idreesabkar.Podcast31797.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}
	
	/**
	 * The playlist is saved only when the manager is not already saving or expanding it. The sync
	 * task is cancelled before the service fields are cleared, because it reads them. The cache is
	 * detached from the adapter and saved if it changed, then the services are unbound and the
	 * receivers are removed.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast31797_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped here and looked up again the next time they are used.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int backColor) {
		// -1 means no swatch color; the stored toolbar color is then left as it was.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds "podcast_event" from the activity type.
	 */
	private static String analyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31797_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return activityHelper.checkReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Moves the playlist's cursor, then starts the service only when the adapter has an item at
	 * the index and the service is bound. The play intent carries the index and, when the cache
	 * service knows one, the saved progress as SEEK_TO; a progress of 0 is sent too. If the
	 * connection is not established yet, the service is bound with the same intent.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
		AudioItem currentItem = null;
		if (adapter != null) {
			currentItem = adapter.getItem(index);
		}
		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			playIntent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(currentItem.uri);
				if (progress >= 0) {
					playIntent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", progress);
				}
			}
			startService(playIntent);

			// Cleared so the next status text looks up the title view again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The shared playlist gets a template built from the base path and current modes, while the
	 * manager receives only the resource array ids. The manager expands the playlist, saves it to
	 * the JSON file (SAVE_AFTER_EXPANDING), and reports PLAYLIST_EXPANDED or an error. Either
	 * reply stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("net.calsazo.idreesabkar.Podcast31797.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast31797_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Podcast31797/podcast_playlist_6";
		expander.origin = Playlist.PlaylistOrigin.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "net.calsazo.idreesabkar.Podcast31797_Episode";
		Podcast31797_PlaylistManager.setSharedPlaylist(expander.build());
		expandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31797_track_files);
		expandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31797_track_titles);
		expandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31797_track_descriptions);
		expandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31797_track_types);
		expandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", "Podcast31797_playlist.json");
		expandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * maxAgeMillis is the maximum age in milliseconds of the saved playlist file.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("net.calsazo.idreesabkar.Podcast31797.PlaylistManager.action.LOAD", null,
						this, Podcast31797_PlaylistManager.class);
		loadIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", "Podcast31797_playlist.json");
		loadIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		// The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
		// PlaylistManagerReceiver, not as a return value.
		startService(loadIntent);
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent("net.calsazo.idreesabkar.Podcast31797.PlaylistManager.action.SAVE", null,
						this, Podcast31797_PlaylistManager.class);
		saveIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", "Podcast31797_playlist.json");
		// The save intent carries only the file name, so the playlist travels through the
		// manager's shared slot, which must be set before the service starts.
		Podcast31797_PlaylistManager.setSharedPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Creates the adapter the first time and afterwards only swaps in the playlist, and the cache
	 * when one is bound. Pending autoplay runs only when the playlist and the service both exist,
	 * and only if the service is stopped or paused on another playlist. Example: with
	 * autoPlayTrack 2 and the service paused on this same playlist, nothing plays and
	 * autoPlayTrack is still reset to -1.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			int rowLayout = R.layout.podcast_list_row_podcast31797;
			RowActionListener adapter = new RowActionListener(this, this, this, playlist, audioCacheService, rowLayout);
			recyclerView.setAdapter(adapter);
		} else {
			RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			} else {
				// With no autoplay request, it returns before clearing autoPlayFirst.
				return;
			}
			autoPlayFirst = false;
		}
	}
	
	/**
	 * The mode comes from the playlist first, then from the service, and is SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private void restoreScrollPosition() {
		// getPreferences is private to this activity, so "listIndex" does not clash with other
		// screens; with nothing stored it scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Only a completely visible row counts. When there is none, as in an empty list, row 0
			// is stored.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						// The player state and current index are stored only when there is a
						// playlist; the scroll row is stored in every case.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// true unless the uri is the one whose stream status page last failed
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(lastHtml);
	}

	private boolean isCachedFileOnDisk(AudioCacheService audioCacheService, String fileName) {
		// A null or empty file name counts as not on disk, as does a path the cache service
		// resolves to a missing file.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	// Brings the given playlist in line with what the audio service is playing, then hands it to the service.
	private void synchronizePlaylist(Playlist newPlaylist) {
		// If the service's playlist neither matches this playlist nor is the same playlist as
		// newPlaylist, the method returns without touching the service. Otherwise the service's
		// current track is located in newPlaylist, the service's player state is copied, and
		// newPlaylist becomes the service's playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index is -1 or no longer points at the track the service
					// holds, that track is looked up in newPlaylist, first as an item and then by
					// uri. Example: service index -1 and its current item at position 4 of the new
					// list gives index 4.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in newPlaylist leaves its cursor as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Before API 23, the manifest grant is enough to write settings, so only newer systems are
	 * asked.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * Without a menu item yet, the request is stored in progressPending so onCreateOptionsMenu can
	 * start the animation later.
	 */
	private void startRefreshAnimation() {
		boolean pending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		progressPending = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	// Intent receivers
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.calsazo.idreesabkar.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.calsazo.idreesabkar.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// playlistIsPlaying is computed before the field is replaced, so it refers to the old
			// playlist: true when the service has no playlist or has the old one. The loaded
			// playlist keeps the current shuffle mode with repeat OFF. It is synchronized with the
			// service, shown, saved back, and handed to the service if the old one was playing.
			if ("net.calsazo.idreesabkar.Podcast31797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistIsPlaying =
						audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist sharedPlaylist = Podcast31797_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					synchronizePlaylist(playlist);
					refreshAdapter();
					savePlaylist();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("net.calsazo.idreesabkar.Podcast31797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager could not load a playlist, a fresh expansion is started.
				expandPlaylist();
			} else if ("net.calsazo.idreesabkar.Podcast31797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsPlaying =
						audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist sharedPlaylist = Podcast31797_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					synchronizePlaylist(playlist);
					refreshAdapter();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if (!"net.calsazo.idreesabkar.Podcast31797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.calsazo.idreesabkar.Podcast31797.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING ends the refresh animation; other error statuses leave the
				// screen as it is.
				String statusName = intent.getStringExtra("net.calsazo.idreesabkar.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every service broadcast is ignored unless the service plays this playlist, so
			// another screen's playback does not redraw this list.
			boolean playlistIsPlaying = isPlayingThisPlaylist();
			if (!playlistIsPlaying) {
				return;
			}
			if ("net.calsazo.idreesabkar.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("net.calsazo.idreesabkar.extra.STATE");
				intent.getIntExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra drives the seek bar and the elapsed-time label; both are
					// updated only when the seek bar view is present.
					int position = intent.getIntExtra("net.calsazo.idreesabkar.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					showCurrentTime(FormatUtils.formatMillis(position));
				}
			} else if (!"net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
					&& !"net.calsazo.idreesabkar.broadcast.TRACK_CHANGED".equals(action)
					&& "net.calsazo.idreesabkar.broadcast.ERROR".equals(action)) {
				String statusMessage = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
				if (statusMessage != null) {
					showStatusText(statusMessage);
				}
			}
		}
	}
	
	private void showStatusText(String statusText) {
		// Stored so onSaveInstanceState can keep the text; the view is looked up lazily and the
		// text is still stored when the view is missing.
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void showCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// STATUS_CHANGE only redraws the rows. DELETED shows a toast only for a uri in this
			// playlist. LOADED for either cache file restarts the sync pass. ERROR shows the
			// message when it is not empty.
			if ("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOf(uri);
				}
			} else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					boolean isInPlaylist = playlist != null && playlist.indexOf(uri) != -1;
					if (isInPlaylist) {
						Toast.makeText(Podcast31797.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
				if (fileName != null) {
					// The shared file and this screen's own file are both accepted, because the
					// connection merges the second into the first and either load can report here.
					boolean cacheListLoaded = fileName.equals("audio_cache.dat")
							|| fileName.equals("Podcast31797_cache.dat");
					if (cacheListLoaded) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (!"net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED".equals(action)
					&& "net.calsazo.idreesabkar.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast31797.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * A missing TelephonyManager is treated as telephony present. PHONE_TYPE_NONE marks a device
	 * with no phone radio, on which only the ringtone type is refused.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage is mounted, the index is valid, the track is not a live
	 * stream, and a ringtone needs telephony. Each failure shows a toast naming the sound type.
	 * The item, the playlist folder and the type then go to SetRingtoneService, which reports back
	 * through broadcasts.
	 */
	private void setRingtone(int index, int type) {
		boolean mounted = isExternalStorageMounted();
		if (!mounted) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.source.isLive()) {
					String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
					Toast.makeText(Podcast31797.this, message, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Podcast31797.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent setIntent = new Intent(this, SetRingtoneService.class);
				setIntent.putExtra("net.calsazo.idreesabkar.SetRingtoneService.AUDIO_ITEM", item);
				setIntent.putExtra("net.calsazo.idreesabkar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setIntent.putExtra("net.calsazo.idreesabkar.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Builds "Title (Artist, Album, date) uri" and wraps it in the listening_to string. Example:
	 * title "Ep 1", artist "Host", no album, no date and uri "u" give "Ep 1 (Host) u". Without a
	 * title only the uri is used, or an empty string. Dates are parsed with DateParser and shown
	 * as an abbreviated date.
	 */
	private String describeTrack(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.date;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveYear) {
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.uri;
				result = title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					result = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}
	
	/**
	 * The task state is cleared at once, and the dialog work is posted to the main thread. A real
	 * result appends its description after a blank line to the title and fills the status section
	 * with online state, listener counts, peak, maximum and bitrate, one per line. A null or empty
	 * result shows only the title. Artist, album and year are always emptied here.
	 */
	private void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
		trackInfoTask = null;
		pendingTrack = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG_ID);
					String shoutcast;
					// LoadResult.empty() is compared by reference, so only that shared empty value
					// counts as no result.
					if (result != null && result != LoadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = audioItem.title;
						if (result.getDescription().length() > 0) {
							trackInfoTitle += lineSeparator + lineSeparator + result.getDescription();
						}
						boolean isOnline = result.online != 0;
						shoutcast = getString(isOnline
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSeparator
								+ getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator
								+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator
								+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					} else {
						trackInfoTitle = audioItem.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Each tick shows or hides the elapsed-time view, so it blinks. blinkOn flips only when the
	 * view exists.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Shows the service position on the seek bar and the time label. It posts itself again every
	 * 1000 ms while the service is playing and stops rescheduling once playback ends; a position
	 * of -1 shows "0:00".
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						showCurrentTime(FormatUtils.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						showCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast31797.this.positionUpdater, 1000L);
					}
				}
			}
		}
	};
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service object, which is read directly, so calls
			// below go straight to the service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// If the service already holds this same playlist with tracks, the screen adopts the
			// service's instance so both share the cursor and state. If the service has no
			// playlist or an empty one, it gets this one. A different, non-empty service playlist
			// is left alone. Then the sync pass restarts and pending autoplay runs.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			// Called on every connection so onPrepareOptionsMenu can show or hide the
			// go-to-current item.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is pointed at the shared cache file, and this screen's own cache file is
			// merged into it and deleted. The adapter then gets the cache, and the sync pass
			// restarts against the new records.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Podcast31797_cache.dat");
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheSnapshot = null;
			RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	/**
	 * OK and Cancel use the same listener, which tells them apart by BUTTON_POSITIVE. Back or a
	 * tap outside the dialog goes to cancelListener instead.
	 */
	private void showPermissionRationale(String rationale,
										   DialogInterface.OnClickListener listener,
										   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
}
