package net.calsazo.idreesabkar;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Registered as a listener on the default preferences only between onResume and onPause. While
 * registered, it reacts to changes to list preferences.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Throws if this.a is still null, which the message says happens before super.onCreate.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            boolean changed = false;
            PreferenceScreen screen = this.a.a(this.d_3, this.b());
            PreferenceManager manager = this.a;
            if (screen != manager.c) {
                if (manager.c != null) {
                    manager.c.l();
                }

                manager.c = screen;
                changed = true;
            }

            if (changed && screen != null) {
                this.b = true;
                if (this.c && !this.e.hasMessages(1)) {
                    this.e.obtainMessage(1).sendToTarget();
                }
            }

            // onResume dereferences this field, so it must be assigned before the fragment
            // resumes.
            this.playModePreference = (ListPreference) this.b().c("DEFAULT_PLAY_MODE");
        }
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
        // Runs before the listener is registered, so changes made while paused are also picked up.
        this.playModePreference.a((CharSequence) (playModePreference.f()).toString());
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (settings != null) {
            settings.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        final Preference preference = a(key);

        // Keys that resolve to other preference types, or to nothing, are ignored.
        if (preference instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) preference;
            preference.a(listPref.f());
        }
    }
}
