/*
 * Checks AudioCacheService's download, cancel, delete and save and load paths, running its helper
 * IntentServices by hand. bind starts and binds the service as a screen does, points it at a cache
 * file and runs the AudioCacheLoader that this starts. Each download then needs
 * runNext(FileDownloader), and the end of the last download starts an AudioCacheSaver. A local
 * HTTP server answers the track URL, and every cache and downloader broadcast is recorded in order
 * for last to search. The cache map registry is static, so tearDown clears both files' entries to
 * keep the tests independent.
 */
package net.calsazo.idreesabkar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** AudioCacheService as the screens use it, with the helper services it starts run in turn. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL = "http://example.com/audio/track.mp3";
    private static final String X = "net.calsazo.idreesabkar.extra.";
    private static final String CACHE = "net.calsazo.idreesabkar.AudioCache.broadcast.";
    private static final String DOWNLOADER = "net.calsazo.idreesabkar.FileDownloader.broadcast.";
    /**
     * 20000 bytes, one of which setUp sets to 42, so the file comparison catches a zero-filled
     * file of the right length.
     */
    private static final byte[] BODY = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private LocalHttpServer server;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run at once on the calling thread, so service work finishes inside each call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // Robolectric's default: removed
        BODY[7] = 42;
        server = new LocalHttpServer().serve("/audio/track.mp3", "audio/mpeg", BODY);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "SAVED",
                CACHE + "ERROR", DOWNLOADER + "PROGRESS", DOWNLOADER + "CANCELLED"}) {
            filter.addAction(action);
        }
        // Records every broadcast of these actions in arrival order.
        receive(filter, broadcasts::add);
    }

    /** Registers with the local broadcasts (a process-wide singleton) until the test ends. */
    private void receive(IntentFilter filter, Consumer<Intent> action) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                action.accept(intent);
            }
        };
        // An intent carrying CATEGORY_DEFAULT matches only filters that list it, so the category
        // is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    @After
    public void tearDown() {
        server.close();
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        if (controller != null) {
            controller.destroy();
        }
        // The registry is static and outlives the test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast31797_cache.dat", null);
    }

    /** Starts and binds the service with START and points it at fileName, as the screens do. */
    private AudioCacheService bind(String fileName) throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        // Dropping older started intents makes the next one popped the loader that setCurrentFile
        // starts.
        shadowOf(app).clearStartedServices();
        Intent start = new Intent("net.calsazo.idreesabkar.AudioCache.action.START", null, app, AudioCacheService.class);
        // startCommand(0, 1) delivers START before the binding.
        controller = Robolectric.buildService(AudioCacheService.class, start).create().startCommand(0, 1);
        // The ServiceBinder returned by onBind reaches the live service instance through
        // serviceRef.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        service.setCurrentFile(fileName);
        // setCurrentFile starts an AudioCacheLoader; running it loads that file's map before the
        // service is used.
        runNext(AudioCacheLoader.class);
        return service;
    }

    /** Takes the next service intent started and handles it, then delivers the broadcasts. */
    private Intent runNext(Class<? extends IntentService> type) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        IntentService service = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is protected in android.app.IntentService and cannot be reached through
        // the generic type from this package, so reflection calls it.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Idling delivers the local broadcasts the handler sent.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private Intent last(String action) {
        // Searches from the end so that the most recent broadcast of that action is returned.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    @Test
    public void downloadEndsWithTheFileInTheCache() throws Exception {
        AudioCacheService cache = bind("audio_cache.dat");
        assertTrue(cache.download(URL, false));
        // download only queues, and the status stays QUEUED until the downloader intent runs.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus(URL));
        runNext(FileDownloader.class);

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(URL));
        assertTrue(cache.hasCachedFile(URL));
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getCachedPath(URL)).toPath()));
        Intent downloaded = last(CACHE + "DOWNLOADED");
        assertEquals(URL, downloaded.getStringExtra(X + "FROM_URI"));
        assertEquals(cache.getCachedPath(URL), downloaded.getStringExtra(X + "TO_PATH"));
        assertTrue("the last download ends the foreground", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void progressIsBroadcastAndShownInTheNotification() throws Exception {
        AudioCacheService cache = bind("audio_cache.dat");
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> shown = new ArrayList<>();
        // Reads the notification as each PROGRESS broadcast arrives. Exactly two entries in shown
        // therefore mean one broadcast, at 20000 of 20000.
        receive(new IntentFilter(DOWNLOADER + "PROGRESS"), intent -> {
            Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
            shown.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
            shown.add(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        });
        cache.download(URL, false);
        runNext(FileDownloader.class);

        Intent progress = last(DOWNLOADER + "PROGRESS");
        assertEquals(URL, progress.getStringExtra(X + "FROM_URI"));
        assertEquals(BODY.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(BODY.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals("notification progress and max", Arrays.asList(BODY.length, BODY.length), shown);
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        AudioCacheService cache = bind("audio_cache.dat");
        cache.download(URL, false);
        // The download intent is popped but not run yet.
        Intent download = shadowOf(app).getNextStartedService();
        cache.cancelDownload(URL);
        Intent cancel = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, cancel).create();
        // The cancel reaches the downloader through onStartCommand before the download is handled,
        // so the download is cancelled before it starts.
        downloader.get().onStartCommand(cancel, 0, 1);
        downloader.get().onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
        downloader.destroy();

        assertEquals(URL, last(DOWNLOADER + "CANCELLED").getStringExtra(X + "FROM_URI"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(URL));
        assertFalse(new File(cache.getCachedPath(URL)).exists());
        // Neither the file nor its .tmp file remains.
        assertFalse(new File(cache.getCachedPath(URL) + ".tmp").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anOverwritingDownloadReplacesTheCachedFile() throws Exception {
        AudioCacheService cache = bind("audio_cache.dat");
        cache.download(URL, false);
        runNext(FileDownloader.class);
        shadowOf(app).clearStartedServices(); // the save started as the download ended
        byte[] newer = "newer".getBytes("UTF-8");
        // Same path, new body.
        server.serve("/audio/track.mp3", "audio/mpeg", newer);

        // true as the second argument asks for an overwrite, which the new bytes then prove.
        assertTrue(cache.downloadWithOptions(URL, true, false, null));
        runNext(FileDownloader.class);
        assertArrayEquals(newer, Files.readAllBytes(new File(cache.getCachedPath(URL)).toPath()));
    }

    @Test
    public void aChangeWhileTheCacheIsSavedIsSavedNext() throws Exception {
        AudioCacheService cache = bind("audio_cache.dat");
        cache.download(URL, false);
        runNext(FileDownloader.class);
        Intent save = shadowOf(app).getNextStartedService(); // started as the download ended
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The change lands after the saver wrote but before idle delivers its SAVED broadcast.
        cache.setStatus(URL, CacheItem.CacheStatus.PLAYING); // after the write, before SAVED arrives
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("audio_cache.dat", last(CACHE + "SAVED").getStringExtra(X + "FILENAME"));

        AudioCacheService.saveCacheIfChanged(app, cache);
        // saveCacheIfChanged must still see the change as unsaved and start another save; peek
        // leaves that intent queued.
        assertNotNull("the change is saved", shadowOf(app).peekNextStartedService());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService cache = bind("audio_cache.dat");
        cache.download(URL, false);
        runNext(FileDownloader.class);
        String path = cache.getCachedPath(URL);

        assertTrue(cache.deleteCachedFile(URL));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(cache.hasCachedFile(URL));
        Intent deleted = last(CACHE + "DELETED");
        assertEquals(URL, deleted.getStringExtra(X + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void theCacheMapIsSavedMergedAndLoadedBack() throws Exception {
        AudioCacheService first = bind("Podcast31797_cache.dat");
        first.download(URL, false);
        runNext(FileDownloader.class);
        String path = first.getCachedPath(URL);
        runNext(AudioCacheSaver.class); // started when the last download ends
        assertEquals("Podcast31797_cache.dat", last(CACHE + "SAVED").getStringExtra(X + "FILENAME"));
        AudioCacheService.registerCacheMap("Podcast31797_cache.dat", null); // as in a new process

        // A screen's own file is merged into the shared one and deleted.
        AudioCacheService second = bind("audio_cache.dat");
        // Merging the screen's own file starts a loader. Once it has run, the URL is known and the
        // merged file is gone.
        second.mergeAndDelete("Podcast31797_cache.dat");
        runNext(AudioCacheLoader.class);
        assertTrue(second.hasCachedFile(URL));
        assertFalse(app.getFileStreamPath("Podcast31797_cache.dat").exists());
        AudioCacheService.saveCacheIfChanged(app, second);
        runNext(AudioCacheSaver.class);
        // Clearing the registry again makes the third bind read the saved shared file from disk.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        AudioCacheService third = bind("audio_cache.dat");
        assertTrue(third.hasCachedFile(URL));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, third.getStatus(URL));
        // The loaded entry keeps its status and its file path.
        assertEquals(path, third.getCachedPath(URL));
    }

    @Test
    public void aFailedDownloadBroadcastsItsError() throws Exception {
        server.serve("/page.html", "text/html", "<html></html>".getBytes("UTF-8"));
        AudioCacheService cache = bind("audio_cache.dat");
        // A missing path gives a 404 error, and a page served as text/html is refused. Each
        // message must name its cause.
        String[][] cases = {{"http://example.com/audio/missing.mp3", "404"}, {"http://example.com/page.html", "text/html"}};
        for (String[] c : cases) {
            cache.download(c[0], false);
            runNext(FileDownloader.class);
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(c[0]));
            Intent error = last(CACHE + "ERROR");
            assertEquals(c[0], error.getStringExtra(X + "FROM_URI"));
            String message = error.getStringExtra(X + "ERROR_MESSAGE");
            assertTrue(message, message.contains(c[1]));
            assertFalse(new File(cache.getCachedPath(c[0])).exists());
            shadowOf(app).clearStartedServices(); // the save started as the last download ended
        }
    }

    @Test
    public void noDownloadWithoutStorageOrNetwork() throws Exception {
        AudioCacheService cache = bind("audio_cache.dat");
        // Unmounted storage refuses the download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(cache.download(URL, false));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // Robolectric's default: removed
        // Having no active network refuses it too, even with storage back.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(URL, false));

        // Neither refusal starts a service, changes the status from NONE or leaves a foreground
        // notification.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(CacheItem.CacheStatus.NONE, cache.getStatus(URL));
        assertNull("no notification left up", shadowOf(cache).getLastForegroundNotification());
    }
}
