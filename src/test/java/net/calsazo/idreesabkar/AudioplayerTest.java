/*
 * Runs each of three Audioplayer screens, one per parameter, from the launcher row to playback and
 * track info. The test hands the screen's bind a hand-built AudioService, serves a one-item RSS
 * feed from a local HTTP server, and runs the playlist manager's load and expand intents itself
 * through runStartedService. A row tap's PLAY intent is then fed to that same service, and the
 * Track info context entry is chosen for a tagged asset and for a live stream whose status page
 * fails. The helpers skip START intents, fake a ContextMenu on a RoboMenu, and wait for the lookup
 * task before reading the dialog.
 */
package net.calsazo.idreesabkar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Each Audioplayer screen as the launcher opens it: its list through its own playlist manager,
 * playing through AudioService, and track info through its own callbacks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * The feed's single item, titled Episode, becomes the third row once the list is expanded.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
            + "<title>Feed</title><item><title>Episode</title><description>First</description>"
            + "<enclosure url=\"http://example.com/ep1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    /**
     * Each row pairs a screen class with the number its titles carry, and {1} names each run by
     * that number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {Audioplayer_1586768639_4fad48b054.class, 1},
                new Object[] {Audioplayer_1586768809_1af5387f0b.class, 2},
                new Object[] {Audioplayer_1586768841_3de0129a1d.class, 3});
    }

    private final Class<? extends AudioplayerActivity> screenClass;
    private final int number;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioplayerActivity screen;

    public AudioplayerTest(Class<? extends AudioplayerActivity> screenClass, int number) {
        this.screenClass = screenClass;
        this.number = number;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service Intent the app started, past the AudioService bind Intents. */
    private Intent nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Skips any number of START intents by recursion. A non-START intent is expected to be
        // pending; otherwise getAction fails on null.
        return intent.getAction().endsWith("audio.action.START") ? nextStartedService() : intent;
    }

    /** Runs the next service Intent the app started on a new instance of that service. */
    private Intent runStartedService() throws Exception {
        Intent intent = nextStartedService();
        Class<? extends Service> serviceClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Robolectric does not run a started service's work, so the class named in the intent is
        // built and created here.
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        Method handle = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is called by reflection, and setAccessible lets a non-public override be
        // invoked.
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Idling delivers what the service posted to the main thread, such as the loaded list
        // reaching the screen.
        idle();
        return intent;
    }

    private List<String> rowTitles() {
        RecyclerView recycler = screen.recyclerView;
        List<String> titles = new ArrayList<>();
        // Only children that are laid out are read, so the list has the titles of visible rows.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The screen's context menu of a row, built on a RoboMenu. */
    private RoboMenu contextMenu(int row) {
        final RoboMenu menu = new RoboMenu(screen);
        // The proxy forwards Menu calls to the RoboMenu and answers ContextMenu's own methods by
        // returning the proxy, so chained header calls keep working.
        screen.onCreateTrackContextMenu((ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) ->
                        method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args)), row);
        return menu;
    }

    /** Chooses the entry, then runs the lookup it starts to its end. */
    private void choose(MenuItem entry) throws Exception {
        screen.onContextItemSelected(entry);
        // A task exists only when the entry started a lookup. get waits up to ten seconds for it,
        // and the idle below delivers its result.
        if (screen.trackInfoTask != null) {
            ((AsyncTask<?, ?, ?>) screen.trackInfoTask).get(10, TimeUnit.SECONDS);
        }
        idle();
    }

    /** The row's only context entry, Track info, and what it shows. */
    private void showTrackInfo(int row) throws Exception {
        RoboMenu menu = contextMenu(row);
        assertEquals(1, menu.size());
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle());
        choose(menu.getItem(0));
    }

    /** The texts of dialog 2's visible rows; then its OK closes it. */
    private List<String> trackInfoRows() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> rows = new ArrayList<>();
        // Only visible fields are kept, so a field the dialog hides is missing from the list, not
        // an empty string.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = (TextView) dialog.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) {
                rows.add(text.getText().toString());
            }
        }
        // Pressing OK must close the dialog, so the next showTrackInfo reads a new one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        return rows;
    }

    @Test
    public void listPlaysAndShowsTrackInfoThroughItsOwnClasses() throws Exception {
        String name = screenClass.getSimpleName();
        // Locale.US keeps the lowercasing of the class name the same whatever the default locale
        // is.
        String live = "http://example.com:8000/" + name.toLowerCase(Locale.US);
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        // The screen's bind to AudioService receives this instance's binder, so the test drives
        // the same service the screen uses.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/" + name.toLowerCase(Locale.US) + "/feed.xml", "application/rss+xml", FEED.getBytes(UTF_8));

            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // The screen's launcher row is the position of its class name in the launcher's class
            // array.
            int entry = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                    .indexOf(screenClass.getName());
            RecyclerView entries = (RecyclerView) launcher.findViewById(R.id.recycler);
            // Measuring and laying out at 1080 by 1920 makes the RecyclerView create its row
            // views.
            entries.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            entries.layout(0, 0, 1080, 1920);
            assertEquals("Audio player " + number, ((TextView) entries.getChildAt(entry)).getText());
            entries.getChildAt(entry).performClick();
            screen = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity()).setup().get();

            // No saved list yet: the load is not answered with a list, so the screen expands one
            // (feed included), and the manager saves it.
            Intent load = runStartedService();
            // getShortClassName gives the package-relative form that starts with a dot, which
            // substring(1) drops.
            assertEquals(name + "_PlaylistManager", load.getComponent().getShortClassName().substring(1));
            assertTrue(runStartedService().getAction().endsWith("action.EXPAND"));
            assertEquals(Arrays.asList("Tone " + number, "Live stream " + number, "Episode"), rowTitles());
            // The expanded list is saved under a file named after the screen class.
            assertTrue(new File(app.getFilesDir(), name + "_playlist.json").exists());

            // Row 1 is the live stream.
            screen.recyclerView.getChildAt(1).performClick();
            Intent play = nextStartedService();
            assertEquals("net.calsazo.idreesabkar.audio.action.PLAY", play.getAction());
            assertEquals(1, play.getIntExtra("net.calsazo.idreesabkar.extra.TRACK_INDEX", -1));
            // The screen must hand its own playlist object to the service before the PLAY intent
            // reaches it.
            assertSame(screen.playlist, audioService.getPlaylist());
            // The live URL gets a 60-second track with no preparation delay just before PLAY is
            // delivered by hand.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(live), new ShadowMediaPlayer.MediaInfo(60000, 0));
            audioService.onStartCommand(play, 0, 1);
            idle();
            assertTrue(audioService.isPlaying());
            // The screen's title and pause button follow the service's state through the bind.
            assertEquals("Live stream " + number, ((TextView) screen.findViewById(R.id.track_title)).getText());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            Intent tap = shadowOf(shadowOf(audioService).getLastForegroundNotification().contentIntent).getSavedIntent();
            assertEquals("the expanded list keeps its screen", screenClass.getName(), tap.getComponent().getClassName());

            // A tagged asset shows its tags; the location is in the last row.
            showTrackInfo(0);
            assertEquals(Arrays.asList("Tone " + number, "Player " + number + " Artist",
                    "Player " + number + " Album", "202" + number, "tone.mp3"), trackInfoRows());
            // A live stream whose status page fails shows its title and location only, also when
            // asked again (then without a lookup).
            for (int i = 0; i < 2; i++) {
                showTrackInfo(1);
                assertEquals(Arrays.asList("Live stream " + number, live), trackInfoRows());
            }
            // isNewTrackHtml reports false for the live URL after its failed status page.
            assertFalse(screen.isNewTrackHtml(live));
            // An entry whose item is gone: the failure toast.
            choose(new RoboMenu(screen).add(6, 5, 0, R.string.audio_context_menu_track_info));
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }
}
