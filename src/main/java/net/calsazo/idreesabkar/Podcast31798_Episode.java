/*
 * Shows one podcast episode from the shared playlist and controls its playback, download and cache
 * state through two bound services and three local broadcast receivers. onStart picks up the
 * playlist and track index, binds the audio player service, starts and binds the cache service,
 * and registers the receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers. Buttons, menus and the seek bar call a connected service directly, or send it an
 * intent through startService when it is not connected. Broadcasts about the shown file update the
 * status text, seek bar, time labels, progress bar and menu items.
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
 * Instance state falls into three groups: bound and pending-bind flags with the two service
 * references, the index of the shown track in the playlist, and views and menu items that the
 * helpers look up lazily on first use.
 */
public class Podcast31798_Episode extends AndromoActivity {

    // Podcast episode page for playing downloadable/streamable audio files

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Becomes true only after onServiceConnected receives a non-null service, and returns to false
     * on disconnect or in onStop.
     */
    private boolean audioServiceBound;
    /**
     * Set just before each bindService call so onStart does not bind a second time while a bind is
     * in flight. Connecting does not clear it; only onStop does, after it unbinds.
     */
    private boolean serviceBindPending;
    private AudioService audioService;
    /**
     * Same role as audioServiceBound, for the cache service. Here cacheConnection sets it even
     * when the service reference comes back null.
     */
    private boolean cacheServiceBound;
    /**
     * Blocks a second bind to the cache service from onStart. It stays true until onStop unbinds
     * and clears it.
     */
    private boolean cacheServiceBindPending;
    /**
     * The three receiver fields are non-null only between registration in onStart and
     * unregistration in onStop. onStart registers a receiver only while its field is null.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Resolved once in onCreate through AppUtils. -1 means not resolved yet. loadTrack passes it
     * to AppUtils.getActivityName.
     */
    int activityId = -1;
    /**
     * Position of the shown episode in playlist, or -1 when none is shown. loadTrack assigns it
     * only after the playlist returns an item at that index. onCreate restores it from the saved
     * state.
     */
    private int trackIndex = -1;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Each run of the runnable flips the current-time label between visible and invisible, so the
     * position flashes while paused. It does nothing until currentTimeView has been looked up.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {

            // Toggle the visibility of the current time view

            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    /**
     * Visibility to apply on the next blink run. The runnable inverts it after each run.
     */
    private boolean statusBlinkVisible;
    private TextView statusTextView;
    private ProgressBar downloadProgress;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem gotoCurrentItem;
    private MenuItem deleteItem;
    private boolean shareEnabled = false;
    private Playlist playlist;
    /**
     * Default play mode. It is re-read from PodcastPreferences in every onStart, so it is STREAM
     * only until the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static and shared by every instance. While false, the context menu offers no download
     * entries and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadsEnabled;
    private int toolbarColor;
    /**
     * Tint applied to the play and pause icons and the time, status, track and date labels.
     * applyControlColor keeps the current value when no color is passed and the toolbar theme
     * resolves to 0.
     */
    private int tintColor = 0xdfffffff;
    private LocalBroadcastManager broadcastManager;

    /**
     * Created on the thread that builds the activity. Used only to delay restoring the status text
     * after a file is deleted.
     */
    private final Handler handler = new Handler();


    /**
     * Adds an entry only when no entry with that id exists, so each id appears at most once in the
     * menu.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, titleId);
    }


    /**
     * The cache service's status wins unless it is NONE or the service is not connected. Example:
     * fallback PLAYING with the cache reporting DOWNLOADED gives DOWNLOADED. With the cache
     * reporting NONE, or no service, the result is PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus status) {
        if (cacheService != null) {
            CacheItem.CacheStatus s = cacheService.getStatus(file);
            if (s != CacheItem.CacheStatus.NONE)
                status = s;
        }
        return status;
    }


    /**
     * Exactly one of play and pause stays visible, and the click target of the container follows
     * the state. Example: isPlaying true hides play, shows pause, and makes a tap on the container
     * pause playback. Missing views are looked up on each call, and null views are skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Update the state of the play and pause buttons to reflect the current playback state

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }


    /**
     * A color of -1 means none was supplied, and the tint then comes from the toolbar theme. The
     * tint is applied to seven views, each looked up afresh on every call. Views that are absent
     * are skipped.
     */
    private void applyControlColor(int color) {

        // Set the control colors for the music controls user interface

        if (color == -1) {

            // Color not specified - take it from the toolbar theme

            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A theme attribute that resolves to 0 leaves tintColor at its previous value.
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getStyleColor(ThemeUtils.resolveStyle(this, toolbarTheme));
            }
        }
        else
            tintColor = color;

        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // This local variable shadows the field of the same name, so this lookup does not fill the
        // field used by setCurrentTime.
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(tintColor);

        TextView statusView = findViewById(R.id.status_text);
        if (statusView != null)
            statusView.setTextColor(tintColor);

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(tintColor);

        TextView trackView = findViewById(R.id.track_text);
        if (trackView != null)
            trackView.setTextColor(tintColor);

        TextView dateView = findViewById(R.id.date_text);
        if (dateView != null)
            dateView.setTextColor(tintColor);
    }


