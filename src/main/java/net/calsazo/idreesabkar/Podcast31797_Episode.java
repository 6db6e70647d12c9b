/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, AudioService and AudioCacheService. onStart loads the track, binds
 * both services and registers three local broadcast receivers. onStop saves the cache, unbinds,
 * unregisters and drops the cached seekBar and statusText views. loadTrack fills the header views,
 * then matches the seek bar, status text and menu items to the service state. playTrack picks
 * between playing a local, asset or cached file, streaming, or starting a download. The receivers
 * act only on broadcasts about the displayed track's URI; the service fields stay null until their
 * connection callbacks run, so most methods check them first.
 */
package net.calsazo.idreesabkar;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Every per-track lookup here (getCurrentUri, the menus, the receivers) goes through the pair
 * playlist and trackIndex, so both must be set together before those methods can match anything.
 */
public class Podcast31797_Episode extends AndromoActivity {

	/**
	 * Shared by all instances; used only by isParentReachable to decide whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * When false, onPrepareOptionsMenu hides the download, cancel and delete items, and the
	 * context menu leaves out its two download entries.
	 */
	private static boolean downloadEnabled;

	/**
	 * -1 means not yet resolved; onCreate looks the id up once by the podcast's class name.
	 */
	int activityId = -1;
	/**
	 * -1 means no track is shown. loadTrack changes it only after the playlist returns an item for
	 * the new index, and it is saved under "Track" so a recreated activity reopens the same
	 * episode.
	 */
	private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences in every onStart. The play button
     * and the context "play" entry use it, while the context "stream" entry always passes STREAM.
     */
    private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Either the shared playlist from Podcast31797_PlaylistManager or the service's own playlist,
	 * adopted when that one is the same or belongs to this screen.
	 */
	private Playlist playlist;
	/**
	 * Posts the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so every visibility update
     * checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Lazily filled from findViewById. onStop clears seekBar and statusText so the next start
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;

	/**
	 * Set only in onServiceConnected; null before the bind completes, after a disconnect and after
	 * onStop.
	 */
	private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * The "requested" flags are set before bindService returns a connection, so a second onStart
     * does not bind again while a bind is pending; onStop unbinds when either flag is set.
     */
    private boolean audioServiceConnected;
    private boolean audioBindRequested;
    private boolean cacheBound;
    private boolean cacheBindRequested;

	/**
	 * Default tint for the controls, replaced by applyControlColor when a toolbar theme or swatch
	 * color is found.
	 */
	private int tintColor = 0xdfffffff;

	/**
	 * The visibility the next blink tick applies; each tick flips it.
	 */
	private boolean statusBlinkVisible;
	
    /**
     * Cached control views; setPlayPauseVisibility keeps exactly one of the two buttons visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Last header color from the toolbar swatch, used as background for the controls and the
     * episode header.
     */
    private int toolbarColor;

