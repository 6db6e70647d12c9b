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

import net.calsazo.idreesabkar.AudioService.PlayerState;
import net.calsazo.idreesabkar.CacheItem.CacheStatus;

public class Podcast31799_Episode extends AndromoActivity {

	private static boolean downloadsEnabled;

	private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();
	
	// The activity id, used to look up the activity name
	int activityId = -1;

	// The index of the track being displayed
	private int trackIndex = -1;
	
	// The playlist being displayed
    private Playlist playlist;
    
    // The 'Go to current track' menu item
    private MenuItem gotoCurrentTrackItem;

    private boolean shareEnabled = false;
    
    // The menu items that control downloading, canceling and deleting of files
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
	
	// The playback mode used by the play button, read from the preferences
    private PlayerType playbackMode = PlayerType.STREAM;
    
    // The Handler is for delayed status updates
	private final Handler handler = new Handler();

	// Toggles the visibility of the current time label
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips the current-time label, so it blinks at the BlinkTimer's rate.
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility((blinkOn)
					? View.VISIBLE
					: View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
    private boolean blinkOn;

    // The seek bar and the download progress bar controls
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    private TextView statusText;
    
    // The current time label, and the total time label
    private TextView timeCurrent;
    private TextView timeTotal;
	
    // The broadcast receiver to receive status updates from the audio service
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    // Toolbar color tinting
    private int tintColor = 0xdfffffff;
    private int toolbarColor;
	
	// The local broadcast manager delivers the broadcasts of the audio and cache services
	private LocalBroadcastManager broadcastManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttons;
	
    private boolean serviceBound;
    private boolean audioBindPending;
    
    private AudioService audioService;

    private boolean cacheBound;
    private boolean cacheBindPending;

    private AudioCacheService audioCacheService;

    private Podcast31799_Episode.PlayClickListener playClickListener = new Podcast31799_Episode.PlayClickListener();
    private Podcast31799_Episode.PauseClickListener pauseClickListener = new Podcast31799_Episode.PauseClickListener();
    
    /**
     * Get the SeekBar control.
     */
    private SeekBar getSeekBar() {
    	// This looks the view up lazily; onStop resets it to null.
    	if (seekBar == null)
    		seekBar = findViewById(R.id.seekbar);

    	return seekBar;
    }

    /**
     * Get the current status of a file. If the file falls outside the app's cache control, then
     * return the status passed as the second argument so that the UI can at least reflect the
     * minimum useful information, e.g. that the file is playing or streaming.
     * 
     * If the file is found in the app's cache, then return that status instead, as it will be more 
     * accurate.
     * 
     * @param uri the file to check
     * @param minimumStatus the minimum playing or streaming status to return
     * @return the cache status for that file
     */
    private CacheStatus resolveCacheState(String uri, CacheStatus minimumStatus) {
    	CacheStatus status = (audioCacheService != null)
    		? audioCacheService.getStatus(uri)
    		: CacheStatus.NONE;

    	// Any status the cache knows wins. NONE falls back to the caller's minimum, for example
    	// PLAYING for a file outside the cache.
    	return (status != CacheStatus.NONE)
    		? status
    		: minimumStatus;
    }
    
    /**
     * Apply a color tint to the playback control icons and the text labels.
     *  
     * @param color the color to tint with, or -1 to use the toolbar theme's color
     */
    private void applyColorTint(int color) {
    	// -1 selects the toolbar theme's color. If the theme attribute is 0, tintColor keeps its
    	// previous value.
    	if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.getStyleColor(ThemeUtils.resolveStyle(this, toolbarTheme));
			}
    	} else {
    		tintColor = color;
    	}

    	ImageView iconPlay = findViewById(R.id.play);
    	if (iconPlay != null)
    		iconPlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    	
    	ImageView iconPause = findViewById(R.id.pause);
    	if (iconPause != null)
    		iconPause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    	
    	TextView smallTimeCurrent = findViewById(R.id.time_current);
		if (smallTimeCurrent != null) 
			smallTimeCurrent.setTextColor(tintColor);

    	TextView statusText = findViewById(R.id.status_text);
		if (statusText != null) 
			statusText.setTextColor(tintColor);
		
		TextView smallTimeTotal = findViewById(R.id.time_total);
		if (smallTimeTotal != null) 
			smallTimeTotal.setTextColor(tintColor);

		TextView smallTrackNumber = findViewById(R.id.track_text);
		if (smallTrackNumber != null) 
			smallTrackNumber.setTextColor(tintColor);

		TextView smallPublicationDate = findViewById(R.id.date_text);
		if (smallPublicationDate != null) 
			smallPublicationDate.setTextColor(tintColor);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Podcast31799_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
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
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.checkReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	/**
	 * Add a context menu item if it is not already present
	 * 
	 * @param menu the context menu object
	 * @param id the id of the context menu item to add
	 * @param textResource the resource id of the text string to use
	 */
	private static void addMenuItem(ContextMenu menu, int id, int textResource) {
		// Each id is added once, so an entry added by the superclass or an earlier branch is not
		// duplicated.
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, textResource);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		// The numeric ids 11 to 19 are the ones added in onCreateContextMenu and must stay in step
		// with it.
		switch (item.getItemId()) {
			case 15: // play
				playTrack(playbackMode);
				break;
	
			case 14: // stream
	    		playTrack(PlayerType.STREAM);
	       		break;

			case 16: // pause
	    		if (isThisTrackActive())
	    			pausePlayback();
	    		return true;
	    		
	    	case 17: // stop
	    		if (isPlaylistPlaying()) {
	    			intent = new Intent("net.calsazo.idreesabkar.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    			startService(intent);
	    		}
	    		return true;

	    	case 18: // rewind
	    		if (isPlaylistPlaying()) {

	    			audioService.seekTo(0);
	    			
	    			if (audioCacheService != null && playlist != null) {
					    AudioItem currentItem = playlist.getCurrentItem();
					    if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
	    			}
	    			
	    			if (getSeekBar() != null && isThisTrackActive()) {
		    			seekBar.setProgress(0);	    					
		    			setCurrentTime("0:00");
	    			}
	    		}
	    		return true;
	    		
			case 11: // download and play
				if (playlist != null) { 
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code keeps this PendingIntent from being merged with
						// another one that has the same intent.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast31799.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

	    				// When bound, the service is called directly. Otherwise the same request
	    				// goes out as a start intent carrying the options as extras.
	    				if (audioCacheService != null) {
	    					audioCacheService.downloadWithOptions(getCurrentUri(), false, true, autoplayIntent);
	    				} else {
	    					intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    					intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentUri());
	    					intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", true);
	    					intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY_INTENT", autoplayIntent);
	    					startService(intent);
	    				}
	    				break;
					}
				}
				// Reached when there is no playlist or no item. The item counts as handled but
				// does nothing.
				return true;
				