    /**
     * startService comes first, so the service runs as a started service and can keep playing
     * after this page unbinds. A bound service gets no second onServiceConnected callback, so in
     * that case the seek bar is refreshed here instead.
     */
    private void startPlayback(Intent intent) {
        startService(intent);

        if (!audioServiceBound) {
            serviceBindPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
    }


    @Override
    protected boolean isDetailActivity() {
        return true;
    }


    /**
     * The parameter shadows the playerType field. Items are handled in this order: local or asset
     * files play at once, live sources do nothing, and remote files play from the cache, stream,
     * or start a download. Each play path sends the track index, player type 2 and the seek-bar
     * position, and stores that position with the cache service.
     */
    private void playEpisode(PlayerType playerType) {

        // Triggered by the play button or the context menu

        if (playlist == null)
            return;

        if (!playlist.isValidIndex(trackIndex))
            return;

        // A connected service receives this playlist and is activated before the PLAY intent
        // arrives. The intent carries only an index into that playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Local and asset items need no cache, so cacheService may be null on this path; the guard
        // a few lines below handles that.
        if (item.isLocal() || item.isAsset()) {

            Intent intent = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);

            // The seek-bar position is in milliseconds. Example: 65000 starts playback at 1:05 and
            // is also saved as the file's progress.
            int progress = getSeekProgress();
            intent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", progress);
            if (cacheService != null)
                cacheService.setProgress(item.uri, progress);

            showCacheStatus(CacheItem.CacheStatus.PLAYING);

            // Start playing the track from the position of the seek bar

            startPlayback(intent);
            return;
        }

        // Live sources return without starting anything and without showing a message.
        if (item.source.isLive()) {
            return;
        }

        if (item.isRemote()) {

            // Downloadable file

            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if (cacheService.hasCachedFile(item.uri)) {

                // File downloaded to cache - play it from there

                Intent intent = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);

                int progress = getSeekProgress();
                intent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", progress);
                cacheService.setProgress(item.uri, progress);

                CacheItem.CacheStatus status;
                // The label is STREAMING when the service already holds this file and is still
                // streaming it. Otherwise it is PLAYING, because the cached copy will be used.
                if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                    status = CacheItem.CacheStatus.STREAMING;
                }
                else {
                    status = CacheItem.CacheStatus.PLAYING;
                }
                showCacheStatus(status);

                // Start playing the track from the position of the seek bar

                startPlayback(intent);
                return;
            }

            // This is the parameter, not the field. The Stream context item passes STREAM. The
            // play button and the Play context item pass the default mode from preferences.
            if (playerType == PlayerType.STREAM) {

                // Play the file using streaming

                Intent intent = new Intent("net.calsazo.idreesabkar.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);

                int progress = getSeekProgress();
                intent.putExtra("net.calsazo.idreesabkar.extra.SEEK_TO", progress);
                cacheService.setProgress(item.uri, progress);

                CacheItem.CacheStatus status;
                // The mirror of the cached branch: the label is PLAYING when the service is
                // already on this file and playing a cached copy. Otherwise it is STREAMING.
                if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
                    status = CacheItem.CacheStatus.PLAYING;
                }
                else {
                    status = CacheItem.CacheStatus.STREAMING;
                }
                showCacheStatus(status);

                // Start playing the track from the position of the seek bar

                startPlayback(intent);
                return;
            }

            // Start downloading

