/*
 * Drives AudioService under Robolectric the way a screen does. setUp builds the service with a
 * START intent, gets the instance back through its binder, and gives it a three-track remote
 * playlist whose URIs the shadow media player knows as ten-second tracks. Each test sends action
 * intents through send, which calls onStartCommand directly and idles the main looper so the
 * callbacks the player queued run before the assertions. A local receiver records every state,
 * position, track and error broadcast in order, and last returns the newest one of a kind.
 */
package net.calsazo.idreesabkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService driven as the screens drive it: bound with START, then sent PLAY, PAUSE, ... */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's action names; setUp and send append START, PLAY, PAUSE and so on.
     */
    private static final String ACTION = "net.calsazo.idreesabkar.audio.action.";
    /**
     * Prefix of the broadcast actions the service sends; both the receiver's filter and last
     * append the short name to it.
     */
    private static final String B = "net.calsazo.idreesabkar.broadcast.";
    /**
     * Prefix of the extra keys, both on intents sent to the service and on broadcasts read back
     * from it.
     */
    private static final String X = "net.calsazo.idreesabkar.extra.";
    /**
     * Every registered track gets this length in the shadow player; complete idles one millisecond
     * past it so the track reaches its end.
     */
    private static final int LENGTH_MS = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every matching broadcast in arrival order and grows until a test clears it, which is
     * why last searches it from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Only these four broadcast actions are recorded; any other broadcast never reaches the
        // list.
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(B + action);
        }
        // An intent matches a filter only if every category it carries is in the filter, so adding
        // the default category keeps broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The player type 2 given here is the same value send puts on every indexed intent.
        Intent start = new Intent(ACTION + "START", null, app, AudioService.class)
                .putExtra(X + "PLAYER_TYPE", 2);
        // create runs onCreate only; the START intent is used again below to get the binder.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The instance is read back through the binder's serviceRef, the same way a bound screen
        // reaches the service.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        // Three tracks with indexes 0 to 2; the repeat and shuffle test counts on exactly three.
        playlist = list("one", 3);
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // Registering null under the cache file name keeps a map registered by one test from being
        // seen by the next.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** A list of remote tracks that the shadow player knows, each LENGTH_MS long. */
    private static Playlist list(String id, int size) {
        Playlist list = new Playlist();
        list.id = id;
        // The notification's tap intent targets this class name, and the first test checks for it.
        list.activityClassName = "net.calsazo.idreesabkar.Podcast31797_Episode";
        for (int i = 0; i < size; i++) {
            String uri = "http://example.com/" + id + "/" + i + ".mp3";
            // The second MediaInfo argument is the preparation delay, so 0 lets prepare finish as
            // soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri),
                    new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 0));
            AudioItem item = new AudioItem(uri, TrackType.REMOTE);
            item.title = "Track " + i;
            list.items.add(item);
        }
        return list;
    }

    /**
     * A negative trackIndex sends the bare action, as PAUSE, STOP, NEXT and PREV do. A track index
     * of 0 or more adds the index and the player type. Every call reuses start id 1.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(X + "TRACK_INDEX", trackIndex).putExtra(X + "PLAYER_TYPE", 2);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs everything the command posted, so callers can assert the resulting state
        // right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the current track to its end. */
    private void complete() {
        // Advances the looper clock by 10001 ms, past the 10000 ms track length, so completion
        // runs. A track that completion starts next plays for only 1 ms of that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH_MS + 1));
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(B + action)) {
                return broadcasts.get(i);
            }
        }
        // Throwing fails the test with the missing action's name, so callers never get null.
        throw new AssertionError("no broadcast " + action);
    }

    @Test
    public void playPreparesAndPlaysTheTrackInTheForeground() {
        send("PLAY", 1);

        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
        // The duration comes from the shadow media info: 10000 ms.
        assertEquals(LENGTH_MS, service.getDuration());
        assertTrue(service.isStreaming());
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(X + "STATE"));
        assertEquals(2, state.getIntExtra(X + "PLAYER_TYPE", 0));
        assertEquals(playlist.getUri(1), ((AudioItem) state.getParcelableExtra(X + "CURRENT_ITEM")).uri);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));

        // The tap intent has to open the playlist's activity and carry fromNotification and the
        // track index, whose key here has no extra prefix.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(playlist.activityClassName, tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        assertEquals(1, tap.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void pauseResumeAndStopChangeTheStateAndTheCacheStatus() {
        // The map is registered under the same file name that tearDown clears, and the service is
        // expected to keep each URI's status in it.
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        service.setActive(true);
        send("PLAY", 0);
        assertEquals(CacheItem.CacheStatus.STREAMING, cache.getStatus(playlist.getUri(0)));

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(X + "STATE"));
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getStatus(playlist.getUri(0)));
        // Pausing is expected to leave the foreground state while the track is kept.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Every broadcast after this count comes from the second PLAY; none of them may report
        // Preparing, so PLAY on the same paused index resumes it.
        int broadcastCount = broadcasts.size();
        send("PLAY", 0);
        assertTrue("resumed, not prepared again", service.isPlaying());
        assertFalse(broadcasts.subList(broadcastCount, broadcasts.size()).stream()
                .anyMatch(i -> "Preparing".equals(i.getStringExtra(X + "STATE"))));

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(X + "STATE"));
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(playlist.getUri(0)));
        // After STOP, the current position reads -1.
        assertEquals(-1, service.getCurrentPosition());

        // A PAUSE while the track prepares holds once it is prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(1)),
                new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 2000));
        send("PLAY", 1);
        send("PAUSE", -1);
        // 2500 ms passes the 2000 ms preparation delay, so preparation ends after the PAUSE has
        // already arrived, and the service must stay paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(service.isPaused());
        send("PLAY", 1);
        assertTrue(service.isPlaying());
    }

    @Test
    public void anAssetOfAnotherListIsAnotherTrack() {
        // The provider answers every source, including asset paths that no addMediaInfo call
        // registered, with a ten-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 0));
        for (String screen : new String[] {"Audioplayer_1586768639_4fad48b054", "Audioplayer_1586768809_1af5387f0b"}) {
            Playlist tones = new Playlist();
            // Both lists hold an asset with the same file name; only the id and the folder, taken
            // from the screen name, tell them apart.
            tones.id = tones.folder = screen + "/playlist_0";
            tones.items.add(new AudioItem("tone.mp3", TrackType.ASSET));
            service.setPlaylist(tones);
            // Clearing before each PLAY makes last see only this round's TRACK_CHANGED, so the
            // second list must announce index 0 again even though the index is unchanged.
            broadcasts.clear();
            send("PLAY", 0);
            assertTrue(service.isPlaying());
            assertEquals(0, last("TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
        }
    }

    @Test
    public void nextPrevAndCompletionFollowRepeatAndShuffle() {
        send("PLAY", 1);
        send("NEXT", -1);
        assertEquals(2, service.currentTrackIndex);
        send("NEXT", -1);
        // With repeat OFF, NEXT from the last index, 2, leaves the index at 2.
        assertEquals("no repeat: the last track stays", 2, service.currentTrackIndex);
        send("PREV", -1);
        assertEquals(1, service.currentTrackIndex);

        // ONE_TRACK makes completion restart index 1, while NEXT still moves on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        complete();
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());
        send("NEXT", -1);
        assertEquals("NEXT ignores ONE_TRACK", 2, service.currentTrackIndex);

        // ALL_TRACKS makes completion of index 2 wrap to 0, and PREV from 0 wrap back to 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        complete();
        assertEquals(0, service.currentTrackIndex);
        send("PREV", -1);
        assertEquals("ALL_TRACKS wraps back too", 2, service.currentTrackIndex);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Shuffle is set on the same playlist object the service holds, with no intent involved.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send("PLAY", 2); // the last track: only the shuffled order goes on from it
        // Collects the index before and after two completions. Three distinct values mean the
        // shuffled order visited each track once, so a third completion with repeat OFF stops.
        Set<Integer> played = new HashSet<>();
        played.add(service.currentTrackIndex);
        complete();
        played.add(service.currentTrackIndex);
        complete();
        played.add(service.currentTrackIndex);
        assertEquals("each track once", 3, played.size());
        complete();
        assertTrue(service.isStopped());
    }

    @Test
    public void playerErrorsEndInError() throws Exception {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 0);
        // The error fires 500 ms into playback with MEDIA_ERROR_UNKNOWN; complete passes that
        // point.
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUri(0)), info);
        send("PLAY", 0);
        complete();
        assertTrue(service.isStopped());
        // The error message puts the track's title into error_playing_track.
        assertEquals(app.getString(R.string.error_playing_track, "Track 0"),
                last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));

        broadcasts.clear();
        // addException makes setting this data source throw, so PLAY fails before any playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)),
                new IOException("unreadable"));
        send("PLAY", 1);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.error_playing_track, "Track 1"),
                last("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void playOnAnotherListLoadsItFirst() throws Exception {
        // The load intent targets a playlist manager service. Wrapping it in a PendingIntent lets
        // the service start it.
        Intent load = new Intent("load", null, app, Podcast31797_PlaylistManager.class);
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", "two")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // Playlist id "two" differs from setUp's "one", so the service has to start the load
        // intent and stay stopped rather than play.
        service.onStartCommand(play, 0, 1);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist loaded = list("two", 2);
        // onPlaylistLoaded is static. After idling, the index 1 that the earlier PLAY asked for is
        // expected to play on the new list.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loaded, service.getPlaylist());
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }
}
