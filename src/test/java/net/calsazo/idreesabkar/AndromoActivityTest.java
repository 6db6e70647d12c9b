package net.calsazo.idreesabkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A list screen as the screens are written: the hooks, and views built after super.onCreate. */
    public static class ListScreen extends AndromoActivity {
        boolean created;
        Boolean swatchAfterCreate;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.options_menu_preferences);
            created = true;
        }

        @Override
        protected void onToolbarSwatchReady(int color, int textColor) {
            swatchAfterCreate = created && color == -1 && textColor == -1;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.podcast_preferences_layout);
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Test";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Test";
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return new ActivityHelper().checkReachable(this, "material");
        }
    }

    public static class DetailScreen extends ListScreen {
        @Override
        protected boolean isDetailActivity() {
            return true;
        }
    }

    @Test
    public void upFromAListScreenReturnsToTheLauncher() {
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        assertTrue("swatch hook after the screen's onCreate", screen.swatchAfterCreate);
        ActionBar bar = screen.getSupportActionBar();
        assertEquals("Preferences", bar.getTitle().toString());
        // The launcher does not list this screen, so it is not reachable and Up is not shown.
        assertFalse(screen.isParentReachable());
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void upFromADetailScreenGoesBackToItsList() {
        DetailScreen screen = Robolectric.buildActivity(DetailScreen.class).setup().get();
        // A detail screen is reachable once the launcher lists any screen.
        assertTrue(screen.isParentReachable());
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
