/*
 * Opens the preferences screen under Robolectric and finds the play-mode list in its preference
 * fragment. It then checks that picking a mode stores the value in the default shared preferences,
 * changes the summary to that entry's label, and makes getDefaultPlayMode return the matching
 * PlayerType.
 */
package net.calsazo.idreesabkar;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingAPlayModeStoresItAndShowsItsEntry() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Nothing has been chosen yet, so the summary shows the "Stream" label.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals("Options menu title", "Preferences", activity.getSupportActionBar().getTitle().toString());

        // callChangeListener runs the preference's change listener as a user's choice would;
        // setValue alone stores the value without calling it.
        playMode.callChangeListener("DOWNLOAD");
        playMode.setValue("DOWNLOAD");

        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