			case 12: // download
	    		if (audioCacheService != null) {
		    		audioCacheService.download(getCurrentUri(), false);
	    		} else {
					intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentUri());
					intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
					startService(intent);
	    		}
	    		return true;

			case 13: // cancel download
	    		if (audioCacheService != null)
		    		audioCacheService.cancelDownload(getCurrentUri());
	    		return true;

			case 19: // delete
	    		if (audioCacheService != null) {
		    		audioCacheService.deleteCachedFile(getCurrentUri());
	    		} else {
					intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
	    		return true;

			default:
				return super.onContextItemSelected(item);
		}
		
		// Only the play, stream and download-and-play cases break out to here.
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast31799_activity_title);
		
    	final ViewStub stub = findViewById(R.id.music_controls);
    	if (stub != null) {
    		stub.setLayoutResource(R.layout.episode_controls);
    		stub.setInflatedId(View.NO_ID);

    		View inflated = stub.inflate();

    		if (inflated == null)
    			stub.setVisibility(View.GONE);
    	}

    	// Get the play button control and add context menu and click handling
    	if (playButton == null)
        	playButton = findViewById(R.id.play);
    	
    	if (playButton != null) {
    		playButton.setOnClickListener(playClickListener);
    		registerForContextMenu(playButton);
    	}

    	// Get the pause button control and add context menu and click handling
    	if (pauseButton == null)
        	pauseButton = findViewById(R.id.pause);

    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(pauseClickListener);
    		registerForContextMenu(pauseButton);
    	}

    	if (buttons == null)
        	buttons = findViewById(R.id.buttons);
    	
    	// Add context menu to the layout pane
    	if (buttons != null)
    		registerForContextMenu(buttons);
    	
        // The activity id is looked up only once per instance.
        if (activityId == -1) {
        	activityId = AppUtils.getActivityId(this, "net.calsazo.idreesabkar.Podcast31799");
        }
        
		if (savedInstanceState != null) {
			// This restores the index saved under "Track" in onSaveInstanceState.
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		// Do a second check in case no track index was restored from savedInstanceState
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();

			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			
				playlist = Podcast31799_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrackIndex);
			}
		}

		AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
		
		// The hardware volume keys control music volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyColorTint(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		super.onCreateContextMenu(menu, view, contextMenuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
				
		// Until both the cache service and the playlist exist, the menu holds only its header.
		if (audioCacheService == null || playlist == null)
			return;
		
		AudioItem item = playlist.getItem(trackIndex);

		// Local items, items with no entry and downloaded files get play controls. Remote items
		// get the download and stream entries.
		if (item == null || !item.isRemote() || audioCacheService.hasCachedFile(getCurrentUri())) { // local track or downloaded file
			if (audioService == null) {
				if (!isThisTrackActive() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			} else { // audioService
				if (!isThisTrackActive() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				
				if (isThisTrackActive() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isThisTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}				
		} else { // remote track, streaming allowed
			if (downloadsEnabled && isDownloadable(getCurrentUri())) {
   				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			
			if (isQueuedOrDownloading(getCurrentUri()))
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

			if (isStreamable(getCurrentUri()))
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);

			if (isThisTrackActive() && audioService.isPlaying())
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);

			if (isThisTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}

		// Rewind is offered only when the bar is past 0.
		if ((seekBar != null) && seekBar.getProgress() > 0)
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

		if (audioCacheService.hasCachedFile(getCurrentUri()))
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();

    	inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);

    	// When enabled, share is forced into the toolbar with an icon; otherwise it is removed
    	// from the menu.
    	if (shareEnabled) {
    		MenuItem item = menu.findItem(R.id.share);

    		if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			item.setIcon(R.drawable.ic_share_black_24dp);
    		}
    	} else {
        	menu.removeItem(R.id.share);
    	}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent newIntent) {
    	if (newIntent == null)
    		return;
    	
    	setIntent(newIntent);
        
        // A null playlist from the manager keeps the current one.
        Playlist currentPlaylist = Podcast31799_PlaylistManager.getCurrentPlaylist();
        
        if (currentPlaylist != null)
        	playlist = currentPlaylist;
        
        int track = newIntent.getIntExtra("TRACK_INDEX", -1);
        
        // Without a TRACK_INDEX extra, the displayed track stays.
        if (track != -1)
            loadTrack(track);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int messageResource;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					int currIndex = playlist.getCurrentIndex();
					
					// -1 means the playlist has no current track.
					if (currIndex != -1) {
						loadTrack(currIndex);
						return true;
					}

					messageResource = R.string.no_current_track;
				} else {
					messageResource = R.string.error_no_playlist;
				}

				Toast.makeText(this, messageResource, Toast.LENGTH_LONG).show();
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
				
	    	case R.id.rewind:
	    		if (isPlaylistPlaying()) {
	    			audioService.seekTo(0);

	    			if (audioCacheService != null & playlist != null) {
					    AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0); 
	    			}
	    			
	    			if (getSeekBar() != null && isThisTrackActive()) {
		    			seekBar.setProgress(0);	    					
		    			setCurrentTime("0:00");
	    			}
	    		}
	    		return true;
	    		
	    	case R.id.stop:
	    		if (isPlaylistPlaying()) {
	    			Intent stopIntent = new Intent("net.calsazo.idreesabkar.audio.action.STOP", null, getApplicationContext(), AudioService.class);
	    			startService(stopIntent);
	    		}
	    		return true;
	    		
	    	case R.id.download:
	    		if (audioCacheService != null) {
		    		audioCacheService.download(getCurrentUri(), false);
	    		} else {
					intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentUri());
					intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
					startService(intent);
	    		}
	    		return true;
	    		
	    	case R.id.cancel_download:
	    		if (audioCacheService != null)
		    		audioCacheService.cancelDownload(getCurrentUri());
	    		return true;
	    		
	    	case R.id.delete:
	    		if (audioCacheService != null) {
		    		audioCacheService.deleteCachedFile(getCurrentUri());
	    		} else {
					intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentUri());
					startService(intent);
	    		}
	    		return true;
	    		
			// The text is "title (artist, album, date) uri". Missing parts are left out, for
			// example "Ep 5 (Album) <uri>". A date that cannot be parsed is dropped, so with only
			// such a date the parentheses stay empty.
			case R.id.share: {
	    		String text = "";
	    		String title = getTitle().toString();

	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(trackIndex);
	    			
	    			if (audioItem != null) {
	    				String itemTitle = audioItem.title;
	    				String artist = audioItem.artist;
	    				String album = audioItem.album;
	    				String pubDate = audioItem.date;

	    				boolean hasArtist = artist != null && artist.length() > 0;
	    				boolean hasAlbum = album != null && album.length() > 0;
	    				boolean hasPubDate = pubDate != null && pubDate.length() > 0;
	    				
	    				if (hasArtist || hasAlbum || hasPubDate) {
	    					itemTitle = itemTitle + " ("; 

	    					if (hasArtist) {
	    						itemTitle = itemTitle + artist;
	    		    			
	    		    			if (hasAlbum)
	    		    				itemTitle = itemTitle + ", " + album;

	    		    			if (hasPubDate) {
	    		    				Date d = DateParser.parse(pubDate);
	    		    				
	    		    				if (d != null)
			    						itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, d.getTime(), 
	    		    							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    		    			}
	    					} else if (hasAlbum) {
	    						itemTitle = itemTitle + album;
	    		    			
	    		    			if (hasPubDate) {
	    		    				Date d = DateParser.parse(pubDate);
	    		    				
	    		    				if (d != null)
			    						itemTitle = itemTitle + ", " + DateUtils.formatDateTime(this, d.getTime(), 
	    		    							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    		    			}

	    					} else if (hasPubDate) {
	    						Date d = DateParser.parse(pubDate);
	    						
	    						if (d != null)
		    						itemTitle = itemTitle + DateUtils.formatDateTime(this, d.getTime(), 
	    								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	    					}
	    					
	    					itemTitle = itemTitle + ")";
	    				}
	    				
	    				itemTitle = itemTitle + " ";
	    				itemTitle = itemTitle + audioItem.uri;
	    				
	    				text = itemTitle;
	    			}

	    			// With a playlist but no item here, the shared title is empty. Without a
	    			// playlist, the activity title is shared.
	    			title = text;
	    		}
 
	    		intent = new Intent(android.content.Intent.ACTION_SEND);
	    		intent.setType("text/plain");
	    		intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			}
				
			default:
				return super.onOptionsItemSelected(item);
		}
		
		startActivity(intent);
			    					
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currIndex = playlist.getCurrentIndex();
				
				// Shown only when the service holds this playlist, it has a current track, and
				// that track is not the displayed one.
				gotoCurrentTrackItem.setVisible(samePlaylist && currIndex != -1 && currIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
	    	AudioItem item = playlist.getItem(trackIndex);
	    	boolean downloadsAllowed = item != null && item.isRemote() && !audioCacheService.hasCachedFile(uri);

	    	if (downloadItem != null) {
	    		downloadItem.setVisible(downloadsAllowed && isDownloadable(uri));
	    	}
	    	
	    	if (cancelDownloadItem != null) {
	    		cancelDownloadItem.setVisible(downloadsAllowed && isQueuedOrDownloading(uri));
	    	}
	    	
	    	if (deleteItem != null) {
	    		deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentUri()));
	    	}
		} else {
	    	if (downloadItem != null)
	    		downloadItem.setVisible(false);
	    	
	    	if (cancelDownloadItem != null)
	    		cancelDownloadItem.setVisible(false);
	    	
	    	if (deleteItem != null)
	    		deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// -1 is saved when no track was loaded. onCreate then falls back to the intent.
		outState.putInt("Track", trackIndex);
	}
		
    @Override
    public void onStart() {
    	super.onStart();

		// The playlist is taken from the manager only when none is held.
		if (playlist == null) 
        	playlist = Podcast31799_PlaylistManager.getCurrentPlaylist(); 

		if (playlist != null) {
        	// Reloading refreshes the labels and controls after the activity comes back from the
        	// background.
        	if (trackIndex != -1) { 
				loadTrack(trackIndex);
        	} else {
				Intent intent = getIntent();

	        	if (intent != null) {
	    			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

	    			if (newTrackIndex != -1)
	    				loadTrack(newTrackIndex);
	        	}
        	}
		}

		// Read on every start, so a change in the preferences applies on return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binding happens at most once per start. audioBindPending covers the gap between
		// bindService and onServiceConnected, so a second onStart in that window cannot bind
		// twice. onStop clears both flags so the next start binds again.
		if (!serviceBound && !audioBindPending) {
			// We haven't bound to the audio service yet, so do so now
			audioBindPending = true;

            Intent startIntent = new Intent("net.calsazo.idreesabkar.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);

			// Bind to AudioService
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;

			// The cache service is started before it is bound, so it keeps running after onStop
			// unbinds it.
			Intent startIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
			bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast31799_cache.dat");
			}
		}
		
		// Each receiver is registered once per start and unregistered in onStop. The null check
		// keeps a receiver from being registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("net.calsazo.idreesabkar.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("net.calsazo.idreesabkar.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
        		broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
		}
		
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderIntentFilter = new IntentFilter("net.calsazo.idreesabkar.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderIntentFilter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.PROGRESS");
			fileDownloaderIntentFilter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.CANCELLED");
			fileDownloaderIntentFilter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.ERROR");
			fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	
			fileDownloaderReceiver = new FileDownloaderReceiver();
	
			if (fileDownloaderReceiver != null)
        		broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderIntentFilter);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter audioCacheServiceIntentFilter = new IntentFilter("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED");
			audioCacheServiceIntentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheServiceIntentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheServiceIntentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED");
			audioCacheServiceIntentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED");
			audioCacheServiceIntentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR");
			audioCacheServiceIntentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED");
			audioCacheServiceIntentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADING");
			audioCacheServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			if (audioCacheServiceReceiver != null)
				broadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceIntentFilter);
		}

		// While the service is not yet bound, this returns early, and onServiceConnected repeats
		// it.
		refreshSeekBar();
	}

    @Override
    public void onStop() {
    	super.onStop();

    	// The cache is saved before unbinding, because audioCacheService is set to null a few
    	// lines further down.
    	AudioCacheService.saveCacheIfChanged(this, audioCacheService);
    	
    	// Both pending flags are cleared together with the bound flags. Otherwise onStart would
    	// treat the connection as still pending and never rebind.
    	if (serviceBound || audioBindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			audioBindPending = false;
			audioService = null;
    	}
		
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// The cached views are dropped here. getSeekBar and updateStatusText find them again, and
		// progressUpdater stops once seekBar is null.
		statusText = null;
		seekBar = null;
	}

    /**
     * Start the audio service and bind to it.
     * 
     * @param intent the previously populated intent
     */
    private void startAndBindService(Intent intent) {
    	// The service is started before binding, so playback goes on after this activity unbinds
    	// in onStop.
    	startService(intent);
    	
		if (!serviceBound) {
			audioBindPending = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			// When already bound, onServiceConnected will not run again, so the seek bar is
			// refreshed here.
			refreshSeekBar();
		}
    }


    /**
     * Class for interacting with the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder audioServiceBinder) {
        	// We've bound to AudioService, cast the IBinder and get AudioService instance

        	ServiceBinder binder = (ServiceBinder) audioServiceBinder;
        	// If the reference yields null, the method returns before anything is marked as bound.
        	audioService = (AudioService) binder.serviceRef.get();
			
			if (audioService == null)
				return;

            serviceBound = true;
			
			refreshSeekBar();
			
            if (playlist != null) {
				Playlist serviceList = audioService.getPlaylist();

				// An empty service playlist counts the same as none, and is replaced below.
				if (serviceList != null && serviceList.size() != 0) {
					// The audio service already has a playlist
					
					if (playlist.isSamePlaylist(serviceList)) {
						// The activity and the service match, so use the service's playlist
						
						playlist = serviceList;
						
					} else if (serviceList.playerState != PlayerState.Preparing && serviceList.playerState != PlayerState.Playing
							&& serviceList.playerState != PlayerState.Paused) {
						// The service is not busy with its own playlist, so give it this activity's playlist
	
						audioService.setPlaylist(playlist);
						// mode 2 is the same value this activity sends as PLAYER_TYPE in every
						// intent, and the value the receivers test for.
						audioService.playerType = 2;
					}
	            } else {
					// The service doesn't have a playlist so just set it. Don't start the service playing
	
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
	            }

				// The service is now known, so the 'Go to current track' visibility in
				// onPrepareOptionsMenu has to be recomputed.
				supportInvalidateOptionsMenu();
            	
				if (audioService != null) {
					int serviceIndex = playlist.getCurrentIndex();

					// The service is paused on the track this activity shows
					if (serviceIndex == trackIndex && audioService.getPlayerState() == PlayerState.Paused) {
						AudioItem activityTrack = playlist.getCurrentItem();

						if (activityTrack != null && activityTrack.isSameAs(audioService.getCurrentItem()))
							stopBlinking();
					}
				}
            } else {
				// Take over the service's playlist if it belongs to this activity
				Playlist serviceList = audioService.getPlaylist();
				
				// With no playlist of its own, the activity adopts the service's list only if it
				// is non-empty, of player type 2, and tagged with this class name or a key
				// contained in it.
				if (serviceList != null && serviceList.size() > 0 && audioService.playerType == 2) {
					String activityClass = Podcast31799_Episode.this.getClass().getName();
					
					if (activityClass.equals(serviceList.activityClassName) || activityClass.contains(serviceList.activityTag)) {
						playlist = serviceList;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
			audioService = null;
        }
    };
         
    /**
     * Class for interacting with the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
		public void onServiceConnected(ComponentName className, IBinder audioCacheBinder) {

        	ServiceBinder binder = (ServiceBinder) audioCacheBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			
            cacheBound = true;
			
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
			    audioCacheService.mergeAndDelete("Podcast31799_cache.dat");

			    if (playlist != null) { 
			    	AudioItem item = playlist.getItem(trackIndex);
    				
					if (item != null) {
						refreshCacheStatus(item.uri);
			    			
			    		// Saved progress is applied only when the service is not on this track.
			    		// For the active track, refreshSeekBar shows the live position, and the
			    		// saved value could be stale.
			    		boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
			    					&& audioService.currentTrackIndex == trackIndex;

						if (!isCurrentTrack)
							restoreSeekPosition(item.uri);
					}

					updateMenuItems();
			    }
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			audioCacheService = null;
		}
    };

	/**
	 * The PlayClickListener class handles click events for the play button.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	
	/**
	 * The PauseClickListener class handles click events for the pause button.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Try and load the specified track.
	 * 
	 * @param track the track to load
	 */
    private void loadTrack(int track) {
    	if (playlist == null)
    		return;
    	
		AudioItem item = playlist.getItem(track);

		if (item == null)
			return;

		// trackIndex changes only once the index has resolved to an item. An index with no item,
		// such as -1, leaves the current display as it is.
		trackIndex = track;

		String title = item.title;
		String description = item.description;
		String publicationDate = "";

		// An empty or missing pubDate shows no date line. A date that cannot be parsed is shown as
		// the raw string.
		if (item.date != null && item.date.length() > 0) {
			Date d = DateParser.parse(item.date);
			Date now = new Date();
			
			// The relative span is computed against now with minute resolution, so differences
			// under a minute are not given in seconds.
			if (d != null)
				publicationDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				publicationDate = item.date;
		}

		TextView titleText = findViewById(R.id.title_text);
		if (titleText != null) 
			titleText.setText(title);

		TextView smallText = findViewById(R.id.track_text);

		if (trackIndex != -1 && playlist != null) {
			// The display is 1-based. Index 0 in a playlist of 12 passes 1 and 12 to the x_of_y
			// string.
			String trackInfo = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (smallText != null) {
				smallText.setText(trackInfo);
				smallText.setVisibility(View.VISIBLE);
			}
		} else if (smallText != null) {
			smallText.setVisibility(View.GONE);
		}

		smallText = findViewById(R.id.date_text);
		if (smallText != null) {
			if (publicationDate != null && publicationDate.length() > 0) {
				smallText.setText(publicationDate);
				smallText.setVisibility(View.VISIBLE);
			} else {
				smallText.setVisibility(View.GONE);
			}
		}

		TextView descriptionText = findViewById(R.id.description_text);
		if (descriptionText != null) 
			descriptionText.setText((description == null) ? getString(R.string.no_description) : description);

		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = findViewById(R.id.artist_text);
		String artist = "";

		if (artist.length() > 0) {
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(artist); 
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}
			
		refreshCacheStatus(item.uri);

		// If the file is currently downloading, then the progress bar should remain
		// visible even if the activity is being recreated or restored.
		if (getCacheState(item.uri) != CacheStatus.DOWNLOADING)
			hideDownloadProgress();
		
		// The seek bar works in milliseconds. 1800 seconds gives a max of 1,800,000.
		// duration must stay at or below 2,147,483 for the product to fit in an int. A zero
		// or negative duration leaves the total time and max unchanged.
		if (item.duration > 0) {
			setTotalTime(FormatUtils.formatSeconds(item.duration));

			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		// After the max is set, so the saved progress is not cut to the last track's max.
		restoreSeekPosition(item.uri);

		// The menu updates come after trackIndex is set, because their visibility depends on the
		// displayed track.
		updateGotoMenu();
		updateMenuItems();

		// Called last so the play/pause controls and the status reflect the service after the
		// labels above have been filled.
		syncPlaybackState();

		// Analytics
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, activityId)).append(")");
	}

    /**
	 * Restores the play progress if the URI has previously been played and the progress was saved. 
	 * Shows the current elapsed time.
	 * 
     * @param uri the file to restore the progress for
     */
	private void restoreSeekPosition(String uri) {
    	// Without the cache service, the bar is left unchanged. A saved progress of 0 or less
    	// resets it to 0:00.
    	if (audioCacheService == null)
    		return;
    	
    	int progress = audioCacheService.getProgress(uri);

		if (progress <= 0) {
			resetProgress();
			return;
		}
		
    	if (getSeekBar() != null) {
			seekBar.setProgress(progress);	    					
			setCurrentTime(FormatUtils.formatMillis(progress));
		}
	}



	/**
	 * Get the state of the current file
	 * 
     * @param uri the file to check
     * @return the file's cache state
     */
    private CacheStatus getCacheState(String uri) {
    	return (audioCacheService != null)
    		? audioCacheService.getStatus(uri)
    		: CacheStatus.NONE;
    }

	/**
	 * The Play action button was pressed. Try and play the current file.
	 */
	private void playTrack(PlayerType playerType) {
		// Nothing happens without a playlist or with an index outside it.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		Intent intent = null;

		// The service is handed this playlist before the PLAY intent, so the TRACK_INDEX extra
		// refers into this list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);

		if (item == null)
			return;

		// A local or cached item always plays, whatever playerType asks for.
		if (item.isLocal() || item.isAsset()) {
			/*
			 * local file
			 */

			// Create the playback intent for the audio service
            intent = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackIndex);
	    	intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
	    	// Playback resumes from where the seek bar shows, in milliseconds. The same value is
	    	// stored so it survives a restart.
	    	int savedProgress = getSeekPosition();
	    	intent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", savedProgress);
	    	if (audioCacheService != null)
	    		audioCacheService.setProgress(item.uri, savedProgress);
	    	updateStatusText(CacheStatus.PLAYING);

	    	startAndBindService(intent);
		} else if (item.source.isLive() || !item.isRemote()) {
			// Live streams and non-remote files are not played from here
		} else if (audioCacheService != null) {
			// remote file
			if (audioCacheService.hasCachedFile(item.uri)) {
				// remote file, but the cache has a file matching the URI, so play it

				// Create the playback intent for the audio service
                intent = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackIndex);
		    	intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
		    	int savedProgress = getSeekPosition();
		    	intent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", savedProgress);
		    	audioCacheService.setProgress(item.uri, savedProgress);
		    	
		    	updateStatusText(audioService != null && audioService.getCurrentItem() != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()
		    		? CacheStatus.STREAMING 
		    		: CacheStatus.PLAYING);

		    	startAndBindService(intent);
			} else {
				// remote file, try streaming
				if (playerType == PlayerType.STREAM){
					// Create the playback intent for the audio service
	                intent = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	                intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackIndex);
			    	intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
			    	int savedProgress = getSeekPosition();
			    	intent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", savedProgress);
			    	audioCacheService.setProgress(item.uri, savedProgress);
			    	
			    	boolean isLocallyPlaying = audioService != null && audioService.getCurrentItem() != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile();

			    	updateStatusText(isLocallyPlaying ? CacheStatus.PLAYING : CacheStatus.STREAMING);

	                startAndBindService(intent);
				} else if (isDownloadable(item.uri)) {
					// remote file, initiate download
					String fromUri = item.uri;
					
					if (fromUri != null && fromUri.length() > 0) {
						// A download needs mounted external storage; otherwise only a toast is
						// shown.
						if (StorageUtils.isExternalStorageAvailable()) {
							audioCacheService.setProgress(item.uri, getSeekPosition());

							// This passes true where the menu's plain download passes false.
							if (!audioCacheService.download(fromUri, true))
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		} else {
			// A remote item cannot be handled without the cache service.
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Get the progress shown by the seek bar, or zero if there is no seek bar.
	 */
    private int getSeekPosition() {
		// This reads the bar, not the cache. With no seek bar the result is 0, so playback starts
		// from the beginning.
		if (getSeekBar() != null)
			return seekBar.getProgress();

		return 0;
	}
    
    /**
     * Pause the player.
     */
    private void pausePlayback() {
		// Pause is sent only when the service is on this playlist and index. The button cannot
		// pause a different track.
		if (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) 
				audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
			
			startService(new Intent("net.calsazo.idreesabkar.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
    }
    
    /**
	 * Show the text for a cache status in the status label.
     */
	private void updateStatusText(CacheStatus status) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);

		if (statusText != null) {
			// STOPPED and READY leave the label blank instead of showing their text.
			String statusMessage = (status == CacheStatus.STOPPED || status == CacheStatus.READY) 
				? "" 
				: status.getDisplayText(this);
			
			statusText.setText(statusMessage);
		}
			
	}

    /**
	 * Get the URI of the displayed track.
	 * 
     * @return the current URI.
     */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
				return item.uri;
		}
		
		// An empty string is returned when nothing is displayed. isCurrentUri rejects empty
		// strings, so broadcasts never match an empty display.
		return "";
	}

	/**
	 * Show the cache status of the given file.
	 * 
     * @param uri the file to check
     */
	private void refreshCacheStatus(String uri) {    	
        if (audioCacheService != null)
        	updateStatusText(audioCacheService.getStatus(uri));
	}

	/**
	 * Hide the download progress controls.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
    
	/**
	 * Update the menu's download, delete, and cancel icons.
	 */
	private void updateMenuItems() {
    	boolean changed = false;
    	
    	if (audioCacheService != null && playlist != null) {
    		
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadsAllowed = item != null && item.isRemote() && !audioCacheService.hasCachedFile(uri);

	    	if (downloadItem != null) {
	    		boolean visibility = downloadItem.isVisible();
				boolean newVisibility = downloadsAllowed && isDownloadable(uri);

				// Invalidation happens only on an actual change. FileDownloaderReceiver calls this
				// method for every PROGRESS broadcast, and rebuilding the menu each time would be
				// wasted work.
				if (visibility != newVisibility) {
	    			downloadItem.setVisible(newVisibility);
	    			changed = true;
	    		}
	    	}
	    	
	    	if (cancelDownloadItem != null) {
	    		boolean visibility = cancelDownloadItem.isVisible();
				boolean newVisibility = downloadsAllowed && isDownloading(uri);

				if (visibility != newVisibility) {
	    			cancelDownloadItem.setVisible(newVisibility);
		    		changed = true;
	    		}
	    	}
	    	
	    	if (deleteItem != null) {
	    		boolean visibility = deleteItem.isVisible();
				boolean newVisibility = item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentUri());

				if (visibility != newVisibility) {
	    			deleteItem.setVisible(newVisibility);
					changed = true;
	    		}
	    	}

	    } else {
	    	MenuItem item;
	    	
	    	item = this.downloadItem;
	    	if (item != null) {
	    		if (item.isVisible()) {
	    			item.setVisible(false);
					changed = true;
	    		}
	    	}

	    	item = this.cancelDownloadItem;
	    	if (item != null) {
	    		if (item.isVisible()) {
	    			item.setVisible(false);
					changed = true;
	    		}
	    	}

	    	item = this.deleteItem;
	    	if (item != null) {
	    		if (item.isVisible()) {
	    			item.setVisible(false);
					changed = true;
	    		}
	    	}
	    }
    	
    	if (changed) {
    		supportInvalidateOptionsMenu();
    	}
    }
    
	/**
	 * Update the 'Goto current track' menu option. 
	 */
	private void updateGotoMenu() {
	    if (gotoCurrentTrackItem != null) {
	    	boolean visible = gotoCurrentTrackItem.isVisible();
	    	// The item is shown only while the service plays this playlist and the displayed track
	    	// is not its current one.
	    	boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();

	    	if (visible != newVisible) {
		    	gotoCurrentTrackItem.setVisible(newVisible);
		    	
		    	supportInvalidateOptionsMenu();
	    	}
	    }
	}
    
    /**
	 * Is the specified URI the URI of the displayed track?
	 * 
     * @param uri The URI to check
     * @return true if the URI matches the displayed track.
     */
	private boolean isCurrentUri(String uri) {
		// Null and empty URIs never match, so a broadcast without a file cannot update this
		// screen.
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}
	
	/**
	 * Is the current track active? The track is active if the audio service is playing the current
	 * player's playlist and the service's current index is the same as the player's current index. 
	 */
	private boolean isThisTrackActive() {
		return audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * Is the file eligible for download. 
	 * 
	 * @return true if the download status is not QUEUED, DOWNLOADING, DOWNLOADED or PLAYING
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService == null) 
			return false;

		CacheStatus status = audioCacheService.getStatus(uri);

		// PAUSED and STREAMING files still count as downloadable.
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && 
			   status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}
	
	/**
	 * Is the file currently being downloaded.
	 * 
	 * @return true if the download status is DOWNLOADING.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) 
			return false;
		
		CacheStatus status = audioCacheService.getStatus(uri);
		
		return status == CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Is the file possibly streamable. 
	 * 
	 * @return true if the status is not STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
	 */
	private boolean isStreamable(String uri) {
		if (audioCacheService == null) 
			return false;
		
		CacheStatus status = audioCacheService.getStatus(uri);
		
		// A QUEUED file still counts as streamable.
		return status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED 
			&& status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
	}
	
	/**
	 * Is the file queued for download or downloading. 
	 * 
	 * @return true if the download status is QUEUED or DOWNLOADING
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) 
			return false;
		
		CacheStatus status = audioCacheService.getStatus(uri);

		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Is the displayed track the playlist's current track?
	 * 
	 * @return false if there is no playlist
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Is the displayed playlist the one the audio service has? Returns false if the service isn't
	 * bound or there is no playlist.
	 * 
	 * @return true if the local and service playlists match.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);

		if (statusText != null) 
			statusText.setText(message);
	}
	
	private void setTotalTime(String totalTime) {
		if (timeTotal == null) 
			timeTotal = findViewById(R.id.time_total);

		if (timeTotal != null) 
			timeTotal.setText(totalTime);
	}

	private void setCurrentTime(String currentTime) {
		if (timeCurrent == null)
			timeCurrent = findViewById(R.id.time_current);

		if (timeCurrent != null) 
			timeCurrent.setText(currentTime);
	}

	/**
	 * Set the player's UI to reflect the audio service's playing state.
	 */
	private void syncPlaybackState() {
		if (audioService == null)
			return;

		// The controls show pause whenever the service is playing anything. refreshSeekBar later
		// narrows this to this track.
		updateControls(audioService.isPlaying());
		
		PlayerState state = audioService.getPlayerState();

		if (state == PlayerState.Playing) {
			refreshSeekBar();
			startBlinking();
			updateStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
		} else if (state == PlayerState.Paused) {
			stopBlinking();
			updateStatusText(CacheStatus.PAUSED);
		} else if (state == PlayerState.Stopped) {
			resetProgress();
			startBlinking();
			updateStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
		} else if (state == PlayerState.Preparing) {
			startBlinking();  

			if (playlist != null) { 
				AudioItem item = playlist.getItem(trackIndex);

				// "Buffering" is shown only for remote items with no cached copy.
				if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri))) {
					setStatusMessage(getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * (Re)set the seek bar and time controls.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * Initialize the seek bar and if the audio service is playing the same track, set the maximum value,
	 * progress etc. Also sets the controls (play, pause) according to whether the audio
	 * service is playing the same track.
	 */
	private void refreshSeekBar() {
    	// The seek bar is always looked up again, because onStop nulls it.
    	seekBar = findViewById(R.id.seekbar);

		if (seekBar == null)
			return;
		
		// Until the service is bound, the bar keeps its value and no listener is set.
		// onServiceConnected calls this method again.
		if (audioService == null)
			return;

    	boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); 
    	boolean isCurrentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;

    	String timeCurrent;

		// Live values are used only when the service is prepared and on the displayed track.
		// Otherwise the file's saved progress is shown.
		if (audioService.isPrepared() && isCurrentTrack) {
			// The audioService is prepared and playing the same loaded track the player is showing, so reload it from the audio service 
						
			seekBar.setMax(audioService.getDuration());
			
			timeCurrent = "0:00";
			int currentPos = audioService.getCurrentPosition();
			
			if (currentPos > 0) {
				seekBar.setProgress(currentPos);
				timeCurrent = FormatUtils.formatMillis(currentPos);	    					
			} else {
				seekBar.setProgress(0);
			}
			
			setCurrentTime(timeCurrent);

			String timeTotal = "0:00";
			int total = audioService.getDuration();
			
			if (total > 0) 
				timeTotal = FormatUtils.formatMillis(total);
			
			setTotalTime(timeTotal);

			// progressUpdater reposts itself every 1000 ms only while playing, so pausing or
			// stopping ends the loop.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else {
			// Either the audio service is not prepared or the audioService is playing a different track
			// Get the saved progress for this file, if any exists
			
			AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
			
			if (audioCacheService != null && item != null) {
				int savedProgress = audioCacheService.getProgress(item.uri);

				if (savedProgress > 0) {
					seekBar.setProgress(savedProgress);
	    			setCurrentTime(FormatUtils.formatMillis(savedProgress));
				} else {
					seekBar.setProgress(0);
	    			setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		
		// The listener is replaced on every refresh. It acts only on fromUser changes, so the
		// setProgress calls made by progressUpdater and by the broadcast receivers never seek the
		// player and never feed back into the service.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A user drag always saves the new position for the displayed file. The service
				// seeks only when it is on this same playlist and index, because the bar can be
				// showing a track that is not the one playing.
				if (fromUser && audioService != null) {
			    	boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			    	boolean isCurrentTrack = sameList && audioService.currentTrackIndex == trackIndex;

					// The progress bar might be showing something other than the current track, so we have to
					// see if this is the track currently playing. if so, go to the cursor point. In any case,
					// save the cursor point.
					
					if (isCurrentTrack) 
						audioService.seekTo(progress);
					
					setCurrentTime(FormatUtils.formatMillis(progress));
					
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentUri(), progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// The pause button appears only when the service is playing this very track.
		updateControls(audioService.isPlaying() && isCurrentTrack);
	}

	/**
	 * Stop the current track from blinking the current time label
	 */
	private void stopBlinking() {
		if (blinkTimer != null) 
			blinkTimer.stop();
	}

	/**
	 * Start the current track blinking the current time label
	 */
	private void startBlinking() {
		// Blinking starts only after the time label has been found by setCurrentTime. The label is
		// made visible again at once.
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * BroadcastReceiver for the AudioService.
     * 
     * Handles the following events:
     * 
     *  - STATE_CHANGED
     *  - POSITION_CHANGED
     *  - TRACK_CHANGED
     *  - ERROR
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.idreesabkar.broadcast.STATE_CHANGED".equals(action)) {
            	
            	String state = intent.getStringExtra("net.calsazo.idreesabkar.extra.STATE");
            	int playerType = intent.getIntExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 0);
            	AudioItem currentItem = intent.getParcelableExtra("net.calsazo.idreesabkar.extra.CURRENT_ITEM");
            	PlayerState playerState;

            	// A state change counts for this screen only if it is player type 2, the
            	// playlist's current index is the displayed one, and the items match. Any other
            	// state change resets this screen to a stopped look.
            	if (playerType != 2 ||
            		playlist == null || currentItem == null ||
                  	playlist.getCurrentIndex() != trackIndex ||
                  	!currentItem.isSameAs(playlist.getCurrentItem())) {
            		// The state change is not for the track this activity shows
            		
            		resetProgress();
            		updateControls(false);
            		startBlinking();

            		return;
            	}
            	
            	// The state extra must be the name of a PlayerState constant. Enum valueOf throws
            	// on null or on an unknown name.
            	playerState = PlayerState.valueOf(state);
            	updateControls(playerState == PlayerState.Playing);

    			if (playerState == PlayerState.Playing) {
            		refreshSeekBar();
        			startBlinking();
        			updateStatusText(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
                    updateGotoMenu();
        		} else if (playerState == PlayerState.Paused) {
    				stopBlinking();
    				updateStatusText(CacheStatus.PAUSED);
        		} else if (playerState == PlayerState.Stopped) {
    				resetProgress();
    				startBlinking();
    				updateStatusText(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
        		} else if (playerState == PlayerState.Preparing) {
        			startBlinking();    

        			if (playlist != null) {
        				AudioItem audioItem = playlist.getItem(trackIndex);

        				if (audioItem != null && audioItem.isRemote() && 
    						(audioCacheService == null || !audioCacheService.hasCachedFile(audioItem.uri))) {
        					setStatusMessage(context.getString(R.string.buffering));
        				}
        			}
        		}
        		
        	} else if ("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED".equals(action)) {

            	String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILE");
            	// Positions for other files are ignored. A match is also stored, so reopening the
            	// episode restores it.
            	if (isCurrentUri(fromUri)) {
                	int newPosition = intent.getIntExtra("net.calsazo.idreesabkar.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						seekBar.setProgress(newPosition);
						setCurrentTime(FormatUtils.formatMillis(newPosition));
					}

					if (audioCacheService != null)
						audioCacheService.setProgress(fromUri, newPosition);					
            	}
            	
            } else if ("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	// Not shown by this activity
            } else if ("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED".equals(action)) {
            	
            	int newIndex = intent.getIntExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", -1);
               
            	// This follows the service to its new track of this playlist. loadTrack ignores an
            	// index with no item, including the -1 default.
            	if (newIndex != trackIndex && isPlaylistPlaying())   // the service has moved to another track
            		loadTrack(newIndex);
            	
            } else if ("net.calsazo.idreesabkar.broadcast.ERROR".equals(action)) {
            	
            	if (audioService != null)
            		updateStatusText(CacheStatus.ERROR);
            	
            }
        }
    }
    
    /**
     * The BroadcastReceiver for the AudioCacheService.
     * 
     * Handles the following events:
     * 
     * - LOADED
     * - DOWNLOADING
     * - DOWNLOADED
     * - ALREADY_IN_CACHE
     * - DELETED
     * - CANCELLED
     * - ERROR
     * - STATUS_CHANGE
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
           	final String action = intent.getAction();
           	String fileFromUri;
            
            if ("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED".equals(action)) {
           		// A cache file has been loaded
           		
           		String filename = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
           		
           		if (filename != null && 
           				(filename.equals("audio_cache.dat") ||
           				 filename.equals("Podcast31799_cache.dat")))
           			updateMenuItems();
           		
           	} else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADING".equals(action)) {
           		// Download start event

           		String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
               
           		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
           			updateMenuItems();
           		}

           	} else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED".equals(action)
           			|| "net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
           		// Download completed and already in cache events
               
           		fileFromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
               
           		if (fileFromUri != null && fileFromUri.length() > 0 && fileFromUri.equals(getCurrentUri())) {
           			hideDownloadProgress();
           			updateMenuItems();

           			updateStatusText(CacheStatus.DOWNLOADED);

           			if (fileFromUri != null && audioCacheService != null && playlist != null) {
	           			// The service position, when the service is on this track, is stored together with the
	           			// DOWNLOADED status. -1 marks "not on this track", and in that case only the
	           			// status is stored.
	           			int position = isThisTrackActive() ? audioService.getCurrentPosition() : -1;

	           			if (position != -1)
	           				audioCacheService.setProgressAndStatus(fileFromUri, position, CacheStatus.DOWNLOADED);
	           			else
	           				audioCacheService.setStatus(fileFromUri, CacheStatus.DOWNLOADED);
           			}
           		}
           		
           	} else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED".equals(action)) {
           		// File deleted event

           		String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
               
           		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
           			setStatusMessage(context.getString(R.string.status_deleted));
           			
                    // Replace the "deleted" message with the current status after a delay
       				if (handler != null) {
                        // After 4500 ms the "deleted" message gives way to the real status. The
                        // runnable checks both services again, because they can be gone by then.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            	if (audioService != null) {
                            		if (audioService.isPlaying())
                            			updateStatusText(CacheStatus.PLAYING);
                            		else if (audioService.isPaused())
	                        			updateStatusText(CacheStatus.PAUSED);
                            		else if (audioCacheService != null) 
	                        			updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                            	} else {
                            		if (audioCacheService != null) 
                            			updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                            	}
                            	
                				updateMenuItems();
                            }
                        }, 4500);
           			}

	           		Toast.makeText(Podcast31799_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
           		}
           		
           	} else if ("net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED".equals(action)) {
           		// Download cancelled event

           		fileFromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
               
           		if (fileFromUri != null && fileFromUri.length() > 0 && fileFromUri.equals(getCurrentUri())) {
           			updateStatusText(CacheStatus.CANCELLED);
           			updateMenuItems();
           		}

           	} else if ("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR".equals(action)) {
           		// Download failed event

           		fileFromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
               
           		if (fileFromUri != null && fileFromUri.length() > 0 && fileFromUri.equals(getCurrentUri())) {
           			String errorMessage = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");

           			// A null or empty error message falls back to the generic ERROR status text.
           			if (errorMessage == null || errorMessage.length() <= 0)
           				updateStatusText(CacheStatus.ERROR);
           			else 
           				setStatusMessage(context.getString(R.string.error_message, errorMessage));

           			updateMenuItems();
           		}

           	} else if ("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
           		// Status change event

        		String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILE");
        		
        		if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentUri()))
        			return;

        		String statusString = intent.getStringExtra("net.calsazo.idreesabkar.extra.STATUS");
                
        		if (statusString != null) {
        			// Same rule as for player states: the STATUS extra must name a CacheStatus
        			// constant, or valueOf throws.
        			CacheStatus status = CacheStatus.valueOf(statusString);
        			updateStatusText(status);
        			updateMenuItems();
        		}
            }
        }
    }
    
    /**
     * The BroadcastReceiver for the FileDownloader.
     * 
     * Handles the following events:
     * 
     * - PROGRESS
     * - CANCELLED
     * - ERROR
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
           	String action = intent.getAction();
           	long downloaded;
           	long total;
            
            if ("net.calsazo.idreesabkar.FileDownloader.broadcast.PROGRESS".equals(action)) {
           		// Download progress event
               
           		String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
               
           		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
           			downloaded = intent.getLongExtra("net.calsazo.idreesabkar.extra.PROGRESS_BYTES", 0);
           			total = intent.getLongExtra("net.calsazo.idreesabkar.extra.TOTAL_BYTES", 0);
                   
                   // Without a known total, only the byte count is shown and the bar is left
                   // untouched.
                   if (total > 0) {
                       setStatusMessage(FormatUtils.formatByteProgress(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                       
                       int downloadedInKb = FormatUtils.toProgressUnits(downloaded);
                       int totalInKb = FormatUtils.toProgressUnits(total);
                       
                       if (downloadProgress == null)
       					    downloadProgress = findViewById(R.id.download_progress);

                       if (downloadProgress != null) {
                    	   downloadProgress.setMax(totalInKb);
                    	   downloadProgress.setProgress(downloadedInKb);
                    	   // The bar hides itself once the downloaded size reaches the total. For
                    	   // example, 5000 of 5000 hides it and 4999 of 5000 keeps it visible.
                    	   downloadProgress.setVisibility((downloadedInKb < totalInKb) ? View.VISIBLE : View.GONE);
                       }
                   } else {
                	   setStatusMessage(FormatUtils.formatByteCount(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
                   }
                   
                   updateMenuItems();
               }
           	} else if ("net.calsazo.idreesabkar.FileDownloader.broadcast.CANCELLED".equals(action)) {
           		// Download cancelled event

           		String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
               
           		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
           			updateStatusText(CacheStatus.CANCELLED);
           			hideDownloadProgress();
           			updateMenuItems();
           		}

           	} else if ("net.calsazo.idreesabkar.FileDownloader.broadcast.ERROR".equals(action)) {
           		// Download failed event

           		String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
               
           		if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
           			String errorMessage = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");

           			if (errorMessage == null || errorMessage.length() <= 0)
           				updateStatusText(CacheStatus.ERROR);
           			else 
           				setStatusMessage(context.getString(R.string.error_message, errorMessage));
           			
           			hideDownloadProgress();
           			updateMenuItems();
           		}
           	}
        }
    }

    /**
     * progressUpdater draws the seekbar and the time controls
     */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends once the seek bar is dropped in onStop or the service is neither
            // playing nor paused.
            boolean everythingOk = seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused());
            
            if (!everythingOk)
                return;
            
            // Only update the UI if the activity shows the track being played
            
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;
            
            // Other tracks do not move this bar, but the loop keeps running while the service
            // plays.
            if (isCurrentTrack) {
	            int pos = audioService.getCurrentPosition();
					
	            if (pos > 0) {
		            seekBar.setProgress(pos);
		            setCurrentTime(FormatUtils.formatMillis(pos));
	            } else {
		            seekBar.setProgress(0);
		            setCurrentTime("0:00");
	            }
            }
            
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    private void updateControls(boolean isPlaying) {
    	if (playButton == null)
			playButton = findViewById(R.id.play);

    	if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

    	if (buttons == null)
			buttons = findViewById(R.id.buttons);

		// A tap on the button pane toggles: while playing it pauses, otherwise it plays.
		if (buttons != null) 
			buttons.setOnClickListener((isPlaying) ? pauseClickListener : playClickListener);

		if (playButton != null) 
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton != null) 
    		pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int itemColor) {
		// -1 means no background color. The tint is still applied, and there -1 falls back to the
		// toolbar theme's color.
		if (bgColor != -1) {
			this.toolbarColor = bgColor;

	    	LinearLayout musicControlsHolder = findViewById(R.id.music_controls);
	    	if (musicControlsHolder != null)
	    		musicControlsHolder.setBackgroundColor(toolbarColor);

	    	LinearLayout episodeHeaderHolder = findViewById(R.id.episode_header);
	    	if (episodeHeaderHolder != null) 
	    		episodeHeaderHolder.setBackgroundColor(toolbarColor);
       	}
		
		applyColorTint(itemColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
	    
}