	/**
	 * Single instances so setPlayPauseVisibility can swap which listener the buttons container
	 * uses without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * On connect, decides which playlist the service keeps: this screen's, the service's own, or
	 * whichever one is not busy.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// The binder holds the service through serviceRef; if get() returns null, the
			// connection is ignored and audioServiceConnected stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioServiceConnected = true;
			// Refreshes the seek bar as soon as the service is usable, before the playlist is
			// reconciled.
			updateSeekBar();
			
			// With a playlist loaded, an empty service takes this playlist, a same playlist
			// replaces ours with the service's copy, and a different one is replaced only when it
			// is not preparing, playing or paused.
			if (playlist != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					// audio service doesn't have a playlist, so allow the current one to be used
					audioService.setPlaylist(playlist);
					// Player type 2 is the value every PLAY and START intent here carries, and the
					// value the STATE_CHANGED receiver and the playlist adoption below check for.
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(p)) {
					// same playlist: copy latest tracks
					playlist = p;
				}
				else {
					// audio service is playing a different playlist, preserve it
					if (p.playerState != AudioService.PlayerState.Preparing
							&& p.playerState != AudioService.PlayerState.Playing
							&& p.playerState != AudioService.PlayerState.Paused) {
						// the other playlist isn't busy, so take over
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// The goto-current-track item depends on whether the service now holds the same
				// playlist, so the menu is prepared again.
				supportInvalidateOptionsMenu();

				// if this episode is paused then stop it blinking
				if (audioService != null 
						&& playlist.getCurrentIndex() == trackIndex 
						&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {

					// Stops the blink only when the playlist's current item is the very item the
					// service holds, so a paused episode keeps its time text steady.
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isSameAs(audioService.getCurrentItem())) {
							stopStatusBlink();
						}
					}
				}

			}
			else {
				// we don't have a playlist - adopt the service's podcast playlist if it belongs to this activity
				Playlist p = audioService.getPlaylist();
				// Only a non-empty service playlist of player type 2 is a candidate; it is taken
				// when its activityClassName equals this class name or this class name contains
				// its activityTag.
				if (p != null && p.size() > 0 && audioService.playerType == 2) {
					String name = Podcast31797_Episode.this.getClass().getName();
					if (name.equals(p.activityClassName) || name.contains(p.activityTag)) {
						playlist = p;
						// Opens the screen on the track the service is at, so an activity started
						// without a playlist still shows the episode being played.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioBindRequested is left set, so onStart will not bind again until onStop has
			// unbound and cleared it.
			audioServiceConnected = false;
			audioService = null;
		}
	};
	
    private ServiceConnection cacheConnection = new ServiceConnection() {
        
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// cacheBound becomes true even when serviceRef yields null; the body below then does
			// nothing and the cache stays unusable until the next bind.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			if (cacheService != null) {
                // Selects the shared cache file and then calls mergeAndDelete with this podcast's
                // own file name; onStart repeats the same two calls when the service is already
                // bound.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast31797_cache.dat");
				if (playlist != null) {
					// trackIndex is -1 before any track loads; the null check below covers that
					// case.
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
						
						// if the audio service is playing an audio file then don't trample over its progress bar
						boolean overwriteProgress = true;
						// With no audio service bound, overwriteProgress stays true and the saved
						// cache position is shown.
						if (audioService != null) {
							Playlist p = audioService.getPlaylist();
							// When the service is on this playlist and this track, its live
							// position belongs on the seek bar and the saved one would only move
							// it backwards.
							if (playlist.isSamePlaylist(p) && audioService.currentTrackIndex == trackIndex) {
								// same playlist and same track - don't overwrite
								overwriteProgress = false;
							}
						}
						
						if (overwriteProgress) {
                            // Shows the saved position for the track, or 0:00 when the saved value
                            // is zero or less.
                            restoreCachedProgress(audioItem.uri);
						}
					}
					// The download, cancel and delete items need the cache service, so their
					// visibility is fixed once it arrives.
					updateCacheMenuItems();

				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheBindRequested is left set, so onStart does not bind again until onStop unbinds.
			cacheBound = false;
			cacheService = null;
		}
		
	};
	
	private LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Each tick shows or hides the current-time text. The flag starts false, so the first tick
	 * hides the text and flips the flag, and the second tick shows it again.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});
    
	/**
	 * Moves the seek bar once a second while the service plays this playlist's track at
	 * trackIndex; for any other track the bar is left alone but the loop keeps running while
	 * something plays.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null 
					&& Podcast31797_Episode.this.audioService != null
					&& (Podcast31797_Episode.this.audioService.isPlaying() || Podcast31797_Episode.this.audioService.isPaused())) {
				
				boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(Podcast31797_Episode.this.audioService.getPlaylist());
				boolean trackPlaying = playlistPlaying && Podcast31797_Episode.this.audioService.currentTrackIndex == trackIndex;
				if (trackPlaying) {
					int currentPosition = Podcast31797_Episode.this.audioService.getCurrentPosition();
					// A position of zero or less shows 0:00 instead of a formatted value.
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(FormatUtils.formatMillis(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (Podcast31797_Episode.this.audioService.isPlaying()) {
					// Reposts only while playing, so a pause ends the loop after one last update;
					// once onStop nulls seekBar, the next tick fails the first check and the loop
					// stops.
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

    /**
     * Starts the displayed track in the mode taken from preferences.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Podcast31797_Episode.this.playTrack(Podcast31797_Episode.this.playMode);
            Podcast31797_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on this track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
    
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31797_activity_title);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
    	// Delegates to the shared static helper with the "material" argument.
    	return activityHelper.checkReachable(this, "material");
    }
	
	/**
	 * Sets up the controls, buttons and context menus; loading the track and binding services are
	 * left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast31797_activity_title);

		// The stub is replaced by the episode controls layout; with setInflatedId(View.NO_ID) the
		// inflated view keeps the id from its own layout.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                // nothing was inflated, hide the stub
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached by setPlayPauseVisibility. Registering them and the
        // buttons container for context menus lets a long press open onCreateContextMenu.
        if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

		// Looked up only once, because activityId keeps its value for the life of the instance.
		if (activityId == -1) {
			activityId = AppUtils.getActivityId(this, "net.calsazo.idreesabkar.Podcast31797");
		}

		// The restored trackIndex is kept even when no playlist is loaded yet; onStart then loads
		// it once the shared playlist is set.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		
		// Takes the index from the launch intent; loadTrack ignores -1 or an index without an
		// item.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31797_PlaylistManager.getSharedPlaylist();
				loadTrack(newTrackIndex);
			}

		}
        
        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again later.
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

		// Lets the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply color
		applyControlColor(-1);
	}

	// Tint icons and text using the swatch text color, or the provided color if no swatch.
	private void applyControlColor(int titleColor) {

        // -1 means no swatch text color was given. The color then comes from the toolbar theme's
        // background style; if that theme attribute resolves to 0, tintColor keeps its current
        // value.
        if (titleColor == -1) {

            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                // no swatch used, base title color on toolbar background
                int backgroundColor = ThemeUtils.resolveStyle(this, toolbarThemeId);
                titleColor = ThemeUtils.getStyleColor(backgroundColor);
                tintColor = titleColor;
            }

        }
        else {
            // use custom title element color
            tintColor = titleColor;
        }

		// SRC_IN keeps each icon's shape and replaces its pixels with the tint.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		// Time, status, track number and date text all share the same tint as the icons.
		TextView textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the controls stub, seek bar and text views used above.
        setContentView(R.layout.audio_episode_main);
    }

	/**
	 * A reused activity gets new extras here; setIntent makes a later onStart read them, and a
	 * missing TRACK_INDEX leaves the shown track as it was.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist p = Podcast31797_PlaylistManager.getSharedPlaylist();
			if (p != null) {
				playlist = p;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
			}
		}
	}
	
	/**
	 * A headerColor of -1 leaves both backgrounds unchanged; textColor goes to applyControlColor,
	 * where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int headerColor, int textColor) {
    	if (headerColor != -1) {
    		toolbarColor = headerColor;
    		LinearLayout layout = findViewById(R.id.music_controls);
    		if (layout != null) {
    			layout.setBackgroundColor(toolbarColor);
    		}
    		layout = findViewById(R.id.episode_header);
    		if (layout != null) {
    			layout.setBackgroundColor(toolbarColor);
    		}
    	}
    	applyControlColor(textColor);
	}
    
	/**
	 * Shows the episode at newTrackIndex and brings the status, seek bar, menus and buttons in
	 * line with it. A null playlist or a missing item leaves trackIndex and every view unchanged.
	 */
	private void loadTrack(int newTrackIndex) {

		if (playlist == null) {
			return;
		}

		AudioItem audioItem = playlist.getItem(newTrackIndex);
		if (audioItem == null) {
			return;
		}
		trackIndex = newTrackIndex;

		String title = audioItem.title;
		String description = audioItem.description;
		String date = audioItem.date;

        // A parseable date is shown relative to now in minute steps with abbreviated units and
        // month; an unparseable one is shown as the raw string.
        StringBuilder relativeDate = new StringBuilder();
        if (date != null && date.length() > 0) {
            Date d = DateParser.parse(date);
            Date now = new Date();
            if (d != null) {
                relativeDate.append(DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));
            }
            else {
                relativeDate.append(date);
            }
        }

