/*
 * Preference fragment that inflates the podcast preferences and shows each list preference's
 * chosen label as its summary. The DEFAULT_PLAY_MODE summary is set when the fragment resumes.
 * Other list preferences get their summary when their value changes, which the fragment hears only
 * while it is resumed.
 */
package net.calsazo.idreesabkar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The cast throws ClassCastException if the XML declares this key as anything other than a
        // ListPreference.
        this.playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings != null) {
            settings.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // getEntry() is dereferenced here, so the stored value must match one of the list's
        // entries.
        this.playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings != null) {
            // Registered here and unregistered in onPause, so summaries update only while the
            // screen is in the foreground.
            settings.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Only list preferences are handled; a key with no preference, or of another type, is
        // ignored.
        final Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) preference;
            preference.setSummary(listPref.getEntry());
        }
    }
}
