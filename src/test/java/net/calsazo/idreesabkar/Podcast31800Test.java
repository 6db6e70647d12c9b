/*
 * Drives the podcast list screen and the episode screen under Robolectric against a local HTTP
 * server that serves a two-item RSS feed and one episode body. The audio and cache services are
 * created once per test and registered as the binders the screens receive when they bind. Nothing
 * runs on its own: take pops the next started service intent, then manage, play or download hands
 * it to the playlist manager, the player or the downloader. idle then delivers the local
 * broadcasts and posts that follow. tearDown destroys every screen and service and resets the
 * static cache map and current playlist.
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
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Podcast31800 list and episode screens, joined to the managers, the cache and the player. */
@RunWith(RobolectricTestRunner.class)
public class Podcast31800Test {
    /**
     * Action prefixes. take matches full actions built from them, such as PM + "LOAD" for the
     * manager's load request; broadcast prefixes every extra name with X.
     */
    private static final String PM = "net.calsazo.idreesabkar.Podcast31800.PlaylistManager.action.";
    private static final String AUDIO = "net.calsazo.idreesabkar.audio.action.";
    private static final String X = "net.calsazo.idreesabkar.extra.";
    /**
     * Only EP1 is served, as 20000 zero bytes. Requests for EP2 get no file, which the error tests
     * rely on.
     */
    private static final String EP1 = "http://example.com/podcast31800/ep1.mp3";
    private static final String EP2 = "http://example.com/podcast31800/ep2.mp3";
    /**
     * Only the first item has a pubDate and a 1:00 duration, which episodeShowsItsDetails checks;
     * the second item has neither.
     */
    private static final String FEED = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Feed</title>"
            + "<item><title>First</title><description>One</description><pubDate>Tue, 05 Jan 2021 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"" + EP1 + "\"/><itunes:duration>1:00</itunes:duration></item>"
            + "<item><title>Second</title><description>Two</description><enclosure url=\"" + EP2 + "\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalHttpServer server;
    private ServiceController<AudioService> audioController;
    private ServiceController<AudioCacheService> cacheController;
    private AudioService audio;
    private AudioCacheService cache;
    /**
     * Every screen started through start is kept here, so tearDown can destroy the ones still
     * alive.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread, so background work a screen starts has finished
        // before the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalHttpServer().serve("/podcast31800/feed.xml", "application/rss+xml", FEED.getBytes(UTF_8))
                .serve("/podcast31800/ep1.mp3", "audio/mpeg", new byte[20000]);
        // The screens bind with these START intents.
        Intent bindAudio = new Intent(AUDIO + "START", null, app, AudioService.class);
        // create() runs only onCreate. The framework never calls onStartCommand here; play calls
        // it by hand.
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        // A screen's bindService receives this very binder, so assertions on audio see exactly
        // what the screens did to the shared instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, bindAudio.getComponent(),
                audio.onBind(bindAudio));
        Intent bindCache = new Intent("net.calsazo.idreesabkar.AudioCache.action.START", null, app, AudioCacheService.class);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
                cache.onBind(bindCache));
        // The player shadow only knows sources registered with media info. 60000 ms gives each
        // episode a one-minute length, matching the feed's 1:00.
        for (String uri : asList(EP1, EP2)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @After
    public void tearDown() {
        // Stopped screens and services leave the local broadcasts, which outlive the test.
        for (ActivityController<?> screen : screens) {
            // A test may already have destroyed a screen, as the first list in feedIsExpanded...
            // is, so its lifecycle is not run a second time.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        audioController.destroy();
        cacheController.destroy();
        server.close();
        // The cache map registered under audio_cache.dat and the current playlist are static and
        // outlive the test instance. Both are reset so the next test starts without them.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Podcast31800_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void idle() {
        // Runs every task queued on the main looper, which includes local broadcasts, since
        // LocalBroadcastManager delivers through a main-thread handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service intent started with that action or for that class; the ones before it are dropped. */
    private Intent take(String actionOrClass) {
        // Started service intents come back oldest first and each one returned is removed, so
        // non-matching ones are lost for good. Callers must take requests in the order they were
        // started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Manager and player requests are matched by action; the downloader's are matched by
            // component class name.
            if (actionOrClass.equals(intent.getAction()) || actionOrClass.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        // Running out of intents fails the test, naming what was expected.
        throw new AssertionError("not started: " + actionOrClass);
    }

    /** Runs the manager on its next request with that action, and delivers its broadcasts. */
    private Intent manage(String action) {
        Intent intent = take(PM + action);
        // A fresh manager is built with the request and run through onHandleIntent directly on the
        // test thread, so its work is done when this line returns.
        Robolectric.buildService(Podcast31800_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        // The manager answers with broadcasts; idling delivers them to the screens before the
        // caller asserts.
        idle();
        return intent;
    }

    /** The player takes its next request with that action. */
    private Intent play(String action) {
        Intent intent = take(AUDIO + action);
        // Flags 0 and startId 1. The player is the shared instance from setUp, so its state
        // carries across every request of one test.
        audio.onStartCommand(intent, 0, 1);
        idle();
        return intent;
    }

    /** Runs the downloader on the next download the cache service asked for. */
    private void download() {
        // The cache service starts the downloader by component, so it is taken by class name.
        Intent intent = take(FileDownloader.class.getName());
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    /** Sends a local broadcast with extras given as name, value pairs (String, Integer or Long). */
    private void broadcast(String action, Object... extras) {
        // Every category on an intent must appear in a receiver's filter, so adding the default
        // category reaches only receivers registered with it.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        // Extras come in name, value pairs. For example, ("PROGRESS_BYTES", 5000L) becomes a long
        // extra named X + "PROGRESS_BYTES".
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Integer) {
                intent.putExtra(X + extras[i], (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(X + extras[i], (Long) value);
            } else {
                // Anything that is neither Integer nor Long is cast to String.
                intent.putExtra(X + extras[i], (String) value);
            }
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();
    }

    /** Starts a screen, from saved state when given one. */
    private <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent, Bundle state) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        // The controller is added before setup, so tearDown still destroys a screen whose setup
        // throws.
        screens.add(screen);
        if (state == null) {
            screen.setup();
        } else {
            // setup(state) passes the bundle to onCreate and onRestoreInstanceState, which is how
            // the track-info tests rebuild a dialog.
            screen.setup(state);
        }
        // Bind callbacks and anything the screen posted while starting run now, before the caller
        // takes its requests.
        idle();
        return screen;
    }

    /** The list as first started: nothing saved yet, so the feed is expanded. */
    private ActivityController<Podcast31800> openList() {
        ActivityController<Podcast31800> list = start(Podcast31800.class, null, null);
        // EXPAND is only started once LOAD has been handled; take would drop it otherwise, so the
        // order here is fixed. Running both fills the rows from the served feed.
        manage("LOAD");
        manage("EXPAND");
        return list;
    }

    private static View row(Activity list, int position) {
        // The RecyclerView creates view holders only after measure and layout, so each lookup
        // forces a 480 by 800 pass. Only positions that fit in that height get a holder.
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Title, description and status of the rows. */
    private static List<String> rows(Activity list) {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // The status part is empty while nothing plays or caches, e.g. "First|One|". It
            // becomes "First|One|Streaming" once that row streams.
            rows.add(text(row, R.id.row_title) + "|" + text(row, R.id.row_description) + "|" + text(row, R.id.row_status));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The context menu a long press on the view builds. */
    private static Menu contextMenu(View view) {
        // Building a ContextMenuBuilder and calling createContextMenu runs the view's context-menu
        // creation as a long press would, without showing anything.
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        // The failure message lists the titles that were there.
        throw new AssertionError("no menu item " + title + " in " + titles(menu));
    }

    private static Menu optionsMenu(Activity activity) {
        // Advances the main looper by 100 ms, so menu work the screen posted has run before the
        // toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    // ---------------------------------------------------------------------------------------------
    // List screen
    // ---------------------------------------------------------------------------------------------

    @Test
    public void feedIsExpandedOnFirstStartAndLoadedFromTheSavedFileLater() {
        ActivityController<Podcast31800> first = openList();
        assertEquals(asList("First|One|", "Second|Two|"), rows(first.get()));
        first.pause().stop().destroy();
        // The static current playlist is cleared, so the second screen must load again instead of
        // reusing the one in memory.
        Podcast31800_PlaylistManager.setCurrentPlaylist(null);
        // With the server closed, the rows can only come from what the first screen saved.
        server.close(); // the feed is not fetched again

        Podcast31800 later = start(Podcast31800.class, null, null).get();
        // The LOAD request carries a maximum age of 86400000 ms, which is 24 × 60 × 60 × 1000.
        assertEquals("a day", 86400000L,
                manage("LOAD").getLongExtra("net.calsazo.idreesabkar.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        assertEquals(asList("First|One|", "Second|Two|"), rows(later));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheManagerAnswersEvenWhenTheFeedIsUnreachable() {
        Podcast31800 list = openList().get();
        // The refresh item's expanded action view is the spinner, so isActionViewExpanded tells
        // whether it shows.
        MenuItem refresh = optionsMenu(list).findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(list.onOptionsItemSelected(refresh));
        assertTrue("spinner", refresh.isActionViewExpanded());
        // The server is closed before EXPAND runs, so the fetch fails. The spinner must still
        // collapse and the two rows loaded earlier stay.
        server.close();
        manage("EXPAND");
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("the episodes stay", 2, rows(list).size());
    }

    @Test
    public void rowTapOpensTheEpisodeThroughTheAdStandIn() {
        Podcast31800 list = openList().get();
        // Row 1 is the second episode; the started activity carries that index.
        row(list, 1).performClick();

        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast31800_Episode.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
        // The episode screen finds the track through the manager's static current playlist, which
        // now holds the list's episodes.
        assertEquals(EP2, Podcast31800_PlaylistManager.getCurrentPlaylist().getUri(1));
    }

    @Test
    public void rowMenuStreamsPausesRewindsAndStopsWhileTheRowsFollowTheCache() {
        Podcast31800 list = openList().get();
        Menu menu = contextMenu(row(list, 0));
        assertEquals(asList("Stream"), titles(menu));
        list.onContextItemSelected(item(menu, "Stream"));
        // The menu item only starts a PLAY request; the player acts once play hands it over.
        play("PLAY");
        assertEquals(AudioService.PlayerState.Playing, audio.getPlayerState());
        assertEquals(asList("First|One|Streaming", "Second|Two|"), rows(list));

        // The shadow player advances with looper time, so five seconds move playback forward and
        // give Rewind something to undo. The row's menu then offers Pause, Stop and Rewind instead
        // of Stream.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        menu = contextMenu(row(list, 0));
        assertEquals(asList("Pause", "Stop", "Rewind"), titles(menu));
        // No request is taken for Rewind; idling alone brings the position below one second.
        list.onContextItemSelected(item(menu, "Rewind"));
        idle();
        assertTrue(audio.getCurrentPosition() < 1000);
        // Pause is picked from the same menu object; Stop comes from a menu built again after
        // pausing.
        list.onContextItemSelected(item(menu, "Pause"));
        play("PAUSE");
        assertEquals("First|One|Paused", rows(list).get(0));
        list.onContextItemSelected(item(contextMenu(row(list, 0)), "Stop"));
        play("STOP");
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());
    }

    @Test
    public void rowMenuCancelsADownloadPlaysTheCachedFileAndDeletesIt() {
        Podcast31800 list = openList().get();
        // The download is asked of the cache service directly. Its downloader request is held back
        // so the cancel can be sent first.
        cache.download(EP1, false);
        Intent request = take(FileDownloader.class.getName());
        // The DOWNLOADING broadcast is sent by hand with the uri and cache file name, so the row
        // shows Downloading before any bytes move.
        broadcast("net.calsazo.idreesabkar.FileDownloader.broadcast.DOWNLOADING", "FROM_URI", EP1,
                "AUDIO_CACHE_FILENAME", "audio_cache.dat");
        assertEquals("First|One|Downloading", rows(list).get(0));
        list.onContextItemSelected(item(contextMenu(row(list, 0)), "Cancel download"));
        assertEquals(EP1, take("net.calsazo.idreesabkar.FileDownloader.action.CANCEL").getStringExtra(X + "FROM_URI"));

        // Nothing ran the CANCEL request, so the held download still completes and the file is
        // cached.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
        String path = cache.getCachedPath(EP1);
        // The cached file is a new data source, so the player shadow must know it before Play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Menu menu = contextMenu(row(list, 0));
        // Once cached, the row offers Play and Delete download instead of Stream.
        assertEquals(asList("Play", "Delete download"), titles(menu));
        list.onContextItemSelected(item(menu, "Play"));
        play("PLAY");
        assertTrue(audio.isPlayingCachedFile());

        // Delete download comes from the menu built before Play; idling lets the file be removed
        // and the toast appear.
        list.onContextItemSelected(item(menu, "Delete download"));
        idle();
        assertFalse(new File(path).exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsMenuRepeatPreferencesGoToCurrentAndStop() {
        Podcast31800 list = openList().get();
        Menu menu = optionsMenu(list);
        assertNull("share is switched off", menu.findItem(R.id.share));
        list.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // With nothing playing, goto_current_track only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // The repeat choice reaches the player and is stored by enum name under REPEAT_MODE in the
        // SoundBoardActivity preferences file.
        list.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals("ALL_TRACKS", app.getSharedPreferences("net.calsazo.idreesabkar.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        list.onOptionsItemSelected(menu.findItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        list.onContextItemSelected(item(contextMenu(row(list, 1)), "Stream"));
        play("PLAY");
        // Now that the second row plays, going to the current track opens the episode screen at
        // index 1.
        list.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        list.onOptionsItemSelected(menu.findItem(R.id.stop));
        play("STOP");
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());
    }

    @Test
    public void playbackAndDownloadErrorsAreShown() throws IOException {
        ActivityController<Podcast31800> list = openList();
        // Registering an exception for EP2 makes the shadow player fail on that source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP2), new IOException("unreadable"));
        list.get().onContextItemSelected(item(contextMenu(row(list.get(), 1)), "Stream"));
        play("PLAY");
        Bundle state = new Bundle();
        // The error text is saved under StatusText, so a recreated screen can show it again.
        list.saveInstanceState(state);
        assertEquals("kept to show again", "Unable to play Second", state.getString("StatusText"));

        // EP2 is not served, so the downloader's request fails and the toast carries the 404
        // status.
        cache.download(EP2, false); // not on the server
        download();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
    }

    // ---------------------------------------------------------------------------------------------
    // Track info (Podcast31800_LiveStatusCallback to Podcast31800_FailureRunnable), reached only by
    // restoring a screen that was fetching it
    // ---------------------------------------------------------------------------------------------

    /** A list recreated while dialog 3 fetched info on item (the framework keys of a managed dialog). */
    private ActivityController<Podcast31800> restoreFetching(AudioItem item, String lastBadHtml) {
        // The screen reads the item under GettingTrackInfo and the page known to fail under
        // LastBad7Html. Dialog 3 is rebuilt from the saved ids and fetches info for that item.
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        Bundle state = new Bundle();
        state.putBundle("android:savedDialogs", dialogs);
        state.putParcelable("GettingTrackInfo", item);
        state.putString("LastBad7Html", lastBadHtml);
        return start(Podcast31800.class, null, state);
    }

    /** The rows of the track-info dialog that are shown. */
    private static List<String> trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        // Only visible rows are collected, so hidden rows leave no entry. ["Radio", "Live"] means
        // title and description only.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                shown.add(view.getText().toString());
            }
        }
        return shown;
    }

    @Test
    public void liveTrackInfoFromTheStatusPageOrWithoutIt() {
        String stream = "http://example.com:80/live";
        AudioItem live = new AudioItem(stream, TrackType.LIVE);
        live.title = "Radio";
        live.description = "Live";
        Bundle saved = new Bundle();
        // No /7.html exists yet, so the status fetch fails and the stream url, port included, is
        // saved as the bad page.
        restoreFetching(live, null).saveInstanceState(saved); // no status page
        assertEquals(asList("Radio", "Live"), trackInfo());
        assertEquals(stream, saved.getString("LastBad7Html"));

        // The page's comma fields show in the dialog. 3 listeners with 2 unique, a peak of 9, a
        // maximum of 50 and 128 kbps; the last field is appended to the title after a blank line.
        server.serve("/7.html", "text/html", "<body>3,1,9,50,2,128,Band - Song</body>".getBytes(UTF_8));
        // Passing the recorded url skips the page even though it now exists.
        restoreFetching(live, saved.getString("LastBad7Html")); // a page known to fail is not asked again
        assertEquals(asList("Radio", "Live"), trackInfo());
        restoreFetching(live, null);
        assertEquals(asList("Radio\n\nBand - Song", "Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9"
                + "\nMax listeners: 50\nBitrate: 128 kbps", "Live"), trackInfo());
    }

    @Test
    public void episodeTagsOrAToastWhenThereIsNothingToRead() {
        byte[] tag = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 17, 'T', 'P', 'E', '1', 0, 0, 0, 7, 0, 0, 0, 'H', 'o', 's', 't', '!', 0};
        // The episode body is now the tag bytes above; the dialog shows the title and the text
        // read from them.
        server.serve("/podcast31800/ep1.mp3", "audio/mpeg", tag);
        AudioItem episode = new AudioItem(EP1, TrackType.REMOTE);
        episode.title = "First";
        restoreFetching(episode, null);
        assertEquals(asList("First", "Host!"), trackInfo());

        // Without an item there is nothing to fetch, so only a toast is shown.
        restoreFetching(null, null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------------------------------------
    // Episode screen
    // ---------------------------------------------------------------------------------------------

    /** The episode screen as a row tap opens it; the list goes to the background. */
    private Podcast31800_Episode openEpisode(int position) {
        ActivityController<Podcast31800> list = openList();
        row(list.get(), position).performClick();
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        // The list is paused and stopped but not destroyed, as when another screen covers it.
        list.pause().stop();
        // The list's earlier requests are cleared, so take only sees those of the episode screen.
        shadowOf(app).clearStartedServices();
        return start(Podcast31800_Episode.class, open, null).get();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void episodeShowsItsDetails() {
        Podcast31800_Episode episode = openEpisode(0);
        assertEquals(asList("First", "1 of 2", "One", "1:00"), asList(text(episode, R.id.title_text),
                text(episode, R.id.track_text), text(episode, R.id.description_text), text(episode, R.id.time_total)));
        // Only the year is checked, so the assertion holds whatever the date format.
        assertTrue(text(episode, R.id.date_text), text(episode, R.id.date_text).contains("2021"));
        Rect header = new Rect();
        Rect title = new Rect();
        episode.findViewById(R.id.episode_header).getGlobalVisibleRect(header);
        assertTrue("the title is on screen", episode.findViewById(R.id.title_text).getGlobalVisibleRect(title));
        // The title must start at or below the header's bottom edge, so the header never covers
        // it.
        assertTrue("below the header", title.top >= header.bottom);
    }

    @Test
    public void playStreamsThenPauseSeekRewindAndStop() {
        Podcast31800_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        // The PLAY request names episode 0 as TRACK_INDEX.
        assertEquals(0, play("PLAY").getIntExtra(X + "TRACK_INDEX", -1));
        assertTrue(audio.isStreaming());
        assertEquals(asList(View.GONE, View.VISIBLE), asList(visibility(episode, R.id.play), visibility(episode, R.id.pause)));
        assertEquals("Streaming", text(episode, R.id.status_text));

        episode.findViewById(R.id.pause).performClick();
        play("PAUSE");
        assertEquals("Paused", text(episode, R.id.status_text));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // A user move to 30000 ms updates the label at once as 0:30; the player only seeks after
        // idling.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(episode, R.id.time_current));
        idle();
        assertEquals(30000, audio.getCurrentPosition());

        Menu menu = optionsMenu(episode);
        // Rewind acts through the bound player without a request; idling takes the position back
        // to 0.
        episode.onOptionsItemSelected(menu.findItem(R.id.rewind));
        idle();
        assertEquals(0, audio.getCurrentPosition());
        episode.onOptionsItemSelected(menu.findItem(R.id.stop));
        play("STOP");
        assertEquals(AudioService.PlayerState.Stopped, audio.getPlayerState());
        assertEquals(View.VISIBLE, visibility(episode, R.id.play));
    }

    @Test
    public void downloadFirstShowsProgressThenPlaysTheCachedFileWhichCanBeDeleted() {
        // DOWNLOAD as the default play mode makes Play queue a download instead of streaming.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast31800_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        idle();
        assertEquals("Queued", text(episode, R.id.status_text));
        broadcast("net.calsazo.idreesabkar.FileDownloader.broadcast.PROGRESS", "FROM_URI", EP1,
                "PROGRESS_BYTES", 5000L, "TOTAL_BYTES", 20000L);
        assertEquals("Downloading 5.0 kB of 20 kB", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, visibility(episode, R.id.download_progress));

        download();
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertEquals(View.GONE, visibility(episode, R.id.download_progress));
        String path = cache.getCachedPath(EP1);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        episode.findViewById(R.id.play).performClick();
        play("PLAY");
        assertTrue(audio.isPlayingCachedFile());

        // While the cached file plays, the context menu hangs on the pause button.
        episode.onContextItemSelected(item(contextMenu(episode.findViewById(R.id.pause)), "Delete download"));
        idle();
        assertFalse(new File(path).exists());
        assertEquals(asList("Deleted", "Downloaded file deleted"),
                asList(text(episode, R.id.status_text), ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDownloadCanBeCancelledAndItsErrorIsShown() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast31800_Episode episode = openEpisode(0);
        episode.findViewById(R.id.play).performClick();
        idle();
        Intent request = take(FileDownloader.class.getName());
        episode.onContextItemSelected(item(contextMenu(episode.findViewById(R.id.play)), "Cancel download"));
        // A downloader built without an intent takes CANCEL through onStartCommand before the held
        // request runs, so the request ends as cancelled.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(take("net.calsazo.idreesabkar.FileDownloader.action.CANCEL"), 0, 1);
        downloader.onHandleIntent(request);
        idle();
        assertEquals("Cancelled", text(episode, R.id.status_text));

        // Index 1 switches the screen to the second episode, whose download fails, so the status
        // starts with "Error: ".
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1)); // not on the server
        episode.findViewById(R.id.play).performClick();
        download();
        assertTrue(text(episode, R.id.status_text), text(episode, R.id.status_text).startsWith("Error: "));
    }

    @Test
    public void anEpisodeOpenedWhileAShorterOneIsPausedShowsAllItsSavedProgress() {
        // EP2 lasts 20 s here, shorter than the 30000 ms saved for EP1 below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP2), new ShadowMediaPlayer.MediaInfo(20000, 0));
        Podcast31800_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        play("PLAY");
        episode.findViewById(R.id.pause).performClick();
        play("PAUSE");
        cache.setProgress(EP1, 30000);
        episode.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
        // A seek bar clamps its progress to its maximum, so reading 30000 shows the maximum
        // followed the opened episode rather than staying at 20000.
        assertEquals(30000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void aTrackChangeInAnotherSectionsPlaylistLeavesTheEpisode() {
        Podcast31800_Episode episode = openEpisode(0);
        Playlist other = new Playlist();
        other.id = "another section";
        // The player now holds a playlist with another id, so its TRACK_CHANGED must leave the
        // episode on First.
        audio.setPlaylist(other);
        broadcast("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED", "TRACK_INDEX", 1);
        assertEquals("First", text(episode, R.id.title_text));
    }

    @Test
    public void episodeFollowsTheServiceGoesToTheCurrentTrackAndOpensPreferences() {
        Podcast31800_Episode episode = openEpisode(0);
        Menu menu = optionsMenu(episode);
        assertNull("share is switched off", menu.findItem(R.id.share));
        episode.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        episode.onOptionsItemSelected(menu.findItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

        episode.onContextItemSelected(item(contextMenu(episode.findViewById(R.id.play)), "Stream"));
        play("PLAY");
        // 65000 ms shows as 1:05.
        broadcast("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED", "FILE", EP1, "SEEK_POSITION", 65000);
        assertEquals("1:05", text(episode, R.id.time_current));
        broadcast("net.calsazo.idreesabkar.broadcast.ERROR");
        assertEquals("Error", text(episode, R.id.status_text));

        broadcast("net.calsazo.idreesabkar.broadcast.TRACK_CHANGED", "TRACK_INDEX", 1);
        assertEquals(asList("Second", "2 of 2"), asList(text(episode, R.id.title_text), text(episode, R.id.track_text)));
        // Going to the current track returns to index 0, the track the player was on, although the
        // screen shows the second.
        episode.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("First", text(episode, R.id.title_text));
        // android.R.id.home is the Up item.
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue("Up finishes the episode screen", episode.isFinishing());
        assertNull("and opens nothing", shadowOf(episode).getNextStartedActivity());
    }
}
