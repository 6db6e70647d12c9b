/*
 * Robolectric tests that drive the podcast list screen Podcast31798 and its episode screen against
 * a local HTTP server holding a two-item RSS feed and a tagged first episode. setUp creates
 * AudioService and AudioCacheService once and answers the screens' binds with them, so the screens
 * and the tests talk to the same two instances. Screens and menus only queue service intents. pump
 * then hands each intent to its service in start order and records its action in ran, so most
 * steps are act, pump, assert. tearDown ends all screens and services and clears the static
 * playlist and cache map, so no test sees another's playlist or cache.
 */
package net.calsazo.idreesabkar;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Podcast31798 and its episode screen as the app joins them: the feed expanded by the playlist
 * manager, AudioService and AudioCacheService bound, every service the screens start run in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast31798Test {
    /**
     * Served by the local server from setUp. EP2 is never served, so fetching it gets a 404, which
     * the tests use for download errors.
     */
    private static final String EP1 = "http://example.com/podcast31798/ep1.mp3";
    private static final String EP2 = "http://example.com/podcast31798/ep2.mp3";
    /**
     * Given the type "live" in the lists built by saveList; the tests serve its stats page at
     * "/7.html".
     */
    private static final String LIVE = "http://example.com:8000/;stream.mp3";
    /**
     * Two items, One then Two. Only One has a pubDate, which the episode screen shows as "Jan 5,
     * 2021".
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>One</title><description>First talk</description><pubDate>Tue, 05 Jan 2021 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"" + EP1 + "\"/></item>"
            + "<item><title>Two</title><description>Second talk</description><enclosure url=\"" + EP2 + "\"/></item>"
            + "</channel></rss>";
    /**
     * Prefix of the extra keys on the app's broadcasts, as in X + "FILENAME".
     */
    private static final String X = "net.calsazo.idreesabkar.extra.";
    /**
     * Prefix of the playlist manager's service actions; LOAD, EXPAND and SAVE are appended to it.
     */
    private static final String M = "net.calsazo.idreesabkar.Podcast31798.PlaylistManager.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action of every intent pump has handled, in order, so tests can check which manager steps
     * ran. A test clears it by hand to count a second start on its own.
     */
    private final List<String> ran = new ArrayList<>();
    /** Screens and services register with the process-wide LocalBroadcastManager: all are ended after each test. */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Every service controller made by start, including the fresh IntentService instances pump
     * builds per intent; tearDown destroys each one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private LocalHttpServer server;
    /**
     * The only AudioService instance. pump delivers its intents here, so playback state carries
     * across test steps.
     */
    private AudioService audio;
    /**
     * The only AudioCacheService instance; download state and stored resume points carry across
     * steps in the same way.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run at once on the calling thread, so a pump sees their results. Tests that
        // must hold tasks back override this again with a list.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage is reported as mounted so the cache service can store downloaded files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The ep1 tag carries the artist, album and year that the track-info dialog shows as Host,
        // Show and 2021.
        server = new LocalHttpServer().serve("/podcast31798/feed.xml", "application/rss+xml", FEED.getBytes(UTF_8))
                .serve("/podcast31798/ep1.mp3", "audio/mpeg", id3("TP1Host", "TALShow", "TYE2021"));
        audio = start(AudioService.class);
        cache = start(AudioCacheService.class);
        // Binds made with these exact START intents are answered with these instances' binders, so
        // the screens reach audio and cache and not new services.
        for (Service service : asList(audio, cache)) { // bound with their START intents
            Intent start = new Intent(service == audio ? "net.calsazo.idreesabkar.audio.action.START"
                    : "net.calsazo.idreesabkar.AudioCache.action.START", null, app, service.getClass());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(), service.onBind(start));
        }
        // Each stream gets a 60000 ms duration and no prepare delay, so playback starts at once
        // and an episode ends after 60 seconds of looper time.
        for (String uri : asList(EP1, EP2)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    /**
     * Builds and creates a service without starting it, and records the controller so tearDown
     * destroys it.
     */
    private <T extends Service> T start(Class<T> type) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        services.add(service);
        return service.get();
    }

    @After
    public void tearDown() {
        // A test may already have destroyed a screen; only live ones are taken through pause, stop
        // and destroy.
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        server.close();
        // These statics outlive the test instance. Resetting the current playlist and the map
        // registered under audio_cache.dat keeps them out of the next test.
        Podcast31798_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Handles the services the app started, as the system would, up to one with action stop. */
    private void pump(String stop) throws Exception {
        // onHandleIntent is protected, so it is called by reflection, on this thread instead of
        // the IntentService worker.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Idle first so broadcasts and posted work from the step that led here are delivered
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The intent is peeked before it is taken, so the one whose action equals stop stays
        // queued for the next pump. With stop null nothing matches, and the loop runs until the
        // queue is empty. The looper is idled after each intent, so services started while
        // handling it join the queue in order.
        for (Intent i; (i = shadowOf(app).peekNextStartedService()) != null && !String.valueOf(i.getAction()).equals(stop);
                shadowOf(Looper.getMainLooper()).idle()) {
            shadowOf(app).getNextStartedService();
            ran.add(i.getAction());
            // Routed by component class. The two bound services get the intent on their existing
            // instances; any other class gets a fresh instance for this one intent.
            Class<?> type = Class.forName(i.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(i, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(i, 0, 1);
            } else {
                @SuppressWarnings("unchecked")
                Service service = start((Class<? extends Service>) type);
                // Cancel requests go through onStartCommand; every other intent is handled
                // synchronously through onHandleIntent.
                if (String.valueOf(i.getAction()).endsWith("CANCEL")) {
                    service.onStartCommand(i, 0, 1);
                } else {
                    handle.invoke(service, i);
                }
            }
        }
    }

    /**
     * Handles started services until none are left.
     */
    private void pump() throws Exception {
        pump(null);
    }

    /**
     * Builds the list screen through setup, then pumps, so its LOAD and any EXPAND have run before
     * the test looks at it.
     */
    private ActivityController<Podcast31798> openList() throws Exception {
        ActivityController<Podcast31798> list = Robolectric.buildActivity(Podcast31798.class).setup();
        screens.add(list);
        pump();
        return list;
    }

    /** Lays the list out as on a small screen. */
    private static RecyclerView layOut(View view) {
        // Without a measure and layout pass the RecyclerView has no child rows to read. 480 by 800
        // pixels holds both feed rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return (RecyclerView) view;
    }

    /** Each row as "title description status". */
    private static List<String> rows(Podcast31798 list) {
        RecyclerView view = layOut(list.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            // trim drops the trailing space when the status is empty, so a fresh row reads "One
            // First talk".
            rows.add((text(row, R.id.row_title) + " " + text(row, R.id.row_description) + " " + text(row, R.id.row_status)).trim());
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** What a context menu offers: the groups of a list row's items (whose ids are the row), the episode's item ids. */
    private static List<Integer> offered(Activity screen, Consumer<ContextMenu> create) {
        // Menu calls on the proxy go to a RoboMenu, which keeps the items. ContextMenu-only calls,
        // such as header setters, return the proxy so chained calls still work.
        RoboMenu menu = new RoboMenu(screen);
        create.accept((ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getDeclaringClass() == Menu.class ? method.invoke(menu, args) : proxy));
        List<Integer> offered = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // In the list an item's group is the action and its id is the row, so groups name what
            // is offered. The episode screen puts the action in the item id.
            offered.add(screen instanceof Podcast31798 ? menu.getItem(i).getGroupId() : menu.getItem(i).getItemId());
        }
        return offered;
    }

    /**
     * Actions the list offers for the given row.
     */
    private static List<Integer> rowMenu(Podcast31798 list, int row) {
        return offered(list, menu -> list.onCreateTrackContextMenu(menu, row));
    }

    private static List<Integer> episodeMenu(Podcast31798_Episode episode) {
        return offered(episode, menu -> episode.onCreateContextMenu(menu, null, null));
    }

    /**
     * Selects a context item as a user would, then runs the services it started. For the list,
     * group is the action and id the row, so choose(list, 14, 0) streams row 0. For the episode
     * screen, group is 0 and id is the action.
     */
    private void choose(Activity activity, int group, int id) throws Exception {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        pump();
    }

    /** The options menu, as the support toolbar holds it. */
    private static Menu options(Activity activity) {
        // Idle first so posted menu work has run before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Selects an options item by id, then runs the services it started.
     */
    private void option(Activity activity, int id) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        pump();
    }

    private Podcast31798_Episode openEpisode(Podcast31798 list, int row) throws Exception {
        // Rows must be laid out before one can be clicked.
        rows(list);
        list.recyclerView.getChildAt(row).performClick();
        // The click only records the intent. Building the episode screen from that intent carries
        // its extras, such as the track index, to the screen.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast31798_Episode.class.getName(), intent.getComponent().getClassName());
        ActivityController<Podcast31798_Episode> episode = Robolectric.buildActivity(Podcast31798_Episode.class, intent).setup();
        screens.add(episode);
        pump();
        return episode.get();
    }

    private static String status(Activity episode) {
        return text(episode.getWindow().getDecorView(), R.id.status_text);
    }

    /** Saves a list of these items (types and titles "remote One", ...) where the list screen loads it. */
    private void saveList(String[] uris, String... typesAndTitles) throws Exception {
        // Each entry splits at its space: "remote One" gives type remote, title One and
        // description "One talk".
        String[] types = new String[uris.length], titles = new String[uris.length], descriptions = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            types[i] = typesAndTitles[i].split(" ")[0];
            titles[i] = typesAndTitles[i].split(" ")[1];
            descriptions[i] = titles[i] + " talk";
        }
        // The playlist is made current and saved by the manager's SAVE under the file name the
        // list screen loads. Current is then cleared, so openList must load it from the file.
        Podcast31798_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast31798/podcast_playlist_5", "Show")
                .addTracks(uris, titles, descriptions, types).build());
        app.startService(new Intent(M + "SAVE", null, app, Podcast31798_PlaylistManager.class)
                .putExtra("net.calsazo.idreesabkar.PlaylistManager.extra.FILENAME", "Podcast31798_playlist.json"));
        pump();
        Podcast31798_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The texts of the track-info dialog's sections that are shown. */
    private static String trackInfo() {
        // Reads the latest dialog, which must be showing. Hidden sections are left out, so an
        // untagged live item gives only "Radio|Radio talk|".
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                shown.append(view.getText()).append('|');
            }
        }
        return shown.toString();
    }

    /** An ID3v2.2 tag of text frames, each given as its 3-letter id followed by its text. */
    private static byte[] id3(String... frames) {
        // Each frame is a 3-byte id, then 0, 0, text length + 1 as the size, then a 0 encoding
        // byte that the size counts, then the text. "TP1Host" becomes TP1 with size 5, 10 bytes in
        // all.
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        for (String frame : frames) {
            byte[] text = frame.substring(3).getBytes(ISO_8859_1);
            tag.write(frame.getBytes(ISO_8859_1), 0, 3);
            tag.write(new byte[] {0, 0, (byte) (text.length + 1), 0}, 0, 4);
            tag.write(text, 0, text.length);
        }
        byte[] body = tag.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Ten-byte header: ID3, version 2.0, no flags, then a size whose last byte holds the body
        // length. The setUp tag has three 10-byte frames, so the size is 30. Only that last size
        // byte is set, so the body must stay under 128 bytes.
        out.write(new byte[] {'I', 'D', '3', 2, 0, 0, 0, 0, 0, (byte) body.length}, 0, 10);
        out.write(body, 0, body.length);
        // 4000 zero bytes follow the tag, so the served file goes on past it.
        out.write(new byte[4000], 0, 4000);
        return out.toByteArray();
    }

    /**
     * Opens the list from its launcher row and stops pumping just before EXPAND, so the refresh
     * spinner can be seen while expansion is pending. Then it checks that a second start loads the
     * saved playlist without expanding.
     */
    @Test
    public void launcherOpensTheListWhichExpandsTheFeedWithASpinnerSavesAndLoadsItOnTheNextStart() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        layOut(launcher.findViewById(R.id.recycler)).getChildAt(AppUtils.getActivityId(launcher, Podcast31798.class.getName()))
                .performClick();
        ActivityController<Podcast31798> first = Robolectric.buildActivity(Podcast31798.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        screens.add(first);
        // Runs LOAD and whatever comes before EXPAND, leaving EXPAND queued.
        pump(M + "EXPAND");
        MenuItem refresh = options(first.get()).findItem(R.id.refresh);
        assertTrue("spinner while expanding", refresh.isActionViewExpanded());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(ran.containsAll(asList(M + "LOAD", M + "EXPAND")));
        assertEquals(asList("One First talk", "Two Second talk"), rows(first.get()));
        first.pause().stop().destroy();
        pump();

        // With ran and the static current playlist cleared, the second screen's rows can only come
        // from the file saved during the first start.
        ran.clear();
        Podcast31798_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Podcast31798> second = openList();
        assertEquals(asList("One First talk", "Two Second talk"), rows(second.get()));
        assertTrue(ran.contains(M + "LOAD"));
        assertFalse("loaded from the saved file", ran.contains(M + "EXPAND"));
    }

    @Test
    public void unreachableFeedStopsTheSpinnerAndRefreshExpandsAgain() throws Exception {
        server.close();
        server = new LocalHttpServer(); // answers 404
        Podcast31798 list = openList().get();
        MenuItem refresh = options(list).findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // A failed expansion leaves the list empty and the spinner stopped.
        assertEquals(asList(), rows(list));

        // With the feed served now, refresh expands it again and fills both rows.
        server.serve("/podcast31798/feed.xml", "application/rss+xml", FEED.getBytes(UTF_8));
        list.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(2, rows(list).size());
    }

    @Test
    public void rowTapOpensTheEpisodeWithItsDetails() throws Exception {
        Podcast31798 list = openList().get();
        Podcast31798_Episode episode = openEpisode(list, 0);
        View screen = episode.getWindow().getDecorView();
        assertEquals("One", text(screen, R.id.title_text));
        // Row 0 is shown as track 1 of the feed's 2 items.
        assertEquals("1 of 2", text(screen, R.id.track_text));
        assertEquals("First talk", text(screen, R.id.description_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
        assertEquals("Jan 5, 2021", text(screen, R.id.date_text));
    }

    @Test
    public void trackInfoOfAnEpisodeShowsItsTags() throws Exception {
        Podcast31798 list = openList().get();
        choose(list, 6, 0); // group 6 is handled, though the podcast lists never offer it
        // Artist, album and year come from the tag served for ep1; the shoutcast section stays
        // hidden.
        assertEquals("One|Host|Show|2021|First talk|", trackInfo());
    }

    @Test
    public void liveTrackInfoIsLookedUpAgainInTheRecreatedScreen() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        // Lookups are held in tasks, so the screen can be recreated while one is still pending.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes(UTF_8));
        saveList(new String[] {EP1, LIVE}, "remote One", "live Radio");
        ActivityController<Podcast31798> list = openList();
        choose(list.get(), 6, 1);
        list.recreate(); // saves the item being looked up; the first screen's lookup is cancelled
        list.get().showDialog(3); // the framework shows the saved dialog again (Robolectric does not)
        // Iterates over a copy, because running a task can queue more tasks on the same list.
        for (Runnable task : new ArrayList<>(tasks)) {
            task.run();
        }
        pump();
        // The page's comma-separated values appear as 12 listeners, 9 unique, 40 peak, 100 max and
        // 128 kbps, with the song after the title.
        assertEquals("Radio\n\nBand - Song|Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Max listeners: 100\nBitrate: 128 kbps|Radio talk|", trackInfo());
    }

    @Test
    public void cacheSyncStillRunningWhenAnotherStartsAndTheListStopsEndsWithoutACrash() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are held, so the first cache sync can be run on a thread of its own.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<Podcast31798> list = openList(); // the cache service's connection starts a sync
        cache.setStatus(EP1, CacheItem.CacheStatus.STOPPED);
        Throwable[] failure = new Throwable[1];
        // Anything the sync thread throws is caught into failure, because an exception there would
        // not fail the test on its own.
        Thread sync = new Thread(() -> {
            try {
                tasks.get(0).run();
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        synchronized (AudioCacheService.getCacheMap("audio_cache.dat")) { // the sync waits in its look-up of EP1
            sync.start();
            // Waits until the sync is blocked on the lock held here, or has ended, so the second
            // sync and the screen stop happen while it is mid-run.
            while (sync.isAlive() && sync.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("net.calsazo.idreesabkar.AudioCache.broadcast.LOADED")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FILENAME", "audio_cache.dat")); // starts another sync
            shadowOf(Looper.getMainLooper()).idle();
            list.pause().stop();
        }
        // Leaving the block releases the lock, so the sync finishes and join waits for it.
        sync.join();
        // String.valueOf puts the thrown error into the message if there is one.
        assertNull(String.valueOf(failure[0]), failure[0]);
    }

    @Test
    public void failedLiveLookupIsNotRepeatedAndAMissingAssetGivesAToast() throws Exception {
        // The stats page first holds no listener values.
        server.serve("/7.html", "text/html", "<html><body>Not found</body></html>".getBytes(UTF_8));
        saveList(new String[] {LIVE, "missing.mp3"}, "live Radio", "asset Clip");
        Podcast31798 list = openList().get();
        choose(list, 6, 0);
        assertEquals("Radio|Radio talk|", trackInfo());
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes(UTF_8));
        // infoShoutcast stays "" even though the page now has values, showing the failed page is
        // not fetched again.
        choose(list, 6, 0);
        assertEquals("the known bad page is not fetched again", "", list.infoShoutcast);
        assertEquals("Radio|Radio talk|", trackInfo());

        // Row 1 is an asset whose file does not exist.
        choose(list, 6, 1);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStopsAndTheRowsFollow() throws Exception {
        Podcast31798 list = openList().get();
        assertEquals("stream only: the download entries are switched off", asList(14), rowMenu(list, 0));
        choose(list, 14, 0);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(EP1, audio.getCurrentItem().uri);
        assertEquals("One First talk Streaming", rows(list).get(0));
        // Three seconds of looper time let playback move on. While playing, row 0 offers 16, 17
        // and 18, used below as pause, stop and rewind.
        shadowOf(Looper.getMainLooper()).idleFor(3, SECONDS);
        assertEquals(asList(16, 17, 18), rowMenu(list, 0));

        choose(list, 16, 0);
        assertTrue(audio.isPaused());
        assertTrue(rows(list).get(0).startsWith("One First talk Paused"));
        // Rewind resets both the player position and the stored resume point.
        choose(list, 18, 0);
        assertEquals(0, audio.getCurrentPosition());
        assertEquals(0, cache.getProgress(EP1));
        choose(list, 17, 0);
        assertTrue(audio.isStopped());
        assertEquals("One First talk Stopped", rows(list).get(0));
    }

    @Test
    public void rowMenuCancelsADownloadPlaysAndDeletesTheCachedFileAndShowsErrors() throws Exception {
        Podcast31798 list = openList().get();
        assertTrue(cache.download(EP1, false)); // as the episode screen starts it
        // The download request is taken off the queue and held, so the cancel is handled first.
        Intent download = shadowOf(app).getNextStartedService();
        // The DOWNLOADING broadcast marks EP1 as downloading, so the row offers only 13, cancel.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("net.calsazo.idreesabkar.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", EP1).putExtra(X + "AUDIO_CACHE_FILENAME", "audio_cache.dat"));
        pump();
        assertEquals(asList(13), rowMenu(list, 0));
        choose(list, 13, 0);
        app.startService(download); // the downloader's request, run after the cancel
        pump();
        assertEquals("One First talk Cancelled", rows(list).get(0));

        cache.download(EP1, false);
        pump();
        // The cached file needs its own media info before the player can prepare it. The row then
        // offers 15 to play it and 19 to delete it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getCachedPath(EP1)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        assertEquals(asList(15, 19), rowMenu(list, 0));
        choose(list, 15, 0);
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        assertEquals("One First talk Playing", rows(list).get(0));
        // Playback is stopped before the file is deleted.
        choose(list, 17, 0);
        choose(list, 19, 0);
        assertFalse(cache.hasCachedFile(EP1));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

        cache.download(EP2, false); // the server has no such file
        pump();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
    }

    @Test
    public void optionsMenuRepeatsOpensPreferencesGoesToTheCurrentTrackAndStops() throws Exception {
        Podcast31798 list = openList().get();
        assertNull("share is switched off", options(list).findItem(R.id.share));
        option(list, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        option(list, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        option(list, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        option(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Streaming row 1 makes it the current track, so going to it opens the episode screen with
        // TRACK_INDEX 1.
        choose(list, 14, 1);
        option(list, R.id.goto_current_track);
        Intent current = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast31798_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        option(list, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void episodeStreamsPausesSeeksRewindsAndStops() throws Exception {
        Podcast31798_Episode episode = openEpisode(openList().get(), 0);
        episode.findViewById(R.id.play).performClick();
        pump();
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals("Streaming", status(episode));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        episode.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audio.isPaused());
        assertEquals("Paused", status(episode));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar); // paused, so the clock does not move the position on
        // A user change to 30000 on the bar moves the service to 30000 ms once pumped.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        pump();
        assertEquals(30000, audio.getCurrentPosition());
        // The screen shows 0:00 at once; the service position follows after the pump.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
        assertEquals("0:00", text(episode.getWindow().getDecorView(), R.id.time_current));
        pump();
        assertEquals(0, audio.getCurrentPosition());
        episode.findViewById(R.id.play).performClick();
        pump();
        assertTrue("the paused rewind holds", audio.isPlaying() && audio.getCurrentPosition() < 1000);
        option(episode, R.id.stop);
        assertTrue(audio.isStopped());
        option(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadFirstModeDownloadsWithProgressThenPlaysTheCachedFile() throws Exception {
        // With DOWNLOAD as the default play mode, play first downloads and a later play uses the
        // cached file.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast31798 list = openList().get();
        choose(list, 14, 1); // another episode plays meanwhile
        // Five seconds give row 1 a stored position, which must not turn into EP1's.
        shadowOf(Looper.getMainLooper()).idleFor(5, SECONDS);
        Podcast31798_Episode episode = openEpisode(list, 0);
        List<String> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("net.calsazo.idreesabkar.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Records the episode's status at each progress broadcast, so a mid-download text can be
        // checked after the pump.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(status(episode));
            }
        }, progress);
        episode.findViewById(R.id.play).performClick();
        pump();
        assertTrue(shown.get(0), shown.get(0).matches("Downloading .+ of .+"));
        assertTrue(cache.hasCachedFile(EP1));
        assertEquals("Downloaded", status(episode));
        assertEquals("the other episode's position is not this one's", 0, cache.getProgress(EP1));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getCachedPath(EP1)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        episode.findViewById(R.id.play).performClick();
        pump();
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        assertEquals("Playing", status(episode));
    }

    @Test
    public void episodeCancelsAndDeletesDownloadsAndShowsDownloadErrors() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast31798 list = openList().get();
        Podcast31798_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        // In download mode the click queues the download; it is held so the cancel runs before it.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(asList(13, 14), episodeMenu(episode)); // queued: cancel, or stream instead
        choose(episode, 0, 13);
        app.startService(download); // the downloader's request, run after the cancel
        pump();
        assertEquals("Cancelled", status(episode));

        episode.findViewById(R.id.play).performClick();
        pump();
        assertEquals("Downloaded", status(episode));
        // Once downloaded, the menu offers 15 and 19, as the list does.
        assertEquals(asList(15, 19), episodeMenu(episode));
        choose(episode, 0, 19);
        assertEquals("Deleted", status(episode));
        assertFalse(cache.hasCachedFile(EP1));

        Podcast31798_Episode missing = openEpisode(list, 1); // the server has no such file
        missing.findViewById(R.id.play).performClick();
        pump();
        assertTrue(status(missing), status(missing).matches("Error: .*404.*"));
    }

    @Test
    public void episodeFollowsTheServiceAndGoesToTheCurrentTrack() throws Exception {
        // Setting EP2 as a data source throws, so moving on to it fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP2), new IOException("unreachable"));
        Podcast31798 list = openList().get();
        Podcast31798_Episode episode = openEpisode(list, 0);
        option(episode, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        episode.findViewById(R.id.play).performClick();
        pump();
        // Five seconds of looper time move playback to 0:05 and store a resume point of at least
        // 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(5, SECONDS);
        assertEquals("0:05", text(episode.getWindow().getDecorView(), R.id.time_current));
        assertTrue("resume point", cache.getProgress(EP1) >= 5000);

        shadowOf(Looper.getMainLooper()).idleFor(60, SECONDS); // on to the next episode, which fails
        View screen = episode.getWindow().getDecorView();
        // The screen follows the service to the next episode, with its index and the error status.
        assertEquals("Two 2 of 2 Error", text(screen, R.id.title_text) + " " + text(screen, R.id.track_text) + " " + status(episode));

        // A fresh screen on row 0 goes to the current track, which is now episode 2.
        Podcast31798_Episode first = openEpisode(list, 0);
        option(first, R.id.goto_current_track);
        assertEquals("2 of 2", text(first.getWindow().getDecorView(), R.id.track_text));
    }
}
