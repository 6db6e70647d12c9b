/*
 * Runs an audio list screen: it builds or fetches a track list, shows it in a RecyclerView, and
 * drives a bound AudioService through intents for play, pause, previous, next and stop. A list
 * that needs expanding goes through a manager service chosen by the subclass. The manager's local
 * broadcasts either show the loaded list, start an expansion when nothing usable was saved, or
 * stop the refresh spinner. The screen binds and registers its receivers in onStart and undoes
 * both in onStop, where an expandable list is also handed back to the manager to save. A row's
 * context menu opens progress dialog 3, which starts a background lookup; the subclass callbacks
 * then fill the info fields and open result dialog 2, whose rows and scroll position survive
 * recreation through the saved state.
 */
package net.calsazo.idreesabkar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * The audio player screens (Audioplayer_*): one track list, played through AudioService, loaded,
 * expanded and saved through the screen's own playlist manager, with a track-info entry in each
 * row's context menu. A subclass names its resources, calls its manager and builds its track-info
 * callbacks.
 */
abstract class AudioplayerActivity extends AndromoActivity implements View.OnClickListener,
        RowActionListener.TrackClickListener, RowActionListener.TrackContextMenuListener {

    /**
     * Static, so every instance of every subclass shares one helper; here it serves only
     * isParentReachable.
     */
    static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /** The headings, separator lines and texts of dialog 2's rows below the title. */
    private static final int[][] INFO_ROWS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};

    /**
     * The service class that newManagerIntent addresses for SAVE and EXPAND.
     */
    private final Class<?> managerClass;
    /**
     * String resource for the toolbar title and the analytics title.
     */
    private final int titleRes;
    /**
     * With titlesRes, descriptionsRes and typesRes: the array resources describing the tracks,
     * used to build a fixed list, passed as EXPAND extras, and read by Playlist.isExpandable
     * (types and files).
     */
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int typesRes;

    /**
     * The list on screen, null until built or loaded; showPlaylist may swap in the service's own
     * instance, so moving its cursor here also moves the service's cursor.
     */
    Playlist playlist;
    /**
     * Set only from onServiceConnected and cleared on disconnect and in onStop, so every use
     * checks it for null first.
     */
    AudioService audioService;
    /**
     * What bindService returned; onStop unbinds only when this is true.
     */
    boolean serviceBound;
    RecyclerView recyclerView;
    /**
     * Created during construction on the main thread, so progress ticks and lookup results run on
     * the UI thread.
     */
    final Handler mainHandler = new Handler();
    /**
     * Fixed in onCreate; it decides whether the manager is used, whether Refresh is offered and
     * whether onStop saves.
     */
    boolean playlistExpandable;
    /**
     * The running lookup; cancelled in onStop or when dialog 3 is cancelled, and cleared by
     * resetDisplay.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * The item dialog 3 looks up; saved with the instance state so a recreated dialog 3 can start
     * its lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * Dialog 2's content, inflated anew each time the dialog is built.
     */
    View trackInfoView;
    /**
     * Scroll offset that onPrepareDialog restores in dialog 2; updateDisplay resets it to 0 for
     * new info.
     */
    int trackInfoScrollY;

    /** A live stream url whose status page failed; it is not looked up again. */
    volatile String lastBadHtml;
    /** Dialog 2's rows: title, artist, album, year, stream status, location. */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
            trackInfoUri;
    /**
     * True from setInfo until closeInfo; while it is false, getInfo returns null, so nothing is
     * saved or shown.
     */
    boolean showingTrackInfo;

    /**
     * Null when the list is not expandable or the menu does not exist yet; showSpinner checks for
     * that.
     */
    private MenuItem refreshItem;
    /**
     * Remembers the spinner state so a menu created later starts in the same state.
     */
    private boolean expanding;
    private LocalBroadcastManager broadcastManager;

    /**
     * The service reference arrives asynchronously, some time after bindService in onStart.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Runs showPlaylist again now that the service is known, so a matching list is swapped
            // for the service's instance and the controls show what it plays.
            showPlaylist(playlist);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is cleared; serviceBound stays true, so onStop still unbinds.
            audioService = null;
        }
    };

    /** AudioService's broadcasts: the controls follow the service. */
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every service broadcast refreshes the controls, whatever its action.
            updateControls();
            String error = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
            // The error replaces the now-playing text that updateControls just set, but only when
            // the service is playing this list.
            if (error != null && isPlayingPlaylist()) {
                ((TextView) findViewById(R.id.track_title)).setText(error);
            }
        }
    };

    /** The manager's answers: a loaded or expanded list is shown; a list not loaded is expanded. */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The manager's broadcasts are namespaced by the subclass prefix, for example prefix +
            // "broadcast.PLAYLIST_LOADED".
            String broadcast = getActionPrefix() + "broadcast.";
            if (action.equals(broadcast + "PLAYLIST_NOT_LOADED")) {
                // No usable saved copy: expand from the resources instead, which also starts the
                // spinner.
                expandPlaylist();
                return;
            }
            // Every non-error action shows the manager's list when it holds one.
            if (!action.equals(broadcast + "ERROR") && getManagerPlaylist() != null) {
                showPlaylist(getManagerPlaylist());
            }
            // A load leaves the spinner as it is; the end of an expansion, or an error, stops it.
            if (!action.equals(broadcast + "PLAYLIST_LOADED")) {
                showSpinner(false);
            }
        }
    };

    /** Moves the seek bar and the time along while the service plays. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // updateControls posts this again after 1000 ms while playing, so it loops until
            // playback stops or onStop removes it.
            updateControls();
        }
    };

    /**
     * The subclass supplies its manager service and the resource ids of its title and track
     * arrays.
     */
    AudioplayerActivity(Class<?> managerClass, int titleRes, int filesRes, int titlesRes,
                        int descriptionsRes, int typesRes) {
        this.managerClass = managerClass;
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.typesRes = typesRes;
    }

    /** The manager's LOAD intent for the file. */
    abstract Intent createLoadIntent(String fileName);

    /**
     * Prefix for the manager's action and broadcast names; strings such as "action.SAVE" or
     * "broadcast.ERROR" are appended to it.
     */
    abstract String getActionPrefix();

    /** The manager is loading (or expanding) a list. */
    abstract boolean isLoading();

    /**
     * While true, onCreate only shows the spinner and sends no LOAD request.
     */
    abstract boolean isExpanding();

    /**
     * While true, onStop does not hand over the list or send SAVE.
     */
    abstract boolean isSavingOrExpanding();

    /**
     * The manager's shared list, which the manager fills and which broadcasts tell this screen to
     * show.
     */
    abstract Playlist getManagerPlaylist();

    /**
     * Sets the list the manager works on; it must be set before SAVE or EXPAND is sent.
     */
    abstract void setManagerPlaylist(Playlist playlist);

    /** The track-info callbacks: live status lookup, tags, no details, failure toast. */
    abstract HtmlFetchTask.LookupCallback newLookupCallback(AudioItem item);

    /**
     * Receives the tags found by the asset and stream lookup tasks.
     */
    abstract InfoCallback newInfoCallback(AudioItem item);

    /**
     * Posted instead of a fetch when a live url's status page has already failed.
     */
    abstract Runnable newNoDetailsRunnable(AudioItem item);

    /**
     * Posted when there is no item to look up, or when its asset cannot be opened.
     */
    abstract Runnable newFailureRunnable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleRes);

        // The stub is replaced by the music_controls layout, whose views are found by id below.
        ViewStub stub = findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // The inflated root keeps the id of the music_controls layout.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        // The four buttons all go to onClick, which tells them apart by view id.
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // Shuffle and repeat are not offered on these screens.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        ((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this list;
                        // setProgress calls from updateControls arrive with fromUser false, so
                        // they never seek back.
                        if (fromUser && isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        // Restores the info dialog's state after recreation; the keys match onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
            String[] rows = savedInstanceState.getStringArray("TrackInfo");
            if (rows != null) {
                // setInfo marks the info as shown again, so getInfo returns it and onPrepareDialog
                // can fill a restored dialog 2.
                setInfo(rows);
            }
        }

        // A list with a feed goes through the manager: a saved copy up to a day old, else an
        // expansion (PLAYLIST_NOT_LOADED). Otherwise it is built from the arrays at once.
        playlistExpandable = Playlist.isExpandable(this, typesRes, filesRes);
        Playlist resourceList = null;
        // An expandable list starts as null and arrives through managerReceiver.
        if (playlistExpandable) {
            // An expansion already running: only the spinner is shown, and its PLAYLIST_EXPANDED
            // broadcast later shows the list.
            if (isExpanding()) {
                showSpinner(true);
            } else if (!isLoading()) {
                // The LOAD request accepts a saved copy up to DateUtils.DAY_IN_MILLIS old, which
                // is 86,400,000 ms.
                startService(createLoadIntent(getPlaylistFileName())
                        .putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS));
            }
        } else {
            // A list without a feed is built from the four arrays with the same path and origin
            // that expandPlaylist uses.
            resourceList = newExpander().withResources(this, filesRes, titlesRes, descriptionsRes,
                    typesRes).build();
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with resourceList, which is null for an expandable list until the
        // manager answers.
        recyclerView.setAdapter(new RowActionListener(this, this, this, resourceList,
                R.layout.audio_list_row_audio314852));
        // For an expandable list this passes null, so the screen shows an empty list and idle
        // controls until a broadcast arrives.
        showPlaylist(resourceList);

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent("net.calsazo.idreesabkar.audio.action.START", null, this,
                AudioService.class);
        // Player type 0 matches the playerType that playTrackAt assigns to the service.
        intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 0);
        // BIND_AUTO_CREATE creates the service when needed; onServiceConnected runs later.
        serviceBound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter("net.calsazo.idreesabkar.broadcast.STATE_CHANGED");
        for (String action : new String[] {"POSITION_CHANGED", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("net.calsazo.idreesabkar.broadcast." + action);
        }
        // Broadcasts that carry the default category match too; broadcasts without categories
        // match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Both receivers are registered here and unregistered in onStop, so they are active only
        // while the screen is started.
        broadcastManager.registerReceiver(serviceReceiver, filter);

        filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(getActionPrefix() + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for LOADED, NOT_LOADED, EXPANDED and ERROR, all under the subclass prefix.
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is there only while a lookup runs; dialog 3 starts it again.
        outState.putParcelable("GettingTrackInfo", trackInfoItem);
        // The scroll offset is read from the live dialog only while info is shown; otherwise the
        // last known value is kept.
        if (getInfo() != null && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        // This is null when no info is shown, so onCreate skips setInfo on restore.
        outState.putStringArray("TrackInfo", getInfo());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only an expandable list that is loaded and not being saved or expanded is saved, so the
        // manager's own work is not overwritten.
        if (playlistExpandable && playlist != null && !isSavingOrExpanding()) {
            // The list is handed to the manager before the service starts.
            setManagerPlaylist(playlist);
            // SAVE names this screen's file through newManagerIntent.
            startService(newManagerIntent("action.SAVE"));
        }
        // The running lookup is cancelled and forgotten; trackInfoItem is kept for the saved
        // state.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // Cleared here because unbinding does not call onServiceDisconnected.
        audioService = null;
        // Stops the once-a-second progress loop.
        mainHandler.removeCallbacks(progressUpdater);
        broadcastManager.unregisterReceiver(serviceReceiver);
        broadcastManager.unregisterReceiver(managerReceiver);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Without a service, no button does anything.
        if (audioService == null) {
            return;
        }
        if (id == R.id.play) {
            // Play resumes at the list's current index, clamped to 0 when negative (-1 gives 0),
            // or at 0 when there is no list.
            playTrackAt(playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : 0);
        } else if (id == R.id.pause) {
            // Pause is sent to the service whichever list it is playing.
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        } else if (isPlayingPlaylist()) {
            // When the service plays this list, Prev and Next become service actions.
            startService(new Intent(id == R.id.prev ? audioService.getPrevAction()
                    : audioService.getNextAction(), null, this, AudioService.class));
        } else if (playlist != null) {
            // The service plays another list: only this list's cursor moves.
            if (id == R.id.prev) {
                playlist.previous();
            } else {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            }
            // The rows are redrawn to show where the moved cursor now stands.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onTrackClick(int position) {
        playTrackAt(position);
    }

    /** Hands this list to the service and plays the item at position. */
    void playTrackAt(int position) {
        // A missing list, an empty row or an unbound service makes this a no-op.
        if (playlist == null || playlist.getItem(position) == null || audioService == null) {
            return;
        }
        playlist.setCurrentIndex(position);
        // The service now holds this very instance, so isPlayingPlaylist and showPlaylist treat it
        // as the same list afterwards.
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        // The chosen index goes both into the list and into the PLAY intent's TRACK_INDEX extra.
        audioService.setActive(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", position);
        startService(intent);
        // Refreshed at once rather than waiting for the service's broadcast.
        updateControls();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this screen's entry, and its item id carries the row position that
            // onContextItemSelected reads back.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries outside group 6 go to the superclass.
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        // The item may be null; onPrepareDialog then posts the failure runnable instead of
        // starting a lookup.
        trackInfoItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        // Dialog 3 shows progress, and onPrepareDialog starts the lookup each time it shows.
        showDialog(3);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        for (int id : new int[] {R.id.share, R.id.shuffle_mode, R.id.repeat_mode,
                R.id.goto_current_track}) {
            // Share, shuffle, repeat and go-to-current are removed from the shared menu.
            menu.removeItem(id);
        }
        // Refresh expands the list again; its spinner runs while the manager expands.
        if (playlistExpandable) {
            refreshItem = menu.findItem(R.id.refresh);
            // Reapplies a spinner state that was set before the menu existed.
            showSpinner(expanding);
        } else {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh always starts a new expansion, even while one is already running.
            expandPlaylist();
            return true;
        }
        if (item.getItemId() == R.id.stop) {
            if (audioService != null) {
                // Stop is sent only when a service is bound; the item is consumed either way.
                startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is removed when closed, so the next info gets a new one.
        if (id == 2) {
            // Inflated without a parent because the AlertDialog supplies the parent.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // closeInfo makes getInfo null, and removeDialog makes the next
                            // showDialog(2) rebuild the dialog with a new trackInfoView.
                            closeInfo();
                            removeDialog(2);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Closing with Back does the same as OK.
                            closeInfo();
                            removeDialog(2);
                        }
                    })
                    .create();
        }
        if (id == 3) {
            // An indeterminate spinner that stays until the lookup's callback or a cancel removes
            // it.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The next showDialog(3) builds a new dialog and starts a new lookup.
                    if (trackInfoTask != null) {
                        // Cancelling forgets both the task and the item, so the saved state no
                        // longer restarts this lookup.
                        trackInfoTask.cancel(true);
                        resetDisplay();
                    }
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            String[] rows = getInfo();
            // Nothing to show, or the view does not exist yet: the dialog stays as it was.
            if (rows == null || trackInfoView == null) {
                return;
            }
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    rows[0] != null && rows[0].length() > 0 ? rows[0]
                            : getString(R.string.track_has_no_title));
            // An empty row hides its heading, line and text.
            for (int i = 0; i < INFO_ROWS.length; i++) {
                // Offset by one because rows[0] is the title; INFO_ROWS[0] (artist) takes rows[1],
                // and INFO_ROWS[4], the description row, takes rows[5], trackInfoUri.
                String text = rows[i + 1];
                for (int viewId : INFO_ROWS[i]) {
                    // The heading, line and text share one visibility: a null or "" text hides all
                    // three.
                    trackInfoView.findViewById(viewId).setVisibility(
                            text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
                }
                ((TextView) trackInfoView.findViewById(INFO_ROWS[i][2])).setText(text);
            }
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            // Posted so that the scroll happens after the dialog's layout is done.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            // The lookup runs each time dialog 3 shows; its callback removes it.
            AudioItem item = trackInfoItem;
            // No item, for example after a cancel: only the failure runnable runs.
            if (item == null) {
                mainHandler.post(newFailureRunnable());
                return;
            }
            // A live item gets a status-page lookup rather than a tag read.
            if (item.source.isLive()) {
                // A url whose status page already failed is not fetched again; the no-details
                // runnable runs instead.
                if (isNewTrackHtml(item.uri)) {
                    HtmlFetchTask task = new HtmlFetchTask(newLookupCallback(item));
                    // Stored before execute so that onStop and a cancel can reach the task.
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    mainHandler.post(newNoDetailsRunnable(item));
                }
                return;
            }
            InfoCallback callback = newInfoCallback(item);
            // An asset is read through a file descriptor in the list's asset folder; anything else
            // is read from its uri.
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(callback);
                try {
                    // openFd fails for a missing asset and for one stored compressed.
                    task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
                    // Stored only after openFd succeeds; if it throws, no task is recorded.
                    trackInfoTask = task;
                } catch (IOException e) {
                    // A failed open forgets the lookup, so the saved state does not retry it.
                    resetDisplay();
                    mainHandler.post(newFailureRunnable());
                }
            } else {
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /** Shows a live item's status (null or empty(): its title only) in dialog 2. */
    void handleLoadResult(final AudioItem item, final LoadResult result) {
        // Runs before the post, so a cancel of dialog 3 in the meantime finds no task.
        resetDisplay();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removes progress dialog 3 before showing the result.
                removeDialog(3);
                String title = item.title;
                String status = "";
                // A null or empty result leaves just the item's title and an empty status row.
                if (result != null && result != LoadResult.empty()) {
                    String lineSep = System.getProperty("line.separator");
                    if (result.getDescription().length() > 0) {
                        // The description is appended after a blank line: title "Song" and
                        // description "Jazz" give "Song", an empty line, then "Jazz".
                        title = item.title + lineSep + lineSep + result.getDescription();
                    }
                    // Five lines: online or offline, current and unique listeners, peak, maximum
                    // and bitrate, each ending with the platform line separator except the last.
                    status = getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + lineSep
                            + getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) + lineSep
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + lineSep
                            + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + lineSep + getString(R.string.metadata_bitrate, result.bitrate);
                }
                // Artist, album and year are "", so onPrepareDialog hides those rows; the status
                // goes in the fifth row and the uri in the last.
                setInfo(title, "", "", "", status, item.uri);
                updateDisplay();
                // updateDisplay has set the scroll to 0, so dialog 2 opens at its top.
                showDialog(2);
            }
        });
    }

    /** The lookup is over: forget it. */
    void resetDisplay() {
        // The item is cleared too, so the saved state no longer restarts the lookup.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** New info: dialog 2 starts at its top. */
    void updateDisplay() {
        trackInfoScrollY = 0;
    }

    /** Dialog 2 reads the fields itself, so there is nothing to refresh. */
    void refreshView() {
    }

    /** False for a live url whose status page already failed. */
    boolean isNewTrackHtml(String uri) {
        // A null uri also gives false; only a uri equal to lastBadHtml is refused.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** Dialog 2's six rows, null while it shows nothing. */
    String[] getInfo() {
        // A new array on every call, in the order setInfo takes.
        return showingTrackInfo ? new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoShoutcast, trackInfoUri} : null;
    }

    /** Fills dialog 2's six rows and marks the info shown. */
    void setInfo(String... rows) {
        // Needs at least six values; fewer throw ArrayIndexOutOfBoundsException.
        trackInfoTitle = rows[0];
        trackInfoArtist = rows[1];
        trackInfoAlbum = rows[2];
        trackInfoYear = rows[3];
        trackInfoShoutcast = rows[4];
        trackInfoUri = rows[5];
        showingTrackInfo = true;
    }

    /** Dialog 2 was closed. */
    void closeInfo() {
        // Only the flag is cleared; the strings stay until the next setInfo.
        showingTrackInfo = false;
    }

    @Override
    protected void setContentView() {
        // All subclasses share the audio_main layout.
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
        // Analytics reports the same title as the toolbar.
        return getString(titleRes);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper under the name "material".
        return activityHelper.checkReachable(this, "material");
    }

    private String getPlaylistFileName() {
        // One file per subclass: a class whose simple name is Player saves to
        // Player_playlist.json.
        return getClass().getSimpleName() + "_playlist.json";
    }

    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The path likewise depends on the subclass's simple name, so each subclass keeps its own
        // list.
        expander.path = getClass().getSimpleName() + "/playlist_0";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.itemClassName = getClass().getName();
        return expander;
    }

    private Intent newManagerIntent(String action) {
        // The action is the subclass prefix plus the given name, addressed explicitly to
        // managerClass.
        Intent intent = new Intent(getActionPrefix() + action, null, this, managerClass);
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME",
                getPlaylistFileName());
        return intent;
    }

    /** Seeds the manager with an empty list; it adds the arrays' tracks and feeds, then saves. */
    private void expandPlaylist() {
        // The manager must hold the empty list before EXPAND arrives, because it fills that list.
        setManagerPlaylist(newExpander().build());
        Intent intent = newManagerIntent("action.EXPAND");
        String extra = "net.calsazo.idreesabkar.PlaylistManager.extra.";
        intent.putExtra(extra + "FILES_RES_ID", filesRes);
        intent.putExtra(extra + "TITLES_RES_ID", titlesRes);
        intent.putExtra(extra + "DESCRIPTIONS_RES_ID", descriptionsRes);
        intent.putExtra(extra + "TRACK_TYPES_RES_ID", typesRes);
        // The manager saves once it has expanded, so the next LOAD finds a fresh copy.
        intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or ERROR arrives.
        showSpinner(true);
    }

    private void showSpinner(boolean on) {
        // Recorded even without a menu, so onCreateOptionsMenu can apply it later.
        expanding = on;
        if (refreshItem != null) {
            if (on) {
                refreshItem.expandActionView();
            } else {
                refreshItem.collapseActionView();
            }
        }
    }

    /**
     * Shows the list. The service's own instance is taken when it holds this list unchanged, so
     * both share the current track.
     */
    private void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // matches compares this list with the service's; when it holds, the service's instance is
        // used, so both share one current track.
        if (playlist != null && audioService != null && playlist.matches(audioService.getPlaylist())) {
            playlist = audioService.getPlaylist();
        }
        ((RowActionListener) recyclerView.getAdapter()).setPlaylist(playlist);
        updateControls();
    }

    private boolean isPlayingPlaylist() {
        // True only when a service is bound, a list exists and isSamePlaylist accepts the
        // service's list.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** The title, times, seek bar and play or pause button; the idle state unless on this list. */
    private void updateControls() {
        boolean ours = isPlayingPlaylist();
        // Preparing counts as playing, so Pause shows while a track buffers.
        boolean playing = ours && (audioService.isPlaying()
                || audioService.getPlayerState() == AudioService.PlayerState.Preparing);
        // Duration and position are read only once the service is prepared and are clamped at 0,
        // so a negative value such as -1 shows as 0.
        int duration = ours && audioService.isPrepared() ? Math.max(audioService.getDuration(), 0) : 0;
        int position = ours && audioService.isPrepared() ? Math.max(audioService.getCurrentPosition(), 0) : 0;
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.track_title)).setText(ours ? audioService.getNowPlayingText()
                : getString(R.string.no_track));
        ((TextView) findViewById(R.id.time_current)).setText(FormatUtils.formatMillis(position));
        ((TextView) findViewById(R.id.time_total)).setText(FormatUtils.formatMillis(duration));
        SeekBar seekBar = findViewById(R.id.seekbar);
        // The seek bar works only while this list plays; otherwise it shows 0 of 0.
        seekBar.setEnabled(ours);
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        // Every tick redraws the rows, once a second while playing.
        recyclerView.getAdapter().notifyDataSetChanged();
        // Any pending tick is removed before a new one is posted, so at most one is ever queued.
        mainHandler.removeCallbacks(progressUpdater);
        if (playing) {
            mainHandler.postDelayed(progressUpdater, 1000);
        }
    }
}
