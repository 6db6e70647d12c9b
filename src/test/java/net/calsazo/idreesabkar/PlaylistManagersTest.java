/*
 * Drives several playlist manager services by calling onHandleIntent directly, on the test thread,
 * with Intents shaped like those their screens send, and notes each local broadcast they answer
 * with as a short string. listen must register before any work is done, and broadcasts() idles the
 * main looper so queued deliveries arrive before the list is read. Static setters and getters on
 * each manager carry the current playlist in and out. Feed fetches reach LocalHttpServer through
 * the JVM proxy settings; the cancel test uses a raw socket as the proxy instead so it can hold
 * the reply back.
 */
package net.calsazo.idreesabkar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers driven by Intents as their screens send them, answering by local broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Every manager extra is named with this prefix plus a suffix such as STATUS or FILENAME.
     */
    private static final String EXTRA = "net.calsazo.idreesabkar.PlaylistManager.extra.";
    /**
     * Three items: the first with full details, the second with no enclosure, the third with a
     * bare enclosure and a minutes-and-seconds duration; the channel title and author become the
     * playlist's title and creator.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Feed title</title><itunes:author>Host</itunes:author>"
            + "<item><title>One</title><description>First</description><pubDate>Tue, 05 Jan 2021 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://example.com/ep1.mp3\" length=\"1000\" type=\"audio/mpeg\"/>"
            + "<itunes:author>Guest</itunes:author><itunes:duration>1:02:03</itunes:duration></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Two</title><enclosure url=\"http://example.com/ep2.mp3\"/><itunes:duration>02:05</itunes:duration></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    /** Listens to a manager's broadcasts; each is noted as its name, with ":" and the STATUS extra if any. */
    private void listen(String managerPrefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(managerPrefix + "broadcast." + name);
        }
        // An IntentFilter matches only if it lists every category an Intent carries, and the
        // managers' broadcasts are received here with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The 10 skipped characters are "broadcast.", so prefix +
                // "broadcast.PLAYLIST_NOT_LOADED" with STATUS STALE is noted as
                // "PLAYLIST_NOT_LOADED:STALE".
                received.add(intent.getAction().substring(managerPrefix.length() + 10) + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    private List<String> broadcasts() {
        // LocalBroadcastManager delivers through the main looper, so nothing is received until it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return received;
    }

    private static Intent expandIntent(String action, String fileName) {
        // Every manager is given the Podcast31797 arrays, so every expansion fetches the same feed
        // path.
        return new Intent(action)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast31797_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast31797_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast31797_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast31797_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", fileName != null);
    }

    private Playlist seed(String path) {
        // A playlist built from a path alone; the expansion test expects its id to be that path
        // and its activityTag the part before the slash.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = path;
        return expander.build();
    }

    @Test
    public void savedListLoadsBackWithItsTracks() {
        String prefix = Audioplayer_1586768639_4fad48b054_PlaylistManager.getActionPrefix();
        listen(prefix);
        Playlist list = new Playlist.PlaylistExpander("Talks/playlist_1", "Talks").addTracks(
                new String[] {"a.mp3", "http://example.com/b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"asset", "remote"}).build();
        list.creator = "Me";
        // Set after build, so the round trip must also carry a per-track duration that addTracks
        // does not take.
        list.getItem(1).duration = 95;
        // The manager saves whatever the static shared playlist holds; the SAVE Intent carries
        // only the file name.
        Audioplayer_1586768639_4fad48b054_PlaylistManager.setSharedPlaylist(list);
        Audioplayer_1586768639_4fad48b054_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1586768639_4fad48b054_PlaylistManager.class).create().get();

        manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "talks.json"));
        // With the shared playlist cleared, the checks below can only pass if LOAD really read the
        // file.
        Audioplayer_1586768639_4fad48b054_PlaylistManager.setSharedPlaylist(null);
        // onHandleIntent is synchronous here, so the SAVE has finished writing before LOAD reads.
        manager.onHandleIntent(Audioplayer_1586768639_4fad48b054_PlaylistManager.createLoadIntent(app, "talks.json"));

        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
        Playlist loaded = Audioplayer_1586768639_4fad48b054_PlaylistManager.getSharedPlaylist();
        // matches needs the same id and tracks; the next check covers fields it does not,
        // including the source enum read back as ASSET from the lowercase asset type.
        assertTrue(loaded.matches(list));
        assertEquals("Me Talks first 95 ASSET", loaded.creator + " " + loaded.activityTag + " "
                + loaded.getItem(0).description + " " + loaded.getItem(1).duration + " " + loaded.getItem(0).source);
        // A list loaded within its age limit is reported as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1586768639_4fad48b054_PlaylistManager.readStatus(app));
    }

    @Test
    public void missingStaleOrBrokenListIsNotLoaded() throws Exception {
        String prefix = Podcast31800_PlaylistManager.getActionPrefix();
        listen(prefix);
        // Two days is twice the default limit of 86400000 ms, one day, so the saved copy must be
        // refused as stale.
        Playlist old = seed("Podcast31800/podcast_playlist_4");
        old.expandedAt = System.currentTimeMillis() - 2 * 86400000L;
        Podcast31800_PlaylistManager.setCurrentPlaylist(old);
        // JSON cut off after its first key, so reading it fails instead of finding no file.
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":".getBytes(UTF_8));
        }
        Podcast31800_PlaylistManager manager = Robolectric.buildService(Podcast31800_PlaylistManager.class).create().get();

        // Saved just now, yet last expanded two days ago: older than the default day.
        manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        for (String fileName : asList("old.json", "broken.json", "missing.json")) {
            manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName));
        }

        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:ERROR_LOADING",
                "PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts());
        // The stored status is the last one written, from the missing file.
        assertEquals(PlaylistStatus.NOT_FOUND, Podcast31800_PlaylistManager.getStoredStatus(app));
    }

    @Test
    public void expandingFetchesTheFeedsEpisodesAndSavesThem() throws Exception {
        // This literal must equal the prefix the manager uses for its actions and broadcasts, or
        // listen would hear nothing.
        String prefix = "net.calsazo.idreesabkar.Podcast31798.PlaylistManager.";
        listen(prefix);
        assertTrue(Playlist.isExpandable(app, R.array.Podcast31797_track_types, R.array.Podcast31797_track_files));
        Playlist seed = seed("Podcast31798/podcast_playlist_5");
        seed.activityClassName = Podcast31798_Episode.class.getName();
        Podcast31798_PlaylistManager.setCurrentPlaylist(seed);
        Podcast31798_PlaylistManager manager = Robolectric.buildService(Podcast31798_PlaylistManager.class).create().get();
        // The server lives only around the one call; onHandleIntent has finished its fetch before
        // close removes the proxy settings.
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/podcast31797/feed.xml", "application/rss+xml", FEED.getBytes(UTF_8));
            manager.onHandleIntent(expandIntent(prefix + "action.EXPAND", "Podcast31798_playlist.json"));
        }

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        Playlist expanded = Podcast31798_PlaylistManager.getCurrentPlaylist();
        // The item without an enclosure is dropped, leaving 2; title and creator come from the
        // channel, while id, activityTag and activityClassName stay those of the seed.
        assertEquals("Podcast31798/podcast_playlist_5 Podcast31798 Feed title Host 2 " + seed.activityClassName,
                expanded.id + " " + expanded.activityTag + " " + expanded.title + " " + expanded.creator + " " + expanded.size()
                        + " " + expanded.activityClassName);
        AudioItem one = expanded.getItem(0);
        // 1:02:03 is 3600 + 2 × 60 + 3 = 3723 seconds; the item's own author becomes the artist,
        // and an enclosure fetched from the feed is a REMOTE source.
        assertEquals("http://example.com/ep1.mp3 One First Guest Tue, 05 Jan 2021 10:00:00 GMT 3723 REMOTE",
                one.uri + " " + one.title + " " + one.description + " " + one.artist + " " + one.date + " "
                        + one.duration + " " + one.source);
        // 02:05 is two minutes and five seconds, 125 seconds.
        assertEquals(125, expanded.getItem(1).duration);
        assertEquals(PlaylistStatus.SAVED, Podcast31798_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandedListReachesTheAudioServiceThatHoldsIt() throws Exception {
        Playlist seed = seed("Podcast31800/podcast_playlist_4");
        Podcast31800_PlaylistManager.setCurrentPlaylist(seed);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(seed);
        Podcast31800_PlaylistManager manager = Robolectric.buildService(Podcast31800_PlaylistManager.class).create().get();
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/podcast31797/feed.xml", "application/rss+xml", FEED.getBytes(UTF_8));
            // A null file name asks for expansion without a save.
            manager.onHandleIntent(expandIntent(Podcast31800_PlaylistManager.getActionPrefix() + "action.EXPAND", null));
        }
        // Idling lets the service receive what the manager sent; the size is read only after the
        // service is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        service.onDestroy();

        // No screen is listening: the service has the feed's two episodes all the same.
        assertEquals(2, service.getPlaylist().size());
    }

    @Test
    public void malformedFeedEndsInErrorExpanding() throws Exception {
        String prefix = Podcast31799_PlaylistManager.getActionPrefix();
        listen(prefix);
        Podcast31799_PlaylistManager.setCurrentPlaylist(seed("Podcast31799/podcast_playlist_7"));
        Podcast31799_PlaylistManager manager = Robolectric.buildService(Podcast31799_PlaylistManager.class).create().get();
        try (LocalHttpServer server = new LocalHttpServer()) {
            // The item and title tags are never closed, so parsing fails and the manager sends
            // ERROR instead of PLAYLIST_EXPANDED.
            server.serve("/podcast31797/feed.xml", "application/rss+xml", "<rss><channel><item><title>One</channel>".getBytes(UTF_8));
            manager.onHandleIntent(expandIntent(prefix + "action.EXPAND", null));
        }

        assertEquals(asList("ERROR:ERROR_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast31799_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        String prefix = Podcast31797_PlaylistManager.getPrefix();
        listen(prefix);
        Podcast31797_PlaylistManager.setSharedPlaylist(seed("Podcast31797/podcast_playlist_6"));
        Podcast31797_PlaylistManager manager = Robolectric.buildService(Podcast31797_PlaylistManager.class).create().get();
        Intent expand = expandIntent(prefix + "action.EXPAND", "Podcast31797_playlist.json");
        // A proxy that answers the feed request only once CANCEL has arrived.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // These point the app at the raw socket below; they are cleared in finally because no
            // server close does it here.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            // The expansion runs on its own thread because it blocks on the feed request until
            // this thread answers.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));
            worker.start();
            // accept returns once the manager's fetch has connected, so the CANCEL below surely
            // arrives mid-expansion.
            try (Socket request = proxy.accept()) {
                BufferedReader headers = new BufferedReader(new InputStreamReader(request.getInputStream(), UTF_8));
                // Lines are read up to the blank one that ends the request headers; a GET has no
                // body after it.
                while (!headers.readLine().isEmpty()) {
                    // read the whole request, so closing the socket does not reset it
                }
                // CANCEL is delivered through onStartCommand, the path on which the manager takes
                // it while the expansion is still running.
                manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
                // An HTTP/1.0 reply with no Content-Length ends its body when the socket closes,
                // which leaving this try block does.
                request.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + FEED).getBytes(UTF_8));
            }
            worker.join();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // The instance stays cancelled: a later EXPAND is refused, and reported once.
        manager.onHandleIntent(expand);

        // One CANCELLED_EXPANDING comes from the interrupted expansion and one from the refused
        // call; neither EXPANDED nor SAVED appears although the full feed was served.
        assertEquals(asList("ERROR:CANCELLED_EXPANDING", "ERROR:CANCELLED_EXPANDING"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast31797_PlaylistManager.getStatus(app));
    }
}
