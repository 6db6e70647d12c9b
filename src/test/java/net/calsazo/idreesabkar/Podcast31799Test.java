/*
 * Drives the podcast list screen and its episode screen end to end under Robolectric, against the
 * real AudioService, AudioCacheService and downloader services. setUp makes AsyncTask work run
 * inline, reports external storage as mounted, gives every media source a fixed duration, serves
 * the feed and two episode bodies, and binds the two long-lived services so screens reach these
 * exact instances. A screen only queues the Intents it starts, so runNext and pump hand each one
 * to its service and idle the main looper, which lets the services' local broadcasts reach the
 * screens before any assertion. Every screen built goes into screens, and tearDown closes them
 * before destroying the services and the server.
 */
package net.calsazo.idreesabkar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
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
import android.view.View.MeasureSpec;
import android.widget.ProgressBar;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Podcast31799 and its episode screen as the app joins them: the feed and the episodes come from
 * a local HTTP server, and the real services run each Intent the screens start.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast31799Test {
    /**
     * Every enclosure URL in feed() starts with this prefix, so item n of the feed points at HOST
     * + "epn.mp3" and row n - 1 of the list matches EPn.
     */
    private static final String HOST = "http://example.com/podcast31799/";
    /** EP1 is the episode downloaded, EP2 the one whose download is cancelled. */
    private static final String EP1 = HOST + "ep1.mp3";
    private static final String EP2 = HOST + "ep2.mp3";
    /**
     * Prefix of the extra keys in the broadcasts these tests build by hand, such as FROM_URI in
     * the DOWNLOADING broadcast.
     */
    private static final String X = "net.calsazo.idreesabkar.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    /**
     * The controllers are kept only to destroy the services in tearDown; tests read state from
     * audio and cache.
     */
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    /**
     * The single instances that receive both the bindings and every started command, so what a
     * screen triggers and what a test asserts land on the same object.
     */
    private AudioService audio;
    private AudioCacheService cache;
    /** Every screen built, closed at the end: the local broadcasts outlive the test. */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Stays null until startList or openEpisode, and openEpisode relies on that null to decide
     * whether the list must be started first.
     */
    private ActivityController<Podcast31799> list;
    private Podcast31799_Episode episode;
    /**
     * The Intent the list started on a row tap, kept so tests can check its extras and flags.
     */
    private Intent opened;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread, so a screen's background work ends before the next
        // statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // Robolectric's default: removed
        // Every data source reports a 600000 ms duration, ten minutes, which matches the 10:00
        // that feed() writes for each item; the second argument is a preparation delay of zero.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // serve returns the server, so the routes chain. Both episodes are 30000 zero bytes.
        server = new LocalHttpServer().serve("/podcast31799/feed.xml", "application/rss+xml", feed(2))
                .serve("/podcast31799/ep1.mp3", "audio/mpeg", new byte[30000])
                .serve("/podcast31799/ep2.mp3", "audio/mpeg", new byte[30000]);
        // The services are created but not started; their commands come only through runNext.
        audioController = Robolectric.buildService(AudioService.class).create();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audio = audioController.get();
        cache = cacheController.get();
        // A screen that binds with this action and component receives the binder of the instance
        // created above, rather than of a new service.
        bindable(new Intent("net.calsazo.idreesabkar.audio.action.START", null, app, AudioService.class), audio);
        bindable(new Intent("net.calsazo.idreesabkar.AudioCache.action.START", null, app, AudioCacheService.class), cache);
    }

    private void bindable(Intent intent, Service service) {
        // onBind runs once here, and its binder is what every matching bindService call is given.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @After
    public void tearDown() {
        // Screens are closed while the services still exist, and before the server goes away.
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        audioController.destroy();
        cacheController.destroy();
        server.close();
        AudioCacheService.registerCacheMap("audio_cache.dat", null); // static, outlives the test
    }

    /**
     * Builds an RSS feed of the given size, where item i has the title "Episode i", the
     * description "About i", a fixed pubDate, enclosure HOST + "epi.mp3" and duration 10:00.
     * feed(2) matches the two served files; feed(3) adds an ep3 that is never served and is used
     * only to see a third row after refresh.
     */
    private static byte[] feed(int episodes) {
        StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Show</title>");
        for (int i = 1; i <= episodes; i++) {
            rss.append("<item><title>Episode ").append(i).append("</title><description>About ").append(i)
                    .append("</description><pubDate>Tue, 05 Jan 2021 10:00:00 GMT</pubDate><enclosure url=\"")
                    .append(HOST).append("ep").append(i).append(".mp3\"/><duration>10:00</duration></item>");
        }
        return rss.append("</channel></rss>").toString().getBytes(UTF_8);
    }

    /**
     * Runs only the main-looper tasks that are due now; delayed tasks wait until a test advances
     * the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service Intent started, as the system would, and delivers its broadcasts. */
    @SuppressWarnings("unchecked")
    private Intent runNext() throws Exception {
        // getNextStartedService removes the Intent from the queue, unlike peekNextStartedService.
        // Called with nothing queued, intent is null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        // The two bound services get the command on their existing instances, always with startId
        // 1.
        if (type == AudioService.class) {
            audio.onStartCommand(intent, 0, 1);
        } else if (type == AudioCacheService.class) {
            cache.onStartCommand(intent, 0, 1);
        } else {
            // Any other component is taken as an IntentService: a fresh one is built and its
            // protected onHandleIntent is invoked by reflection on the test thread, so the work
            // finishes before this method returns instead of running on a worker thread.
            IntentService service = Robolectric.buildService((Class<IntentService>) type, intent).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
        // Delivers the local broadcasts and posted tasks the service produced, so screens update
        // before the caller asserts.
        idle();
        return intent;
    }

    /**
     * Loops because a handled Intent may start further services, which are then run in the same
     * loop until the queue is empty.
     */
    private void pump() throws Exception {
        idle();
        while (shadowOf(app).peekNextStartedService() != null) {
            runNext();
        }
    }

    /**
     * Registers the controller so tearDown closes it even if the test fails first.
     */
    private <T extends Activity> ActivityController<T> screen(ActivityController<T> controller) {
        screens.add(controller);
        return controller;
    }

    private Podcast31799 startList() throws Exception {
        // setup takes the screen through create, start and resume; pump then runs whatever service
        // Intents the screen started while doing so.
        list = screen(Robolectric.buildActivity(Podcast31799.class)).setup();
        pump();
        return list.get();
    }

    /**
     * Items come from the Toolbar's menu, so an item the screen never added is null, which is how
     * the share checks work.
     */
    private MenuItem option(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * A RecyclerView creates child rows only after measure and layout, so each read lays it out at
     * a fixed 480 by 1600 pixels; getChildCount then counts rows shown, not adapter items.
     */
    private static RecyclerView laidOut(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    /** The rows as shown: title, then the status when there is one. */
    private List<String> rows() {
        // Laid out again on every call, so the rows reflect the adapter's latest data.
        RecyclerView recycler = laidOut(list.get());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // trim drops the trailing space when the status is empty, giving "Episode 2" rather
            // than "Episode 2 ".
            rows.add((text(row, R.id.row_title) + " " + text(row, R.id.row_status)).trim());
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Looks the view up from the window's decor view, which is how dialogs are read as well.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The context menu the screen builds: a ContextMenu over a RoboMenu, which holds the items. */
    private RoboMenu contextMenu(Activity screen, int row) {
        // RoboMenu holds the items; the proxy forwards only methods declared on Menu, such as add
        // and findItem, to it, and every ContextMenu-only call, such as setting a header, returns
        // null and is dropped.
        RoboMenu menu = new RoboMenu(app);
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getDeclaringClass() == Menu.class ? method.invoke(menu, args) : null);
        // The list builds its menu for a row index, while the episode screen builds its menu for
        // its play button, so row has no effect there.
        if (screen instanceof Podcast31799) {
            ((Podcast31799) screen).onCreateTrackContextMenu(contextMenu, row);
        } else {
            screen.onCreateContextMenu(contextMenu, screen.findViewById(R.id.play), null);
        }
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void choose(Activity screen, int row, String title) throws Exception {
        // findMenuItem matches by title; the screen must report the item as handled, and pump then
        // runs the services it started.
        assertTrue(screen.onContextItemSelected(contextMenu(screen, row).findMenuItem(title)));
        pump();
    }

    private static IntentFilter filter(String action) {
        // CATEGORY_DEFAULT is listed because an Intent only matches a filter that names all of its
        // categories, and broadcast() adds that category.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void broadcast(Intent intent) {
        // Adding the default category lets a hand-built broadcast match receivers whose filters
        // list it, as filter() does; idle then runs what those receivers posted.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
        idle();
    }

    /** Taps the row and opens the episode screen with the Intent the list started. */
    private Podcast31799_Episode openEpisode(int row) throws Exception {
        // A test may have started the list itself; otherwise it is started and pumped here.
        if (list == null) {
            startList();
        }
        // The tap makes the list start the episode screen; getNextStartedActivity removes that
        // Intent from the shadow's queue.
        laidOut(list.get()).getChildAt(row).performClick();
        opened = shadowOf(list.get()).getNextStartedActivity();
        // The list is paused and stopped as when another screen covers it, but not destroyed, so
        // its receivers stay registered.
        list.pause().stop();
        // The episode screen is built from the exact Intent the list produced, so its TRACK_INDEX
        // and flags are the real ones.
        episode = screen(Robolectric.buildActivity(Podcast31799_Episode.class, opened)).setup().get();
        pump();
        return episode;
    }

    private String status() {
        return text(episode, R.id.status_text);
    }

    /**
     * pump follows the click so the service commands the button started run, and their broadcasts
     * reach the screen, before the test reads the status.
     */
    private void click(int id) throws Exception {
        episode.findViewById(id).performClick();
        pump();
    }

    @Test
    public void feedIsExpandedOnFirstStartLoadedFromItsFileLaterAndExpandedAgainOnRefresh() throws Exception {
        // The launcher lists the shows; the "Podcast 3" entry is expected to start Podcast31799.
        LauncherActivity launcher = screen(Robolectric.buildActivity(LauncherActivity.class)).setup().get();
        RecyclerView entries = laidOut(launcher);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (((TextView) entries.getChildAt(i)).getText().toString().equals("Podcast 3")) {
                entries.getChildAt(i).performClick();
            }
        }
        Intent start = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast31799.class.getName(), start.getComponent().getClassName());
        list = screen(Robolectric.buildActivity(Podcast31799.class, start)).setup();
        // A single runNext instead of pump leaves the expansion unfinished, so the spinner can be
        // seen while it is still running.
        runNext(); // LOAD: nothing is saved yet, so the screen asks for the feed to be expanded
        assertTrue("spinner while expanding", option(list.get(), R.id.refresh).isActionViewExpanded());
        pump();
        assertFalse(option(list.get(), R.id.refresh).isActionViewExpanded());
        assertEquals(asList("Episode 1", "Episode 2"), rows());
        assertTrue(app.getFileStreamPath("Podcast31799_playlist.json").exists());

        // The feed now has three items; a restarted list must still show the two it saved, and
        // only a refresh fetches the feed again.
        server.serve("/podcast31799/feed.xml", "application/rss+xml", feed(3));
        // Destroyed so that startList builds a new instance, which has to read the saved file.
        list.pause().stop().destroy();
        startList();
        assertEquals("the saved list, not the feed", asList("Episode 1", "Episode 2"), rows());

        list.get().onOptionsItemSelected(option(list.get(), R.id.refresh));
        assertTrue(option(list.get(), R.id.refresh).isActionViewExpanded());
        pump();
        assertEquals(asList("Episode 1", "Episode 2", "Episode 3"), rows());
        assertFalse(option(list.get(), R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void unreachableFeedEndsTheSpinnerWithNoEpisodes() throws Exception {
        // A fresh server with no routes, so the feed request fails.
        server.close();
        server = new LocalHttpServer();
        startList();
        assertFalse(option(list.get(), R.id.refresh).isActionViewExpanded());
        assertEquals(asList(), rows());
    }

    @Test
    public void rowTapOpensTheEpisodeWithItsDetails() throws Exception {
        openEpisode(1);
        // Row 1 sends TRACK_INDEX 1, and the screen shows it one-based as "2 of 2".
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(asList("Episode 2", "2 of 2", "About 2", "10:00"), asList(text(episode, R.id.title_text),
                text(episode, R.id.track_text), text(episode, R.id.description_text), text(episode, R.id.time_total)));
        assertTrue(text(episode, R.id.date_text).length() > 0);
        assertNull("share is off", option(episode, R.id.share));
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStopsWhileTheRowsFollow() throws Exception {
        Podcast31799 screen = startList();
        // Before anything plays the menu holds only Stream, so "Pause" and the others are offered
        // once streaming starts.
        assertEquals("download items are switched off", asList("Stream"), titles(contextMenu(screen, 0)));
        choose(screen, 0, "Stream");
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals(asList("Episode 1 Streaming", "Episode 2"), rows());

        // Five seconds pass so the position moves off zero before the pause.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        choose(screen, 0, "Pause");
        assertTrue(audio.isPaused());
        // The regex strips any time such as " 0:05", so the check does not depend on how far
        // playback got.
        assertEquals("Episode 1 Paused", rows().get(0).replaceAll(" \\d+:\\d+", ""));
        choose(screen, 0, "Rewind");
        assertEquals(0, audio.getCurrentPosition());
        choose(screen, 0, "Stop");
        assertTrue(audio.isStopped());
    }

    @Test
    public void rowMenuPlaysDeletesAndCancelsDownloadsAndShowsCacheErrors() throws Exception {
        Podcast31799 screen = startList();
        // Downloads EP1 outside the list, which then learns of the file only through the service
        // broadcasts that pump delivers.
        cache.download(EP1, false);
        pump();
        assertEquals(asList("Episode 1 Downloaded", "Episode 2"), rows());
        choose(screen, 0, "Play");
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        choose(screen, 0, "Stop");
        choose(screen, 0, "Delete download");
        assertFalse(cache.hasCachedFile(EP1));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

        cache.download(EP2, false);
        // The download Intent is taken off the queue but not run, so it can be handled after the
        // cancel below.
        Intent download = shadowOf(app).getNextStartedService();
        // The downloader reports DOWNLOADING as it starts; its request is held back to be cancelled.
        broadcast(new Intent("net.calsazo.idreesabkar.FileDownloader.broadcast.DOWNLOADING").putExtra(X + "FROM_URI", EP2)
                .putExtra(X + "AUDIO_CACHE_FILENAME", "audio_cache.dat"));
        assertEquals("Episode 2 Downloading", rows().get(1));
        screen.onContextItemSelected(contextMenu(screen, 1).findMenuItem("Cancel download"));
        // The cancel reaches a new FileDownloader through onStartCommand, and then the held
        // download runs on that same instance; this order puts the cancel ahead of the download,
        // which then reports Cancelled to the list.
        Intent cancel = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().get();
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        idle();
        assertEquals("Episode 2 Cancelled", rows().get(1));

        // missing.mp3 has no route, so the server's 404 reaches the toast.
        cache.download(HOST + "missing.mp3", false);
        pump();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
    }

    @Test
    public void optionsMenuRepeatsStopsOpensPreferencesAndGoesToTheCurrentTrack() throws Exception {
        Podcast31799 screen = startList();
        assertNull("share is off", option(screen, R.id.share));
        screen.onOptionsItemSelected(option(screen, R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        // Shuffle returns false, handing the item on to the base class, but the mode still reaches
        // the audio service.
        assertFalse("shuffle also goes to the base class", screen.onOptionsItemSelected(option(screen, R.id.shuffle_mode_on)));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        screen.onOptionsItemSelected(option(screen, R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        screen.onOptionsItemSelected(option(screen, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Once row 1 streams, going to the current track opens the episode screen at index 1.
        choose(screen, 1, "Stream");
        screen.onOptionsItemSelected(option(screen, R.id.goto_current_track));
        Intent current = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast31799_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));
        // The stop item only starts a service command, so pump must run it before the check.
        screen.onOptionsItemSelected(option(screen, R.id.stop));
        pump();
        assertTrue(audio.isStopped());
    }

    /** The list offers no track-info item; its dialog comes back with the saved state of a lookup. */
    private Dialog restoreTrackInfo(AudioItem item, String lastBadHtml) throws Exception {
        // Builds the Bundle layout Activity uses for managed dialogs, an id array holding 3 and an
        // empty bundle for dialog 3, so restoring the state recreates that dialog through the
        // screen's own dialog code.
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        Bundle state = new Bundle();
        state.putBundle("android:savedDialogs", dialogs);
        // The item and the bad page come back from state under these keys, which is how a lookup
        // that was showing is resumed.
        state.putParcelable("GettingTrackInfo", item);
        state.putString("LastBad7Html", lastBadHtml);
        // Cleared so the latest toast can only come from this restore.
        ShadowToast.reset();
        // setup(state) passes the Bundle to both creation and state restore; idle then runs
        // whatever the lookup posted back.
        list = screen(Robolectric.buildActivity(Podcast31799.class)).setup(state);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static AudioItem item(String uri, TrackType source) {
        AudioItem item = new AudioItem(uri, source);
        item.title = "Title";
        item.description = "Notes";
        return item;
    }

    @Test
    public void restoredTrackInfoLookupShowsTagsOrStreamStatus() throws Exception {
        byte[] tag = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 15, 'T', 'P', 'E', '1', 0, 0, 0, 5, 0, 0, 0, 'H', 'o', 's', 't'};
        // This body is served as tagged.mp3, and the dialog is expected to show "Host" from it as
        // the artist.
        server.serve("/tagged.mp3", "audio/mpeg", tag);
        Dialog dialog = restoreTrackInfo(item("http://example.com/tagged.mp3", TrackType.REMOTE), null);
        assertTrue(dialog.isShowing());
        assertEquals(asList("Title", "Host", "Notes"), asList(text(dialog.getWindow().getDecorView(), R.id.title_text),
                text(dialog.getWindow().getDecorView(), R.id.artist_text), text(dialog.getWindow().getDecorView(), R.id.description_text)));

        // The status page of the live stream; only the end of the title and the 128 in the stream
        // text are checked.
        server.serve("/7.html", "text/html", "<html><body>3,1,40,100,9,128,Band - Song</body></html>".getBytes(UTF_8));
        dialog = restoreTrackInfo(item("http://example.com:8000/live", TrackType.LIVE), null);
        View view = dialog.getWindow().getDecorView();
        assertTrue(text(view, R.id.title_text).endsWith("Band - Song"));
        assertTrue(text(view, R.id.shoutcast_text).contains("128"));
    }

    @Test
    public void restoredTrackInfoOfAKnownBadPageOrOfNoTrack() throws Exception {
        // The status page is not served: the lookup fails and remembers the stream.
        AudioItem live = item("http://example.com:8000/live", TrackType.LIVE);
        Dialog dialog = restoreTrackInfo(live, null);
        assertEquals("Title", text(dialog.getWindow().getDecorView(), R.id.title_text));
        // After the failed fetch the screen stores the stream's URI in lastBadHtml.
        assertEquals(live.uri, list.get().lastBadHtml);

        // With the server closed any fetch would fail, yet the dialog still shows, with the stream
        // text hidden, because this URI is already marked bad.
        server.close(); // a known bad page is not fetched again
        dialog = restoreTrackInfo(live, live.uri);
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.getWindow().getDecorView().findViewById(R.id.shoutcast_text).getVisibility());

        // A fresh empty server keeps tearDown's close valid; a null item gives the toast instead
        // of a dialog.
        server = new LocalHttpServer();
        restoreTrackInfo(null, null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playStreamsByDefaultThenPausesAndSeeks() throws Exception {
        openEpisode(0);
        click(R.id.play);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        assertEquals("Streaming", status());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would. The progress is
        // stored for EP1 at once, while the player reaches 30000 only after idle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("kept for the episode", 30000, cache.getProgress(EP1));
        idle();
        assertEquals(30000, audio.getCurrentPosition());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("Paused", status());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadModeDownloadsWithProgressThenPlaysTheFile() throws Exception {
        // With DOWNLOAD as the default mode, play fetches the file instead of streaming it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openEpisode(0);
        List<String> shown = new ArrayList<>();
        // LocalBroadcastManager calls receivers in the order they were registered, so this
        // receiver, added after the screen opened, reads the bar after any receiver the screen
        // registered earlier has handled the same broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ProgressBar bar = episode.findViewById(R.id.download_progress);
                // Keeps the status text up to its first digit and adds the bar's progress and
                // maximum.
                shown.add(status().replaceAll("[0-9].*", "") + bar.getProgress() + "/" + bar.getMax());
            }
        }, filter("net.calsazo.idreesabkar.FileDownloader.broadcast.PROGRESS"));
        click(R.id.play);
        assertFalse(audio.isPlaying());
        // A single PROGRESS broadcast arrives, with the bar full at 29 of 29.
        assertEquals(asList("Downloading 29/29"), shown);
        assertEquals("Downloaded", status());
        assertTrue(cache.hasCachedFile(EP1));

        // The second press finds the cached file and plays it.
        click(R.id.play);
        assertTrue(audio.isPlaying() && audio.isPlayingCachedFile());
        assertEquals("Playing", status());
    }

    @Test
    public void downloadErrorsAndMissingStorageAreShown() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // ep1 is now served as text/html, and the resulting error status names that type.
        server.serve("/podcast31799/ep1.mp3", "text/html", "<html></html>".getBytes(UTF_8));
        openEpisode(0);
        click(R.id.play);
        assertTrue(status(), status().startsWith("Error: ") && status().contains("text/html"));

        // With storage unmounted, play only shows the toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(R.id.play);
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void episodeMenuCancelsAndDeletesDownloads() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openEpisode(1);
        // Clicked without pump, so the download Intent stays queued to be cancelled.
        episode.findViewById(R.id.play).performClick();
        Intent download = shadowOf(app).getNextStartedService();
        assertTrue(titles(contextMenu(episode, 0)).contains("Cancel download"));
        episode.onContextItemSelected(contextMenu(episode, 0).findMenuItem("Cancel download"));
        // As in the list test, the cancel is handled on a new downloader before the held download
        // runs on it.
        Intent cancel = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().get();
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        idle();
        assertEquals("Cancelled", status());

        // onNewIntent switches the screen to track 0, and in download mode play downloads EP1 so
        // that it can be deleted.
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
        click(R.id.play);
        assertTrue(cache.hasCachedFile(EP1));
        choose(episode, 0, "Delete download");
        assertFalse(cache.hasCachedFile(EP1));
        assertEquals("Deleted", status());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void episodeMenuRewindsGoesToTheCurrentTrackStopsAndOpensPreferences() throws Exception {
        openEpisode(0);
        episode.onOptionsItemSelected(option(episode, R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        click(R.id.play);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(audio.getCurrentPosition() > 0);
        episode.onOptionsItemSelected(option(episode, R.id.rewind));
        // The time text resets at once, while the player's position reaches 0 only after idle.
        assertEquals("0:00", text(episode, R.id.time_current));
        idle();
        assertEquals(0, audio.getCurrentPosition());

        // The screen shows episode 2 while episode 1 plays, and going to the current track brings
        // it back to episode 1.
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
        assertEquals("Episode 2", text(episode, R.id.title_text));
        episode.onOptionsItemSelected(option(episode, R.id.goto_current_track));
        assertEquals("Episode 1", text(episode, R.id.title_text));

        episode.onOptionsItemSelected(option(episode, R.id.stop));
        pump();
        assertTrue(audio.isStopped());
        // After the stop the play button is visible again.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        episode.onOptionsItemSelected(option(episode, R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherEpisodeWithNoSavedProgressShowsTheStartNotThePausedOnesPosition() throws Exception {
        openEpisode(0);
        click(R.id.play);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        click(R.id.pause);
        // Episode 2 has no saved progress, so its seek bar must start at 0 and not take the paused
        // episode's position.
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void serviceBroadcastsMoveTheEpisodeOnAndShowErrors() throws Exception {
        // Setting EP2 as the data source throws, so moving on to it fails with an error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP2), new IOException("unplayable"));
        openEpisode(0);
        click(R.id.play);
        // The service's next action is started as any client would start it; pump runs it, and the
        // episode screen follows the service to episode 2.
        app.startService(new Intent(audio.getNextAction(), null, app, AudioService.class));
        pump();
        assertEquals("Episode 2", text(episode, R.id.title_text));
        assertEquals("Error", status());
    }
}
