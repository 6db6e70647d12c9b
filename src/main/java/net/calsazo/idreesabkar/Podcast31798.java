/*
 * Runs a podcast episode list screen. It shows a playlist in a RecyclerView, plays episodes
 * through a bound AudioService, and downloads or deletes them through a bound AudioCacheService.
 * The playlist is built straight from resource arrays, or, when it is expandable, it comes from a
 * playlist manager service that loads, expands and saves it and answers with local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers four local
 * receivers, and onStop saves, cancels, unbinds and unregisters in turn, so any pointer to a
 * service may be null between those calls. Each service connection and each LOADED cache broadcast
 * restarts CacheSyncTask, which matches per-item cache status to the files on disk and to the
 * player. Context and options menu actions drive playback, downloads, sharing, a two-dialog track
 * info lookup and a permission chain for setting a track as a ringtone.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast31798
        extends AndromoActivity
        implements View.OnClickListener,
        RowActionListener.TrackClickListener, RowActionListener.TrackContextMenuListener {
    /**
     * Static, so every instance of this screen shares it. The download entries of the track
     * context menu are added only while it is true.
     */
    private static boolean downloadAllowed;
    /**
     * One helper shared by all instances. isParentReachable asks it whether the parent screen can
     * be reached, passing the argument "material".
     */
    private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();
    /**
     * Holds the last text put in the title view by setStatusText. It is saved under "StatusText"
     * and written back in onCreate, so an error message shown there survives recreation.
     */
    private String statusText;
    /**
     * Set when audioConnection receives its binder and cleared in onDestroy. Playback actions
     * check it for null first because the bind is asynchronous and may not have finished yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and cacheStarted mirror serviceBound and serviceStarting for the cache service.
     * onStop unbinds when either one is set, then clears both.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds at most one live reconcile task. startCacheSync cancels the old one before replacing
     * it, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is reset to 0 for a fresh lookup, kept
     * across recreation, and applied by a post after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The five info strings below are the track info dialog's contents. fillTrackInfo sets them,
     * and onCreate restores them from the saved bundle. A null or empty field hides its whole
     * section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched, set before showDialog(3). It is saved as a Parcelable
     * under "GettingTrackInfo", and its presence on restore counts as a lookup in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup task. It is kept so that cancelling the progress dialog, or
     * onDestroy, can cancel it.
     */
    TrackInfoLoader pendingTask;
    /**
     * Uri of a live stream for which no fresh HTML status fetch is made. It is volatile, so a
     * write from another thread is seen on the main thread, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by the playlist manager service. It decides whether onStop
     * saves and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh plays index 0, and the flag is
     * then cleared. onCreate always resets it to false.
     */
    private boolean startFromBeginning;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null until the options menu exists, or when refresh is not
     * offered; the spinner helpers null-check it.
     */
    private MenuItem refreshItem;
    /**
     * Records that showRefreshSpinner ran before the menu existed, so onCreateOptionsMenu replays
     * the spinner once the item is found. It is saved under "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh item stays in the options menu. It is true for expandable
     * playlists and saved under "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog (id 2) is open. Its OK and cancel handlers clear it, and on
     * recreation it selects a zero max age for the playlist load.
     */
    boolean trackInfoShowing;
    /**
     * The list this screen shows. When it matches the service's playlist it may be swapped for the
     * service's own instance, so that both share current index and player state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCache cacheSnapshot;
    /**
     * The seekBar and title view are looked up lazily. onStop nulls them so the next lookup finds
     * the views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last toolbar background reported by onToolbarSwatchReady.
     */
    private int toolbarSwatch;
    /**
     * -1 until onCreate resolves the app name.
     */
    int appNameResId = -1;
    /**
     * The ringtone request waiting on a permission step: 1, 2 or 3 as in handleStoragePermission,
     * paired with the list index in pendingItemId. -1 in both means nothing is pending, and every
     * end of the chain resets them.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemId = -1;
    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by the repeat and shuffle handlers, so a quick run of taps replaces the
     * message instead of queueing several.
     */
    private Toast toast = null;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set by the connection callback. serviceStarting is set when a bind is
     * requested, so onStart and playTrackAt do not bind a second time while the first bind is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate the context menu actions: ringtone, notification and alarm (groups 1 to 3)
     * and share (group 4). showShare gates the share item in the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean showShare = false;
    /**
     * Alternates on each blink tick. Each tick applies the current value and then flips it, so the
     * label is visible on every other tick.
     */
    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread. Info lookup
     * results and failure handlers run through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Track to start playing once both the playlist and the service are ready, or -1 for none. It
     * comes from the "AutoPlayTrack" intent extra on first creation or from the saved bundle, and
     * it is consumed by the connection callback or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Bound by onStart and playTrackAt. On connect it decides whether the service gets this
     * screen's playlist, adopts the service's instance, or keeps what it already plays.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceRef gives the running AudioService itself, so its playlist,
            // position and state can be read and set by direct calls.
            audioService = ((AudioService) ((ServiceBinder) service).serviceRef.get());
            serviceBound = true;
            Playlist servicePlaylist;
            // Nothing is synced or auto-played unless both the screen's playlist and the service
            // are present.
            if ((Podcast31798.this.playlist != null) && (audioService != null)) {
                servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks takes this screen's playlist. A service playing a
                // different non-empty list is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(Podcast31798.this.playlist);
                    // playerType 2 is the value this screen writes every time it hands a playlist
                    // to the service, always followed by setActive(true).
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (Podcast31798.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Podcast31798.this.playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Cache statuses depend on what the service is playing, so a reconcile runs on
                // every connection.
                startCacheSync();
                // An explicit autoPlayTrack wins over startFromBeginning. For example, with
                // autoPlayTrack 4, index 4 is played and both fields are reset, so a later rebind
                // does not start it again.
                if (autoPlayTrack < 0) {
                    if (startFromBeginning) {
                        playTrackAt(0);
                        startFromBeginning = false;
                    }
                } else {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                }
            }
            // Rebuilds the options menu so that "go to current track" is shown or hidden for the
            // newly bound service.
            Podcast31798.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            Podcast31798.this.serviceBound = false;
        }
    };
    /**
     * Bound in onStart. On connect it points the cache service at its shared file, merges in this
     * screen's older file, and then hands the service to the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = ((AudioCacheService) ((ServiceBinder) service).serviceRef.get());
            cacheBound = true;
            // The same setCurrentFile and mergeAndDelete pair runs in onStart when the service is
            // already bound, so both paths leave the cache on "audio_cache.dat".
            Podcast31798.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Podcast31798.this.audioCacheService.mergeAndDelete("Podcast31798_cache.dat");
            // Re-activates the audio service only when it is already playing this screen's
            // playlist.
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                audioService.setActive(true);
            }

            // The adapter reads per-row download status from this cache.
            RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            // Reconciles statuses now that cache data is available.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Drops everything tied to the lost service, so the rows stop reading cache status.
            cacheBound = false;
            cacheSnapshot = null;
            RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };
    /**
     * Toggles the time label between View.VISIBLE and View.INVISIBLE. INVISIBLE keeps its
     * space, so the row does not shift while it blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkState) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                currentTimeView.setVisibility(visibility);
                blinkState = (!blinkState);
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service, and reschedules itself only while
     * playback continues.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means no position is known. The bar is still set to that
                    // value, and the label shows "0:00" instead of a formatted time.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // keep updating once a second while playing
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the loop to the view, and once isPlaying is
                        // false no further run is queued until something posts it again.
                        seekBar.postDelayed(Podcast31798.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Every play intent has the same action and component. PendingIntent matching ignores extras,
     * so only a distinct requestCode keeps one track's intent from reusing another's. Callers take
     * it from RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // Flags 0 means no update or cancel flag, so an intent with a matching requestCode is
        // reused as it stands.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // Builds the PLAY command for AudioService with the track index and this screen's player
        // type 2. The playlist id is added only when a playlist exists.
        Intent intent = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("net.calsazo.idreesabkar.extra.PLAYLIST_ID", playlist.id);
        }
        // Gives the service the manager's action prefix, so it can address the playlist manager
        // that owns this list.
        intent.putExtra("net.calsazo.idreesabkar.extra.PLAYLIST_MANAGER_PREFIX", Podcast31798_PlaylistManager.getActionPrefix());
        // A null or empty title is left out of the extras.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("net.calsazo.idreesabkar.extra.TITLE", title);
        }
        // Adds a pending LOAD request for "Podcast31798_playlist.json", so the service can have
        // the playlist loaded itself. It takes its own fresh request code, separate from the play
        // intent's code.
        Intent loadIntent = Podcast31798_PlaylistManager.createLoadIntent(context, "Podcast31798_playlist.json");
        intent.putExtra("net.calsazo.idreesabkar.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share line for one item. For title "Ep 1", artist "A", album "B" and a date, it
     * gives "Ep 1 (A, B, <short date>) " followed by the uri, wrapped in R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.date;
                // Only non-empty fields count. With none of the three, the title is used without
                // parentheses.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    Date date;
                    // Artist comes first, and album and date follow, each after ", ".
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            details = details + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        // Album without artist starts the list, with an optional ", <date>".
                        details = details + album;
                        if (hasDate) {
                            date = DateParser.parse(pubDate);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // A non-empty title is joined to the uri with one space.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                // With no title, the text is just the uri when one exists, and an empty string
                // otherwise.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every result is passed through R.string.listening_to, even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone flow, reached once system settings may be written. It stores the
     * request, then acts at once if storage write permission is held, or else asks for it.
     */
    private void handleStoragePermission(int type, int itemId) {
        this.pendingRingtoneType = type;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a dialog explains the need first, and only its
            // OK button goes on to the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The request code is the pending type (1 to 3), so
                                    // onRequestPermissionsResult knows which kind of sound was
                                    // asked for.
                                    ActivityCompat.requestPermissions(Podcast31798.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            Podcast31798.this.pendingRingtoneType);
                                    return;
                                }
                                // Cancel and back clear the pending request, so a later permission
                                // result has nothing to apply.
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                            }
                        });
                return;
            }
            // No rationale needed: the request goes straight out, and the pending fields stay set
            // for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // The permission is already held. Menu types map to ringtone types, so 1 gives 1
        // (ringtone), 2 gives 2 (notification) and 3 gives 4 (alarm). Any other type does nothing.
        switch (type) {
            case 1:
                setAsRingtone(itemId, 1);
                break;
            case 2:
                setAsRingtone(itemId, 2);
                break;
            case 3:
                setAsRingtone(itemId, 4);
                break;
            default:
                break;
        }
        // The request is done, so the pending fields go back to -1.
        this.pendingRingtoneType = -1;
        this.pendingItemId = -1;
    }

    /**
     * Asks the playlist manager to load "Podcast31798_playlist.json", passing maxAgeMillis. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.calsazo.idreesabkar.Podcast31798.PlaylistManager.action.LOAD", null, this,
                Podcast31798_PlaylistManager.class);
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", "Podcast31798_playlist.json");
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both the OK and Cancel buttons share one click listener, which tells them apart by `which`.
     * Back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called by the info callbacks with a finished result. The pending fields are cleared first,
     * and the dialog swap is posted to the main thread.
     */
    void scheduleTrackInfo(final AudioItem item, final LoadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the "getting track info" progress dialog before filling and showing
                    // the info dialog. removeDialog also discards it, so the next showDialog(3)
                    // creates it anew.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    // A new lookup opens the dialog at the top, and showDialog(2) triggers
                    // onPrepareDialog, which reads the fields just filled.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Forgets the finished lookup (called by the track-info callbacks). */
    void resetDisplay() {
        pendingTask = null;
        pendingItem = null;
    }

    void updateDisplay() {
        trackInfoScrollY = 0;
    }

    void refreshView() {
    }

    /**
     * Applies the repeat mode to the service and the local playlist, saves it, and shows message
     * when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Persisted by enum name under "REPEAT_MODE" in the shared
        // "net.calsazo.idreesabkar.SoundBoardActivity" preferences file, and written with commit,
        // which is synchronous.
        SharedPreferences sharedPreferences = getSharedPreferences("net.calsazo.idreesabkar.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text, then only its text changes.
            if (toast == null) {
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
        // Unlike the repeat mode, the shuffle mode is not written to preferences.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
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
     * Fills the info fields. With a non-empty result, the title becomes the item title, a blank
     * line, then the result description, and the status block lists online or offline state,
     * current and unique listeners, peak, maximum and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result) {
        String shoutcast;
        // A null result, or the shared empty result compared by reference, leaves only the item
        // title and an empty status block, so that section is hidden.
        if (result != null && result != LoadResult.empty()) {
            String newline = System.getProperty("line.separator");
            // An empty result description leaves the title alone, without the two line separators.
            infoTitle = result.getDescription().length() > 0
                    ? item.title + newline + newline + result.getDescription() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for every lookup filled by this method.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * False for a null uri, and false when the uri equals lastBadHtml. For example, with
     * lastBadHtml "u1", "u1" gives false and "u2" gives true.
     */
    private boolean isNewBadHtml(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * True only when the cache service exists, the key is non-empty, and the path the cache maps
     * it to exists as a file.
     */
    private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String cacheKey) {
        return audioCacheService != null && cacheKey != null && cacheKey.length() > 0
                && new File(audioCacheService.getCachedPath(cacheKey)).exists();
    }

    /**
     * First step of the ringtone flow when system settings cannot be written yet. It stores the
     * request and asks the user to grant write settings access.
     */
    private void handleWriteSettingsPermission(int type, int itemId) {
        this.pendingRingtoneType = type;
        this.pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Opens the system screen for this package's write settings access.
                            // Request code 50 brings the user back through onActivityResult, which
                            // resumes the flow.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:net.calsazo.idreesabkar"));
                            Podcast31798.this.startActivityForResult(intent, 50);
                            return;
                        }
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Finds the title view on first use and keeps it. If the view is absent, the text is still
     * stored.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the elapsed time label. If the label is absent, the call only caches
     * nothing and returns.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Hands newPlaylist to the service without losing its place. If the service holds a playlist
     * that does not match ours and is not isSamePlaylist with newPlaylist, this returns and the
     * service keeps what it plays. Otherwise the service's current track is found in newPlaylist,
     * first as an item and then by uri. The index is applied only when newPlaylist accepts it as
     * valid.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Both the service and the new list must exist. When the service holds no playlist at all,
        // the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the one this screen showed before, no index
                // search is needed and only the player state is copied.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The stored index is kept when the old list's item there is the track the
                    // service is actually playing. Otherwise the current item is looked up in the
                    // new list.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Matching the item falls back to matching its uri. For example, if an
                            // item is re-created with the same uri at index 2, the uri lookup
                            // still finds 2.
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the list shows the same playing or paused state as
                // the service.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Plays one row. It marks the index current, makes the service adopt this list, starts PLAY
     * with the index and any saved resume point, and binds if the service is not bound yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
        final AudioItem item;
        if (adapter != null) {
            // The item comes from the adapter, so there is no play without an adapter or a
            // service.
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // The action and class come from the running service, so the command reaches the same
            // service type.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // A saved progress of 0 or more is sent as SEEK_TO, so playback resumes where this
                // track was left. A negative value starts from the service's default.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Dropping the cached title view makes the next setStatusText look it up again.
            titleView = null;
            // startService has already run, so playback starts either way. The bind only lets this
            // screen reach the service directly.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index gives an item,
     * the item is not a live stream, and a phone radio exists for type 1. Each failure shows a
     * toast; passing all checks hands the item to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only the ringtone type (1) needs a phone radio. Notification and alarm
                    // sounds pass this check without one.
                    if (!hasPhoneRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the ringtone type go to
                    // SetRingtoneService. Its outcome comes back as a RINGTONE_SET or ERROR
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.calsazo.idreesabkar.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.calsazo.idreesabkar.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.calsazo.idreesabkar.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps ringtone types to labels: 1 to ringtone, 2 to notification sound, 4 to alarm sound. Any
     * other value, including 3, throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Always returns "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. It first registers a
     * playlist with this screen's path, its current shuffle mode and repeat off, and the manager
     * saves the result to the JSON file after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.calsazo.idreesabkar.Podcast31798.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast31798_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast31798/podcast_playlist_5";
        expander.origin = Playlist.PlaylistOrigin.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "net.calsazo.idreesabkar.Podcast31798_Episode";
        Podcast31798_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast31798_track_files);
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast31798_track_titles);
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast31798_track_descriptions);
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast31798_track_types);
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", "Podcast31798_playlist.json");
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING,
        // hides it.
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or gives it the current playlist and cache, restores the
     * scroll position, then applies any pending auto-play. Without a RecyclerView it does nothing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this screen as both click and context menu listener, plus the
            // current cache, which may still be null.
            recyclerView.setAdapter(new RowActionListener(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast31798));
        } else {
            RowActionListener adapter = (RowActionListener) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache is not pushed here, so an adapter keeps the cache it already has.
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Plays only when the service is stopped, or paused on a different playlist, because
            // && binds tighter than ||. For example, paused on this same list means no auto-play,
            // but autoPlayTrack is still cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither auto-play request pending, nothing else is done.
                if (!startFromBeginning) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            startFromBeginning = false;
        }
    }

    /**
     * The shuffle mode comes from the screen's playlist first, then from the service, and defaults
     * to SEQUENTIAL.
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

    /**
     * Scrolls to the row saved by savePlaybackState, or to row 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, and for a present playlist its player state name and
     * current index, into this activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example when one tall row fills the screen, 0 is
            // stored.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist this screen shows. Prev,
     * next and the service broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Each call cancels the earlier task, starts a new one and replaces the reference. onStop
     * cancels through that reference.
     */
    private void startCacheSync() {
        // Cancelling with interruption stops the old loop at its next isCancelled check, so two
        // reconciles never write statuses at once.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio.
     */
    private boolean hasPhoneRadio() {
        // "phone" is the telephony service name. PHONE_TYPE_NONE means the device has no phone
        // radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item into its progress view when the menu exists. Otherwise it only
     * records the request, for onCreateOptionsMenu to replay.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // the menu is not ready yet, show the spinner once it is
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Also clears the pending flag, so a menu built later does not show the spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Publishes this screen's playlist as the manager's current one, then asks the manager to
     * write it to "Podcast31798_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.calsazo.idreesabkar.Podcast31798.PlaylistManager.action.SAVE", null, this,
                Podcast31798_PlaylistManager.class);
        intent.putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", "Podcast31798_playlist.json");
        Podcast31798_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Row tap. It opens the episode screen for trackIndex after the interstitial ad step, and
     * ignores negative indexes.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast31798_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The manager's current playlist is set to this screen's list before the launch.
        Podcast31798_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new IntentLaunchCallback(this, intent));
    }

    /**
     * Builds each row's context menu. The item id is the row position and the group id picks the
     * action: 4 share, 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause,
     * 17 stop, 18 rewind, 19 delete. onContextItemSelected dispatches on these.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service, only the header and the share entry can appear.
            if (audioCacheService != null) {
                boolean isCurrent;
                CacheItem.CacheStatus status;
                // A remote item with no local copy and no cached file gets the download and
                // streaming set of actions. Local or cached items get the play and delete set.
                if (item != null && item.isRemote() && !item.isLocal()
                        && !audioCacheService.hasCachedFile(item.uri)) {
                    if (downloadAllowed) {
                        // Download is offered only while the item is not queued, downloading,
                        // downloaded or playing. "Download and play" is also withheld while it is
                        // streaming.
                        if (audioCacheService != null
                                && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // A running download can be cancelled.
                    if (audioCacheService != null
                            && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (audioCacheService != null
                            && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // The row counts as current only when the service plays this same playlist and
                    // this row is its current index.
                    isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current row while it plays or is paused. Rewind needs a
                    // position above 0, or, for any other row, a saved progress above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // Here the state comes from the playlist's playerState, not from service
                    // queries. Play is offered unless this row is current and Playing.
                    AudioService.PlayerState playerState = playlist.playerState;
                    if (!isCurrent || playerState != AudioService.PlayerState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        // Pause is offered for Playing or Preparing, and Stop for any state but
                        // Stopped.
                        if (playerState == AudioService.PlayerState.Playing
                                || playerState == AudioService.PlayerState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when a cached file exists for the item.
                    if (item != null && audioCacheService.hasCachedFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // The share entry depends only on shareEnabled and a valid position.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31798_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent classes come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared navHelper.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.checkReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write settings screen (request 50). If access was granted and a
     * request is pending, it moves on to the storage permission step; otherwise it clears the
     * request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if ((this.pendingRingtoneType != -1) && (this.pendingItemId != -1)) {
                    handleStoragePermission(this.pendingRingtoneType, this.pendingItemId);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons and the shuffle and repeat indicators. A null view, or an unknown id, does
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and starts at the playlist's current
                    // index, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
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
                // While the service plays this list, prev and next go to the service. Otherwise
                // only the local current index moves and the list is redrawn, with no playback.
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
            } else {
                int turnOn;
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, each with its own toast.
                if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        turnOn = 1;
                    } else {
                        turnOn = 0;
                    }
                    if (turnOn != 0) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // The current repeat mode comes from the playlist, then the service, then OFF.
                    // Each tap steps through OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                    // OFF.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode
                            : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Runs the context menu action picked by group id on the row whose position is the item id. An
     * item id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        Intent intent;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification sound or alarm. Each needs its allowed
            // flag, and starts the permission chain with the settings step or the storage step.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        handleWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        handleWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        handleWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares describeTrack's text for the row as plain text. A missing playlist or item
            // shows a toast and starts nothing.
            case 4:
                if (this.shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            String shareText = text;
                            if (text.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
            // Stores the row's item and opens the progress dialog. onPrepareDialog for id 3 then
            // starts the lookup for pendingItem.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play, for remote non-live items only. The play intent it attaches lets
            // the cache service start playback of this row once the download ends.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.source.isLive())) {
                        // A fresh request code keeps this pending intent from matching an earlier
                        // track's, as described on createPlayPendingIntent.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, this.playlist, position, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            // With the cache bound, the call goes straight to the service.
                            // Otherwise a DOWNLOAD intent with FROM_URI, AUTOPLAY and the pending
                            // intent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", true);
                                intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with no autoplay, for remote non-live items, either by direct call or
            // by DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.source.isLive())) {
                        if (audioCacheService == null) {
                            intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Cancel works only through a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream (14) and play (15) both go through playTrackAt. The cache service decides
            // whether the file or the network is used.
            case 14:
            case 15:
                playTrackAt(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the service's current track in this same
            // playlist.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the current track, rewind seeks the player to 0 and clears the saved progress.
            // Any other row only has its saved progress cleared, and only with the cache bound.
            // The list is redrawn when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes to the bound cache service, or else to a DELETE intent. The result
            // arrives as a DELETED broadcast.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event.
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores saved dialog and loading state, then either asks the manager
        // for the playlist or builds it at once from resources.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31798_activity_title);
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // Fixed size lets RecyclerView skip relayout of the whole list when item content changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means not resolved yet. The app name is used for the share fallback text.
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean gettingTrackInfo;
        // Restored state takes precedence, and the intent's AutoPlayTrack is read only on first
        // creation, so a recreation does not auto-play again.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means a lookup was running when the screen was destroyed. It
            // counts as getting track info even when the dialog flag was false.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            this.autoPlayTrack = savedInstanceState.getInt("AutoPlayTrack", -1);
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play from the start is always off on creation. Only autoPlayTrack can start
        // playback on its own.
        this.startFromBeginning = false;
        // While the manager is loading or expanding, no new request is made. The answer is awaited
        // through the receiver, and the spinner is shown when expansion is the job in progress.
        if (!Podcast31798_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31798_track_types, R.array.Podcast31798_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMillis;
                // maxAgeMillis is one day unless track info is showing or being fetched, in which
                // case it is 0.
                if ((!this.trackInfoShowing) && (!gettingTrackInfo)) {
                    // One day, the largest age of the saved playlist passed with the load request.
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMillis = 0L;
                }
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // repeat off, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast31798/podcast_playlist_5";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Podcast31798_track_files, R.array.Podcast31798_track_titles,
                        R.array.Podcast31798_track_descriptions, R.array.Podcast31798_track_types);
                resourceExpander.origin = Playlist.PlaylistOrigin.MANUAL;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "net.calsazo.idreesabkar.Podcast31798_Episode";
                this.playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // After recreation these flags came from the bundle. Only a first creation computes
            // them here.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31798_track_types, R.array.Podcast31798_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Podcast31798_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
        // "window" is the window service name. The rotation is read from its default display.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.screenRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the "getting track info" progress dialog.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                // The info view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();
                break;
            case 3:
                // Indeterminate, because the lookup tasks report only completion.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and discards the
                        // dialog. With no task set, it only closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
        }
        return dialog;
    }

    /**
     * Shows share as a permanent action item when showShare is set, otherwise removes it. The
     * refresh item is kept only when refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.showShare) {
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
        // The refresh item is captured here for the spinner helpers, and a spinner requested
        // before the menu existed is shown now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info lookup so its callback does not run for this destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items left with handled false go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Go to current track opens the episode screen only when the service plays this
                // list and it has a current index. Otherwise it shows "no current track".
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int current = playlist.getCurrentIndex();
                    if (samePlaylist && current != -1) {
                        intent = new Intent(this, Podcast31798_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", current);
                        Podcast31798_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            // Refresh stores the scroll position and playback state, then re-expands the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                String text = "";
                // With an active service, the text is "listening to" plus its now-playing text,
                // skipped when it equals the no_track string, followed by the current item's uri.
                if ((audioService != null) && (audioService.isActive())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    // Without an active service, the playlist's current item is described instead.
                    text = describeTrack(this.playlist.getCurrentItem());
                }

                String shareText = text;
                // Empty text falls back to "listening to" with the app name.
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to,
                            AppUtils.getAppName(this, this.appNameResId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                break;

            // The three repeat items are handled only when a playlist exists, and they show no
            // toast.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            default:
                handled = false;
                break;
        }
        // Cases that set handled to false fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Fills the info dialog on each show, or starts the right lookup for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.trackInfoShowing) {
                if (this.trackInfoView != null) {
                    TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        // An empty title shows the track_has_no_title string instead.
                        if ((this.infoTitle != null) && (this.infoTitle.length() > 0)) {
                            title = this.infoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    // Each section has a heading, a rule and a text view. All three are shown when
                    // its value is non-empty and GONE otherwise, so an empty section takes no
                    // space.
                    View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.infoArtist != null) && (this.infoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.infoAlbum != null) && (this.infoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.infoYear != null) && (this.infoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.infoShoutcast != null) && (this.infoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.infoDescription != null) && (this.infoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.infoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out,
                                // restoring trackInfoScrollY.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // pendingItem is set by context-menu group 6 before showDialog(3). Without it the
            // progress dialog is removed again with an "unable to get track info" toast.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                this.pendingItem = item;
                // Live streams use an HTML status fetch, unless the uri is the one stored in
                // lastBadHtml, which gets the no-details handler instead.
                if (item.source.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new Podcast31798_LiveStatusCallback(this, item));
                        this.pendingTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{item.uri});
                    } else {
                        if (handler != null) handler.post(new Podcast31798_NoDetailsRunnable(this, item));
                    }
                } else {
                    // Bundled assets are read through an AssetFileDescriptor. The path is prefixed
                    // with the playlist folder when that is non-empty, for example "shows/ep1.mp3"
                    // for folder "shows" and uri "ep1.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(new Podcast31798_TrackInfoCallback(this, item));
                        this.pendingTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            String folder = this.playlist.folder;
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On an open failure no task runs. The fetch is cleared here, and the
                            // removal is posted so the dialog is removed after it has been shown.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Podcast31798_FailureRunnable(this));
                            }
                        }
                    } else {
                        // Any other item is queried as a stream by its uri.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Podcast31798_TrackInfoCallback(this, item));
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Podcast31798_FailureRunnable(this));
            }
        }

    }

    /**
     * "Go to current track" is visible only when the service plays this playlist with a current
     * index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            int current = -1;
            if ((this.playlist != null) && (this.audioService != null) &&
                    (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))) {
                current = this.playlist.getCurrentIndex();
            }
            gotoItem.setVisible(current != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request. The request code is the menu type and is mapped as
     * in handleStoragePermission: 1 gives ringtone, 2 notification and 3 alarm (type 4).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                // An empty grant array (a cancelled prompt) counts as denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(this.pendingItemId, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(this.pendingItemId, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(this.pendingItemId, 4);
                }
                break;
        }
        // Whatever the result, the pending request is over.
        this.pendingRingtoneType = -1;
        this.pendingItemId = -1;
    }

    /**
     * On return to the screen, an expandable list is refreshed from the manager's saved status:
     * EXPANDED expands again, and SAVED reloads with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Podcast31798_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything onCreate restores is written here, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll offset is stored only while the info dialog is open. Otherwise the field
        // keeps its last value and no key is written.
        if ((this.trackInfoShowing) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putInt("AutoPlayTrack", this.autoPlayTrack);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers. onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound with START, not started, so its lifetime here follows
        // the binding. serviceStarting blocks a second bind before the first connects.
        if ((!this.serviceBound) && (!this.serviceStarting)) {
            this.serviceStarting = true;
            Intent intent = new Intent("net.calsazo.idreesabkar.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while bound.
        if ((!this.cacheBound) && (!this.cacheStarted)) {
            this.cacheStarted = true;
            Intent intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if ((this.cacheBound) && (this.audioCacheService != null)) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.mergeAndDelete("Podcast31798_cache.dat");
        }
        IntentFilter intentFilter;
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so registrations stay paired.
        if (this.audioCacheReceiver == null) {
            intentFilter = new IntentFilter("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("net.calsazo.idreesabkar.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.calsazo.idreesabkar.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            intentFilter = new IntentFilter("net.calsazo.idreesabkar.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.calsazo.idreesabkar.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            intentFilter = new IntentFilter("net.calsazo.idreesabkar.Podcast31798.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.calsazo.idreesabkar.Podcast31798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.calsazo.idreesabkar.Podcast31798.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.calsazo.idreesabkar.Podcast31798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.calsazo.idreesabkar.Podcast31798.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down in order: the cache sync, the audio binding, the adapter's cache, the cache save, the
     * cache binding, and the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((this.playlistExpandable) && (!Podcast31798_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceStarting also counts, since a bind call was made even if it never connected.
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        RowActionListener adapter = (RowActionListener) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // The cache is saved while audioCacheService still holds the service, before the unbind
        // below clears it.
        AudioCacheService.saveCacheIfChanged(this, this.audioCacheService);
        if (this.cacheBound || this.cacheStarted) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next lookups find the views again. The spinner is
        // collapsed, and its pending flag cleared.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * A background of -1 leaves the stored swatch unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarSwatch = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies playlist manager results: it adopts loaded or expanded lists, expands when nothing
     * was loaded, and stops the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            String action = intent.getAction();
            boolean samePlaylists = true;

            if ("net.calsazo.idreesabkar.Podcast31798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced. It is false when there is no service, or
                // when the service holds a different non-null list, and true when the service has
                // no list yet.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylists = false;
                }
                // A loaded list always gets repeat off and keeps the shuffle mode in use before
                // the load.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast31798_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing puts the service's current track into the new list, the adapter
                    // redraws, and the list is saved back to its file.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (samePlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }

            // No saved playlist could be loaded, so it is rebuilt from the resources.
            if ("net.calsazo.idreesabkar.Podcast31798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same adoption as after a load, but without saving, since expansion was requested
            // with SAVE_AFTER_EXPANDING. The spinner is then hidden.
            if ("net.calsazo.idreesabkar.Podcast31798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylists = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast31798_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    if (samePlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
                return;
            }

            // Only ERROR broadcasts reach here. An ERROR_EXPANDING status hides the spinner, and
            // other statuses are ignored.
            if (!"net.calsazo.idreesabkar.Podcast31798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.calsazo.idreesabkar.Podcast31798.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.calsazo.idreesabkar.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that
                    // matches no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects player events on the list, but only while the service plays this screen's playlist.
     * Broadcasts for any other list return at once.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // A state change redraws every row, so play and pause markers follow the player.
            if ("net.calsazo.idreesabkar.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.calsazo.idreesabkar.extra.STATE");
                intent.getIntExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast31798.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing SEEK_POSITION reads as 0, which shows "0:00".
            if ("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast31798.this.seekBar != null) {
                    int i = intent.getIntExtra("net.calsazo.idreesabkar.extra.SEEK_POSITION", 0);
                    Podcast31798.this.seekBar.setProgress(i);
                    Podcast31798.this.setCurrentTimeText(FormatUtils.formatMillis(i));
                }
                return;
            }
            if ("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // Only ERROR broadcasts reach here, and a non-null message replaces the title text.
            if (!"net.calsazo.idreesabkar.broadcast.TRACK_CHANGED".equals(action)
                    && "net.calsazo.idreesabkar.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
                if (message != null) {
                    Podcast31798.this.setStatusText(message);
                }
            }
        }
    }

    /**
     * Keeps rows in step with cache events: status changes and loads redraw the list, deletes of
     * this playlist's items and errors show toasts.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast31798.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The deletion toast appears only when the uri belongs to this playlist.
                if ("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast31798.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // A load of either the shared cache file or this screen's own file triggers a
                // reconcile and a redraw. Loads of other files are ignored.
                if ("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
                    if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31798_cache.dat"))) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = Podcast31798.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                // Only ERROR, with a non-empty message, gives a toast. CANCELLED ends here
                // silently.
                if (!"net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED".equals(action)
                        && "net.calsazo.idreesabkar.AudioCache.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Toast.makeText(Podcast31798.this, message, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String uri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && playlist != null) {
                playlist.indexOf(uri);
            }
        }
    }

    /**
     * Brings the cache status of every playlist item in line with the files on disk and the player state.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Runs on a worker thread. It returns true when any status was changed, so onPostExecute
         * knows to redraw.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Read once, as onStop and onDestroy clear them on the main thread while this runs.
            Playlist playlist = Podcast31798.this.playlist;
            AudioService audioService = Podcast31798.this.audioService;
            AudioCacheService audioCacheService = Podcast31798.this.audioCacheService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // Storage and download availability are read once per run, not once per item.
                boolean cacheReady = StorageUtils.isStorageAvailable();
                boolean downloadsEnabled = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the match below is made against that item.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked before each item, so cancel(true) stops the loop
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A downloaded flag needs storage available and the cached file
                                // present. Otherwise the item is marked not complete.
                                if (cacheItem.downloaded) {
                                    if (!(cacheReady && isCachedFileAvailable(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.markComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Status DOWNLOADED without the flag is settled either way: a
                                    // present file marks it complete, and a missing file resets it
                                    // to NONE.
                                    if (cacheReady && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.markComplete(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With downloads enabled, a QUEUED remote non-live item is started
                                // again. Otherwise a PLAYING or STREAMING status on any item but
                                // the current one becomes STOPPED.
                                if (downloadsEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag and DOWNLOADED status are
                    // reconciled. Each item that needs no change goes on to the next with
                    // continue, so changed stays as it was for it.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheReady && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.markComplete(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReady && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.markComplete(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Does nothing. After a cancel, AsyncTask calls this in place of onPostExecute, so a
         * cancelled run never redraws.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for an uncancelled run that changed something and while the list view
         * exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
