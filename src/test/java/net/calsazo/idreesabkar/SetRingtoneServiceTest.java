/*
 * Runs SetRingtoneService directly with an intent that carries a local AudioItem, a null folder
 * and a ringtone type, and listens on the local broadcast bus for its replies. setUp registers a
 * receiver before each test, so replies collects the RINGTONE_SET or ERROR actions in the order
 * they arrive. setSound runs the service on the test thread, then idles the main looper so queued
 * broadcasts land before any assertion reads replies. One test checks that a copied track becomes
 * the default sound of only the type asked for; the other checks that a missing file gives ERROR
 * and sets nothing.
 */
package net.calsazo.idreesabkar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as the screens start it, with a local track. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and reply action is this prefix plus a suffix, so a name that differs from the
     * service's would leave an extra unread or a reply unheard.
     */
    private static final String PREFIX = "net.calsazo.idreesabkar.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent matches only if every category it carries is also in the filter, so this lets
        // replies that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String path, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(path, TrackType.LOCAL))
                .putExtra(PREFIX + "AUDIO_FOLDER", (String) null)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() runs onCreate, then onHandleIntent is called directly, so the work finishes on
        // the test thread before setSound goes on.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a handler on the main looper, so replies stays
        // empty until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsTheDefaultSoundOfTheAskedType() throws Exception {
        // Four known bytes go into the track, so the test can compare them with what the new sound
        // URI returns.
        File track = new File(app.getFilesDir(), "bell.mp3");
        byte[] bytes = {1, 2, 3, 4};
        Files.write(track.toPath(), bytes);

        setSound(track.getPath(), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(PREFIX + "RINGTONE_SET", replies.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            // The buffer has room for eight bytes, so a count of 4 is not limited by the buffer.
            byte[] copied = new byte[8];
            assertEquals(bytes.length, in.read(copied));
            assertArrayEquals(bytes, Arrays.copyOf(copied, bytes.length));
        }
        // The media row behind the URI shows where the copy was filed: a relative path under the
        // notifications directory, IS_NOTIFICATION set to 1 and IS_RINGTONE set to 0.
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                    .startsWith(Environment.DIRECTORY_NOTIFICATIONS));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
        }
        // Only the default of the asked type changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void anUnreadableTrackEndsInError() {
        // missing.mp3 is never written, so the service cannot read the track.
        setSound(new File(app.getFilesDir(), "missing.mp3").getPath(), RingtoneManager.TYPE_ALARM);

        assertEquals(PREFIX + "ERROR", replies.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
