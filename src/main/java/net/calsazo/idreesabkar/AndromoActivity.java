/*
 * Gives every screen a common onCreate: the subclass's setContentView() hook runs first, then the
 * toolbar from that layout becomes the support action bar, and the Up arrow is shown when
 * isParentReachable() says so. Up itself is handled in onOptionsItemSelected, where
 * isDetailActivity() decides between finishing and returning to LauncherActivity. The nested
 * ActivityHelper reads getParentClassNamesArray() and isDetailActivity() to say whether a screen
 * is reachable. onPostCreate hands the toolbar colours to onToolbarSwatchReady once the subclass's
 * own onCreate is done.
 */
package net.calsazo.idreesabkar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.List;

/**
 * Base of every screen: sets the content through the subclass's setContentView() hook, sets up
 * the support Toolbar and Up navigation, and offers the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Decides whether the launcher lists a screen, and so whether Up is offered. */
    public static class ActivityHelper {
        /**
         * True when the launcher lists the screen: its class is among its parent class names,
         * or, for a detail screen (reached from a listed screen), any class is. The style is
         * not used.
         */
        public boolean checkReachable(Activity activity, String style) {
            // The cast means the helper works only for subclasses of this class; any other
            // Activity throws ClassCastException here.
            AndromoActivity screen = (AndromoActivity) activity;
            List<String> classNames = Arrays.asList(screen.getParentClassNamesArray());
            // Example: a list screen named a.B is reachable only when "a.B" is in its array, while
            // a detail screen is reachable as soon as the array has any entry.
            return screen.isDetailActivity()
                    ? !classNames.isEmpty()
                    : classNames.contains(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses look up their views right after super.onCreate, so the content is set here.
        setContentView();
        // Must follow setContentView(), since the toolbar view is looked up in the layout that
        // call just set.
        if (isToolbarEnabled()) {
            setSupportActionBar(findViewById(R.id.toolbar));
        }
        // Null when no toolbar was installed and the theme has no action bar, and then the Up
        // arrow is skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The toolbar colours are handed over once the subclass's onCreate has built its views; -1
     * means no colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, so overrides of the hook can already reach the views
        // built there.
        onToolbarSwatchReady(-1, -1);
    }

    /** Up: a detail screen goes back to its list, a list screen to the launcher. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // CLEAR_TOP brings an existing launcher forward and closes the screens above it,
            // instead of stacking a new one.
            if (!isDetailActivity()) {
                startActivity(new Intent(this, LauncherActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Both kinds of screen finish, so a detail screen falls back to whatever started it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the toolbar's title; does nothing without a toolbar. */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** Called by the screens after inflating their own menu; adds no common items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean podcast) {
        // Returning true lets the menu the screen inflated be shown.
        return true;
    }

    /** Hook for loading the banner later; the ad stand-in never triggers it. */
    public void onDelayedAdLoad() {
    }

    /** Hook for the toolbar's colour and its text colour, -1 when there is none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Calls setContentView(R.layout....) with the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * When true, onCreate installs the view with id toolbar as the support action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Read both by the Up handling and by ActivityHelper.checkReachable.
     */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** The fully qualified class names the launcher lists. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Decides in onCreate whether the Up arrow is enabled.
     */
    protected abstract boolean isParentReachable();
}
