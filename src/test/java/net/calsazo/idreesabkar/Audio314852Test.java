/*
 * Drives the Audio314852 list screen under Robolectric against one real AudioService instance.
 * Before each test the service is created and its binder is registered for bindService, so the
 * screen's binding reaches the same object the assertions inspect. Commands the screen starts are
 * not run automatically. runService and runManager pop the next started intent, check its action
 * and hand it to AudioService or to a fresh playlist manager, then idle the main looper so
 * broadcasts and posted updates land. The tests must therefore call them in the exact order the
 * screen starts its intents.
 */
package net.calsazo.idreesabkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The audio list screen as the launcher opens it, bound to a real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio314852Test {
    /**
     * Prefix of AudioService actions; START, PLAY, PAUSE and the rest are appended.
     */
    private static final String ACTION = "net.calsazo.idreesabkar.audio.action.";
    private static final String EXTRA = "net.calsazo.idreesabkar.extra.";
    /**
     * Manager actions are this name plus ".action." plus EXPAND, SAVE or LOAD, and its status
     * preferences file uses the bare name.
     */
    private static final String MANAGER = "net.calsazo.idreesabkar.Audio314852.PlaylistManager";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio314852> controller;
    private Audio314852 screen;

    @Before
    public void bindRealService() {
        // Every media source reports a 90000 ms duration and no preparation delay, which is why
        // the seek bar max is 90000 and the total time reads 1:30.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService to AudioService now gets this service's binder instead of a new
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent(ACTION + "START")));
    }

    private static void idle() {
        // Runs everything already queued on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Audio314852 open(Intent intent, Bundle saved) {
        controller = Robolectric.buildActivity(Audio314852.class, intent);
        // setup(saved) passes the bundle through creation and state restore, as after a
        // recreation.
        controller = saved == null ? controller.setup() : controller.setup(saved);
        screen = controller.get();
        idle();
        // The bind Intent, which the bound service gets as onBind.
        assertEquals(ACTION + "START", shadowOf(app).getNextStartedService().getAction());
        return screen;
    }

    private Audio314852 open() {
        return open(new Intent(app, Audio314852.class), null);
    }

    /** The next Intent the screen started; it must be for AudioService, which runs it. */
    private Intent runService(String action) {
        // Robolectric does not run started services. The intent is popped in start order and
        // delivered by hand, so its effect is visible as soon as this returns.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ACTION + action, intent.getAction());
        service.onStartCommand(intent, 0, 1);
        idle();
        return intent;
    }

    /** The next Intent the screen started, run by a new playlist manager as the system would. */
    private Intent runManager(String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(MANAGER + ".action." + action, intent.getAction());
        // Each call builds a new manager, so nothing carries over in the manager instance between
        // EXPAND, SAVE and LOAD.
        Robolectric.buildService(Audio314852_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        idle();
        return intent;
    }

    private RecyclerView rows() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no child views. 1080x1920 fits
        // all four rows, so a child index equals its adapter position.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    private String rowTitle(int position) {
        return ((TextView) rows().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** The toolbar's options menu, once the action bar has built it. */
    private Menu menu() {
        // Advances the main looper clock by 100 ms so that delayed work posted during setup runs
        // before the menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private boolean option(int id) {
        // The screen sees only the item's id, and the return value tells whether it handled it.
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
        return handled;
    }

    /** Opens a row's context menu and chooses the entry of that group. */
    private void contextItem(int position, int group) {
        RoboMenu menu = new RoboMenu(screen);
        // The screen fills a ContextMenu, but RoboMenu is only a Menu. The proxy forwards every
        // call to it except the setHeader methods, which return the proxy itself so chained header
        // calls still work.
        screen.onCreateTrackContextMenu((ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getName().startsWith("setHeader") ? proxy : method.invoke(menu, args)),
                position);
        // Group ids pick the entry. In these tests 6 opens track info, 4 shares, and 1 and 3 begin
        // setting the track as a sound, with 3 giving TYPE_ALARM.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no context entry of group " + group);
    }

    private String prefs(String key) {
        // Modes are saved in the screen's preferences file; an absent key reads as null.
        return app.getSharedPreferences("net.calsazo.idreesabkar.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void listsTheArraysAndARowTapPlaysThatTrack() {
        open();
        // Four rows come from the track arrays, and no track is current until one is chosen.
        assertEquals(4, rows().getAdapter().getItemCount());
        assertEquals("Morning Tone", rowTitle(0));
        assertEquals("Live Radio", rowTitle(3));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));

        // The tap only starts a PLAY intent; the service plays once runService delivers it.
        rows().getChildAt(1).performClick();
        idle();
        assertEquals(1, runService("PLAY").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(text(R.id.track_title).contains("Evening Tone"));
    }

    @Test
    public void autoPlayTrackOfTheLaunchingIntentPlaysOnceBound() {
        // AutoPlayTrack 2 picks the third row, whose uri is the remote track.
        open(new Intent(app, Audio314852.class).putExtra("AutoPlayTrack", 2), null);
        assertEquals(2, runService("PLAY").getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertEquals("http://example.com/audio314852/track3.mp3", service.getCurrentItem().uri);
        // A rotation recreates the screen with the same intent: the track plays on, not anew.
        controller.recreate();
        idle();
        // The recreated screen binds again but starts no second PLAY, which the following null
        // proves.
        assertEquals(ACTION + "START", shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void controlBarPlaysPausesSkipsAndSeeks() {
        open();
        click(R.id.play);
        runService("PLAY");
        assertEquals("Morning Tone", service.getCurrentItem().title);
        assertTrue(shown(R.id.pause));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(90000, seekBar.getMax());
        assertEquals("1:30", text(R.id.time_total));

        click(R.id.pause);
        runService("PAUSE");
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));

        // With fromUser true the label follows at once, while the seek reaches the service only
        // after idle; 30000 ms shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(R.id.time_current));
        idle();
        assertEquals(30000, service.getCurrentPosition());

        click(R.id.next);
        // NEXT moves the index from 0 to 1, and PREV moves it back to 0.
        runService("NEXT");
        assertEquals(1, service.currentTrackIndex);
        click(R.id.prev);
        runService("PREV");
        assertEquals(0, service.currentTrackIndex);
    }

    @Test
    public void shuffleAndRepeatButtonsToastAndSaveTheirModes() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        // The repeat indicator cycles: the first click repeats the current song and the second
        // repeats all songs.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A new screen starts from the saved modes: its menu checks them.
        controller.pause().stop().destroy();
        open();
        Menu menu = menu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceBroadcastsUpdateTheControls() {
        open();
        click(R.id.play);
        runService("PLAY");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // An intent with a category matches only filters that list it, so these carry
        // CATEGORY_DEFAULT as the screen's receivers expect.
        broadcasts.sendBroadcast(new Intent("net.calsazo.idreesabkar.broadcast.POSITION_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "SEEK_POSITION", 61000));
        broadcasts.sendBroadcast(new Intent("net.calsazo.idreesabkar.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "NOW_PLAYING_TEXT", "Song - Band"));
        idle();
        // 61000 ms shows as 1:01 and sets the seek bar progress directly.
        assertEquals("1:01", text(R.id.time_current));
        assertEquals(61000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("Song - Band", text(R.id.track_title));

        // An error message replaces the title line.
        broadcasts.sendBroadcast(new Intent("net.calsazo.idreesabkar.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "ERROR_MESSAGE", "Cannot play"));
        idle();
        assertEquals("Cannot play", text(R.id.track_title));

        click(R.id.pause);
        runService("PAUSE");
        assertTrue(shown(R.id.play));
        option(R.id.stop);
        runService("STOP");
        // After STOP the current time resets to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void optionsMenuSharesSetsModesStopsAndGoesUp() {
        open();
        rows().getChildAt(2).performClick();
        idle();
        runService("PLAY");
        assertTrue(option(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The share text is "Listening to ", then the title, with the uri last.
        assertTrue(text, text.startsWith("Listening to ") && text.contains("Remote Track")
                && text.endsWith("http://example.com/audio314852/track3.mp3"));

        option(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        option(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        option(R.id.stop);
        runService("STOP");
        assertTrue(service.isStopped());

        // Up starts LauncherActivity with CLEAR_TOP and finishes this screen.
        option(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void expandableListGoesThroughTheManagerIsSavedOnStopAndRestored() {
        // Recreated while the manager expands the list: no list yet, the spinner waits for the menu.
        app.getSharedPreferences(MANAGER, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        Bundle saved = new Bundle();
        saved.putBoolean("PlaylistIsExpandable", true);
        saved.putBoolean("NeedRefreshAction", true);
        open(new Intent(app, Audio314852.class), saved);
        MenuItem refresh = menu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        click(R.id.next);
        // Without a playlist the next button only shows a toast.
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

        option(R.id.refresh);
        runManager("EXPAND");
        // When the manager finishes, the spinner collapses and the four rows appear.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, rows().getAdapter().getItemCount());
        assertEquals("Live Radio", rowTitle(3));

        controller.pause().stop();
        // Stopping the screen starts SAVE, which writes the playlist JSON to the app's files.
        runManager("SAVE");
        assertTrue(app.getFileStreamPath("Audio314852_playlist.json").exists());
        // Clearing the in-memory playlist forces the restart to LOAD it from the file.
        Audio314852_PlaylistManager.setCurrentPlaylist(null);
        controller.restart();
        // The LOAD intent accepts a saved list up to 86400000 ms, that is 24 hours, old.
        assertEquals(86400000L, runManager("LOAD").getLongExtra("net.calsazo.idreesabkar.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
        assertNotNull(Audio314852_PlaylistManager.getCurrentPlaylist());
        assertEquals(4, rows().getAdapter().getItemCount());
        assertEquals("Morning Tone", rowTitle(0));
    }

    /** Shows track info for a row and waits for the lookup; returns the info dialog's text of that id. */
    private String trackInfo(int position, int id) throws Exception {
        // Counting the dialogs first makes sure the progress dialog checked is the one this call
        // showed.
        int shown = ShadowDialog.getShownDialogs().size();
        contextItem(position, 6);
        assertTrue(ShadowDialog.getShownDialogs().get(shown) instanceof ProgressDialog);
        // Waits up to 10 s for the lookup, then idles so its result reaches the UI thread and the
        // info dialog shows; a null task means nothing is pending.
        if (screen.trackInfoTask != null) {
            ((AsyncTask<?, ?, ?>) screen.trackInfoTask).get(10, TimeUnit.SECONDS);
            idle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTagsOfAnAssetOrAStreamAndTheStatusPageOfALiveStream() throws Exception {
        open();
        // Row 0 is an asset, and the tags of its bundled file give the title, artist and year.
        assertEquals("Morning Tone", trackInfo(0, R.id.title_text));
        assertEquals("Test Artist", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText());
        assertEquals("2020", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.year_text)).getText());
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it, so dialog 2 is made anew.
        screen.removeDialog(2);

        try (LocalHttpServer server = new LocalHttpServer()) {
            // The remote row's path is served the bytes of the asset track2.mp3, whose album tag
            // reads Second Album.
            server.serve("/audio314852/track3.mp3", "audio/mpeg",
                    Files.readAllBytes(Paths.get("src/main/assets/Audio314852/playlist_0/track2.mp3")));
            server.serve("/7.html", "text/html",
                    "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes("UTF-8"));
            assertEquals("Second Album", trackInfo(2, R.id.album_text));
            screen.removeDialog(2);
            // Removing dialog 2 again makes the live lookup build a fresh dialog.
            String status = trackInfo(3, R.id.shoutcast_text);
            assertTrue(status, status.startsWith("Stream is online") && status.contains("Listeners: 12 (9 unique)"));
            assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString()
                    .endsWith("Band - Song"));
        }
    }

    @Test
    public void trackInfoWithoutAnItemToastsItsFailure() {
        open();
        // Showing dialog 3 with no row chosen leaves no item to look up, so the failure toast
        // appears.
        screen.showDialog(3);
        idle();
        assertEquals(app.getString(R.string.get_track_info_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuSharesARow() {
        open();
        // Group 4 on the live row shares its title and stream URL.
        contextItem(3, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Live Radio http://example.com:8000/stream", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setAsRingtoneAsksForSettingsAndStorageThenStartsSetRingtoneService() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS errored, the screen must ask for it first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        contextItem(0, 1);
        // The write-settings rationale: OK opens the system screen for this app.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Allowing the setting and then returning from the settings screen moves on to the storage
        // permission request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission; refused, nothing is set.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 with a denial: no SetRingtoneService intent is started.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage granted and mounted, group 3 on row 1 goes straight to the service.
        contextItem(1, 3);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("net.calsazo.idreesabkar.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("track2.mp3", ((AudioItem) set.getParcelableExtra("net.calsazo.idreesabkar.SetRingtoneService.AUDIO_ITEM")).uri);
        // The service gets the item, its asset folder and TYPE_ALARM, and running it sets the
        // default alarm sound.
        assertEquals("Audio314852/playlist_0", set.getStringExtra("net.calsazo.idreesabkar.SetRingtoneService.AUDIO_FOLDER"));
        Robolectric.buildService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
