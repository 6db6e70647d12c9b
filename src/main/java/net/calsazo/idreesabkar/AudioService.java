/*
 * Plays the tracks of a Playlist, with one MediaPlayer at a time. Commands arrive as intents in
 * onStartCommand or as direct calls from bound screens; a PLAY for a list the service does not
 * hold sends that list's load PendingIntent and waits for onPlaylistLoaded. startTrack picks the
 * data source and prepares asynchronously, onPrepared starts or pauses, and onCompletion moves on
 * in the list's play order. Every state change goes through setState, which keeps the foreground
 * notification, a one-second position ticker, the item's status in the audio_cache.dat
 * AudioCacheMap and the STATE_CHANGED broadcast in step.
 */
package net.calsazo.idreesabkar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a Playlist with a MediaPlayer. Screens bind with START to call it directly,
 * and send PLAY, PAUSE, STOP, PREV and NEXT as intents. It answers with local broadcasts and stays
 * in the foreground, with an ongoing notification, while a track is preparing or playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are sent in the STATE extra and read back with valueOf. */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /**
     * Prefix of the intent actions; getPlayAction and its siblings append PLAY, PAUSE, STOP, PREV
     * or NEXT.
     */
    private static final String ACTION = "net.calsazo.idreesabkar.audio.action.";
    private static final String BROADCAST = "net.calsazo.idreesabkar.broadcast.";
    private static final String EXTRA = "net.calsazo.idreesabkar.extra.";
    /**
     * The name under which AudioCacheService registers the player's cache map; its entries decide
     * whether a remote track plays from disk.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL = "audio_player";
    /**
     * While Playing, a POSITION_CHANGED broadcast goes out every 1000 ms.
     */
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running service, for the managers' hooks. Written and read on the main thread only. */
    private static AudioService instance;

    /** Who owns the list: 0 for the audio screens, 2 for the podcast screens. */
    public int playerType;
    /** Index of the current track in getPlaylist(), -1 when there is none. */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True only between onPrepared and releasePlayer, and it guards every MediaPlayer call that
     * needs a prepared player.
     */
    private boolean prepared;
    /**
     * Set by setDataSource for the current player, and read only while a player exists.
     */
    private boolean streaming;
    /**
     * Set through setActive, and it gates setCacheStatus.
     */
    private boolean active;
    /** A PAUSE that came while the track was preparing. */
    private boolean pauseWhenPrepared;
    /** Where to start once the player is prepared, in ms. */
    private int startPosition;
    /** A PLAY that waits for its playlist to be loaded: the list's id, the track and the position. */
    private String pendingPlaylistId;
    /**
     * pendingIndex and pendingSeek matter only while pendingPlaylistId is set.
     */
    private int pendingIndex;
    private int pendingSeek;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reposts itself on the main handler; setState removes it before any new post, so at most one
     * chain runs.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            broadcastPosition();
            handler.postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    /**
     * Called by a playlist manager, on its worker thread, with a freshly loaded list. A PLAY that
     * waits for this list starts on the main thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Managers call from a worker thread, but the service's fields belong to the main thread,
        // so the check runs there.
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            // Matching the id drops a delivery that a later PLAY made stale. For example, a PLAY
            // for list A sets the pending id to A, a PLAY for the held list then clears it, and
            // A's later arrival is ignored.
            if (service != null && playlist != null && playlist.id != null
                    && playlist.id.equals(service.pendingPlaylistId)) {
                service.pendingPlaylistId = null;
                service.setPlaylist(playlist);
                service.play(service.pendingIndex, service.pendingSeek);
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, with the expanded list. When the service
     * holds that list, it adopts the expanded one on the main thread, keeping the current track.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            // Only replaces the list the service already holds, which keeps a playing asset
            // current, as setPlaylist allows for the same list.
            if (service != null && expanded.isSamePlaylist(service.playlist)) {
                service.setPlaylist(expanded);
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Adopts the list; when the current track is in it, it stays current there too. An asset's uri
     * is relative to its list's folder, so on another list it is another track.
     */
    public void setPlaylist(Playlist playlist) {
        // Example: while asset x.mp3 from list A plays, adopting list B drops the current index to
        // -1, while a remote or local track keeps its place if B contains it.
        boolean keep = currentItem == null || !currentItem.isAsset() || playlist != null && playlist.isSamePlaylist(this.playlist);
        this.playlist = playlist;
        currentTrackIndex = playlist != null && keep ? playlist.indexOf(currentItem) : -1;
        if (playlist != null) {
            // Aligns the list's cursor and state with the service, so screens reading the list see
            // the same track.
            playlist.setCurrentIndex(currentTrackIndex);
            playlist.playerState = state;
        }
    }

    /** While active, the current item's cache status follows the player. Setting it reports at once. */
    public void setActive(boolean active) {
        this.active = active;
        // Reporting at once lets a newly attached screen show the state and position without
        // waiting for a change.
        if (active) {
            broadcastState();
            broadcastPosition();
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The current track is played from the network. */
    public boolean isStreaming() {
        // False when no player exists, even if the last track was streamed.
        return player != null && streaming;
    }

    /** The current track is played from a cached, local or asset file. */
    public boolean isPlayingCachedFile() {
        return player != null && !streaming;
    }

    /** getDuration and getCurrentPosition are valid. */
    public boolean isPrepared() {
        return prepared;
    }

    /** There is a current item, so getNowPlayingText is meaningful. */
    public boolean isActive() {
        return currentItem != null;
    }

    /** The current item's title; exactly getString(R.string.no_track) without one. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title shows track_has_no_title instead.
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : getString(R.string.track_has_no_title);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** ms; -1 when unknown. */
    public int getCurrentPosition() {
        // Calling getCurrentPosition or getDuration on an unprepared MediaPlayer is not allowed,
        // hence the -1.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** ms; -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Before the player is prepared, the position is kept for when it is. */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            // Broadcasts the requested ms because the real seek completes later.
            broadcastPosition(ms);
        } else {
            // Applied in onPrepared, and a later seek replaces an earlier one.
            startPosition = ms;
        }
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    // -------------------------------------------------------------------------------------------
    // Commands
    // -------------------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action, or with an unknown one, only returns.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A missing PLAYER_TYPE keeps the current owner.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            // -1 lets play() pick the current track.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Any PLAY cancels a PLAY that is still waiting for its list.
            pendingPlaylistId = null;
            // A load happens only when both the id and the intent were sent and the id differs
            // from the held list's; otherwise the held list plays.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another list: it is loaded from its saved file and played when onPlaylistLoaded
                // delivers it.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingSeek = seekTo;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the request, and nothing plays.
                    pendingPlaylistId = null;
                }
            } else {
                play(index, seekTo);
            }
        } else if (getPauseAction().equals(action)) {
            // In Paused or Stopped a PAUSE does nothing.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            } else if (state == PlayerState.Preparing) {
                // Honoured in onPrepared, which then pauses instead of starting.
                pauseWhenPrepared = true;
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action) || getNextAction().equals(action)) {
            // PREV moves with previous() and NEXT with advance(MANUAL); when the move returns
            // false, the player is left as it is.
            if (move(getNextAction().equals(action), Playlist.AdvanceReason.MANUAL)) {
                // Always restarts from 0, even when the move lands on the same track.
                startTrack(playlist.getCurrentIndex(), 0);
            }
        } else if ((ACTION + "START").equals(action)) {
            // START only records the owner, as a bind with START does too.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays item index of the list, or the current track for an invalid index (the list's current
     * or first track when the service has none). The current track, paused, is resumed rather than
     * started again.
     */
    private void play(int index, int seekTo) {
        // Example: index -1 with track 3 current gives 3; with no current track the list's cursor
        // is used, and when that is negative too, advance picks the first track in play order.
        if (playlist == null || !playlist.isValidIndex(index)) {
            index = currentTrackIndex;
        }
        // Because of the short circuit, advance runs only when the cursor is negative, and it
        // moves the cursor as a side effect.
        if (playlist != null && !playlist.isValidIndex(index)
                && (playlist.getCurrentIndex() >= 0 || playlist.advance(Playlist.AdvanceReason.MANUAL))) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // With no list, or no item at that index, nothing happens.
            return;
        }
        // Same index and same uri while not Stopped means resume rather than restart, so a
        // Preparing track keeps loading.
        if (index == currentTrackIndex && item.isSameAs(currentItem) && state != PlayerState.Stopped) {
            if (seekTo > 0) {
                seekTo(seekTo);
            }
            // A later PLAY overrides an earlier PAUSE that is waiting for preparation.
            pauseWhenPrepared = false;
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
        } else {
            startTrack(index, seekTo);
        }
    }

    /**
     * Moves the list's cursor on from the current track by its play order (MANUAL ignores
     * ONE_TRACK repeat); true when there is a track to play.
     */
    private boolean move(boolean forward, Playlist.AdvanceReason reason) {
        if (playlist == null) {
            return false;
        }
        // Starts the move from the track the service plays, not from wherever the list's cursor
        // stands.
        playlist.setCurrentIndex(currentTrackIndex);
        return forward ? playlist.advance(reason) : playlist.previous();
    }

    /** Asset, cached file, local file or stream: prepared asynchronously, then started. */
    private void startTrack(int index, int seekTo) {
        if (state != PlayerState.Stopped) {
            // Reported before currentItem changes below, because setCacheStatus always acts on the
            // current item.
            setCacheStatus(CacheItem.CacheStatus.STOPPED);
        }
        // Also resets prepared and pauseWhenPrepared, so a PAUSE meant for the old track does not
        // carry over.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = playlist.getItem(index);
        startPosition = seekTo;
        // Screens hear of the new track and its title before it is prepared.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        // Keeps the CPU awake during playback with the screen off, which needs the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // setDataSource runs before setState(Preparing), so streaming already describes this
            // track when the cache status is chosen.
            setDataSource(currentItem);
            player.prepareAsync();
            setState(PlayerState.Preparing);
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Null when AudioCacheService has no map under that name, and then a remote track always
        // streams.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        streaming = false;
        if (item.isAsset()) {
            // The offset and length select the asset's stretch of the package file, and the
            // descriptor is closed when the call returns.
            try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
        } else if (item.isRemote() && cache != null && cache.hasFile(item.uri)) {
            // Only a complete cached file is played; a partial one streams instead.
            player.setDataSource(cache.getCachedPath(item.uri));
        } else {
            // Any source other than local that reaches this branch, which is a remote uri without
            // a complete file, counts as streaming.
            streaming = !item.isLocal();
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            // The start position is applied before starting or pausing, so a later resume begins
            // there.
            mp.seekTo(startPosition);
        }
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlayerState.Paused);
            return;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /** The next track by the list's repeat and shuffle modes, or stop at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the list repeat one track, which MANUAL moves ignore.
        if (move(true, Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex(), 0);
        } else {
            // The end of the list stops the service.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /** Stops and reports ERROR after STATE_CHANGED, so the message is what stays shown. */
    private void fail() {
        stop();
        // getNowPlayingText still names the failed item, because stop() leaves currentItem set.
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE",
                        getString(R.string.error_playing_track, getNowPlayingText())));
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // The service ends only once no screen is still bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        pauseWhenPrepared = false;
    }

    /** Reports the state and keeps the foreground, the position updates and the cache status in step. */
    private void setState(PlayerState newState) {
        // The list mirrors the state, so screens reading the list see it too.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Removing first keeps at most one ticker, and only Playing restarts it.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing) {
            handler.post(positionUpdater);
        }
        if (newState == PlayerState.Playing || newState == PlayerState.Preparing) {
            // Called again on every Playing or Preparing change, which also refreshes the title.
            startForeground(R.id.audio_player_notification, buildNotification());
            setCacheStatus(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
        } else {
            // Paused and Stopped leave the foreground and remove the notification.
            stopForeground(true);
            setCacheStatus(newState == PlayerState.Paused
                    ? CacheItem.CacheStatus.PAUSED : CacheItem.CacheStatus.STOPPED);
        }
        broadcastState();
    }

    /** Only while active, and only for remote items, which are the cache's keys. */
    private void setCacheStatus(CacheItem.CacheStatus status) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Only remote items are covered, because only their uris are the cache's keys.
        if (active && cache != null && currentItem != null && currentItem.isRemote()) {
            cache.setStatus(currentItem.uri, status);
        }
    }

    /** Its tap reopens the screen of the list's items at the current track. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(getNowPlayingText())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.activityClassName != null) {
            // fromNotification and TRACK_INDEX let the screen jump to the current track; NEW_TASK
            // is needed to start an activity from outside one, and CLEAR_TOP reuses an open
            // instance.
            Intent intent = new Intent().setClassName(this, playlist.activityClassName)
                    .putExtra("fromNotification", true)
                    .putExtra("TRACK_INDEX", currentTrackIndex)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With flags 0 an existing PendingIntent keeps its extras, so each track has its own
            // request code.
            builder.setContentIntent(PendingIntent.getActivity(this, currentTrackIndex, intent, 0));
        }
        return builder.build();
    }

    // -------------------------------------------------------------------------------------------
    // Broadcasts
    // -------------------------------------------------------------------------------------------

    private void broadcast(Intent intent) {
        // Receivers' filters must list CATEGORY_DEFAULT, since every category of an intent has to
        // be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastState() {
        // The state goes by name for PlayerState.valueOf, and CURRENT_ITEM travels as a Parcelable
        // that is null when there is no track.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType)
                .putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    private void broadcastPosition() {
        // Sends -1 while the player is not prepared.
        broadcastPosition(getCurrentPosition());
    }

    /** A seek completes later, so its broadcast carries the position asked for. */
    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", position)
                .putExtra(EXTRA + "FILE", currentItem != null ? currentItem.uri : null));
    }

    // -------------------------------------------------------------------------------------------
    // Life cycle
    // -------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static playlist callbacks find the running service.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from API level O on, and low importance keeps the
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /** The bind intent is START, whose PLAYER_TYPE is recorded. */
    @Override
    public IBinder onBind(Intent intent) {
        if ((ACTION + "START").equals(intent.getAction())) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        }
        // Each bind returns a new ServiceBinder built from this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Stops the ticker, so it no longer posts for a destroyed service.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // Cleared only if it still points to this service, in case a newer one has already set it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
