/*
 * Runs the Podcast31797 list and episode screens against real instances of the audio and cache
 * services and a local feed server, running every started service by hand. setUp creates and binds
 * the two long-lived services; started Intents for them go to those instances, while every other
 * started service is an IntentService built anew and run synchronously by handle. The helpers let
 * each test act through row taps, options menus and context menus, then read back what the screens
 * show. tearDown undoes lifecycles and static registrations so each test starts with no shared
 * playlist and no cache map.
 */
package net.calsazo.idreesabkar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Podcast31797 list and episode screens, joined to the playlist manager, the cache and the player. */
@RunWith(RobolectricTestRunner.class)
public class Podcast31797Test {
    /**
     * setUp serves only EP1's file, so requests for EP2 get 404 unless a test serves it.
     */
    static final String EP1 = "http://example.com/podcast31797/ep1.mp3";
    static final String EP2 = "http://example.com/podcast31797/ep2.mp3";
    static final String X = "net.calsazo.idreesabkar.extra.";
    static final String MANAGER_EXTRA = "net.calsazo.idreesabkar.PlaylistManager.extra.";
    /**
     * The downloader's broadcast actions are this prefix plus a reply name such as DOWNLOADING or
     * PROGRESS.
     */
    static final String DOWNLOADER = "net.calsazo.idreesabkar.FileDownloader.broadcast.";
    /**
     * Two items with enclosures, so a fully expanded list shows the rows "One|Two".
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>One</title><description>First talk</description><pubDate>Tue, 05 Jan 2021 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"" + EP1 + "\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><description>Second talk</description><enclosure url=\"" + EP2 + "\"/></item>"
            + "</channel></rss>";

    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<?>> screens = new ArrayList<>();
    final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Some tests replace it to take the feed away; tearDown closes whichever one is current.
     */
    LocalHttpServer server;
    AudioService audio;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Every AsyncTask runs inline on the calling thread, so its result is in place when the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // EP1's file is 20000 zero bytes; the feed and that file are everything the server
        // answers.
        server = new LocalHttpServer().serve("/podcast31797/feed.xml", "application/rss+xml", FEED.getBytes(UTF_8))
                .serve("/podcast31797/ep1.mp3", "audio/mpeg", new byte[20000]);
        // Each URL gets a 60000 ms duration and no preparation delay, so the shadow player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP1), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP2), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent start = new Intent("net.calsazo.idreesabkar.audio.action.START", null, app, AudioService.class);
        audio = created(Robolectric.buildService(AudioService.class, start)).get();
        // Binds to AudioService now return this instance, so started commands and bound calls
        // reach one object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(start));
        start = new Intent("net.calsazo.idreesabkar.AudioCache.action.START", null, app, AudioCacheService.class);
        cache = created(Robolectric.buildService(AudioCacheService.class, start)).get();
        // The cache binder is registered for this exact Intent, so only a bind with an equal
        // Intent receives it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, new ComponentName(app, AudioCacheService.class), cache.onBind(start));
        cache.setCurrentFile("audio_cache.dat");
        // Runs whatever the two services started while being created.
        run();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        server.close();
        // These registrations are static; clearing them keeps one test's playlist and cache map
        // out of the next.
        Podcast31797_PlaylistManager.setSharedPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast31797_cache.dat", null);
    }

    <T extends ServiceController<?>> T created(T service) {
        services.add(service);
        service.create();
        return service;
    }

    /** Runs the next service the screens started, as the system would; false when none is left. */
    boolean runNext() throws Exception {
        // Idling first lets queued main-thread work, such as a screen reacting to a broadcast,
        // start its services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the Intent it returns, so each Intent is run once.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // The long-lived instances from setUp take their commands directly, with start id 1.
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.onStartCommand(intent, 0, 1);
        } else {
            handle(intent);
        }
        // Idling again delivers the broadcasts the service sent, so the screens are current when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    void run() throws Exception {
        // Services started while handling are queued too, so chains such as a load, then an
        // expansion, then a save run to the end.
        while (runNext()) {
            // until every started service has handled its intent
        }
    }

    /** An IntentService's work; a downloader CANCEL is taken where the downloader takes it, on arrival. */
    void handle(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
        // Each Intent gets a fresh instance, created and recorded for tearDown.
        IntentService service = created(Robolectric.buildService(type, intent)).get();
        if (service instanceof FileDownloader && intent.getAction() != null) {
            service.onStartCommand(intent, 0, 1);
        } else {
            // onHandleIntent is protected, so it is reached by reflection; invoking the method
            // declared on IntentService still runs the subclass override, here on the test thread
            // rather than a worker thread.
            Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            work.setAccessible(true);
            work.invoke(service, intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        run();
        return screen;
    }

    /** The episode screen as a tap on that row of the list opens it; the list is then stopped under it. */
    Podcast31797_Episode openEpisode(int row) throws Exception {
        return openEpisode(open(Podcast31797.class, null), row);
    }

    Podcast31797_Episode openEpisode(ActivityController<Podcast31797> list, int row) throws Exception {
        row(list.get(), row).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The controller is dropped from screens because it is already paused and stopped, so
        // tearDown does not pause it a second time.
        screens.remove(list.pause().stop());
        return open(Podcast31797_Episode.class, intent).get();
    }

    /** The rows as the list shows them: title and status. */
    static String rows(Activity list) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 800 makes the recycler create its row views; before
        // layout it has no children to read.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // Titles One and Two with a status only on the first give "One Streaming|Two".
            text.append(i == 0 ? "" : "|").append(((TextView) row.findViewById(R.id.row_title)).getText());
            CharSequence status = ((TextView) row.findViewById(R.id.row_status)).getText();
            text.append(status.length() > 0 ? " " + status : "");
        }
        return text.toString();
    }

    static boolean spinning(Activity list) {
        // The loading spinner is the toolbar's expanded action view, so an expanded view means
        // loading is under way.
        return ((Toolbar) list.findViewById(R.id.toolbar)).hasExpandedActionView();
    }

    /** Chooses an options-menu entry as a tap on it does. */
    static void option(Activity screen, int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    static boolean offered(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    /** The context menu a long press on the view builds. */
    static ContextMenuBuilder contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        // The view and whatever registered for its context menu fill the builder, as a long press
        // would.
        view.createContextMenu(menu);
        return menu;
    }

    static String titles(Menu menu) {
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle());
        }
        return TextUtils.join(",", titles);
    }

    /** Chooses the entry with that title of the context menu of view. */
    static void choose(Activity screen, View view, String title) {
        ContextMenuBuilder menu = contextMenu(view);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError(title + " not offered: " + titles(menu));
    }

    static View row(Activity list, int index) {
        // Called only for its layout, so the row exists before it is read.
        rows(list);
        return ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(index);
    }

    static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        // Text that is not visible reads as "(hidden)", so an assertion can tell hidden text from
        // empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    /** A reply of the downloader to its request, as FileDownloader sends it while working. */
    void downloaderReports(Intent request, String what, Intent extras) {
        // The request's extras are copied in so the screen can tell which download the reply
        // concerns, then the given extras are added over them.
        Intent reply = new Intent(DOWNLOADER + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request).putExtras(extras);
        LocalBroadcastManager.getInstance(app).sendBroadcast(reply);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setPlayMode(String mode) {
        // commit writes synchronously, so the next read of the preference sees the new mode.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", mode).commit();
    }

    // ---- list screen ----

    @Test
    public void fromTheLauncherTheFirstStartExpandsTheFeedWithASpinnerAndSavesIt() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        RecyclerView entries = launcher.findViewById(R.id.recycler);
        entries.measure(0, 0);
        entries.layout(0, 0, 480, 800);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (((TextView) entries.getChildAt(i)).getText().toString().equals(app.getString(R.string.Podcast31797_activity_title))) {
                entries.getChildAt(i).performClick();
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast31797.class.getName(), intent.getComponent().getClassName());
        ActivityController<Podcast31797> screen = Robolectric.buildActivity(Podcast31797.class, intent).setup();
        screens.add(screen);
        Podcast31797 list = screen.get();
        // The LOAD asks for a list at most 86400000 ms, one day, old; peek leaves the Intent
        // queued for runNext.
        assertEquals(86400000L, shadowOf(app).peekNextStartedService().getLongExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", 0));
        runNext(); // LOAD: no saved list yet
        assertTrue(spinning(list));
        assertEquals("", rows(list));

        // Draining the queue runs the expansion against the local feed and then the save.
        run();
        assertEquals("One|Two", rows(list));
        assertFalse(spinning(list));
        assertTrue(app.getFileStreamPath("Podcast31797_playlist.json").exists());
    }

    @Test
    public void laterStartsLoadTheSavedList() throws Exception {
        // A first full start writes the saved list; its screen is then torn down and dropped from
        // screens.
        open(Podcast31797.class, null).pause().stop().destroy();
        screens.clear();
        server.close();
        server = new LocalHttpServer(); // the feed is gone: the episodes must come from the file

        Podcast31797 list = open(Podcast31797.class, null).get();
        assertEquals("One|Two", rows(list));
        assertFalse(spinning(list));
    }

    @Test
    public void refreshExpandsTheFeedAgain() throws Exception {
        Podcast31797 list = open(Podcast31797.class, null).get();
        // Replacing the body at the same path makes the refreshed feed end with a third item.
        server.serve("/podcast31797/feed.xml", "application/rss+xml",
                FEED.replace("</channel>", "<item><title>Three</title><enclosure url=\"http://example.com/3.mp3\"/></item></channel>").getBytes(UTF_8));

        option(list, R.id.refresh);
        assertTrue(spinning(list));
        run();
        assertEquals("One|Two|Three", rows(list));
        assertFalse(spinning(list));
    }

    @Test
    public void anUnreachableFeedStopsTheSpinnerWithNoEpisodes() throws Exception {
        server.close();
        // An empty server answers the feed path with 404.
        server = new LocalHttpServer();

        Podcast31797 list = open(Podcast31797.class, null).get();
        assertEquals("", rows(list));
        assertFalse(spinning(list));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast31797_PlaylistManager.getStatus(list));
    }

    @Test
    public void aRowTapOpensTheEpisodeWithItsDetails() throws Exception {
        Podcast31797_Episode episode = openEpisode(0);
        assertEquals("One", text(episode, R.id.title_text));
        // The position reads as index plus one, of the list size.
        assertEquals("1 of 2", text(episode, R.id.track_text));
        assertEquals("First talk", text(episode, R.id.description_text));
        assertTrue(text(episode, R.id.date_text).contains("2021"));
    }

    @Test
    public void theRowMenuStreamsPausesRewindsAndStops() throws Exception {
        Podcast31797 list = open(Podcast31797.class, null).get();
        // With nothing cached and nothing playing, Stream is the only entry offered.
        assertEquals("Stream", titles(contextMenu(row(list, 0))));

        choose(list, row(list, 0), "Stream");
        run();
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals("One Streaming|Two", rows(list));
        assertTrue(titles(contextMenu(row(list, 0))).startsWith("Pause,Stop"));

        choose(list, row(list, 0), "Pause");
        run();
        assertEquals("One Paused|Two", rows(list));
        // The position is moved to 5000 ms so the rewind has something to undo.
        audio.seekTo(5000);
        run();
        choose(list, row(list, 0), "Rewind");
        run();
        assertTrue(audio.getCurrentPosition() < 1000);

        choose(list, row(list, 0), "Stop");
        run();
        assertTrue(audio.isStopped());
        assertEquals("One Stopped|Two", rows(list));
    }

    @Test
    public void theRowMenuPlaysAndDeletesCachedEpisodesAndCancelsDownloads() throws Exception {
        Podcast31797 list = open(Podcast31797.class, null).get();
        cache.download(EP1, false);
        run();
        assertEquals("One Downloaded|Two", rows(list));
        // The cached file needs its own media info before the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getCachedPath(EP1)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        assertEquals("Play,Delete download", titles(contextMenu(row(list, 0))));

        choose(list, row(list, 0), "Play");
        run();
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        assertEquals("One Playing|Two", rows(list));
        choose(list, row(list, 0), "Delete download");
        run();
        assertFalse(new File(cache.getCachedPath(EP1)).exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

        server.serve("/podcast31797/ep2.mp3", "audio/mpeg", new byte[20000]);
        cache.download(EP2, false);
        // The downloader's request is taken from the queue and held, so replies and the cancel
        // reach the screen before it runs.
        Intent request = shadowOf(app).getNextStartedService();
        downloaderReports(request, "DOWNLOADING", new Intent());
        assertEquals("One Ready|Two Downloading", rows(list));
        choose(list, row(list, 1), "Cancel download");
        run();
        // The held request runs only after CANCEL was taken, so it ends as cancelled.
        handle(request);
        assertEquals("One Ready|Two Cancelled", rows(list));
    }

    @Test
    public void theOptionsMenuRepeatsStopsOpensPreferencesAndTheCurrentEpisode() throws Exception {
        Podcast31797 list = open(Podcast31797.class, null).get();
        // With nothing playing, going to the current track only shows a toast.
        option(list, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        choose(list, row(list, 1), "Stream");
        run();
        option(list, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        option(list, R.id.goto_current_track);
        Intent episode = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast31797_Episode.class.getName(), episode.getComponent().getClassName());
        // Row 1 is streaming, so the episode screen is opened at index 1.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        option(list, R.id.stop);
        run();
        assertTrue(audio.isStopped());
    }

    @Test
    public void shuffleChosenInTheMenuHoldsWhenTheFeedIsRefreshed() throws Exception {
        Podcast31797 list = open(Podcast31797.class, null).get();
        option(list, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        option(list, R.id.refresh);
        run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void queuedDownloadsResumeOnReturnAndTheirErrorsAreShown() throws Exception {
        ActivityController<Podcast31797> screen = open(Podcast31797.class, null);
        cache.setStatus(EP2, CacheItem.CacheStatus.QUEUED); // left queued, as by a download cut off earlier
        screen.pause().stop();

        // Coming back to the screen is what restarts the queued download.
        screen.restart().resume();
        run(); // the episode's file is not served
        assertEquals("Download failed: HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        // The failed download shows both as a toast and as the row's Error status.
        assertEquals("One|Two Error", rows(screen.get()));
    }

    // ---- episode screen ----

    @Test
    public void playStreamsInStreamModeAndPausesAndSeeks() throws Exception {
        // No play mode is set here, so play streams the episode.
        Podcast31797_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // One key press moves the bar by a twentieth of the 60000 ms length, 3000 ms, so the label
        // reads 0:03 before the service has seeked.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("0:03", text(episode, R.id.time_current));
        run();
        assertTrue(audio.getCurrentPosition() >= 3000);

        episode.findViewById(R.id.pause).performClick();
        run();
        assertTrue(audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playInDownloadModeDownloadsThroughTheCacheThenPlaysTheFileAndDeleteRemovesIt() throws Exception {
        // In DOWNLOAD mode the first play downloads the episode instead of playing it.
        setPlayMode("DOWNLOAD");
        ActivityController<Podcast31797> list = open(Podcast31797.class, null);
        // EP2 is streamed from the list first, so another track is current while EP1 downloads.
        choose(list.get(), row(list.get(), 1), "Stream");
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Podcast31797_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(cache.hasCachedFile(EP1));
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertEquals(EP2, audio.getCurrentItem().uri);
        // Two seconds of EP2 playback ran before EP1's screen opened, and none of that position
        // may be stored for EP1.
        assertEquals("the other episode's position is not this one's", 0, cache.getProgress(EP1));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getCachedPath(EP1)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // With the file cached, the same button now plays the file itself.
        episode.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        assertEquals("Playing", text(episode, R.id.status_text));

        // The delete entry sits on the context menu of the pause button, shown while playing.
        choose(episode, episode.findViewById(R.id.pause), "Delete download");
        run();
        assertFalse(new File(cache.getCachedPath(EP1)).exists());
        assertEquals("Deleted", text(episode, R.id.status_text));
    }

    @Test
    public void aDownloadShowsItsProgressAndCanBeCancelled() throws Exception {
        setPlayMode("DOWNLOAD");
        Podcast31797_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        Intent request = shadowOf(app).getNextStartedService();
        downloaderReports(request, "DOWNLOADING", new Intent());
        // 5120 of 20480 bytes shows as 5 of 20 on the bar, the byte counts divided by 1024.
        downloaderReports(request, "PROGRESS", new Intent().putExtra(X + "PROGRESS_BYTES", 5120L).putExtra(X + "TOTAL_BYTES", 20480L));
        ProgressBar bar = episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("5 of 20", bar.getProgress() + " of " + bar.getMax());
        assertTrue(text(episode, R.id.status_text).startsWith("Downloading 5"));

        choose(episode, episode.findViewById(R.id.play), "Cancel download");
        run();
        // Running the held request after the cancel leaves no file in the cache and the bar
        // hidden.
        handle(request);
        assertEquals("Cancelled", text(episode, R.id.status_text));
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(cache.hasCachedFile(EP1));
    }

    @Test
    public void aDownloadErrorIsShown() throws Exception {
        setPlayMode("DOWNLOAD");
        Podcast31797_Episode episode = openEpisode(1); // its file is not served
        episode.findViewById(R.id.play).performClick();
        run();
        // The downloader's failure message is shown on the status line after "Error: ".
        assertEquals("Error: Download failed: HTTP 404 Not Found", text(episode, R.id.status_text));
    }

    @Test
    public void theOptionsMenuGoesToTheCurrentEpisodeRewindsStopsAndOpensPreferences() throws Exception {
        Podcast31797_Episode episode = openEpisode(0);
        option(episode, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        episode.findViewById(R.id.play).performClick();
        run();

        // The new Intent switches the screen to track 1 while track 0 plays, so going to the
        // current track is offered.
        episode.onNewIntent(new Intent(episode, Podcast31797_Episode.class).putExtra("TRACK_INDEX", 1));
        assertTrue(offered(episode, R.id.goto_current_track));
        option(episode, R.id.goto_current_track);
        assertEquals("One", text(episode, R.id.title_text));

        audio.seekTo(20000);
        run();
        option(episode, R.id.rewind);
        // The label resets at once; the service seeks only when the queue runs.
        assertEquals("0:00", text(episode, R.id.time_current));
        run();
        assertTrue(audio.getCurrentPosition() < 1000);
        option(episode, R.id.stop);
        run();
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        option(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theServiceBroadcastsMoveTheEpisodeScreen() throws Exception {
        Podcast31797_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the service reports its position each second
        assertTrue(cache.getProgress(EP1) >= 2000);
        // The cache keeps EP1's position, and the time label shows the same value formatted.
        assertEquals(FormatUtils.formatMillis(cache.getProgress(EP1)), text(episode, R.id.time_current));

        // Preparing EP2 now fails with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP2), new IOException("unplayable"));
        audio.onStartCommand(new Intent(audio.getNextAction()), 0, 1); // as from the notification
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Two", text(episode, R.id.title_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        // The screen follows the service to track 2 of 2 and shows the failure as Error.
        assertEquals("Error", text(episode, R.id.status_text));
    }
}
