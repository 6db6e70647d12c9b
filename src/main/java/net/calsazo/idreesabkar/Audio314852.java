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
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio314852
        extends AndromoActivity
        implements RowActionListener.TrackClickListener,
                   RowActionListener.TrackContextMenuListener,
                   View.OnClickListener {
    /**
     * -1 marks the app name resource as not yet resolved. onCreate looks it up once, and the share
     * actions use it for their fallback "listening to" text when no track text can be built.
     */
    int appNameResId = -1;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private LocalBroadcastManager broadcastManager;

    /**
     * Together with permissionTrackIndex, this holds a sound request across the system
     * write-settings screen and the storage permission prompt. -1 in either field means nothing is
     * pending. Every path that finishes, refuses or cancels the request resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * These three values serve twice: as the confirmation code that picks which sound type to set,
     * and as the requestCode passed to requestPermissions. onRequestPermissionsResult switches on
     * them, so they must stay distinct from each other and from REQUEST_CODE_WRITE_SETTINGS.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * sound request stored in the permission fields.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is kept and reused, so quick successive mode changes replace the shown text
     * instead of queueing a new toast for each change.
     */
    private Toast statusToast = null;
    private int toolbarColor;
    /**
     * Both colours are recomputed by applyThemeColors before they matter. The indicator methods
     * use them as SRC_IN tints, so only the icon shape keeps its alpha.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound follows the connection callbacks, while bindRequested records that bindService
     * was called before a connection arrived. onStop unbinds when either flag is set, so a bind
     * still in flight is released as well.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * These flags decide both whether each context menu entry is added and whether
     * onContextItemSelected acts on the matching group.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, the share item is forced to show as an always-visible action with its own icon;
     * when false, it is removed from the options menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * The track-info fields are written by the lookup callbacks and read by onPrepareDialog. They
     * are saved in onSaveInstanceState and restored in onCreate, so a recreated screen can rebuild
     * the same info dialog and scroll position.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a track-info lookup for this item is in progress. It is saved as a
     * parcelable, and a restored value makes onCreate request a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup, if any. It is cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    private View trackInfoView;
    /**
     * URL of the last live stream whose HTML lookup gave a null result. isNewTrackHtml compares
     * against it, so later info requests for that URL skip the fetch and show only the item's own
     * title. It also survives recreation through the saved state.
     */
    volatile String lastBadHtml;

    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists yet. Several
     * methods compare it with the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    private boolean timeVisible = false;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Created on the main thread while the activity is constructed. Lookup callbacks post their
     * results through it, so dialogs and fields are touched on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private AudioCache cacheWatcher;
    /**
     * onStop cancels and clears this task.
     */
    private CacheSyncTask cacheSyncTask;

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * autoPlayTrack holds a track index to start once both the playlist and the service are
     * available, with -1 meaning none. autoPlayPending asks for the first track instead. Whichever
     * of the service connection callback or refreshTrackList first finds both ready consumes the
     * request, so it runs at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays say the playlist must be loaded or expanded by
     * Audio314852_PlaylistManager instead of being built directly. It is saved across recreation
     * and controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * needRefreshAction decides whether the refresh menu item survives onCreateOptionsMenu.
     * startProgressWhenReady records a showRefreshButton call made before the menu existed, so the
     * progress can be shown once the item is found.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    private boolean retainingInstance;
    private int displayRotation = -1;

    /**
     * Null until the cache service connects. Every cache action checks it and falls back to
     * starting AudioCacheService with an intent, except cancelling a download, which needs the
     * bound service.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Connects the activity to AudioService. On connect it reconciles the service's playlist with
     * the local one and then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service object comes from the binder's serviceRef. The null checks that follow
            // allow for it being missing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Called before the playlist handover, so the controls first reflect whatever the
            // service was already playing.
            updateControls();
            // Mirrors the Paused branch of AudioServiceReceiver: when the service is paused on
            // this playlist, the current time stops blinking and stays steady.
            if (audioService != null
                    && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist existing = audioService.getPlaylist();
                // A service with no list, or an empty one, simply receives the local playlist.
                // setActive(false) is applied on both handover paths.
                if (existing == null || existing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setActive(false);
                } else {
                    // When the service already holds the same playlist, the service's instance
                    // replaces the local one and the adapter is pointed at it, so the current
                    // index and state shown match what is playing. A different playlist is left
                    // with the service and the local list is not touched.
                    if (playlist.isSamePlaylist(existing)) {
                        playlist = existing;
                        audioService.playerType = 0;
                        audioService.setActive(false);
                        RowActionListener adapter = (RowActionListener)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existing);
                        }
                    }
                }
                // An explicit track index wins over autoPlayPending, which would start track 0.
                // Both are cleared here, so a later refreshTrackList does not start playback a
                // second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed after the playlist swap, because getShuffleMode and
            // getRepeatMode can fall back to the playlist or service values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its old reference, so code that checks
            // only audioService for null can still reach it.
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService. On connect it points the service at the shared cache file and
     * passes this screen's own cache file to mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // setCurrentFile is called first, so the merge in the next call has a current file to
            // work with.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio314852_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheWatcher is dropped together with the flag. audioCacheService itself is not
            // cleared here.
            cacheBound = false;
            cacheWatcher = null;
        }
    };


    /**
     * Each tick flips the current-time view. timeVisible holds the state the next tick applies,
     * and ticks before the view is looked up do nothing.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current-time text from the service once, then re-posts itself one
     * second later only while the service reports playing. Pausing or stopping therefore ends the
     * chain on its next run. A position of -1 is passed to the bar unchanged, while the time text
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPos = audioService.getCurrentPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(FormatUtils.formatMillis(currentPos));
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the controls and list, restores saved state, and chooses how the playlist arrives. It
     * can be loaded through the playlist manager, awaited because the manager is already busy, or
     * built directly from resources. Playback waits for onStart, where the service is bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio314852_activity_title);

        // The music controls come from a ViewStub. If inflation yields nothing, the stub is hidden
        // so it takes no space.
        ViewStub v = findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id given in the music_controls layout.
            v.setInflatedId(View.NO_ID);
            View inflatedView = v.inflate();
            if (inflatedView == null) {
                v.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields and looked up only if still null. updatePlayPauseButtons
        // relies on the same fields.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        ImageButton ri = findViewById(R.id.indicator_repeat);
        if (ri != null) {
            ri.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler view, since setHasFixedSize is called on
        // it without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // A pending track-info lookup at save time marks the start as a resume. Together with
        // showingTrackInfo, it forces a fresh playlist load below.
        boolean autoStart = false;
        if (savedInstanceState != null) {
            // Each saved key is read back with the default the Bundle getters give: false, null or
            // 0. AutoPlayTrack defaults to -1, which means no pending request.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                autoStart = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title is restored at once, so the screen shows the last text before the service
            // connects and sends its own.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means the intent asks for no particular track. A recreated screen keeps its saved
            // request instead, which is -1 once the track was started.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Any pending first-track auto-play is dropped on every create; only an explicit
        // autoPlayTrack carries over.
        autoPlayPending = false;

        // Three cases. If the manager is idle and the list needs expanding, a LOAD is sent and the
        // result comes back by broadcast. If the manager is idle and the list needs no expanding,
        // it is built synchronously from resources. If the manager is already loading or
        // expanding, this screen waits for its broadcast.
        if (!Audio314852_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio314852_track_types, R.array.Audio314852_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 demands a fresh load. Otherwise a saved copy up to one day old is accepted.
                long maxAgeMillis = showingTrackInfo || autoStart
                    ? 0
                    : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                // Direct path: the resource arrays become the playlist here, with the shuffle and
                // repeat modes read from preferences. The adapter is then filled by
                // refreshTrackList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio314852/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio314852_track_files,
                        R.array.Audio314852_track_titles,
                        R.array.Audio314852_track_descriptions,
                        R.array.Audio314852_track_types);
                resourceExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.itemClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // On a recreated screen the saved flags are kept. Only a fresh start recomputes
            // whether expansion is needed, and then the refresh action is shown only when it is.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio314852_track_types, R.array.Audio314852_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows its progress in the refresh item, or is
            // remembered until the menu exists.
            if (Audio314852_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainer);

        // The rotation is recorded for later comparison; the window manager is fetched from the
        // activity's system services.
        Display display = ((WindowManager)this.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // WHITE here means "use the toolbar theme's colour". applyThemeColors treats any other
        // value as a literal text colour, as onToolbarSwatchReady passes it.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Re-reads the play mode preference, binds AudioService if no bind is active or pending, and
     * registers the three local receivers. Each receiver is created only when its field is null,
     * so a second onStart without onStop does not register it twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START intent both creates the service through BIND_AUTO_CREATE and carries
            // player type 0, the same value this screen writes to audioService.playerType
            // everywhere else.
            Intent i = new Intent("net.calsazo.idreesabkar.audio.action.START", null, this, AudioService.class);
            i.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {

            // All five service broadcasts go to one receiver, which tells them apart by action.
            IntentFilter filter = new IntentFilter("net.calsazo.idreesabkar.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.idreesabkar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.idreesabkar.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.calsazo.idreesabkar.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.idreesabkar.Audio314852.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.calsazo.idreesabkar.Audio314852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.calsazo.idreesabkar.Audio314852.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.calsazo.idreesabkar.Audio314852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.calsazo.idreesabkar.Audio314852.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Until the bind completes, audioService is null, so this shows the idle state: disabled
        // seek bar, 0:00 times and the no_track title.
        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position on every pause, so a later refreshTrackList or recreate can
     * scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Everything onCreate reads back is written here under the same keys. The info dialog scroll
     * offset is read from the live view, because trackInfoScrollY is otherwise set only when the
     * dialog opens.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a lookup is running. Its presence on restore is what makes
        // onCreate force a fresh load.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putInt("AutoPlayTrack", autoPlayTrack);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being replaced by a configuration change. onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart in reverse. It saves the playlist unless the manager is already writing it,
     * cancels the cache sync, unbinds the service, unregisters all receivers, and forgets the
     * cached title view and seek bar so they are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, since an expansion started
        // by expandPlaylist already asks the manager to save when done.
        if (playlistExpandable && !Audio314852_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected. Both flags are
        // reset, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are looked up again on the next use. playTrackAt clears titleView for the same
        // reason.
        titleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    /**
     * Cancels any info lookup so its callback cannot open dialogs on a destroyed activity, and
     * drops the service reference. Unbinding has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Handles the control bar. Play and pause go to the service with intents. Prev and next either
     * steer the service or only move the local cursor. The two indicators cycle the shuffle and
     * repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the local playlist to the service first, so the TRACK_INDEX extra refers to
        // the same list. With no playlist, index 0 is sent.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local cursor moves and the list is redrawn to show the new
            // current row.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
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
            // Same split as prev: the service advances when it holds this playlist; otherwise the
            // local list advances with reason MANUAL and is redrawn.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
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
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and turns shuffle off. The toast text comes from the string resources.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Each step updates the
            // service, the playlist, the icon and the saved preference through setRepeatMode.
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }



    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio314852_activity_title);
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.checkReachable(this, "material");
    }

    /**
     * A white background is taken as no usable swatch, so the controls bar keeps its own
     * background. The text colour is still applied to the control icons and labels.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Builds the two managed dialogs. Id 2 shows track details and id 3 is the indeterminate
     * progress shown during a lookup. Their contents are filled or started in onPrepareDialog,
     * which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // The inflated view is kept in a field, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = view;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so a recreated screen
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress cancels the lookup and clears its item. removeDialog
                // discards the dialog, so the next showDialog(3) creates it again and
                // onPrepareDialog starts a new lookup. Nothing happens when no task is set.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDlg;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For id 2, fills the info view from the trackInfo fields. For id 3, starts the lookup for
     * trackInfoItem. The lookup then reopens id 2 when its result arrives.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The info dialog is filled only while showingTrackInfo is set and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView;

            // An empty or null title shows the track_has_no_title placeholder, so the title line
            // is never blank.
            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            // Each optional field toggles its heading, separator line and text together. A null or
            // empty value hides all three with GONE, so no empty section is left behind.
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll offset is applied in a posted runnable, after the new text has
                    // been laid out. Only the description branch restores it.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Chooses the lookup source. A null item closes the progress with a failure toast.
            // Live streams use an HTML fetch unless the URL is the last one that failed. Asset
            // items read tags from the packaged file. Anything else reads tags from its URI.
            final AudioItem item = trackInfoItem;
            if (item == null) {
                if (mainHandler != null) {
                    // Removal and the toast are posted, so they run after the current showDialog
                    // call has returned.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio314852.this,
                                           R.string.get_track_info_failed,
                                           Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
                return;
            }

            if (item.source.isLive()) {
                // A live URL that gave a null result last time skips the fetch and is shown with
                // an empty result, which uses the item's title alone.
                if (isNewTrackHtml(item.uri)) {
                    trackInfoItem = item;
                    HtmlFetchTask.LookupCallback htmlHandler = new HtmlFetchTask.LookupCallback() {
                        @Override
                        public void onResult(LoadResult result) {
                            showTrackInfo(item, result);
                        }
                    };

                    HtmlFetchTask htmlTask = new HtmlFetchTask(htmlHandler);
                    trackInfoTask = htmlTask;
                    htmlTask.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, LoadResult.empty());
                return;
            }

            trackInfoItem = item;
            // The tag callback may run off the UI thread, so it posts its work. Null tags fall
            // back to the item's title with blank album, artist and year. The Shoutcast section is
            // always blank for non-live items.
            InfoCallback tagHandler = new InfoCallback() {
                @Override
                public void onTrackInfo(final TrackDetails tags) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                if (tags != null) {
                                    trackInfoTitle = tags.title;
                                    trackInfoAlbum = tags.album;
                                    trackInfoArtist = tags.artist;
                                    trackInfoYear = tags.year;
                                } else {
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                }
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
            };

            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(tagHandler);
                trackInfoTask = assetTask;
                try {
                    String fileName = item.uri;
                    // Asset path example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                    // null or empty folder leaves "a.mp3".
                    String folder = playlist.folder;
                    String path = folder != null && !"".equals(folder)
                            ? folder + "/" + fileName
                            : fileName;
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio314852.this,
                                               getString(R.string.get_track_info_failed),
                                               Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                    return;
                }
            }
            // Non-asset, non-live items have their tags read from the URI by StreamInfoTask, with
            // the same callback as assets.
            StreamInfoTask streamInfoTask = new StreamInfoTask(tagHandler);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{item.uri});
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. A copy older than maxAgeMillis is
     * not accepted, so 0 always forces a fresh result. The outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.calsazo.idreesabkar.Audio314852.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio314852_PlaylistManager.class);
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME",
                        "Audio314852_playlist.json");
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    /**
     * Completes a live-stream info lookup. The task fields are cleared at once; the dialog work is
     * posted to the UI thread. A null info means the fetch failed, and that URL is recorded in
     * lastBadHtml.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null result, or one that is the same object as LoadResult.empty(), shows
                    // just the item title and a blank Shoutcast section.
                    if (info == null || info == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        // With a description, the title becomes the item title, two line
                        // separators and the description; with an empty description, the item
                        // title stays alone.
                        trackInfoTitle = info.getDescription().length() > 0
                            ? item.title +
                            lineSep +
                            lineSep +
                            info.getDescription()
                            : item.title;
                        // The Shoutcast text has one line each for online status, current and
                        // unique listeners, peak, maximum and bitrate, all taken from the fetched
                        // result. Online status counts as true for any nonzero value.
                        trackInfoShoutcast = getString(info.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Recording the failed URL makes isNewTrackHtml return false for it, so the
                    // next info request shows the plain title without fetching again.
                    if (info == null) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon only when shareActionEnabled is
        // set; otherwise it is removed from the menu.
        if (shareActionEnabled) {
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

        // The refresh item is kept only when the playlist can be refreshed. A progress request
        // made before the menu existed is replayed here through showRefreshButton.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown. Repeat
     * falls back to the off entry for any mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int newMode = currentMode == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(newMode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int newMode = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK:
                        newMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        newMode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(newMode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The repeat entries act only when a playlist exists. The shuffle entries return false, so the
     * superclass also sees them. The final result is true if this method handled the item or if
     * the superclass did.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        switch (id) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshTrackList can restore
                // it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                // Share text, in order of preference: the service's now-playing text, unless it is
                // the no_track placeholder, plus the item URI when the item shows its URL; then
                // the local current item's text; and finally a "listening to" line naming the app.
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive()) {
                    String itemText = audioService.getNowPlayingText();
                    if (itemText != null && itemText.length() > 0
                            && !itemText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, itemText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Group ids select the action and each entry's item id carries the track position, which
     * onContextItemSelected reads back. An invalid position adds nothing. The ringtone entry also
     * needs telephony, and the info entry needs a non-null item.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the entry's group id and treats the item id as the track position. Item id -1
     * and unknown groups go to the superclass. Every other handled group returns true, even when
     * its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // The sound groups first need the system write-settings grant. Without it, the
                // request is stored and the settings dialog is shown; onActivityResult resumes it
                // later.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    } else {
                        showWriteSettingsDialog(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        showWriteSettingsDialog(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                    } else {
                        showWriteSettingsDialog(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            case 4:
                // The share text comes from buildNowPlayingText. Missing playlist or item produce
                // their own error toasts, and the chooser starts only when an intent was built.
                Intent intent = null;
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String audioItemText = buildNowPlayingText(audioItem);
                            if (audioItemText.length() == 0) {
                                audioItemText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, audioItemText);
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

            case 6: {
                // Stores the selected item and opens the progress dialog; onPrepareDialog then
                // starts the lookup for it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                // Download-then-play works only for remote items that are not live. A PLAY intent
                // for this track is wrapped in a PendingIntent and handed to the cache service,
                // together with a second PendingIntent that reloads this playlist's file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem == null) {
                        break;
                    }
                    if (!audioItem.isRemote() || audioItem.source.isLive()) {
                        break;
                    }
                    // Each PendingIntent gets its own request code from RequestCodes.next(), so
                    // the play and load intents are not treated as the same PendingIntent by the
                    // system.
                    int requestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("net.calsazo.idreesabkar.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio314852_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("net.calsazo.idreesabkar.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio314852_PlaylistManager.createLoadIntent(this, "Audio314852_playlist.json");
                    PendingIntent plainLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYLIST_LOAD_INTENT", plainLoadIntent);

                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        // When the cache service is bound, it is called directly; otherwise a
                        // DOWNLOAD intent carries the URI, the autoplay flag and the PendingIntent
                        // to the service.
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithOptions(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent1 = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent1.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", audioItem.uri);
                            intent1.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", true);
                            intent1.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent1);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case 12: {
                // Plain download, with the same remote, non-live restriction as download-then-play
                // but no autoplay intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem == null) {
                        break;
                    }
                    if (!audioItem.isRemote() || audioItem.source.isLive()) {
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false);
                    } else {
                        Intent intent1 = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent1.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", audioItem.uri);
                        intent1.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
                        startService(intent1);
                    }
                }
                break;
            }

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Both group ids play the selected track, through the same path as a row click.
            case 15: {
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause acts only when the service holds this playlist and the selected row is its
                // current track. Other rows are ignored.
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId)) {
                    break;
                }
                audioService.playerType = 0;
                audioService.setActive(false);
                Intent intent1 = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent1);
                break;
            }
            case 17: {
                // Stop has the same guard as pause: the playlist must match the service's and the
                // row must be the current track.
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(itemId)) {
                    break;
                }
                audioService.playerType = 0;
                audioService.setActive(false);
                Intent intent1 = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent1);
                break;
            }
            case 18: {
                // Rewind: the current track of a matching playlist is sought to 0 in the service
                // and its saved cache progress is reset. Any other row only has its cache progress
                // reset, which needs the bound cache service. The list is redrawn only when one of
                // these ran.
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setActive(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                // Deletes the track's cached file, either directly or with a DELETE intent when
                // the cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent1 = new Intent("net.calsazo.idreesabkar.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent1.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", audioItem.uri);
                            startService(intent1);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; other positions are
     * checked against the adapter inside playTrackAt.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainer);
    }

    /**
     * Back from the system write-settings screen. If the grant is now held, the stored request
     * moves on to the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    checkPermissionAndSetSound(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * permissionTrackIndex was stored before requesting, since the result does not carry the
     * track. A denied or empty result sets nothing. The pending fields are cleared after every
     * result, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromPlaylist(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromPlaylist(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromPlaylist(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On return from the background, an expandable list is brought up to date with the manager. If
     * the manager reports EXPANDED, expansion runs again; if it reports SAVED, the saved file is
     * loaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio314852_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * True only when the service is known and holds the same playlist as this screen, as judged by
     * isSamePlaylist. Most service broadcasts and controls are ignored otherwise.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }



    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Applies service broadcasts to the controls, but only while the service plays this screen's
     * playlist. STATE_CHANGED is converted with the enum's valueOf, so a missing or unknown state
     * string throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("net.calsazo.idreesabkar.broadcast.STATE_CHANGED".equals(action)) {
                String stateVal = intent.getStringExtra("net.calsazo.idreesabkar.extra.STATE");
                intent.getIntExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateVal);
                switch (state) {
                    // Stopped resets the bar and time and shows the play button. The title is
                    // blanked unless it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button
                        // while the position sits at 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing refreshes all controls; updateControls also starts the
                        // per-second progress updates.
                        updateControls();
                        updatePlayPauseButtons(true);
                        startTimeBlinking();
                        break;

                    case Paused:
                        // Pausing stops the blinker and leaves the current time visible or hidden
                        // as the last tick left it.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.stop();
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change, so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast extra, defaulting to 0; it is applied only
                // once the seek bar has been found.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("net.calsazo.idreesabkar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String currentTimeText = FormatUtils.formatMillis(currentPosition);
                    setCurrentTimeText(currentTimeText);
                }
            } else if ("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes the no_track placeholder. While the service is stopped
                // and a real title is showing, the new text is replaced with a blank.
                String trackTitle = intent.getStringExtra("net.calsazo.idreesabkar.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if (!"net.calsazo.idreesabkar.broadcast.TRACK_CHANGED".equals(action)
                    && "net.calsazo.idreesabkar.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title line; a missing message leaves
                // the title as it is.
                String errormsg = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
                if (errormsg != null) {
                    setTrackTitle(errormsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.calsazo.idreesabkar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.calsazo.idreesabkar.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results. A loaded or expanded list replaces the playlist field,
     * is synced with the service and fills the adapter. A missing saved list triggers an
     * expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.calsazo.idreesabkar.Audio314852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds one that isSamePlaylist matches with the old local list.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap, so the new list carries the user's current
                // shuffle and repeat choices instead of the ones it was saved with.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist plist = Audio314852_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back after the modes are applied. The expanded
                    // branch below skips this, because expandPlaylist asks the manager to save
                    // after expanding.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.stop();
                        }
                    }
                }
            } else if ("net.calsazo.idreesabkar.Audio314852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the full list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.calsazo.idreesabkar.Audio314852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist plist = Audio314852_PlaylistManager.getCurrentPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The progress is hidden even when the manager returned no list, so the refresh
                // spinner does not stay on.
                hideRefreshButton();
            } else if (!"net.calsazo.idreesabkar.Audio314852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.calsazo.idreesabkar.Audio314852.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is converted with valueOf, so an unknown value throws. Only
                // ERROR_EXPANDING changes the UI.
                String errorText = intent.getStringExtra("net.calsazo.idreesabkar.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorText);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // The receivers set the playlist field to newPlaylist before calling, so this
                // compares the service's list with the one being handed over. If matches says they
                // differ and isSamePlaylist says the ids differ too, the service keeps its own list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index is -1 or no longer points at the item the service is
                    // playing, the playing item is looked up in the new list, first as an item and
                    // then by its URI. For example, a track at index 4 that now sits at index 2
                    // moves the cursor to 2.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range for the new list leaves that list's own
                    // cursor unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's player state, so rows show the live state after
                // the swap.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }


    /**
     * Shuffle and repeat modes are stored in this named preferences file, separate from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.calsazo.idreesabkar.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saved preferences win. readSavedRepeatMode returns OFF when no mode was stored, so the
     * playlist and service fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result;

        result = readSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode: preferences first, which give SEQUENTIAL when nothing is
     * stored, then the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result;

        result = readSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * The stored name is converted with valueOf, so a value that is not a ShuffleMode constant
     * throws.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The same conversion as readSavedShuffleMode, with OFF as the default name when nothing is
     * stored.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }

    /**
     * Seeds the manager with a list built from the path and current modes, then sends EXPAND with
     * the four resource array ids and the file name. The manager saves after expanding, and the
     * result returns as PLAYLIST_EXPANDED or ERROR. The refresh progress is shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.calsazo.idreesabkar.Audio314852.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio314852_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio314852/playlist_0";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.itemClassName = getClass().getName();
        Audio314852_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio314852_track_files);
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio314852_track_titles);
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio314852_track_descriptions);
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio314852_track_types);
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME",
                "Audio314852_playlist.json");
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshButton();
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, and restores the saved
     * scroll position. When the service is known, it then consumes any pending auto-play request.
     */
    private void refreshTrackList() {

        if (recyclerView == null) {
            return;
        }

        final Playlist newPlaylist = playlist;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new RowActionListener(
                    Audio314852.this,
                    Audio314852.this,
                    Audio314852.this,
                    newPlaylist,
                    R.layout.audio_list_row_audio314852));
        } else {
            RowActionListener adapter = (RowActionListener)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(newPlaylist);
            }
        }

        restoreListPosition();

        if (newPlaylist != null && audioService != null) {
            // The requested track starts only if the service is stopped, or paused on a different
            // playlist. Playback of this list is not interrupted. The request is cleared in every
            // case.
            if (autoPlayTrack >= 0) {
                boolean playing = newPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playing)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit index, the first track is started only when autoPlayPending
                // asks for it, under the same stopped or paused-elsewhere rule.
                if (!autoPlayPending) {
                    return;
                }

                boolean playing = newPlaylist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playing)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the local cursor even when nothing can play. Playback starts only if the adapter has
     * an item at that position and the service is known. The playlist is handed over first, so
     * TRACK_INDEX refers to it.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RowActionListener adapter = (RowActionListener)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setActive(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is looked up again on the next title update.
            titleView = null;
            // After a disconnect, the same PLAY intent is used to bind again. updateControls is
            // then left to the connection callback.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * Applies the mode to the local list, shuffling it when turning shuffle on, and to the
     * service's list. The choice is committed to preferences so later screens start with it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service's list is shuffled only when it does not have the same content as the
            // local list, as reported by sameContent, or when there is no local list. A matching
            // list is not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceList.sameContent(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                prefsEditor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches the tint to the active colour. Every
     * other mode resets the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and unknown modes use the plain icon with the
     * inactive tint. The tint applied last in each branch is the one that shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service through its setter and to the local list's field, updates the
     * icon, and commits the choice to preferences. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * The pause button shows only when playing and the service holds this playlist; otherwise the
     * play button shows. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Before Android M there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The playlist is handed to the manager through its static setter before SAVE is sent, so the
     * service saves that instance under the playlist file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("net.calsazo.idreesabkar.Audio314852.PlaylistManager.action.SAVE",
                null,
                this,
                Audio314852_PlaylistManager.class);
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME",
                "Audio314852_playlist.json");

        Audio314852_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing telephony service is treated as a phone; only PHONE_TYPE_NONE counts as no
     * telephony. This gates the ringtone entry and the ringtone path in setSoundFromPlaylist.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expanding the refresh item's action view shows its progress. Before the menu exists, the
     * request is remembered in startProgressWhenReady and replayed in onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a remembered request, so a later menu creation does not show stale progress.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when nothing was saved. The
     * per-activity preferences are used here, not the shared player file.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the playlist's player state name and
     * current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // With no row fully visible, for example on an empty list, 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Re-syncs every control with the service. If the service is absent or plays another list, it
     * shows the idle state and redraws the list. When the track is prepared, it sets the bar
     * range, times and title and starts the one-second progress updates while playing.
     */
    private void updateControls() {
        // The seek bar is looked up again on each call, since onStop drops the cached reference.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTimeBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            int totalDuration = audioService.getDuration();
            seekBar.setMax(totalDuration);
            // The service's title is applied only when no title view is cached, no text is set, or
            // the placeholder shows. A title or error message already set by a broadcast is kept.
            if (titleView == null || statusText == null ||
                statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getCurrentPosition();
            String currentTimeText;
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                currentTimeText = FormatUtils.formatMillis(currentPosition);
            } else {
                seekBar.setProgress(0);
                currentTimeText = "0:00";
            }
            setCurrentTimeText(currentTimeText);

            // Example: a duration of 185000 ms is shown through formatMillis, while -1 shows 0:00.
            int totalTime = audioService.getDuration();
            String totalTimeText = totalTime != -1
                    ? FormatUtils.formatMillis(totalTime)
                    : "0:00";
            setTotalTimeText(totalTimeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is installed on each call. Only user drags seek, and only while the
        // service plays this list, but the time label follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String timeText = FormatUtils.formatMillis(progress);
                    setCurrentTimeText(timeText);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Both time labels are looked up lazily and cached. Text sent before the view exists is
     * dropped, without error.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view check, so the text survives into saved state and later
     * comparisons even when no title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Blinking starts only once the current-time view has been cached by setCurrentTimeText. The
     * view is made visible, since the timer's first tick may hide it.
     */
    private void startTimeBlinking() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text. The title is followed by any album, artist and year in brackets. For
     * example, title "Song" with album "A" and year "1999" gives "Song (A, 1999)", and artist "B"
     * alone gives "Song (B)". The URI is appended when the item shows its URL; with no title, the
     * URI is used alone. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle += artist;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                if (item.showsUrl()) {
                    nowPlayingText = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                } else {
                    nowPlayingText = itemTitle;
                }
            } else {
                String itemSource = item.uri;
                if (itemSource != null && itemSource.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Final step of setting a sound. The checks run in order: external storage mounted, playlist
     * present, valid position with an item, not a live stream, and telephony present for
     * ringtones. Each failure shows its own toast. The work itself goes to SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundFromPlaylist(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio314852.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        String folder = playlist.folder;
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.calsazo.idreesabkar.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.calsazo.idreesabkar.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("net.calsazo.idreesabkar.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Only the three RingtoneManager types used here have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return getString(resId);
    }

    /**
     * Stores the pending request and asks whether to open the system write-settings screen for
     * this package. The positive button starts that screen for REQUEST_CODE_WRITE_SETTINGS; the
     * negative button, other buttons and cancelling drop the request.
     */
    private void showWriteSettingsDialog(final int confirmationCode, final int position) {
        permissionRequestCode = confirmationCode;
        permissionTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.calsazo.idreesabkar"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the pending request, then checks the storage permission. If a rationale is due, a
     * dialog leads to the request; otherwise the permission is requested directly. Both paths
     * finish in onRequestPermissionsResult. With the permission already held, the sound is set at
     * once and the request is cleared.
     */
    private void checkPermissionAndSetSound(final int confirmationCode, final int position) {
        permissionRequestCode = confirmationCode;
        permissionTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field still holds confirmationCode here, because
                                        // only the negative, default and cancel paths clear it.
                                        ActivityCompat.requestPermissions(Audio314852.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    confirmationCode);
            return;
        }
        switch (confirmationCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setSoundFromPlaylist(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                setSoundFromPlaylist(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                setSoundFromPlaylist(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelling goes
     * to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    /**
     * White selects the colour of the toolbar theme's style, keeping the previous activeColor when
     * the theme has no toolbar attribute; any other value is used directly. inactiveColor starts
     * equal to activeColor and takes the style's alternate colour when one is found. The play,
     * pause, skip and time views get the active colour and the two indicators the inactive one.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == Color.WHITE) {
            int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                int styleId = ThemeUtils.resolveStyle(this, attrId);
                activeColor = ThemeUtils.getStyleColor(styleId);
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            int styleId = ThemeUtils.resolveStyle(this, attrId);
            inactiveColor = ThemeUtils.getStyleColorOr(styleId, activeColor);
        }

        ImageView iv;
        iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv1 = findViewById(R.id.track_title);
        if (tv1 != null) {
            tv1.setTextColor(activeColor);
        }
        tv1 = findViewById(R.id.time_current);
        if (tv1 != null) {
            tv1.setTextColor(activeColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * A null URL counts as not new, so the caller shows the empty result without fetching.
     */
    private boolean isNewTrackHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file at the
     * service's cached path exists on disk.
     */
    private static boolean isCachedFileAvailable(Audio314852 activity, String path) {
        return activity.audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(activity.audioCacheService.getCachedPath(path)).exists();
    }

    // Reconciles cache entries with the files on disk and the current player state.
    final class CacheSyncTask
        extends AsyncTask<Void,Void,Boolean> {
        /**
         * Must be set before execute, since doInBackground dereferences it. The task reads the
         * activity's playlist and services from a background thread.
         */
        Audio314852 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Playlist playlist = activity.playlist;
            boolean result = false;
            // With a playlist and the cache service, each entry is reconciled with the files on
            // disk; the player state is also taken into account when the audio service is known.
            // The result is true when any entry changed, so onPostExecute knows to redraw.
            if (playlist != null && activity.audioCacheService != null) {
                boolean okToStore = StorageUtils.isStorageAvailable();
                boolean okToDownload = StorageUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so isSameAs matches no row below.
                    AudioItem current = isSame
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameTrack = item.isSameAs(current);
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A downloaded entry is downgraded with markComplete(uri, false) when
                            // storage is unavailable or its file is gone.
                            if (cacheItem.downloaded) {
                                if (!(okToStore && isCachedFileAvailable(activity, cacheItem.fileName))) {
                                    activity.audioCacheService.markComplete(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (okToStore && isCachedFileAvailable(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.markComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                            // QUEUED entries are asked to download again when downloads are
                            // allowed, but only for remote, non-live items. PLAYING or STREAMING
                            // entries that are not the service's current track are set to STOPPED.
                            CacheItem.CacheStatus status = cacheItem.status;
                            if (okToDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.uri, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!isSame || !sameTrack)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                result = true;
                            }
                        }
                        // The current track's entry takes the service state: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state the entry is left
                        // unchanged.
                        if (isSame && sameTrack) {
                            CacheItem.CacheStatus status;
                            if (activity.audioService.isPlaying()) {
                                status = activity.audioService.isStreaming()
                                    ? CacheItem.CacheStatus.STREAMING
                                    : CacheItem.CacheStatus.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheStatus.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(uri, status);
                            result = true;
                        }
                    }
                } else {
                    // With no audio service, only the file checks run; player-related statuses are
                    // left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (okToStore && isCachedFileAvailable(activity, cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.markComplete(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (okToStore && isCachedFileAvailable(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.markComplete(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when something changed and the task was not cancelled, for
            // example by onStop.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