		TextView textView = findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}

	   	String indexAndTotal = null;
		textView = findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {

			// The string gets a 1-based position: trackIndex 0 in a playlist of 12 is formatted
			// with 1 and 12.
			indexAndTotal = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(indexAndTotal);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
		
		textView = findViewById(R.id.date_text);
		// relativeDate is empty when the episode has no date, which hides the date view.
		if (relativeDate != null && relativeDate.length() > 0) {
			if (textView != null) {
				textView.setText(relativeDate.toString());
				textView.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		textView = findViewById(R.id.description_text);
		if (textView != null) {
			// Only a null description gets the placeholder; an empty one is shown as is.
			if (description == null) {
				description = getString(R.string.no_description);
			}
			textView.setText(description);
		}

		// With artistName empty, the check below takes the else branch and hides the artist
		// heading, line and text.
		String artistName = "";
		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = findViewById(R.id.artist_text);
		if (artistName != null && artistName.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artistName);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

        // The download bar is hidden unless this track is downloading, so a bar from the
        // previously shown track does not linger.
        updateCacheStatus(audioItem.uri);
		CacheItem.CacheStatus cacheState = getCacheState(audioItem.uri);
		if (cacheState != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
		}

		// Duration is in seconds and the bar works in milliseconds: 95 seconds gives a max of
		// 95000. When duration is 0 or less, the max and total text keep their earlier values.
		if (audioItem.duration > 0) {
			setTotalTime(FormatUtils.formatSeconds(audioItem.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.duration * 1000);				
			}
		}

        // Shows the saved position once the max is set, so it is not cut to the last track's max.
        // syncPlaybackState below may replace it with the live position when the service is on
        // this track.
        restoreCachedProgress(audioItem.uri);
		
		// Menu items first, then syncPlaybackState, which may call updateSeekBar and replace the
		// saved position with the service's live one.
		updateGotoTrackItem();
		updateCacheMenuItems();

		syncPlaybackState();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, activityId)).append(")");
	}

	/**
	 * True when the service holds the same playlist and its current index is trackIndex; it does
	 * not check whether anything is playing, so a paused or stopped service also counts.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
    /**
     * Starts the displayed track. Local and asset items always play; remote items play the cached
     * file, stream when playerType is STREAM, or otherwise start a download. Live items and a
     * missing cache service stop here.
     */
    private void playTrack(PlayerType playerType) {

		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// Giving the service this playlist first makes the TRACK_INDEX extra refer to it; with no
		// service bound yet, the start intent is sent without this step.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {

			// Local and asset items never use the cache or network; the current seek bar position
			// goes along as SEEK_TO.
			if (audioItem.isLocal() || audioItem.isAsset()) {
				// No streaming or downloading, only play cached audio

				Intent startIntent = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
				startIntent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
				// The seek bar value in milliseconds, also saved as the track's cached progress so
				// it survives if playback fails.
				int seekPosition = getSeekPosition();
				startIntent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", seekPosition);
                if (cacheService != null) {
                    cacheService.setProgress(audioItem.uri, seekPosition);
                }
                // The status is set right away, before the service reports any state change.
                setStatusText(CacheItem.CacheStatus.PLAYING);

				// Starts the service and binds it if not yet connected, so the state broadcasts
				// and seek bar updates follow.
				startAndBindAudio(startIntent);
				return;
			}
			else if (audioItem.source.isLive()) {
				// Stream-only items are not handled here
				return;
			}
			else if (audioItem.isRemote()) {

				// Every remote path needs the cache service to check for a cached copy; without it
				// a toast is shown and nothing is played.
				if (cacheService != null) {
					
                    // A cached copy always wins, even when playerType asks for streaming.
                    if (cacheService.hasCachedFile(audioItem.uri)) {

						// Cached: Play cached
						Intent startIntent = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						startIntent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackIndex);
						startIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						startIntent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", seekPosition);
						cacheService.setProgress(audioItem.uri, seekPosition);
                        // If the service is already streaming this same URI, the status stays
                        // STREAMING instead of switching to PLAYING.
                        boolean streamingCurrent = (audioService != null && audioService.getCurrentItem() != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isStreaming());
                        setStatusText(streamingCurrent ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

						startAndBindAudio(startIntent);
						return;
					}
					else if (playerType == PlayerType.STREAM) {
						// Not cached: stream it
						Intent startIntent = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						startIntent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackIndex);
						startIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						startIntent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", seekPosition);
                        cacheService.setProgress(audioItem.uri, seekPosition);
                        // If the service is already playing this URI from a cached file, the
                        // status shows PLAYING rather than STREAMING.
                        boolean playingCurrent = (audioService != null && audioService.getCurrentItem() != null && isNowPlaying(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile());
                        setStatusText(playingCurrent ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

						startAndBindAudio(startIntent);
						return;
					}
					else {
						// Not cached but we're allowed to cache as well as stream -- go ahead and download
                        if (canDownload(audioItem.uri)) {
							// Reached only in a mode other than STREAM with no cached copy, and
							// only when canDownload is true; the saved progress is stored before
							// the download starts.
							String currentURL = audioItem.uri;
							if (currentURL != null && currentURL.length() > 0) {
								if (StorageUtils.isExternalStorageAvailable()) {
                                    cacheService.setProgress(audioItem.uri, getSeekPosition());
                                    // A false return means the download did not start, and the
                                    // user gets a toast.
                                    boolean downloading = cacheService.download(currentURL, true);
                                    if (!downloading ) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
							// Returns whether or not the download started; when canDownload is
							// false (queued, downloading, downloaded or playing) nothing happens
							// at all.
							return;

						}

					}

				}
				else {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}

		}
	}
	
	/**
	 * Checks only that the service holds the same playlist, not which track or whether it plays.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Sends PAUSE only when the service is on this exact track; the cache status is set to PAUSED
	 * first so the status text and menus see it before the service reports.
	 */
	private void pausePlayback() {
		boolean pause = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
		if (pause) {
			if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			}
			Intent pauseIntent = new Intent("net.calsazo.idreesabkar.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * startService runs first so the service keeps running when unbound; binding happens only when
	 * not yet connected, otherwise the seek bar is refreshed from the live service.
	 */
	private void startAndBindAudio(Intent startIntent) {
		startService(startIntent);
		if (!audioServiceConnected) {
			// connect to service
			audioBindRequested = true;
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}

	}

	/**
	 * Compares with the playlist's own current index, which the audio service may update when it
	 * shares the playlist.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

    /**
     * Returns "" when no item is shown; the receivers require a non-empty URI, so they then match
     * nothing.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * False without a cache service; QUEUED does not count.
     */
    private boolean isDownloading(String from) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(from);
        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Used for the cancel entries, which are shown both before and during a download.
     */
    private boolean isQueuedOrDownloading(String from) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(from);
        return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }

	/**
	 * False without a cache service or when the file is queued, downloading, downloaded or
	 * playing; for example, NONE or PAUSED allow a download.
	 */
	private boolean canDownload(String from) {
		if (cacheService == null) {
			return false;
		}
        CacheItem.CacheStatus status = cacheService.getStatus(from);
        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
	}

    /**
     * True only when uri is non-empty and equals the URI of the track this screen shows, not the
     * service's track.
     */
    private boolean isNowPlaying(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Gives NONE while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheState(String uri) {
        if (cacheService != null) {
            return cacheService.getStatus(uri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Saved progress of zero or less resets the seek bar to 0:00.
     */
    private void restoreCachedProgress(String uri) {
        // Without a cache service nothing changes; a positive value with no seek bar leaves both
        // the bar and the time text unchanged.
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatMillis(progress));
            } else if (progress <= 0) {
                resetProgress();
            }
        }
    }

    /**
     * Shows free text, such as buffering or error messages, where setStatusText shows a
     * CacheStatus.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the previous text stays.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            setStatusText(cacheService.getStatus(uri));
        }
    }

    /**
     * Looks the bar up lazily, because a view may not exist in every layout.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // data is saved in onSaveInstanceState
    }

	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		// Restored in onCreate and loaded in onStart once the playlist is known.
		saveState.putInt("Track", trackIndex);
    }

	/**
	 * Closes the screen; the super call then runs the platform's usual back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	@Override 
	public void onPause() {
		super.onPause();
	}

	@Override 
	public void onResume() {
		super.onResume();
	}

	/**
	 * Loads the track, reads the play mode, binds both services once, registers the receivers and
	 * refreshes the seek bar; onStop undoes each step.
	 */
	@Override
	public void onStart() {

		super.onStart();

		// Only the shared playlist is tried here; a null result leaves loading to
		// onServiceConnected, which may adopt the service's playlist.
		if (playlist == null) {
            playlist = Podcast31797_PlaylistManager.getSharedPlaylist();
        }
		if (playlist != null) {
			// A restored or already loaded trackIndex takes priority over the intent's
			// TRACK_INDEX.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						loadTrack(newTrackIndex);
					}
				}
			}		
		}

        // Read on every start so a change made in PodcastPreferences applies when the user
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Unlike the cache service below, the audio service is only bound here, not started;
		// BIND_AUTO_CREATE creates it, and play actions start it.
		if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
			Intent startIntent = new Intent("net.calsazo.idreesabkar.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			startIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, with BIND_IMPORTANT raising its priority
		// while this screen is bound.
		if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE
					| Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast31797_cache.dat");
		}
		
		// Each receiver is null after onStop, so it is created and registered again on every
		// start.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"net.calsazo.idreesabkar.broadcast.STATE_CHANGED");
			audioFilter.addAction("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED");
			audioFilter.addAction("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED");
			audioFilter.addAction("net.calsazo.idreesabkar.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter(
                    "net.calsazo.idreesabkar.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
		}

		// Returns early when the audio service is not yet connected; onServiceConnected then calls
		// it again.
		updateSeekBar();
    }

	/**
	 * Releases everything onStart took.
	 */
	@Override
	public void onStop() {

		super.onStop();

        // ensure cache is saved in case pending changes
        AudioCacheService.saveCacheIfChanged(this, cacheService);

		// Also unbinds when a bind was requested but never connected, so the next onStart can bind
		// again.
		if (audioServiceConnected || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these views ends the progressUpdater loop and makes the next start look them up
        // fresh.
        statusText = null;
        seekBar = null;
    }

	/**
	 * Inflates the menu and keeps the four items that later code shows or hides.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Any item missing from the menu resource stays null and is skipped by the update methods.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			// Set up share button
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * The goto item shows when the service holds this playlist, that playlist has a current index,
	 * and the index differs from the shown one; showing track 2 while the current index is 5 makes
	 * it visible.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(samePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// All three cache items stay hidden unless downloads are enabled, the cache service is
		// bound and a playlist is loaded.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String from = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Cachable means remote and not yet in the cache; local and asset items never show
			// download or cancel.
			boolean isCachable = item != null && item.isRemote() && !cacheService.hasCachedFile(from);
			if (downloadItem != null) {
				downloadItem.setVisible(isCachable && canDownload(from));
			}
			if (cancelDownloadItem != null) {
				// Cancel shows while the file is queued or downloading.
				cancelDownloadItem.setVisible(isCachable && isQueuedOrDownloading(from));
			}
			if (deleteItem != null) {
				// Delete needs only a remote item with a cached file.
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasCachedFile(getCurrentUri()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases that return true handle the item here; share and preferences break out and go to
	 * startActivity with the intent they build.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		Intent intent;
		switch (item.getItemId()) {

        // Jumps to the playlist's current track, or explains with a toast why that is not
        // possible.
        case R.id.goto_current_track:
            if (playlist != null) {
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    loadTrack(currentTrackIndex);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;

        // Without a bound cache service, a DOWNLOAD intent starts it with the URI and AUTOPLAY
        // false, so the download begins once it is up.
        case R.id.download:
            if (cacheService != null) {
                cacheService.download(getCurrentUri(), false);
            } else {
                // Start cache service and ask for download after initializing
                Intent downloadIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentUri());
                downloadIntent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;

        // Needs the bound service; with none, the selection does nothing.
        case R.id.cancel_download:
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentUri());
            }
            return true;

        // As with download, an unbound cache service is started with a DELETE intent carrying the
        // URI.
        case R.id.delete:
            if (cacheService != null) {
                cacheService.deleteCachedFile(getCurrentUri());
            } else {
                // Start cache service and ask for delete after initializing
                Intent deleteIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentUri());
                startService(deleteIntent);
            }
            return true;

        // Stops the service whenever it holds this playlist, whichever track it is on.
        case R.id.stop:
            if (isPlaylistPlaying()) {
                Intent stopIntent = new Intent("net.calsazo.idreesabkar.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(stopIntent);
            }
            return true;

        // Seeks the service to 0 and stores 0 for the playlist's current item, which may not be
        // the shown track; the seek bar is reset only when the shown track is the one playing.
        case R.id.rewind:
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        cacheService.setProgress(audioItem.uri, 0);
                    }
                }
                if (getSeekBar() != null) {
                    if (isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            return true;

        // Builds "name (album, artist, date) uri". For example, "Intro" with album "Season",
        // artist "Crew" and a parseable date gives "Intro (Season, Crew, <short date>) <uri>"; a
        // date that fails to parse is left out, which can leave "Intro ()".
        case R.id.share:

            String subjectHeader = "";
            // Without a playlist the shared text is the screen title; with a playlist but no item
            // at trackIndex it becomes the empty subjectHeader.
            String title = this.getTitle().toString();
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {

                    String name = audioItem.title;
					String albumTitle = audioItem.album;
					String artistName = audioItem.artist;
					String date = audioItem.date;
					// Any one of artist, album or date being non-empty adds the parenthesised
					// part.
					boolean addExtra = false;
					if (artistName != null && artistName.length() > 0) {
						addExtra = true;
					}
					if (albumTitle != null && albumTitle.length() > 0) {
						addExtra = true;
					}
					if (date != null && date.length() > 0) {
						addExtra = true;
					}

					if (addExtra) {
						StringBuilder builder = new StringBuilder().append(name);
						builder.append(" (");
						// The album leads when present and is followed by the artist and date;
						// otherwise the artist leads, and the date alone is used when both are
						// missing.
						if (albumTitle != null && albumTitle.length() > 0) {
							builder.append(albumTitle);
							if (artistName != null && artistName.length() > 0) {
								builder.append(", ").append(artistName);
							}
							if (date != null && date.length() > 0) {
								Date d = DateParser.parse(date);
								if (d != null) {
									builder.append(", ").append(DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						}
						else if (artistName != null && artistName.length() > 0) {
							builder.append(artistName);
							if (date != null && date.length() > 0) {
								Date d = DateParser.parse(date);
								if (d != null) {
									builder.append(", ").append(DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}
						}
						else if (date != null && date.length() > 0) {
							Date d = DateParser.parse(date);
							if (d != null) {
								builder.append(DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
							}
						}

						builder.append(")");
						name = builder.toString();
					}

                    // The episode URI always follows the name, separated by one space.
                    StringBuilder builder = new StringBuilder().append(name);
                    builder.append(" ").append(audioItem.uri);
                    subjectHeader = builder.toString();
                }
                title = subjectHeader;
            }
            intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
	        // The listening_to string is formatted with the built title and sent as plain text.
	        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
			break;
		
		// Opens the preference screen where the default play mode is set.
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		
		default:
			return super.onOptionsItemSelected(item);

		}
        // Only share and preferences reach this point.
        startActivity(intent);
        return true;

	    }
	    
	/**
	 * Builds the long-press menu for the buttons. Every entry needs the cache service and a
	 * playlist; without them only the header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}
        // The header title is set before the checks, so it also appears when no entries follow.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {

            AudioItem audioItem = playlist.getItem(trackIndex);
            // This branch covers a remote episode not yet cached: download, cancel, stream, pause
            // and stop; the else branch covers cached, local or asset episodes.
            if (audioItem != null && audioItem.isRemote() && !cacheService.hasCachedFile(getCurrentUri())) {

                // Haven't downloaded file yet
                if (downloadEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                // Cancel shows both for a queued and for an active download.
                if (isQueuedOrDownloading(getCurrentUri())) {
                    // If this track is queued (not yet) or downloading (currently) allow cancel
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus status = getCacheState(getCurrentUri());
                // Stream shows only when the file is not already streaming, downloading,
                // downloaded, playing or paused; NONE or QUEUED leave it available.
                boolean canStream = status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED;
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // With no audio service, isPlayingCurrentTrack is false, so play is always added
                // and audioService is never dereferenced.
                if (audioService == null) {
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!(isPlayingCurrentTrack() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind shows only once the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Offered for any episode with a cached file; cacheService is non-null inside this
            // block.
            if (cacheService.hasCachedFile(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
	}
	
	/**
	 * Ids 11 to 19 match the entries added in onCreateContextMenu; cases that break run the
	 * analytics call below, the others return at once.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Intent intent;
		switch (item.getItemId()) {

        // A fresh request code from RequestCodes.next keeps this PendingIntent distinct from
        // earlier ones, so it is not merged with them; the cache service uses it to start playback
        // after the download.
        case 11: // download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Specify autoplay intent
                    int nextRequestCode = RequestCodes.next();
                    PendingIntent pendingIntent = Podcast31797.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, nextRequestCode);
                    if (cacheService != null) {
                        cacheService.downloadWithOptions(getCurrentUri(), false, true, pendingIntent);
                    }
                     else {
                        // Start cache service and ask for download after initializing
                        Intent downloadIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentUri());
                        downloadIntent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                    }
                    // Breaks only when an item exists; a missing playlist or item returns true
                    // without the analytics call.
                    break;
                }
            }
            return true;

        case 12: // download
            if (cacheService != null) {
                cacheService.download(getCurrentUri(), false);
            } else {
                // Start cache service and ask for download after initializing
                Intent downloadIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentUri());
                downloadIntent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
            return true;

        case 13: // cancel download
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentUri());
            }
            return true;

        // Play follows the preferred mode, while stream below always streams when no cached copy
        // exists.
        case 15: // play
            playTrack(playMode);
            break;

        case 14: // stream
            playTrack(PlayerType.STREAM);
            break;

        // Pauses only when the service is on the shown track; pausePlayback checks this again.
        case 16: // pause
            if (isPlayingCurrentTrack()) {
                pausePlayback();
            }
            return true;

        case 19: // delete
            if (cacheService != null) {
                cacheService.deleteCachedFile(getCurrentUri());
            } else {
                // Start cache service and ask for delete after initializing
                Intent deleteIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentUri());
                startService(deleteIntent);
            }
            return true;

        case 17: // stop
            if (isPlaylistPlaying()) {
                intent = new Intent("net.calsazo.idreesabkar.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        // Same steps as the options-menu rewind.
        case 18: // rewind
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null) {
                        cacheService.setProgress(audioItem.uri, 0);
                    }
                }
                if (getSeekBar() != null) {
                    if (isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);

		}

        // Reached only from download-and-play with an item, play and stream.
        getActivityTitleForAnalytics();
        return true;
	}

    @Override
    public void onDestroy() {

        super.onDestroy();
    }
    
    /**
     * Skips ids already in the menu, so the same entry is never added twice; every entry goes in
     * group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
    	if (menu.findItem(id) != null) {
    		return;
    	}
    	menu.add(0, id, 0, titleId);
    }

    /**
     * Changes an item only when its visibility must change, and prepares the menu again only then,
     * so frequent progress broadcasts do not rebuild it each time.
     */
    private void updateCacheMenuItems() {

        boolean needInvalidate = false;

        if (cacheService != null && playlist != null) {

            String from = getCurrentUri();

            boolean isCachable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isRemote()) {
                    isCachable = !cacheService.hasCachedFile(from);
                }
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                // Download needs a remote, uncached file whose status allows a download.
                boolean desiredVisible = isCachable && canDownload(from);
                if (visible != desiredVisible) {
                    downloadItem.setVisible(desiredVisible);
                    needInvalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel shows here only while the file is actively downloading.
                boolean desiredVisible = isCachable && isDownloading(from);
                if (visible != desiredVisible) {
                    cancelDownloadItem.setVisible(desiredVisible);
                    needInvalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete depends only on a cached file existing for a remote item.
                boolean desiredVisible = (item != null && item.isRemote() && cacheService.hasCachedFile(getCurrentUri()));
                if (visible != desiredVisible) {
                    deleteItem.setVisible(desiredVisible);
                    needInvalidate = true;
                }
            }
        } else {

            // With no cache service or playlist, every cache item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needInvalidate = true;
            }
        }
        if (needInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

	/**
	 * Maps a service state broadcast to buttons, blinking and status text; Preparing shows
	 * buffering only for remote episodes without a cached copy.
	 */
	private void updatePlayerState(AudioService.PlayerState playerState) {

		setPlayPauseVisibility(playerState == AudioService.PlayerState.Playing);

		if (playerState == AudioService.PlayerState.Playing) {

			updateSeekBar();
			startStatusBlink();
            // A cache status that is not NONE wins: a DOWNLOADED file shows DOWNLOADED, a file the
            // cache does not know shows PLAYING.
            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
            setStatusText(status);
		}
		else if (playerState == AudioService.PlayerState.Paused) {
            stopStatusBlink();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (playerState == AudioService.PlayerState.Stopped) {
			// Stopped rewinds the bar to 0:00 but keeps the time text blinking.
			resetProgress();
			startStatusBlink();
            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
            setStatusText(status);
		}
		else if (playerState == AudioService.PlayerState.Preparing) {
			startStatusBlink();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.isRemote()) {
						if (cacheService != null && cacheService.hasCachedFile(audioItem.uri)) {
							// cache exists; no need to notify user of imminent buffering
						}
						else {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

    /**
     * Returns the cache's status for uri, or defaultStatus when it is NONE or the cache service is
     * unbound.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = (cacheService != null) ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return defaultStatus;
    }

	/**
	 * Applies the same state rules as updatePlayerState, but reads the state straight from the
	 * service; it does nothing while the service is unbound.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			boolean isPlaying = audioService.isPlaying();

			setPlayPauseVisibility(isPlaying);

			AudioService.PlayerState playerState = audioService.getPlayerState();
			if (playerState == AudioService.PlayerState.Playing) {
				updateSeekBar();
				startStatusBlink();
                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                setStatusText(status);
			}
			else if (playerState == AudioService.PlayerState.Paused) {
                stopStatusBlink();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            }
            else if (playerState == AudioService.PlayerState.Stopped) {
				resetProgress();
				startStatusBlink();
                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                setStatusText(status);
            }
            else if (playerState == AudioService.PlayerState.Preparing) {
                startStatusBlink();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (cacheService != null && cacheService.hasCachedFile(audioItem.uri)) {
                                // cache exists; no need to notify user of imminent buffering
                            }
                            else {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
	}

    /**
     * STOPPED and READY clear the text; every other status shows its display text.
     */
    private void setStatusText(CacheItem.CacheStatus status) {

        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                statusText.setText(status.getDisplayText(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Handles cache broadcasts. LOADED is matched by cache file name; every other action is
     * matched against the shown track's URI and ignored for other tracks.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
                if (filename != null) {
                    // The file can be either the shared cache file or this podcast's own cache
                    // file.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast31797_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentUri())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE both mean a cached copy now exists, so the bar
                // hides and the menus switch to delete.
                String from = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        if (Podcast31797_Episode.this.cacheService != null && playlist != null) {
                            // -1 marks a service not on this track. In that case only the status is
                            // stored, and the saved position is kept.
                            int position = isPlayingCurrentTrack() ? Podcast31797_Episode.this.audioService.getCurrentPosition() : -1;
                            // The live position is stored only while the service is on this track,
                            // so the saved position matches the playback point.
                            if (position != -1) {
                                Podcast31797_Episode.this.cacheService.setProgressAndStatus(from, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                Podcast31797_Episode.this.cacheService.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the deleted message, then 4500 ms later replaces it with the playing,
                // paused or cache status and refreshes the menus.
                String from = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentUri())) {

                        // show deleted message for a few seconds
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // restore previous message after a few seconds
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentUri()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentUri()));
                                    }

                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears at once, while the status line keeps the deleted
                        // message until the delayed restore runs.
                        Toast.makeText(Podcast31797_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentUri())) {
                        // A cancelled download shows CANCELLED, and the menus offer the download
                        // again.
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentUri())) {
                        // A non-empty service message is shown inside the error_message string;
                        // otherwise the ERROR status text is shown.
                        String errorMessage = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the URI under the FILE extra rather than FROM_URI.
                String from = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILE");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentUri())) {
                        String statusValue = intent.getStringExtra("net.calsazo.idreesabkar.extra.STATUS");
                        if (statusValue != null) {
                            // statusValue must be the exact name of a CacheStatus constant;
                            // Enum.valueOf throws IllegalArgumentException for any other string.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusValue);
                            setStatusText(status);
                            updateCacheMenuItems();
					    }
				    }
			    }
		    }
		
	    }
    }

    /**
     * Shows the goto item when the service is bound, a track is shown, the playlists match and the
     * playlist's current index differs from trackIndex, preparing the menu again only on a change.
     */
    private void updateGotoTrackItem() {

        boolean needInvalidate = false;

        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean gotoCurrentTrackVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
            if (visible != gotoCurrentTrackVisible) {
                gotoCurrentTrackItem.setVisible(gotoCurrentTrackVisible);
                needInvalidate = true;
            }
        }

        if (needInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }
    
	/**
	 * Looks the seek bar up again each call. When the service has prepared this playlist's track,
	 * the live duration and position are shown; otherwise the cached progress, or 0, is shown.
	 */
	private void updateSeekBar() {

		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		int currentPosition;
		boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean trackPlaying = playlistPlaying && audioService.currentTrackIndex == trackIndex;
		
		if (audioService.isPrepared() && trackPlaying) {

			// Audio service is active and playing this episode
			
			int duration = audioService.getDuration();
	        // The service's duration in milliseconds replaces the max loadTrack derived from the
	        // episode's duration in seconds.
	        seekBar.setMax(duration);

			currentPosition = audioService.getCurrentPosition();
			if (currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(FormatUtils.formatMillis(currentPosition));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			
			duration = audioService.getDuration();
			String timeText;
			if (duration > 0) {
				timeText = FormatUtils.formatMillis(duration);
			}
			else {
				timeText = "0:00";
			}
			setTotalTime(timeText);
			
	        if (audioService.isPlaying()) {
				// Starts the once-a-second updater only while playing; a paused track shows its
				// position without repeating updates.
				seekBar.postDelayed(progressUpdater, 1000);	        	
	        }
		}
		else {
			// Outside live playback, the saved cache progress is shown; with no cache service or
			// item the bar goes to 0 and the time text is left as is.
			AudioItem audioItem = null;
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (cacheService != null && audioItem != null) {
				int progress = cacheService.getProgress(audioItem.uri);
				String timeText = "0:00";
				if (progress > 0) {
					seekBar.setProgress(progress);
					timeText = FormatUtils.formatMillis(progress);
				}
				else {
					seekBar.setProgress(0);
				}
				setCurrentTime(timeText);
			}
			else {
				seekBar.setProgress(0);
			}
		}


		// The listener is replaced on every call, so only the latest one runs.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
	        /**
             * When the seek bar is slid, update the time
             * next to it
             */
			@Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	        	// Calls to setProgress from code also fire this callback with fromUser false,
	        	// which is why only user drags act.
	        	if (fromUser) {
					// Drags change nothing while the audio service is unbound; when it is bound
					// but on another track, only the time text and saved progress change.
					if (Podcast31797_Episode.this.audioService != null) {
						boolean playlistPlaying = playlist != null && playlist.isSamePlaylist(Podcast31797_Episode.this.audioService.getPlaylist());
						boolean trackPlaying = playlistPlaying
								&& Podcast31797_Episode.this.audioService.currentTrackIndex == trackIndex;
						if (trackPlaying) {
							Podcast31797_Episode.this.audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
					}
			        
	        	}
	        }

			@Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        }

			@Override
	        public void onStopTrackingTouch(SeekBar seekBar) {
	        }
        });
		
        // The pause button shows only while the service is playing this exact track.
        setPlayPauseVisibility(audioService.isPlaying() && trackPlaying);
        
	}
	
	/**
	 * Zeroes the bar and the time text; a layout without a seek bar still gets 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Caches the view on first use; later calls skip the lookup.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Same lazy lookup as setCurrentTime, for the total-time view.
	 */
	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}
	
    /**
     * Exactly one of play or pause is visible, and a tap on the buttons container does what the
     * visible button would do.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
        
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
        	pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

        if (playButton != null) {
        	playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * Needs currentTimeText already cached, otherwise nothing starts; the text is made visible as
	 * blinking begins.
	 */
	private void startStatusBlink() {
		if (statusBlinker != null && currentTimeText != null) {
			statusBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);		
		}
	}

	/**
	 * Stops the timer; the time text keeps whatever visibility the last tick left it with.
	 */
	private void stopStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.stop();
        }
    }

    /**
     * Handles audio service broadcasts: state changes, positions, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("net.calsazo.idreesabkar.broadcast.STATE_CHANGED".equals(action)) {
				// Player state changed
				String stateText = intent.getStringExtra("net.calsazo.idreesabkar.extra.STATE");
				int playerType = intent.getIntExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("net.calsazo.idreesabkar.extra.CURRENT_ITEM");
				// A state change counts only when it is for player type 2, and its item is the
				// playlist's current item at the shown index; any other change resets this
				// screen's controls.
				if (playerType == 2 
						&& Podcast31797_Episode.this.playlist != null 
						&& audioItem != null
						&& Podcast31797_Episode.this.playlist.getCurrentIndex() == trackIndex
						&& audioItem.isSameAs(Podcast31797_Episode.this.playlist.getCurrentItem())) {
					// Audio state has changed on current track
					updatePlayerState(AudioService.PlayerState.valueOf(stateText));
					// Parses stateText a second time; as above, it must be the exact name of a
					// PlayerState constant.
					if (AudioService.PlayerState.valueOf(stateText) == AudioService.PlayerState.Playing) {
					    updateGotoTrackItem();
					}
				}
				else {
					// Audio state has changed on a different track -- stop updating progress bar
					resetProgress();
					setPlayPauseVisibility(false);
					startStatusBlink();
				}
			}
			else if ("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED".equals(action)) {
                // A position for the shown track moves the bar and is saved in the cache, so a
                // later visit resumes there.
                String uri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILE");
                if (isNowPlaying(uri)) {
                    int position = intent.getIntExtra("net.calsazo.idreesabkar.extra.SEEK_POSITION", 0);
				    if (getSeekBar() != null) {
				    	seekBar.setProgress(position);
					    setCurrentTime(FormatUtils.formatMillis(position));
				    }
                    if (cacheService != null) {
                        cacheService.setProgress(uri, position);
                    }
                }

			}
			else if ("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track of this playlist. An index of -1
				// or one without an item is ignored by loadTrack.
				if (newTrackIndex != Podcast31797_Episode.this.trackIndex && isPlaylistPlaying()) {
					loadTrack(newTrackIndex);
				}
			}
			else if ("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// no action needed
			}
			else if ("net.calsazo.idreesabkar.broadcast.ERROR".equals(action)) {
				// An audio error shows the ERROR status only while the service is bound.
				if (Podcast31797_Episode.this.audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

    /**
     * Handles download progress, cancel and error broadcasts from the file downloader for the
     * shown track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("net.calsazo.idreesabkar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentUri())) {
                        long progressBytes = intent.getLongExtra("net.calsazo.idreesabkar.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.calsazo.idreesabkar.extra.TOTAL_BYTES", 0);
                        // With a known total the message shows bytes of total and the bar is sized
                        // in the same progress units; the bar stays visible while progress is
                        // below total and hides when they are equal.
                        if (totalBytes > 0) {
                            setStatusMessage(FormatUtils.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progress = FormatUtils.toProgressUnits(progressBytes);
                            int total = FormatUtils.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(total);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // An unknown total shows only the byte count and leaves the bar as it
                            // was.
                            setStatusMessage(FormatUtils.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("net.calsazo.idreesabkar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentUri())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if ("net.calsazo.idreesabkar.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (from.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        // Whether or not a message came with the error, the download bar is hidden
                        // and the menus offer the download again.
                        hideDownloadProgress();
                        updateCacheMenuItems();
					}
                }
            }
        }
    }

    /**
     * Fills the cached seekBar field on first use; returns null when the layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }
}
