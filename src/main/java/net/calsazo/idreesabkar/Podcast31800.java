/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloads, ringtone setting and
 * track-info dialogs for it. onCreate either builds the playlist at once from resource arrays or
 * asks Podcast31800_PlaylistManager to load or expand it. The manager's broadcasts later install
 * the result through PlaylistManagerReceiver, restorePlaybackState and setupAdapter. onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers, and onStop
 * saves, unbinds and unregisters them, so receivers and the cache service are only live between
 * those two calls. Context menu entries use a group id for the action and an item id for the track
 * index, onContextItemSelected dispatches on that pair, and ringtone requests carry their pending
 * kind and track in permissionRequestCode and permissionTrackIndex between the write-settings and
 * storage-permission callbacks.
 */
package net.calsazo.idreesabkar;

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

/**
 * The activity is its own click listener for the transport buttons and for the row listeners;
 * setupAdapter passes it three times to the RowActionListener adapter.
 */
public class Podcast31800 extends AndromoActivity implements View.OnClickListener,
        RowActionListener.TrackClickListener,
        RowActionListener.TrackContextMenuListener
{
    /**
     * Static, so every instance shares one helper; it is only consulted by isParentReachable with
     * the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

    /**
     * Pending ringtone kind: 1 ringtone, 2 notification sound, 3 alarm sound, or -1 when nothing
     * is pending. The same value is passed as the request code to requestPermissions, so
     * onRequestPermissionsResult can switch on it.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index that goes with permissionRequestCode; in this class the two are always set and
     * cleared together.
     */
    private int permissionTrackIndex = -1;

    /**
     * Each receiver is non-null only between onStart and onStop; onStart checks for null before
     * creating one, so each is registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; every receiver here is registered through it, so only broadcasts sent
     * inside the app process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist this screen shows; it is replaced by the manager's loaded or expanded playlist
     * and, on connect, by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM default only lasts until the
     * first start.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Dropped together with the cache connection in onServiceDisconnected.
     */
    private AudioCache cacheSnapshot;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private Toast toast = null;
    private String statusText;

    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * The Connected flags are set in the connection callbacks, the BindRequested flags as soon as
     * bindService is called. onStart skips binding while either is set, so a pending bind isn't
     * repeated, and onStop unbinds when either is set.
     */
    private boolean audioServiceConnected = false;
    private boolean audioServiceBindRequested = false;
    /**
     * Direct service reference taken from the binder; null until the first connection and cleared
     * only in onDestroy, so after onStop it can still point at the service while
     * audioServiceConnected is false.
     */
    private AudioService audioService;
    private boolean audioCacheConnected;
    private boolean audioCacheBindRequested;
    private AudioCacheService audioCacheService;

    /**
     * These flags gate the ringtone, notification, alarm and share context actions in
     * onContextItemSelected and onCreateTrackContextMenu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar menu or is
     * removed.
     */
    private boolean showShareAction = false;

    private boolean blinkVisible = false;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * activity; showTrackInfo and the dialog-3 lookup queue their UI work on it.
     */
    private final Handler handler = new Handler();

    /**
     * Read from the default display in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track to start once both a playlist and the service exist; -1 means none. It comes from the
     * launch intent's "AutoPlayTrack" extra on a fresh start or from saved state, and is cleared
     * by whichever of onServiceConnected or setupAdapter handles it first.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService; on connect it reconciles this screen's playlist with the
     * service's, starts a cache sync and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Because we have bound to an explicit service that is running
            // in our own process, we can cast its binder to the actual
            // object type and get a direct reference to the service.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioServiceConnected = true;

            // restore playlist
            if ((playlist != null) && (audioService != null)) {
                // The service's playlist is fetched once and compared below with this screen's
                // playlist.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds the same playlist (adopt the service's instance
                // so index and state match what's playing), holds an empty or no playlist (hand it
                // ours), or holds a different non-empty one (left untouched).
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // audio service is still playing this playlist - just reconnect views
                        playlist = audioServicePlaylist;

                        // tell it to send all current status
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // The adapter is given the service's instance as well, so rows reflect the
                        // service's current index and player state.
                        RowActionListener adapter = (RowActionListener)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }

                } else {
                    // audio service has no playlist - set it to ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // sync cache status of the playlist items
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                // Any earlier sync was cancelled just above, so only one CacheSyncTask works on
                // the shared playlist and cache service at a time.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // play track?
                if (autoPlayTrack >= 0) {
                    // A specific auto-play track wins over autoPlayFirst; both are cleared so a
                    // later reconnect doesn't start playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;

                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // goto_current_track visibility depends on audioService, so the menu is rebuilt now
            // that it is known.
            supportInvalidateOptionsMenu();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceConnected = false;
        }
    };

    /**
     * Binding callback for AudioCacheService; on connect it merges the per-activity cache file
     * into the shared one, passes the service to the adapter and resyncs cache state.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Because we have bound to an explicit service that is running
            // in our own process, we can cast its binder to the actual
            // object type and get a direct reference to the service.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            audioCacheConnected = true;

            // merge with our cache
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Same setCurrentFile then mergeAndDelete pair that onStart runs when the cache is
            // already connected; the current file is set first, then the per-activity file is
            // handed to mergeAndDelete.
            audioCacheService.mergeAndDelete("Podcast31800_cache.dat");
            // Reactivates the audio service only when it holds this same playlist; a service
            // playing another playlist is left alone.
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

            // pass cache service object to adapter
            RowActionListener adapter = (RowActionListener)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            // sync cache status of the playlist items
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheSnapshot is dropped with the connection, and the adapter is given null, as
            // in onStop.
            audioCacheConnected = false;
            cacheSnapshot = null;

            // pass null cache service object to adapter
            RowActionListener adapter = (RowActionListener)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(null);
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; nothing happens until
     * timeCurrentView has been looked up. When and how often it ticks is up to BlinkTimer.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second: a position of -1 shows "0:00", any other value moves the
     * seek bar and the time label. It re-posts itself only while the service reports playing, so
     * after pause or stop the loop ends and must be posted again to resume.
     */
    private Runnable progressTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int seekMsec = audioService.getCurrentPosition();
                if (seekMsec != -1)
                {
                    seekBar.setProgress(seekMsec);

                    if (timeCurrentView == null)
                        timeCurrentView = findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText(FormatUtils.formatMillis(seekMsec));
                }
                else
                {
                    seekBar.setProgress(seekMsec);
                    if (timeCurrentView == null)
                        timeCurrentView = findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText("0:00");
                }

                // re-arm handler
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressTask, 1000L);
            }
        }
    };

    /**
     * Asks the playlist manager to load Podcast31800_playlist.json with maxAgeMillis as its
     * MAX_AGE_MILLISECS extra. Callers pass one day, or 0 when track info is being
     * restored.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // The explicit class plus the playlist-specific LOAD action routes this to
        // Podcast31800_PlaylistManager; the answer comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        Intent loadIntent = new Intent("net.calsazo.idreesabkar.Podcast31800.PlaylistManager.action.LOAD", null,
                this, Podcast31800_PlaylistManager.class);
        loadIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME",
                "Podcast31800_playlist.json");
        loadIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The system treats PendingIntents that differ only in extras as the same one, and flag 0
     * returns an existing match unchanged, so callers pass a fresh RequestCodes.next() value to
     * keep each track's extras.
     */
    static PendingIntent createPlayPendingIntent(Context ctx, Playlist playlist, int trackIndex,
            String trackTitle, int requestCode)
    {
        return PendingIntent.getService(ctx, requestCode, createPlayIntent(ctx, playlist, trackIndex, trackTitle), 0);
    }

    private static Intent createPlayIntent(Context ctx, Playlist playlist, int trackIndex,
            String trackTitle)
    {
        // Builds the AudioService PLAY intent used for download-and-play: track index, player
        // type, playlist id when there is a playlist, the manager's action prefix, an optional
        // title, and a PendingIntent wrapping the manager's LOAD intent for the same JSON file
        // under its own request code.
        Intent playIntent = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null, ctx, AudioService.class);
        playIntent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackIndex);
        // 2 is the player type value this activity writes into every PLAYER_TYPE extra and every
        // playerType assignment.
        playIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            playIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast31800_PlaylistManager.getActionPrefix());
        // A null or empty title is left out instead of being sent blank.
        if ((trackTitle != null) && !trackTitle.isEmpty())
            playIntent.putExtra("net.calsazo.idreesabkar.extra.TITLE", trackTitle);

        Intent loadIntent = Podcast31800_PlaylistManager.createLoadIntent(ctx, "Podcast31800_playlist.json");
        playIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(ctx, RequestCodes.next(), loadIntent, 0));

        return playIntent;
    }

    /**
     * Builds share text for one item, wrapped in R.string.listening_to. Example: title "Ep 5",
     * artist "Ann", no album and a date d give "Ep 5 (Ann, d as an abbreviated date) " followed by
     * the uri; with no title only the uri is used, and with neither the format argument is "".
     */
    private String describeItem(AudioItem item)
    {
        // returns "[title] ([artist], [album], [date]) [url]" or "[url]"
        String str = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Parentheses are only added when at least one of artist, album or date is
                // non-empty; the parts join with ", " in that fixed order, so artist "Ann" and
                // album "Live" give "Ep 5 (Ann, Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                    } else if (hasYear) {
                        details += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title = details + ")";
                }

                // The title is non-empty on this path, so one space always separates it from the
                // uri.
                str = (title.length() > 0 ? title + " " : title) + item.uri;

            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0))
                    str = item.uri;
            }
        }

        return getString(R.string.listening_to, str);
    }
    
    /**
     * Runs once write-settings access exists: it records the pending kind and track, then shows a
     * rationale dialog, asks for WRITE_EXTERNAL_STORAGE with the kind as request code (answered in
     * onRequestPermissionsResult), or, if already granted, sets the sound at once and clears the
     * pending request.
     */
    private void saveRingtoneWithPermission(final int ringtoneType, int trackIndex)
    {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        int checkResult = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (checkResult != PackageManager.PERMISSION_GRANTED) {

            // The rationale path asks again only after the user confirms; the negative button or a
            // cancel drops the pending request so no later result acts on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                // Show an explanation to the user *asynchronously*; after the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // permissionRequestCode is read when the button is tapped, not
                                    // when the dialog was built, so it must still hold the kind at
                                    // that moment.
                                    ActivityCompat.requestPermissions(Podcast31800.this,
                                            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                            permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        ringtoneType);
            }

        } else {
            // permission has been granted, continue as usual
            switch (ringtoneType) {
            // Kinds 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types;
            // any other value sets nothing but still clears the pending request.
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by whichButton
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back presses and outside taps go to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    // retrieve metadata and show on dialog
    private TrackInfoLoader metadataTask;
    /**
     * True while info dialog 2 should be visible; it is saved and restored across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; read from the live ScrollView when state is saved and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; a null or empty one hides its whole
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose lookup is pending behind progress dialog 3; saved as a Parcelable so a recreated
     * activity knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * Compared against by hasNewHtml; volatile, so a write made on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;

    /**
     * Takes a lookup result for item: it clears the pending task at once, then on the handler's
     * thread replaces progress dialog 3 with info dialog 2 filled from the result.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String section;
                    // A result with a non-empty description puts it under the title after a blank
                    // line: "Ep" and "Now live" give "Ep", two line separators, then "Now live". A
                    // null or empty result leaves only the title and no status section.
                    if ((result != null) && (result != LoadResult.empty())) {
                        // we got something
                        String newLine = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + result.getDescription();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero online value shows as online and zero as offline. The
                        // listener counts and the bitrate follow, one per line.
                        section = getString(result.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners),
                                        Integer.valueOf(result.uniqueListeners)) +
                                newLine + getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(result.peakListeners)) +
                                newLine + getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(result.maxListeners)) +
                                newLine + getString(R.string.metadata_bitrate,
                                        Integer.valueOf(result.bitrate));

                    } else {
                        // failed to load shoutcast metadata
                        trackInfoTitle = item.title;
                        section = "";
                    }

                    // Artist, album and year are blanked so their sections stay hidden; only the
                    // title, the status section and the item's description can show.
                    trackInfoShoutcast = section;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog(2), which copies these fields into the view,
                    // so they have to be set before this call.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml; while lastBadHtml is null, every non-null
     * uri counts as new.
     */
    private boolean hasNewHtml(String badHtml)
    {
        // is this different from the last bad HTML?
        return (badHtml != null) && !badHtml.equals(lastBadHtml);
    }

    /** Forgets the finished lookup, as showTrackInfo does first. */
    void resetDisplay()
    {
        metadataTask = null;
        pendingItem = null;
    }

    /** A new dialog starts at the top. */
    void updateDisplay()
    {
        trackInfoScrollY = 0;
    }

    /** Nothing to redraw: the dialog reads the trackInfo fields itself. */
    void refreshView()
    {
    }

    /**
     * The message is kept in statusText so onSaveInstanceState can carry it over; the title view
     * is looked up lazily because onStop and playTrack drop the cached reference.
     */
    private void showStatusText(String errorMessage)
    {
        statusText = errorMessage;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if ((trackTitleView != null))
            trackTitleView.setText(errorMessage);
    }

    /**
     * Used when Settings.System.canWrite is false: it stores the pending request and, after
     * confirmation, opens the system write-settings screen for this package with request code 50;
     * onActivityResult resumes from the stored fields.
     */
    private void requestWriteSettingsPermission(final int settingType, int trackIndex)
    {
        permissionRequestCode = settingType;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent grantIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            grantIntent.setData(Uri.parse("package:net.calsazo.idreesabkar"));
                            startActivityForResult(grantIntent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Marks trackNum current, hands the playlist to the service and starts it with a PLAY intent;
     * without an adapter item or a service only the index changes. If the cache service has a
     * saved position of 0 or more for the uri, SEEK_TO resumes there, so 90000 resumes 1:30 in.
     */
    private void playTrack(int trackNum)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackNum);

        RowActionListener adapter = (RowActionListener)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackNum) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackNum);
            if (audioCacheService != null) {
                int msec = audioCacheService.getProgress(item.uri);
                if (msec >= 0)
                    playIntent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", msec);
            }
            startService(playIntent);
            // Dropped so the next status update looks the title view up again.
            trackTitleView = null;

            // startService alone doesn't bind, so when the connection flag is down the same intent
            // is bound and onServiceConnected runs again.
            if (!audioServiceConnected) {
                audioServiceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist and a valid index exist, the
     * item isn't a live stream, and a ringtone request has a phone radio. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type;
     * each failure shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // get audio item
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed without telephony; only TYPE_RINGTONE
                // needs a phone.
                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // start service to set it as ringtone
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.calsazo.idreesabkar.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("net.calsazo.idreesabkar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.calsazo.idreesabkar.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to a display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    // ---------------------------------------------------------------------------------------------
    // Menus
    // ---------------------------------------------------------------------------------------------

    private MenuItem refreshMenuItem;

    // ---------------------------------------------------------------------------------------------
    // Handling progress dialog
    // ---------------------------------------------------------------------------------------------

    private boolean refreshProgressActive;
    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only then.
     * Together with refreshProgressActive, which records an animation requested before the menu
     * item existed, it is saved in onSaveInstanceState.
     */
    private boolean needRefreshAction;

    // ---------------------------------------------------------------------------------------------
    // Other variables
    // ---------------------------------------------------------------------------------------------

    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollState and restoreScrollPosition, which store and reapply the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the track resources need the playlist manager to expand them; it decides saving in
     * onStop, reloading in onRestart and whether the refresh action exists.
     */
    private boolean playlistExpandable;

    /**
     * Reset to false in onCreate and cleared once setupAdapter or onServiceConnected has consulted
     * it.
     */
    private boolean autoPlayFirst;
    /**
     * Set during a configuration change by onRetainCustomNonConfigurationInstance and reset to
     * false in onPause.
     */
    private boolean configChanging;

    // current appNameResId and toolbarColor
    int appNameResId = -1;
    /**
     * Only updated by onToolbarSwatchReady, and only with a color other than -1.
     */
    private int toolbarColor;
    /**
     * Static, so every instance shares it; while false, the download and download-and-play context
     * items are never added.
     */
    private static boolean downloadOptionsEnabled;

    // ---------------------------------------------------------------------------------------------
    // Overrides
    // ---------------------------------------------------------------------------------------------

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.checkReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast31800_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    /**
     * Returns "podcast_event": the lowercased activity type plus a suffix.
     */
    private static String getAnalyticsEvent()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves everything onCreate reads back: the pending lookup item, the dialog 2 flag and texts,
     * refresh flags, expandability, auto-play track and status text. The scroll offset is only
     * written when dialog 2 is showing and has its ScrollView, and onCreate falls back to 0
     * otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // get position of scroll view
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putInt("AutoPlayTrack", autoPlayTrack);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Restoring happens in onCreate from the same bundle, so nothing more is done here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Sets up the list, restores saved state, then takes one of three playlist paths: ask the
     * manager to load an expandable playlist, build a plain one from resource arrays at once, or
     * wait for a manager that's already busy. Ads, the volume stream and display rotation come
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31800_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; -1 means not yet resolved.
        if (appNameResId == -1)
            appNameResId = AppUtils.getAppNameResId(this);

        // restore
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // restore state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // gettingTrackInfo is true when the dialog was showing or a fetch was pending.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means dialog 3's lookup was interrupted; gettingTrackInfo then
            // also switches the load age requested below to 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Reapplied to the title view at once, so an error message survives recreation.
            if (statusText != null)
                showStatusText(statusText);

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        }

        Intent intent = getIntent();
        // Launch extras only count on a fresh start; after recreation the saved auto-play track is
        // used instead.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // load playlist
        autoPlayFirst = false;
        // With the manager idle, an expandable playlist is requested by LOAD and arrives later as
        // a broadcast, while a plain one is built from the four resource arrays and shown at once.
        // With the manager busy, the flags are recomputed only on a fresh start (otherwise they
        // came from the bundle) and the refresh animation restarts if it is expanding.
        if (!Podcast31800_PlaylistManager.isLoadingOrExpanding(this)) {
            // we haven't started manager
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31800_track_types,
                    R.array.Podcast31800_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 when track info is being restored, otherwise one day.
                long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // nothing to expand, just create simple playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast31800/podcast_playlist_4";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Podcast31800_track_files,
                        R.array.Podcast31800_track_titles, R.array.Podcast31800_track_descriptions,
                        R.array.Podcast31800_track_types);
                loaded.origin = Playlist.PlaylistOrigin.MANUAL;
                loaded.shuffleMode = getPlaybackOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "net.calsazo.idreesabkar.Podcast31800_Episode";
                playlist = loaded.build();
                setupAdapter();
            }

        } else {
            // playlist manager is already working on this playlist
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast31800_track_types, R.array.Podcast31800_track_files);

            if (Podcast31800_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Set Volume keys to adjust only Music stream

        // load ads
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

        // Kept in displayRotation; if no default display is returned, the field stays -1.
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Reads the play mode and binds AudioService with START (BIND_AUTO_CREATE creates it if
     * needed). AudioCacheService is both started and bound, so it keeps running after onStop
     * unbinds; if it is still connected, the cache files are merged again instead. Each missing
     * receiver is then registered for its action list.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // if service is already running, bind to it, so we can pause/resume if needed
        if (!audioServiceConnected && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent audioIntent = new Intent("net.calsazo.idreesabkar.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheConnected && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent cacheIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (audioCacheConnected) {
            // merge with our cache
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast31800_cache.dat");
            }
        }

        if (audioCacheReceiver == null) {
            // Every cache broadcast this activity reacts to; AudioCacheServiceReceiver tells them
            // apart by action.
            IntentFilter audioCacheFilter = new IntentFilter("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
        }

        if (audioServiceReceiver == null) {
            // AudioService updates; the receiver drops them unless the service holds this
            // playlist.
            IntentFilter audioServiceFilter = new IntentFilter("net.calsazo.idreesabkar.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.calsazo.idreesabkar.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.calsazo.idreesabkar.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.calsazo.idreesabkar.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            // Manager broadcasts carry the playlist-specific prefix, so only this playlist's
            // loads, saves and expansions arrive here.
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "net.calsazo.idreesabkar.Podcast31800.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("net.calsazo.idreesabkar.Podcast31800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("net.calsazo.idreesabkar.Podcast31800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("net.calsazo.idreesabkar.Podcast31800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("net.calsazo.idreesabkar.Podcast31800.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
    }

    /**
     * Undoes onStart in order: save an expandable playlist unless the manager is saving or
     * expanding, cancel the sync task, unbind the audio service, detach the cache from the
     * adapter, save the cache, unbind the cache service, unregister all receivers and drop view
     * references.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // if we need to get fresh copy, save it before going in background
        if (playlistExpandable &&
                !Podcast31800_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceConnected || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBindRequested = false;
        }

        // pass null cache service object to adapter
        RowActionListener adapter = (RowActionListener)recyclerView.getAdapter();
        // The adapter loses the cache service before the reference is cleared below, so rows never
        // use a service this activity has unbound.
        if (adapter != null)
            adapter.setCache(null);

        // Saved while audioCacheService is still set; after the unbind below it becomes null.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (audioCacheConnected || audioCacheBindRequested) {
            unbindService(audioCacheConnection);
            audioCacheConnected = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels an unfinished track-info lookup and drops its item; the audio service reference is
     * cleared only here.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves list position and playback state on every pause, so restoreScrollPosition always sees
     * the latest row.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollState();

        configChanging = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * After the activity comes back, an expandable playlist is refreshed from the manager's stored
     * status: EXPANDED triggers a full re-expansion, SAVED a LOAD allowing one day of age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // if we need to obtain the playlist again, do this now
        if (playlistExpandable)
        {
            AdLoader.resume();

            PlaylistStatus status = Podcast31800_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and a track is
     * current; the rest of the menu is left to super.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null)
        {
            boolean enabled = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (playlistMatch && (currentTrack != -1))
                    enabled = true;
            }
            gotoCurrentItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share stays as an always-shown action with the share icon only when showShareAction is set.
     * The refresh item is kept only for expandable playlists, and an animation requested before
     * the menu existed is started now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Toolbar actions; goto_current_track and preferences only build an intent here, and it is
     * started once after the switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId())
        {
            // With an active service the subject is "listening to" plus the now-playing text
            // (skipped when it equals the no_track string), then a space and the current uri.
            // Otherwise the current playlist item goes through describeItem.
            case R.id.share: {
                // share this activity - first get details of what we're listening
                String szSubject = "";
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        szSubject = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (szSubject.length() > 0)
                            szSubject += " ";
                        szSubject += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    szSubject = describeItem(playlist.getCurrentItem());
                }

                // Used when neither the service nor the playlist produced any text.
                if (szSubject.length() == 0) {
                    String appName = AppUtils.getAppName(this, appNameResId);
                    szSubject = getString(R.string.listening_to, appName);
                }

                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, szSubject);
                startActivity(msg);
                handled = true;
                break;
            }

            case R.id.refresh:
                // The list position is saved before the manager replaces the playlist, so
                // setupAdapter can restore it afterwards.
                saveScrollState();
                refreshPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // jump to the currently playing track's details
                boolean canGoToCurrentTrack = false;
                if ((playlist != null) && (audioService != null))
                {
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (playlistMatch && (currentTrack != -1))
                    {
                        // CLEAR_TOP reuses an episode screen already above this one; the playlist
                        // goes through the manager's static slot because the intent only carries
                        // the index.
                        intent = new Intent(this, Podcast31800_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast31800_PlaylistManager.setCurrentPlaylist(playlist);
                        canGoToCurrentTrack = true;
                    }
                }
                if (!canGoToCurrentTrack)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            // The two shuffle cases leave handled false, so the return value comes from
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Repeat changes need a playlist; without one the item falls through to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;

        }

        // Only goto_current_track and preferences set intent; a goto that can't find a current
        // track only shows a toast.
        if (intent != null)
            startActivity(intent);
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the track index and the group id the action, matching menu.add(group, track,
     * 0, text) in onCreateTrackContextMenu. Every recognised group returns true, even when a
     * permission flag or null check stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int track = item.getItemId();
        if (track != -1)
        {
            switch (item.getGroupId())
            {
            // Only the progress dialog is shown here; onPrepareDialog(3) then starts the lookup
            // for pendingItem.
            case 6: // track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1: // ringtone
                if (ringtoneAllowed)
                {
                    // The write-settings grant comes before the storage permission;
                    // canWriteSettings is true below Android 6.0, so older versions go straight to
                    // saveRingtoneWithPermission. Kind 1 matches case 1 in
                    // onRequestPermissionsResult, as 2 and 3 do below.
                    if (canWriteSettings())
                        saveRingtoneWithPermission(1, track);
                    else
                        requestWriteSettingsPermission(1, track);
                }
                break;

            case 2: // notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        saveRingtoneWithPermission(2, track);
                    else
                        requestWriteSettingsPermission(2, track);
                }
                break;

            case 3: // alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        saveRingtoneWithPermission(3, track);
                    else
                        requestWriteSettingsPermission(3, track);
                }
                break;

            case 4: // share
                Intent intent = null;
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null)
                        {
                            String subject = describeItem(audioItem);
                            if (subject.length() == 0)
                            {
                                String appName = AppUtils.getAppName(this, appNameResId);
                                subject = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Stream and play share playTrack; no extra distinguishes them.
            case 14: // stream
            case 15: // play
                playTrack(track);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case 16: // pause
                // Pause, and stop below, only act when the service holds this playlist and this
                // track is its current index; otherwise the item is consumed without effect.
                if ((audioService != null) && (playlist != null))
                {
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistMatch && playlist.isCurrentIndex(track))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;

            case 17: // stop
                if ((audioService != null) && (playlist != null))
                {
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistMatch && playlist.isCurrentIndex(track))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;

            // For the current track the service seeks to 0 and the stored resume position is
            // reset; for any other track only the stored position is reset, which needs the cache
            // service. The whole list is then redrawn so rewind options and progress update.
            case 18: // rewind
                if ((audioService != null) && (playlist != null))
                {
                    boolean needRefresh = false;
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistMatch && playlist.isCurrentIndex(track))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(track), 0);
                        needRefresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(track), 0);
                        needRefresh = true;
                    }

                    if (needRefresh)
                    {
                        // refresh list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Only remote, non-live items can be downloaded. A fresh request code keeps this play
            // PendingIntent separate; a bound cache service gets it directly, otherwise it rides
            // in a DOWNLOAD intent as AUTOPLAY_INTENT and the service is started for it.
            case 11: // download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isLive())
                    {
                        int playRequestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, track,
                                audioItem.title, playRequestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadWithOptions(audioItem.uri, false,
                                        true, playIntent);
                            }
                            else
                            {
                                Intent downloadAndPlayIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadAndPlayIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", audioItem.uri);
                                downloadAndPlayIntent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", true);
                                downloadAndPlayIntent.putExtra(
                                        "net.calsazo.idreesabkar.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadAndPlayIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same route as download-and-play, but with AUTOPLAY false and no play intent.
            case 12: // download only
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isLive())
                    {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound service; there is no intent route for it.
            case 13: // cancel download
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Deletes by uri either directly or through a DELETE intent; the later DELETED
            // broadcast shows a toast if the uri is in this playlist.
            case 19: // delete
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to super, as do items whose id is -1 below.
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Dialog 2 copies the trackInfo fields into its view; dialog 3 starts the lookup that ends in
     * dialog 2 or a failure runnable. This runs on every showDialog, not only the first.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2: // track info
                // trackInfoView comes from onCreateDialog(2); with the flag cleared or no view,
                // the dialog keeps whatever it last showed.
                if (!showingTrackInfo || (trackInfoView == null))
                    return;

                // fill in labels
                TextView textTitle = trackInfoView.findViewById(R.id.title_text);
                if (textTitle != null)
                {
                    textTitle.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each optional section shows its heading, divider line and text together, or
                // hides all three with GONE so no blank space is left.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text is laid out, when the
                            // content height is known.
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
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

                break;

            // Starts one lookup for pendingItem and keeps it in metadataTask so the cancel
            // listener and onDestroy can stop it: an HTML fetch for a live stream with a new uri,
            // an asset metadata read for an asset, or a stream read for anything else.
            case 3: // track info progress
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        if (hasNewHtml(item.uri))
                        {
                            pendingItem = item;
                            HtmlFetchTask htmlTask = new HtmlFetchTask(new Podcast31800_LiveStatusCallback(this, item));
                            metadataTask = htmlTask;
                            htmlTask.execute(new String[] { item.uri });
                            return;
                        }

                        if (handler != null) handler.post(new Podcast31800_NoDetailsRunnable(this, item));
                        return;
                    }

                    pendingItem = item;

                    // Assets inside the app package are read through a file descriptor; everything
                    // else is read as a stream uri.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(new Podcast31800_TrackInfoCallback(this, item));
                        metadataTask = assetTask;
                        try
                        {
                            String filename = item.uri;
                            String playlistPath = playlist.folder;
                            // Assets are opened under the playlist folder when there is one:
                            // folder "f" and uri "a.mp3" give "f/a.mp3", while a null or empty
                            // folder uses "a.mp3" alone.
                            String path = (playlistPath != null) && !"".equals(playlistPath) ?
                                    playlistPath + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException e)
                        {
                            // An asset that can't be opened clears the pending state and posts the
                            // failure runnable.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Podcast31800_FailureRunnable(this));
                            }
                            return;
                        }
                    }

                    StreamInfoTask streamTask = new StreamInfoTask(new Podcast31800_TrackInfoCallback(this, item));
                    metadataTask = streamTask;
                    streamTask.execute(new String[] { item.uri });
                    return;
                }

                // With no pending item, for example after a cancel, the failure runnable is
                // posted.
                if (handler != null)
                {
                    handler.post(new Podcast31800_FailureRunnable(this));
                }

                break;
            }
        }
    }

    /**
     * Managed dialogs: id 2 is the info dialog whose view is kept in trackInfoView for
     * onPrepareDialog, id 3 the indeterminate progress shown during a lookup; other ids go to
     * super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2: // track info
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so the dialog isn't reopened
                                // after recreation.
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
            }

            case 3: // track info progress
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // cancel request
                        if (metadataTask != null)
                        {
                            // Cancelling dialog 3 stops the task and removes the managed dialog;
                            // with no task running the dialog is only cancelled.
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }});
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    // ---------------------------------------------------------------------------------------------
    // Broadcast Receivers
    // ---------------------------------------------------------------------------------------------

    /**
     * Class which receives messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Cache broadcasts: STATUS_CHANGE redraws the list, LOADED for the shared or per-activity
         * cache file starts a new sync and redraws, DELETED shows a toast if the uri is in this
         * playlist, and ERROR shows a non-empty message. The other actions change nothing.
         */
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;

            if ("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // we have a downloaded file available
                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null)
                        playlist.indexOf(fromUri);
                }

            } else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED".equals(action))
            {
                // we may have just deleted the file of the cached item, so give feedback
                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (playlist != null) && (playlist.indexOf(fromUri) != -1))
                {
                    Toast.makeText(Podcast31800.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }

            } else if ("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED".equals(action))
            {
                // cache file loaded
                String filename = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
                // Only the two cache files this activity merges trigger a resync; loads of other
                // files are ignored.
                if ((filename != null) && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast31800_cache.dat")))
                {
                    // verify each file in our playlist is in cache
                    if (cacheSyncTask != null)
                        cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    // refresh list
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

            } else if ("net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // nothing to do

            } else if ("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR".equals(action))
            {
                // we couldn't download file
                String errorMessage = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0))
                    Toast.makeText(Podcast31800.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Class which receives message when audio service is updated.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Playback updates from AudioService, dropped unless the service holds this playlist so
         * another screen's playback can't move this seek bar. STATE_CHANGED redraws rows,
         * POSITION_CHANGED moves the seek bar and label, and ERROR shows the message as status
         * text.
         */
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            // if this message isn't about the playlist we're currently playing, ignore it
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("net.calsazo.idreesabkar.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("net.calsazo.idreesabkar.extra.STATE");
                intent.getIntExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 0);

                // refresh list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED".equals(action))
            {
                // update seekbar
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0.
                    int seekMsec = intent.getIntExtra("net.calsazo.idreesabkar.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekMsec);

                    if (timeCurrentView == null)
                        timeCurrentView = findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText(FormatUtils.formatMillis(seekMsec));
                }

            } else if ("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // nothing to do

            }  else if ("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do

            } else if ("net.calsazo.idreesabkar.broadcast.ERROR".equals(action))
            {
                // show error message
                String error = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
                if (error != null)
                    showStatusText(error);
            }
        }
    }

    /**
     * Class which receives message when ringtones are set.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.calsazo.idreesabkar.SetRingtoneService.RINGTONE_SET".equals(action))
                "net.calsazo.idreesabkar.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Class which receives message from background playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Manager results. LOADED and EXPANDED install the manager's current playlist with repeat
         * off, copy playback state from the service, rebind the adapter and refresh the menu;
         * LOADED also saves it and EXPANDED stops the refresh animation. NOT_LOADED falls back to
         * a full expansion, and an ERROR_EXPANDING status stops the animation.
         */
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();

            if ("net.calsazo.idreesabkar.Podcast31800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the new playlist to the service if it has none or is using ours
                boolean startPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // startPlaying and the shuffle order are read before playlist is replaced, so both
                // refer to the playlist shown until now.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast31800_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // restorePlaybackState runs before setupAdapter so the adapter and any
                    // auto-play see the service's current index and state.
                    restorePlaybackState(playlist);
                    setupAdapter();
                    savePlaylist();
                    // Only a service that had no playlist or had the previous one gets the new
                    // instance here.
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("net.calsazo.idreesabkar.Podcast31800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist available, so do full refresh and expansion
                refreshPlaylist();

            } else if ("net.calsazo.idreesabkar.Podcast31800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // hand the new playlist to the service if it has none or is using ours
                boolean startPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast31800_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaybackState(playlist);
                    setupAdapter();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when the manager had no playlist to give.
                stopRefreshAnimation();

            } else if ("net.calsazo.idreesabkar.Podcast31800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do

            } else if ("net.calsazo.idreesabkar.Podcast31800.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.calsazo.idreesabkar.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    // ---------------------------------------------------------------------------------------------
    // Implement onClickListener and track listeners
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v)
    {
        // Transport buttons. Play hands this playlist to the service and starts its current index,
        // while pause and stop only send their action. Prev and next control the service only when
        // it holds this playlist, otherwise they move the local selection. The shuffle and repeat
        // indicators toggle modes with a toast.
        if (v != null)
        {
            Intent controlIntent;

            switch (v.getId())
            {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    // play from the currently selected track
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    controlIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(controlIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    controlIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(controlIntent);
                }
                break;

            case R.id.prev:
                // play the previous track in our playlist
                if (isPlayingThisPlaylist())
                {
                    controlIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(controlIntent);
                }
                else if (playlist != null)
                {
                    // previous() and advance() below only change the selection; nothing is sent to
                    // the service.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    // no playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                // play the next track in our playlist
                if (isPlayingThisPlaylist())
                {
                    controlIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(controlIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    // no playlist
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle: {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getPlaybackOrder.
                boolean shuffleOff = (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL);
                if (shuffleOff) {
                    Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(playbackOrder, text);
                } else {
                    Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(playbackOrder, text);
                }
                return;
            }

            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                // playlist's mode, else the service's, else OFF.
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
                return;
            }

            }
        }
    }

    /**
     * Negative positions are ignored. The playlist goes to the manager for the Episode screen, and
     * IntentLaunchCallback receives the intent together with the interstitial request.
     */
    @Override
    public void onTrackClick(int track)
    {
        // Negative indices, such as -1, are dropped before any intent is built.
        if (track < 0)
            return;

        // show audio item details
        Intent intent = new Intent(this, Podcast31800_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", track);

        // store playlist somewhere
        Podcast31800_PlaylistManager.setCurrentPlaylist(playlist);

        // load ad or start activity
        AdLoader.showInterstitial(this, new IntentLaunchCallback(this, intent));
    }

    /**
     * Builds a row's menu with the action as group id and the track as item id. Without a bound
     * cache service only the header and share are offered. A remote, non-local, uncached item gets
     * download, stream, pause, stop and rewind choices from its cache status; any other item gets
     * play, pause, stop, rewind and delete from the playlist's player state.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int track)
    {
        int menuStringId;
        if (playlist != null && playlist.isValidIndex(track))
        {
            // set context menu header
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null)
                menu.setHeaderTitle(audioItem.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null)
            {
                // add Download and Play | Download Only | Cancel Download Options if needed
                if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocal() &&
                        !audioCacheService.hasCachedFile(audioItem.uri))
                {
                    if (downloadOptionsEnabled)
                    {
                        // download options are enabled
                        CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(audioItem.uri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing; while STREAMING only plain download appears. Example: status
                        // NONE with options enabled adds groups 11 and 12, and the stream check
                        // below adds 14.
                        boolean canDownload = (downloadStatus != CacheItem.CacheStatus.QUEUED) &&
                                (downloadStatus != CacheItem.CacheStatus.DOWNLOADING) &&
                                (downloadStatus != CacheItem.CacheStatus.DOWNLOADED) &&
                                (downloadStatus != CacheItem.CacheStatus.PLAYING);
                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(audioItem.uri) !=
                                    CacheItem.CacheStatus.STREAMING) {
                                menuStringId = R.string.audio_context_menu_download_and_play;
                                menu.add(11, track, 0, menuStringId);
                            }
                            menuStringId = R.string.audio_context_menu_download;
                            menu.add(12, track, 0, menuStringId);
                        }
                    }

                    // Cancel appears only while the status is DOWNLOADING.
                    boolean cancelDownload = audioCacheService.getStatus(audioItem.uri) ==
                            CacheItem.CacheStatus.DOWNLOADING;
                    if (cancelDownload)
                    {
                        menuStringId = R.string.audio_context_menu_cancel_download;
                        menu.add(13, track, 0, menuStringId);
                    }

                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(audioItem.uri);
                    // Streaming is offered unless the item is streaming, downloading, downloaded
                    // or playing.
                    boolean canStream = (streamStatus != CacheItem.CacheStatus.STREAMING) &&
                            (streamStatus != CacheItem.CacheStatus.DOWNLOADING) &&
                            (streamStatus != CacheItem.CacheStatus.DOWNLOADED) &&
                            (streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (canStream)
                    {
                        menuStringId = R.string.audio_context_menu_stream;
                        menu.add(14, track, 0, menuStringId);

                    }

                    // True when this track is current in the service's copy of this playlist,
                    // whatever the player state.
                    boolean playingItem = ((audioService != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track));

                    if (playingItem && audioService.isPlaying())
                    {
                        menuStringId = R.string.audio_context_menu_pause;
                        menu.add(16, track, 0, menuStringId);
                    }

                    // add stop and rewind options
                    if (playingItem && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menuStringId = R.string.audio_context_menu_stop;
                        menu.add(17, track, 0, menuStringId);

                        // For the service's track, rewind depends on its live position being past
                        // 0, not on the saved progress.
                        boolean hasRewind = (audioService != null) && (audioService.getCurrentPosition() > 0);
                        if (hasRewind)
                        {
                            menuStringId = R.string.audio_context_menu_rewind;
                            menu.add(18, track, 0, menuStringId);
                        }
                    }
                    else
                    {
                        // For any other track, rewind depends on the cache service's saved
                        // progress for the uri being above 0.
                        boolean hasRewind = audioCacheService.getProgress(audioItem.uri) > 0;
                        if (hasRewind)
                        {
                            menuStringId = R.string.audio_context_menu_rewind;
                            menu.add(18, track, 0, menuStringId);
                        }
                    }
                }
                else
                {
                    boolean playingItem = ((audioService != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(track));

                    // add playing options
                    AudioService.PlayerState playerState = playlist.playerState;
                    // Play is offered unless this exact track is playing; pause for Playing or
                    // Preparing, and stop for any state but Stopped.
                    if (!playingItem || (playerState != AudioService.PlayerState.Playing))
                    {
                        menuStringId = R.string.audio_context_menu_play;
                        menu.add(15, track, 0, menuStringId);
                    }

                    if (playingItem)
                    {
                        if ((playerState == AudioService.PlayerState.Playing) ||
                                (playerState == AudioService.PlayerState.Preparing))
                        {
                            menuStringId = R.string.audio_context_menu_pause;
                            menu.add(16, track, 0, menuStringId);
                        }

                        if (playerState != AudioService.PlayerState.Stopped)
                        {
                            menuStringId = R.string.audio_context_menu_stop;
                            menu.add(17, track, 0, menuStringId);
                        }

                        boolean hasRewind = (audioService != null) && (audioService.getCurrentPosition() > 0);
                        if (hasRewind)
                        {
                            menuStringId = R.string.audio_context_menu_rewind;
                            menu.add(18, track, 0, menuStringId);
                        }
                    }
                    else
                    {
                        boolean hasRewind = audioCacheService.getProgress(audioItem.uri) > 0;
                        if (hasRewind)
                        {
                            menuStringId = R.string.audio_context_menu_rewind;
                            menu.add(18, track, 0, menuStringId);
                        }
                    }

                    // Delete appears only when a cached file exists for the uri.
                    if ((audioItem != null) && audioCacheService.hasCachedFile(audioItem.uri))
                    {
                        menuStringId = R.string.audio_context_menu_delete;
                        menu.add(19, track, 0, menuStringId);
                    }
                }
            }

            // add Share options if needed
            if (shareAllowed)
            {
                // Share is added for any valid track, with or without the cache service.
                menuStringId = R.string.audio_context_menu_share;
                menu.add(4, track, 0, menuStringId);
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen; resultCode isn't used, the grant is read
     * again with canWriteSettings. A grant resumes the stored ringtone request, which may then ask
     * for the storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        case 50: // write settings permission
            if (canWriteSettings()) {
                // process pending request, if any
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
                    saveRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);

            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the ringtone kinds used as request codes, and an empty grantResults array
     * counts as denied. The pending fields are cleared after the switch, so setAsRingtone still
     * reads the stored track first.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            // nothing to do if cancelled
            break;

        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            // nothing to do if cancelled
            break;

        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            // nothing to do if cancelled
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 leaves the previous toolbarColor in place.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor)
    {
        if (toolbarColor != -1)
            this.toolbarColor = toolbarColor;
    }

    // ---------------------------------------------------------------------------------------------
    // Menu handlers
    // ---------------------------------------------------------------------------------------------

    private void refreshPlaylist()
    {
        // Asks the manager for a full expansion: a playlist with this screen's folder, shuffle
        // order, repeat off and episode class goes into the manager's static slot, and the EXPAND
        // intent carries the four resource-array ids, the JSON file name and SAVE_AFTER_EXPANDING.
        // The PLAYLIST_EXPANDED broadcast later installs the result.
        Intent playlistExpandIntent = new Intent("net.calsazo.idreesabkar.Podcast31800.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast31800_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast31800/podcast_playlist_4";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "net.calsazo.idreesabkar.Podcast31800_Episode";
        Podcast31800_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistExpandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast31800_track_files);
        playlistExpandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast31800_track_titles);
        playlistExpandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast31800_track_descriptions);
        playlistExpandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast31800_track_types);
        playlistExpandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME",
                "Podcast31800_playlist.json");
        playlistExpandIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // The animation starts after the intent; if the menu isn't built yet, onCreateOptionsMenu
        // replays it.
        startService(playlistExpandIntent);
        startRefreshAnimation();
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist, as refreshPlaylist and
     * onTrackClick do, before the SAVE intent is started.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("net.calsazo.idreesabkar.Podcast31800.PlaylistManager.action.SAVE", null,
                this, Podcast31800_PlaylistManager.class);
        saveIntent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", "Podcast31800_playlist.json");
        Podcast31800_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msg)
    {
        // set mode on audio service
        if (audioService != null)
            audioService.setRepeatMode(newRepeatMode);

        // set mode on current playlist
        if (playlist != null)
            playlist.repeatMode = newRepeatMode;

        // set mode in preferences
        SharedPreferences settings = getSharedPreferences("net.calsazo.idreesabkar.SoundBoardActivity", MODE_PRIVATE);
        // The mode has already gone to the service and this playlist; its enum name is stored
        // under REPEAT_MODE in a private preferences file, and commit writes synchronously. A
        // non-empty msg is shown in one reused Toast whose text is replaced.
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        // provide toast feedback
        if ((msg != null) && (msg.length() > 0))
        {
            if (msg != null && msg.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * The order goes to this screen's playlist and to the one the service plays. The message is
     * shown as setRepeatMode shows its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode newPlaybackOrder, String msg)
    {
        // Unlike setRepeatMode, the order is not written to preferences; it lives only in the two
        // playlist objects.
        if (playlist != null)
            playlist.shuffleMode = newPlaybackOrder;

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = newPlaybackOrder;

        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * False for a null service or a null or empty name; otherwise it checks that the service's
     * cached path for the name exists on disk.
     */
    private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // adopt the service's current track and player state into the new playlist
    private void restorePlaybackState(Playlist newPlaylist)
    {
        // Reconciles a newly loaded playlist with what the service holds. If the service's
        // playlist doesn't match the one shown so far and isn't the same playlist as the new one,
        // it returns without touching the service. Otherwise the current index may be carried
        // over, the player state is copied and the new playlist goes to the service; with no
        // service playlist it is handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is kept only if its item is the track the service
                    // reports as current; otherwise that track is searched in the new playlist by
                    // item, then by uri. Example: index -1 and a current item found only by uri at
                    // 2 give 2; no current item gives -1, which isn't applied.
                    int current = servicePlaylist.getCurrentIndex();
                    if ((current == -1) ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1)
                                current = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current))
                        newPlaylist.setCurrentIndex(current);
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Every path that reaches here leaves the service holding newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * True when the service holds this playlist, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Without a TelephonyManager the device is taken to be a phone; otherwise any phone type but
     * NONE counts.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null)
        {
            return (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true; // assume full phone
    }

    /**
     * Settings.System.canWrite exists from Android 6.0 (M); earlier versions report true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        // "mounted" means read/write access
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shuffle order from this playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode playbackOrder = null;
        if (playbackOrder == null)
        {
            if (playlist != null)
                playbackOrder = playlist.shuffleMode;
            else if (audioService != null)
                playbackOrder = audioService.getShuffleMode();
            else
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Background reconciliation of cache entries with files on disk and with playback. It walks
     * the playlist, checking isCancelled before each item, corrects entries whose downloaded flag
     * disagrees with the file, retries queued downloads, marks stale PLAYING or STREAMING entries
     * STOPPED and sets the service's current item. It returns whether anything changed, and
     * onPostExecute redraws only then.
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
            Playlist playlist = Podcast31800.this.playlist;
            AudioService audioService = Podcast31800.this.audioService;
            AudioCacheService audioCacheService = Podcast31800.this.audioCacheService;
            boolean shouldRefresh = false;
            if ((playlist != null) && (audioCacheService != null)) {
                // update the cache status of the tracks in the playlist
                boolean keepDownloaded = StorageUtils.isStorageAvailable();
                boolean enableRetryDownloads = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the playlists differ, AudioItem.empty() is used as the current item,
                    // and the current-item update below also requires playlistMatch.
                    AudioItem currentItem = playlistMatch ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    int items = playlist.size();
                    for (int n = 0; (n < items) && !isCancelled(); ++n) {
                        AudioItem playlistItem = playlist.getItem(n);
                        if (playlistItem == null)
                            continue;
                        String uri = playlistItem.uri;
                        boolean current = playlistItem.isSameAs(currentItem);
                        if (audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A downloaded entry loses that mark when storage is unavailable or
                            // its file is gone; an entry at DOWNLOADED status without the flag is
                            // marked complete if its file exists, else reset to NONE. Example:
                            // flag set but file deleted gives markComplete(uri, false) and a
                            // redraw.
                            if (cacheItem.downloaded) {
                                if (!keepDownloaded ||
                                        !isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.markComplete(uri, false);
                                    shouldRefresh = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (keepDownloaded &&
                                        isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.markComplete(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                shouldRefresh = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued items are downloaded again only when downloading is allowed
                            // and the item is remote and not live.
                            if (enableRetryDownloads && (status == CacheItem.CacheStatus.QUEUED)) {
                                if (playlistItem.isRemote() && !playlistItem.source.isLive()) {
                                    audioCacheService.download(playlistItem.uri, false);
                                }
                            } else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                    (status == CacheItem.CacheStatus.STREAMING)) &&
                                    (!playlistMatch || !current)) {
                                // A PLAYING or STREAMING mark on any track other than the
                                // service's current one becomes STOPPED.
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                shouldRefresh = true;
                            }
                        }

                        // update status for the current item
                        if (playlistMatch && current) {
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; when the service is stopped its status is left as is.
                            if (audioService.isPlaying()) {
                                CacheItem.CacheStatus status = audioService.isStreaming() ?
                                        CacheItem.CacheStatus.STREAMING :
                                        CacheItem.CacheStatus.PLAYING;
                                audioCacheService.setStatus(uri, status);
                                shouldRefresh = true;

                            } else if (audioService.isPaused()) {
                                CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                                audioCacheService.setStatus(uri, status);
                                shouldRefresh = true;
                            }
                        }
                    }

                } else {
                    // no audio service
                    int items = playlist.size();
                    // Without the service only the downloaded-flag checks run; playing states
                    // aren't touched.
                    for (int n = 0; (n < items) && !isCancelled(); ++n) {
                        AudioItem playlistItem = playlist.getItem(n);
                        if (playlistItem == null)
                            continue;
                        String uri = playlistItem.uri;
                        if (audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (keepDownloaded &&
                                        isCachedFileAvailable(audioCacheService, cacheItem.fileName))
                                    continue;
                                audioCacheService.markComplete(uri, false);
                                shouldRefresh = true;

                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keepDownloaded &&
                                            isCachedFileAvailable(audioCacheService, cacheItem.fileName))
                                        audioCacheService.markComplete(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    shouldRefresh = true;

                                }
                            }
                        }
                    }
                }

            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }

            return shouldRefresh;
        }

        @Override protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean refresh)
        {
            // A cancelled task, an unchanged cache or a missing list leaves the rows as they are.
            if (!isCancelled() && refresh && (recyclerView != null)) {
                // job is done - update visible rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise records the request in
     * refreshProgressActive so onCreateOptionsMenu starts it later. When the item exists, the flag
     * ends up false.
     */
    private void startRefreshAnimation()
    {
        boolean progressRequested = false;
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        else
            progressRequested = true;
        refreshProgressActive = progressRequested;
    }

    /**
     * Collapses the action view if there is one and always clears the pending request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressActive = false;
    }

    /**
     * Creates the RowActionListener on first use and afterwards only swaps the playlist and, if
     * bound, the cache service. It then restores the saved row and runs any pending auto-play.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new RowActionListener(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast31800));
        else {
            RowActionListener adapter = (RowActionListener)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }

        // The saved row is restored every time the adapter is set up, including after a playlist
        // refresh.
        restoreScrollPosition();

        // start auto-play, if requested
        if ((playlist != null) && (audioService != null)) {
            // Auto-play starts only when the service is stopped or paused on another playlist, so
            // a track already playing or paused here isn't restarted; the pending track is cleared
            // either way.
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                boolean pausedElsewhere = audioService.isPaused() && !playlistMatch;
                if (stopped || pausedElsewhere)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;

            } else if (autoPlayFirst) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                boolean pausedElsewhere = audioService.isPaused() && !playlistMatch;
                if (stopped || pausedElsewhere)
                    playTrack(0);
            }
            // autoPlayFirst is cleared once both the service and a playlist exist, whether or not
            // it played.
            autoPlayFirst = false;
        }
    }

    private void restoreScrollPosition()
    {
        // Activity-private preferences; "listIndex" defaults to 0, the top row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // restore list position
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row under "listIndex" and, with a playlist, its player state
     * name and current index; a first full row of 7 saves 7. commit writes synchronously.
     */
    private void saveScrollState()
    {
        // save list position
        if (layoutManager != null)
        {
            // save list position of first fully visible item
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no item fully visible, 0 is stored instead.
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", pos);

                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }
}