            if (canDownload(item.uri)) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {

                    if (!StorageUtils.isExternalStorageAvailable()) {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Save the current position for the file to be downloaded

                    cacheService.setProgress(item.uri, getSeekProgress());

                    // The context-menu Download entry passes false as the second argument. When
                    // download returns false, the user sees a toast and nothing else changes.
                    if (!cacheService.download(uri, true))
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Without a cache service the answer is false. Otherwise any status other than QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING allows a download, for example NONE, CANCELLED or ERROR.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }


    private boolean isPlayingCurrentTrack() {
        // True when the service holds this same playlist and its current index is the shown track.
        // Playing versus paused is not checked here, so callers test isPlaying or isPaused
        // themselves.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }


    private void startStatusBlink() {
        if (statusBlinker != null)
            statusBlinker.start();
    }


    private void stopStatusBlink() {
        // Without a current-time view there is nothing to restore, so the blinker is left alone.
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    private void updateGotoTrackItem() {

        if (gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();

            // The item should show when a track is shown, the service holds this playlist, and the
            // playlist's current index is a different track. The menu is invalidated only when
            // visibility actually changes.
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();

            if (isVisible != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }


    private boolean isCurrentTrack() {
        // Compares against the playlist's own current index, not the service's currentTrackIndex.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }


    private SeekBar getSeekBar() {

        // onStop clears seekBar, so after a restart the next call looks the view up again.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }


    private void restoreSeekProgress(String uri) {

        // Set seek bar position to last played position of this track

        if (cacheService != null) {
            // Progress is in milliseconds; 0 or less resets the seek bar and time label to 0:00.
            int progress = cacheService.getProgress(uri);
            // Only a positive stored position is applied. Zero or a negative value goes through
            // resetSeekBar.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatMillis(progress));
                }
            }
            else
                resetSeekBar();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31798_activity_title);

        // The controls layout replaces the stub in place. NO_ID leaves the inflated root with the
        // id given in its own layout.
        ViewStub stub = findViewById(R.id.music_controls);  // embed 'music_controls' layout
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for a context menu means a long press on play, pause or the container
            // opens the menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (activityId == -1)
            activityId = AppUtils.getActivityId(this, "net.calsazo.idreesabkar.Podcast31798");

        if (savedInstanceState != null) {

            // Restore the index of the current track

            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }

        // With no restored index, the index comes from the launching intent's TRACK_INDEX, with -1
        // when absent. The local variable shadows the field. loadTrack ignores an index for which
        // the playlist has no item, leaving the field at -1.
        if (playlist != null && trackIndex == -1) {

            // Load specific track

            Intent intent = getIntent();

            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31798_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

        // The device volume keys then adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Starts with the theme tint; onToolbarSwatchReady can later supply a specific control
        // color.
        applyControlColor(-1);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is rebuilt from current state on every long press. The header is always set,
        // but all other entries need a connected cache service and a playlist.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null)
            return;

        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);

        // This branch covers remote items with no cached copy. It offers download, cancel, stream,
        // pause and stop according to the cache status and the player state.
        if (item != null && item.isRemote() && !cacheService.hasCachedFile(getCurrentFileUri())) {
            if (Podcast31798_Episode.downloadsEnabled && canDownload(getCurrentFileUri())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            // Cancel is offered while the file is QUEUED or DOWNLOADING.
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Stream is offered for any status other than STREAMING, DOWNLOADING, DOWNLOADED,
            // PLAYING and PAUSED, for example NONE, QUEUED, CANCELLED or ERROR.
            if (getCacheStatus(getCurrentFileUri()) != CacheItem.CacheStatus.STREAMING && getCacheStatus(getCurrentFileUri()) != CacheItem.CacheStatus.DOWNLOADING && getCacheStatus(getCurrentFileUri()) != CacheItem.CacheStatus.DOWNLOADED && getCacheStatus(getCurrentFileUri()) != CacheItem.CacheStatus.PLAYING && getCacheStatus(getCurrentFileUri()) != CacheItem.CacheStatus.PAUSED) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            // Pause requires the service to be on this track and playing. Stop requires it to be
            // on this track and either playing or paused.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else {
            // If file has been downloaded or is not a remote file

            if (audioService == null) {
                // With no service, isPlayingCurrentTrack is false, so Play is always added.
                // Short-circuit evaluation keeps audioService.isPlaying from being called in that
                // case.
                if (!isPlayingCurrentTrack() || !(audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isPlayingCurrentTrack() || !(audioService.isPlaying())) {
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

        // Rewind needs a seek bar past zero. The seekBar field is null between onStop and the next
        // lookup.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete depends only on a cached copy existing, whatever kind of item it is.
        if (cacheService.hasCachedFile(getCurrentFileUri()))
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            case 11:  // Download and play
                if (playlist == null)
                    return true;

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {

                    // A fresh request code keeps this PendingIntent from matching, and so
                    // replacing, an earlier one for another track.
                    int requestCode = RequestCodes.next();

                    PendingIntent completionIntent = Podcast31798.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                    // A connected service is called directly. Otherwise the same request goes to
                    // the cache service as a DOWNLOAD intent, with AUTOPLAY set and the completion
                    // PendingIntent attached.
                    if (cacheService != null)
                        cacheService.downloadWithOptions(getCurrentFileUri(), false, true, completionIntent);
                    else {
                        Intent intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentFileUri());
                        intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", true);
                        intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY_INTENT", completionIntent);
                        startService(intent);
                    }
                    break;
                }
                // Reached only when the playlist has no item at the shown index; nothing is
                // started.
                return true;

            case 12:  // Download
                if (cacheService != null)
                    cacheService.download(getCurrentFileUri(), false);
                else {
                    Intent intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:  // Cancel download
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFileUri());
                return true;

            case 14:  // Stream

                playEpisode(PlayerType.STREAM);

                break;

            case 15:  // Play

                playEpisode(playerType);

                break;

            case 16:  // Pause

                // Pause applies only when the service is on this page's track.
                if (isPlayingCurrentTrack())
                    pausePlayback();

                return true;

            case 17:  // Stop

                // Stop is sent when the service holds this playlist, whichever track it is on.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("net.calsazo.idreesabkar.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;

            case 18:  // Put to beginning

                // Rewind acts on whatever track the service is playing from this playlist. Its
                // stored progress is reset for the playlist's current item. The seek bar changes
                // only when that item is the shown track. Example: service on track 3 and page on
                // track 5 rewinds track 3 and leaves this seek bar alone.
                if (!isPlaylistPlaying())
                    return true;

                audioService.seekTo(0);  // Put to beginning

                if (cacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();  // Use the playlist's current item
                    if (currentItem != null)
                        cacheService.setProgress(currentItem.uri, 0);
                }

                if (getSeekBar() != null && isPlayingCurrentTrack()) {

                    // Audio is still playing - refresh seek bar with fresh position

                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                return true;

            case 19:  // Delete

                // Without a connected cache service, the deletion is requested through a DELETE
                // intent carrying the file URI.
                if (cacheService != null)
                    cacheService.deleteCachedFile(getCurrentFileUri());
                else {
                    Intent deleteIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;

            default:
                // Ids not handled here go to the base class, which decides the return value.
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();


        return true;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label this page reports for analytics.
        return "Podcast Episode";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        // The title reported for analytics is the activity title string, not the episode title.
        return getString(R.string.Podcast31798_activity_title);
    }


    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into the same container that onCreate uses.
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Menu items are kept in fields so updateGotoTrackItem and updateCacheMenuItems can change
        // their visibility outside onPrepareOptionsMenu.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With shareEnabled false, the share item is removed from the inflated menu.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after every invalidate. The goto item shows when the service holds this playlist
        // and the playlist's current index is set and differs from the shown track.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlaylistPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else
                gotoCurrentItem.setVisible(false);
        }

        // The three cache items need downloads enabled, a connected cache service and a playlist.
        // Otherwise all three are hidden.
        if (Podcast31798_Episode.downloadsEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            // A streamed file here is a remote item without a cached copy. Download shows when
            // canDownload allows it, and cancel shows while the file is QUEUED or DOWNLOADING.
            boolean isStreamedFile = item != null && item.isRemote() && !cacheService.hasCachedFile(uri);

            if (downloadItem != null)
                downloadItem.setVisible(isStreamedFile && canDownload(uri));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isStreamedFile && isQueuedOrDownloading(uri));

            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasCachedFile(getCurrentFileUri()));
        }
        else {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar menu items

        Intent intent;
        // Cache actions mirror the context-menu entries: a connected service is called directly,
        // otherwise an intent is sent to the cache service.
        switch (item.getItemId()) {
            case R.id.download:
                if (cacheService != null)
                    cacheService.download(getCurrentFileUri(), false);
                else {
                    Intent downloadIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("net.calsazo.idreesabkar.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFileUri());
                return true;

            case R.id.delete:
                if (cacheService != null)
                    cacheService.deleteCachedFile(getCurrentFileUri());
                else {
                    Intent deleteIntent = new Intent("net.calsazo.idreesabkar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("net.calsazo.idreesabkar.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;

            case R.id.preferences:

                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.goto_current_track:

                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }

                // The playlist's current index is -1 when it has no current track, and then only a
                // toast is shown. Otherwise that track is loaded into this page.
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex == -1)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                else
                    loadTrack(currentTrackIndex);
                break;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("net.calsazo.idreesabkar.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // Same rewind logic as context item 18: it resets whatever track the service is on
                // in this playlist.
                if (!isPlaylistPlaying())
                    return true;

                audioService.seekTo(0);  // Put to beginning

                if (cacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();  // Use the playlist's current item
                    if (currentItem != null)
                        cacheService.setProgress(currentItem.uri, 0);
                }

                if (getSeekBar() != null && isPlayingCurrentTrack()) {

                    // Audio is still playing - refresh seek bar with fresh position

                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                return true;

            case R.id.share:

                // Builds the text "title (artist, album, date) uri", leaving out parts that are
                // empty and dates that do not parse. Example: title T, artist A, no album, no date
                // gives "T (A) " followed by the item URI. With no playlist, the activity title is
                // shared instead.
                String title = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String caption = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            caption += " (";

                            if (hasArtist) {
                                caption += artist;
                                if (hasAlbum)
                                    caption += ", " + album;
                                if (hasDate) {
                                    // The date is shown abbreviated, for example as a short month
                                    // and day. DateParser returning null drops the date from the
                                    // caption.
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null)
                                        caption += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasAlbum) {
                                caption += album;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null)
                                        caption += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasDate) {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null)
                                    caption += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            caption += ")";
                        }

                        caption += " ";
                        caption += audioItem.uri;
                        title = caption;
                    }
                    shareText = title;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is inserted into the listening_to string, and Android shows its chooser
                // of apps that accept plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, including the one in onStart, see this intent.
        // The playlist is replaced only when the manager has one. A track is loaded only when the
        // intent carries an index.
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast31798_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
                playlist = currentPlaylist;

            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1)
                loadTrack(newIndex);
        }
    }


    @Override
    public void onStart() {
        // Runs on first start and on every return to the foreground. It rebinds what onStop
        // released and reloads the shown track so the UI reflects the current service and cache
        // state.
        super.onStart();

        // Get playlist

        if (playlist == null)
            playlist = Podcast31798_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {

            int trackIndex;

            // An index kept from before wins over the intent's index, so returning to the page
            // keeps the same episode.
            if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }

        // Re-read on each start, so a change made in the preferences screen applies when the user
        // comes back.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // A pending bind from an earlier onStart that has not been undone is not repeated.
        if (!audioServiceBound && !serviceBindPending) {

            // Connect to the audio player service

            serviceBindPending = true;

            Intent intent = new Intent("net.calsazo.idreesabkar.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindPending) {

            // Connect to the cache service

            cacheServiceBindPending = true;

            // First start the service

            Intent intent = new Intent("net.calsazo.idreesabkar.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it running as a started service after
            // onStop unbinds. BIND_IMPORTANT asks the system to raise the service to this client's
            // importance.
            startService(intent);

            // Then bind to it

            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            // The same two calls cacheConnection makes on connect: select the cache file, then
            // merge the second file into it and delete that file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast31798_cache.dat");
        }

        // Register local broadcast receivers

        if (audioReceiver == null) {
            // Receivers are registered with LocalBroadcastManager, so they get only broadcasts
            // sent inside this app's process. Each filter lists every action its onReceive
            // handles.
            IntentFilter filter = new IntentFilter("net.calsazo.idreesabkar.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.idreesabkar.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.idreesabkar.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.calsazo.idreesabkar.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED");
            filter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED");
            filter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Does nothing until the audio service is connected; onServiceConnected calls it again
        // once the service is set.
        updateSeekBar();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key to restore the shown track.
        outState.putInt("Track", trackIndex);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onToolbarSwatchReady(int bgColor, int controlColor) {

        // Called when the toolbar color swatch is ready

        if (bgColor != -1) {

            // Set the background color

            toolbarColor = bgColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);

            LinearLayout header = findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }

        applyControlColor(controlColor);
    }


    @Override
    public void onStop() {
        super.onStop();

        // Save the cache

        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // Unbind audio player service

        if (audioServiceBound || serviceBindPending) {
            // If we have asked for the service, release it when we leave
            unbindService(audioConnection);
            audioServiceBound = false;
            serviceBindPending = false;
            audioService = null;
        }

        // Unbind audio cache service

        if (cacheServiceBound || cacheServiceBindPending) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindPending = false;
            cacheService = null;
        }

        // Receivers are unregistered and their fields cleared, so the next onStart registers fresh
        // ones.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Both views are looked up again after a restart. With seekBar null, progressUpdater
        // returns at its next tick and stops reposting itself.
        statusTextView = null;
        seekBar = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }


    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed straight to the shared helper.
        return Podcast31798_Episode.parentChecker.checkReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    // Local broadcast receivers


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Local broadcast receiver for receiving broadcasts from the AudioCacheService

        // This method is called by the system when a broadcast Intent is matched by this class' intent filters

        @Override
        public void onReceive(Context context, Intent intent) {
            // Branches other than LOADED act only when the broadcast URI is the shown file's URI.
            // DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE, DELETED, CANCELLED and ERROR read
            // FROM_URI, while STATUS_CHANGE reads FILE. LOADED checks the cache file name instead.
            String action = intent.getAction();

            if ("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED".equals(action)) {

                // File saved by cache service has been loaded

                String filename = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILENAME");
                // Either cache file name counts, since the cache service is told to use one file
                // and merge in the other.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast31798_cache.dat"))) {
                    updateCacheMenuItems();
                }
            }
            else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                // File is being downloaded

                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateCacheMenuItems();
                }
            }
            else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.calsazo.idreesabkar.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // File has been downloaded

                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                // A finished download and a file found already cached are handled the same way.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {

                    hideDownloadProgress();
                    updateCacheMenuItems();

                    // Display the newly downloaded status

                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                    // Store the downloaded status together with the current playback position
                    if (cacheService != null && playlist != null) {
                        // Unless the player is on this track the position is unknown (-1), so
                        // only the DOWNLOADED status is stored; otherwise the position is saved
                        // with it.
                        int position = isPlayingCurrentTrack() ? audioService.getCurrentPosition() : -1;
                        if (position != -1)
                            cacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        else
                            cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            }
            else if ("net.calsazo.idreesabkar.AudioCache.broadcast.DELETED".equals(action)) {

                // File has been deleted

                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {

                    // The deleted message stays for 4500 ms. After that the status is recomputed:
                    // playing or paused from the player, otherwise the cache status.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
                                    }
                                }
                                else if (cacheService != null) {
                                    showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
                                }

                                updateCacheMenuItems();

                            }
                        }, 4500);
                    }

                    // Uses the activity rather than the receiver's context, so the toast is shown
                    // for this page.
                    Toast.makeText(Podcast31798_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("net.calsazo.idreesabkar.AudioCache.broadcast.CANCELLED".equals(action)) {

                // File download was cancelled

                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            }
            else if ("net.calsazo.idreesabkar.AudioCache.broadcast.ERROR".equals(action)) {

                // Download error

                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error text from the service is preferred over the generic
                        // ERROR label.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                        showCacheStatus(CacheItem.CacheStatus.ERROR);

                    updateCacheMenuItems();
                }
            }
            else if ("net.calsazo.idreesabkar.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    String statusName = intent.getStringExtra("net.calsazo.idreesabkar.extra.STATUS");
                    if (statusName != null) {
                        // statusName must be the name of a CacheStatus constant, because valueOf
                        // throws IllegalArgumentException for any other string.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        showCacheStatus(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {
        // Local broadcast receiver for receiving broadcasts from the AudioService

        // This method is called by the system when a broadcast Intent is matched by this class' intent filters

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A state change applies to this page only for player type 2, when the playlist's
            // current index is the shown track and the broadcast item matches the playlist's
            // current item. Any other state change resets this page to a stopped look.
            if ("net.calsazo.idreesabkar.broadcast.STATE_CHANGED".equals(action)) {

                // Playback state has changed

                String stateName = intent.getStringExtra("net.calsazo.idreesabkar.extra.STATE");
                // Defaults to 0 when the extra is missing, which never counts as this page's item.
                int playerType = intent.getIntExtra("net.calsazo.idreesabkar.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = intent.getParcelableExtra("net.calsazo.idreesabkar.extra.CURRENT_ITEM");
                boolean isCurrentItem = false;  // does broadcast apply to the current item?

                if (playerType == 2 && playlist != null) {
                    if (currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                        isCurrentItem = true;
                }

                if (isCurrentItem) {
                    CacheItem.CacheStatus newStatus = null;
                    // stateName must be non-null and a PlayerState name, or valueOf throws.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                    updatePlayPauseButtons(state == AudioService.PlayerState.Playing);

                    // Playing refreshes the seek bar, which also starts the one-second updater,
                    // and stops blinking. The label is PLAYING unless the cache reports a status
                    // of its own.
                    if (state == AudioService.PlayerState.Playing) {
                        updateSeekBar();
                        stopStatusBlink();
                        newStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                    }
                    else if (state == AudioService.PlayerState.Paused) {
                        startStatusBlink();
                        newStatus = CacheItem.CacheStatus.PAUSED;
                    }
                    else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopStatusBlink();
                        newStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                    }
                    else if (state == AudioService.PlayerState.Preparing) {
                        stopStatusBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (cacheService == null || !cacheService.hasCachedFile(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (newStatus != null)
                        showCacheStatus(newStatus);

                    // The goto item is recomputed only when playback is running.
                    if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing)
                        updateGotoTrackItem();
                }
                else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                }
            }
            else if ("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED".equals(action)) {

                // Playback position changed

                String file = intent.getStringExtra("net.calsazo.idreesabkar.extra.FILE");
                // Positions for other files are ignored. For the shown file, the millisecond
                // position moves the seek bar and is also stored, so reopening the track resumes
                // from there.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("net.calsazo.idreesabkar.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatMillis(seekPosition));
                    }

                    if (cacheService != null)
                        cacheService.setProgress(file, seekPosition);
                }

            }
            else if ("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Now playing text has changed
            }
            else if ("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED".equals(action)) {

                // Current track has changed

                int newIndex = intent.getIntExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", -1);
                // Follows the service's auto-advance in this playlist; a repeat of the shown index
                // is ignored.
                if (newIndex != trackIndex && isPlaylistPlaying())
                    loadTrack(newIndex);

            }
            else if ("net.calsazo.idreesabkar.broadcast.ERROR".equals(action)) {
                // Shown whenever the service is connected; the broadcast is not matched against
                // the shown file.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }


    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Local broadcast receiver for receiving broadcasts from the file downloader

        // This method is called by the system when a broadcast Intent is matched by this class' intent filters

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Progress is used only for the shown file. Both byte counts default to 0, and a total
            // of 0 means the size is unknown.
            if ("net.calsazo.idreesabkar.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Progress update of ongoing download

                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {

                    long progress = intent.getLongExtra("net.calsazo.idreesabkar.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("net.calsazo.idreesabkar.extra.TOTAL_BYTES", 0);
                    if (total > 0) {
                        setStatusMessage(FormatUtils.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Byte counts are longs, while ProgressBar takes ints, so both are
                        // converted with the same FormatUtils.toProgressUnits before use. The bar
                        // hides itself once progress reaches the total.
                        int progressInt = FormatUtils.toProgressUnits(progress);
                        int totalInt = FormatUtils.toProgressUnits(total);

                        if (downloadProgress == null)
                            downloadProgress = findViewById(R.id.download_progress);

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        // With an unknown total only the downloaded size is shown, and the
                        // progress bar keeps its previous state.
                        setStatusMessage(FormatUtils.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateCacheMenuItems();
                }
            }
            else if ("net.calsazo.idreesabkar.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Ongoing download was cancelled

                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("net.calsazo.idreesabkar.FileDownloader.broadcast.ERROR".equals(action)) {

                // Ongoing download error

                String fromUri = intent.getStringExtra("net.calsazo.idreesabkar.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("net.calsazo.idreesabkar.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        showCacheStatus(CacheItem.CacheStatus.ERROR);

                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }


    // MUSIC CONTROLS


    // Seek bar used for seeking to different positions during playback

    private void updateSeekBar() {

        // Looks the seek bar up again on every call. Its state comes from the player when the
        // service is prepared on this track. Otherwise it comes from the position the cache
        // service stored for the item.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar == null || audioService == null)
            return;

        boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

        boolean isTrackPlaying = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;

        if (audioService.isPrepared() && isTrackPlaying) {
            // Service durations and positions are milliseconds, the same unit as the stored
            // progress and the seconds-times-1000 max set in loadTrack.
            seekBar.setMax(audioService.getDuration());

            int progress = audioService.getCurrentPosition();
            if (progress > 0) {
                seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatMillis(progress));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            String durationText = "0:00";
            if (duration > 0)
                durationText = FormatUtils.formatMillis(duration);
            setTotalTime(durationText);

            if (audioService.isPlaying()) {
                // The first update runs one second later, and progressUpdater keeps reposting
                // itself while playback continues.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            AudioItem item = null;
            if (playlist != null)
                item = playlist.getItem(trackIndex);
            if (cacheService != null && item != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatMillis(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
                seekBar.setProgress(0);
        }

        // A new listener replaces the previous one on each call, and reads the fields only when it
        // fires.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Seek bar used together with audioService to seek to a new playback position

                if (!fromUser || audioService == null)
                    return;

                boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

                boolean isTrackPlaying = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;

                // When the service is on another track, dragging only moves the label and the
                // stored position of the shown file.
                if (isTrackPlaying)
                    audioService.seekTo(progress);

                setCurrentTime(FormatUtils.formatMillis(progress));

                // Save the last playback position to the cache item

                if (cacheService != null)
                    cacheService.setProgress(getCurrentFileUri(), progress);
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying() && isTrackPlaying);
    }


    private String getCurrentFileUri() {
        // Returns an empty string when there is no playlist or no item at trackIndex.
        // isCurrentFile never matches an empty string.
        String f = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                f = item.uri;
        }

        return f;
    }


    private void pausePlayback() {

        // Pause the currently selected episode

        if (audioService == null || playlist == null)
            return;

        // Does nothing unless the service is on this page's track. The cache status is marked
        // PAUSED before the PAUSE intent goes out.
        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

        boolean isCurrentTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;

        if (!isCurrentTrack)
            return;

        if (cacheService != null)
            cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);

        Intent intent = new Intent("net.calsazo.idreesabkar.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }


    final class PlayClickListener implements View.OnClickListener {

        // Play button click

        PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {

            // Plays in the default mode from preferences.
            playEpisode(playerType);

            getActivityTitleForAnalytics();
        }
    }


    final class PauseClickListener implements View.OnClickListener {

        // Pause button click

        PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            // pausePlayback ignores the tap unless the service is on this track.
            pausePlayback();
        }
    }


    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Link to the audio player service

            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null)
                return;

            audioServiceBound = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // Three cases follow. An empty service takes this playlist. The same playlist
                // makes this page share the service's instance. A different playlist is replaced
                // only when the service is not preparing, playing or paused.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {

                    // First load (no current playlist)

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist)) {

                    // Update our own playlist if the playlist loaded by AudioService is the same

                    playlist = audioServicePlaylist;
                }
                else {

                    // Check if AudioService is playing

                    if (audioServicePlaylist.playerState != AudioService.PlayerState.Preparing && audioServicePlaylist.playerState != AudioService.PlayerState.Playing && audioServicePlaylist.playerState != AudioService.PlayerState.Paused) {

                        // Not playing - hand our playlist to the service

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Refresh the options menu
                supportInvalidateOptionsMenu();

                // A track left paused while the page was away blinks again after reconnecting.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                        startStatusBlink();
                }
            }
            else {

                // Audio player service is running but this activity has no playlist yet - take over the service's playlist if it belongs to this activity

                Playlist audioServicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the page adopts the service's playlist only when
                // the player type is 2. The service playlist must also name this activity class,
                // or carry a tag the class name contains. The page then shows the playlist's
                // current track.
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {

                    if (audioService.playerType == 2) {

                        String activityClass = Podcast31798_Episode.this.getClass().getName();

                        if (activityClass.equals(audioServicePlaylist.activityClassName) || activityClass.contains(audioServicePlaylist.activityTag)) {
                            playlist = audioServicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }


        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the reference are cleared; serviceBindPending keeps its
            // value until onStop.
            audioServiceBound = false;
            audioService = null;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Link to the audio cache service

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            // Marked bound before the null check, so onStart does not start and bind again while
            // the reference is null.
            cacheServiceBound = true;
            if (cacheService != null) {
                // Runs on every connect: selects the cache file, then merges the second file into
                // it and deletes that file.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast31798_cache.dat");
            }

            if (cacheService != null && playlist != null) {

                // Fetch the cached status of the current file

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {

                    updateCacheStatus(item.uri);

                    // Restore the saved position unless this track is the one loaded in the player
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    // When the player holds this track, updateSeekBar supplies the position, so
                    // the stored one is not applied over it.
                    if (audioService == null || !isCurrentTrack)
                        restoreSeekProgress(item.uri);
                }

                updateCacheMenuItems();
            }
        }


        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };


    private void setCurrentTime(String time) {
        // The view is looked up once and kept in the field; null views are skipped.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }


    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }


    private void resetSeekBar() {
        // Only the progress returns to 0; the max set by loadTrack or updateSeekBar is kept.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }


    /**
     * Uses the same rules as onPrepareOptionsMenu, but invalidates the options menu only when a
     * visibility actually changed. Here cancel follows DOWNLOADING alone, while
     * onPrepareOptionsMenu also counts QUEUED.
     */
    private void updateCacheMenuItems() {
        boolean isOptionsMenuRefreshNeeded = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentFileUri();

            boolean isStreamedFile = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                isStreamedFile = item.isRemote() && !cacheService.hasCachedFile(uri);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isStreamedFile && canDownload(uri);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    isOptionsMenuRefreshNeeded = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isStreamedFile && isDownloading(uri);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    isOptionsMenuRefreshNeeded = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();

                boolean shouldBeVisible = item != null && item.isRemote() && cacheService.hasCachedFile(getCurrentFileUri());

                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    isOptionsMenuRefreshNeeded = true;
                }
            }
        }
        else {
            // Without a cache service or playlist, any visible cache item is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                isOptionsMenuRefreshNeeded = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                isOptionsMenuRefreshNeeded = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                isOptionsMenuRefreshNeeded = true;
            }
        }

        if (isOptionsMenuRefreshNeeded)
            supportInvalidateOptionsMenu();
    }


    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null)
            return false;

        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        // Download-menu helpers use this to decide when a download can be cancelled.
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }


    private Runnable progressUpdater = new Runnable() {
        // Stops when the seek bar was cleared in onStop or the service is gone. While paused it
        // updates once and does not repost, so the loop runs only during playback.
        public void run() {

            // Update the seek bar while playing

            if (seekBar == null || audioService == null)
                return;

            if (audioService.isPlaying() || audioService.isPaused()) {

                boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

                boolean isTrackPlaying = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;

                // When the service has moved to another track, the bar keeps its value, but the
                // loop goes on while playback continues.
                if (isTrackPlaying) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    private int getSeekProgress() {
        // 0 when no seek bar is found, so playback then starts from the beginning.
        int progress = 0;
        if (getSeekBar() != null)
            progress = seekBar.getProgress();

        return progress;
    }


    private CacheItem.CacheStatus getCacheStatus(String uri) {
        // NONE when the cache service is not connected.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null)
            status = cacheService.getStatus(uri);

        return status;
    }


    private boolean isDownloading(String uri) {
        if (cacheService == null)
            return false;

        // Checks for DOWNLOADING only; a QUEUED file is not counted.
        return cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }


    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
    }


    private void setStatusMessage(String status) {
        // Looked up lazily; onStop clears the field so it is looked up again after a restart.
        if (statusTextView == null)
            statusTextView = findViewById(R.id.status_text);

        if (statusTextView != null)
            statusTextView.setText(status);
    }


    private void updateCacheStatus(String uri) {
        // Does nothing until the cache service is connected.
        if (cacheService != null) {
            showCacheStatus(cacheService.getStatus(uri));
        }
    }


    private void syncPlaybackState() {

        // Works like the STATE_CHANGED handler but reads the player state straight from the
        // service, so loadTrack can show the right state without waiting for a broadcast.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            CacheItem.CacheStatus newStatus = null;

            AudioService.PlayerState state = audioService.getPlayerState();

            if (state == AudioService.PlayerState.Playing) {
                updateSeekBar();
                stopStatusBlink();
                newStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
            }
            else if (state == AudioService.PlayerState.Paused) {
                startStatusBlink();
                newStatus = CacheItem.CacheStatus.PAUSED;
            }
            else if (state == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                stopStatusBlink();
                newStatus = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
            }
            else if (state == AudioService.PlayerState.Preparing) {
                stopStatusBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        // A cached copy needs no buffering message, so the status text is left as
                        // it is.
                        if (cacheService != null && cacheService.hasCachedFile(item.uri))
                            ;
                        else {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
            if (newStatus != null)
                showCacheStatus(newStatus);
        }
    }


    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusTextView == null)
            statusTextView = findViewById(R.id.status_text);

        if (statusTextView == null)
            return;

        // STOPPED and READY clear the status line. Every other status shows its own display text.
        if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
            statusTextView.setText("");
        else {
            statusTextView.setText(status.getDisplayText(this));
        }
    }


    private void loadTrack(int index) {
        // Load the track specified by <index> from the playlist

        if (playlist == null)
            return;

        // An index with no item leaves trackIndex and the whole screen unchanged.
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        trackIndex = index;

        String caption = item.title;
        String description = item.description;
        String date = "";
        String track = "";

        if (item.date != null && item.date.length() > 0) {
            Date pubDate = DateParser.parse(item.date);

            Date currentDate = new Date();

            if (pubDate != null) {
                // Shown as a relative, abbreviated span measured to the minute. A date that does
                // not parse is shown as the raw string.
                date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
                date = item.date;
        }


        TextView itemCaptionView = findViewById(R.id.title_text);
        if (itemCaptionView != null)
            itemCaptionView.setText(caption);

        TextView trackView = findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is shown one-based. Example: trackIndex 0 in a 12-item playlist formats
            // x_of_y with 1 and 12.
            track = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackView != null) {
                trackView.setText(track);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        else if (trackView != null)
            trackView.setVisibility(View.GONE);

        TextView dateView = findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateView != null) {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else if (dateView != null)
            dateView.setVisibility(View.GONE);

        TextView descriptionView = findViewById(R.id.description_text);
        if (descriptionView != null) {
            // Only null is replaced with the no-description text; an empty description stays
            // empty.
            if (description == null)
                description = getString(R.string.no_description);
            descriptionView.setText(description);
        }

        String authorCaption = "";
        TextView authorHeadingView = findViewById(R.id.artist_heading);
        View authorLineView = findViewById(R.id.artist_line);
        TextView authorView = findViewById(R.id.artist_text);
        if (authorCaption.length() > 0) {
            if (authorHeadingView != null)
                authorHeadingView.setVisibility(View.VISIBLE);
            if (authorLineView != null)
                authorLineView.setVisibility(View.VISIBLE);

            if (authorView != null) {
                authorView.setText(authorCaption);
                authorView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (authorHeadingView != null)
                authorHeadingView.setVisibility(View.GONE);
            if (authorLineView != null)
                authorLineView.setVisibility(View.GONE);
            if (authorView != null)
                authorView.setVisibility(View.GONE);
        }

        updateCacheStatus(item.uri);

        // The progress bar stays visible only while this file is DOWNLOADING.
        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        if (item.duration > 0) {
            // item.duration is in seconds. Example: 90 shows the total time from 90 seconds and
            // sets the bar's max to 90000 ms, the unit positions use.
            setTotalTime(FormatUtils.formatSeconds(item.duration));

            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }

        // After the max is set, so the saved progress is not cut to the last track's max.
        restoreSeekProgress(item.uri);

        // Once the new index is set, the goto item, the cache menu items and the play state are
        // refreshed for the new track.
        updateGotoTrackItem();

        updateCacheMenuItems();

        syncPlaybackState();

        getActivityTitleForAnalytics();

        new StringBuilder("Podcast (").append(AppUtils.getActivityName(this, activityId)).append(")");
    }


    private void hideDownloadProgress() {
        // Looked up lazily and only hidden here; the PROGRESS broadcast makes it visible again.
        if (downloadProgress == null)
            downloadProgress = findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }


    private boolean isPlaylistPlaying() {
        // True when the service holds this playlist, whatever track it is on and whatever its
        // player state.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
}
