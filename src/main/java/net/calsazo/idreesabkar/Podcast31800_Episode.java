/*
 * Shows one podcast episode taken from a shared playlist, with play, pause, seek, stream and
 * download controls, and keeps that view in step with a playback service and a download cache
 * service. onStart loads the track, binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters, so the services and receivers exist
 * only between those two calls. When the playback service connects, it and the activity settle on
 * one playlist instance. Most state the methods share is the playlist plus trackIndex, which name
 * the episode on screen. Each UI refresh compares the service's playlist and current index against
 * that pair before it shows live position or pause state.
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

public class Podcast31800_Episode extends AndromoActivity {

    //Static variables
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Gates every download action shown to the user: while false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and the context menu leaves out its two download entries.
     * Nothing shown here assigns it.
     */
    private static boolean downloadEnabled = false;

    //Variables
    int sectionId = -1;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     * audioBindRequested is set as soon as bindService is called, so onStart does not bind a
     * second time while a connection is still pending. onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean audioBindRequested;
    private boolean cacheBindRequested;
    private int toolbarColor;
    /**
     * Default tint for icons and text. applyIconColor overwrites it with a theme color or a
     * toolbar swatch color.
     */
    private int iconColor = 0xdfffffff;
    /**
     * May be swapped for the service's own instance when isSamePlaylist matches, so both sides
     * then read the same current index and player state.
     */
    private Playlist playlist;
    /**
     * -1 means no episode is loaded. loadTrack changes it only when the playlist has an item at
     * the requested index. onSaveInstanceState stores it so a recreated activity reopens the same
     * episode.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item entirely rather than hiding it.
     */
    private boolean shareEnabled = false;
    /**
     * Used by the Play button and the Play context item. onStart replaces this STREAM default with
     * the user's preferred play mode.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Posts the delayed status restore that follows a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();

    //Views
    private View buttonsLayout;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * These stay null until onCreateOptionsMenu runs, so updateMenuItems and updateGotoTrackItem
     * do nothing before the menu exists.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Flipped by the blinker on every run, so successive runs alternately show and hide the
     * current-time text.
     */
    private boolean blinkVisible;

    //Services
    private AudioService audioService;
    private AudioCacheService cacheService;

    //Handlers
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Settles which playlist the shared playback service holds once the bind completes, then
     * refreshes the seek bar and the menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands the service over through serviceRef.get(). If that yields null,
            // serviceBound stays false and nothing else in this callback runs.
            audioService = (AudioService)binder.serviceRef.get();
            if (audioService != null)
            {
                serviceBound = true;

                refreshSeekBar();

                // With a playlist already loaded, there are three outcomes. If the service holds
                // the same playlist, the activity adopts the service's instance. If the service
                // holds a different playlist and is idle, the service takes this activity's
                // playlist. If the service holds nothing, it also takes this one.
                if (playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                        }
                        else
                        {
                            // A different playlist that is Preparing, Playing or Paused is left in
                            // the service, so opening this screen does not interrupt another
                            // episode list.
                            if (servicePlaylist.playerState != AudioService.PlayerState.Preparing && servicePlaylist.playerState != AudioService.PlayerState.Playing && servicePlaylist.playerState != AudioService.PlayerState.Paused)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Forces onPrepareOptionsMenu to run again, so the goto-track item is
                    // recomputed now that the service is known.
                    supportInvalidateOptionsMenu();

                    //If the current track is paused in the service, make the time display blink
                    if (audioService != null)
                    {
                        // Blinking starts only if the service's current index is the one shown,
                        // the service is paused, and its current item is the same as the
                        // playlist's current item. A paused different episode leaves the time text
                        // steady.
                        if (playlist.getCurrentIndex() == trackIndex && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null)
                            {
                                if ((item.isSameAs(audioService.getCurrentItem())))
                                {
                                    startBlinking();
                                }
                            }
                        }
                    }

                }
                else
                {
                    //Pick up the service's playlist if it belongs to this activity
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // With no playlist of its own, the activity adopts the service's playlist only
                    // when the service was tagged with type 2. The class name must equal the
                    // playlist's activityClassName, or contain its activityTag. The activity then
                    // loads whichever track the service has current.
                    if (servicePlaylist != null && servicePlaylist.size() > 0)
                    {
                        if (audioService.playerType == 2)
                        {
                            String myClassName = Podcast31800_Episode.this.getClass().getName();
                            if (myClassName.equals(servicePlaylist.activityClassName) || myClassName.contains(servicePlaylist.activityTag))
                            {
                                playlist = servicePlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The request flag is left as it is, so onStop still unbinds this connection.
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Once the cache service is reachable, shows the cached status of the displayed episode and,
     * where suitable, its saved listening position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            // Set even when the reference is null, so onStop still unbinds a connection that
            // delivered nothing.
            cacheBound = true;

            if (cacheService != null)
            {
                // Selects the shared cache file and merges this section's own file into it.
                // onStart repeats the same pair when the service is already bound. The LOADED
                // broadcast is accepted for either name.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast31800_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        refreshStatusFor(item.uri);

                        // Saved progress is skipped when the playback service is on this very
                        // track, because refreshSeekBar and progressUpdater already show the live
                        // position there. A stale stored value would fight with it.
                        boolean restoreProgress = true;
                        if (audioService != null)
                        {
                            boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (playlistMatch && audioService.currentTrackIndex == trackIndex) restoreProgress = false;
                        }

                        if (restoreProgress) restoreSavedProgress(item.uri);
                    }

                    // The download, cancel and delete items depend on cache status, which could
                    // not be read before this point.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheService = null;
        }
    };

    //Toggles the visibility of the current time display on each tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Does nothing until the current-time view has been looked up. stopBlinking forces the
            // view back to visible, so the hidden phase never sticks.
            if (Podcast31800_Episode.this.currentTimeText != null)
            {
                if (blinkVisible)
                {
                    Podcast31800_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    Podcast31800_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position about once a second while the service plays, and moves the bar
     * only when the service's playlist and index match the shown episode. The loop stops
     * rescheduling as soon as the service is no longer playing, or once onStop has cleared seekBar
     * or audioService.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (Podcast31800_Episode.this.seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    boolean playlistMatch = false;
                    if (Podcast31800_Episode.this.playlist != null)
                    {
                        playlistMatch = Podcast31800_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    }

                    // For example, if the service plays index 4 of the same playlist while index 2
                    // is shown, the bar is left untouched. It may still show the saved position
                    // for index 2.
                    boolean trackMatch = (playlistMatch && audioService.currentTrackIndex == trackIndex);

                    if (trackMatch)
                    {
                        int currentTime = audioService.getCurrentPosition();
                        if (currentTime > 0)
                        {
                            Podcast31800_Episode.this.seekBar.setProgress(currentTime);
                            Podcast31800_Episode.this.setCurrentTime(FormatUtils.formatMillis(currentTime));
                        }
                        else
                        {
                            Podcast31800_Episode.this.seekBar.setProgress(0);
                            Podcast31800_Episode.this.setCurrentTime("0:00");
                        }
                    }
                }

                // A paused service still gets one last position update above, but no further runs
                // are queued.
                if (audioService.isPlaying())
                {
                    //Re-schedule again in 1 second
                    Podcast31800_Episode.this.seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.checkReachable(this, "material");
    }

    //Returns the string to be used for Analytics when data from this activity is sent (could be different from the title)
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast31800_activity_title);
    }

    //Returns a string that describes what kind of activity this is. Used for Analytics
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * An argument of -1 means "use the toolbar theme's color". If the theme attribute does not
     * resolve, the previous iconColor is kept. An opaque white passed as an int also equals -1 and
     * takes the theme path. The chosen color tints the play and pause icons and five text views.
     * Views absent from the layout are skipped.
     */
    private void applyIconColor(int iconColor)
    {
        if (iconColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // resolveAttr returns 0 when the attribute is not set in the current theme, so the
            // style lookup is skipped.
            if (toolbarThemeResId != 0)
            {
                this.iconColor = ThemeUtils.getStyleColor(ThemeUtils.resolveStyle(this, toolbarThemeResId));
            }
        }
        else
        {
            this.iconColor = iconColor;
        }

        //Tint the play and pause icons
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN keeps the icon's shape and alpha but replaces its pixels with the tint color.
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        //Set the text color
        TextView textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.iconColor);
        }

        textView = findViewById(R.id.status_text);
        if (textView != null)
        {
            textView.setTextColor(this.iconColor);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.iconColor);
        }

        textView = findViewById(R.id.track_text);
        if (textView != null)
        {
            textView.setTextColor(this.iconColor);
        }

        textView = findViewById(R.id.date_text);
        if (textView != null)
        {
            textView.setTextColor(this.iconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no swatch background. The control bar and header then keep their layout
        // backgrounds, but text and icons are still recolored from textColor.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = findViewById(R.id.episode_header);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyIconColor(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        //Set the title. The base class implementation of setToolbarTitle will do nothing if no toolbar is enabled
        setToolbarTitle(R.string.Podcast31800_activity_title);

        // The controls are inflated from episode_controls into the stub's place. With NO_ID the
        // inflated root keeps the id its own layout gives it, instead of taking a new one from the
        // stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);

            // Inflate the viewStub
            stub.setInflatedId(ViewStub.NO_ID);
            // If inflation produced nothing, the stub is hidden so it takes no space.
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Long press on play, pause or the whole button row opens the context menu built in
        // onCreateContextMenu, with items 11 to 19.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null)
        {
            buttonsLayout = findViewById(R.id.buttons);
        }
        if (buttonsLayout != null) registerForContextMenu(buttonsLayout);


        // The section id is looked up once per instance. loadTrack uses it to build the section's
        // display name.
        if (sectionId == -1)
        {
            sectionId = AppUtils.getActivityId(this, "net.calsazo.idreesabkar.Podcast31800"); //Get the section id for this activity and record it
        }

        // Restores the shown episode after recreation. When playlist is still null here, onStart
        // does the load using this restored index, because there trackIndex is no longer -1.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) loadTrack(trackIndex);
        }

        // Only with a playlist but no restored index: the intent's TRACK_INDEX selects the
        // episode, and the playlist is re-read from the playlist manager first.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31800_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
        // Hardware volume keys on this screen adjust the music stream even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme color now. A later toolbar swatch may replace it through
        // onToolbarSwatchReady.
        applyIconColor(-1);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Replacing the stored intent matters because onStart reads TRACK_INDEX from getIntent
        // when no track is loaded yet. The manager's playlist replaces the current one only when
        // it is non-null.
        if (intent != null)
        {
            setIntent(intent);

            Playlist currentPlaylist = Podcast31800_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) playlist = currentPlaylist;

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            // A missing or -1 index keeps the episode that is already shown.
            if (newTrackIndex != -1)
            {
                loadTrack(newTrackIndex);	//This will change trackIndex if successful
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart()
    {
        // The order matters here. The track is loaded first so that both service connections find
        // playlist and trackIndex ready. The services are then bound, and the receivers
        // registered, before the final seek bar refresh.
        super.onStart();

        //Load track details if it hasn't been done already
        if (playlist == null)
        {
            playlist = Podcast31800_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
            else
            {
                //Then get trackindex from intent
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        loadTrack(index);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The connection callback arrives later on the main thread. Until then audioService is
        // null, and the refreshSeekBar at the end of this method only looks up the bar.
        if (!serviceBound && !audioBindRequested)
        {
            audioBindRequested = true;

            // The bind intent carries player type 2, which the service later reports in
            // STATE_CHANGED broadcasts and keeps in its playerType field.
            Intent intent = new Intent("net.calsazo.idreesabkar.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            // startService before bindService keeps the cache service alive after onStop unbinds,
            // so downloads can continue in the background. BIND_IMPORTANT raises the bound
            // service's priority.
            cacheBindRequested = true;

            Intent intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else //Load caches content into memory
        {
            // This branch runs when a cache bind is already pending or done. If it is bound, the
            // cache file selection and merge are repeated, just as the connection callback does.
            if (cacheBound && cacheService != null)
            {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast31800_cache.dat");
            }
        }

        // Each receiver is created only while its field is null, and onStop unregisters it and
        // nulls the field. So each start/stop cycle has at most one registration of each.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.calsazo.idreesabkar.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.idreesabkar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.calsazo.idreesabkar.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED");
            filter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR");
            filter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED");
            filter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Even before any service connects, this looks up the seek bar so later code can use the
        // field.
        refreshSeekBar();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Runs before the unbind below, while cacheService still refers to the bound service.
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // Unbinding also covers a bind that is still pending, so a connection that arrives after
        // onStop cannot leak.
        if (serviceBound || audioBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Views are dropped so the next start looks them up again. A null seekBar also stops
        // progressUpdater from rescheduling.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept so that visibility can later be toggled from updateMenuItems,
        // updateGotoTrackItem and onPrepareOptionsMenu without searching the menu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is pinned to the toolbar with a share icon. Without it,
        // the item is removed, so later lookups of R.id.share find nothing.
        if (shareEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        // Cases that return true handle everything themselves. Share and preferences only build an
        // intent and break out to the single startActivity call after the switch. Unknown ids go
        // to the base class.
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            {
                //Show the track that is currently selected in the playlist
                String message = null;
                // Jumps the page to the playlist's current track. A toast explains why when the
                // playlist has no current track or there is no playlist.
                if (playlist != null)
                {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1)
                    {
                        loadTrack(currentTrack);
                    }
                    else
                    {
                        message = getString(R.string.no_current_track);
                    }
                }
                else
                {
                    message = getString(R.string.error_no_playlist);
                }

                if (message != null) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }

            case R.id.rewind:
            {
                // The service is sent to position 0 only when it holds this playlist. The cache
                // progress reset goes to the playlist's current item, which can differ from the
                // shown episode. The bar and time text are cleared only when the shown episode is
                // the service's track.
                if (isPlaylistPlaying())
                {
                    //Use the direct service connection rather than an intent
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) cacheService.setProgress(audioItem.uri, 0);
                    }

                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;
            }

            case R.id.stop:
            {
                // The STOP intent is only sent when the service holds this playlist, so another
                // screen's playback is not stopped.
                if (isPlaylistPlaying())
                {
                    intent = new Intent("net.calsazo.idreesabkar.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }

            case R.id.share:
            {
                // The share text is the episode title, then a parenthesised list of album, artist
                // and formatted date, then a space and the uri. For example, title "Ep 5", album
                // "Show", artist "Host" and no date give "Ep 5 (Show, Host) " followed by the uri.
                // A date that DateParser cannot parse is left out.
                String shareText = "";
                String title = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String caption = audioItem.title;
                        String album = audioItem.album;
                        String artist = audioItem.artist;
                        String date = audioItem.date;

                        boolean hasAlbum = false;
                        boolean hasArtist = false;
                        boolean hasDate = false;
                        if (album != null && album.length() > 0) hasAlbum = true;
                        if (artist != null && artist.length() > 0) hasArtist = true;
                        if (date != null && date.length() > 0) hasDate = true;

                        // Only the first present field lacks a leading comma. That is why album,
                        // artist-only and date-only each have their own branch.
                        if (hasAlbum || hasArtist || hasDate)
                        {
                            caption += " (";
                            if (hasAlbum)
                            {
                                caption += album;
                                if (hasArtist)
                                {
                                    caption += ", " + artist;
                                }

                                if (hasDate)
                                {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null)
                                    {
                                        caption += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasArtist)
                            {
                                caption += artist;
                                if (hasDate)
                                {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null)
                                    {
                                        caption += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null)
                                {
                                    caption += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            caption += ")";
                        }

                        caption += " " + audioItem.uri;
                        shareText = caption;
                    }
                    // Once a playlist exists, the share text replaces the window title. If the
                    // item at trackIndex is missing, shareText is still empty and so the title
                    // becomes empty.
                    title = shareText;
                }

                //Present the share option chooser
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The title is placed into the listening_to string resource, and the intent is
                // started after the switch.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                break;
            }

            case R.id.download:
            {
                // A bound cache service is called directly. Without one, the same download is
                // requested through a service intent naming the uri, with AUTOPLAY false.
                if (cacheService != null)
                {
                    cacheService.download(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download:
            {
                if (cacheService != null) cacheService.cancelDownload(getCurrentUri());
                return true;
            }

            case R.id.delete:
            {
                // Delete follows the same split: a direct call when bound, otherwise a DELETE
                // intent carrying the uri.
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentUri());
                }
                else
                {
                    intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }

            case R.id.preferences:
            {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }

            default: return super.onOptionsItemSelected(item);
        }

        startActivity(intent);

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Builds the menu on each long press, using numeric ids 11 to 19 that
        // onContextItemSelected handles. Without both a bound cache service and a playlist, the
        // menu holds only its header.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Three branches follow. A remote episode that is not cached offers download, cancel
            // and stream actions. With no playback service, only Play is offered. Otherwise Play,
            // Pause and Stop depend on whether the service is on this episode.
            if (audioItem != null && audioItem.isRemote() && !cacheService.hasCachedFile(getCurrentUri()))
            {
                // Download entries also need downloadEnabled, and a cache status other than
                // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                if (downloadEnabled && canDownload(getCurrentUri()))
                {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri()))
                {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                //Only offer streaming if this track isn't already streaming, downloading, downloaded, playing or paused
                boolean addStream = false;
                String currentUri = getCurrentUri();
                if (cacheService != null)
                {
                    CacheItem.CacheStatus status = cacheService.getStatus(currentUri);
                    // For example, a status of NONE or CANCELLED offers Stream, while PAUSED or
                    // DOWNLOADED does not.
                    if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED) addStream = true;
                }

                if (addStream)
                {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null)
            {
                // With no service, isCurrentTrackPlaying returns false, so the condition is
                // already true at its first operand and Play is always added.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered once the bar has moved past 0, whether that position came from
            // live playback or from saved progress.
            if (seekBar != null)
            {
                if (seekBar.getProgress() > 0) addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete appears for any cached file of the shown episode, in every branch above.
            if (cacheService.hasCachedFile(getCurrentUri())) addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    private static void addMenuItemIfMissing(ContextMenu menu, int id, int resourceId)
    {
        // Prevents duplicate entries if the same id is added twice while the menu is built.
        if ((menu.findItem(id)) == null)
        {
            menu.add(0, id, 0, resourceId);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        // Cases 11, 14 and 15 break out to the common return true after the switch. The rest
        // return directly.
        switch(item.getItemId())
        {
            case 11: //Download And Play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Each request gets a new request code. Android treats PendingIntents that
                        // differ only in extras as the same one unless their request codes differ.
                        // The PendingIntent starts playback of this playlist position once the
                        // download finishes.
                        int pendingIntentId = RequestCodes.next();

                        PendingIntent resultPendingIntent = Podcast31800.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, pendingIntentId);

                        if (cacheService != null)
                        {
                            cacheService.downloadWithOptions(getCurrentUri(), false, true, resultPendingIntent);
                        }
                        else
                        {
                            intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", true);
                            intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY_INTENT", resultPendingIntent);
                            startService(intent);
                        }
                        // The break only runs when an item exists. Otherwise the case returns true
                        // without doing anything.
                        break;
                    }
                }
                return true;
            }

            case 12: //Download
            {
                if (cacheService != null)
                {
                    cacheService.download(getCurrentUri(), false);
                }
                else
                {
                    intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case 13: //Cancel download
            {
                if (cacheService != null) cacheService.cancelDownload(getCurrentUri());
                return true;
            }

            case 14: //Stream
            {
                // Streams the episode whatever the stored play-mode preference is.
                playTrack(PlayerType.STREAM);
                break;
            }

            case 15: //Play
            {
                // Uses the play mode read from preferences in onStart.
                playTrack(playerMode);
                break;
            }

            case 16: //Pause
            {
                // Pausing goes through pausePlayback, which checks again that the service is on
                // this episode.
                if (isCurrentTrackPlaying()) pausePlayback();
                return true;
            }

            case 17: //Stop
            {
                //Don't send an intent to the service if we aren't currently playing. We'll potentially stop a background service
                if (isPlaylistPlaying())
                {
                    intent = new Intent("net.calsazo.idreesabkar.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case 18: //Rewind
            {
                // Same steps as the options-menu rewind: seek the service to 0, clear saved
                // progress for the playlist's current item, and reset the bar only when the shown
                // episode is the one playing.
                if (isPlaylistPlaying())
                {
                    //Use the direct service connection rather than an intent
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) cacheService.setProgress(audioItem.uri, 0);
                    }

                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }

            case 19: //Delete
            {
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentUri());
                }
                else
                {
                    intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }

            default: return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        // The activity is closed even if the base class would handle back differently.
        finish();

        super.onBackPressed();
    }

    //Start playing the track
    private void playTrack(PlayerType mode)
    {
        //If a track currently in memory
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            //Set the playlist first so that if the service is started later the playlist starts off with the right instance
            if (audioService != null)
            {
                // The playlist is handed over before any PLAY intent. That way a service that
                // starts or is already bound plays index trackIndex from this exact instance, and
                // type 2 marks it as owned by this screen.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                // Assets and local files are sent straight to PLAY. Remote, non-live episodes then
                // go through three checks: a cached file plays, STREAM mode streams, and otherwise
                // a download starts that will autoplay. Live sources, and items that are neither
                // local, asset nor remote, lead to no action.
                if (!audioItem.isAsset() && !audioItem.isLocal())
                {
                    if (!audioItem.source.isLive() && audioItem.isRemote())
                    {
                        if (cacheService != null)
                        {
                            // A cached file is played right away, whatever the requested mode is.
                            if (cacheService.hasCachedFile(audioItem.uri))
                            {
                                Intent intent = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
                                // The bar's progress is in milliseconds, since loadTrack sets its
                                // max to duration * 1000. A bar at 90000 sends SEEK_TO 90000 and
                                // also saves 90000 as the episode's progress.
                                int pos = getSeekPosition();
                                intent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", pos);
                                cacheService.setProgress(audioItem.uri, pos);

                                CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                                if (audioService != null)
                                {
                                    // The status reads STREAMING instead of PLAYING when the
                                    // service is already streaming this same uri.
                                    if (audioService.getCurrentItem() != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) status = CacheItem.CacheStatus.STREAMING;
                                }
                                updateStatusText(status);

                                startPlaybackService(intent);
                                return;
                            }

                            // Streaming is shown as PLAYING when the service is already playing a
                            // cached copy of this uri.
                            if (mode == PlayerType.STREAM)
                            {
                                Intent intent = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
                                int pos = getSeekPosition();
                                intent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", pos);
                                cacheService.setProgress(audioItem.uri, pos);

                                CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                                if (audioService != null)
                                {
                                    if (audioService.getCurrentItem() != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) status = CacheItem.CacheStatus.PLAYING;
                                }
                                updateStatusText(status);
                                startPlaybackService(intent);
                                return;
                            }

                            // Reached only when the mode is not STREAM. If the cache status rules
                            // out a new download, nothing happens.
                            if (canDownload(audioItem.uri))
                            {
                                String fromUri = audioItem.uri;
                                if (fromUri != null && fromUri.length() > 0)
                                {
                                    if (StorageUtils.isExternalStorageAvailable())
                                    {
                                        cacheService.setProgress(audioItem.uri, getSeekPosition());
                                        // The seek position is stored before the download is
                                        // queued, so playback after the download can resume there.
                                        // The second argument is true here, while the menu
                                        // download actions pass false together with AUTOPLAY
                                        // false.
                                        boolean queued = cacheService.download(fromUri, true);
                                        if (!queued)
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }

                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // Local and asset items need no cache check. Progress is saved only when the
                    // cache service is bound.
                    Intent intent = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
                    int pos = getSeekPosition();
                    intent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", pos);
                    if (cacheService != null) cacheService.setProgress(audioItem.uri, pos);

                    updateStatusText(CacheItem.CacheStatus.PLAYING);

                    startPlaybackService(intent);
                }
            }
        }
    }

    private void startPlaybackService(Intent intent)
    {
        startService(intent);

        // startService has already delivered the intent. Binding afterwards lets the activity
        // track the service's state. When already bound, the seek bar is refreshed to pick up the
        // new playback.
        if (!serviceBound)
        {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshSeekBar();
        }
    }

    /**
     * Fills the page for the episode at the given index and then brings the seek bar, menus and
     * play state into line. An index without an item changes nothing, trackIndex included.
     */
    private void loadTrack(int trackIndex)
    {
        //Sanity check
        if (playlist == null) return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
            this.trackIndex = trackIndex;
            String title = audioItem.title;
            String description = audioItem.description;
            String date = "";
            if (audioItem.date != null && audioItem.date.length() > 0)
            {
                Date pubDate = DateParser.parse(audioItem.date);
                Date today = new Date();
                if (pubDate != null)
                {
                    // Recent dates show as an abbreviated relative span measured in minutes or
                    // more, counted from now. A date DateParser cannot read is shown exactly as
                    // stored.
                    date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }
                else
                {
                    date = audioItem.date;
                }
            }

            TextView textView = findViewById(R.id.title_text);
            if (textView != null)
            {
                textView.setText(title);
            }

            textView = findViewById(R.id.track_text);
            if (this.trackIndex != -1 && playlist != null)
            {
                // The position is shown 1-based: index 2 in a 12-item playlist passes 3 and 12 to
                // the x_of_y resource.
                String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                if (textView != null)
                {
                    textView.setText(trackText);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else if (textView != null)
            {
                textView.setVisibility(View.GONE);
            }

            textView = findViewById(R.id.date_text);
            if (date != null && date.length() > 0)
            {
                if (textView != null)
                {
                    textView.setText(date);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else if (textView != null)
            {
                textView.setVisibility(View.GONE);
            }

            textView = findViewById(R.id.description_text);
            if (textView != null)
            {
                // A null description is replaced by a placeholder string. An empty one is shown as
                // is.
                if (description == null) description = getString(R.string.no_description);
                textView.setText(description);
            }

            TextView headingText = findViewById(R.id.artist_heading);
            View line = findViewById(R.id.artist_line);
            textView = findViewById(R.id.artist_text);

            String artistText = "";

            if (artistText.length() > 0)
            {
                if (headingText != null) headingText.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(artistText);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingText != null) headingText.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // The status text comes from the cache service, if bound. The download bar stays
            // visible only while this episode is DOWNLOADING.
            refreshStatusFor(audioItem.uri);

            //Hide the download progress unless this track is currently downloading
            CacheItem.CacheStatus status = getCacheState(audioItem.uri);
            if (status != CacheItem.CacheStatus.DOWNLOADING) hideDownloadProgress();

            if (audioItem.duration > 0)
            {
                setTotalTime(FormatUtils.formatSeconds(audioItem.duration));

                if (getSeekBar() != null)
                {
                    // The item's duration is in seconds, and the bar works in milliseconds: 1800 s
                    // gives a max of 1800000. An item with no positive duration keeps the previous
                    // max.
                    seekBar.setMax(audioItem.duration * 1000);
                }
            }

            // Stored progress is applied after the duration sets the bar's maximum, so it is not
            // cut to the last track's maximum.
            restoreSavedProgress(audioItem.uri);

            // syncWithService then overlays the live player state when the service is bound.
            updateGotoTrackItem();
            updateMenuItems();
            syncWithService();
            String title2 = getActivityTitleForAnalytics();
            String page = "Podcast (" + AppUtils.getActivityName(this, sectionId) + ")";
        }
    }

    /**
     * Shows the stored listening position for the uri, or resets to 0:00 when none is stored.
     * Without a bound cache service it changes nothing.
     */
    private void restoreSavedProgress(String fromUri)
    {
        if (cacheService != null)
        {
            int position = cacheService.getProgress(fromUri);
            if (position > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatMillis(position));
                }
            }
            else
            {
                resetProgress();
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its player state is. Stop and
     * rewind use it to avoid acting on another screen's playback.
     */
    private boolean isPlaylistPlaying()
    {
        if (audioService != null && playlist != null)
        {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) return true;
        }
        return false;
    }

    /**
     * Adds the index test to isPlaylistPlaying, and again does not look at whether the service is
     * actually playing.
     */
    private boolean isCurrentTrackPlaying()
    {
        if (audioService != null && playlist != null)
        {
            return (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
        }
        return false;
    }
    
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeText == null)
        {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(time);
        }
    }

    //Stops the blinking and leaves the current time visible
    private void stopBlinking()
    {
        // The view is made visible after the timer stops, so the blinking never leaves the time
        // hidden.
        if (blinker != null)
        {
            if (this.currentTimeText != null)
            {
                blinker.stop();

                this.currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinking()
    {
        if (blinker != null) blinker.start();
    }

    /**
     * Also looks up the bar if needed, so it works after onStop has cleared the field.
     */
    private void resetProgress()
    {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    //Returns the cached status for the uri, or the fallback if the cache has none
    private CacheItem.CacheStatus resolveCacheState(String fromUri, CacheItem.CacheStatus fallback)
    {
        CacheItem.CacheStatus status;
        if (cacheService != null)
        {
            status = cacheService.getStatus(fromUri);
        }
        else
        {
            status = CacheItem.CacheStatus.NONE;
        }

        // Cache status wins over the player state. DOWNLOADED is returned as it is, while NONE, or
        // no cache service at all, yields the fallback such as PLAYING or STOPPED.
        if (status != CacheItem.CacheStatus.NONE) return status;

        return fallback;
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheState(String fromUri)
    {
        if (cacheService != null)
        {
            return cacheService.getStatus(fromUri);
        }

        return CacheItem.CacheStatus.NONE;
    }

    //Synchronizes UI state with the service's state
    private void syncWithService()
    {
        // Applies the service's state to the play/pause buttons, blinking and status text, just as
        // the STATE_CHANGED receiver does. Unlike the receiver, it does not first check that the
        // service is on this episode.
        if (audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlayerState state = audioService.getPlayerState();

            if (state == AudioService.PlayerState.Playing)
            {
                refreshSeekBar();
                stopBlinking();
                updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
            }
            else if (state == AudioService.PlayerState.Paused)
            {
                startBlinking();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlayerState.Stopped)
            {
                resetProgress();
                stopBlinking();
                updateStatusText(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
            }
            else if (state == AudioService.PlayerState.Preparing)
            {
                stopBlinking();

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // "Buffering" appears only when a remote episode must be fetched over the
                        // network because no cached copy is known. Without a cache service, every
                        // remote item counts as uncached.
                        if (item.isRemote() && (cacheService == null || !cacheService.hasCachedFile(item.uri)))
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    //Show the pause button after hiding the play button
    private void updatePlayPauseButtons(boolean showPauseButton)
    {
        if (playButton == null) playButton = findViewById(R.id.play);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (buttonsLayout == null) buttonsLayout = findViewById(R.id.buttons);

        if (buttonsLayout != null)
        {
            // Tapping anywhere in the button row performs whichever action the visible button
            // offers.
            buttonsLayout.setOnClickListener((showPauseButton) ? pauseClickListener : playClickListener);
        }

        if (playButton != null) playButton.setVisibility((showPauseButton) ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility((showPauseButton) ? View.VISIBLE : View.GONE);
    }

    private void setTotalTime(String duration)
    {
        if (totalTimeText == null)
        {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(duration);
        }
    }

    private void refreshSeekBar()
    {
        // The bar is looked up every time, so this works after onStop has nulled the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean playlistMatch = false;
            if (playlist != null)
            {
                playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            }
            boolean trackMatch = (playlistMatch && audioService.currentTrackIndex == trackIndex);

            // Live values are used only when the service has prepared media for this exact
            // episode. Otherwise the bar shows the position saved in the cache, which is 0 when
            // nothing is stored.
            if (audioService.isPrepared() && trackMatch)
            {
                seekBar.setMax(audioService.getDuration());
                int currentTime = audioService.getCurrentPosition();
                if (currentTime > 0)
                {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(FormatUtils.formatMillis(currentTime));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0)
                {
                    setTotalTime(FormatUtils.formatMillis(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }

                //Set handler to update the position - do this only if we are currently playing
                if (audioService.isPlaying())
                {
                    //Re-schedule again in 1 second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                // Without a cache service or an item, only the bar is reset and the time text is
                // left as it was.
                AudioItem item = null;
                if (playlist != null) item = playlist.getItem(trackIndex);
                if (cacheService != null && item != null)
                {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatMillis(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            //Hook after setup so that we can pick up only user input
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user count, so setProgress calls from code do not seek.
                    // The service seeks only when it is on this episode, but the new position is
                    // saved to the cache either way, so a later play starts from there.
                    if (fromUser && audioService != null)
                    {
                        boolean playlistMatch = false;
                        if (playlist != null)
                        {
                            playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                        }
                        boolean trackMatch = (playlistMatch && audioService.currentTrackIndex == trackIndex);

                        if (trackMatch)
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(FormatUtils.formatMillis(progress));

                        if (cacheService != null)
                        {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
            });

            //Only show pause if we are currently playing the current track
            boolean playing = false;
            // The pause button shows only while the service is playing this episode. A paused or
            // different track shows play.
            if (audioService.isPlaying())
            {
                if (trackMatch)
                {
                    playing = true;
                }
            }
            updatePlayPauseButtons(playing);
        }
    }

    private void pausePlayback()
    {
        if (audioService != null)
        {
            if (playlist != null)
            {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pause from this screen never reaches a different episode. The cache status is
                // set to PAUSED before the PAUSE intent is sent.
                if (playlistMatch && audioService.currentTrackIndex == trackIndex)
                {
                    if (cacheService != null) cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);

                    Intent intent = new Intent("net.calsazo.idreesabkar.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
        }
    }

    /**
     * 0 when the layout has no seek bar.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
        {
            return this.seekBar.getProgress();
        }

        return 0;
    }

    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private String getCurrentUri()
    {
        // The empty string stands for no playlist or no item. Receivers require a non-empty uri
        // before comparing, so an empty result never matches a broadcast.
        String fromUri = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) fromUri = item.uri;
        }

        return fromUri;
    }

    private boolean isCurrentUri(String fromUri)
    {
        // Null and empty uris never count as the current one.
        return (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()));
    }

    private boolean isCurrentTrack()
    {
        // Compares the playlist's own current index, which the service moves during playback, with
        // the index shown on the page.
        if (playlist != null && playlist.getCurrentIndex() == trackIndex) return true;
        return false;
    }

    private boolean canDownload(String fromUri)
    {
        boolean canDownload = false;
        if (cacheService != null)
        {
            CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
            // Without a cache service nothing can be downloaded. For example, NONE, CANCELLED or
            // PAUSED allow a download, while QUEUED or DOWNLOADING do not.
            if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) canDownload = true;
        }

        return canDownload;
    }

    private boolean isQueuedOrDownloading(String fromUri)
    {
        boolean isQueued = false;
        if (cacheService != null)
        {
            CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
            // Also counts a queued download, which isDownloading below does not.
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) isQueued = true;
        }

        return isQueued;
    }

    private boolean isDownloading(String fromUri)
    {
        boolean downloading = false;
        if (cacheService != null)
        {
            CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.DOWNLOADING) downloading = true;
        }

        return downloading;
    }

    /**
     * Shows free text. updateStatusText shows an enum status instead.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
        {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    private void refreshStatusFor(String fromUri)
    {
        if (cacheService != null)
        {
            updateStatusText(cacheService.getStatus(fromUri));
        }
    }

    private void updateStatusText(CacheItem.CacheStatus status)
    {
        if (statusText == null) statusText = findViewById(R.id.status_text);
        if (statusText != null)
        {
            // STOPPED and READY clear the line. Every other status shows its own display text.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getDisplayText(this));
            }
        }
    }

    /**
     * Attached to the pause button and, while playing, to the button row.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            // The stored play mode decides between streaming and downloading for remote episodes.
            playTrack(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Reacts to playback service broadcasts. State changes apply only to this screen's episode,
     * and any other state change resets the controls to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.calsazo.idreesabkar.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("net.calsazo.idreesabkar.extra.STATE");
                int playerType = intent.getIntExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.calsazo.idreesabkar.extra.CURRENT_ITEM");

                //Only react when the service is playing this activity's current track
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // The STATE extra must name a PlayerState constant, since valueOf rejects
                    // anything else.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    Podcast31800_Episode.this.updatePlayPauseButtons(state == AudioService.PlayerState.Playing);

                    CacheItem.CacheStatus status;
                    if (state == AudioService.PlayerState.Playing)
                    {
                        refreshSeekBar();
                        stopBlinking();
                        status = Podcast31800_Episode.this.resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                    }
                    else if (state == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                        status = CacheItem.CacheStatus.PAUSED;
                    }
                    else if (state == AudioService.PlayerState.Stopped)
                    {
                        resetProgress();
                        stopBlinking();

                        status = Podcast31800_Episode.this.resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                    }
                    else if (state == AudioService.PlayerState.Preparing)
                    {
                        stopBlinking();

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null)
                            {
                                if (item.isRemote() && (cacheService == null || !cacheService.hasCachedFile(item.uri)))
                                {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                        // Preparing and unknown states return early. So the status line keeps
                        // "buffering" or its previous text, and the goto-track item is not
                        // updated.
                        return;
                    }
                    else
                    {
                        return;
                    }

                    updateStatusText(status);

                    if (AudioService.PlayerState.valueOf(stateString) == AudioService.PlayerState.Playing) updateGotoTrackItem();
                }
                else
                {
                    // Any state change for another player type, playlist or episode returns this
                    // page to idle: progress 0:00, the play button shown and the time text steady.
                    Podcast31800_Episode.this.resetProgress();
                    Podcast31800_Episode.this.updatePlayPauseButtons(false);
                    Podcast31800_Episode.this.stopBlinking();
                }
            }
            else if ("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED".equals(action))
            {
                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILE");
                if (Podcast31800_Episode.this.isCurrentUri(fromUri))
                {
                    // The pushed position is shown and also saved as the episode's progress.
                    int position = intent.getIntExtra("net.calsazo.idreesabkar.extra.SEEK_POSITION", 0);
                    if (Podcast31800_Episode.this.getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    }

                    if (cacheService != null)
                    {
                        cacheService.setProgress(fromUri, position);
                    }
                }
            }

            else if ("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }

            else if ("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED".equals(action))
            {
                // -1 is the default when the extra is missing.
                int trackIndex = intent.getIntExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", -1);
                // Load only on an actual change in this playlist; an index of -1 is passed on to
                // loadTrack.
                if (trackIndex != Podcast31800_Episode.this.trackIndex && isPlaylistPlaying()) loadTrack(trackIndex);
            }

            else if ("net.calsazo.idreesabkar.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while bound, and as a generic status without the service's
                // message.
                if (audioService != null)
                {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows byte-level download progress for the displayed episode, and clears it when the
     * download is cancelled or fails.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("net.calsazo.idreesabkar.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    long progressBytes = intent.getLongExtra("net.calsazo.idreesabkar.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("net.calsazo.idreesabkar.extra.TOTAL_BYTES", 0L);
                    // With a known size, the status shows both counts and the bar is updated. With
                    // an unknown size (total 0), only the bytes so far are shown and the bar is
                    // left alone.
                    if (totalBytes > 0)
                    {
                        setStatusMessage(FormatUtils.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        
                        // ProgressBar takes int values, so the long byte counts are converted to
                        // kilobytes with FormatUtils.toProgressUnits first.
                        int progressKBytes = FormatUtils.toProgressUnits(progressBytes);
                        int totalKBytes = FormatUtils.toProgressUnits(totalBytes);
                        
                        if (downloadProgress == null)
                        {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(totalKBytes);
                            downloadProgress.setProgress(progressKBytes);
                            // The bar hides itself once progress reaches the total.
                            downloadProgress.setVisibility((progressKBytes < totalKBytes) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusMessage(FormatUtils.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            }
            else if ("net.calsazo.idreesabkar.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("net.calsazo.idreesabkar.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // A non-empty message from the downloader is shown inside the error_message
                    // resource. Otherwise the generic ERROR status is shown.
                    String message = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts, filtering by the displayed episode's uri. LOADED is the
     * exception and is filtered by cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
                // Only the two cache files this screen uses matter, as set in the cache
                // connection.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31800_cache.dat")))
                {
                    updateMenuItems();
                }
            }

            else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    updateMenuItems();
                }
            }

            else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    hideDownloadProgress();
                    updateMenuItems();

                    // Already cached and freshly downloaded are treated the same way. If the
                    // service is on this episode, its live position is stored with the status so
                    // playback from the file can resume there.
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    if (cacheService != null && playlist != null)
                    {
                        // -1 marks that no position is available, and only the status is stored.
                        // With the service on this track, its position is stored along with
                        // DOWNLOADED.
                        int progress = -1;
                        if (isCurrentTrackPlaying())
                        {
                            progress = audioService.getCurrentPosition();
                        }
                        if (progress != -1)
                        {
                            cacheService.setProgressAndStatus(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }

            else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // The "deleted" message stays up for 4.5 seconds. After that the status line
                    // is rebuilt from the player state if the service is playing or paused, or
                    // else from the cache status, and the menu is updated.
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else
                                    {
                                        if (cacheService != null) updateStatusText(cacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                else
                                {
                                    if (cacheService != null) updateStatusText(cacheService.getStatus(getCurrentUri()));
                                }

                                updateMenuItems();
                            }
                        }, 4500L);
                    }

                    // The toast is shown right away, independently of the delayed status restore.
                    Toast.makeText(Podcast31800_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }

            else if ("net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }

            else if ("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String message = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            }

            else if ("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This action names the file in the FILE extra, not FROM_URI.
                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String statusText = intent.getStringExtra("net.calsazo.idreesabkar.extra.STATUS");
                    if (statusText != null)
                    {
                        // The STATUS extra must name a CacheStatus constant, since valueOf rejects
                        // anything else.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Keeps the goto-track item visible only while the service holds this playlist and the
     * playlist's current track is not the one shown. The menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            boolean visible = gotoTrackItem.isVisible();
            boolean newVisibility = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
            if (visible != newVisibility)
            {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows download and cancel only for a remote episode that is not yet cached, and delete only
     * for one that is. Without a cache service or a playlist, all three are hidden.
     */
    private void updateMenuItems()
    {
        boolean updatePerformed = false;
        if (cacheService != null && playlist != null)
        {
            String fromUri = getCurrentUri();
            boolean showDownloadOptions = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                if (audioItem.isRemote())
                {
                    if (!cacheService.hasCachedFile(fromUri)) showDownloadOptions = true;
                }
            }

            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean newVisibility = (showDownloadOptions && canDownload(fromUri));
                if (visible != newVisibility)
                {
                    downloadItem.setVisible(newVisibility);
                    updatePerformed = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                // Here cancel needs an active DOWNLOADING status. onPrepareOptionsMenu also shows
                // it for QUEUED.
                boolean newVisibility = (showDownloadOptions && isDownloading(fromUri));
                if (visible != newVisibility)
                {
                    cancelDownloadItem.setVisible(newVisibility);
                    updatePerformed = true;
                }
            }

            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean newVisibility = false;
                if (audioItem != null && audioItem.isRemote() && cacheService.hasCachedFile(getCurrentUri())) newVisibility = true;
                if (visible != newVisibility)
                {
                    deleteItem.setVisible(newVisibility);
                    updatePerformed = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                updatePerformed = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                updatePerformed = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                updatePerformed = true;
            }
        }

        // The menu is rebuilt only when a visibility changed. onPrepareOptionsMenu then applies
        // the final rules, including the downloadEnabled gate.
        if (updatePerformed) supportInvalidateOptionsMenu();
    }

    /**
     * Runs whenever the menu is invalidated, and decides the final visibility of the goto-track
     * and download items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                int currentTrack = playlist.getCurrentIndex();
                // For example, with the service on this playlist at index 5 while index 2 is
                // shown, goto appears. At index 2, or with no current track (-1), it is hidden.
                gotoTrackItem.setVisible(playlistMatch && currentTrack != -1 && currentTrack != trackIndex);
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        // This check comes before any cache status, so with downloads disabled none of the three
        // items can appear.
        if (!downloadEnabled)
        {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        else if (cacheService != null && playlist != null)
        {
            String fromUri = getCurrentUri();
            boolean showDownloadOptions = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                if (audioItem.isRemote())
                {
                    if (!cacheService.hasCachedFile(fromUri)) showDownloadOptions = true;
                }
            }

            if (downloadItem != null)
            {
                downloadItem.setVisible(showDownloadOptions && canDownload(fromUri));
            }

            if (cancelDownloadItem != null)
            {
                // Unlike updateMenuItems, a QUEUED download also shows the cancel item here.
                cancelDownloadItem.setVisible(showDownloadOptions && isQueuedOrDownloading(fromUri));
            }

            if (deleteItem != null)
            {
                if (audioItem != null && audioItem.isRemote() && cacheService.hasCachedFile(getCurrentUri()))
                {
                    deleteItem.setVisible(true);
                }
                else
                {
                    deleteItem.setVisible(false);
                }
            }
        }
        else
        {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
