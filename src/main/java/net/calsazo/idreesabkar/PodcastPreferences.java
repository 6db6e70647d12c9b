/*
 * Settings screen for the podcast player. It hosts PodcastPreferencesFragment inside a layout with
 * a toolbar used as the action bar, with an up button that closes the screen. The static
 * getDefaultPlayMode reads the same DEFAULT_PLAY_MODE key that the fragment's list preference
 * edits, so other code can get the chosen mode without opening this activity.
 */
package net.calsazo.idreesabkar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Activity showing the podcast preferences.
 */
public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when nothing is stored. A stored string that is not a PlayerType
     * constant name makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType playerMode = PlayerType.STREAM;

        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(context);
        if (settings != null) {
            playerMode = PlayerType.valueOf(settings.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }

        return (playerMode);
    }

    // Called when the activity is created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain the podcast_pref_content container that the fragment replaces,
        // and may hold a toolbar view.
        setContentView(R.layout.podcast_preferences_layout);
        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();

        toolbar = findViewById(R.id.toolbar);
        // Without a toolbar view, the activity keeps whatever action bar its theme provides, which
        // may be none.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.show();
            // The up arrow reports android.R.id.home, which onOptionsItemSelected handles.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    // Called when an options item has been selected by the user
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The activity finishes here but still returns the superclass result, so the event
                // is not reported as handled by this method.
                finish(); // closes the activity
                break;
        }

        return (super.onOptionsItemSelected(item));
    }

    // Called when activity comes to foreground
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // AdLoader is handed this activity each time it stops.
        AdLoader.onStop(this);
    }
}
